/*
 * Holds long-poll requests for an NIO HTTP endpoint. At setup it reads the polling and wait
 * settings, and describeEndpoint publishes them to clients. A poll command with queued messages is
 * answered at once. If waiting is enabled, the queue is empty and the session still has a free
 * connection slot, the reply is an acknowledgement carrying ASYNC_PROCESSING_HEADER, and
 * handleAsyncNIOPoll then parks the request with an AsyncNIOPoll. The session's
 * streamingConnectionsCount is shared state: it is incremented under the session lock when a slot
 * is reserved. AsyncNIOPoll decrements it once, either when the poll completes or when the
 * protocol handler closes, whichever comes first.
 */
package flex.messaging.endpoints;

import flex.messaging.AmfMessageContext;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.client.AsyncPollHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.client.FlushResult;
import flex.messaging.client.PollFlushResult;
import flex.messaging.client.UserAgentSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.StringUtils;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.UserAgentManager;

import java.util.List;

public abstract class BasePollingNIOHTTPEndpoint extends BaseNIOHTTPEndpoint
{    
    //----------------------------------------------------------------------
    // 
    // Static Variables
    // 
    //----------------------------------------------------------------------

    public static final String ASYNC_PROCESSING_HEADER = "DSAsyncProessing";
    /**
     * Configuration keys read by initialize; the first two are also written back by
     * describeEndpoint.
     */
    private static final String PROPERTY_POLLING_ENABLED = "polling-enabled";
    private static final String PROPERTY_POLLING_INTERVAL_MILLIS = "polling-interval-millis";
    private static final String PROPERTY_POLLING_INTERVAL_SECONDS = "polling-interval-seconds";
    private static final String PROPERTY_WAIT_INTERVAL_MILLIS = "wait-interval-millis";
    /**
     * Floor used for the DSPollWait header, both when a poll cannot be parked and when busy
     * polling is to be avoided.
     */
    private static final int DEFAULT_CLIENT_POLLING_INTERVAL_MILLIS = 3000;
    
    //----------------------------------------------------------------------
    // 
    // Variables
    // 
    //----------------------------------------------------------------------
    
    private UserAgentManager userAgentManager = new UserAgentManager();
    /**
     * Turned on only by setWaitInterval with -1 or a positive value, and never turned off again.
     * It is volatile so that poll threads see the value written during initialize.
     */
    private volatile boolean canWait;
    protected boolean pollingEnabled;
    /**
     * Set to -1 by initialize when neither interval property is given. With null or empty
     * properties it keeps its default of 0, which describeEndpoint then publishes.
     */
    protected long pollingIntervalMillis;  
    
    //----------------------------------------------------------------------
    // 
    // Constructor
    // 
    //----------------------------------------------------------------------
        
    public BasePollingNIOHTTPEndpoint()
    {
        // Delegates with management disabled.
        this(false);
    }
    
    public BasePollingNIOHTTPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }    
    
    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------
    
    /**
     * Specifies the interval in milliseconds to wait before releasing a
     * request for the server to poll for new messages on the client's behalf.
     * A long poll request will be held on the server for this duration or
     * until it receives new messages to flush to the client.
     * By default the server waits 0 (zero) milliseconds.
     * A value of -1 makes the endpoint wait indefinitely.
     * 
     * @exclude
     */
    protected long waitInterval = 0;

    public long getWaitInterval()
    {
        return waitInterval;
    }

    /**
     * Enables waiting for -1 (wait indefinitely) or any positive value. For example, 5000 enables
     * waiting, while 0 stores the value but leaves canWait unchanged.
     */
    public void setWaitInterval(long value)
    {
        if (value == -1 || value > 0)
            canWait = true;
        waitInterval = value;
    }
    
    //----------------------------------------------------------------------
    // 
    // Protected Methods
    // 
    //----------------------------------------------------------------------
    
    @Override
    public ConfigMap describeEndpoint()
    {
        // Adds polling-enabled and polling-interval-millis under the endpoint's "properties" map,
        // each as a nested ConfigMap whose single value has an empty key.
        ConfigMap endpointConfig = super.describeEndpoint();
        boolean createdProperties = false;
        ConfigMap properties = endpointConfig.getPropertyAsMap("properties", null);
        if (properties == null)
        {
            properties = new ConfigMap();
            createdProperties = true;
        }
           
        if (pollingEnabled)
        {
            ConfigMap pollingEnabledProp = new ConfigMap();
            pollingEnabledProp.addProperty("", "true");
            properties.addProperty(PROPERTY_POLLING_ENABLED, pollingEnabledProp);
        }
    
        // A value of -1 means the interval was not configured, so it is left out.
        if (pollingIntervalMillis > -1)
        {
            ConfigMap pollingInterval = new ConfigMap();
            pollingInterval.addProperty("", String.valueOf(pollingIntervalMillis));
            properties.addProperty(PROPERTY_POLLING_INTERVAL_MILLIS, pollingInterval);
        }
          
        // A map already present in endpointConfig was changed in place, so only a freshly created,
        // non-empty map needs attaching.
        if (createdProperties && properties.size() > 0)
            endpointConfig.addProperty("properties", properties);
        
        return endpointConfig;
    }
    
    /**
     * BasePollingNIOHTTPEndpoint defines shared initialization logic for
     * endpoints that support polling-enabled or long-polling features.
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
            
        // With null or empty properties, the polling settings keep their defaults and waiting
        // stays off, but the user-agent manager is still set up.
        if ((properties != null) && !properties.isEmpty())
        {
            pollingEnabled = properties.getPropertyAsBoolean(PROPERTY_POLLING_ENABLED, false);
        
            pollingIntervalMillis = properties.getPropertyAsLong(PROPERTY_POLLING_INTERVAL_MILLIS, -1);
            long pollingIntervalSeconds = properties.getPropertyAsLong(PROPERTY_POLLING_INTERVAL_SECONDS, -1);
            // Seconds take precedence over millis when both are present. For example, 5 seconds
            // gives 5000 even if 2000 millis was also set.
            if (pollingIntervalSeconds > -1)
            {
                pollingIntervalMillis = pollingIntervalSeconds * 1000;
            }
        
            UserAgentManager.setupUserAgentManager(properties, userAgentManager);
        
            // The default of 0 leaves canWait false, so polls are answered immediately unless a
            // wait interval is configured.
            setWaitInterval(properties.getPropertyAsLong(PROPERTY_WAIT_INTERVAL_MILLIS, 0));
        }
        else 
        {
            UserAgentManager.setupUserAgentManager(null, userAgentManager);
        }
    }
    
    @Override
    protected Message handleFlexClientPollCommand(FlexClient flexClient, CommandMessage pollCommand)
    {
        // Falls back to the immediate poll handling when waiting is off or the client sent
        // DSSuppressPollWait.
        if (!canWait || pollCommand.headerExists("DSSuppressPollWait"))
            return super.handleFlexClientPollCommand(flexClient, pollCommand);
        
        if (Log.isDebug())
            Log.getLogger(getMessageBroker().getLogCategory(pollCommand)).debug(
                    "Before handling general client poll request. " + StringUtils.NEWLINE + 
                    "  incomingMessage: " + pollCommand + StringUtils.NEWLINE);        
        
    	// Drains any queued messages first; only an empty result leads to parking.
    	FlushResult flushResult = flexClient.poll(getId());
    	List<Message> messagesToReturn = flushResult != null ? flushResult.getMessages() : null;

        if ((messagesToReturn == null) || messagesToReturn.isEmpty()) // Use case 3; nothing to return to client.
        {
            // The matched settings may be null when no user-agent rule applies; the session's
            // existing limit is then kept.
            String userAgentValue = FlexContext.getHttpRequest().getHeader("User-Agent");
            UserAgentSettings agentSettings = userAgentManager.match(userAgentValue);
            boolean thisThreadCanWait = true;
            FlexSession session = FlexContext.getFlexSession();
            // Locks on the session because AsyncNIOPoll releases slots under the same lock,
            // keeping the count consistent across concurrent polls.
            synchronized (session)
            {
                if (agentSettings != null)
                    session.maxConnectionsPerSession = agentSettings.getMaxPersistentConnectionsPerSession();

                // Reserves a slot first and gives it back if the limit is exceeded. For example,
                // with a limit of 1, the first poll moves the count from 0 to 1 and parks. A
                // second concurrent poll moves it to 2, which is over the limit, so it goes back
                // to 1 and that poll is not parked.
                session.streamingConnectionsCount++;
                // -1 means no limit.
                if (session.maxConnectionsPerSession != -1 && session.streamingConnectionsCount > session.maxConnectionsPerSession)
                {
                    thisThreadCanWait = false;
                    session.streamingConnectionsCount--;
                }
            }
        
            // Use case 3: waiting
            if (thisThreadCanWait)
            {
                // Poll wait delegate - park the request and wait for new messages.
                AcknowledgeMessage ack = new AcknowledgeMessage();
                // The reserved slot stays held until the AsyncNIOPoll built in handleAsyncNIOPoll
                // releases it.
                ack.setHeader(ASYNC_PROCESSING_HEADER, Boolean.TRUE);
                return ack;
            }
            else
            {
                if (Log.isInfo())
                    log.info("Endpoint with id '" + getId() + "' cannot park long-poll request from FlexClient with " +
                             "id '" + flexClient.getId() + "' because " + "max-streaming-connections-per-session" + 
                             " limit of '" + session.maxConnectionsPerSession +
                             (agentSettings != null? "' for user-agent '" + agentSettings.getMatchOn() + "'" : "") + " has been reached.");
                // Return a plain acknowledgement rather than an error/fault message,
                // so the client can send another poll request.
                AcknowledgeMessage resp = new AcknowledgeMessage();
                // An unset interval (-1) or one below 3000 ms makes the client wait 3000 ms before
                // polling again. A configured interval of 3000 or more sends no header.
                if (pollingIntervalMillis < DEFAULT_CLIENT_POLLING_INTERVAL_MILLIS)
                    resp.setHeader("DSPollWait", DEFAULT_CLIENT_POLLING_INTERVAL_MILLIS); // Ask the client to wait before polling again.
                return resp;
            }
        }
        else // Use case 1; something to return to client.
        {
        	// Queued messages go back as the body array of a CLIENT_SYNC command, with DSPollWait
        	// added only when the flush asks for a positive delay.
        	CommandMessage pollResponse = new CommandMessage(CommandMessage.CLIENT_SYNC_OPERATION);
        	pollResponse.setBody(messagesToReturn.toArray());

        	int nextFlushWaitTime = flushResult.getNextFlushWaitTimeMillis();
        	if (nextFlushWaitTime > 0)
        		pollResponse.setHeader("DSPollWait", nextFlushWaitTime);

        	if (Log.isDebug())
        	{
        		String debugPollResult = Log.getPrettyPrinter().prettify(pollResponse);
        		Log.getLogger(getMessageBroker().getLogCategory(pollCommand)).debug(
        				"After handling general client poll request. " + StringUtils.NEWLINE + 
        				"  reply: " + debugPollResult + StringUtils.NEWLINE);        
        	}

        	return pollResponse; // Return the messages.
        }
    }    

    @Override
    protected void handleAsyncNIOPoll(AmfMessageContext amfMessageContext)
    {
        // The casts require an AsyncHttpActionContext and an NIOHTTPFlexSession; any other type
        // fails with ClassCastException.
        FlexClient flexClient = FlexContext.getFlexClient();
        AsyncHttpActionContext actionContext = (AsyncHttpActionContext)amfMessageContext.getActionContext();
        HttpProtocolHandler handler = actionContext.getProtocolHandler();
        NIOHTTPFlexSession session = (NIOHTTPFlexSession) FlexContext.getFlexSession();

        AsyncNIOPoll asyncNIOPoll = new AsyncNIOPoll(amfMessageContext,
                                                     this,
                                                     flexClient,
                                                     session,
                                                     handler);

        // A local copy is used so that mapping -1 to a finite timeout does not change the field.
        long waitInterval = getWaitInterval();
        // -1 means wait indefinitely.
        if (waitInterval == -1)
            waitInterval = Integer.MAX_VALUE;

        // Integer.MAX_VALUE milliseconds is about 24.8 days, which serves as "indefinitely". The
        // timeout object is stored before the listener is added, so a close event can cancel it.
        TimeoutAbstractObject asyncPoll = flexClient.pollAsync(getId(), asyncNIOPoll, waitInterval);
        asyncNIOPoll.setTimeoutObject(asyncPoll);

        // Mark the request as suspended.
        HttpRequest request = actionContext.getRequest();
        // Records the suspended request together with its timeout object on the session.
        session.markRequestSuspended(request, asyncPoll);

        // Set up a way to know when the original handler is closed due to the
        // client going away.
        handler.addListener(asyncNIOPoll);

        if (Log.isDebug())
            Log.getLogger(getLogCategory()).debug("Poll wait for FlexClient with id '" + flexClient.getId() + "' over endpoint '" +
                                                  getId() + "' is waiting for new messages to arrive.");
    }

    //--------------------------------------------------------------------------
    //
    //  ASYNC internal class
    //
    //--------------------------------------------------------------------------

    class AsyncNIOPoll implements AsyncPollHandler, HttpProtocolHandlerListener
    {
        /**
         * Keeps the context, session and handler of one parked poll so that the reply can be
         * written and the slot released when the wait ends or the connection closes.
         */
        public AsyncNIOPoll(AmfMessageContext context, BasePollingNIOHTTPEndpoint endpoint, FlexClient flexClient, FlexSession session, HttpProtocolHandler handler)
        {
            super();
            this.context = context;
            this.endpoint = endpoint;
            this.flexClient = flexClient;
            this.session = session;
            this.handler = handler;
        }

        private final AmfMessageContext context;
        private final BasePollingNIOHTTPEndpoint endpoint;
        private final FlexClient flexClient;
        private final FlexSession session;
        private final HttpProtocolHandler handler;
        /**
         * Null until setTimeoutObject is called; protocolHandlerClosed checks for this before
         * cancelling.
         */
        private TimeoutAbstractObject asyncPoll;
        /**
         * Becomes true, under the session lock, once the slot is released, before the reply is written.
         */
        private boolean completed = false;

        public void setTimeoutObject(TimeoutAbstractObject asyncPoll)
        {
            this.asyncPoll = asyncPoll;
        }

        /**
         * Runs when messages arrive or the wait ends. It builds the reply, releases the
         * connection slot, then writes the reply and stops listening on the handler.
         */
        public void asyncPollComplete(FlushResult flushResult)
        {
            if (Log.isDebug())
                Log.getLogger(getLogCategory()).debug("Poll wait for FlexClient with id '" + flexClient.getId() + "' over endpoint '" +
                          getId() + "' is done waiting for new messages to arrive and is returning.");

        	// A null or empty flush produces a plain acknowledgement instead of a sync command.
        	List<Message> messagesToReturn = flushResult != null ? flushResult.getMessages() : null;
            AsyncMessage pollResponse;
            if (messagesToReturn != null && !messagesToReturn.isEmpty()) // Use case 1; something to return to client.
            {
                pollResponse = new CommandMessage(CommandMessage.CLIENT_SYNC_OPERATION);
                pollResponse.setBody(messagesToReturn.toArray());
            }
            else
            {
                pollResponse = new AcknowledgeMessage();
            }

            if (flushResult != null)
            {
            	// When client processing is suppressed, the reply is marked DSNoOpPoll and no wait
            	// header is set.
            	if (flushResult instanceof PollFlushResult && ((PollFlushResult)flushResult).isClientProcessingSuppressed())
            	{
            		pollResponse.setHeader("DSNoOpPoll", Boolean.TRUE);
            	}
            	else
            	{
            		// Raises a short wait to the 3000 ms floor when busy polling is to be avoided.
            		// For example, a requested 500 ms becomes 3000 ms. The flushResult itself is
            		// modified.
            		if (flushResult instanceof PollFlushResult && ((PollFlushResult)flushResult).isAvoidBusyPolling() && flushResult.getNextFlushWaitTimeMillis() < DEFAULT_CLIENT_POLLING_INTERVAL_MILLIS)
            			flushResult.setNextFlushWaitTimeMillis(DEFAULT_CLIENT_POLLING_INTERVAL_MILLIS);

            		int nextFlushWaitTime = flushResult.getNextFlushWaitTimeMillis();
            		// Zero or a negative wait adds no header.
            		if (nextFlushWaitTime > 0)
            			pollResponse.setHeader("DSPollWait", nextFlushWaitTime);
            	}
            }

        	if (Log.isDebug())
        	{
        		String debugPollResult = Log.getPrettyPrinter().prettify(pollResponse);
        		// The original poll command is not kept, so a new POLL command is used only to
        		// pick the log category.
        		Log.getLogger(BasePollingNIOHTTPEndpoint.this.getMessageBroker().getLogCategory(new CommandMessage(CommandMessage.POLL_OPERATION))).debug(
        				"After handling general client poll request. " + StringUtils.NEWLINE + 
        				"  reply: " + debugPollResult + StringUtils.NEWLINE);        
        	}

            // The reply must be set before doOut hands the context to the output pipe.
            context.setReplyMessage(pollResponse);

            // Release the connection slot held by this poll.
            synchronized (session)
            {
                // Checking the flag prevents a second decrement if protocolHandlerClosed already
                // released the slot.
                if (!completed)
                    session.streamingConnectionsCount--;
                completed = true;
            }

            // Hand the context off to the output pipe.
            context.doOut(endpoint);

            // Cleanup the listener on success
            if (handler != null)
                handler.removeListener(this);
        }

        /**
         * Required by the listener interface; nothing to do.
         */
        public void protocolHandlerConnected(HttpProtocolHandler handler)
        {
            // No-op
        }

        /**
         * Runs when the client connection closes while the poll is parked. It stops the timer,
         * releases the slot if completion has not already done so, and stops listening.
         */
        public void protocolHandlerClosed(HttpProtocolHandler handler)
        {
            // Cancel the wait timeout.
            if (asyncPoll != null)
                asyncPoll.cancelTimeout();

            // A quick check without the lock; the check repeated inside the lock decides whether
            // to decrement.
            if (!completed)
            {
                // The protocol handler was closed while waiting for messages;
                // release the connection slot held by this poll.
                synchronized (session)
                {
                    if (!completed)
                        session.streamingConnectionsCount--;
                    completed = true;
                }
            }

            // Cleanup the listener
            if (handler != null)
                handler.removeListener(this);
        }

        /**
         * Required by the listener interface; nothing to do.
         */
        public void protocolHandlerConnectionEstablished(HttpProtocolHandler handler)
        {
            // No-op
        }

        /**
         * Required by the listener interface; failures are not handled here.
         */
        public void protocolHandlerConnectionFailed(HttpProtocolHandler handler, Exception reason)
        {
            // No-op
        }

        /**
         * Required by the listener interface; nothing to do.
         */
        public void responseFailed(HttpProtocolHandler handler, HttpRequest request, Exception reason)
        {
            // No-op
        }

        /**
         * Required by the listener interface; nothing to do.
         */
        public void responseSucceeded(HttpProtocolHandler handler, HttpRequest request)
        {
            // No-op
        }
    }
}
