package ObriLix;

/**
 * Represents a data-handling callback object.
 */
public interface DataHandler {

    /**
     * Invoked to report progress.
     *
     * @param percent the percentage of the operation done.
     */
    public void onProgress(int percent);

    /**
     * Invoked for each header line read from a message.
     *
     * @param partIndex the index of the part the header belongs to, or -1 for the message headers.
     * @param headerName the name of the header.
     * @param headerValue the value of the header.
     */
    public void onHeader(int partIndex, String headerName, byte[] headerValue);
}
