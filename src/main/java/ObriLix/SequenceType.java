/*
 * Adds nothing to OctetStringItem; all behaviour is inherited under a separate type name.
 */
package ObriLix;

class SequenceType extends OctetStringItem
{
}
