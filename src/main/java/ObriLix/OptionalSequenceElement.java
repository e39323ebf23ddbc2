/*
 * Adds nothing to OptionalSequence; all behavior is inherited.
 */
package ObriLix;

class OptionalSequenceElement extends OptionalSequence {
}
