/*
 * Declares an empty package-private class with no members.
 */
package ObriLix;

class HttpUtil {
}
