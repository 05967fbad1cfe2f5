/*
 * Supplies the handler used when a client asks for an unsupported WebSocket version; its only work
 * is to attach a connection whose handshake answers 400 with the supported versions list.
 */
package flex.messaging.endpoints.websocket;

import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.socketserver.Connection;

/**
 * Protocol handler used when the client requests an unsupported WebSocket version.
 */
public class UnsupportedWebSocketVersionProtocolHandler extends BaseWebSocketProtocolHandler
{

    public UnsupportedWebSocketVersionProtocolHandler(Connection connection, MessageBroker broker, HttpProtocolSettings httpProtocolSettings)
    {
        super(connection, broker, httpProtocolSettings);
    }

    @Override
    protected void initializeWebSocketConnection(BaseWebSocketNIOHTTPEndpoint endpoint)
    {
        // The connection is built once; later calls keep the existing one.
        if (webSocketConnection == null)
        {
            // The current session is cast, so it must be a NIOWebSocketFlexSession or a
            // ClassCastException is thrown.
            webSocketConnection = new UnsupportedWebSocketVersionConnection(connection, endpoint,
                    (NIOWebSocketFlexSession) FlexContext.getFlexSession());
        }
    }
}
