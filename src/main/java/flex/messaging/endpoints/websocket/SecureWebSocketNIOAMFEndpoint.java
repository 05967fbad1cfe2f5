package flex.messaging.endpoints.websocket;

/**
 * A secure NIO AMF EndPoint
 */
public class SecureWebSocketNIOAMFEndpoint extends WebSocketNIOAMFEndpoint
{

    /**
     * Same AMF endpoint; it only reports itself as secure.
     */
    @Override
    public boolean isSecure()
    {
        return true;
    }
}
