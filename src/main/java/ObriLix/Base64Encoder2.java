package ObriLix;

import sun.misc.BASE64Encoder;

/**
 * Subclass with no members; it relies on sun.misc.BASE64Encoder, which is missing from newer JDKs.
 */
class Base64Encoder2 extends BASE64Encoder {
}
