/*
 * Adds nothing to OctetStringItem; all behavior is inherited.
 */
package ObriLix;

class OctetStringEntry extends OctetStringItem {
}
