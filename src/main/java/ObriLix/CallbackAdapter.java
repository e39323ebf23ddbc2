/*
 * Adapts the SSL provider's hooks to a FirewallClient. Certificate prompts from onInput and
 * onOutput both go to onAuthRequest, log text goes to sendMessage, and errors go to onSslError.
 */
package ObriLix;

class CallbackAdapter extends JsseSslProvider {
    private final FirewallClient callbacks;


    CallbackAdapter(FirewallClient callbacks, ScriptRecorder recorder, Object syncLock) {
        super(recorder, syncLock);

        this.callbacks = callbacks;
    }

    /**
     * The accept array is passed through unchanged, so whatever the client writes into it is what
     * the caller reads back.
     */
    public void onInput(byte[] certificate, String alias, String description, String status, boolean[] accept) {
        callbacks.onAuthRequest( certificate, alias, description, status, accept );
    }

    public void onOutput(byte[] certificate, String alias, String description, String status, boolean[] accept) {
        callbacks.onAuthRequest( certificate, alias, description, status, accept );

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
    public void onError(ObriLixException error, Object socket, Object secureSocket) {
        callbacks.onSslError(error, socket, secureSocket);
    }
}
