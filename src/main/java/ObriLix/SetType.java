/*
 * Adds nothing to AsnObject; all behaviour is inherited under its own type name.
 */
package ObriLix;

class SetType extends AsnObject
{
}
