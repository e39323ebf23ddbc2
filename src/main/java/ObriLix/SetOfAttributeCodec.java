package ObriLix;

import java.util.Vector;

/**
 * A SET whose elements must all be SequencePair objects, held in a Vector.
 */
class SetOfAttributeCodec extends AsnObject {
  Vector elements = new Vector();

  public SetOfAttributeCodec() {
    tag = 0x31;
  }

  public void encodeTo(BerBuffer output) {
    BerBuffer content = new BerBuffer();

    for (int i = 0; i < elements.size(); i++) {
      // Elements are checked as encoding goes on, so a wrong type raises error 222 after earlier
      // elements were written to the temporary buffer, and nothing reaches output.
      if (!(elements.get(i) instanceof SequencePair)) {
        throw new ObriLixException(222,
            "Type validation error in SetOfAttributeValues.");
      }
      ((SequencePair) elements.get(i)).encodeTo(content);
    }

    content.setTagNumber(tag);

    output.writeRaw(content.encode(), content.isDefiniteLength(),
        content.getWritten(), content.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer content = input.enterConstructed();
    checkTagExact(content);

    // Decoding replaces the vector instead of appending to it, and reads pairs until the
    // constructed content ends, with type checking turned off on each pair.
    elements = new Vector();
    while (!content.atEnd()) {
      SequencePair element = new SequencePair();
      element.setCheckType(false);
      element.decodeFrom(content);
      elements.add(element);
    }

    content.leaveConstructed();
  }
}
