package flex.messaging.io.tcchunk;

/**
 * Binds a callback object (a <code>TCMessageProcessor</code> or a
 * <code>TCChunkFlowControlListener</code>) to the context that is passed back to it as the first
 * argument of every callback.
 */
public class TCChunkContext
{
    private volatile Object callback;
    private volatile Object callbackContext;

    /**
     * Creates a context with no callback.
     */
    public TCChunkContext()
    {
    }

    /**
     * Sets the callback object and the context handed back to it.
     *
     * @param callback The callback object.
     * @param callbackContext The context passed as the first argument of the callbacks.
     */
    public void setCallbacks(Object callback, Object callbackContext)
    {
        this.callback = callback;
        this.callbackContext = callbackContext;
    }

    /**
     * Returns the callback object.
     *
     * @return The callback, or null if none is set.
     */
    public Object getCallback()
    {
        return callback;
    }

    /**
     * Returns the context passed back to the callback.
     *
     * @return The context.
     */
    public Object getCallbackContext()
    {
        return callbackContext;
    }
}
