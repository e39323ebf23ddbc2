/*
 * A StringField subtype that adds no members of its own.
 */
package ObriLix;

class DefaultTcpOptions extends StringField {
}// DefaultTcpOptions
