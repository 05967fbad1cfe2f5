/*
 * Serves one connection speaking the older key-based WebSocket version: it supplies that version's
 * frame reader and writer and answers the upgrade request. sendHandshake sets the 101 status and
 * the upgrade headers, echoes the protocol, and builds the location and origin headers. It then
 * writes the MD5 answer from ServerHandshakeHixie76 as the response body, marks the handshake as
 * sent, and flushes.
 */
package flex.messaging.endpoints.websocket.hixie76;

import flex.messaging.endpoints.websocket.BaseWebSocketConnection;
import flex.messaging.endpoints.websocket.BaseWebSocketNIOHTTPEndpoint;
import flex.messaging.endpoints.websocket.NIOWebSocketFlexSession;
import flex.messaging.endpoints.websocket.ServerHandshake;
import flex.messaging.endpoints.websocket.ServerHandshakeException;
import flex.messaging.endpoints.websocket.io.BaseWebSocketInput;
import flex.messaging.endpoints.websocket.io.BaseWebSocketOutput;
import flex.messaging.endpoints.websocket.io.hixie76.WebSocketInputHixie76;
import flex.messaging.endpoints.websocket.io.hixie76.WebSocketOutputHixie76;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.socketserver.Connection;

import java.io.IOException;

public class WebSocketConnectionHixie76 extends BaseWebSocketConnection
{
    public WebSocketConnectionHixie76(Connection connection, BaseWebSocketNIOHTTPEndpoint endpoint,
                                            NIOWebSocketFlexSession session)
    {
        super(connection, endpoint, session);
    }

    @Override
    protected BaseWebSocketInput<?> initializeWebSocketInput()
    {
        return new WebSocketInputHixie76();
    }

    @Override
    protected BaseWebSocketOutput<?> initializeWebSocketOutput()
    {
        return new WebSocketOutputHixie76();
    }

    @Override
    protected void sendHandshake(HttpRequest request)
    {
        HttpResponse currentResponse = request.getResponse();

        currentResponse.setStatusCode(HttpResponse.STATUS_CODE_101_WEBSOCKET_HANDSHAKE);
        currentResponse.addHeader("Upgrade", "WebSocket");
        currentResponse.addHeader("Connection", "Upgrade");

        //Echo Sec-WebSocket-Protocol
        String secWebSocketProtocol = request.getHeader("Sec-WebSocket-Protocol");
        // The protocol header is echoed only when the client sent one.
        if (secWebSocketProtocol != null)
        {
            currentResponse.addHeader("Sec-WebSocket-Protocol", secWebSocketProtocol);
        }

        //Build the location from the scheme, host and request URI
        String host = request.getHeader("Host");
        String location = request.isSecure() ? "wss" : "ws";
        location += "://" + host + request.getRequestURI();
        currentResponse.addHeader("Sec-WebSocket-Location", location);

        String origin = request.getHeader("Origin");
        currentResponse.addHeader("Sec-WebSocket-Origin", origin);

        // Key1 and Key2 come from headers and key3 is the raw request body; a missing or malformed
        // key makes generateServerKey throw ServerHandshakeException before the state changes.
        String rawClientKey1 = request.getHeader("Sec-WebSocket-Key1");
        String rawClientKey2 = request.getHeader("Sec-WebSocket-Key2");
        byte[] rawClientKey3 = request.getBody();

        ServerHandshake handshake = new ServerHandshakeHixie76();
        try
        {
            // The result is cast because ServerHandshake implementations return different types: a
            // byte array here and a String in the hybi10 handshake. The 16-byte digest is the
            // whole body written.
            currentResponse.getOutputStream(false).write(
                    (byte[]) handshake.generateServerKey(new Object[]{rawClientKey1, rawClientKey2, rawClientKey3}));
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
