package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.RTMPEndpointControl;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionManager;
import flex.messaging.MessageBroker;
import flex.messaging.MessageContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.rtmp.RTMPFlexSession;
import flex.messaging.endpoints.rtmp.RTMPFlexSessionProvider;
import flex.messaging.io.tcchunk.ChunkCommon;
import flex.messaging.socketserver.BindSocketAddress;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandlerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoint that serves RTMP and RTMPT client connections.
 */
public class RTMPEndpoint extends BaseSocketServerEndpoint implements ProtocolHandlerFactory<RTMPProtocolHandler, RTMPProtocolHandler.RTMPProtocolHandlerListener>
{
    //--------------------------------------------------------------------------
    //
    // Constants
    //
    //--------------------------------------------------------------------------
    
    public static final String LOG_CATEGORY = "Endpoint.RTMP";
    /**
     * Port assigned in initialize when the URL starts with "rtmp:" and no port is set.
     */
    public static final int DEFAULT_RTMP_PORT = 1935;
    /**
     * Port assigned for "rtmpt:" URLs, and also bound as a second socket alongside 1935 when the
     * RTMP default is in use.
     */
    public static final int DEFAULT_RTMPT_PORT = 80;
    public static final String RTMP_PROTOCOL_SCHEME = "rtmp";
    public static final String RTMPS_PROTOCOL_SCHEME = "rtmps";

    /**
     * Keys read from the endpoint properties in initialize.
     */
    private static final String PROPERTY_BLOCK_RTMPT_POLLING_CLIENTS = "block-rtmpt-polling-clients";
    private static final String PROPERTY_RTMPT_POLL_WAIT_MILLIS_ON_CLIENT = "rtmpt-poll-wait-millis-on-client";
    private static final String PROPERTY_RTMP_MAX_CHUNK_SIZE = "rtmp-max-chunk-size";        

    //--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Constructor.
     */
    public RTMPEndpoint()
    {        
        this(false);
    }
    
    /**
     * Constructor.
     */
    public RTMPEndpoint(boolean enableManagement)
    {        
        super(enableManagement);
        // The endpoint is its own factory and builds one RTMPProtocolHandler per connection.
        protocolHandlerFactory = this;
    }

    // RTMP config properties
    
    /**
     * Maximum size, in bytes, for RTMP data chunks.  By default this is 128 bytes.
     */
    protected int rtmpMaxChunkSize = ChunkCommon.DEFAULT_CHUNK_SIZE;
    public int getRTMPMaxChunkSize()
    {
        return rtmpMaxChunkSize;
    }    
    // Allowed range of values is from 128 to 65536.
    public void setRTMPMaxChunkSize(int value)
    {
        // The accepted range runs from 128 to 65536 inclusive. An out-of-range value throws even
        // before the started check runs.
        if (value >= 128 && value <= 65536)
        {
            if (isStarted())
                blockAssignmentWhileStarted("rtmpMaxChunkSize");
            rtmpMaxChunkSize = value;
        }
        else
        {
            throw new IllegalArgumentException("RTMP max chunk size cannot be less than '128' or greater than '65536'.");
        }
    }

    /**
     * Whether RTMPT polling clients are blocked.
     */
    protected boolean blockRTMPTPollingClients;
    public boolean isBlockRTMPTPollingClients()
    {
        return blockRTMPTPollingClients;
    }
    public void setBlockRTMPTPollingClients(boolean value)
    {
        // Configuration setters consult blockAssignmentWhileStarted whenever the endpoint is
        // running.
        if (isStarted())
            blockAssignmentWhileStarted("blockRTMPTPollingClients");        
        blockRTMPTPollingClients = value;
    }
    
    /**
     * Time to wait in milliseconds after a rtmpt poll before the client should attempt
     * another poll.
     */
    protected int rtmptPollWaitMillisOnClient = -1;
    public int getRTMPTPollWaitMillisOnClient()
    {
        return rtmptPollWaitMillisOnClient;
    }
    public void setRTMPTPollWaitMillisOnClient(int value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("RTMPTPollWaitMillisOnClient");
        // No range is enforced here. The field default and the initialize default are both -1.
        rtmptPollWaitMillisOnClient = value;
    }

    //--------------------------------------------------------------------------
    //
    // ProtocolHandlerFactory Implementation
    //
    //--------------------------------------------------------------------------    
                    
    /**
     * Creates a protocol handler for the connection.
     * 
     * @param connection The connection.
     * @return The protocol handler.
     */
    public RTMPProtocolHandler getProtocolHandler(Connection connection)
    {
        // Each accepted connection gets its own handler bound to this endpoint.
        return new RTMPProtocolHandler(connection, this);
    }
    
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------    
        
    /**
     * Returns the RTMPFlexSession registered with this endpoint under the given id.
     * 
     * @param sessionId The id of the session object that will be returned.
     * @return The RTMPFlexSession that corresponds to the sessionId if it exists.
     */
    public RTMPFlexSession getRTMPFlexSession(String sessionId)
    {
        // The map exists only between start() and stop(). Outside that window, this call throws
        // NullPointerException.
        return sessions.get(sessionId);
    }
    
    /**
     * Initialize the endpoint with properties.
     * 
     * @param id Endpoint id.
     * @param properties Initialization properties.
     */
    public void initialize(String id, ConfigMap properties)
    {
        // A port of 0 means none was configured. "rtmp:" gets 1935, "rtmpt:" gets 80, and any
        // other scheme keeps 0. In every case usingDefaultPortSettings is set.
        if (port == 0)
        {
            usingDefaultPortSettings = true;
            if (getUrl().startsWith("rtmp:"))
            {
                log.info("Assigning a default RTMP port value of " + DEFAULT_RTMP_PORT + " to endpoint '" + getId() + "'.");
                port = DEFAULT_RTMP_PORT;
            }
            else if (getUrl().startsWith("rtmpt:"))
            {
                log.info("Assigning a default RTMPT port value of " + DEFAULT_RTMPT_PORT + " to endpoint '" + getId() + "'.");
                port = DEFAULT_RTMPT_PORT;
            } 
        }
        
        // The port is resolved before this call, so the base initialization sees it.
        super.initialize(id, properties);
        // With null or empty properties, all three settings keep their field defaults. A missing
        // key falls back to the same default, and an out-of-range chunk size throws.
        if (properties != null && properties.size() != 0)
        {
            setRTMPMaxChunkSize(properties.getPropertyAsInt(PROPERTY_RTMP_MAX_CHUNK_SIZE, ChunkCommon.DEFAULT_CHUNK_SIZE));
            setBlockRTMPTPollingClients(properties.getPropertyAsBoolean(PROPERTY_BLOCK_RTMPT_POLLING_CLIENTS, false));
            setRTMPTPollWaitMillisOnClient(properties.getPropertyAsInt(PROPERTY_RTMPT_POLL_WAIT_MILLIS_ON_CLIENT, -1));
        }        
    }
    
    /**
     * Outputs a message to the endpoint and passes it to the matching RTMP connection, if any.
     * 
     * @param messageContext The message context.
     */
    public void out(MessageContext messageContext)
    {
        super.out(messageContext);
        // Every context passed here must be an RTMPMessageContext, or the cast throws
        // ClassCastException.
        RTMPMessageContext rtmpContext = (RTMPMessageContext)messageContext;
        RTMPConnection connection = getRTMPConnection(rtmpContext.getRtmpConnectionId());
        // If no active connection has the id, the message goes only through super.out and is not
        // delivered.
        if (connection != null)
            connection.out(rtmpContext);
    }
    
    /**
     * Registers an RTMPFlexSession by adding it to it's known sessions map.
     * 
     * @param session The RTMPFlexSession that should be registered with this endpoint.
     */
    public void registerRTMPFlexSession(RTMPFlexSession session)
    {
        // A session registered under an existing id replaces the earlier one.
        sessions.put(session.getId(), session);
    }
    
    /**
     * Starts this <tt>Endpoint</tt>.
     */
    public void start()
    {        
        if (isStarted())
            return;

        // Protocol validation runs before any state is allocated.
        validateEndpointProtocol();
        
        // Fresh maps on every start mean that no connection or session from a previous run
        // survives a restart.
        activeConnections = new ConcurrentHashMap<String, RTMPConnection>();
        sessions = new ConcurrentHashMap<String, RTMPFlexSession>();
        FlexSessionManager sessionManager = getMessageBroker().getFlexSessionManager();
        // The provider is shared through the session manager. It is created and registered only
        // the first time an RTMP provider is needed.
        sessionProvider = (RTMPFlexSessionProvider)sessionManager.getFlexSessionProvider(RTMPFlexSession.class);
        if (sessionProvider == null)
        {
            sessionProvider = new RTMPFlexSessionProvider();
            sessionManager.registerFlexSessionProvider(RTMPFlexSession.class, sessionProvider);
        }

        // The maps and the provider exist before the base start runs.
        super.start();
    }
            
    /**
     * Stops this <code>Endpoint</code>. Closes all active connections and 
     * invalidates all known sessions.
     */
    public void stop()
    {
        if (!isStarted())
            return;

        // The base stop runs first. Connections are closed and sessions invalidated afterwards.
        super.stop();

        if (activeConnections != null)
        {
            // ConcurrentHashMap iteration tolerates entries being removed while the loop is
            // running.
            for (RTMPConnection conn : activeConnections.values())
            {
                conn.close();
            }
            // Once cleared, registerRTMPConnection and getRTMPConnection throw
            // NullPointerException until the next start. The unregister methods check for null.
            activeConnections = null;
        }
        if (sessions != null)
        {
            for (RTMPFlexSession session : sessions.values())
            {
                session.invalidate();
            }
            sessions = null;
        }
        sessionProvider = null;
    }

    /**
     * Unregisters an RTMPFlexSession by removing it from its known sessions map.
     * 
     * @param session The RTMPFlexSession that should be unregistered from this endpoint.
     */
    public void unregisterRTMPFlexSession(FlexSession session)
    {
        // The null check lets sessions unregister during or after stop() without failing.
        // Removed only while the id still maps to this session, so a replacement under the same
        // id stays registered.
        if (sessions != null)
            sessions.remove(session.getId(), session);
    }

    //--------------------------------------------------------------------------
    //
    // RTMPConnection Management Methods
    //
    //--------------------------------------------------------------------------    
    
    /**
     * Returns the active connection with the corresponding connection id, if any.
     * 
     * @param id The connection id.
     * @return The connection.
     */
    RTMPConnection getRTMPConnection(String id)
    {
        // Returns null for an unknown id. Throws if the endpoint is not started.
        return activeConnections.get(id);
    }
    
    /**
     * Registers the connection by adding it to the known connections map.
     * 
     * @param connection The connection that should be registered with this endpoint.
     */
    void registerRTMPConnection(RTMPConnection connection)
    {
        // A connection registered under an existing id replaces the earlier one.
        activeConnections.put(connection.getId(), connection);
    }
    
    /**
     * Unregisters the connection by removing it from its known connections map.
     * 
     * @param connection The connection that should be unregistered from this endpoint.
     */
    void unregisterRTMPConnection(RTMPConnection connection)
    {
        if (activeConnections != null)
            activeConnections.remove(connection.getId());
    }
    
    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------    
    
    protected List<BindSocketAddress> getBindSocketAddresses()
    {
        // Two sockets are bound only when no bind port is configured (-1) and initialize defaulted
        // the port to 1935. In that case 1935 and 80 are both bound. An explicit 1935 in the URL
        // leaves usingDefaultPortSettings false and binds only the single configured address.
        if (getBindPort() == -1 && usingDefaultPortSettings && port == DEFAULT_RTMP_PORT)
        {
            List<BindSocketAddress> addresses = new ArrayList<BindSocketAddress>();
            
            // A configured bind address applies to both default sockets.
            String overrideAddress = getBindAddress();
            
            // Add a direct rtmp socket binding.
            BindSocketAddress direct = new BindSocketAddress();
            direct.setPort(DEFAULT_RTMP_PORT);
            if (overrideAddress != null)
                direct.setAddress(overrideAddress);
            addresses.add(direct);
            
            // Add a rtmpt binding.
            BindSocketAddress rtmpt = new BindSocketAddress();
            rtmpt.setPort(DEFAULT_RTMPT_PORT);
            if (overrideAddress != null)
                rtmpt.setAddress(overrideAddress);
            addresses.add(rtmpt);
            
            return addresses;
        }
        else
        {
            return super.getBindSocketAddresses();
        }
    }
    
    /**
     * All subclasses must implement this method to return a unique
     * <code>String</code> that identifies their endpoint type. 
     * The returned <code>String</code> is used by the logging framework
     * as a category and by the management framework as a sub-type.
     *
     * @return <code>String</code> a unique identifier for the endpoint type.
     */
    @Override
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    /**
     * Returns the name of the deserializer for the protocol.
     * 
     * @return The class name.
     */
    protected String getDeserializerClassName()
    {
        return "flex.messaging.io.amf.AmfMessageDeserializer";
    }

    /**
     * Returns the name of the serializer for the protocol.
     * 
     * @return The class name.
     */
    protected String getSerializerClassName()
    {
        return "flex.messaging.io.amf.AmfMessageSerializer";
    }
    
    /**
     * Returns the secure scheme handled by the endpoint.
     * 
     * @return The secure protocol scheme for the endpoint.
     */
    protected String getSecureProtocolScheme()
    {
        return RTMPS_PROTOCOL_SCHEME;
    }
    
    /**
     * Returns the insecure scheme handled by the endpoint.
     * 
     * @return The insecure protocol scheme for the endpoint.
     */
    protected String getInsecureProtocolScheme()
    {
        return RTMP_PROTOCOL_SCHEME;
    }

    protected void setupEndpointControl(MessageBroker broker)
    {
        controller = new RTMPEndpointControl(this, broker.getControl());
        controller.register(); 
        setControl(controller);        
    }

    //--------------------------------------------------------------------------
    //
    // Private Members
    //
    //--------------------------------------------------------------------------    
    
    protected volatile ConcurrentHashMap<String, RTMPConnection> activeConnections;
    protected RTMPEndpointControl controller;
    protected RTMPFlexSessionProvider sessionProvider;
    /**
     * Declared volatile because start() and stop() replace the map while other threads register
     * and look up sessions.
     */
    protected volatile ConcurrentHashMap<String, RTMPFlexSession> sessions;
    /**
     * Set only in initialize, when the port was 0.
     */
    protected boolean usingDefaultPortSettings;
}
