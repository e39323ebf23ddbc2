package ObriLix;

/**
 * Base of the MIME body parts; parts can be cloned.
 */
public class MimeEntity implements Cloneable {
}
