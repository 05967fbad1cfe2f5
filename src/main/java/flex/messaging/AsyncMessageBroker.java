package flex.messaging;

import flex.messaging.client.FlexClient;
import flex.messaging.client.FlexClientManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.BaseNIOHTTPEndpoint;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.endpoints.NIOHTTPFlexSession;
import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.filters.AsyncMessageFilterChain;
import flex.messaging.filters.SyncMessageFilterChain;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.license.BetaExpiration;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.GatewayService;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceException;
import flex.messaging.util.StringUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Message broker that routes messages to services through asynchronous
 * and synchronous MessageHandler chains.
 */
public class AsyncMessageBroker extends MessageBroker implements MessageHandler
{
    // Constants -----------------------------------------------------------------------------------

    /**
     * Broker attribute that is set while a GatewayService is present, marking
     * this broker as an edge server.
     */
    public static final String EDGE_SERVER_ATTR = "edgeServer";

    /**
     * @exclude
     * Key used to save the serviceID in the message attribute used for logging.
     */
    private static final String MESSAGE_CONTEXT_ATTR_KEY_SERVICE_ID = "serviceId";
    
    /** 
     * @exclude
     * Flex client timeout used by this {@link AsyncMessageBroker} on startup
     * when flex clients are configured to never time out and an RTMP endpoint is present.
     */
    private static final long DEFAULT_RELIABLE_ASYNC_MESSAGE_BROKER_FLEX_CLIENT_TIMEOUT_MILLIS = 5000L;

    // Constructors --------------------------------------------------------------------------------

    /**
     * Constructs a JMX managed <code>AsyncMessageBroker</code> with a generated id.
     */
    public AsyncMessageBroker()
    {
        // Managed by JMX, with no id given.
        this(true, null);
    }

    /**
     * Constructs an <code>AsyncMessageBroker</code> with an option to not manage the
     * <code>MessageBroker</code> object.
     * @param enableManagement whether this <code>MessageBroker</code>
     * should be JMX managed.
     */
    public AsyncMessageBroker(boolean enableManagement)
    {
        this(enableManagement, null);
    }

    /**
     * Constructs an <code>AsyncMessageBroker</code> with an option to not manage the
     * <code>MessageBroker</code> object.
     * @param enableManagement whether the MessageBroker
     * should be JMX managed.
     * @param id the id for the MessageBroker
     */
    public AsyncMessageBroker(boolean enableManagement, String id)
    {
        // Uses the class loader of the broker already bound to FlexContext; only when none is
        // bound does it fall back to the thread's context class loader.
        this(enableManagement, id, FlexContext.getMessageBroker() == null ? 
                Thread.currentThread().getContextClassLoader() :
                FlexContext.getMessageBroker().getClassLoader());
    }

    /**
     * Constructs an <code>AsyncMessageBroker</code> using the specified ClassLoader and optionally managed through
     * JMX.
     * @param enableManagement - whether the MessageBroker should be JMX managed.
     * @param id - id name
     * @param loader - the ClassLoader for this broker 
     */
    public AsyncMessageBroker(boolean enableManagement, String id, ClassLoader loader)
    {
        // Field initializers run right after this super call, so both filter chains already exist
        // on the next lines.
        super(enableManagement, id, loader);

        // asyncFilterChain's next should always be 'this', until the user changes it...
        asyncFilterChain.setNext(this);
        // Makes the chain this broker's predecessor, so out() hands replies back through it.
        setPrev(asyncFilterChain);
    }

    /**
     * The asynchronous message chain connects the services managed by the broker.
     */
    private final AsyncMessageFilterChain asyncFilterChain = new AsyncMessageFilterChain();

    /**
     * Only stored here; in() dispatches to services and never forwards to next.
     */
    private MessageHandler next;
    private MessageHandler prev;

    // --------------------------------------------------------------------------------------------
    // Code for flex.messaging.MessageHandler impl
    // --------------------------------------------------------------------------------------------

    /**
     * Returns the asynchronous MessageHandler chain for this <code>AsyncMessageBroker</code>. Endpoints and services
     * that are added later are inserted in the MessageHandler chain by attaching them to
     * the end of this filter chain. The <code>AsyncMessageFilterChain</code> does not
     * filter messages by itself unless the user inserts 1 or more MessageHandlers in the chain.
     */
    public AsyncMessageFilterChain getAsyncMessageFilterChain()
    {
        return asyncFilterChain;
    }

    /**
     * @exclude
     */
    public MessageHandler getNext()
    {
        return next;
    }

    /**
     * @exclude
     */
    public void setNext(MessageHandler value)
    {
        next = value;
    }

    /**
     * @exclude
     */
    public MessageHandler getPrev()
    {
        return prev;
    }

    /**
     * @exclude
     */
    public void setPrev(MessageHandler value)
    {
        prev = value;
    }

    // End of code for the flex.messaging.MessageHandler interface impl ---------------------------

    /**
     * The synchronous message chain handles any endpoint-local routing to sync services.
     */
    private final SyncMessageFilterChain syncFilterChain = new SyncMessageFilterChain(this);

    /**
     * @return The synchronous message chain that handles any endpoint-local routing
     * to sync services.
     */
    public SyncMessageFilterChain getSyncMessageFilterChain()
    {
        return syncFilterChain;
    }

    /**
     * Keeps track of what the "base" FlexClient timeout for the AsyncMessageBroker is, so
     * we know what to revert to if/when an AsyncMessageBroker used by an RTMPEndpoint is turned off
     * and we need to enable flex client timeouts again.
     */
    private long baseFlexClientTimeoutMillis = -1;

    /**
     * Connects endpoints that are MessageHandlers to the asynchronous filter chain.
     * @param endpoint Endpoint which will connect itself to this MessageBroker.
     */
    @Override
    public void addEndpoint(Endpoint endpoint)
    {
        // Every endpoint is registered, but only MessageHandler endpoints are spliced into the
        // async chain.
        super.addEndpoint(endpoint);
        if (endpoint instanceof MessageHandler)
        {
            // Several endpoints can feed the chain. EndpointSplitter keeps a single predecessor
            // link on the chain.
            EndpointSplitter.connect((MessageHandler) endpoint, asyncFilterChain);            
        }
    }
    
    /**
     * Sets this <code>AsyncMessageBroker</code> as the previous <code>MessageHandler</code> for this service.
     */
    @Override
    public void addService(Service service)
    {
        super.addService(service);
        // Only MessageHandler services get the back link, so their replies travel out through this
        // broker.
        if (service instanceof MessageHandler)
        {
            ((MessageHandler)service).setPrev(this);            
        }
    }

    /** {@inheritDoc} */
    public void in(MessageContext context)
    {
        // Resolves the target service and dispatches the request. MessageHandler services receive
        // the context itself; other services are called synchronously and their reply leaves
        // through out(). Any Throwable ends up in the context's in-error handler.
        Message request = context.getRequestMessage();
        checkMessageId(request);
        CommandMessage command = null;
        if (request instanceof CommandMessage) {
            command = (CommandMessage)request;
        }
        
        Service service = null;
        try
        {
            Destination destination = getRegisteredDestination(request.getDestination());

            boolean recreateHttpFlexSessionAfterLogin = false;
            // Listeners run only for unknown destinations. A listener that throws stops the loop
            // and rejects the request through the catch block.
            if (destination == null) 
            {
                String destinationId = request.getDestination();
                // Apply any criteria to accept/reject requests (e.g security constraints).
                Iterator<ServiceValidationListener> iter = getServiceValidationListenerIterator();
                while(iter.hasNext()) {
                    ServiceValidationListener listener = iter.next();
                    listener.validateDestination(destinationId);
                }

                // Retry finding destination after the validation listeners have run.
                destination = getRegisteredDestination(destinationId);
                // The login/logout fallback applies only while the destination is still
                // unresolved.
                if (destination == null && command != null)
                {
                    int operation = command.getOperation();
                    if (operation == CommandMessage.LOGIN_OPERATION || operation == CommandMessage.LOGOUT_OPERATION)
                    {
                        // Global login and logout use the built-in 'authentication-service' to log against the default security manager.
                        service = getServices().get("authentication-service");
                        // True only for login with the setting on and an NIO HTTP session;
                        // logout never triggers recreation.
                        recreateHttpFlexSessionAfterLogin = 
                            getSecuritySettings().isRecreateHttpSessionAfterLogin() &&
                            operation == CommandMessage.LOGIN_OPERATION && 
                            FlexContext.getFlexSession() instanceof NIOHTTPFlexSession;
                    }
                }
            }

            // The code here is to default to other services as needed.
            service = (destination != null) ? destination.getService() : service;

            // Reached when the destination is unknown and the request is not login or logout, or
            // when no "authentication-service" is registered.
            if (service == null)
            {
                // Without a service, a ping is answered with an empty acknowledgement;
                // anything else fails with a destination-not-found error.
                if (command != null && command.getOperation() == CommandMessage.CLIENT_PING_OPERATION)
                {
                    context.setReplyMessage(new AcknowledgeMessage());
                    context.doOut(this);
                    return;
                }
                // Carries the unresolved destination id; the catch block below turns it into the
                // error reply.
                MessageException me = new MessageException();
                me.setMessage(ERR_MSG_NO_SERVICE_FOR_DEST, new Object[]{ request.getDestination() });
                throw me;
            }
            
            // The service id attribute is set only in debug mode, and out() reads it only in debug
            // mode.
            if (Log.isDebug())
            {
                Log.getLogger(getLogCategory(request)).debug("Before invoke service: "+ service.getId() +
                                StringUtils.NEWLINE + "  inbound message: " + request + StringUtils.NEWLINE);
                // Need to track the service that dispatched the message for logging the response message.
                context.setAttribute(MESSAGE_CONTEXT_ATTR_KEY_SERVICE_ID, service.getId());
            }

            ////////////////////
            ////
            //// Whenever an operation on the service occurs for which the service receives a destination,
            //// allow the destination to inspect and, if desired,  modify the incoming command.
            ////
            ////////////////////
            if (destination != null) {
                // Skipped for the login/logout fallback, which has no destination.
                inspectOperation(request, destination);
            }

            // Handle any custom headers.
            if (request.headerExists("DSValidateEndpoint")) 
                request.getHeaders().remove("DSValidateEndpoint");

            // Runs for every service, including MessageHandler services, before dispatch.
            extractRemoteCredentials(service, request);

            // Non-command messages reach the service via serviceMessage().
            // Service handles the serviceCommand() call by default to provide
            // various internal handling like logout and subscription checks.
            Object result;
            // The reply-building and session steps below apply only to synchronous services.
            if (service instanceof MessageHandler)
            {
                context.doIn((MessageHandler) service);
                return;
            }
            else if (command == null)
            {
                result = service.serviceMessage(request);
            }
            else
            {
                try
                {
                    result = service.serviceCommand(command);
                }
                catch (UnsupportedOperationException ex)
                {
                    // A service that does not support commands is reported with its class name.
                    ServiceException se = new ServiceException();
                    se.setMessage(ERR_MSG_SERVICE_CMD_NOT_SUPPORTED, new Object[]{ service.getClass().getName() });
                    throw se;
                }
                catch (flex.messaging.security.SecurityException se)
                {
                    // Failures of the authentication service are returned as error messages instead of thrown.
                    if (service.getId().equals("authentication-service"))
                    {
                        result = se.createErrorMessage();
                        if (Log.isWarn())
                        {
                            Log.getLogger("Message.General").warn("Authentication operation failed: " + 
                                            se.toString() + StringUtils.NEWLINE +
                                            "  inbound message: " + command + StringUtils.NEWLINE +
                                            "  reply: " + result);
                        }
                    }
                    else
                    {
                        // Security failures from any other service reach the in-error handler.
                        throw se;   
                    }
                }
            }

            // Recreate the HTTP FlexSession after a login through the built-in
            // authentication service if configured to do so.
            if (recreateHttpFlexSessionAfterLogin)
            {
                recreateHttpFlexSessionAfterLogin(context);
            }
                    
            // A result that is already an AsyncMessage is sent as is. Anything else, including
            // null, becomes the body of a new acknowledgement.
            if (result instanceof AsyncMessage)
            {
                context.setReplyMessage((AsyncMessage) result);
            }
            else
            {
                AcknowledgeMessage ack = new AcknowledgeMessage();
                ack.setBody(result);
                context.setReplyMessage(ack);
            }

            // Hands the reply to this broker's outbound side, where out() adds its headers before
            // passing it on.
            context.doOut(this);
        }
        catch (Throwable t)
        {
            // Errors are reported against getPrev(), the async chain, so error replies take the
            // same outbound path as normal replies.
            MessageContextErrorHandler inErrorHandler = context.getInErrorHandler();
            if (inErrorHandler instanceof MessageContext.DefaultInErrorHandler)
            {
                MessageContext.DefaultInErrorHandler defaultInErrorHandler =
                        (MessageContext.DefaultInErrorHandler) inErrorHandler;
                // The prefix names the service, or "(unknown)" when the failure came before one
                // was found.
                defaultInErrorHandler.handleError(t, getPrev(), context, "Error invoking service '" + (service == null ? "(unknown)" : service.getId()) + "': ");
            }
            else
            {
                inErrorHandler.handleError(t, getPrev(), context);
            }
        }
    }

    /**
     * @exclude
     * Adds system-managed headers to the reply where needed and passes it
     * back to the previous MessageHandler.
     */
    public void out(MessageContext context)
    {
        // For ping and login commands, add the service configuration (if requested),
        // the server's messaging version and the FlexClient id to the reply.
        Message requestMessage = context.getRequestMessage();
        if (requestMessage instanceof CommandMessage) 
        {
            CommandMessage command = (CommandMessage)requestMessage;
            int operation = command.getOperation();
            if (operation == CommandMessage.CLIENT_PING_OPERATION || operation == CommandMessage.LOGIN_OPERATION)
            {
                AsyncMessage reply = context.getReplyMessage();
                // The header must be a Boolean; any other type throws ClassCastException out of
                // this method.
                Boolean needsConfig = (Boolean) command.getHeader("DSNeedsConfig");
                if (needsConfig != null && needsConfig.booleanValue()) 
                {
                    ConfigMap serverConfig = describeServices(context.getEndpoint());
                    // An empty config leaves the reply body untouched.
                    if (serverConfig.size() > 0)
                        reply.setBody(serverConfig);
                }
                double msgVersion = context.getEndpoint().getMessagingVersion();
                // Versions of zero or below are not sent.
                if (msgVersion > 0) 
                    reply.setHeader("DSMessagingVersion", new Double(msgVersion));
                FlexClient flexClient = FlexContext.getFlexClient();
                // DSId is added only when a FlexClient is bound to the current context.
                if (flexClient != null)
                    reply.setHeader("DSId", flexClient.getId());
            }
        }

        if (Log.isDebug())
        {
            String debugServiceResult = Log.getPrettyPrinter().prettify(context.getReplyMessage());
            String serviceId = (String) context.getAttribute(MESSAGE_CONTEXT_ATTR_KEY_SERVICE_ID);
            Log.getLogger(getLogCategory(context.getRequestMessage())).debug("After invoke service: " + serviceId +
                    StringUtils.NEWLINE + "  reply: " + debugServiceResult + StringUtils.NEWLINE);
        }
        // Sends the reply back toward the receiving endpoint through the async chain.
        context.doOut(getPrev());
    }

    /**
     * Starts the filter chains and the broker. If flex clients never time out and
     * an RTMP endpoint is present, a short flex client timeout is used instead so
     * that disconnected RTMP clients can be cleaned up. Once started, the broker logs
     * its id and the number of its endpoints.
     */
    @Override
    public void start()
    {
        // Check the beta license expiration
        BetaExpiration.checkBetaExpiration();

        // Allow edge server to disable internal Async/SyncMessageChain routing
        // based on its presence in the service map.
        if (getServiceByType(GatewayService.class.getName()) != null) {
            // Set before the chains and super.start(), so the services and endpoints started there
            // can already see it.
            setAttribute(EDGE_SERVER_ATTR, Boolean.TRUE);
        }

        // The chains start before services and endpoints; stop() reverses this order.
        asyncFilterChain.start();
        syncFilterChain.start();
        // Start service(s) and endpoint(s)
        super.start();
        
        // Null settings count as never timing out. With an RTMP endpoint present, the timeout is
        // then set to 5000 ms while the broker runs.
        if(getFlexClientSettings() == null || getFlexClientSettings().getTimeoutMinutes() == -1) //Timeout is kept indefinitely
        {
            for (Iterator i = getEndpoints().entrySet().iterator(); i.hasNext();)
            {
                Map.Entry<String, Endpoint> entry = (Map.Entry<String, Endpoint>) i.next();
                Endpoint endpoint = entry.getValue();
                if (endpoint instanceof RTMPEndpoint)
                {
                    //Create a shorter timeout in order to be able to clean up disconnected RTMP clients
                    FlexClientManager flexClientManager = getFlexClientManager();
                    // The base value is saved before it is overwritten so that stop() can restore
                    // it. The break keeps it to one save even with several RTMP endpoints.
                    setBaseFlexClientTimeoutMillis(flexClientManager.getFlexClientTimeoutMillis());
                    flexClientManager.setFlexClientTimeoutMillis(DEFAULT_RELIABLE_ASYNC_MESSAGE_BROKER_FLEX_CLIENT_TIMEOUT_MILLIS);
                    break;
                }
            }
        }
        if (Log.isInfo())
            Log.getLogger("Configuration").info("AsyncMessageBroker '" + getId() + "' started with " + getEndpoints().size() + " endpoints.");
    }

    /**
     * Restores the base flex client timeout if it was changed on start, then stops
     * the broker and the filter chains.
     */
    @Override
    public void stop()
    {
        // -1 means start() never shortened the timeout, so there is nothing to restore. The
        // restore happens before the broker stops.
        long timeoutMillis = getBaseFlexClientTimeoutMillis();
        if(timeoutMillis != -1) 
        {
            getFlexClientManager().setFlexClientTimeoutMillis(timeoutMillis);
        }
        super.stop();
        syncFilterChain.stop();
        asyncFilterChain.stop();
        // Removed last, after every component has stopped.
        removeAttribute(EDGE_SERVER_ATTR);
    }

    /**
     * @exclude
     */
    protected void startEndpoints()
    {
        GatewayService gatewayService;
        // Only a gateway that reports isManageLocalEndpointLifecycles() as true suppresses the
        // default endpoint start.
        Service service = getServiceByType(GatewayService.class.getName());
        if (service != null && ((gatewayService = (GatewayService) service) != null) && gatewayService.isManageLocalEndpointLifecycles())
        {
            // If managing local endoint lifecycles, the gateway service start() controls when the local endpoint is started.
            return;
        }
        else
        {
            super.startEndpoints();  
        }
    }
    
    /**
     * Recreates the HTTP FlexSession and, for asynchronous HTTP requests, updates
     * the action context with the new session.
     */
    protected void recreateHttpFlexSessionAfterLogin(MessageContext context)
    {
        // Base recreation runs first; the session read below is taken after it.
        super.recreateHttpFlexSessionAfterLogin();
        
        // Only AMF contexts on an async NIO HTTP action context need the extra update; all others
        // are left as the base method leaves them.
        if (context instanceof AmfMessageContext)
        {
            AmfMessageContext amfContext = (AmfMessageContext) context;
            ActionContext actionContext = amfContext.getActionContext();
            if (actionContext instanceof BaseNIOHTTPEndpoint.AsyncHttpActionContext)
            {
                BaseNIOHTTPEndpoint.AsyncHttpActionContext asyncActionContext = (BaseNIOHTTPEndpoint.AsyncHttpActionContext) actionContext;
                // We must change the HttpFlexSession on the NIOHTTPChannel so that if the client does a cookie
                // change and signals the HTTP endpoint to close the existing HTTP session, this newly synthesized
                // HttpFlexSession isn't blown away thinking its the original Servlet API-based session.
                FlexSession session = FlexContext.getFlexSession();
                if (session instanceof NIOHTTPFlexSession)
                {
                    asyncActionContext.setNIOHTTPFlexSession((NIOHTTPFlexSession)session);
                }
            }
        }
    }

    /**
     * @exclude
     * @return the baseFlexClientTimeoutMillis
     */
    private synchronized long getBaseFlexClientTimeoutMillis()
    {
        // Synchronized so that a stop() on another thread sees the value saved by start().
        return baseFlexClientTimeoutMillis;
    }

    /**
     * @exclude
     * @param baseFlexClientTimeoutMillis the baseFlexClientTimeoutMillis to set
     */
    private synchronized void setBaseFlexClientTimeoutMillis(long baseFlexClientTimeoutMillis)
    {
        this.baseFlexClientTimeoutMillis = baseFlexClientTimeoutMillis;
    }

    /**
     * @exclude
     * @param message Request message to be routed to a service.
     * @param endpoint Endpoint that received the message.
     * @return Result of routing the message to the target service.
     */
    @Override
    public AcknowledgeMessage routeMessageToService(Message message, Endpoint endpoint)
    {
        // An empty chain bypasses filtering; otherwise the chain is meant to end in
        // filteredRouteMessageToService.
        if (syncFilterChain.isEmpty())
            return super.routeMessageToService(message, endpoint);
        else
            return (AcknowledgeMessage) syncFilterChain.filterRequest(message, endpoint);
    }

    /**
     * Called by MessageHandler chain to route a Message synchronously
     * @param message The message to process
     * @param endpoint Endpoint that received the message
     * @return Result of routing the message to the target service.
     */
    public AcknowledgeMessage filteredRouteMessageToService(Message message, Endpoint endpoint)
    {
        // Calls super directly; calling routeMessageToService here would enter the sync chain
        // again and recurse.
        return super.routeMessageToService(message, endpoint);
    }

    /**
     * @exclude
     * @param command Request command message to be routed to a service.
     * @param endpoint Endpoint that received the message.
     * @return Result of routing the message to the target service.
     */
    @Override
    public AsyncMessage routeCommandToService(CommandMessage command, Endpoint endpoint)
    {
        // Same bypass rule as routeMessageToService, with filteredRouteCommandToService as the
        // chain's end.
        if (syncFilterChain.isEmpty())
            return super.routeCommandToService(command, endpoint);
        else
            return syncFilterChain.filterRequest(command, endpoint);
    }

    /**
     * Called by MessageHandler chain to route a CommandMessage synchronously
     * @param command The message to process
     * @param endpoint Endpoint that received the message
     * @return Result of routing the command to the target service.
     */
    public AsyncMessage filteredRouteCommandToService(CommandMessage command, Endpoint endpoint)
    {
        // Calls super directly for the same reason as filteredRouteMessageToService.
        return super.routeCommandToService(command, endpoint);
    }

    /**
     * Helper filter to ensure each endpoint connects to this chain, but doesn't
     * duplicate the chain. 
     */
    static class EndpointSplitter implements MessageHandler
    {
        /**
         * Example: endpoint A attaches directly (A.next = chain, chain.prev = A). When B arrives,
         * splitter S takes A's place: S.next = chain, chain.prev = S, and A.next = B.next = S. A
         * third endpoint C just sets C.next = S. The endpoints' own prev links are never touched.
         */
        public static void connect(MessageHandler prev, MessageHandler next)
        {
            MessageHandler oldPrev = next.getPrev();
            // The first endpoint needs no splitter.
            if (oldPrev == null)
            {
                // Attach directly to next...
                prev.setNext(next);
                next.setPrev(prev);
            }
            else if (oldPrev instanceof EndpointSplitter)
            {
                // Attach to the existing splitter...
                prev.setNext(oldPrev);
            }
            else
            {
                // Add a splitter...
                EndpointSplitter splitter = new EndpointSplitter();
                // The splitter becomes the chain's only predecessor, and the endpoint already
                // attached is redirected to it.
                splitter.setNext(next);
                next.setPrev(splitter);

                oldPrev.setNext(splitter);
                prev.setNext(splitter);
            }
        }

        private MessageHandler next;
        // Next/Prev ---------------------------------------------------------------------------
        public MessageHandler getNext()
        {
            return next;
        }
        public void setNext(MessageHandler value)
        {
            next = value;
        }
        public MessageHandler getPrev()
        {
            // A splitter has several predecessors, so it keeps no single prev. connect() never
            // asks a splitter for one.
            throw new UnsupportedOperationException();
        }
        public void setPrev(MessageHandler value)
        {
            throw new UnsupportedOperationException();
        }
        // End Next/Prev -----------------------------------------------------------------------
        public void in(MessageContext context)
        {
            // Inbound messages from any attached endpoint go on to the chain.
            context.doIn(getNext());
        }
        public void out(MessageContext context)
        {
            // Replies go straight to the endpoint that received the message, since the splitter
            // cannot tell which predecessor sent it.
            context.doOut(context.getEndpoint());
        }
    }
}
