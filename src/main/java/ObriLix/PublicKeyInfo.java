/*
 * ASN.1 SEQUENCE of an algorithm identifier and a bit string holding a public key. decodeFrom
 * reads both, strips the leading byte of the bit string and decodes the rest according to the
 * algorithm identifier. encodeTo writes the algorithm and the raw bit string back.
 */
package ObriLix;

class PublicKeyInfo extends AsnObject {
	OptionalSequence algorithm = new OptionalSequence();
	BitStringValue keyBits = new BitStringValue();
	/**
	 * Set only by decodeFrom. encodeTo ignores it and writes keyBits instead.
	 */
	AsnObject key = null; //AsnRequestCodec || OctetStringValue

	public PublicKeyInfo() {
		tag = 0x30;
	}

	public void encodeTo(BerBuffer encodedObject) {
		BerBuffer subBuffer = new BerBuffer();
		algorithm.encodeTo(subBuffer);
		keyBits.encodeTo(subBuffer);
		subBuffer.setTagNumber(tag);
		encodedObject.writeRaw(
			subBuffer.encode(),
			subBuffer.isDefiniteLength(),
			subBuffer.getWritten(),
			subBuffer.isEndPadded());
	}

	public void decodeFrom(BerBuffer encodedObject) {
		BerBuffer subBuffer = encodedObject.enterConstructed();
		checkTagExact(subBuffer);
		algorithm.decodeFrom(subBuffer);
		keyBits.decodeFrom(subBuffer);
		byte[] keyValue = keyBits.value;
		//The first byte of the bit string holds the unused bits count;
		//it must be zero and is stripped before the key is decoded.
		if (keyValue[0] != 0x00) {
			throw new ObriLixException(
				225, "Unrecognized public key format.");
		}
		// For bits 00 30 82 ..., keyOctets becomes 30 82 ..., one byte shorter than the bit
		// string.
		byte[] keyOctets = new byte[keyValue.length - 1];
		System.arraycopy(keyValue, 1, keyOctets, 0, keyOctets.length);
		BerBuffer keyBuffer = new BerBuffer(keyOctets);
		// Only these two identifiers select a decoder; any other fails with code 225.
		if (algorithm.firstElement.oid.equals("1.2.840.113549.1.1.1")) {
			key = new AsnRequestCodec();
			key.decodeFrom(keyBuffer);
		}
		else if (algorithm.firstElement.oid.equals("1.2.840.10040.4.1")) {
			key = new OctetStringValue();
			key.decodeFrom(keyBuffer);
		}
		else {
			throw new ObriLixException(
				225, "Unrecognized public key format.");
		}
		subBuffer.leaveConstructed();
	}

}
