package ObriLix;

/**
 * Base of the small value objects that can be copied: clone() without a checked exception.
 */
public class AbstractToken implements Cloneable {
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new ObriLixException(e);
        }
    }
}
