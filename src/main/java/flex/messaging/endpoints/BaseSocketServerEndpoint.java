package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.EndpointControl;
import flex.messaging.FlexContext;
import flex.messaging.MessageContext;
import flex.messaging.MessageHandler;
import flex.messaging.Server;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.BindSocketAddress;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.socketserver.SocketServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for endpoints served by a SocketServer. The server is either a dedicated one created and
 * started here, or a referenced one shared with other endpoints through a
 * DefaultProtocolHandlerFactory. As a MessageHandler it answers some commands itself and passes
 * the rest to next.
 */
public abstract class BaseSocketServerEndpoint extends AbstractEndpoint implements MessageHandler
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------
    public static final String PROPERTY_BIND_ADDRESS = "bind-address";
    public static final String PROPERTY_BIND_PORT = "bind-port";

    //--------------------------------------------------------------------------
    //
    // Static Constants
    //
    //--------------------------------------------------------------------------
    private static final int NO_SOCKET_SERVER_CONFIGURED_ERRMSG = 13650;
    private static final int PROTOCOL_HANDLER_FACTORY_NOT_DEFINED_ERRMSG = 13652;
    private static final int REQUIRE_DEFAULT_PROTOCOL_HANDLER_FACTORY_COMPLIANCE_ERRMSG = 13653;
    private static final int BINDSOCKETADDRESS_CONFLICT_ERRMSG = 13655;

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------
    private EndpointSocketServerAssociation referencedServerAssociation;
    /**
     * True only when initialize created the server. It decides whether start and stop control the
     * server itself or only register with it and unregister.
     */
    protected boolean usingDedicatedSocketServer;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------
    public BaseSocketServerEndpoint()
    {
        this(false);
    }

    public BaseSocketServerEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------

    /**
     * Define the interface on which the endpoint should listen for
     * connections.
     */
    protected String bindAddress;

    public String getBindAddress()
    {
        return bindAddress;
    }

    public void setBindAddress(String value)
    {
        this.bindAddress = value;
    }

    /**
     * Specifies the bind port this endpoint uses for accepting client connections.
     * A value of -1 means the endpoint's port is used.
     */
    protected int bindPort = -1;

    public int getBindPort()
    {
        return bindPort;
    }

    public void setBindPort(int value)
    {
        bindPort = value;
    }

    /**
     * @exclude
     */
    private MessageHandler next;

    public MessageHandler getNext()
    {
        return next;
    }

    public void setNext(MessageHandler value)
    {
        next = value;
    }

    /**
     * @exclude
     */
    private MessageHandler prev;

    public MessageHandler getPrev()
    {
        return prev;
    }

    public void setPrev(MessageHandler value)
    {
        prev = value;
    }

    /**
     * @exclude
     */
    protected ProtocolHandlerFactory protocolHandlerFactory;

    public ProtocolHandlerFactory getProtocolHandlerFactory()
    {
        return protocolHandlerFactory;
    }

    /**
     * @exclude
     */
    protected SocketServer socketServer;

    @Override
    public Server getServer()
    {
        return socketServer;
    }

    public void setServer(Server server)
    {
        // Throws ClassCastException for a Server that is not a SocketServer.
        socketServer = (SocketServer)server;
    }

    /**
     * The socket server associated with the endpoint.
     */
    public SocketServer getSocketServer()
    {
        return socketServer;
    }

    /**
     * @exclude
     */
    public void setSocketServer(SocketServer value)
    {
        socketServer = value;
    }


    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Initializes the core socket server endpoint.
     * If no socket server is set, a dedicated socket server is created and initialized.
     * If we are chaining to a referenced server, warns about settings that
     * cannot be defined for the endpoint when chaining.
     *
     * This may be overridden in a subclass, but it must still be called from the subclass.
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        // properties must be non-null; it is read below without a check.
        super.initialize(id, properties);

        //Do server/protocol stuff...
        setBindPort(properties.getPropertyAsInt(PROPERTY_BIND_PORT,
                                                getBindPort()));

        // Configured bind values replace the current ones only when present.
        setBindAddress(properties.getPropertyAsString(PROPERTY_BIND_ADDRESS,
                                                      getBindAddress()));

        // A server set before initialize is treated as a referenced server, so setSocketServer
        // must be called first to chain.
        if (socketServer == null)
        {
            usingDedicatedSocketServer = true;
            socketServer = new SocketServer();
            // For example, endpoint "my-amf" gets a server "my-amf-SocketServer", configured from
            // the endpoint's own properties.
            socketServer.initialize(id + "-SocketServer", properties);
        }
        else
        {
            //Warn about properties that cannot be configured when chaining.
            boolean warn = Log.isWarn();

            // These settings belong to the server. On a referenced server they are ignored, and
            // each one present only produces a warning.
            String[] propertiesToCheck = {"min-worker-threads",
                                          "max-worker-threads",
                                          "idle-worker-thread-timeout-millis",
                                          "worker-thread-priority",
                                          "websphere-workmanager-jndi-name",
                                          "keystore-file",
                                          "keystore-type",
                                          "keystore-password",
                                          "keystore-password-file",
                                          "keystore-password-obfuscated",
                                          "algorithm",
                                          "alias",
                                          "protocol",
                                          "truststore-algorithm",
                                          "truststore-file",
                                          "truststore-password",
                                          "truststore-password-obfuscated",
                                          "truststore-type",
                                          "enabled-cipher-suites",
                                          "socket-keepalive-enabled",
                                          "socket-oobinline-enabled",
                                          "socket-linger-seconds",
                                          "socket-receive-buffer-size",
                                          "socket-send-buffer-size",
                                          "socket-tcp-no-delay-enabled",
                                          "socket-traffic-class",
                                          "accept-backlog",
                                          "accept-thread-priority",
                                          "connection-buffer-type",
                                          "connection-idle-timeout-minutes",
                                          "connection-read-buffer-size",
                                          "connection-write-buffer-size",
                                          "max-connection-count",
                                          "ssl-client-auth-mode",
                                          "reactor-count",
                                          "whitelist",
                                          "blacklist"};

            String propName = null;
            for (int i = 0, n = propertiesToCheck.length; i < n; i++)
            {
                propName = propertiesToCheck[i];
                //Do special things if this is one of the lists
                if (propName.equals("blacklist") || propName.equals("whitelist"))
                {
                    //get all the list
                    ConfigMap children = properties.getPropertyAsMap(propName, null);
                    // These are nested lists, so presence is tested as a map, and their expected
                    // child names are allowed on that map.
                    if (children != null)
                    {
                        if (warn)
                            logPropertyWarning(propName);

                        //Allow the following content values
                        children.allowProperty("ip-address");
                        children.allowProperty("ip-address-pattern");
                    }
                }
                else if (propName.equals("enabled-cipher-suites"))
                {
                    //get all the list
                    ConfigMap children = properties.getPropertyAsMap(propName, null);
                    if (children != null)
                    {
                        if (warn)
                            logPropertyWarning(propName);

                        //Allow the following content values
                        children.allowProperty("cipher-suite");
                    }
                }
                else
                {
                    // Scalar settings count as present when they have any string value.
                    if (properties.getPropertyAsString(propName, null) != null)
                    {
                        if (warn)
                            logPropertyWarning(propName);
                    }
                }
            }
        }
    }


    /**
     * Inbound message processing entry point, which calls subclass's
     * in message processing after generic handling.
     */
    public void in(MessageContext context)
    {
        if (isManaged())
            ((EndpointControl)getControl()).incrementServiceMessageCount();

        // Cache the current endpoint for this thread.
        // Ensure that the thread local is cleared when we're done.
        try
        {
            // The finally block clears this even when the security check or dispatch throws.
            FlexContext.setThreadLocalEndpoint(this);

            Message request = context.getRequestMessage();
            // A timestamp of 0 is treated as unset and is stamped on arrival.
            if (request.getTimestamp() == 0)
                request.setTimestamp(System.currentTimeMillis());

            // If an endpoint header is already present, flag it for validation.
            if (request.getHeader("DSEndpoint") != null)
                request.setHeader("DSValidateEndpoint", Boolean.TRUE);

            // Always overwritten with this endpoint's id, after any earlier value has been flagged
            // for validation.
            request.setHeader("DSEndpoint", getId());

            if (request instanceof CommandMessage)
            {
                CommandMessage command = (CommandMessage) request;
                int operation = command.getOperation();

                // Every command except login is checked here, including the polls and
                // disconnects answered directly below.
                if (operation != CommandMessage.LOGIN_OPERATION)
                {
                    // Early security constraint check.
                    checkSecurityConstraint(request);
                }

            	// A poll without a client id is answered here and never goes down the chain. A
            	// poll that has one falls to the last branch.
            	if (operation == CommandMessage.POLL_OPERATION && request.getClientId() == null)
                {
                    verifyFlexClientSupport(command);

                    FlexClient flexClient = FlexContext.getFlexClient();
                    // The reply must be an AsyncMessage or this cast throws.
                    AsyncMessage pollReply = (AsyncMessage) handleFlexClientPollCommand(flexClient, command);
                    context.setReplyMessage(pollReply);
                    context.doOut(this);
                }
                else if(operation == CommandMessage.DISCONNECT_OPERATION)
                {
                    AcknowledgeMessage ack = (AcknowledgeMessage)handleChannelDisconnect(command);
                    context.setReplyMessage(ack);
                    context.doOut(this);
                    //We are done at this point.
                }
                else if (operation == 13) // Server describeService request.
                {
                    AcknowledgeMessage ack = new AcknowledgeMessage();
                    boolean needsConfig = false;
                    // If present, the header must be a Boolean, or the cast throws.
                    if (command.getHeader("DSNeedsConfig") != null)
                        needsConfig = ((Boolean)command.getHeader("DSNeedsConfig")).booleanValue();

                    if (needsConfig)
                    {
                        ConfigMap serverConfig = getMessageBroker().describeServices(this);
                        // An empty configuration leaves the acknowledgement without a body.
                        if (serverConfig.size() > 0)
                            ack.setBody(serverConfig);
                    }

                    context.setReplyMessage(ack);
                    context.doOut(this);
                }
                else
                {
                	if (operation == CommandMessage.SUBSCRIBE_OPERATION 
                			|| operation == CommandMessage.POLL_OPERATION)
                	{
                		verifyFlexClientSupport(command);
                	}
                    // All other commands continue to the next handler in the chain.
                    context.doIn(getNext());
                }
            }
            else
            {
            	if (request instanceof AsyncMessage)
            		verifyFlexClientSupport(request);
            		
                checkSecurityConstraint(request);
                context.doIn(getNext());
            }
        }
        finally
        {
            FlexContext.setThreadLocalEndpoint(null);
        }
    }

    /**
     * Only replies to client pings and to login get the version header; other replies are
     * untouched. The request header must be a Number or absent.
     */
    public void out(MessageContext context)
    {
        Message request = context.getRequestMessage();
        if (request instanceof CommandMessage)
        {
            CommandMessage command = (CommandMessage) request;
            int operation = command.getOperation();

            // Client ping and login responses include the DSMessagingVersion header.
            if (operation == CommandMessage.CLIENT_PING_OPERATION ||
                operation == CommandMessage.LOGIN_OPERATION)
            {
                Number clientVersion = (Number)command.getHeader("DSMessagingVersion");
                handleClientMessagingVersion(clientVersion);
                context.getReplyMessage().setHeader("DSMessagingVersion",
                                                    new Double(messagingVersion));
            }
        }
    }

    /**
     * If using a referenced server, registers this endpoint with the server's
     * protocol handler factory. Adds the bind addresses to the socket server,
     * and if using a dedicated socket server, starts it.
     */
    @Override
    public void start()
    {
        // Calling start twice is a no-op.
        if (isStarted())
            return;

        //The interface/port combinations that this endpoint should be listening on.
        List<BindSocketAddress> bindSocketAddresses = getBindSocketAddresses();

        // A referenced server is joined through its factory, which must be a
        // DefaultProtocolHandlerFactory, before any bind address is added.
        if (!usingDedicatedSocketServer)
        {
            //Register with an endpoint/factory with the socket server.
            referencedServerAssociation = new EndpointSocketServerAssociation(this, socketServer, bindSocketAddresses);
            ProtocolHandlerFactory phf = socketServer.getProtocolHandlerFactory();
            //If server has a non-null non-DefaultProtocolHandlerFactory, this config is invalid.
            if (phf == null)
            {
                // The first endpoint to join a server that has no factory installs one, and later
                // endpoints register with it.
                phf = new DefaultProtocolHandlerFactory(getMessageBroker());
                socketServer.setProtocolHandlerFactory(phf);
            }
            else if ( !( phf instanceof DefaultProtocolHandlerFactory ) )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(REQUIRE_DEFAULT_PROTOCOL_HANDLER_FACTORY_COMPLIANCE_ERRMSG, new Object[]{getId()});
                throw ce;
            }
            ((DefaultProtocolHandlerFactory)phf).registerEndpointSocketServerAssociation(referencedServerAssociation);
        }

        // A dedicated server gets this endpoint's factory only if it has none yet.
        if ((usingDedicatedSocketServer && (socketServer.getProtocolHandlerFactory() == null)))
            socketServer.setProtocolHandlerFactory(protocolHandlerFactory);

        try
        {
            //Add the addresses to the server
            for (int i = 0, n = bindSocketAddresses.size(); i < n; i++)
            {
                // A conflicting address is rethrown naming this endpoint and the server, with the
                // original exception as root cause.
                socketServer.addBindSocketAddress(bindSocketAddresses.get(i));
            }
        }
        catch (ConfigurationException e)
        {
            //We need to throw a more meaningful exception.
            ConfigurationException moreInfo = new ConfigurationException();
            moreInfo.setRootCause(e);
            moreInfo.setMessage(BINDSOCKETADDRESS_CONFLICT_ERRMSG, new Object[]{getId(), socketServer.getId(), e.getMessage()});
            throw moreInfo;
        }

        super.start();

        // On an edge server, unknown types are deserialized as ASObject.
        if (getMessageBroker().getAttribute("edgeServer") != null)
            serializationContext.createASObjectForMissingType = true;

        // Started last, so the factory and bind addresses are in place before connections are
        // accepted.
        if(usingDedicatedSocketServer)
            socketServer.start();
    }

    @Override
    public void stop()
    {
        if (!isStarted())
            return;

        // A referenced server keeps running. This endpoint only unregisters and removes the
        // addresses it added.
        if (!usingDedicatedSocketServer)
        {
            //remove the socket server reference, and unregister.
            DefaultProtocolHandlerFactory dphf = (DefaultProtocolHandlerFactory) socketServer
                                                    .getProtocolHandlerFactory();
            dphf.unregisterEndpointSocketServerAssociation(referencedServerAssociation);
            //Make sure and remove the binds.  We added with the endpoint, we want to remove with this endpoint.
            List<BindSocketAddress> bindSocketAddresses = referencedServerAssociation.bindSocketAddresses;
            // Uses the list saved at start, not a recomputed one, so exactly the same addresses
            // are removed.
            for (int i = 0, n = bindSocketAddresses.size(); i < n; i++)
                socketServer.removeBindSocketAddress(bindSocketAddresses.get(i));

            referencedServerAssociation = null;
        }

        super.stop();

        //Stop the server, clean the binds
        if (usingDedicatedSocketServer)
        {
            // The dedicated server is stopped before its binds are removed. The binds are
            // recomputed, so getBindSocketAddresses must return what it returned at start.
            socketServer.stop();
            for (BindSocketAddress addr : getBindSocketAddresses())
                socketServer.removeBindSocketAddress(addr);
        }
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------



    /**
     * Typically the value is this endpoint's interface and port, but it can be overridden
     * or added to if the endpoint needs to add additional bind addresses or use
     * a different interface or port.
     * @return List - A list of BindSocketAddress objects.
     */
    protected List<BindSocketAddress> getBindSocketAddresses()
    {
        // Always returns one address. A null bind address leaves the address unset, and bind port
        // -1 falls back to getPort(); for example, bind-port 2080 replaces the endpoint's port.
        ArrayList<BindSocketAddress> addresses = new ArrayList<BindSocketAddress>();

        BindSocketAddress bindSocketAddress = new BindSocketAddress();

        String overrideAddress = getBindAddress();
        if (overrideAddress != null)
        {
            bindSocketAddress.setAddress(overrideAddress);
        }

        //Figure out the port
        int overridePort = getBindPort();
        if (overridePort != -1)
        {
            //Override first
            bindSocketAddress.setPort(overridePort);
        }
        else
        {
            //common
            bindSocketAddress.setPort(getPort());
        }

        addresses.add(bindSocketAddress);
        return addresses;
    }

    /**
     * This just performs some base level validation, so the subclass should override,
     * call, and do their own thing.
     */
    @Override
    protected void validate()
    {
        // Requires both a server and a protocol handler factory, and throws a
        // ConfigurationException naming the endpoint otherwise.
        super.validate();

        //Check to make sure we have a server.
        if (socketServer == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(NO_SOCKET_SERVER_CONFIGURED_ERRMSG, new Object[]{getId()});
            throw ce;
        }

        //Check to make sure we have a handler factory.
        if (protocolHandlerFactory == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(PROTOCOL_HANDLER_FACTORY_NOT_DEFINED_ERRMSG, new Object[]{getId()});
            throw ce;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------
    private void logPropertyWarning(String propName)
    {
        // Called for each server-only setting found while chaining to a referenced server.
        log.warn(propName + " can not be defined for endpoint '" + id
                 + "' configured to use a referenced server and will be ignored. "
                 + "Define this setting for the referenced server directly.");
    }
}
