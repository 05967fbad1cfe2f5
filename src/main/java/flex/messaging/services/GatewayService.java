package flex.messaging.services;

import flex.data.DataService;
import flex.data.ItemIdentity;
import flex.data.ManagedRemotingService;
import flex.management.runtime.messaging.services.GatewayServiceControl;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.GatewayMessageClient;
import flex.messaging.MessageBroker;
import flex.messaging.MessageClient;
import flex.messaging.MessageClientListener;
import flex.messaging.MessageContext;
import flex.messaging.MessageException;
import flex.messaging.MessageHandler;
import flex.messaging.Server;
import flex.messaging.client.FlexClient;
import flex.messaging.client.FlexClientListener;
import flex.messaging.config.ChannelSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.config.ThrottleSettings;
import flex.messaging.endpoints.AMFSocketProtocolHandler;
import flex.messaging.endpoints.AbstractEndpoint;
import flex.messaging.endpoints.BaseSocketServerEndpoint;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.endpoints.GatewayEndpoint;
import flex.messaging.endpoints.rtmp.ClientInfo;
import flex.messaging.endpoints.rtmp.RTMPFlexSession;
import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.translator.ASTranslator;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.GatewayMessage;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.Connector;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.util.ClassUtil;

import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * The GatewayService subclasses the AbstractService base class to provide support for
 * connecting to an AMF-socket based GatewayEndpoint.
 */
public class GatewayService extends AbstractService implements AuthenticationListener, FlexClientListener,
                                                               FlexSessionListener, MessageHandler, ProtocolHandlerFactory
{
    //--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an unmanaged GatewayService instance.
     */
    public GatewayService()
    {
        this(false);
    }

    /**
     * Constructs a GatewayService instance.
     *
     * @param enableManagement <code>true</code> if the GatewayService has
     *                         an MBean descriptor; otherwise <code>false</code>.
     */
    public GatewayService(boolean enableManagement)
    {
        super(enableManagement);
        connector = new Connector(this, "Service.Gateway.Connector");
        serializationContext = new SerializationContext();
        // This context is the template that is cloned for every connection, command client and
        // probe.
        serializationContext.createASObjectForMissingType = true;
        serializationContext.setDeserializerClass(ClassUtil.createClass("flex.messaging.io.amf.AmfMessageDeserializer"));
        serializationContext.setSerializerClass(ClassUtil.createClass("flex.messaging.io.amf.AmfMessageSerializer"));
        typeMarshaller = null;
    }

    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    public static final String AdobePatentID_P932 = "AdobePatentID=\"P932\"";

    //--------------------------------------------------------------------------
    //
    // Protected Instance Variables
    //
    //--------------------------------------------------------------------------

    /**
     * Whether authentication info is cached per FlexClient (true) or per FlexSession (false).
     */
    protected volatile boolean isAuthClientScoped;

    /**
     * The most recent successful authentication info, cached per FlexClient or per FlexSession
     * depending on the authentication scope. It is used to re-authenticate the client on a new
     * connection to the GatewayEndpoint. Entries are removed on logout.
     */
    protected final ConcurrentHashMap<FlexClient, AuthenticationEvent> authInfoClientScoped =
            new ConcurrentHashMap<FlexClient, AuthenticationEvent>();
    protected final ConcurrentHashMap<FlexSession, AuthenticationEvent> authInfoSessionScoped =
            new ConcurrentHashMap<FlexSession, AuthenticationEvent>();

    /**
     * The Connector instance used for connections to the target GatewayEndpoint.
     */
    protected final Connector connector;

    /**
     * The current connection state of this service.
     */
    protected volatile State state = State.DISCONNECTED;

    /**
     * Open connections to the target GatewayEndpoint, keyed by FlexSession and FlexClient pair.
     */
    protected final ConcurrentHashMap<FlexSessionClientPair, GatewayServiceProtocolHandler> connections =
            new ConcurrentHashMap<FlexSessionClientPair, GatewayServiceProtocolHandler>();

    /**
     * Set while a background connect loop runs; cleared by that thread itself or by stop().
     */
    protected volatile Thread connectThread;

    protected GatewayServiceControl controller; // set only if we are managed.

    /**
     * Read/write access to this variable is synchronized.
     */
    protected final Set<InetSocketAddress> gatewayEndpointAddresses = new HashSet<InetSocketAddress>();

    /**
     * LoadBalancer deals with load balancing between endpoints, as well as keeping track of which
     * URLs are suspected-down.
     */
    protected final LoadBalancer loadBalancer = new LoadBalancer();

    protected final ConcurrentHashMap<String, TimerTask> loadProbeTasks =
            new ConcurrentHashMap<String, TimerTask>();

    /**
     * Read/write access to this variable is synchronized. The loadProbeTimer is created when load probes
     * are first scheduled.
     */
    protected Timer loadProbeTimer;

    /**
     * Guards the endpoint addresses, the load probe timer and the connect thread.
     */
    protected final Object lock = new Object();

    /**
     * GatewayService keeps a SerializationContext instance; this context is cloned and a new one is passed on to
     * each serializer/deserializer pair created by the GatewayService.
     */
    protected final SerializationContext serializationContext;
    protected final TypeMarshaller typeMarshaller;

    /**
     * Default 60000 ms, overridden from load-probe-interval-millis in initialize.
     */
    private int loadProbeIntervalMillis = DEFAULT_LOAD_PROBE_INTERVAL_MILLIS;
    public int getLoadProbeIntervalMillis()
    {
        return loadProbeIntervalMillis;
    }
    void setLoadProbeIntervalMillis(int value)
    {
        loadProbeIntervalMillis = value;
    }

    private String logCategory = "Service.Gateway";
    public String getLogCategory()
    {
        synchronized(lock)
        {
            return logCategory;
        }
    }

    private MessageHandler next;
    public MessageHandler getNext()
    {
        return next;
    }
    public void setNext(MessageHandler value)
    {
        next = value;
    }

    private MessageHandler prev;
    public MessageHandler getPrev()
    {
        return prev;
    }
    public void setPrev(MessageHandler value)
    {
        prev = value;
    }

    public int getNumberOfConnections()
    {
        return connections.size();
    }

    /**
     * Read/write access to this variable is NOT synchronized; volatile reference is sufficient here.
     */
    private volatile boolean requireAuthentication = true;
    public boolean getRequireAuthentication()
    {
        return requireAuthentication;
    }
    public void setRequireAuthentication(boolean value)
    {
        requireAuthentication = value;
    }

    /**
     * Read/write access to this variable is NOT synchronized; volatile reference is sufficient here.
     */
    private volatile boolean requireForStartup;
    public boolean getRequireForStartup()
    {
        return requireForStartup;
    }
    public void setRequireForStartup(boolean value)
    {
        requireForStartup = value;
    }

    /**
     * If set, we start/stop local endpoints to make them respond to clients and accept connections, when
     * the local GatewayService makes a transition to connected or disconnected states, respectively.
     */
    private boolean manageLocalEndpointLifecycles = DEFAULT_MANAGE_LOCAL_ENDPOINT_LIFECYCLES;
    public boolean isManageLocalEndpointLifecycles()
    {
        return manageLocalEndpointLifecycles;
    }
    void setManageLocalEndpointLifecycles(boolean value)
    {
        manageLocalEndpointLifecycles = value;
    }

    /**
     * If set, we use these local URLs instead of the ones returned from the target
     * GatewayEndpoint.
     */
    private boolean useLocalConfiguredURLs;
    protected boolean isUseLocalConfiguredURLs()
    {
        return useLocalConfiguredURLs;
    }
    protected void setUseLocalConfiguredURLs(boolean useLocal)
    {
        useLocalConfiguredURLs = useLocal;
    }

    /**
     * Whether the local endpoints are currently running; set in initialize and on state changes.
     */
    private boolean localEndpointsRunning;

    //--------------------------------------------------------------------------
    //
    // Public Methods - Overrides: FlexClientListener
    //
    //--------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void clientCreated(FlexClient flexClient)
    {
        // Ignored.
    }

    /**
     * Removes the authentication info cached for the passed in FlexClient from the cache.
     * @param flexClient The <code>FlexClient</code> that's been destroyed.
     */
    public void clientDestroyed(FlexClient flexClient)
    {
        // The listener is removed so the destroyed client holds no reference back to this service.
        flexClient.removeClientDestroyedListener(this);
        authInfoClientScoped.remove(flexClient);
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods - Overrides: Service
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the service description only once this service is connected to its GatewayEndpoint;
     * otherwise returns null.
     *
     * @param endpoint The endpoint requesting configuration.
     * @param onlyReliable Specifies whether configuration for only reliable messaging is requested.
     *
     * @return Returns the <code>ConfigMap</code> with Service properties required client-side, or null.
     */
    @Override
    public ConfigMap describeService(Endpoint endpoint, boolean onlyReliable)
    {
        // Clients get no configuration until this service is connected; a warning is logged and
        // null returned.
        if (state == State.CONNECTED)
        {
            return super.describeService(endpoint, onlyReliable);
        }

        // Not connected yet, so no configuration is available.
        if (Log.isWarn())
        {
            Log.getLogger(getLogCategory()).warn("GatewayService '{0}' cannot service client's configuration " +
                    "request; configuration from its endpoint has not been fetched yet.", new Object[]{getId()});
        }
        return null;
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Adds a gateway endpoint for failover or load balancing between multiple hosts.
     *
     * @param address The endpoint address info.
     * @return if the address is added or not since per policies we do not allow duplicates. if this returns false, then the address could not be added.
     */
    public boolean addGatewayEndpointAddress(InetSocketAddress address)
    {
        synchronized (lock)
        {
            // The set drops duplicates; false means the address was already present.
            return gatewayEndpointAddresses.add(address);
        }
    }

    /**
     * Removes the endpoint from the configured list of endpoints.
     * @param address The address of the endpoint.
     * @return true if we could find the given address in our list. false otherwise.
     */
    public boolean removeGatewayEndpointAddress(InetSocketAddress address)
    {
        synchronized(lock)
        {
            return gatewayEndpointAddresses.remove(address);
        }
    }

    public Iterator<InetSocketAddress> getGatewayEndpointAddressIterator()
    {
        synchronized(lock)
        {
            // A copy is returned, so callers iterate without holding the lock and later adds or
            // removes do not affect the iteration.
            return new HashSet<InetSocketAddress>(gatewayEndpointAddresses).iterator();
        }
    }

    /**
     * Returns a new instance of a GatewayProtocolHandler.
     *
     * @return The new instance of a GatewayProtocolHandler.
     */
    public GatewayServiceProtocolHandler getProtocolHandler(Connection connection)
    {
        // Each connection gets its own clone of the shared context and its own ASTranslator, so
        // serializer settings are not shared between connections.
        return new GatewayServiceProtocolHandler(connection,
                (SerializationContext) serializationContext.clone(), new ASTranslator());
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods - Overrides: AbstractService
    //
    //--------------------------------------------------------------------------

    /**
     * Initializes the <code>Connector</code> used for communicating with target
     * GatewayEndpoints, the load probe interval, endpoint lifecycle management and
     * the GatewayEndpoint settings.
     *
     * @param id The Service id.
     * @param properties The <code>ConfigMap</code>.
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        // Initialize the connector.
        connector.initialize(properties);

        int loadProbeIntervalMillis = properties.getPropertyAsInt(
                PROPERTY_LOAD_PROBE_INTERVAL_MILLIS, getLoadProbeIntervalMillis());
        setLoadProbeIntervalMillis(loadProbeIntervalMillis);

        boolean manageLocalEndpointLifecycles = properties.getPropertyAsBoolean(
                PROPERTY_MANAGE_LOCAL_ENDOINT_LIFECYCLES, isManageLocalEndpointLifecycles());
        // When lifecycles are not managed, the endpoints count as running. When they are managed,
        // they count as stopped, so the first transition to CONNECTED starts them.
        localEndpointsRunning = !manageLocalEndpointLifecycles; // any local endpoint is running, if we aren't managing their lifecycles
        setManageLocalEndpointLifecycles(manageLocalEndpointLifecycles);

        // Load the URLs of the endpoints to which we may connect
        initializeGatewayEndpoint(properties);
    }

    /**
     * Replies with an error if this service is not connected; otherwise forwards
     * the incoming message on the appropriate connection to the target GatewayEndpoint.
     *
     * @param context The <code>MessageContext</code> for the incoming
     * message.
     */
    public void in(MessageContext context)
    {
        // Until this service is connected, every request gets an error reply through out() and its
        // session is invalidated.
        if (state != State.CONNECTED)
        {
            // Reply with an error and drop the session.
            MessageException me = new MessageException();
            me.setMessage(ERR_MSG_GATEWAY_SERVICE_NOT_CONNECTED, new Object[]{ getId() });
            ErrorMessage err = me.createErrorMessage();
            context.setReplyMessage(err);
            out(context);
            FlexSession flexSession = FlexContext.getFlexSession();
            if (flexSession instanceof RTMPFlexSession)
                ((RTMPFlexSession) flexSession).invalidate(true, false);
            else
                flexSession.invalidate();
            return;
        }

        // Reject unauthenticated requests when authentication is required.
        if(requireAuthentication && FlexContext.getUserPrincipal() == null)
        {
	        // This is checked before any connection to the GatewayEndpoint is opened. With
	        // require-authentication on, a request without a principal never creates a connection.
	        flex.messaging.security.SecurityException se = new flex.messaging.security.SecurityException();
	    	se.setMessage(ERR_MSG_REQUIRE_AUTHENTICATION, new Object[]{ getId() });		    	
	        se.setCode("Server.Authentication");
	        throw se;	        
        }

        try
        {
            // ExecutionException and InterruptedException from opening the connection are both
            // wrapped as cannot-service errors, with the original kept as root cause.
            GatewayServiceProtocolHandler protocolHandler = getOrCreateProtocolHandler();
            protocolHandler.in(context);
        }
        catch (final ExecutionException ee)
        {
            MessageException me = new MessageException();
            me.setMessage(ERR_MSG_GATEWAY_SERVICE_CANNOT_SERVICE, new Object[]{ getId() });
            me.setRootCause(ee);
            throw me;
        }
        catch (final InterruptedException ie)
        {
            MessageException me = new MessageException();
            me.setMessage(ERR_MSG_GATEWAY_SERVICE_CANNOT_SERVICE, new Object[]{ getId() });
            me.setRootCause(ie);
            throw me;
        }
    }

    /**
     * Caches the latest authentication info and synchronizes it with the GatewayEndpoint if a connection exists.
     * @param event The <code>AuthenticationEvent</code> after a successful login by a user at this client.
     */
    public void loginSucceeded(AuthenticationEvent event)
    {
        FlexClient flexClient = event.getFlexClient();
        FlexSession flexSession = event.getFlexSession();

        // The cache and the destroyed listener follow the scope read in start(). The listener
        // drops the entry when its client or session is destroyed.
        if (isAuthClientScoped)
        {
            authInfoClientScoped.put(flexClient, event);
            flexClient.addClientDestroyedListener(this);
        }
        else
        {
            authInfoSessionScoped.put(flexSession, event);
            flexSession.addSessionDestroyedListener(this);
        }

        // Send an authentication sync message to the GatewayEndpoint if there is a connection for this pair.
        GatewayServiceProtocolHandler protocolHandler = connections.get(
                new FlexSessionClientPair(flexSession, flexClient));
        // With no open connection for this pair, only the cache is updated. The login is replayed
        // when getOrCreateProtocolHandler opens one.
        if (protocolHandler == null)
            return;
        GatewayMessage authSync = new GatewayMessage();
        // Operation 5 carries the client id header and a username-and-credentials body to the
        // endpoint's matching client.
        authSync.setOperation(5);
        authSync.setHeader("DSId", flexClient.getId()); // Set the client id for flex client passed in.
        authSync.setBody(new Object[]{event.getUsername(), event.getCredentials()}); // Send username and credentials.
        protocolHandler.send(authSync);
    }

    /**
     * Initiates synchronization for user logout.
     * @param event The <code>AuthenticationEvent</code> after a successful logout by a user at this client.
     */
    public void logoutSucceeded(AuthenticationEvent event)
    {
        FlexClient flexClient = event.getFlexClient();
        FlexSession flexSession = event.getFlexSession();

        if (isAuthClientScoped)
        {
            authInfoClientScoped.remove(flexClient);
            flexClient.removeClientDestroyedListener(this);
        }
        else
        {
            authInfoSessionScoped.remove(flexSession);
            flexSession.removeSessionDestroyedListener(this);
        }

        GatewayServiceProtocolHandler protocolHandler = connections.get(
                new FlexSessionClientPair(flexSession, flexClient));
        if (protocolHandler == null)
            return;
        GatewayMessage authSync = new GatewayMessage();
        // Logout sends the same operation 5 with the client id header but no body.
        authSync.setOperation(5);
        authSync.setHeader("DSId", flexClient.getId()); // Set the client id for flex client passed in.
        protocolHandler.send(authSync);
    }

    public void out(MessageContext context)
    {
        context.doOut(prev);
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods - Overrides: AbstractService
    //
    //--------------------------------------------------------------------------

    /**
     * Not supported; the GatewayService tunnels commands to its target GatewayEndpoint.
     *
     * @param commandMessage Message to service.
     *
     * @throws UnsupportedOperationException always.
     */
    @Override
    protected Object serviceCommonCommands(CommandMessage commandMessage)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported; the GatewayService tunnels messages to its target GatewayEndpoint.
     *
     * @param message Incoming message.
     *
     * @throws UnsupportedOperationException always.
     */
    public Object serviceMessage(Message message)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void sessionCreated(FlexSession flexSession)
    {
        // Ignored.
    }

    /**
     * Removes invalidated FlexSession from cache.
     *
     * @param flexSession The <code>FlexSession</code> that's been destroyed.
     */
    public void sessionDestroyed(FlexSession flexSession)
    {
        flexSession.removeSessionDestroyedListener(this);
        authInfoSessionScoped.remove(flexSession);
    }

    /**
     * Starts this service.
     */
    @Override
    public void start()
    {
        // Begin to start.
        super.start();
        serializationContext.setDeserializationValidator(getMessageBroker().getDeserializationValidator());
        
        isAuthClientScoped = (FlexContext.isPerClientAuthentication());

        // This requires the broker to hold an AuthenticationService under the id
        // "authentication-service". This service then receives its login and logout events.
        AuthenticationService authService =
                (AuthenticationService)getMessageBroker().getService("authentication-service");
        authService.addAuthenticationListener(this);

        connector.start();

        // With require-for-startup, exactly one pass over the addresses is made, and failure stops
        // the service and throws, so startup fails instead of waiting. Otherwise start returns at
        // once and a daemon thread retries until connected or stopped.
        if (getRequireForStartup()) // Try to connect once and stop if we fail.
        {
            boolean connected = connectToGatewayEndpoint(1);
            if (!connected)
            {
                // Cleanup and throw so that the service fails fast during startup.
                stop();
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(ERR_MSG_INACCESIBLE_GATEWAY_ENDPOINT, new Object[] { getId() });
                throw ce;
            }
            checkUseLocalConfiguredURLs();
        }
        else
        {
            // Keep trying to connect on a background thread.
            backgroundConnect();
        }

        DataService.registerClassAliases();
        ManagedRemotingService.registerClassAliases();

        ClassAliasRegistry registry = ClassAliasRegistry.getRegistry();
        // ItemIdentity is aliased to ASObject's class name.
        registry.registerAlias(ItemIdentity.class.getName(), ASObject.class.getName());
    }

    /**
     * Stops this service.
     */
    @Override
    public void stop()
    {
        // complete basic stop operation.
        super.stop();

        // Stop listening for authentication events.
        AuthenticationService authService =
                (AuthenticationService)getMessageBroker().getService("authentication-service");
        authService.removeAuthenticationListener(this);
        
        //We no longer do bookkeeping of the auth info
        authInfoClientScoped.clear();
        // Cached logins are dropped, so after a restart a user must log in again before anything
        // can be synced.
        authInfoSessionScoped.clear();

        connector.stop();

        loadBalancer.clear();
        unscheduleLoadProbes();

        // The connect thread is interrupted so its backoff sleep ends and the loop exits. Clearing
        // the reference lets a later backgroundConnect start a new thread.
        synchronized (lock)
        {
            if (connectThread != null)
            {
                connectThread.interrupt();
                connectThread = null;
            }
        }
    }

    /**
     * Connect in the background.
     */
    protected void backgroundConnect()
    {
        synchronized (lock)
        {
            // At most one connect thread exists; a call made while one runs returns at once.
            if (connectThread != null)
                return;

            connectThread = new Thread(new Runnable()
            {
                final GatewayService service = GatewayService.this;

                public void run()
                {
                    try
                    {
                        boolean connected = connectToGatewayEndpoint(-1); // Connect tries will continue indefinitely.
                        if (connected)
                        {
                            checkUseLocalConfiguredURLs();
                        }
                    }
                    catch (Throwable t)
                    {
                        // Log but do not rethrow since we are on a background thread.
                        logWarn(t);
                    }
                    finally
                    {
                        // The thread clears the reference when it ends and the reference is still
                        // its own, whether or not it connected, so the next disconnect can start a
                        // new one. A load probe that failed before then found this thread still
                        // running and started none, so the loop starts again here.
                        synchronized (lock)
                        {
                            if (service.connectThread == Thread.currentThread())
                            {
                                service.connectThread = null;
                                if (state == State.DISCONNECTED && isStarted())
                                    backgroundConnect();
                            }
                        }
                    }
                }
            });
            // Daemon, so a connect loop that never succeeds does not keep the JVM alive.
            connectThread.setDaemon(true);
            connectThread.setName("GatewayService-" + getId() + "-EndpointConnector");
            connectThread.start();
        }
    }

    protected void createGatewayDestination(ConfigMap destinationConfig)
    {
        // Bail if we already have a destination with this id.
        String destinationId = destinationConfig.getProperty("id");
        // The first config for a destination id wins. On later reconnects, configs with a known id
        // are ignored, so existing destinations keep their original settings.
        if (getDestination(destinationId) != null)
        {
            if (Log.isDebug())
            {
                Log.getLogger(getLogCategory()).debug("GatewayService '{0}' already has a GatewayDestination '{1}' " +
                        "for its configured GatewayEndpoint. Ignoring the config returned for the destination", new Object[]{getId(), destinationId});
            }
            return;
        }

        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' is creating GatewayDestination '{1}' " +
                    "for its configured GatewayEndpoint.", new Object[]{getId(), destinationId});
        }

        GatewayDestination destination = new GatewayDestination();
        destination.setId(destinationId);
        destination.setManaged(isManaged());
        destination.setService(this);

        // Channel configuration is supplied by the GatewayEndpoint.
        processGatewayChannelConfiguration(destinationConfig, destination);

        // Network configuration is supplied by the GatewayEndpoint.
        processGatewayNetworkConfiguration(destinationConfig, destination);

        // This runs after the two process calls. They prune throttle-outbound, and any network or
        // properties map it leaves empty, from destinationConfig before it is stored.
        destination.setConfiguration(destinationConfig);
        destination.start();
    }

    /**
     * Returns true we connect to the GatewayEndpoint successfully; false otherwise.
     */
    protected boolean connectToGatewayEndpoint(int attempts)
    {
        long backoff = ONE_SECOND_MILLIS;

        int n = attempts;
        // With attempts == -1 the short-circuit skips n-- entirely, so the loop never ends on its
        // own and n is never decremented. It stops only on success or on an interruption.
        // Otherwise attempts counts full passes over all addresses.
        while (attempts == -1 || n-- > 0)
        {
            // Try each configured endpoint address in turn.
            for (Iterator<InetSocketAddress> iter = getGatewayEndpointAddressIterator(); iter.hasNext();)
            {
                GatewayCommandClient commandClient = null;
                try
                {
                    InetSocketAddress address = iter.next();

                    if (Log.isInfo())
                    {
                        Log.getLogger(getLogCategory()).info("GatewayService '{0}' is attempting to connect to its " +
                                    "configured GatewayEndpoint url '{1}'.", new Object[]{getId(), address});
                    }

                    // CONNECTING is set for each address tried. A failed attempt leaves the state
                    // there, so setState stops no local endpoints because of it.
                    setState(State.CONNECTING);

                    commandClient = new GatewayCommandClient(address,
                                connector, (SerializationContext) serializationContext.clone(), typeMarshaller);

                    GatewayMessage request = new GatewayMessage();
                    request.setOperation(0);

                    Message reply = commandClient.send(request);

                    if (Log.isInfo())
                    {
                        Log.getLogger(getLogCategory()).info("GatewayService '{0}' successfully connected to " +
                                    "its configured GatewayEndpoint.", new Object[]{getId()});
                    }

                    // reply should come with destination configs.
                    processGatewayEndpointConnectReply(reply);

                    // The header lists clustered endpoint urls for the load balancer. When it is
                    // absent, the load balancer keeps its contents and no load probes are
                    // scheduled.
                    Collection<String> endpointUrls = (Collection<String>) reply.getHeader("DSClusteredGatewayEndpointUrls");
                    if (endpointUrls != null)
                    {
                        for (String url : endpointUrls)
                        {
                            loadBalancer.addGatewayEndpoint(url);
                        }
                    }

                    setState(State.CONNECTED);

                    if (endpointUrls != null && !endpointUrls.isEmpty())
                    {
                        scheduleLoadProbes();
                    }

                    // The probes scheduled just above start with zero delay on the timer thread
                    // and can move the state back to DISCONNECTED, so the state is read again
                    // rather than returning true.
                    return (state == State.CONNECTED); // Connection to the Gateway endpoint was successful.
                }
                catch (ExecutionException ee)
                {
                    // A failed attempt moves on to the next address. Under require-for-startup the
                    // failure is not logged, because start() throws a ConfigurationException
                    // instead.
                    if (!getRequireForStartup())
                        logWarn(ee);
                }
                catch (InterruptedException ie)
                {
                    if (!getRequireForStartup())
                        logWarn(ie);
                    Thread.currentThread().interrupt();
                    return false;
                }
                catch (Throwable t)
                {
                    if (!getRequireForStartup())
                        logWarn(t);
                }
                finally
                {
                    if (commandClient != null)
                        commandClient.close();
                }
            } // for all addresses

            // The loop exits right after the last counted pass, so no sleep follows it. With
            // attempts 1, as used at startup, this method returns false after a single pass. An
            // empty address set also ends in false here.
            if ((attempts != -1) && (n <= 0))
                break;

            // Sleep after attempting all addresses once, before the next attempt.
            try
            {
                if (Log.isDebug())
                {
                    Log.getLogger(getLogCategory()).debug("GatewayService '{0}' is sleeping '{1}' ms before " +
                                "attempting to connect to its configured GatewayEndpoint again.", new Object[]{getId(), backoff});
                }

                Thread.sleep(backoff);
            }
            catch (InterruptedException e)
            {
                // An interruption, as sent by stop(), ends the loop and the method returns false.
                break; // bail if we are interrupted so we can tidy up.
            }

            // Quadruple sleep time, up to one minute between attempts.
            if (backoff < ONE_MINUTE_MILLIS)
            {
                // Shifting left by two multiplies by four, capped at one minute. The sleeps run
                // 1000, 4000 and 16000 ms, then 60000 ms (64000 capped) for every later round.
                backoff <<= 2;
                if (backoff > ONE_MINUTE_MILLIS)
                    backoff = ONE_MINUTE_MILLIS;
            }
        }

        return false;
    }

    protected void checkUseLocalConfiguredURLs()
    {
        if (!isUseLocalConfiguredURLs())
            return;

        // clears the cluster endpoint list itself in favor of the locally configured list.
        loadBalancer.clear();

        for (InetSocketAddress endpointAddress : gatewayEndpointAddresses)
        {
            String hostName = endpointAddress.getHostName();
            int port = endpointAddress.getPort();
            loadBalancer.addGatewayEndpoint("amfsocket://" + hostName + ":" + port);
        }
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Initializes the GatewayEndpoint and GatewayEndpoint url to which the GatewayService will connect
     *
     * @param properties the server configuration fragment for the GatewayService
     */
    protected void initializeGatewayEndpoint(ConfigMap properties)
    {
        // Loading GatewayEndpoint urls.
        ConfigMap gatewayEndpoint = properties.getPropertyAsMap(PROPERTY_GATEWAY_ENDPOINT, null);
        // The gateway-endpoint map and its urls map are both required; a missing one throws a
        // ConfigurationException during initialize.
        if (gatewayEndpoint == null)
        {
            ConfigurationException ce = new ConfigurationException();
            // GatewayEndpoint was not configured for GatewayService "{0}".
            ce.setMessage(ERR_MSG_MISSING_GATEWAY_ENDPOINT, new Object[] { id });
            throw ce;
        }

        boolean requireAuthentication = gatewayEndpoint.getPropertyAsBoolean(PROPERTY_REQUIRE_AUTHENTICATION,
                getRequireAuthentication());
        setRequireAuthentication(requireAuthentication);

        boolean requireForStartup = gatewayEndpoint.getPropertyAsBoolean(PROPERTY_REQUIRE_FOR_STARTUP,
                getRequireForStartup());
        setRequireForStartup(requireForStartup);

        boolean useLocalConfiguredURLs = gatewayEndpoint.getPropertyAsBoolean(PROPERTY_USE_LOCAL_CONFIGURED_URLS,
                isUseLocalConfiguredURLs());
        setUseLocalConfiguredURLs(useLocalConfiguredURLs);

        ConfigMap urlsMap = gatewayEndpoint.getPropertyAsMap(PROPERTY_URLS, null);
        // The GatewayService must be configured with the urls of the GatewayEndpoint to connect to.
        if (urlsMap == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(ERR_MSG_MISSING_GATEWAY_ENDPOINT_URL, new Object[] { id });
            throw ce;
        }

        // A urls map with no url entries is accepted and leaves no addresses, so every later
        // connect attempt fails.
        List<String> urls = urlsMap.getPropertyAsList(PROPERTY_URL, null);
        if (urls == null)
            return;

        for (String url : urls)
        {
            // Empty url strings are skipped.
            if (url.length() > 0)
            {
                int port = ChannelSettings.parsePort(url);
                // A url without a port, for which parsePort returns 0, falls back to port 9807.
                if (port == 0)
                    port = GatewayEndpoint.DEFAULT_AMF_SOCKET_PORT;
                String hostname = ChannelSettings.parseHost(url);
                InetSocketAddress addr = new InetSocketAddress(hostname, port);
                addGatewayEndpointAddress(addr);
            }
        }
    }

    /**
     * Gets or creates a protocol handler; it is okay to get from multiple threads concurrently
     * although they can be creating different protocol handlers at the same time for the same
     * FlexClient if sending messages really fast; eventually only one will survive in the cache.
     *
     * @return Returns the protocol handler for the current FlexSession and FlexClient pair.
     */
    protected GatewayServiceProtocolHandler getOrCreateProtocolHandler() throws ExecutionException, InterruptedException
    {
        // We can create a new FlexSessionClientPair key to look up the cached protocol handler.
        FlexSessionClientPair pair = FlexSessionClientPair.createPairFromCurrentContext();
        // Pairs compare by equals on session and client, so a freshly built key finds the cached
        // handler.
        GatewayServiceProtocolHandler protocolHandler = connections.get(pair);
        if (protocolHandler != null) // Found us a preexisting protocol handler.
            return protocolHandler;

        InetSocketAddress nextGatewayEndpointAddress = loadBalancer.getNextGatewayEndpointAddress();
        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' creating new connection to the next GatewayEndpoint " +
                        "with url '{1}' for FlexSession '{2}' and FlexClient '{3}'.", new Object[]{getId(), nextGatewayEndpointAddress, pair.flexSession.getId(), pair.flexClient.getId()});
        }

        Connector.ConnectFuture future = connector.connect(nextGatewayEndpointAddress);
        protocolHandler = (GatewayServiceProtocolHandler) future.get(); // may block here while the connector is creating a new Connection for us.
        // Concurrent callers for the same pair may each connect. putIfAbsent keeps the first
        // handler in the map, while each caller goes on using the handler it created.
        addConnection(pair, protocolHandler);
        // Session and client are attached after the handler is in the map. Setting them registers
        // the handler for their destroyed events.
        protocolHandler.setFlexSession(pair.flexSession);
        protocolHandler.setFlexClient(pair.flexClient);

        // Without a principal nothing is synced. With one, the cached login for the current scope
        // is replayed on the new connection as operation 5, carrying the username and credentials.
        Principal principal = FlexContext.getUserPrincipal();
        // No principal means that we don't need to authenticate.
        if (principal == null)
            return protocolHandler;

        AuthenticationEvent authEvent = isAuthClientScoped ? authInfoClientScoped.get(pair.flexClient) : authInfoSessionScoped.get(pair.flexSession);
        // Send the cached authentication info over the new connection, if we have it.
        if (authEvent != null)
        {
            GatewayMessage authSync = new GatewayMessage();
            authSync.setOperation(5);
            authSync.setHeader("DSId", pair.flexClient.getId()); // Set the flex client id for the flex client of the endpoint on the other side.
            authSync.setBody(new Object[]{authEvent.getUsername(), authEvent.getCredentials()});
            protocolHandler.send(authSync);
        }
        else
        {
            if (Log.isWarn())
            {
                if (isAuthClientScoped)
                {
                    Log.getLogger(getLogCategory()).warn("GatewayService '{0}' failed to locate authentication " +
                                    "info to synchronize with the GatewayEndpoint for FlexClient '{1}'.",
                                    new Object[]{getId(), pair.flexClient.getId()});
                }
                else
                {
                    Log.getLogger(getLogCategory()).warn("GatewayService '{0}' failed to locate authentication " +
                            "info to synchronize with the GatewayEndpoint for FlexSession '{1}'.",
                            new Object[]{getId(), pair.flexSession.getId()});
                }
            }
        }

        return protocolHandler;
    }

    /**
     * Creates destinations from the services configuration returned by the GatewayEndpoint.
     *
     * @param reply The reply to the connect request.
     */
    @SuppressWarnings("unchecked")
    protected void processGatewayEndpointConnectReply(Message reply)
    {
        // A reply that is not an AcknowledgeMessage fails this cast, and the caller's Throwable
        // catch counts that as a failed connect attempt. A null reply, body or service list just
        // leaves the destinations unchanged.
        AcknowledgeMessage ackMsg = (AcknowledgeMessage) reply;
        if (ackMsg == null)
            return;

        ConfigMap servicesConfigMap = (ConfigMap) ackMsg.getBody();
        if (servicesConfigMap == null)
            return;

        List<ConfigMap> servicesConfig = servicesConfigMap.getPropertyAsList("service", null);
        if ((servicesConfig == null) || servicesConfig.isEmpty())
            return;

        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' is updating its list of destinations with " +
                    "the returned configuration from its configured GatewayEndpoint.", new Object[]{getId()});
        }

        for (ConfigMap serviceConfig : servicesConfig)
        {
            List<ConfigMap> destinationsConfig =
                    (List<ConfigMap>) serviceConfig.getPropertyAsList("destination", null);
            if ((destinationsConfig == null) || (destinationsConfig.isEmpty()))
                continue;

            for (ConfigMap destinationConfig : destinationsConfig)
            {
                createGatewayDestination(destinationConfig); // the GatewayDestination is started inside.
            }
        }
    }

    /**
     * Schedules a load probe for every endpoint specified in the loadBalancer. This method can be called multiple times;
     * the loadProbeTimer is created only once though.
     */
    protected void scheduleLoadProbes()
    {
        Iterable<String> urls = loadBalancer.getGatewayEndpointUrls();

        // Collect the tasks to be scheduled.
        ArrayList<ProbeTask> newProbes = new ArrayList<ProbeTask>();
        synchronized(lock)
        {
            for (String url : urls)
            {
                // Tasks are keyed by url, so repeated calls schedule one probe per url still up.
                // unscheduleLoadProbes clears the map, so a later call schedules every url again.
                if (loadProbeTasks.containsKey(url))
                    continue; // a probe is scheduled for this url already.

                ProbeTask probeTask = new ProbeTask(url);
                loadProbeTasks.put(url, probeTask);
                newProbes.add(probeTask);
            }
        }

        synchronized(lock)
        {
            // A cancelled Timer cannot take new tasks. unscheduleLoadProbes therefore nulls it,
            // and the next call here creates a fresh daemon timer.
            if (loadProbeTimer == null) // creates the daemon timer thread.
            {
                loadProbeTimer = new Timer(true);
                loadProbeTimer.schedule(new TimerTask()
                    {
                        public void run()
                        {
                            // A Timer runs all its tasks on one thread, so this one-off task
                            // renames the thread that later runs every probe.
                            Thread.currentThread().setName("GatewayService-" + getId() + "-LoadProbeTimer"); // rename the Timer thread to be Gateway specific.
                        }
                    }, 0);
            }
        }

        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' is scheduling load probe for every " +
                    "'{1}' ms.", new Object[]{getId(), loadProbeIntervalMillis});
        }

        // Schedule the new probes under the lock.
        synchronized(lock)
        {
            for (ProbeTask probeTask : newProbes)
            {
                // A zero initial delay runs the first probe at once, then every
                // loadProbeIntervalMillis. java.util.Timer rejects a period of zero or less with
                // IllegalArgumentException, so load-probe-interval-millis must be positive.
                if (loadProbeTimer != null)
                    loadProbeTimer.schedule(probeTask, 0, loadProbeIntervalMillis);
            }
        }
    }

    /**
     * Unschedules all the load probes, and clears them from the list.
     */
    protected void unscheduleLoadProbes()
    {
        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' is unscheduling load probes.", new Object[]{getId()});
        }

        // Timer.cancel discards every scheduled task, so no probe runs again until
        // scheduleLoadProbes is called.
        synchronized(lock)
        {
            loadProbeTasks.clear();
            if (loadProbeTimer != null)
            {
                loadProbeTimer.cancel();
                loadProbeTimer = null;
            }
        }
    }

    protected void setupServiceControl(MessageBroker broker)
    {
        controller = new GatewayServiceControl(this, broker.getControl());
        controller.register();

        setControl(controller);
    }

    //--------------------------------------------------------------------------
    //
    // Package-level Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Adds a new connection to the list of open connections to target GatewayEndpoints.
     */
    void addConnection(FlexSessionClientPair pair, GatewayServiceProtocolHandler protocolHandler)
    {
        // Keep an existing mapping for this pair, if there is one.
        connections.putIfAbsent(pair, protocolHandler);

        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' added connection for FlexSession '{1}' " +
                    "and FlexClient '{2}'.", new Object[]{getId(), pair.flexSession.getId(), pair.flexClient.getId()});
        }
        // Passing false logs only the total count, not each connection.
        logConnections(false);
    }

    /**
     * Clears the closed connection from the list of open client connections to target GatewayEndpoints.
     * @param pair The FlexSession and FlexClient pair of the closed connection.
     */
    void removeConnection(FlexSessionClientPair pair)
    {
        connections.remove(pair);

        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' removed connection for FlexSession '{1}' " +
                    "and FlexClient '{2}'.", new Object[]{getId(), pair.flexSession.getId(), pair.flexClient.getId()});
        }
        logConnections(false);
    }

    void logConnections(boolean verbose)
    {
        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' current total number of connections: " + connections.size(),
                    new Object[]{getId()});
        }
        if (verbose && Log.isDebug())
        {
            for (Map.Entry<FlexSessionClientPair, GatewayServiceProtocolHandler> current : connections.entrySet())
            {
                FlexSessionClientPair pair = current.getKey();
                GatewayServiceProtocolHandler protocolHandler = current.getValue();
                Log.getLogger(getLogCategory()).debug("Connection '{0}' for FlexClient '{1}' and FlexSession '{2}'.",
                            new Object[]{protocolHandler.getConnection().getId(), pair.flexClient.getId(), pair.flexSession.getId()});
            }
        }
    }

    void logWarn(Throwable t)
    {
        if (Log.isWarn())
        {
            Log.getLogger(getLogCategory()).warn("GatewayService '{0}' encountered an error while connecting to its " +
                    "configured GatewayEndpoint.", new Object[]{getId()}, t);
        }
    }

    /**
     * Changes the state of the GatewayService, starting or stopping the local endpoints
     * if their lifecycles are managed by this service.
     */
    void setState(State value)
    {
        // Repeating the current state is a no-op, so endpoints are not restarted and nothing is
        // logged.
        if (state == value)
            return;

        // Local endpoints are started or stopped only on a real transition into CONNECTED or
        // DISCONNECTED, and before the new state is stored. CONNECTING leaves them as they are.
        if (manageLocalEndpointLifecycles)
        {
            if (value == State.DISCONNECTED)
                stopEndpoints();
            else if (value == State.CONNECTED)
                startEndpoints();
        }

        state = value;

        if (Log.isInfo())
        {
            Log.getLogger(getLogCategory()).info("GatewayService '{0}' state: {1}", new Object[]{ getId(), state });
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    private void processGatewayNetworkConfiguration(ConfigMap destinationConfig, GatewayDestination destination)
    {
        ConfigMap propertiesConfig = destinationConfig.getPropertyAsMap("properties", null);
        if ((propertiesConfig == null) || propertiesConfig.isEmpty())
            return;

        ConfigMap networkConfig = propertiesConfig.getPropertyAsMap("network", null);
        if ((networkConfig == null) || networkConfig.isEmpty())
            return;

        ConfigMap reliableConfig = networkConfig.getPropertyAsMap("reliable", null);
        if ((reliableConfig != null) && !reliableConfig.isEmpty())
        {
            boolean reliable = reliableConfig.getPropertyAsBoolean("", false);
            // Only true is applied; false leaves the destination's network settings as they are.
            if (reliable)
                destination.getNetworkSettings().setReliable(reliable);
        }
        ConfigMap throttleOutbound = networkConfig.getPropertyAsMap("throttle-outbound", null);
        if ((throttleOutbound != null) && !throttleOutbound.isEmpty())
        {
            String policyString = throttleOutbound.getProperty("policy");
            if (policyString != null)
            {
                try
                {
                    ThrottleSettings.Policy outPolicy = ThrottleSettings.parsePolicy(policyString);
                    destination.setOutboundPolicy(outPolicy);
                }
                catch (ConfigurationException e)
                {
                    // ignored.
                }
            }
            // The outbound throttle entry is taken out of the config once read, even when its
            // policy was missing or failed to parse. An unparseable policy leaves the
            // destination's outbound policy unchanged.
            networkConfig.remove("throttle-outbound");

            // Parents that became empty are removed innermost first, so no empty network or
            // properties map is left in the stored config.
            if (networkConfig.isEmpty())
            {
                propertiesConfig.remove("network");
                if (propertiesConfig.isEmpty())
                    destinationConfig.remove("properties");
            }
        }
    }

    private void processGatewayChannelConfiguration(ConfigMap destinationConfig, GatewayDestination destination)
    {
        ConfigMap channelsConfig = destinationConfig.getPropertyAsMap("channels", null);
        if ((channelsConfig == null) || channelsConfig.isEmpty())
            return;

        List<ConfigMap> channelConfigs = (List<ConfigMap>) channelsConfig.getPropertyAsList("channel", null);
        if ((channelConfigs == null) || channelConfigs.isEmpty())
            return;

        for (ConfigMap channelConfig : channelConfigs)
        {
            String channelId = channelConfig.getProperty("ref");
            if (channelId != null)
                destination.addChannel(channelId);
        }
    }

    /**
     * Start endpoints automatically. Called when the local GatewayService state
     * transitions to CONNECTED state.
     */
    private void startEndpoints()
    {
        // The flag makes start and stop idempotent across repeated transitions.
        if (localEndpointsRunning)
            return;

        startOrStopEndpoints(true /* start */);

        localEndpointsRunning = true;
    }

    /**
     * Stop endpoints automatically. Called when the local GatewayService state
     * transitions to the DISCONNECTED state.
     */
    private void stopEndpoints()
    {
        if (!localEndpointsRunning)
            return;

        startOrStopEndpoints(false /* stop */);

        localEndpointsRunning = false;
    }

    /**
     * Refer to the start/stop comments above.
     * @param start If true, starts endpoints; stops them, otherwise.
     */
    private void startOrStopEndpoints(boolean start)
    {
        String startOrStop = null;
        if (Log.isDebug())
        {
            // 'Starting' or 'Stopping' own endpoints
            startOrStop = start ? "start" : "stopp";
            // "stopp" plus "ing" or "ed" reads "stopping" or "stopped". startOrStop is filled only
            // when debug logging is enabled at the first check.
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' is " + startOrStop + "ing its endpoints.", new Object[]{getId()});
        }

        MessageBroker messageBroker = getMessageBroker();
        Collection<Endpoint> endpoints = messageBroker.getEndpoints().values();
        for (Endpoint endpoint : endpoints)
        {
            // Remote endpoints are never started or stopped here.
            if ((endpoint instanceof AbstractEndpoint)
                    && (((AbstractEndpoint) endpoint).isRemote()))
                continue; // Skip remote endpoints.

            if (start)
            {
                endpoint.start();

                // Start the socket server of the endpoint if it isn't running yet.
                if (endpoint instanceof BaseSocketServerEndpoint)
                {
                    BaseSocketServerEndpoint socketServerEndpoint = (BaseSocketServerEndpoint)endpoint;
                    Server server = socketServerEndpoint.getServer();
                    // The socket server is checked separately after endpoint.start(); a server
                    // that is already running is left alone.
                    if (!server.isStarted())
                    	server.start();
                }
            }
            else
                endpoint.stop();
        }

        if (Log.isDebug())
        {
            // "Started"|"Stopped" own endpoints.
            Log.getLogger(getLogCategory()).debug("GatewayService '{0}' " + startOrStop + "ed its endpoints.", new Object[]{ getId() });
        }
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    private static class FlexSessionClientPair
    {
        public static FlexSessionClientPair createPairFromCurrentContext()
        {
            // Built from the current thread's FlexContext, so it gives the caller's pair only on a
            // thread with that context set.
            return new FlexSessionClientPair(FlexContext.getFlexSession(), FlexContext.getFlexClient());
        }

        public FlexSessionClientPair(FlexSession flexSession, FlexClient flexClient)
        {
            this.flexSession = flexSession;
            this.flexClient = flexClient;
        }

        public boolean equals(Object o)
        {
            return (o instanceof FlexSessionClientPair)
                    && ((FlexSessionClientPair)o).flexSession.equals(flexSession)
                    && ((FlexSessionClientPair)o).flexClient.equals(flexClient);
        }

        public int hashCode()
        {
            // 17/37 hash: 37 * (37 * 17 + hs) + hc, which is 23273 + 37 * hs + hc, with a null
            // field counting as 0.
            int result = 17;
            result = 37 * result + (flexSession == null ? 0 : flexSession.hashCode());
            result = 37 * result + (flexClient == null ? 0 : flexClient.hashCode());
            return result;
        }

        final FlexSession flexSession;
        final FlexClient flexClient;
    }

    class ProbeTask extends TimerTask
    {
        public ProbeTask(String url)
        {
            this.url = url;
            // The address is resolved once from the url when the task is built, not on each run.
            this.address = LoadBalancer.getAddressForGatewayEndpoint(url);
        }

        private final InetSocketAddress address;
        private final String url;
        public void run()
        {
            GatewayCommandClient commandClient = null;
            try
            {
                if (Log.isInfo())
                {
                    Log.getLogger(getLogCategory()).info("GatewayService '{0}' is issuing a load/health probe to " +
                                "GatewayEndpoint with url '{1}'.", new Object[]{ getId(), url });
                }

                commandClient = new GatewayCommandClient(address,
                        connector,
                        (SerializationContext) serializationContext.clone(),
                        typeMarshaller);

                GatewayMessage request = new GatewayMessage();
                request.setOperation(4);

                Message reply = commandClient.send(request); // can block for this gateway only.

                // Only an AcknowledgeMessage counts as healthy, and its body must be a Double load
                // value. Any other reply, or any thrown error, marks the url suspected down.
                if (reply instanceof AcknowledgeMessage)
                {
                    recordLoad(reply); // Record the load reported in the ACK message.
                }
                else
                {
                    markAsSuspectedDown(reply); // Move the endpoint into the suspected-down list
                }
            }
            catch (InterruptedException ie)
            {
                // An interruption is only logged; it does not mark the url suspected down.
                if (Log.isWarn())
                {
                    Log.getLogger(getLogCategory()).warn("GatewayService '{0}' was interrupted while issuing a " +
                            "load/health probe to a GatewayEndpoint with url '{1}'.", new Object[]{ getId(), url }, ie);
                }
            }
            catch (Throwable t)
            {
                markAsSuspectedDown(t);
            }
            finally
            {
                if (commandClient != null)
                {
                    try
                    {
                        commandClient.close();
                    }
                    catch (Throwable ignore)
                    {
                    }
                }
            }
        }

        private void recordLoad(Message reply)
        {
            loadBalancer.recordGatewayEndpointLoad(url, (Double) reply.getBody());
            // A url that answers again counts as up, unless the probes have been unscheduled.
            synchronized (lock)
            {
                if (loadProbeTimer != null)
                    loadProbeTasks.putIfAbsent(url, this);
            }
            if (Log.isInfo())
            {
                Log.getLogger(getLogCategory()).info("GatewayService '{0}' load probe to GatewayEndpoint with url " +
                            "'{1}' succeeded.", new Object[]{getId(), url});
            }
        }

        private void markAsSuspectedDown(Object reply)
        {
            loadBalancer.markAsSuspectedDown(url);
            if (reply instanceof Message && Log.isError())
            {
                Log.getLogger(getLogCategory()).error("GatewayService '{0}' load probe to GatewayEndpoint with url " +
                        "'{1}' failed. The url is moved to the suspected-down list: {2}", new Object[]{getId(), url, reply});
            }
            else if (reply instanceof Throwable && Log.isError())
            {
                Log.getLogger(getLogCategory()).error("GatewayService '{0}' load probe to GatewayEndpoint with url " +
                        "'{1}' failed. The url is moved to the suspected down list.", new Object[]{getId(), url }, (Throwable)reply);
            }
            // A failed probe takes its url out of the probe task map. When the map becomes empty,
            // the failed probe sets DISCONNECTED, cancels the timer with all its probes and restarts the connect
            // loop. backgroundConnect returns without starting a second thread if one already
            // runs; that thread starts the loop again as it ends.
            if (loadProbeTasks.remove(url, this) && loadProbeTasks.isEmpty()) // no url is left up, so transition to disconnected and start the background connect loop. This check is not synchronized.
            {
                setState(State.DISCONNECTED);
                unscheduleLoadProbes();
                backgroundConnect(); // restart the connect loop.
                if (Log.isWarn())
                {
                    Log.getLogger(getLogCategory()).warn("GatewayService '{0}' is marked as not-connected because " +
                                "all of its backing GatewayEndpoints are down.", new Object[]{ getId() });
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    // Public Inner Classes
    //
    //--------------------------------------------------------------------------

    public class GatewayServiceProtocolHandler extends AMFSocketProtocolHandler
            implements AMFSocketProtocolHandler.AMFSocketProtocolHandlerListener,
                       FlexClientListener, FlexSessionListener, MessageClientListener
    {
        public GatewayServiceProtocolHandler(Connection connection,
                                             SerializationContext serializationContext,
                                             TypeMarshaller typeMarshaller)
        {
            super(connection, serializationContext, typeMarshaller);
            // The handler registers for its own connection events, so protocolHandlerClosed runs
            // when the connection closes.
            addListener(this);
        }

        //--------------------------------------------------------------------------
        //
        // Private Static Constants
        //
        //--------------------------------------------------------------------------

        private static final String DISCRIMINATOR_SEPARATOR = "::";

        //--------------------------------------------------------------------------
        //
        // Protected Instance Variables
        //
        //--------------------------------------------------------------------------

        protected final Map<String, MessageContext> requestMessages = new ConcurrentHashMap<String, MessageContext>();
        /**
         * Guards flexClient, flexSession and clientInfo.
         */
        protected final Object protocolHandlerLock = new Object();

        protected ClientInfo clientInfo;
        protected FlexClient flexClient;
        protected FlexSession flexSession;

        //--------------------------------------------------------------------------
        //
        // Public Methods Overrides: FlexClientListener
        //
        //--------------------------------------------------------------------------

        /**
         * {@inheritDoc}
         *
         * @param flexClient The <code>FlexClient</code> created.
         */
        public void clientCreated(FlexClient flexClient)
        {
            // Empty. Not required.
        }

        /**
         * Notifies the GatewayEndpoint that the FlexClient was destroyed, if the connection is still open.
         *
         * @param flexClient The <code>FlexClient</code> destroyed.
         */
        public void clientDestroyed(FlexClient flexClient)
        {
            flexClient.removeClientDestroyedListener(this);

            // The endpoint is told only while the connection is open. The listener is removed
            // first, so this fires once per client.
            if (!connection.isClosed())
            {
                GatewayMessage notify = new GatewayMessage();
                notify.setOperation(1);
                send(notify);
            }
        }

        //--------------------------------------------------------------------------
        //
        // Public Methods - Overrides: MessageHandler
        //
        //--------------------------------------------------------------------------

        /**
         * Tracks the incoming request and sends it on to the target GatewayEndpoint.
         *
         * @param context The <code>MessageContext</code> from an incoming request.
         */
        public void in(MessageContext context)
        {
            Message requestMessage = context.getRequestMessage();

            // Disambiguate a message id that is already pending for this client.
            MessageContext preexistingContext = requestMessages.get(requestMessage.getClientId() + DISCRIMINATOR_SEPARATOR + requestMessage.getMessageId());
            if (preexistingContext != null)
            {
                // A second request with the same message id from the same client, while the first
                // is still pending, gets the separator and this context's identity hash appended,
                // so both can sit in requestMessages under distinct keys. Example: with client "C"
                // and id "M1" pending, the next "M1" becomes "M1::12345" and is stored under
                // "C::M1::12345".
                requestMessage.setMessageId(requestMessage.getMessageId() + DISCRIMINATOR_SEPARATOR + System.identityHashCode(context));
            }

            // Keys are the client id, the separator and the message id. A reply is matched by
            // rebuilding this key from its client id and correlation id, so the message id sent on
            // must be the one stored here.
            requestMessages.put(requestMessage.getClientId() + DISCRIMINATOR_SEPARATOR + requestMessage.getMessageId(), context);
            send(requestMessage);
        }

        //--------------------------------------------------------------------------
        //
        // Public Methods Overrides: MessageClientListener
        //
        //--------------------------------------------------------------------------

        /**
         * {@inheritDoc}
         *
         * @param messageClient The <code>MessageClient</code> created.
         */
        public void messageClientCreated(MessageClient messageClient)
        {
            // Empty. Not required.
        }

        /**
         * Notifies the GatewayEndpoint that the MessageClient was destroyed, if the connection is still open.
         *
         * @param messageClient The <code>MessageClient</code> destroyed.
         */
        public void messageClientDestroyed(MessageClient messageClient)
        {
            messageClient.removeMessageClientDestroyedListener(this);

            if (!connection.isClosed())
            {
                GatewayMessage notify = new GatewayMessage();
                notify.setOperation(3);
                GatewayMessageClient gatewayClient = new GatewayMessageClient();
                gatewayClient.setClientId((String)messageClient.getClientId());
                notify.setBody(gatewayClient);
                send(notify);
            }
        }

        //--------------------------------------------------------------------------
        //
        // Public Methods Overrides: AMFSocketProtocolHandlerListener
        //
        //--------------------------------------------------------------------------

        /**
         * Cancels pending requests and releases the session associated with this connection.
         *
         * @param handler The <code>AMFSocketProtocolHandler</code> that has
         * closed the connection to the target GatewayEndpoint.
         */
        public void protocolHandlerClosed(AMFSocketProtocolHandler handler)
        {
            // Pending requests are answered with errors before the lock is taken, whether or not
            // the session and client were ever set on this handler.
            cancelPendingRequests();

            synchronized (protocolHandlerLock)
            {
                if (flexSession == null)
                    return; // Bail.
                // The connection is removed before the scan below, so the closing connection never
                // counts itself as sharing the session. Only entries mapped to this handler are removed.
                for (Map.Entry<FlexSessionClientPair, GatewayServiceProtocolHandler> entry : connections.entrySet())
                {
                    if (entry.getValue() == this)
                        removeConnection(entry.getKey());
                }
                flexSession.removeSessionDestroyedListener(this);

                if (!(flexSession instanceof RTMPFlexSession))
                {
                    // Only unregister the client if another connection still uses this session.
                    boolean sharedSession = false;
                    for (FlexSessionClientPair flexSessionClientPair : connections.keySet())
                    {
                        if (flexSessionClientPair.flexSession.getId().equals(flexSession.getId()))
                        {
                            sharedSession = true;
                            break;
                        }
                    }
                    // If another connection still uses this session, only this FlexClient is
                    // unregistered, unless that connection also serves it; otherwise the whole
                    // session is invalidated. RTMP sessions skip the scan and are always invalidated.
                    if (sharedSession)
                    {
                        if (flexClient != null && !connections.containsKey(new FlexSessionClientPair(flexSession, flexClient)))
                            flexSession.unregisterFlexClient(flexClient);
                    }
                    else
                        flexSession.invalidate();
                }
                else
                {
                    ((RTMPFlexSession)flexSession).invalidate(true, true);
                }
                // Clearing the session makes a later close on this handler return early at the
                // null check, so this cleanup runs at most once. The FlexClient reference is kept.
                flexSession = null;
            }
        }

        /**
         * Intentionally empty; new connection is a no op for us.
         *
         * @param handler The <code>AMFSocketProtocolHandler</code> that is
         * newly connected to the target GatewayEndpoint.
         */
        public void protocolHandlerConnected(AMFSocketProtocolHandler handler)
        {
            // Empty; No-op.
        }

        /**
         * Intentionally empty.
         *
         * @param handler The <code>AMFSocketProtocolHandler</code> that has
         * connected to the target GatewayEndpoint.
         */
        public void protocolHandlerConnectionEstablished(AMFSocketProtocolHandler handler)
        {
            // Empty; No-op.
        }

        /**
         * Intentionally empty.
         *
         * @param handler The <code>AMFSocketProtocolHandler</code> that has
         * attempted but failed to connect to the target GatewayEndpoint.
         *
         * @param reason The exception indicating the failure reason.
         */
        public void protocolHandlerConnectionFailed(AMFSocketProtocolHandler handler, Exception reason)
        {
            // Empty; No-op.
        }

        /**
         * Adds client info to message before calling super send.
         *
         * @param message to send
         */
        @Override
        public void send(Message message)
        {
            if (clientInfo != null)
            {
                // The RTMP client info is attached only to the first message sent after
                // setFlexSession, then cleared.
                message.setHeader(HEADER_NAME_CLIENT_INFO, clientInfo);
                clientInfo = null; // Only send one time, so unset after adding.
            }
            super.send(message);
        }

        //--------------------------------------------------------------------------
        //
        // Public Methods Overrides: FlexSessionListener
        //
        //--------------------------------------------------------------------------

        /**
         * {@inheritDoc}
         *
         * @param session The <code>FlexSession</code> created.
         */
        public void sessionCreated(FlexSession session)
        {
            // Empty. Not required.
        }

        /**
         * Closes the connection when the associated session is destroyed.
         *
         * @param session The <code>FlexSession</code> that's been invalidated.
         */
        public void sessionDestroyed(FlexSession session)
        {
            session.removeSessionDestroyedListener(this);

            if (!connection.isClosed())
                connection.close();
        }

        //--------------------------------------------------------------------------
        //
        // Public Methods
        //
        //--------------------------------------------------------------------------

        public void setFlexClient(FlexClient value)
        {
            synchronized (protocolHandlerLock)
            {
                // Only a new, non-null client is taken. Setting the same client twice adds no
                // second listener, and null cannot clear the field.
                if ((value != null) && (flexClient != value))
                {
                    flexClient = value;
                    flexClient.addClientDestroyedListener(this);
                }
            }
        }

        public void setFlexSession(FlexSession value)
        {
            synchronized (protocolHandlerLock)
            {
                // Only a new, non-null session is taken. Setting the same session twice adds no
                // second listener, and null cannot clear the field.
                if ((value != null) && (flexSession != value))
                {
                    flexSession = value;
                    flexSession.addSessionDestroyedListener(this);

                    // Add ClientInfo to out going message if this is an RTMP flex session
                    if (flexSession instanceof RTMPFlexSession)
                    {
                        clientInfo = ((RTMPFlexSession)flexSession).getClientInfo();
                    }
                }
            }
        }

        //--------------------------------------------------------------------------
        //
        // Protected Methods Overrides: AMFSocketProtocolHandler
        //
        //--------------------------------------------------------------------------

        protected GatewayServiceProtocolHandler getThis()
        {
            return this;
        }

        /**
         * Dispatches a message received from the target GatewayEndpoint.
         *
         * @param message The <code>Message</code> to process.
         */
        protected void processReceivedMessage(Message message)
        {
            // GatewayMessage control messages are checked first. Every other message that is not
            // an AcknowledgeMessage is a push. Only acknowledgements are tried as replies to
            // pending requests.
            if (message instanceof GatewayMessage)
            {
                processReceivedGatewayMessage((GatewayMessage) message);
            }
            else if (!(message instanceof AcknowledgeMessage))
            {
                processReceivedPushMessage(message);
            }
            else // Received a response from the target GatewayEndpoint.
            {
                AsyncMessage replyMessage = (AsyncMessage) message;
                String correlationId = replyMessage.getCorrelationId();
                String clientId = (String) replyMessage.getClientId();

                // Only acknowledgements with a correlation id can match a pending request.
                // Removing the entry means each reply completes its request at most once. An
                // unmatched acknowledgement is handled as a push to a MessageClient.
                MessageContext context = (correlationId != null) ? requestMessages.remove(clientId + DISCRIMINATOR_SEPARATOR + correlationId) : null;
                if (context == null)
                {
                    processReceivedPushMessage(replyMessage);
                }
                else
                {
                    // A correlation id holding the separator is cut at its last occurrence, and
                    // both the request and the reply ids are reset to that prefix so the caller
                    // sees its own id back. Example: "M1::12345" has the separator at index 2,
                    // which gives "M1". An id that already contained "::" is cut the same way.
                    int i = correlationId != null ? correlationId.lastIndexOf(DISCRIMINATOR_SEPARATOR) : -1;
                    if (i != -1)
                    {
                        Message requestMessage = context.getRequestMessage();
                        requestMessage.setMessageId(requestMessage.getMessageId().substring(0, i));
                        replyMessage.setCorrelationId(requestMessage.getMessageId());
                    }

                    context.setReplyMessage(replyMessage);
                    GatewayService.this.out(context); // Send the response to the incoming request through the chain..
                }
            }
        }

        //--------------------------------------------------------------------------
        //
        // Protected Methods
        //
        //--------------------------------------------------------------------------

        /**
         * Processes any GatewayMessages: FlexClient destruction and MessageClient creation or destruction.
         * @param message The <code>GatewayMessage</code> being received
         */
        protected void processReceivedGatewayMessage(GatewayMessage message)
        {
            int operation = message.getOperation();
            switch(operation)
            {
                case 1:
                    processFlexClientDestroyedOperation();
                    break;
                case 2:
                    processMessageClientCreatedOperation((GatewayMessageClient) message.getBody());
                    break;
                case 3:
                    processMessageClientDestroyedOperation((GatewayMessageClient) message.getBody());
                    break;
                // Unknown operations are ignored.
                default:
                    break;
            }
        }

        /**
         * Send the message to the client matching the client id in the message.
         * @param message The <code>Message</code> being received
         */
        protected void processReceivedPushMessage(Message message)
        {
            String clientId = (String) message.getClientId();

            synchronized (protocolHandlerLock)
            {
                // Pushes go only to MessageClients of this handler's FlexClient. Unknown client
                // ids, or a cleared FlexClient, drop the message.
                MessageClient messageClient = flexClient != null ? flexClient.getMessageClient(clientId) : null;
                if (messageClient != null)
                    flexClient.push(message, messageClient);
            }
        }

        /**
         * Invalidates the flexClient when notified of its destruction.
         */
        protected void processFlexClientDestroyedOperation()
        {
            synchronized (protocolHandlerLock)
            {
                if (flexClient == null)
                    return;

                flexClient.removeClientDestroyedListener(this);
                flexClient.invalidate();
                // Cleared after invalidating, so later pushes and destroy operations on this
                // handler are dropped.
                flexClient = null;
            }
        }

        /**
         * Creates a local message client for the client id, destination id and endpoint id passed in the
         * gateway message.
         *
         * @param gatewayClient The <code>GatewayMessageClient</code> client being created.
         */
        protected void processMessageClientCreatedOperation(GatewayMessageClient gatewayClient)
        {
            String clientId = gatewayClient.getClientId();
            Destination destination = GatewayService.this.getDestination(gatewayClient.getDestinationId());
            String endpointId = gatewayClient.getEndpointId();

            synchronized (protocolHandlerLock)
            {
                // The thread-local FlexClient and FlexSession are set to this connection's pair
                // before the MessageClient is built. They are read under the lock so both come
                // from the same moment, and they are not reset afterwards.
                FlexContext.setThreadLocalFlexClient(flexClient);
                FlexContext.setThreadLocalSession(flexSession);
            }
            MessageClient messageClient = new MessageClient(clientId, destination, endpointId, true);
            messageClient.addMessageClientDestroyedListener(this);
        }

        /**
         * Destroys the local message client whose associated client on the other side of the gateway
         * has been destroyed.
         *
         * @param gatewayClient The <code>GatewayMessageClient</code> client being destroyed.
         */
        protected void processMessageClientDestroyedOperation(GatewayMessageClient gatewayClient)
        {
            String clientId = gatewayClient.getClientId();

            synchronized (protocolHandlerLock)
            {
                MessageClient messageClient = flexClient != null ? flexClient.getMessageClient(clientId) : null;
                if (messageClient != null)
                {
                    // The listener is removed before invalidating, so messageClientDestroyed does
                    // not send operation 3 back to the endpoint for this client.
                    messageClient.removeMessageClientDestroyedListener(this);
                    messageClient.invalidate(true);
                }
            }
        }

        /**
         * Convenience method to cancel all pending requests when we are notified that the protocol handler's connection
         * has been closed.
         */
        private void cancelPendingRequests()
        {
            if (requestMessages.isEmpty())
                return;

            for (MessageContext messageContext : requestMessages.values())
            {
                MessageException me = new MessageException();
                // Every pending caller gets an error reply through the chain, then the map is
                // emptied so none is answered twice.
                me.setMessage(ERR_MSG_GATEWAY_CONNECTION_CLOSED);
                ErrorMessage err = me.createErrorMessage();
                messageContext.setReplyMessage(err);
                GatewayService.this.out(messageContext);
            }

            requestMessages.clear();
        }
    } // GatewayServiceProtocolHandler.

    //--------------------------------------------------------------------------
    //
    // Private Inner Classes
    //
    //--------------------------------------------------------------------------

    private enum State
    {
        DISCONNECTED, /* default */
        CONNECTING,
        CONNECTED,
    }

    //--------------------------------------------------------------------------
    //
    // Static Constants
    //
    //--------------------------------------------------------------------------

    // Property names.
    public static final String PROPERTY_GATEWAY_ENDPOINT = "gateway-endpoint";
    public static final String PROPERTY_LOAD_PROBE_INTERVAL_MILLIS = "load-probe-interval-millis";
    public static final String PROPERTY_REQUIRE_AUTHENTICATION = "require-authentication";
    public static final String PROPERTY_REQUIRE_FOR_STARTUP = "require-for-startup";
    public static final String PROPERTY_MANAGE_LOCAL_ENDOINT_LIFECYCLES = "manage-local-endpoint-lifecycles";
    public static final String PROPERTY_USE_LOCAL_CONFIGURED_URLS = "use-local-configured-urls";
    public static final String PROPERTY_URLS = "urls";
    public static final String PROPERTY_URL = "url";

    // Tuning constants.
    private static final int ONE_SECOND_MILLIS = 1000;
    private static final int ONE_MINUTE_MILLIS = 60 * ONE_SECOND_MILLIS;
    private static final int DEFAULT_LOAD_PROBE_INTERVAL_MILLIS = 1 * ONE_MINUTE_MILLIS;
    private static final boolean DEFAULT_MANAGE_LOCAL_ENDPOINT_LIFECYCLES = false;

    // Error message codes.
    private static final int ERR_MSG_MISSING_GATEWAY_ENDPOINT = 13800;
    private static final int ERR_MSG_MISSING_GATEWAY_ENDPOINT_URL = 13801;
    private static final int ERR_MSG_INACCESIBLE_GATEWAY_ENDPOINT = 13802;
    private static final int ERR_MSG_REQUIRE_AUTHENTICATION = 13805;
    private static final int ERR_MSG_GATEWAY_CONNECTION_CLOSED = 13807;
    private static final int ERR_MSG_GATEWAY_SERVICE_NOT_CONNECTED = 13808;
    private static final int ERR_MSG_GATEWAY_SERVICE_CANNOT_SERVICE = 13809;

    // Tuning keys.
    private static final int CONNECT_BACKOFF_RANGE_MIN = ONE_SECOND_MILLIS; // 1 second.
    private static final int CONNECT_BACKOFF_RANGE_MAX = ONE_MINUTE_MILLIS; // 1 minute.
    private static final String HEADER_NAME_CLIENT_INFO = "clientInfo";
    private static final String UNCHECKED = "unchecked";
}
