package ObriLix;

/**
 * Listener type that MimeMessageWrapper can be built with.
 */
public interface MimeListener {
}
