/*
 * Adds nothing to OptionalSequence; all behavior is inherited.
 */
package ObriLix;

class OptionalSequenceEntry extends OptionalSequence {
}
