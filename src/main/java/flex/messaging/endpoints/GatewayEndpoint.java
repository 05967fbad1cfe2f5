/*
 * Accepts AMF socket connections and acts as its own protocol handler factory, building one
 * GatewayEndpointProtocolHandler per connection. Each handler answers gateway control messages
 * itself, by operation code: ping, FlexClient destroyed, MessageClient destroyed, load request and
 * authentication sync. Any other message gets a lazily created session and thread-local context,
 * then goes down the endpoint chain inside a GatewayMessageContext, and out() sends the reply
 * through the handler that context carries. Endpoint-wide settings are guarded by lock and
 * per-connection session and FlexClient state by protocolHandlerLock. Peer gateway urls are
 * gathered through peer-to-peer cluster calls that a CountDownLatch waits on.
 */
package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.GatewayEndpointControl;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.FlexSessionManager;
import flex.messaging.GatewayMessageClient;
import flex.messaging.MessageBroker;
import flex.messaging.MessageClient;
import flex.messaging.MessageContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ChannelSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.endpoints.rtmp.ClientInfo;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.GatewayMessage;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.UUIDUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The GatewayEndpoint offers a socket endpoint whose url specifies
 * the amfsocket or samfsocket protocols.
 * 
 *
 */
public class GatewayEndpoint extends BaseSocketServerEndpoint implements ProtocolHandlerFactory
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    public static final String AdobePatentID_P932 = "AdobePatentID=\"P932\"";

    /**
     * URL schemes for plain and secure sockets, returned by getInsecureProtocolScheme and
     * getSecureProtocolScheme.
     */
    public static final String AMF_SOCKET_PROTOCOL_SCHEME = "amfsocket";
    public static final String SAMF_SOCKET_PROTOCOL_SCHEME = "samfsocket";
    /**
     * Port that initialize assigns when none was set, instead of failing.
     */
    public static final int DEFAULT_AMF_SOCKET_PORT = 9807;
    public static final String LOG_CATEGORY = "Endpoint.Gateway";
    /**
     * Key of an optional nested config map holding the calculator's "class" and an optional
     * "properties" sub-map.
     */
    public static final String PROPERTY_LOAD_CALCULATOR = "load-calculator";

    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final String HEADER_NAME_CLIENT_INFO = "clientInfo";

    /**
     * Message codes for the ConfigurationException and MessageException raised by initialize and
     * createGatewayFlexSession.
     */
    private static int ERR_MSG_CLASS_NOT_SPECIFIED = 10114;
    private static int ERR_MSG_INVALID_LOAD_CALCULATOR_CLASS = 13804;
    private static int ERR_MSG_ACCEPT_GATEWAY_SESSIONS_FALSE = 13806;
    /**
     * getResolvedUrl replaces these two tokens with the host address and uses COLON to append the
     * port.
     */
    private static String LOCALHOST = "localhost";
    private static String SERVER_NAME_TOKEN = "{server.name}";
    private static String COLON = ":";

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    public GatewayEndpoint()
    {
        // Defaults to running without a management control.
        this(false);
    }

    public GatewayEndpoint(boolean enableManagement)
    {
        super(enableManagement);
        // The endpoint serves as its own factory, so every connection is handed to
        // getProtocolHandler below.
        protocolHandlerFactory = this;
    }

    //--------------------------------------------------------------------------
    //
    // Protected Variables
    //
    //--------------------------------------------------------------------------

    protected final Object lock = new Object();

    /**
     * Assigned and registered by setupEndpointControl.
     */
    protected GatewayEndpointControl controller;

    /**
     * Peer urls keyed by cluster peer address, so a later reply from the same peer overwrites its
     * earlier url instead of adding a duplicate.
     */
    protected final ConcurrentHashMap<Object, String> clusteredEndpointUrls = new ConcurrentHashMap<Object, String>();
    /**
     * One latch per in-flight fetch, keyed by that fetch's token; the entry exists only while
     * fetchClusteredGatewayEndpointUrls waits.
     */
    protected final ConcurrentHashMap<String, CountDownLatch> clusteredEndpointFetchLatches = new ConcurrentHashMap<String, CountDownLatch>();

    /**
     * Set by start(); while it is null, createGatewayFlexSession returns null instead of a
     * session.
     */
    protected GatewayFlexSessionProvider sessionProvider;

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private boolean acceptGatewaySessions = true;
    /**
     * Optional; when null, load requests are answered with a load of 0.
     */
    private LoadCalculator loadCalculator;

    //--------------------------------------------------------------------------
    //
    // Properties
    //
    //--------------------------------------------------------------------------

    public boolean getAcceptGatewaySessions()
    {
        // Read and written under lock, the same monitor createGatewayFlexSession holds for its
        // check, so a change is seen by the next session request.
        synchronized (lock)
        {
            return acceptGatewaySessions;
        }
    }

    public void setAcceptGatewaySessions(boolean value)
    {
        synchronized (lock)
        {
            acceptGatewaySessions = value;
        }
    }

    /**
     * Guarded by lock because load requests read it from connection threads while initialize or
     * management code may replace it.
     */
    public LoadCalculator getLoadCalculator()
    {
        synchronized (lock)
        {
            return loadCalculator;
        }
    }

    public void setLoadCalculator(LoadCalculator value)
    {
        synchronized (lock)
        {
            loadCalculator = value;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Overridden Protected Methods
    //
    //--------------------------------------------------------------------------

    protected String getDeserializerClassName()
    {
        // Requests and replies on the socket are AMF-encoded, and both directions use the AMF
        // classes named here and below.
        return "flex.messaging.io.amf.AmfMessageDeserializer";
    }

    protected String getSerializerClassName()
    {
        return "flex.messaging.io.amf.AmfMessageSerializer";
    }

    //--------------------------------------------------------------------------
    //
    // Overridden Public Methods
    //
    //--------------------------------------------------------------------------

    @Override
    public ConfigMap describeEndpoint()
    {
        // return no properties here
        return null;
    }

    /**
     * Every connection gets a fresh handler, while all handlers share this endpoint's
     * serialization context and type marshaller.
     */
    public GatewayEndpointProtocolHandler getProtocolHandler(Connection connection)
    {
        return new GatewayEndpointProtocolHandler(connection, serializationContext, getTypeMarshaller());
    }

    @Override
    public void initialize(String id, ConfigMap properties)
    {
        // A port of 0 means none was set; the default is used and logged rather than rejected.
        if (port == 0)
        { // Assign the default AMF Socket port; we're permissive on this one.
            log.info("Endpoint '{0}' is assigning the default AMF socket port value '{1}' to its url '{2}'.",
                    new Object[]{id, DEFAULT_AMF_SOCKET_PORT, url});
            port = DEFAULT_AMF_SOCKET_PORT;
        }

        // The load calculator is optional; without the nested map the calculator stays null.
        ConfigMap loadCalculatorProps = properties.getPropertyAsMap(PROPERTY_LOAD_CALCULATOR, null);
        if (loadCalculatorProps != null)
        {
            String type = loadCalculatorProps.getProperty("class");
            // A calculator map without a "class" entry is a configuration error.
            if (type == null)
            {
                ConfigurationException ex = new ConfigurationException();
                ex.setMessage(ERR_MSG_CLASS_NOT_SPECIFIED, new Object[]{PROPERTY_LOAD_CALCULATOR, ""});
                throw ex;
            }
            // The class is checked for assignability after loading because the generic type on
            // createClass is not verified at runtime.
            Class<? extends LoadCalculator> loadCalculatorClass = ClassUtil.createClass(type);
            if (!LoadCalculator.class.isAssignableFrom(loadCalculatorClass))
            {
                ConfigurationException ex = new ConfigurationException();
                ex.setMessage(ERR_MSG_INVALID_LOAD_CALCULATOR_CLASS, new Object[]{this.getId()});
                throw ex;
            }
            // Built with its default constructor; a missing "properties" map becomes an empty
            // ConfigMap, so the calculator never receives null.
            LoadCalculator loadCalculator = (LoadCalculator) ClassUtil.createDefaultInstance(loadCalculatorClass, loadCalculatorClass);
            ConfigMap subProps = loadCalculatorProps.getPropertyAsMap("properties", new ConfigMap());
            loadCalculator.initialize(getMessageBroker(), subProps);
            this.setLoadCalculator(loadCalculator);
        }

        // Base initialization runs last, after the port default and calculator are in place.
        super.initialize(id, properties);
    }

    /**
     * Sends the reply of the message context through the protocol handler
     * that received the request.
     * 
     * @param messageContext a message to handle.
     */
    @Override
    public void out(MessageContext messageContext)
    {
        // The cast holds only for contexts built in processReceivedMessage, which carry the
        // handler that read the request, so the reply goes back on that connection.
        super.out(messageContext);
        GatewayMessageContext context = (GatewayMessageContext) messageContext;
        GatewayEndpoint.GatewayEndpointProtocolHandler protocolHandler = context.getProtocolHandler();
        protocolHandler.out(context);
    }

    //--------------------------------------------------------------------------
    //
    // Cluster Operations
    //
    //--------------------------------------------------------------------------

    public void receiveEndpointUrl(String token, String url, Object clusterPeerAddress)
    {
        // The url is stored before the countdown so a waiting fetcher sees it once the latch
        // opens; a reply arriving after the fetch ended finds no latch but its url is still kept.
        clusteredEndpointUrls.put(clusterPeerAddress, url);
        CountDownLatch fetchLatch = clusteredEndpointFetchLatches.get(token);
        if (fetchLatch != null)
        {
            fetchLatch.countDown();
        }
    }

    public void sendEndpointUrl(String token, Object clusterPeerAddress)
    {
        // Runs on a peer that was asked for its url; the token goes back with the resolved url so
        // the requester can count down the matching latch.
        getMessageBroker().getClusterManager().invokePeerToPeerEndpointOperation(getId(), "receiveEndpointUrl",
                new Object[]{token, getResolvedUrl()}, clusterPeerAddress);
    }

    //--------------------------------------------------------------------------
    //
    // Overridden Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Start this endpoint after validating its protocol.
     */
    @Override
    public void start()
    {
        // Starting twice is a no-op.
        if (isStarted())
        {
            return;
        }

        // The protocol is validated before the session provider or validator is set up, so an
        // invalid endpoint changes nothing.
        validateEndpointProtocol();

        // Register the Gateway-specific session provider for GatewayFlexSessions.
        FlexSessionManager sessionManager = getMessageBroker().getFlexSessionManager();
        // The provider is looked up by session class, so gateway endpoints in one broker share one
        // provider and only the first to start registers it.
        sessionProvider = (GatewayFlexSessionProvider) sessionManager.getFlexSessionProvider(GatewayFlexSession.class);
        if (sessionProvider == null)
        {
            sessionProvider = new GatewayFlexSessionProvider();
            sessionManager.registerFlexSessionProvider(GatewayFlexSession.class, sessionProvider);
        }
        // Each connection's clone of the context checks classes with the broker's validator.
        serializationContext.setDeserializationValidator(getMessageBroker().getDeserializationValidator());
        // The base start runs only after the session provider exists, so sessions can be created
        // as soon as connections arrive.
        super.start();
    }

    protected GatewayFlexSession createGatewayFlexSession()
    {
        // Only the accept flag is checked under lock; the session itself is created after the lock
        // is released.
        synchronized (lock)
        {
            if (!acceptGatewaySessions)
            {
                MessageException me = new MessageException();
                me.setMessage(ERR_MSG_ACCEPT_GATEWAY_SESSIONS_FALSE, new Object[]{this.getId()});
                throw me;
            }
        }
        // Returns null when start() has not set the provider.
        return sessionProvider != null ? sessionProvider.createSession() : null;
    }

    /**
     * Resolve the url with the port specified for the endpoint.
     *
     * @return the url with the port appended
     */
    protected String getResolvedUrl()
    {
        // Every "localhost" and "{server.name}" in the url is replaced with this host's address so
        // that peers and clients elsewhere can reach it. The result is written back to url, so the
        // lookup happens only once. If the host cannot be resolved, url keeps them.
        if (url.contains(LOCALHOST) || url.contains(SERVER_NAME_TOKEN))
        {
            // The url's host tokens are replaced with this host's address string; on
            // UnknownHostException the url keeps its tokens and the port is still appended below.
            try
            {
                InetAddress localHost = InetAddress.getLocalHost();
                String localHostIp = localHost.getHostAddress();
                url = url.replace(LOCALHOST, localHostIp).replace(SERVER_NAME_TOKEN, localHostIp);
            }
            catch (UnknownHostException e)
            {
                // we tried. fallback to what we have
            }
        }

        // If the port parsed from the url equals port, the url is returned unchanged; otherwise
        // ':' and port go on the end of the whole string, so a url whose parsed port is not 9807
        // with port 9807 comes back as that url followed by ':9807'.
        if (ChannelSettings.parsePort(url) == port)
        {
            // Port from the url was used -- do not append port
            return url;
        }
        else
        {
            StringBuffer urlWithPort = new StringBuffer(url);
            urlWithPort.append(COLON);
            urlWithPort.append(port);
            return urlWithPort.toString();
        }
    }

    protected String getSecureProtocolScheme()
    {
        return SAMF_SOCKET_PROTOCOL_SCHEME;
    }

    protected String getInsecureProtocolScheme()
    {
        return AMF_SOCKET_PROTOCOL_SCHEME;
    }

    /**
     * Construct the endpoint "control" MBean and register it the MBeanServer for this endpoint.
     * @param broker to use to access the endpoint
     */
    protected void setupEndpointControl(MessageBroker broker)
    {
        // The control wraps this endpoint under the broker's control, is registered, then becomes
        // this endpoint's control.
        controller = new GatewayEndpointControl(this, broker.getControl());
        controller.register();
        setControl(controller);
    }

    protected void fetchClusteredGatewayEndpointUrls()
    {
        // Asks every cluster peer except this node for its gateway url and waits briefly; replies
        // land in clusteredEndpointUrls through receiveEndpointUrl.
        try
        {
            ClusterManager clusterManager = getMessageBroker().getClusterManager();
            Object localAddr = clusterManager.getLocalAddress();
            // The member list is copied before the local address is removed so the cluster
            // manager's collection is not changed; a single-node cluster leaves it empty and
            // returns at once.
            ArrayList addresses = new ArrayList(clusterManager.getClusterMemberAddresses());
            addresses.remove(localAddr);
            if (addresses.isEmpty())
            { // Then there are no peers to get endpoint urls from.
                return;
            }

            // One count per peer; a fresh token per fetch keeps concurrent fetches from counting
            // down each other's latches.
            CountDownLatch fetchLatch = new CountDownLatch(addresses.size());
            String token = UUIDUtils.createUUID(false);
            clusteredEndpointFetchLatches.put(token, fetchLatch);

            // Request each peer's endpoint url
            for (Object addr : addresses)
            {
                // Each peer runs sendEndpointUrl, which calls receiveEndpointUrl back on this node
                // with the same token.
                clusterManager.invokePeerToPeerEndpointOperation(getId(), "sendEndpointUrl", new Object[]{token}, addr);
            }

            // The result of await is ignored, so after a timeout the method goes on with whatever
            // urls have arrived; only an interrupt is logged.
            try
            {
                // Wait for replies from all the clustered gateway endpoint peers.
                fetchLatch.await(5, TimeUnit.SECONDS); // Timeout after 5 seconds and proceed even if we don't get a response within the timeout period.
            }
            catch (InterruptedException ie)
            {
                if (Log.isInfo())
                {
                    Log.getLogger(getLogCategory()).info(
                            "GatewayEndpoint '{0}' did not receive endpoint url replies from all known cluster peers.",
                            new Object[]{getId()});
                }
            }
            finally
            {
                // The latch is dropped even after a timeout, so late replies record their url but
                // count nothing down.
                clusteredEndpointFetchLatches.remove(token);
            }
        }
        catch (Throwable t)
        {
            // Failures are logged, and runtime exceptions and errors are rethrown; any other
            // Throwable is only logged.
            if (Log.isError())
            {
                Log.getLogger(getLogCategory()).error(
                        "GatewayEndpoint '{0}' failed to retrieve clustered gateway urls.",
                        new Object[]{getId()}, t);
            }
            if (t instanceof RuntimeException)
            {
                throw (RuntimeException)t;
            }
            else if (t instanceof Error)
            {
                throw (Error)t;
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    public class GatewayEndpointProtocolHandler extends AMFSocketProtocolHandler implements
            AMFSocketProtocolHandler.AMFSocketProtocolHandlerListener, FlexSessionListener
    {
        //--------------------------------------------------------------------------
        //
        // Constructor
        //
        //--------------------------------------------------------------------------

        public GatewayEndpointProtocolHandler(Connection connection, SerializationContext serializationContext,
                TypeMarshaller typeMarshaller)
        {
            // Registering itself as listener makes the base handler call protocolHandlerClosed
            // when the connection closes.
            super(connection, serializationContext, typeMarshaller);
            addListener(this);
        }

        //--------------------------------------------------------------------------
        //
        // Protected variables
        //
        //--------------------------------------------------------------------------

        protected final Object protocolHandlerLock = new Object();

        //--------------------------------------------------------------------------
        //
        // Variables
        //
        //--------------------------------------------------------------------------

        private FlexClient flexClient;
        /**
         * Created on the first routed message or authentication sync, and cleared when the
         * connection closes.
         */
        private GatewayFlexSession gatewayFlexSession;

        //--------------------------------------------------------------------------
        //
        // Properties
        //
        //--------------------------------------------------------------------------

        protected FlexClient getFlexClient()
        {
            synchronized (protocolHandlerLock)
            {
                return flexClient;
            }
        }

        protected void setFlexClient(FlexClient value)
        {
            synchronized (protocolHandlerLock)
            {
                // Null is ignored, so the only way to clear the client is
                // processFlexClientDestroyedOperation.
                if ((value != null) && (flexClient != value))
                {
                    flexClient = value;
                }
            }
        }

        protected GatewayFlexSession getGatewayFlexSession()
        {
            synchronized (protocolHandlerLock)
            {
                return gatewayFlexSession;
            }
        }

        /**
         * Sets GatewayFlexSession initialized with ClientInfo
         *
         * @param value the GatewayFlexSession
         * @param message used to get ClientInfo
         */
        protected void setGatewayFlexSession(GatewayFlexSession value, Message message)
        {
            synchronized (protocolHandlerLock)
            {
                // Passing the current session again does nothing; a new one is bound to this
                // handler, watched for destruction, and takes the clientInfo header, which is
                // removed from the message so it is not routed further.
                if (value != null && gatewayFlexSession != value)
                {
                    gatewayFlexSession = value;
                    gatewayFlexSession.setProtocolHandler(this);
                    gatewayFlexSession.addSessionDestroyedListener(this);
                    if (message.headerExists(HEADER_NAME_CLIENT_INFO))
                    {
                        ClientInfo clientInfo = (ClientInfo)message.getHeaders().remove(HEADER_NAME_CLIENT_INFO);
                        gatewayFlexSession.setClientInfo(clientInfo);
                    }
                }
            }
        }

        //--------------------------------------------------------------------------
        //
        // Public Methods
        //
        //--------------------------------------------------------------------------

        public void out(MessageContext context)
        {
            // Only the context's reply message is written to the connection.
            send(context.getReplyMessage());
        }

        //--------------------------------------------------------------------------
        //
        // AMFSocketProtocolHandlerListener interface implementation methods.
        //
        //--------------------------------------------------------------------------

        /** Unimplemented */
        public void protocolHandlerConnected(AMFSocketProtocolHandler handler)
        {
            // Unimplemented
        }

        /** Unimplemented */
        public void protocolHandlerConnectionEstablished(AMFSocketProtocolHandler handler)
        {
            // Unimplemented
        }

        /** Unimplemented */
        public void protocolHandlerConnectionFailed(AMFSocketProtocolHandler handler, Exception reason)
        {
            // Unimplemented
        }

        /**
         * The destroy listener is removed before invalidating, so the invalidation does not call
         * back into sessionDestroyed for a connection that is already closing.
         */
        public void protocolHandlerClosed(AMFSocketProtocolHandler handler)
        {
            synchronized (protocolHandlerLock)
            {
                if (gatewayFlexSession != null)
                {
                    gatewayFlexSession.removeSessionDestroyedListener(this);
                    gatewayFlexSession.invalidate();
                    gatewayFlexSession = null;
                }
            }
        }

        //--------------------------------------------------------------------------
        //
        // FlexSessionListener interface implementation methods.
        //
        //--------------------------------------------------------------------------

        /** Unimplemented */
        public void sessionCreated(FlexSession session)
        {
            // Unimplemented
        }

        /** Close the connection when the session is destroyed. */
        public void sessionDestroyed(FlexSession session)
        {
            // A session destroyed outside this handler, for example by timeout, takes its
            // connection down with it.
            if (!connection.isClosed())
            {
                connection.close();
            }
        }

        //--------------------------------------------------------------------------
        //
        // Protected Methods 
        //
        //--------------------------------------------------------------------------

        @Override
        protected GatewayEndpointProtocolHandler getThis()
        {
            return this;
        }

        /**
         * Process a message received on this Connection.
         * @param message Incoming message for handling.
         */
        @Override
        protected void processReceivedMessage(Message message)
        {
            try
            {
                // Thread-locals are set before any branch so downstream code sees this broker and
                // endpoint; the finally block clears them on every path, including after gateway
                // messages return early.
                FlexContext.setThreadLocalMessageBroker(GatewayEndpoint.this.getMessageBroker());
                FlexContext.setMessageFromPeer(false);
                FlexContext.setThreadLocalEndpoint(GatewayEndpoint.this);

                // Control messages skip session setup and routing and are answered on this
                // handler.
                if (message instanceof GatewayMessage)
                {
                    processReceivedGatewayMessage((GatewayMessage)message);
                    return;
                }

                synchronized (protocolHandlerLock)
                {
                    // If we don't have a session yet, we must create one and continue.
                    // If the gateway endpoint is not accepting session based connections will throw exception
                    GatewayFlexSession session = null;
                    // Checking and creating under protocolHandlerLock stops two messages on one
                    // connection from each creating a session; a refused session surfaces as the
                    // MessageException from createGatewayFlexSession.
                    if (gatewayFlexSession == null)
                    {
                        session = GatewayEndpoint.this.createGatewayFlexSession();
                        setGatewayFlexSession(session, message);
                    }

                    // Record the id of the originating remote endpoint on the session.
                    gatewayFlexSession.setRemoteEndpointId((String)message.getHeader(Message.ENDPOINT_HEADER));

                    FlexContext.setThreadLocalSession(gatewayFlexSession);
                }
                
                // The first FlexClient found in FlexContext after setup is kept for this
                // connection; later messages do not replace it.
                GatewayEndpoint.this.setupFlexClient(message);
                if (getFlexClient() == null)
                {
                     setFlexClient(FlexContext.getFlexClient());
                }

                // Update the DSEndpoint header to our inbound endpoint for proper routing.
                message.setHeader(Message.ENDPOINT_HEADER, GatewayEndpoint.this.getId());
                // Clear any DSValidateEndpoint header so that the message broker will let us
                // route this message.
                message.setHeader(Message.VALIDATE_ENDPOINT_HEADER, null);

                // The context carries this handler so the endpoint's out() can send the reply on
                // this connection.
                GatewayMessageContext context = new GatewayMessageContext();
                context.setEndpoint(GatewayEndpoint.this);
                context.setProtocolHandler(this);
                context.setRequestMessage(message);
                context.doIn(GatewayEndpoint.this.getNext());
            }
            finally
            {
                // Cleared even when routing throws, so the thread keeps no broker, endpoint,
                // session or client from this message.
                FlexContext.setThreadLocalMessageBroker(null);
                FlexContext.setThreadLocalEndpoint(null);
                FlexContext.setThreadLocalSession(null);
                FlexContext.setThreadLocalFlexClient(null);
            }
        }

        /**
         * GatewayMessages are operations sync'ing client information between a gateway client and server.
         * 
         * @param message operation message.
         */
        protected void processReceivedGatewayMessage(GatewayMessage message)
        {
            // Codes 0, 1, 3, 4 and 5 are handled; any other code, including 2, is logged as a
            // warning and dropped.
            final int operation = message.getOperation();
            switch (operation)
            {
                case 0:
                    processPingOperation(message.getMessageId());
                    break;

                case 1:
                    processFlexClientDestroyedOperation();
                    break;

                case 3:
                    processMessageClientDestroyedOperation((GatewayMessageClient)message.getBody());
                    break;

                case 4:
                    processGatewayLoadRequestOperation(message.getMessageId());
                    break;

                case 5:
                    processAuthenticationSyncOperation(message);
                    break;

                default:
                    // Ignore invalid message
                    if (Log.isWarn())
                    {
                        Log.getLogger(GatewayEndpoint.this.getLogCategory()).warn("GatewayEndpoint '{0}' received an unexpected GatewayMessage that it will ignore:\n{1}",
                                new Object[] {GatewayEndpoint.this.getId(), message });
                    }
                    break;
            }
        }

        /**
         * Process an authentication synchronization.
         * 
         * @param message operation message for authentication data sync.
         */
        protected void processAuthenticationSyncOperation(GatewayMessage message)
        {
            // If we don't have a session yet, we must create one and continue.
            // If the gateway endpoint is not accepting session based connections will throw exception
            if (getGatewayFlexSession() == null)
            {
                // Authentication needs a session and FlexClient in FlexContext, so both are
                // created or restored here before the login.
                GatewayFlexSession session = GatewayEndpoint.this.createGatewayFlexSession();
                setGatewayFlexSession(session, message);
            }

            FlexContext.setThreadLocalSession(gatewayFlexSession);
            // A FlexClient already known to this connection is put back on the thread instead of
            // running setup again.
            if (getFlexClient() == null)
            {
                GatewayEndpoint.this.setupFlexClient(message);
                setFlexClient(FlexContext.getFlexClient());
            }
            else
            {
                 FlexContext.setThreadLocalFlexClient(getFlexClient());
            }

            // A null body logs the connection out; otherwise the body is read as username then
            // password and passed to the broker's login manager.
            Object[] authInfo = (Object[])message.getBody();
            if (authInfo == null)
            {
                FlexContext.setUserPrincipal(null);
            }
            else
            {
                try
                {
                    GatewayEndpoint.this.getMessageBroker().getLoginManager().login(
                            (String)authInfo[0] /*username*/, authInfo[1] /*password*/);
                }
                catch (Exception e)
                {
                    // A failed login clears the principal and is logged but not thrown, so the
                    // client gets no error from this operation.
                    FlexContext.setUserPrincipal(null);
                    if (Log.isError())
                        Log.getLogger(GatewayEndpoint.this.getLogCategory()).error("GatewayEndpoint '" + GatewayEndpoint.this.getId() +
                                "' failed to process a synchronized authentication.", e);
                }
            }
        }

        /**
         * Process a FlexClient destroyed op.
         */
        protected void processFlexClientDestroyedOperation()
        {
            // The client is invalidated and forgotten, so the next routed message sets up a new
            // one.
            synchronized (protocolHandlerLock)
            {
                if (flexClient != null)
                {
                    flexClient.invalidate();
                    flexClient = null;
                }
            }
        }

        /**
         * This just responds to the peer with the current load as calculated by this node.
         *
         * @param messageId the message ID of the gateway load request.
         */
        protected void processGatewayLoadRequestOperation(String messageId)
        {
            // Respond with the current load as calculated by this node.
            double currentLoad = 0d;
            // With no calculator the peer is told the load is 0.
            LoadCalculator loadCalculator = GatewayEndpoint.this.getLoadCalculator();
            if (loadCalculator != null)
            {
                currentLoad = loadCalculator.getCurrentLoad();
            }
            // The reply's correlation id is the request's message id so the peer can match the
            // answer to its request.
            AcknowledgeMessage reply = new AcknowledgeMessage();
            reply.setBody(currentLoad);
            reply.setCorrelationId(messageId);
            send(reply);
        }

        /**
         * Process Message Client destroyed op.
         * 
         * @param messageClient GatewayMessageClient to be removed.
         */
        protected void processMessageClientDestroyedOperation(GatewayMessageClient messageClient)
        {
            // Invalidates the first MessageClient in this connection's session whose id matches;
            // if none matches, nothing happens.
            String messageClientId = messageClient.getClientId();
            GatewayFlexSession flexSession = getGatewayFlexSession();
            List<MessageClient> clients = flexSession.getMessageClients();
            for (MessageClient client : clients)
            {
                if (client.getClientId().equals(messageClientId))
                {
                    // call invalidate, it already removes from session
                    client.invalidate();
                    break;
                }
            }
        }

        /**
         * Ping operation is meant to send server configuration to a client.
         */
        protected void processPingOperation(String incomingMessageId)
        {
            // The reply carries the broker's service description and the gateway urls, local first
            // and then every peer url collected so far; the cluster fetch can block for up to 5
            // seconds.
            ConfigMap serverConfig = GatewayEndpoint.this.getMessageBroker().describeServices(null, false);

            AcknowledgeMessage replyMessage = new AcknowledgeMessage();

            // Get clustered gateway urls
            GatewayEndpoint.this.fetchClusteredGatewayEndpointUrls();

            // Combine clustered gateway urls with the local gateway url
            Collection<String> peerUrls = GatewayEndpoint.this.clusteredEndpointUrls.values();
            ArrayList<String> urls = new ArrayList<String>(peerUrls.size() + 1);
            urls.add(GatewayEndpoint.this.getResolvedUrl());
            urls.addAll(peerUrls);

            // Set the clustered gateway urls into the reply header
            replyMessage.setHeader("DSClusteredGatewayEndpointUrls", urls);

            // An empty description leaves the reply body unset.
            if (serverConfig.size() > 0)
            {
                replyMessage.setBody(serverConfig);
            }
            replyMessage.setCorrelationId(incomingMessageId);
            send(replyMessage);
        }
    }

    //--------------------------------------------------------------------------
    //
    // Inner Class GatewayMessageContext
    //
    //--------------------------------------------------------------------------

    static class GatewayMessageContext extends MessageContext
    {
        /**
         * The handler that received the request, set in processReceivedMessage and read by the
         * endpoint's out() to send the reply.
         */
        private GatewayEndpointProtocolHandler protocolHandler;

        public GatewayEndpointProtocolHandler getProtocolHandler()
        {
            return protocolHandler;
        }

        public void setProtocolHandler(GatewayEndpointProtocolHandler value)
        {
            protocolHandler = value;
        }
    }
}
