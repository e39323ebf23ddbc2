/*
 * Adds nothing to OctetStringValue and only gives that behavior a distinct type.
 */
package ObriLix;

class NullCertificateStub extends OctetStringValue {
}
