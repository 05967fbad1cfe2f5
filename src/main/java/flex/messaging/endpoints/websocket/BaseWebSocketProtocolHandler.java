/*
 * Takes over a socket connection after a WebSocket upgrade. Until webSocketConnection is set,
 * reads and writes fall back to the HTTP handler. handleWebSocketHandshake must run first: it
 * creates the connection through the subclass and points the HTTP writer at the handshake
 * response. Once the handshake write completes, writeComplete opens the connection and keeps
 * requesting writes while output is pending. Close and timeout events are passed on to the
 * WebSocket connection.
 */
package flex.messaging.endpoints.websocket;

import flex.messaging.MessageBroker;
import flex.messaging.endpoints.HttpProtocolHandler;
import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.socketserver.Connection;

import java.nio.ByteBuffer;

/**
 * Protocol handler for WebSocket frames.
 */
public abstract class BaseWebSocketProtocolHandler extends HttpProtocolHandler
{   
    public BaseWebSocketProtocolHandler(Connection connection, MessageBroker messageBroker,
                                        HttpProtocolSettings httpProtocolSettings)
    {
        super(connection, messageBroker, httpProtocolSettings);
    }
    
    @Override
    public void closed()
    {
        // Closes the WebSocket side without sending a disconnect message, then lets the HTTP
        // handler finish its own cleanup.
        if (webSocketConnection != null)
            webSocketConnection.close();
        super.closed();
    }
    
    @Override
    public void doRead(ByteBuffer input)
    {
        if (webSocketConnection == null)
        {
            super.doRead(input);
            return;
        }
        
        webSocketConnection.doRead(input);
    }

    @Override
    public void doWrite(ByteBuffer output)
    {
        // The handshake reply goes through the HTTP writer. An OPEN connection writes WebSocket
        // data, and so does a closed one until the frames queued before the close are out.
        if (webSocketConnection != null && (webSocketConnection.getState() == BaseWebSocketConnection.State.OPEN
                || webSocketConnection.needsWrite()))
            webSocketConnection.doWrite(output);
        else
            super.doWrite(output);
    }
    
    @Override
    public void writeComplete()
    {
        if (webSocketConnection == null)
            return;
                
        // The first completed write after the handshake is what moves the connection to OPEN.
        if (webSocketConnection.getState() == BaseWebSocketConnection.State.HANDSHAKE_SENT)
            webSocketConnection.handShakeComplete();
        
        // Data queued during the write just finished triggers another write request.
        if (webSocketConnection.needsWrite())
            connection.requestWrite();
    }
   
    @Override
    public void timedOut()
    {
        if (webSocketConnection != null)
            webSocketConnection.timeout();
    }
    
    @Override
    protected HttpProtocolHandler getThis()
    {
        return this;
    }
    
    protected void handleWebSocketHandshake(BaseWebSocketNIOHTTPEndpoint endpoint, HttpRequest request)
    {
        // The connection must exist before sendHandshake is called. currentResponse lets the HTTP
        // writer in doWrite send the handshake reply while the state is not yet OPEN.
        initializeWebSocketConnection(endpoint);
        currentResponse = request.getResponse();
        webSocketConnection.sendHandshake(request);
    }
    
    protected abstract void initializeWebSocketConnection(BaseWebSocketNIOHTTPEndpoint endpoint);
    
    protected BaseWebSocketConnection webSocketConnection;
}
