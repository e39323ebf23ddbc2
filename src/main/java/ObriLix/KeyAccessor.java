/*
 * Combines RecordListener and HttpEventListener under one type, adding no methods.
 */
package ObriLix;

public interface KeyAccessor extends RecordListener, HttpEventListener
{
}
