/*
 * ASN.1 SEQUENCE (tag 0x30) of a content-type identifier followed by a value built with 0xA0.
 * encodeTo writes both into a nested buffer and emits it as one element, and decodeFrom reads them
 * back in the same order.
 */
package ObriLix;

class EncryptedDataContent extends AsnObject {
	StringField contentType = new StringField();
	OctetContent certValue = new OctetContent(0xA0);

	public EncryptedDataContent() {
		tag = 0x30;
	}

	public void encodeTo(BerBuffer output) {
		BerBuffer encodedObject = new BerBuffer();
		contentType.encodeTo(encodedObject);
		certValue.encodeTo(encodedObject);
		encodedObject.setTagNumber(tag);
		output.writeRaw(
			encodedObject.encode(),
			encodedObject.isDefiniteLength(),
			encodedObject.getWritten(),
			encodedObject.isEndPadded());
	}

	public void decodeFrom(BerBuffer input) {
		BerBuffer subBuffer = input.enterConstructed();
		checkTagExact(subBuffer);
		contentType.decodeFrom(subBuffer);
		ObriLixException error = null;
		// Only this one identifier is accepted, and its value is then decoded with a fresh
		// RequestBase.
		if(contentType.oid.equals("1.2.840.113549.1.9.22.1")) {
			certValue.decodeWith(subBuffer, new RequestBase());
		}
		else {
			error =
				new ObriLixException(
					224,
					"Unrecognized Content-Type object identifier " + contentType.oid
				);
		}
		// The error is thrown only after the constructed element has been left, so the sub-buffer
		// is left on both paths.
		subBuffer.leaveConstructed();
		if(error != null) {
			throw error;
		}
	}

}
