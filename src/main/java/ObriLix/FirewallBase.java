/*
 * Declares a package-private subclass of OctetStringItem that adds no members.
 */
package ObriLix;

class FirewallBase extends OctetStringItem {
}
