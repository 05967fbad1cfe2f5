/*
 * Serves one connection speaking the hybi10 WebSocket version. Its frame reader and writer are
 * each given the binary-frame flag passed at construction. sendHandshake answers the upgrade with
 * a 101 response that carries the Sec-WebSocket-Accept value from ServerHandshakeHybi10.
 */
package flex.messaging.endpoints.websocket.hybi10;

import flex.messaging.endpoints.websocket.BaseWebSocketConnection;
import flex.messaging.endpoints.websocket.BaseWebSocketNIOHTTPEndpoint;
import flex.messaging.endpoints.websocket.NIOWebSocketFlexSession;
import flex.messaging.endpoints.websocket.ServerHandshake;
import flex.messaging.endpoints.websocket.ServerHandshakeException;
import flex.messaging.endpoints.websocket.io.BaseWebSocketInput;
import flex.messaging.endpoints.websocket.io.BaseWebSocketOutput;
import flex.messaging.endpoints.websocket.io.hybi10.WebSocketInputHybi10;
import flex.messaging.endpoints.websocket.io.hybi10.WebSocketOutputHybi10;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.socketserver.Connection;

import java.io.IOException;

public class WebSocketConnectionHybi10 extends BaseWebSocketConnection
{
    public WebSocketConnectionHybi10(Connection connection, BaseWebSocketNIOHTTPEndpoint endpoint,
                                            NIOWebSocketFlexSession session, boolean supportsBinaryFrames)
    {
        // The base class keeps the binary-frame flag, and getSupportsBinaryCommunication reads it
        // back when the reader and writer are built.
        super(connection, endpoint, session, supportsBinaryFrames);
    }

    @Override
    protected BaseWebSocketInput<?> initializeWebSocketInput()
    {
        WebSocketInputHybi10 input = new WebSocketInputHybi10();
        // The reader and writer each take the flag separately, so a change to how it is passed
        // must cover both.
        input.setSupportsBinaryCommunication(getSupportsBinaryCommunication());
        return input;
    }

    @Override
    protected BaseWebSocketOutput<?> initializeWebSocketOutput()
    {
        WebSocketOutputHybi10 output = new WebSocketOutputHybi10();
        output.setSupportsBinaryCommunication(getSupportsBinaryCommunication());
        return output;
    }

    @Override
    protected void sendHandshake(HttpRequest request)
    {
        try
        {
            HttpResponse currentResponse = request.getResponse();
            String clientKey = request.getHeader("Sec-WebSocket-Key");
            ServerHandshake handshake = new ServerHandshakeHybi10();
            // The key is computed before any header is set, so a rejected Sec-WebSocket-Key throws
            // ServerHandshakeException and leaves the response without the 101 status or headers.
            String serverKey = (String) handshake.generateServerKey(new String[]{clientKey});

            currentResponse.setStatusCode(101);
            // The Upgrade value is sent lowercased as websocket, unlike in the Hixie76 handshake,
            // and the body is a single CRLF.
            currentResponse.addHeader("Upgrade", "WebSocket".toLowerCase());
            currentResponse.addHeader("Connection", "Upgrade");
            currentResponse.addHeader("Sec-WebSocket-Accept", serverKey);
            currentResponse.setBody("\r\n".getBytes());

            // HANDSHAKE_SENT is set before the flush, so a write that completes at once finds it.
            // On IOException the error is rethrown unchecked.
            synchronized (this)
            {
                state = State.HANDSHAKE_SENT;
            }
            currentResponse.flush();
        }
        catch (IOException e)
        {
            throw new ServerHandshakeException(e);
        }
    }
}
