package ObriLix;

/**
 * The events of one HTTP request, as the operations' HttpService receives them.
 */
public interface HttpListener extends KeyAccessor {
}
