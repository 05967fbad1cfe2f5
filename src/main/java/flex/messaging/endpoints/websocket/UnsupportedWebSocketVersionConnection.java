package flex.messaging.endpoints.websocket;

import flex.messaging.endpoints.websocket.io.BaseWebSocketInput;
import flex.messaging.endpoints.websocket.io.BaseWebSocketOutput;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.socketserver.Connection;

import java.io.IOException;

/**
 * Connection that answers a handshake for an unsupported WebSocket version
 * with a 400 response listing the supported versions.
 */
public class UnsupportedWebSocketVersionConnection extends BaseWebSocketConnection
{

    public UnsupportedWebSocketVersionConnection(Connection connection, BaseWebSocketNIOHTTPEndpoint endpoint, NIOWebSocketFlexSession session)
    {
        super(connection, endpoint, session);
    }

    /**
     * No frame input or output: this connection only answers the handshake and never exchanges
     * frames.
     */
    @Override
    protected BaseWebSocketInput<?> initializeWebSocketInput()
    {
        return null;
    }

    @Override
    protected BaseWebSocketOutput<?> initializeWebSocketOutput()
    {
        return null;
    }

    /**
     * With no output there is never anything to write once the 400 reply is out.
     */
    @Override
    protected boolean needsWrite()
    {
        return false;
    }

    @Override
    protected void sendHandshake(HttpRequest request)
    {
        try
        {
            HttpResponse currentResponse = request.getResponse();

            // A 400 with Sec-WebSocket-Version set to the supported list, e.g. "0, 8, 13", tells
            // the client which versions it may retry with.
            currentResponse.setStatusCode(400);
            currentResponse.addHeader(WebSocketConstants.HEADER_NAME_SEC_WEBSOCKET_VERSION, WebSocketProtocol.SUPPORTED_PROTOCOLS_STRING);

            // send out the response

            currentResponse.flush();

            // The state changes only after flush succeeds. An IOException leaves the state
            // unchanged and is rethrown as ServerHandshakeException.
            synchronized (this)
            {
                state = BaseWebSocketConnection.State.HANDSHAKE_SENT;
            }
        }
        catch (IOException e)
        {
            throw new ServerHandshakeException(e);
        }
    }
}
