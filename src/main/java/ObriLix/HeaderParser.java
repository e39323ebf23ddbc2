package ObriLix;

/**
 * Header-line helpers under the name the connection code uses; the work is done by HeaderUtil.
 */
class HeaderParser extends HeaderUtil {
}
