/*
 * Adds nothing to IntOption; exists only as a separate subtype.
 */
package ObriLix;

class CipherBaseAdapter extends IntOption {
}
