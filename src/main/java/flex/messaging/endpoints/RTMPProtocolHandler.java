package flex.messaging.endpoints;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.MessageBroker;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCWriteRequest;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandler;
import flex.messaging.socketserver.ProtocolHandlerListener;

import java.nio.ByteBuffer;

/**
 * Protocol handler of the RTMP port. The first byte of a new connection decides: 0x00 or 0x03
 * starts a direct RTMP connection, anything else hands the socket to RTMPT (HTTP tunnelling).
 */
public class RTMPProtocolHandler extends ProtocolHandler<RTMPProtocolHandler, RTMPProtocolHandler.RTMPProtocolHandlerListener>
{
    // --------------------------------------------------------------------------
    //
    // Constructors
    //
    // --------------------------------------------------------------------------

    public RTMPProtocolHandler(Connection conn, RTMPEndpoint endp)
    {
        super(conn);
        endpoint = endp;
        broker = endpoint.getMessageBroker();
    }

    // --------------------------------------------------------------------------
    //
    // ProtocolHandler Overrides
    //
    // --------------------------------------------------------------------------

    public void closed()
    {
        // The direct connection stays null if the first read was handed to RTMPT or no data ever
        // arrived.
        if (directRTMPConnection != null)
            directRTMPConnection.close();
        super.closed();
    }

    public void doRead(ByteBuffer readBuffer)
    {
        // Sniffing happens only until a direct connection is found. After that, every read goes
        // straight to it.
        if (!direct)
        {
            direct = sniffRTMPProtocol(readBuffer);
            if (!direct)
                return;
        }
        directRTMPConnection.doRead(readBuffer);
    }
    
    public void doWrite(ByteBuffer buffer)
    {
        // Relies on sniffing having already created the direct connection.
        directRTMPConnection.doWrite(buffer);
    }
    
    public void timedOut()
    {
        if (directRTMPConnection != null)
            directRTMPConnection.timeout();
    }

    public void writeComplete()
    {
        // Asks for another write while the connection still has queued output.
        if (directRTMPConnection != null && directRTMPConnection.needsWrite())
            connection.requestWrite();
    }

    @Override
    protected RTMPProtocolHandler getThis()
    {
        return this;
    }
    
    // --------------------------------------------------------------------------
    //
    // Protected Properties
    //
    // --------------------------------------------------------------------------

    protected final MessageBroker broker;
    protected boolean direct;
    protected DirectRTMPConnection directRTMPConnection;
    protected final RTMPEndpoint endpoint;

    // --------------------------------------------------------------------------
    //
    // Protected Methods
    //
    // --------------------------------------------------------------------------

    /* A first byte of 0x00 or 0x03 marks a direct RTMP connection. Any other
     value hands the connection over to an RTMPT (HTTP) protocol handler.
     */
    protected boolean sniffRTMPProtocol(ByteBuffer readBuffer)
    {
        // This absolute get does not move the position, and the position is reset to 0. Whichever
        // handler takes over reads the buffer from its first byte.
        byte b = readBuffer.get(0);
        readBuffer.position(0);
        if (b != 0x00 && b != 0x03)
        {
            // If the socket server has no "http" settings, a fresh instance is used.
            HttpProtocolSettings httpProtocolSettings = (HttpProtocolSettings)endpoint.getSocketServer().getProtocolSettings("http");
            if (httpProtocolSettings == null)            
                httpProtocolSettings = new HttpProtocolSettings();
            // 10 * 1024 * 1024 = 10485760 bytes. This is written onto the settings object returned
            // by the socket server.
            httpProtocolSettings.setMaxRequestBodySize(10 * 1024 * 1024);
            RTMPTProtocolHandler rtmptProtocolHandler = new RTMPTProtocolHandler(connection, endpoint, httpProtocolSettings);                       
            // The handler is swapped first so later reads go to RTMPT. The current buffer is then
            // forwarded so the first request is not lost.
            connection.setProtocolHandler(rtmptProtocolHandler);
            rtmptProtocolHandler.doRead(readBuffer);
            return false;
        }
        
        // The connection is registered so the endpoint can look it up by id and close it on stop.
        directRTMPConnection = new DirectRTMPConnection(connection, endpoint);
        endpoint.registerRTMPConnection(directRTMPConnection);
        return true;
    }

    // --------------------------------------------------------------------------
    //
    // Inner Classes
    //
    // --------------------------------------------------------------------------
    
    static class DirectRTMPConnection extends RTMPConnection implements FlexSessionListener
    {
        private static final String ID_SUFFIX = "-rtmp";

        private final Connection connection;

        public DirectRTMPConnection(Connection connection, RTMPEndpoint endpoint)
        {
            super(endpoint);
            this.connection = connection;

            // For example, a socket connection id of "42" gives "42-rtmp".
            id = connection.getId() + ID_SUFFIX;
            setClientInfo(connection);

            session = endpoint.sessionProvider.createSession(this, endpoint, null);
            session.addSessionDestroyedListener(this);
        }

        public void close(boolean disconnectChannel)
        {
            close(disconnectChannel, false);
        }

        /**
         * Closes the socket, after a disconnect status when disconnectChannel is set, and
         * invalidates the session unless a newer connection has joined it.
         */
        public void close(boolean disconnectChannel, boolean allowReconnect)
        {
            // Only the first call gets past this check. The teardown work runs outside the lock.
            synchronized (this)
            {
                if (state == STATE_CLOSED)
                    return;
                state = STATE_CLOSED;
            }

            endpoint.unregisterRTMPConnection(this);
            if (!connection.isClosed())
            {
                // A disconnect is sent only while the socket is still open.
                if (disconnectChannel)
                {
                    sendDisconnect(allowReconnect);
                }
                connection.close();
            }
            // The listener is removed before invalidating, so sessionDestroyed does not build a
            // replacement session. The closed state guards against that as well. A session that
            // a newer connection has joined stays valid.
            session.removeSessionDestroyedListener(this);
            session.unsetConnection(this);
            if (!session.isConnected())
                session.invalidate();
        }

        protected boolean handleClose(TCCommand tcCommand)
        {
            close();
            return true;
        }
        
        @Override
        public void onAck(Object context, int iEvent, Object pArg1, Object pArg2)
        {
            // Flow control either asks for a scheduled write through the request, or reports in
            // its result that output is ready.
            RTMPWriteRequest request = new RTMPWriteRequest(connection);
            boolean result = this.tcChunkOutputStream.handleFlowControlEvent(iEvent, pArg1, pArg2, request);

            if ( request.isShouldScheduleWrite() )
            {
                request.scheduleWrite();
            }
            else if( result )
            {
                connection.requestWrite();
            }
        }

        public void send(TCMessage outMessage)
        {
            super.send(outMessage);
            // A write is requested after queueing so the message gets flushed.
            connection.requestWrite();
        }

        public void sessionCreated(FlexSession session)
        {
            // We're only listening for session invalidation.
        }

        /**
         * This locks the same monitor as close, so a session is replaced only while the connection
         * is still open.
         */
        public synchronized void sessionDestroyed(FlexSession sessionIn)
        {
            if (state == STATE_OPEN)
            {
                // If the current thread was bound to the destroyed session, it is rebound to the
                // replacement below.
                boolean resetThreadLocalSession = (FlexContext.getFlexSession() == sessionIn);

                // Stop listening to the destroyed session before
                // replacing it
                sessionIn.removeSessionDestroyedListener(this);

                // The connection is still open, so create a new
                // session for it and listen for its destruction
                session = endpoint.sessionProvider.createSession(this, endpoint, null);
                session.addSessionDestroyedListener(this);

                if (resetThreadLocalSession)
                    FlexContext.setThreadLocalSession(session);
            }
        }

    }

    /**
     * Listener of RTMP protocol handler events.
     */
    public interface RTMPProtocolHandlerListener extends ProtocolHandlerListener<RTMPProtocolHandler>
    {
    }

    /**
     * Records whether flow control asked for a write to be scheduled. Scheduling a write means
     * requesting one on the socket connection.
     */
    static class RTMPWriteRequest implements TCWriteRequest
    {
        private final Connection connection;
        private boolean shouldScheduleWrite;

        public RTMPWriteRequest(final Connection conn)
        {
            connection = conn;
        }

        public boolean isShouldScheduleWrite()
        {
            return shouldScheduleWrite;
        }

        public void setShouldScheduleWrite(boolean value)
        {
            shouldScheduleWrite = value;
        }

        public void scheduleWrite()
        {
            connection.requestWrite();
        }
    }
}
