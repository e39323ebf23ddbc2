/*
 * Declares a SequencePair subclass that adds no members or behavior of its own.
 */
package ObriLix;

class EmptyAsn1Type extends SequencePair {
}
