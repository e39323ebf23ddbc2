/*
 * A subclass of OptionalSequence that adds no members of its own.
 */
package ObriLix;

class SettingsAdapter extends OptionalSequence
{
}
