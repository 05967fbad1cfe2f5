package flex.messaging.endpoints.rtmp;

import flex.messaging.AbstractConnectionAwareSession;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.RTMPConnection;
import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.endpoints.RTMPTProtocolHandler;
import flex.messaging.io.tcchunk.TCMessageQueue;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

public class RTMPFlexSession extends AbstractConnectionAwareSession
{
    private String id;

    // Maintain a reference back to the parent endpoint.
    private final RTMPEndpoint endpoint;

    private volatile RTMPConnection connection;

    RTMPFlexSession(RTMPFlexSessionProvider sessionProvider, RTMPConnection connection, RTMPEndpoint endpoint, String id)
    {
        super(sessionProvider);
        setConnection(connection);
        this.endpoint = endpoint;
        // A null id means the client supplied none, so a UUID is generated. The debug message
        // below reports which case applied.
        this.id = id != null ? id : UUIDUtils.createUUID();
        if (Log.isDebug())
        {
            Log.getLogger("Endpoint.FlexSession").debug("FlexSession created with id '" + getId() + "' for a "
                    + (isTunneled() ? "tunneled" : "direct") + " RTMP connection. Id value was "
                    + (id != null ? "provided by client." : "server generated."));
        }
    }

    /**
     * Returns the unique identifier used to lookup this session.
     */
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * Returns the <code>ClientInfo</code> object for this session's <code>RTMPConnection</code>, or null if there is
     * no connection.
     */
    public ClientInfo getClientInfo()
    {
        return connection != null ? connection.getClientInfo() : null;
    }

    /**
     * Returns the <code>TCMessageQueue</code> object for this session's <code>RTMPConnection</code>, or null if there
     * is no connection.
     */
    public TCMessageQueue getTCMessageQueue()
    {
        return connection != null ? connection.getTCMessageQueue() : null;
    }

    /**
     * Indicates whether this session is for an RTMP connection that is tunneled over HTTP, i.e. RTMPT.
     * 
     */
    public boolean isTunneled()
    {
        // instanceof is false for null, so once the connection is dropped the session reports
        // itself as direct.
        return connection instanceof RTMPTProtocolHandler.RTMPTConnection;
    }

    /**
     * Invalidates this session, drops the reference to its <code>RTMPConnection</code> and unregisters
     * it from the endpoint.
     */
    @Override
    public void invalidate()
    {
        // The base invalidation runs first. After the reference is cleared, push() and the
        // connection getters do nothing or return null.
        super.invalidate();
        connection = null;
        endpoint.unregisterRTMPFlexSession(this);
    }

    /**
     * Invalidates this session.
     * 
     * @param disconnectChannel True if the RTMP connection should also be closed, false otherwise.
     */
    public void invalidate(boolean disconnectChannel)
    {
        invalidate(disconnectChannel, false);
    }

    /**
     * Invalidates this session, optionally closing the RTMP connection first.
     * 
     * @param disconnectChannel True if the RTMP connection should also be closed, false otherwise.
     * @param allowReconnect Passed on to the connection when it is closed.
     */
    public void invalidate(boolean disconnectChannel, boolean allowReconnect)
    {
        // The connection is closed before invalidate(), because invalidate() clears the reference.
        // In the other order there would be nothing left to close.
        if (disconnectChannel)
        {
            RTMPConnection currentConnection = connection;
            if (currentConnection != null)
                currentConnection.close(disconnectChannel, allowReconnect);
        }
        invalidate();
    }

    public boolean isPushSupported()
    {
        return true;
    }

    public void push(Message message)
    {
        RTMPConnection currentConnection = connection;
        if (currentConnection != null)
            currentConnection.send(message);
    }

    /**
     * This always marks the session connected, even when newConnection is null. It takes
     * the lock that unsetConnection uses.
     */
    public void setConnection(RTMPConnection newConnection)
    {
        synchronized (lock)
        {
            connection = newConnection;
            setConnected(true);
        }
    }

    public void unsetConnection(RTMPConnection closedConnection)
    {
        // The session is only cleared when the closed connection is the current one. A late close
        // of an older connection leaves a newer connection in place.
        synchronized (lock)
        {
            if (connection != null && connection.equals(closedConnection))
            {
                connection = null;
                setConnected(false);
            }
        }
    }

    /**
     * This overrides the default implementation to invalidate and disconnect this session once no FlexClients
     * are left associated with it, provided the unregistered client has a timeout period greater than zero
     * and this session is still valid and not already being invalidated.
     */
    @Override
    public void unregisterFlexClient(FlexClient flexClient)
    {
        super.unregisterFlexClient(flexClient);
        if (getFlexClients().isEmpty())
        {
            // Only a client with a positive timeout triggers invalidation. With zero or less, the
            // empty session stays alive.
            if (flexClient.getTimeoutPeriod() > 0)
            {
                // A session that is already invalid or being invalidated is left alone, so it is
                // not invalidated twice.
                synchronized (lock)
                {
                    if ((!valid) || invalidating)
                       return;
                }
                invalidate(true);
            }
        }
    }

    // --- Protected APIs

    protected void internalInvalidate()
    {
        if (Log.isDebug())
        {
            Log.getLogger("Endpoint.FlexSession").debug("FlexSession with id '" + getId() + "' for a "
                    + (isTunneled() ? "tunneled" : "direct") + " RTMP connection has been invalidated.");
        }
    }

    protected void legacyNotifyCreated()
    {
        super.notifyCreated();
    }

}
