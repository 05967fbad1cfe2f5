package flex.messaging.socketserver;

/**
 * Creates the <code>ProtocolHandler</code> that services the data of a new <code>Connection</code>.
 *
 * @param <H> The type of handler created; its erasure is <code>ProtocolHandler</code>, so raw callers
 *        get a handler back.
 * @param <L> The type of listener the created handlers report to.
 */
@SuppressWarnings("rawtypes")
public interface ProtocolHandlerFactory<H extends ProtocolHandler, L>
{
    /**
     * Returns the handler for a newly built connection.
     *
     * @param connection The connection the handler will service.
     * @return The handler for the connection.
     */
    H getProtocolHandler(Connection connection);
}
