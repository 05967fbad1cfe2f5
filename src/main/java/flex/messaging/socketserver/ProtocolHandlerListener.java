package flex.messaging.socketserver;

/**
 * A listener for the life cycle of a <code>ProtocolHandler</code>. Protocol specific listeners extend
 * this interface with their own callbacks; the two callbacks here are the ones every handler fires.
 *
 * @param <T> The type of handler that reports to this listener.
 */
public interface ProtocolHandlerListener<T extends ProtocolHandler<?, ?>>
{
    /**
     * Invoked once the connection of the handler has completed its handshake and is open.
     *
     * @param handler The handler whose connection opened.
     */
    void protocolHandlerConnected(T handler);

    /**
     * Invoked once the connection of the handler has closed.
     *
     * @param handler The handler whose connection closed.
     */
    void protocolHandlerClosed(T handler);
}
