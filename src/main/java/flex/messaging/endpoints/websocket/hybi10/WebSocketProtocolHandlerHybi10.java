package flex.messaging.endpoints.websocket.hybi10;

import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.endpoints.websocket.BaseWebSocketNIOHTTPEndpoint;
import flex.messaging.endpoints.websocket.BaseWebSocketProtocolHandler;
import flex.messaging.endpoints.websocket.NIOWebSocketFlexSession;
import flex.messaging.socketserver.Connection;

public class WebSocketProtocolHandlerHybi10 extends BaseWebSocketProtocolHandler
{
    /**
     * Set once when the handler is built, from the settings or the caller. It is then handed to every
     * connection this handler creates.
     */
    private boolean supportWebSocketRFC6455BinaryFrame = false;

    public WebSocketProtocolHandlerHybi10(Connection connection, MessageBroker broker, HttpProtocolSettings httpProtocolSettings)
    {
        this(connection, broker, httpProtocolSettings, httpProtocolSettings.getSupportWebSocketRFC6455BinaryFrame());
    }

    /**
     * Creates a handler whose connection exchanges binary frames when supportBinaryFrames is
     * true, whatever the settings say.
     */
    public WebSocketProtocolHandlerHybi10(Connection connection, MessageBroker broker, HttpProtocolSettings httpProtocolSettings,
                                          boolean supportBinaryFrames)
    {
        super(connection, broker, httpProtocolSettings);
        this.supportWebSocketRFC6455BinaryFrame = supportBinaryFrames;
    }

    @Override
    protected void initializeWebSocketConnection(BaseWebSocketNIOHTTPEndpoint endpoint)
    {
        // At most one connection is made per handler. Later calls reuse it.
        if(webSocketConnection == null)
        {
            // The current FlexSession must be an NIOWebSocketFlexSession, or this cast throws
            // ClassCastException.
            webSocketConnection = new WebSocketConnectionHybi10(connection, endpoint,
                    (NIOWebSocketFlexSession) FlexContext.getFlexSession(), supportWebSocketRFC6455BinaryFrame);
        }
    }
}
