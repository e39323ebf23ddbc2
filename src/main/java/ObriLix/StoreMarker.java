package ObriLix;

/**
 * Marks a class that holds a certificate store.
 */
public interface StoreMarker {
}
