/*
 * Encodes and decodes a BER sequence with tag 48 made of three sections that are always present
 * and an optional fourth with context tag 160. The fourth section's enabled flag records whether
 * it was present on decode and decides whether it is written on encode.
 */
package ObriLix;

class ProtocolSettings extends AsnObject {

	CipherBaseAdapter sectionA = new CipherBaseAdapter();
	PlaceholderNode sectionB = new PlaceholderNode();
	SequenceType sectionC = new SequenceType();
	SetOfAttributeCodec sectionD = new SetOfAttributeCodec();

	public ProtocolSettings() {
		super();
		tag = 48;
		sectionD.setEnabled(false);
		sectionD.tag = 160;
	}

	public void encodeTo(BerBuffer buffer) {
		BerBuffer content_buffer = new BerBuffer();

		sectionA.encodeTo(content_buffer);
		sectionB.encodeTo(content_buffer);
		sectionC.encodeTo(content_buffer);
		if (sectionD.isEnabled()) {
			sectionD.setTag(160);
			sectionD.encodeTo(content_buffer);
		}

		content_buffer.setTagNumber(tag);
		buffer.writeRaw(content_buffer.encode(),
				content_buffer.isDefiniteLength(),
				content_buffer.getWritten(),
				content_buffer.isEndPadded());
	}

	public void decodeFrom(BerBuffer buffer) {
		BerBuffer content_buffer = buffer.enterConstructed();

		checkTagExact(content_buffer);

		sectionA.decodeFrom(content_buffer);
		sectionB.decodeFrom(content_buffer);
		sectionC.decodeFrom(content_buffer);

		// Presence is decided by peeking, so an absent sectionD consumes nothing from the buffer.
		if (content_buffer.peekTag() == 160) {
			sectionD.setEnabled(true);
			sectionD.decodeFrom(content_buffer);
		} else
			sectionD.setEnabled(false);

		content_buffer.leaveConstructed();
	}

}// ProtocolSettings
