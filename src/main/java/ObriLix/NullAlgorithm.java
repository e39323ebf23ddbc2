/*
 * Adds nothing to OctetStringItem and only gives that behavior a distinct type.
 */
package ObriLix;

class NullAlgorithm extends OctetStringItem {
}
