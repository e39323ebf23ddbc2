/*
 * Wraps one int as a BER INTEGER with tag 2; decoding reads the value before checking the tag.
 */
package ObriLix;

class IntOption extends AsnObject {

	int value;

	public IntOption() {
		super();
		tag = 2;
	}// IntOption

	public void encodeTo(BerBuffer buffer) {
		buffer.writeInteger(value, tag);
	}// encodeTo

	public void decodeFrom(BerBuffer buffer) {
		value = buffer.readInteger();
		checkTag(buffer);
	}// decodeFrom

}// IntOption
