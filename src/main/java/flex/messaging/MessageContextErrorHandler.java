package flex.messaging;

/**
 * Handles a <code>Throwable</code> raised by a <code>MessageHandler</code> while it processed a
 * <code>MessageContext</code>, typically by turning it into an error reply.
 */
public interface MessageContextErrorHandler
{
    /**
     * Handles an error raised while processing a context.
     *
     * @param t The error.
     * @param messageHandler The handler that raised it, or the handler the error reply goes to.
     * @param messageContext The context being processed.
     */
    void handleError(Throwable t, MessageHandler messageHandler, MessageContext messageContext);
}
