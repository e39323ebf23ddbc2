/*
 * Adds nothing to OptionalSequence and only gives that behavior a distinct type.
 */
package ObriLix;

class PlaceholderNode extends OptionalSequence {
}
