package ObriLix;

import java.util.Base64;

/**
 * Base64 text of a byte array, through java.util.Base64.
 */
class Base64Encoder2 {
    public String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
