/*
 * Encodes and decodes a BER constructed value with tag 48 holding ExtensionEntry items; each item
 * is encoded into an inner buffer that is then wrapped.
 */
package ObriLix;

import java.util.Vector;

class Extensions2 extends AsnObject {

	Vector items = new Vector();

	public Extensions2() {
		super();
		tag = 48;
	}// Extensions2

	public void encodeTo(BerBuffer buffer) {
		BerBuffer content_buffer = new BerBuffer();

		for (int i = 0; i < items.size(); i++) {
			// items is an untyped Vector, so any element of another type aborts encoding.
			if (!(items.get(i) instanceof ExtensionEntry))
				throw new ObriLixException(222,
						"Type validation error in Extensions.");

			((ExtensionEntry) items.get(i)).encodeTo(content_buffer);
		}// for

		content_buffer.setTagNumber(tag);
		buffer.writeRaw(content_buffer.encode(),
				content_buffer.isDefiniteLength(),
				content_buffer.getWritten(),
				content_buffer.isEndPadded());
	}// encodeTo

	public void decodeFrom(BerBuffer buffer) {
		BerBuffer content_buffer = buffer.enterConstructed();

		checkTagExact(content_buffer);

		// Replaced rather than appended to, so a repeated decode holds no earlier entries.
		items = new Vector();

		while (!content_buffer.atEnd()) {
			ExtensionEntry item = new ExtensionEntry();
			item.decodeFrom(content_buffer);
			items.add(item);
		}// while

		content_buffer.leaveConstructed();
	}// decodeFrom

}// Extensions2
