package ObriLix;

/**
 * Represents a data-handling callback object.
 */
public interface DataHandler {

    /**
     * Invoked to report a status value.
     *
     * @param status the status of the operations.
     */
    public void onStatus(int status);

    /**
     * Invoked when data of a transaction has been handled.
     *
     * @param dataSet the data set that has finished processing.
     * @param transId the transaction id associated with the data.
     * @param data the data handled by the operation.
     */
    public void onData(int dataSet, String transId, byte[] data);
}
