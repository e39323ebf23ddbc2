/*
 * Encodes a list of AsnSequence elements inside one element tagged 0x31, and decodes such an
 * element back into a fresh list, reading items until its contents end.
 */
package ObriLix;

import java.util.Vector;

class RdnSequenceV1 extends AsnObject {

  Vector components = new Vector();

  public void encodeTo(BerBuffer output) {
    BerBuffer contents = new BerBuffer();
    for (int i = 0; i < components.size(); i++) {
      // The untyped Vector can hold anything, so each item is checked. A mismatch throws error 222
      // before anything reaches output.
      if (!(components.get(i) instanceof AsnSequence))
        throw new ObriLixException(222, "Type validation error in RDNSequence.");
      ((AsnSequence) components.get(i)).encodeTo(contents);
    }
    contents.setTagNumber(tag);
    output.writeRaw(contents.encode(), contents.isDefiniteLength(), contents.getWritten(), contents.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer contents = input.enterConstructed();
    checkTagExact(contents);

    components = new Vector();
    while (!contents.atEnd()) {
      AsnSequence item = new AsnSequence();
      item.decodeFrom(contents);
      components.add(item);
    }
    contents.leaveConstructed();
  }

  public RdnSequenceV1() {
    super();
    tag = 0x31;
  }

}
