/*
 * Declares a package-private subclass of StringField that adds no members.
 */
package ObriLix;

class ResponseBody extends StringField {
}
