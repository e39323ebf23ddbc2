package ObriLix;

class CallbackAdapter extends JsseSslProvider {
    private final FirewallClient callbacks;


    CallbackAdapter(FirewallClient callbacks, ScriptRecorder recorder, Object syncLock) {
        super(recorder, syncLock);

        this.callbacks = callbacks;
    }

    public void onInput(byte[] in, String message, String user, String messageID, boolean[] retVal) {
        callbacks.onAuthRequest( in, message, user, messageID, retVal );
    }

    public void onOutput(byte[] out, String message, String user, String messageID, boolean[] result) {
        callbacks.onAuthRequest( out, message, user, messageID, result );

    }


    /****
     * Forwards a message to the callbacks.
     */
    public void log(String message) {
        callbacks.sendMessage(message);
    }

    /****
     * Forwards an error to the callbacks.
     */
    public void onError(ObriLixException exception, Object index, Object seqID) {
        callbacks.onSslError(exception, index, seqID);
    }
}
