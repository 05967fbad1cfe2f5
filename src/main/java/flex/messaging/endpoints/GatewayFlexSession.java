/*
 * Adapts a remote client's gateway session into a local FlexSession whose connected state follows
 * an AMF socket protocol handler. setProtocolHandler attaches the handler, registers this session
 * as its listener and marks the session connected. The close and failure callbacks later mark it
 * disconnected. Registering or unregistering message clients and FlexClients sends GatewayMessage
 * notifications through push. Until a handler is attached, push drops messages without error.
 * remoteEndpointId is read and written under the superclass lock, while clientInfo is not.
 */
package flex.messaging.endpoints;

import flex.messaging.AbstractConnectionAwareSession;
import flex.messaging.GatewayMessageClient;
import flex.messaging.MessageClient;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.rtmp.ClientInfo;
import flex.messaging.log.Log;
import flex.messaging.messages.GatewayMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

/**
 * An implementation of {@link flex.messaging.FlexSession} that adapts a
 * remote client's gateway session. A gateway session represents a remote client's
 * session as if that session was bound to one of this server's endpoints, but the connection
 * is a persistent connection to the remote client instead.
 */
public class GatewayFlexSession extends AbstractConnectionAwareSession
                                implements AMFSocketProtocolHandler.AMFSocketProtocolHandlerListener
{
    //--------------------------------------------------------------------------
    //
    // Package Private Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a new <tt>GatewayFlexSession</tt> using the sessionProvider
     * passed in.
     * 
     * @param sessionProvider
     * @exclude
     */
    GatewayFlexSession(GatewayFlexSessionProvider sessionProvider)
    {
        super(sessionProvider);
        if(Log.isDebug())
        {
            // The id field is already assigned here, because field initializers run after super()
            // returns and before the rest of the constructor body.
            Log.getLogger("Endpoint.FlexSession").debug(
                "FlexSession created with id '" + getId() +
                "' for a gatewayed client session.");
        }
    }

    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    public static final String AdobePatentID_P932 = "AdobePatentID=\"P932\"";

    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    //  id
    //----------------------------------

    private final String id = UUIDUtils.createUUID();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        // The UUID is created once per instance and never reassigned, so the id is stable for the
        // whole session.
        return id;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPushSupported()
    {
        // Always true, because outbound messages can be delivered at any time through the attached
        // protocol handler via push.
        return true;
    }

    //----------------------------------
    //  clientInfo
    //----------------------------------

    private ClientInfo clientInfo;

    /**
     * @exclude
     * @return
     */
    public ClientInfo getClientInfo()
    {
        return clientInfo;
    }

    /**
     * @exclude
     * @param value
     */
    public void setClientInfo(ClientInfo value)
    {
        // Unlike remoteEndpointId, this field is set and read without taking the lock.
        clientInfo = value;
    }

    //----------------------------------
    //  remoteEndpointId
    //----------------------------------

    private String remoteEndpointId;

    /**
     * @exclude
     * @return
     */
    public String getRemoteEndpointId()
    {
        // This is read under the lock so that registerMessageClient, which may run on another
        // thread, sees the latest value set by setRemoteEndpointId.
        synchronized (lock)
        {
            return remoteEndpointId;
        }
    }

    /**
     * @exclude
     * @param value
     */
    public void setRemoteEndpointId(String value)
    {
        synchronized (lock)
        {
            remoteEndpointId = value;
        }
    }

    // --------------------------------------------------------------------------
    //
    // Implementation: AMFSocketProtocolHandlerListener
    //
    // --------------------------------------------------------------------------

    /**
     * @exclude
     */
    public void protocolHandlerClosed(AMFSocketProtocolHandler protocolHandler)
    {
        // A closed handler marks the session disconnected, but the protocolHandler reference is
        // kept.
        setConnected(false);
    }

    /**
     * @exclude
     */
    public void protocolHandlerConnected(AMFSocketProtocolHandler protocolHandler)
    {
        setConnected(true);
    }

    /**
     * @exclude
     */
    public void protocolHandlerConnectionEstablished(AMFSocketProtocolHandler protocolHandler)
    {
    }

    /**
     * @exclude
     */
    public void protocolHandlerConnectionFailed(AMFSocketProtocolHandler protocolHandler, Exception e)
    {
        // A failed connection is treated the same as a close.
        setConnected(false);
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    //  push
    //----------------------------------

    /**
     * @param message
     */
    public void push(Message message)
    {
        // With no handler attached, the message is discarded silently. The field is volatile, so
        // this check sees a handler that was set on another thread.
        if (protocolHandler != null)
            protocolHandler.send(message);
    }

    //--------------------------------------------------------------------------
    //
    // Protected and Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerMessageClient(MessageClient messageClient)
    {
        // The superclass registration runs first. The remote side is then told with operation code
        // 2, carrying the client id, destination id and remote endpoint id. The client id is cast
        // to String, so a non-String id throws ClassCastException.
        super.registerMessageClient(messageClient);
        GatewayMessage notify = new GatewayMessage();
        notify.setOperation(2);
        GatewayMessageClient gatewayClient = new GatewayMessageClient();
        gatewayClient.setClientId((String) messageClient.getClientId());
        gatewayClient.setDestinationId(messageClient.getDestinationId());
        gatewayClient.setEndpointId(getRemoteEndpointId());
        notify.setBody(gatewayClient);
        push(notify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterFlexClient(FlexClient flexClient)
    {
        super.unregisterFlexClient(flexClient);
        synchronized (lock)
        {
            // No notification is sent while the session is invalid or being invalidated. The check
            // is made under the lock, but the push happens after the lock is released.
            if (!valid || invalidating)
                return;
        }
        GatewayMessage notify = new GatewayMessage();
        // Operation code 1 is sent with no body.
        notify.setOperation(1);
        push(notify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterMessageClient(MessageClient messageClient)
    {
        super.unregisterMessageClient(messageClient);
        synchronized (lock)
        {
            if (!valid || invalidating)
                return;
        }
        GatewayMessage notify = new GatewayMessage();
        // Operation code 3 carries only the client id, unlike the registration message.
        notify.setOperation(3);
        GatewayMessageClient gatewayClient = new GatewayMessageClient();
        gatewayClient.setClientId((String) messageClient.getClientId());
        notify.setBody(gatewayClient);
        push(notify);
    }

    /**
     * @param protocolHandler
     * @exclude
     */
    public void setProtocolHandler(GatewayEndpoint.GatewayEndpointProtocolHandler protocolHandler)
    {
        // A null handler throws NullPointerException at addListener. Registering as a listener is
        // what lets later close or failure callbacks clear the connected state.
        this.protocolHandler = protocolHandler;
        this.protocolHandler.addListener(this);
        setConnected(true);
    }

    /**
     * {@inheritDoc}
     */
    protected void internalInvalidate()
    {
        // Only logs here; no gateway notification is sent on invalidation.
        if (Log.isDebug())
        {
            Log.getLogger("Endpoint.FlexSession").debug(
                "FlexSession with id '" + getId() +
                "' for a gatewayed client session has been invalidated.");
        }
    }

    /**
     * Fires the superclass session creation notification.
     */
    protected void legacyNotifyCreated()
    {
        super.notifyCreated();
    }

    //--------------------------------------------------------------------------
    //
    // Private Members
    //
    //--------------------------------------------------------------------------

    private volatile GatewayEndpoint.GatewayEndpointProtocolHandler protocolHandler;
}
