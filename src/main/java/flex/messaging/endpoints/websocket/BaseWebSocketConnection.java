/*
 * Wraps a socket-server Connection as a WebSocket connection bound to one NIOWebSocketFlexSession,
 * and each side keeps a reference to the other. The state starts at CLOSED, and handShakeComplete
 * moves it from HANDSHAKE_SENT to OPEN. Only an OPEN connection parses reads or queues outbound
 * data. Inbound bytes go from doRead to webSocketInput, and each chunk is handed to the endpoint
 * by receiveChunk. Outbound messages go from send through the endpoint and broker, then come back
 * through sendChunk into webSocketOutput, which doWrite drains when the socket can be written.
 * close runs its teardown once, closes the socket and then decides whether to invalidate the
 * session.
 */
package flex.messaging.endpoints.websocket;

import flex.messaging.AmfMessageContext;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.websocket.io.BaseWebSocketInput;
import flex.messaging.endpoints.websocket.io.BaseWebSocketOutput;
import flex.messaging.endpoints.websocket.io.hybi10.FrameType;
import flex.messaging.endpoints.websocket.io.hybi10.WebSocketFrame;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.Connection;
import flex.messaging.util.TimeoutAbstractObject;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class BaseWebSocketConnection extends TimeoutAbstractObject implements FlexSessionListener
{
    /**
     * Appended to the socket connection id, so a connection with id "42" yields "42-websocket".
     */
    protected static final String ID_SUFFIX = "-websocket";
    
    public static enum State
    {
        OPEN, HANDSHAKE_SENT, CLOSING, CLOSED
    }
    
    public BaseWebSocketConnection(Connection connection, BaseWebSocketNIOHTTPEndpoint endpoint,
            NIOWebSocketFlexSession session)
    {
        // Binary communication defaults to false.
        this(connection, endpoint, session, false);
    }
    
    public BaseWebSocketConnection(Connection connection, BaseWebSocketNIOHTTPEndpoint endpoint,
                                   NIOWebSocketFlexSession session, boolean supportsBinaryCommunication)
    {
        this.supportsBinaryCommunication = supportsBinaryCommunication;
        this.connection = connection;
        this.id = connection.getId() + ID_SUFFIX;
        this.endpoint = endpoint;
        this.session = session;
        // The session gets a reference to this connection, and this connection is told when the
        // session is destroyed.
        session.setConnection(this);
        session.addSessionDestroyedListener(this);
        // Starting at CLOSED makes send, sendChunk, sendFrame and doRead no-ops until the
        // handshake completes.
        this.state = State.CLOSED;
        // These abstract factories are called from the constructor, so subclass implementations
        // run before the subclass constructor body and must not depend on subclass fields.
        this.webSocketInput = initializeWebSocketInput();
        this.webSocketOutput = initializeWebSocketOutput();
    }
    
    /**
     * Package-private and unsynchronized; the protocol handler reads it on every write, which
     * relies on the field being volatile.
     */
    State getState()
    {
        return state;
    }
    
    public String getId()
    {
        return id;
    }
    
    protected boolean getSupportsBinaryCommunication()
    {
        return this.supportsBinaryCommunication;
    }
    
    public BaseWebSocketInput<?> getInput()
    {
        return this.webSocketInput;
    }
    
    public BaseWebSocketOutput<?> getOutput()
    {
        return this.webSocketOutput;
    }
    
    public void close()
    {
        this.close(false);
    }
    
    public void close(boolean disconnectChannel)
    {
        synchronized (this)
        {
            // The check and the switch to CLOSED happen under the same lock. Of concurrent or
            // repeated calls, only one gets past this point and runs the socket close and session
            // cleanup below.
            if (state == State.CLOSED)
                return;
            
            // send() drops messages unless OPEN, so the disconnect goes out before the state changes.
            if (disconnectChannel && !connection.isClosed())
                sendDisconnect();
            state = State.CLOSED;
        }
        
        // This runs outside the lock, after the state is already CLOSED.
        if (!connection.isClosed())
        {
            connection.close();
        }
        
        if (session != null)
        {
            session.unsetConnection(this);
            // For example, a valid session whose valid clients have timeouts of 0 and 30000 keeps
            // delayInvalidate true and is not invalidated here. With no such client, or when the
            // session is already invalid, invalidate() is called at once.
            boolean delayInvalidate = false;

            // Check whether the valid session has a flex client with a timeout attached.
            if(session.isValid())
            {
                List<FlexClient> flexClients = session.getFlexClients();
                for (FlexClient flexClient : flexClients)
                {
                    // If the flex client is valid, check if it has been configured for a timeout
                    // If not invalidate right away, if yes delay invalidation for timeout period
                    if(flexClient.isValid())
                    {
                        if(flexClient.getTimeoutPeriod() > 0)
                        {
                            delayInvalidate = true;
                            break; // At least one flex client with a timeout present. Keep invalidation delayed
                        }
                    }
                }
            }
            if(delayInvalidate == false)
            {
                // Mark session for destruction
                session.invalidate();
            }
        }
    }
    
    /**
     * The message must be an AsyncMessage, or the cast below throws. Messages sent while the state
     * is anything other than OPEN are silently dropped.
     */
    public void send(Message responseMessage)
    {
        if (state != State.OPEN)
            return;
        
        AmfMessageContext messageContext = new AmfMessageContext();
        messageContext.setReplyMessage((AsyncMessage)responseMessage);
        
        // The context carries this connection, so the endpoint's reply path can later call
        // sendChunk on it.
        BaseWebSocketNIOHTTPEndpoint.AsyncOutboundWebSocketActionContext webSocketActionContext =
                new BaseWebSocketNIOHTTPEndpoint.AsyncOutboundWebSocketActionContext(this, messageContext);
        webSocketActionContext.setSupportsBinaryCommunication(getSupportsBinaryCommunication());
        messageContext.setActionContext(webSocketActionContext);
        
        this.endpoint.sendWebSocketChunk(webSocketActionContext);
    }
    
    /**
     * Only queues the bytes and asks for a write. The bytes leave later, when the protocol
     * handler's doWrite calls this connection's doWrite.
     */
    public void sendChunk(byte[] chunk)
    {
        if (state != State.OPEN)
            return;
        
        webSocketOutput.addChunk(chunk);
        connection.requestWrite();
    }
    
    /**
     * Queues a control frame answering the client, a pong or a close, and requests a write. After
     * a close frame the socket closes once the queued bytes have been written.
     */
    public void sendFrame(WebSocketFrame frame)
    {
        if (state != State.OPEN)
            return;

        webSocketOutput.addFrame(frame);
        connection.requestWrite();
        if (frame.getType() == FrameType.CLOSE)
            connection.close();
    }
    
    /**
     * Has no state check of its own; it is reached from webSocketInput during doRead, which
     * already requires OPEN and sets the thread locals.
     */
    public void receiveChunk(byte[] chunk)
    {
        BaseWebSocketNIOHTTPEndpoint.AsyncInboundWebSocketActionContext webSocketActionContext =
                new BaseWebSocketNIOHTTPEndpoint.AsyncInboundWebSocketActionContext(this,chunk);
        webSocketActionContext.setSupportsBinaryCommunication(getSupportsBinaryCommunication());
        this.endpoint.receiveWebSocketChunk(webSocketActionContext);
    }
    
    // Listen for session destroyed.
    
    public void sessionCreated(FlexSession session)
    {}
    
    /**
     * Acts only while OPEN and only when the destroyed session is this thread's current one. A new
     * session with the same id is then created and set as the thread-local session, so later
     * FlexContext lookups on this thread still find one.
     */
    public void sessionDestroyed(FlexSession session)
    {
        session.removeSessionDestroyedListener(this);
        
        if (state == State.OPEN)
        {
            // TODO: account for the session that is being destroyed being
            // the result of a timeout.            
            boolean resetThreadLocalSession = FlexContext.getFlexSession() == session;
            if (resetThreadLocalSession)
            {
                session = endpoint.nioWebSocketFlexsessionProvider.createSession(session.getId());
                FlexContext.setThreadLocalSession(session);
            }
        }
    }
    
    /**
     * Passes true, so a disconnect command is sent first if the connection is still OPEN.
     */
    public void timeout()
    {
        close(true);
    }
    
    /**
     * The broker, session and endpoint thread locals are set before parsing. They are cleared in
     * finally even if read throws, so they never stay on the I/O thread.
     */
    protected void doRead(ByteBuffer input)
    {
        if (state == State.OPEN)
        {
            FlexContext.setThreadLocalMessageBroker(endpoint.getMessageBroker());
            FlexContext.setThreadLocalSession(session);
            FlexContext.setMessageFromPeer(false);
            endpoint.setThreadLocals();
            try
            {
                webSocketInput.read(input,this);
            }
            finally
            {
                endpoint.clearThreadLocals();
                FlexContext.clearThreadLocalObjects();
            }
        }
    }
    
    /**
     * Has no state check; the protocol handler keeps calling this after close until queued frames
     * are out.
     */
    protected void doWrite(ByteBuffer output)
    {
        webSocketOutput.write(output);
    }
    
    protected void handShakeComplete()
    {   
        if (state == State.HANDSHAKE_SENT)
        {
            synchronized (this)
            {
                state = State.OPEN;
            }
        }
    }
    
    protected abstract BaseWebSocketInput<?> initializeWebSocketInput();
    
    protected abstract BaseWebSocketOutput<?> initializeWebSocketOutput();
    
    /**
     * Lets the protocol handler keep writing after the state leaves OPEN and request another write
     * while data remains.
     */
    protected boolean needsWrite()
    {
        return webSocketOutput.needsWrite();
    }
    
    /**
     * Goes through send, so the disconnect only goes out while the state is OPEN.
     */
    protected void sendDisconnect()
    {
        CommandMessage disconnect = new CommandMessage(CommandMessage.DISCONNECT_OPERATION);
        send(disconnect);
    }
    
    protected abstract void sendHandshake(HttpRequest request);

    protected final Connection connection;
    protected final String id;
    protected final boolean supportsBinaryCommunication;
    protected final BaseWebSocketNIOHTTPEndpoint endpoint;
    protected final NIOWebSocketFlexSession session; 
    protected final BaseWebSocketInput<?> webSocketInput;
    protected final BaseWebSocketOutput<?> webSocketOutput;
    /**
     * Written under the lock in close and handShakeComplete, but read without the lock elsewhere.
     */
    protected volatile State state;
   
}
