/*
 * Holds three octet-string sections inside one constructed element whose tag is set to 48.
 * encodeTo writes sections A, B and C in that order. decodeFrom reads them back in the same order
 * after checking the tag, so both methods must keep the same order.
 */
package ObriLix;

class StateSerializer
  extends AsnObject {
  OctetStringValue sectionA = new OctetStringValue();

  OctetStringValue sectionB = new OctetStringValue();

  OctetStringValue sectionC = new OctetStringValue();


  public StateSerializer() {
    tag = 48;
  }


  public void encodeTo(BerBuffer buffer) {
    BerBuffer encoder = new BerBuffer();

    sectionA.encodeTo(encoder);
    sectionB.encodeTo(encoder);
    sectionC.encodeTo(encoder);

    // The tag is set on the inner buffer after the sections are written, and before its bytes are
    // handed to the outer buffer.
    encoder.setTagNumber(tag);

    buffer.writeRaw(encoder.encode(), encoder.isDefiniteLength(),
                      encoder.getWritten(), encoder.isEndPadded());
  }


  public void decodeFrom(BerBuffer buffer) {
    BerBuffer decoder = buffer.enterConstructed();

    checkTagExact(decoder);
    sectionA.decodeFrom(decoder);
    sectionB.decodeFrom(decoder);
    sectionC.decodeFrom(decoder);

    decoder.leaveConstructed();
  }

}
