/*
 * Writes its components in list order inside one element tagged 0x31, and on decoding reads
 * OptionalSequence items until the contents run out.
 */
package ObriLix;

import java.util.Vector;

/**
 * Same as RdnSequenceV1, except that every component must be an OptionalSequence.
 */
class RdnSequenceV2 extends AsnObject {

  Vector components = new Vector();

  public void encodeTo(BerBuffer output) {
    BerBuffer contents = new BerBuffer();
    for (int i = 0; i < components.size(); i++) {
      // The check runs while the local buffer is being built, so a bad item throws error 222 and
      // output is left untouched.
      if (!(components.get(i) instanceof OptionalSequence))
        throw new ObriLixException(222, "Type validation error in RDNSequence.");
      ((OptionalSequence) components.get(i)).encodeTo(contents);
    }
    contents.setTagNumber(tag);
    output.writeRaw(contents.encode(), contents.isDefiniteLength(), contents.getWritten(), contents.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer contents = input.enterConstructed();
    checkTagExact(contents);

    // A fresh Vector replaces any previous components, so decoding into a reused object does not
    // append. An empty set yields an empty list.
    components = new Vector();
    while (!contents.atEnd()) {
      OptionalSequence item = new OptionalSequence();
      item.decodeFrom(contents);
      components.add(item);
    }
    contents.leaveConstructed();
  }

  public RdnSequenceV2() {
    super();
    tag = 0x31;
  }

}
