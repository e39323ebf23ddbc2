/*
 * Declares an abstract subclass of BlockCipherBase2 that adds no members of its own.
 */
package ObriLix;

public abstract class AbstractCipherBase extends BlockCipherBase2 {
}
