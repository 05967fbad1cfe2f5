/*
 * Protocol handler for the older key-based WebSocket version; its one added behavior is creating a
 * WebSocketConnectionHixie76 for an endpoint.
 */
package flex.messaging.endpoints.websocket.hixie76;

import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.endpoints.websocket.BaseWebSocketNIOHTTPEndpoint;
import flex.messaging.endpoints.websocket.BaseWebSocketProtocolHandler;
import flex.messaging.endpoints.websocket.NIOWebSocketFlexSession;
import flex.messaging.socketserver.Connection;

public class WebSocketProtocolHandlerHixie76 extends BaseWebSocketProtocolHandler
{
    public WebSocketProtocolHandlerHixie76(Connection connection, MessageBroker broker, HttpProtocolSettings httpProtocolSettings)
    {
        super(connection, broker, httpProtocolSettings);
    }

    @Override
    protected void initializeWebSocketConnection(BaseWebSocketNIOHTTPEndpoint endpoint)
    {
        // The connection is created only once, and later calls keep the existing one. The current
        // FlexContext session must be a NIOWebSocketFlexSession, or the cast throws
        // ClassCastException.
        if(webSocketConnection == null)
        {
            webSocketConnection = new WebSocketConnectionHixie76(connection, endpoint,
                    (NIOWebSocketFlexSession) FlexContext.getFlexSession());
        }
    }
}
