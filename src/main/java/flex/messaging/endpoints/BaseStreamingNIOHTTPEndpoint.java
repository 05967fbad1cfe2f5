/*
 * Serves HTTP streaming connections on top of the NIO HTTP endpoint: a request whose URI carries
 * ?command=open or ?command=close is parsed, checked against the current FlexSession's
 * FlexClients, and either opens a long-lived chunked response or ends one. Each open connection is
 * a StreamHandler, which writes an acknowledgement carrying its stream id, then writes every
 * pushed message as a nested chunk and, as a TimerTask on the shared heartbeat timer, writes a
 * one-byte heartbeat when the stream has been idle too long. The endpoint keeps a map from stream
 * id to handler, filled on open and emptied by close(); start() must run before any open so the
 * timer and map exist, and stop() cancels the timer and closes every handler. Per-session limits
 * come from user-agent settings and are enforced by counters on the FlexSession, updated under the
 * session lock both when a stream opens and when it closes. Polling is refused, and subclasses
 * supply the message serialization.
 */
package flex.messaging.endpoints;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;

import flex.messaging.AmfMessageContext;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.MessageClient;
import flex.messaging.MessageClientListener;
import flex.messaging.MessageException;
import flex.messaging.client.EndpointPushHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.client.UserAgentSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.amf.SuspendableAMFFilter;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceInfo;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.socketserver.ProtocolHandler;
import flex.messaging.socketserver.ProtocolHandlerListener;
import flex.messaging.util.UUIDUtils;
import flex.messaging.util.UserAgentManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper base class for NIO-related endpoints that support streaming.
 */
public abstract class BaseStreamingNIOHTTPEndpoint extends BaseNIOHTTPEndpoint
{
    // Constants
    private static final byte BYTE_ZERO = (byte)'0';
    /**
     * CRLF ends each chunk-size line and each chunk body in HTTP chunked transfer encoding;
     * streamChunk and the kick-start overhead calculation both rely on its length of 2.
     */
    private static final byte[] BYTES_CRLF = new byte[] {'\r', '\n'};
    /**
     * Query parameter names and command values read by serviceStreamingRequest; a request is
     * routed to streaming only when its URI contains "?command".
     */
    private static final String COMMAND_PARAM_NAME = "command";
    private static final String STREAM_ID_PARAM_NAME = "streamId";
    private static final String OPEN_COMMAND = "open";
    private static final String CLOSE_COMMAND = "close";
    /**
     * Config key read in initialize; the value becomes each new StreamHandler's heartbeat period.
     */
    private static final String PROPERTY_SERVER_TO_CLIENT_HEARTBEAT_MILLIS = "server-to-client-heartbeat-millis";
    // 5 seconds
    private static final int DEFAULT_SERVER_TO_CLIENT_HEARTBEAT_MILLIS = 5000;
    
    /**
     * Constructs an unmanaged <code>BaseStreamingNIOHTTPEndpoint</code>.
     */
    public BaseStreamingNIOHTTPEndpoint()
    {
        this(false);
    }

    /**
     * Constructs a <code>BaseStreamingNIOHTTPEndpoint</code> with the indicated management.
     *
     * @param enableManagement <code>true</code> if the <code>Endpoint</code> is manageable;
     *                         otherwise <code>false</code>.
     */
    public BaseStreamingNIOHTTPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    /* (non-Javadoc)
     * @see flex.messaging.endpoints.Endpoint#describeEndpoint()
     */
    public ConfigMap describeEndpoint()
    {
        return super.describeEndpoint();
    }

    /* (non-Javadoc)
     * @see flex.messaging.endpoints.Endpoint#initialize(java.lang.String, flex.messaging.config.ConfigMap)
     */
    public void initialize(String id, ConfigMap configMap)
    {
        super.initialize(id, configMap);
        // With no or empty configuration, the heartbeat keeps its default of 5000 ms and the
        // user-agent manager is left as constructed.
        if (configMap == null || configMap.size() == 0)
            return;

        // Runs before start, so the setter's started check does not block it; a negative value is
        // clamped to 0, which disables heartbeats.
        setServerToClientHeartbeatMillis(configMap.getPropertyAsLong(PROPERTY_SERVER_TO_CLIENT_HEARTBEAT_MILLIS, DEFAULT_SERVER_TO_CLIENT_HEARTBEAT_MILLIS));
        UserAgentManager.setupUserAgentManager(configMap, userAgentManager);
    }

    /* Endpoint */
    /* (non-Javadoc)
     * @see flex.messaging.endpoints.Endpoint#start()
     */
    public void start()
    {
        // A second start is ignored, so the timer and map are created only once per started
        // period.
        if (isStarted())
            return;

        super.start();
        // The daemon timer thread runs every StreamHandler's heartbeat and does not keep the JVM
        // alive. The map is created here, so an open request must arrive after start.
        heartbeatTimer = new Timer(true);
        currentStreamingRequests = new ConcurrentHashMap();
    }

    /* (non-Javadoc)
     * @see flex.messaging.endpoints.Endpoint#stop()
     */
    public void stop()
    {
        if (!isStarted())
            return;

        // The timer is cancelled first so no heartbeat task runs while handlers are being closed.
        heartbeatTimer.cancel();
        heartbeatTimer = null;

        super.stop();

        // Each handler.close() removes its own entry from this map during the loop; the concurrent
        // map's iterator tolerates that without a ConcurrentModificationException.
        Iterator iter = currentStreamingRequests.values().iterator();
        while (iter.hasNext())
        {
            EndpointPushHandler handler = (EndpointPushHandler)iter.next();
            handler.close();
        }
        // Handlers closed after this point see the null map and skip their removal step.
        currentStreamingRequests = null;
    }
    
    /**
     * Reworks a message's performance info before it is pushed: the incoming info is cloned into
     * the pushed slot, the incoming slot is cleared, and a fresh outgoing record marks the message
     * as pushed, with a send time when times are recorded. Messages without incoming info are left
     * untouched.
     */
    protected void addPerformanceInfo(Message message)
    {
    	MessagePerformanceInfo mpiOriginal = MessagePerformanceUtils.getMPII(message);
        if (mpiOriginal == null)
            return;
        // Working on a clone leaves the original info unchanged, apart from the overhead added
        // further down.
        MessagePerformanceInfo mpip = (MessagePerformanceInfo)mpiOriginal.clone();
        try
        {
            MessagePerformanceUtils.setMPIP(message, mpip);
            MessagePerformanceUtils.setMPII(message, null);
        }
        catch (Exception e)
        {
            if (Log.isDebug())
                log.debug("MPI exception while streaming the message: " + e.toString());
        }

        MessagePerformanceInfo mpio = new MessagePerformanceInfo();
        if (mpip.recordMessageTimes)
        {
            mpio.sendTime = System.currentTimeMillis();
            mpio.infoType = "OUT";
        }
        mpio.pushedFlag = true; // Mark as message was pushed to the client.
        MessagePerformanceUtils.setMPIO(message, mpio);
        
        // When sizes are recorded, the time spent measuring the message is added as overhead to
        // both the clone and the original, and sendTime is reset so it excludes that time. For
        // example, a 12 ms measurement adds 12 to each overhead.
        if (mpip.recordMessageSizes)
        {
            try {
                long serializationOverhead = System.currentTimeMillis(); 
                mpio.messageSize = getMessageSizeForPerformanceInfo(message);
                if (mpip.recordMessageTimes)
                {
                    serializationOverhead = System.currentTimeMillis() - serializationOverhead;
                    mpip.addToOverhead(serializationOverhead);
                    mpiOriginal.addToOverhead(serializationOverhead);
                    mpio.sendTime = System.currentTimeMillis(); // Skip recording below, if serialization takes too long.
                }
            }
            catch (Exception e)
            {
                log.debug("MPI exception while streaming the message: " + e.toString());
            }
        }
    }

    /**
     * Returns 0 here, so recorded message sizes are 0 unless a subclass overrides this protected
     * method.
     */
    protected long getMessageSizeForPerformanceInfo(Message message)
    {        
        return 0;
    }

    /**
     * Any poll command routed to this endpoint fails with code Server.PollNotSupported; the method
     * never returns normally.
     */
    protected Message handleFlexClientPollCommand(FlexClient flexClient, CommandMessage pollCommand)
    {
        // If we get a request to service a poll command then throw an error, as this
        // Endpoint only supports streaming - not polling.
        MessageException me = new MessageException();
        me.setMessage(10034);
        me.setDetails(10034);
        me.setCode("Server.PollNotSupported");
        throw me;
    }

    /**
     * Ends a stream on request. The push handler registered for this endpoint is closed only when
     * its stream id matches the one in the request, yet the close request's own response is
     * flushed and its connection shut down either way. A null streamId leaves everything untouched
     * and writes no response. Any exception is answered with 500.
     */
    protected void handleFlexClientStreamingCloseRequest(HttpRequest request, HttpProtocolHandler handler, FlexClient flexClient, String streamId)
        throws IOException
    {
        if (streamId != null)
        {
            try
            {
                // Find the current streaming connection belonging to the FlexClient.
                StreamHandler pushHandler = (StreamHandler)flexClient.getEndpointPushHandler(getId());
                if ((pushHandler != null) && (pushHandler.getStreamId().equals(streamId)))
                    pushHandler.close();

                HttpResponse response = request.getResponse();
                response.flush();
                handler.shutdown();
            }
            catch (Exception e)
            {
                if (Log.isError())
                {
                    log.error("BaseStreamingNIOHTTPEndpoint hit an Exception processing a streaming 'close' command. " +
                              "Returning a status code 500 and closing connection.", e);
                }
                handler.handleHttpException(request, new HttpException(500));
            }
        }
    }

    /**
     * Opens a stream for a validated FlexClient. User-agent settings, when the User-Agent header
     * matches, set the session's connection limit and the kick-start padding; the session counter
     * then decides whether this stream is allowed. Every refusal is answered with 400.
     */
    protected void handleFlexClientStreamingOpenRequest(HttpRequest request, HttpProtocolHandler handler, FlexClient flexClient)
        throws IOException
    {
        // Setup the streaming connection for the FlexClient.
        FlexSession session = FlexContext.getFlexSession();
        // canStream is read without the lock as a quick refusal; the locked counter below is the
        // deciding check.
        if (session.canStream)
        {
            byte[] kickStartBytesToStream = null;
            
            String userAgentValue = request.getHeader("User-Agent");
            UserAgentSettings agentSettings = userAgentManager.match(userAgentValue);
            
            if (agentSettings != null)
            {
                synchronized(session)
                {
                    session.maxConnectionsPerSession = agentSettings.getMaxStreamingConnectionsPerSession();
                }
                
                int kickStartBytes = agentSettings.getKickstartBytes();
                if (kickStartBytes > 0)
                {
                    // Adjust kick start bytes count to take into account chunk 
                    // encoding overhead.
                    int chunkLengthHeaderSize = Integer.toHexString(kickStartBytes).getBytes("ASCII").length;
                    // Subtracts the outer chunk's hex length line and two CRLFs from the
                    // configured count. For 2048: hex "800" is 3 bytes, overhead 3 + 4 = 7, so
                    // 2041 zero bytes are streamed. For 5: hex "5" is 1 byte, overhead 5, the
                    // result 0 is not positive, so all 5 bytes are streamed.
                    int chunkOverhead = chunkLengthHeaderSize + BYTES_CRLF.length * 2;
                    int minimumKickstartBytes = kickStartBytes - chunkOverhead;                        
        
                    // Pad the streamwith kickstart data as required.
                    kickStartBytesToStream = new byte[minimumKickstartBytes > 0 ? minimumKickstartBytes : kickStartBytes];
                    Arrays.fill(kickStartBytesToStream, (byte)0);
                }
            }
            
            // With a limit of 3: a count of 2 becomes 3, equal to the limit, so the stream is
            // granted and canStream turns false; a count of 3 becomes 4, above the limit, so it
            // drops back to 3 and the request is refused. With -1, neither test matches and every
            // stream is granted.
            boolean allowStream;
            synchronized(session)
            {
                // The increment under the session lock is the real gate. Two requests can both
                // pass the unlocked canStream check above. Reaching the limit exactly still grants
                // this stream but closes the session to further ones. Going past the limit undoes
                // the increment and refuses. A limit of -1 means no limit.
                if ((++session.streamingConnectionsCount) == session.maxConnectionsPerSession)
                {
                    allowStream = true;
                    session.canStream = false;
                }
                else if (session.maxConnectionsPerSession != -1 && session.streamingConnectionsCount > session.maxConnectionsPerSession)
                {
                    allowStream = false;
                    --session.streamingConnectionsCount;
                }
                else
                {
                    allowStream = true;
                }
            }
            
            if (allowStream)
            {
                StreamHandler streamHandler;
                // If construction throws a MessageException, the count taken above is given back
                // and canStream recomputed, so a failed open uses no slot. Number 10033 is
                // answered with 400; any other MessageException propagates to the caller.
                try
                {
                    streamHandler =  new StreamHandler(flexClient, request, handler, kickStartBytesToStream);
                }
                catch (MessageException me)
                {
                    synchronized(session)
                    {
                        --session.streamingConnectionsCount;
                        session.canStream = session.maxConnectionsPerSession == -1 || session.streamingConnectionsCount < session.maxConnectionsPerSession;
                    }
                    
                    if (me.getNumber() == 10033) // Duplicate connection attempt by same client.
                    {
                        if (Log.isWarn())
                            log.warn("Endpoint with id '" + getId() + "' received a duplicate streaming connection request from, " +
                                     "FlexClient with id '" + flexClient.getId() + "'. Faulting request.");
                        handler.handleHttpException(request, new HttpException(400));
                        return;
                    }
                    else
                    {
                        throw me;
                    }
                }
                // Listening on the protocol handler lets the stream close itself when the
                // connection drops.
                handler.addListener(streamHandler);
                // The stream id key lets stop() and close() find the handler. When heartbeatMillis
                // is positive, the timer runs it every heartbeatMillis, starting one period from now.
                currentStreamingRequests.put(streamHandler.getStreamId(), streamHandler);
                // The constructor may already have closed the handler after an IO error, and that
                // close ran before the map entry existed, so the entry is removed here. Checking
                // closed and scheduling under the handler's lock means any later close() finds the
                // task scheduled and cancels it.
                synchronized(streamHandler)
                {
                    if (streamHandler.closed)
                    {
                        currentStreamingRequests.remove(streamHandler.getStreamId());
                        return;
                    }
                    long period = streamHandler.getHeartbeatMillis();
                    if (period > 0)
                        heartbeatTimer.schedule(streamHandler, period, period);
                }
    
                if (Log.isDebug())
                    Log.getLogger("Endpoint.FlexSession").info("Number of streaming clients for FlexSession with id '" + session.getId() + "' is " + session.streamingConnectionsCount + ".");
                if (Log.isDebug())
                    log.debug("Number of streaming clients for endpoint with id '" + getId() + "' is " + getStreamingClientsCount() + ".");
            }
            else
            {
                if (Log.isInfo())
                    log.info("Endpoint with id '" + getId() + "' cannot cannot grant streaming connection to FlexClient with id '" +
                             flexClient.getId() + "' because " + "max-streaming-connections-per-session" +  " limit of '" + session.maxConnectionsPerSession + 
                             (agentSettings != null ? "' for user-agent '" + agentSettings.getMatchOn() + "'" : "") + " has been reached.");
                
                handler.handleHttpException(request, new HttpException(400));
            }
        }
        else
        {
            // Reached when canStream was already false, so no counting is done for this request.
            if (Log.isInfo())
                log.info("Endpoint with id '" + getId() + "' cannot grant streaming connection to FlexClient with id '" + 
                         flexClient.getId() + "' because the " + "max-streaming-connections-per-session" + " " +
                         "limit of '" + session.maxConnectionsPerSession + "' has been reached.");

               handler.handleHttpException(request, new HttpException(400));
        }
    }

    @Override
    protected void handleAsyncNIOPoll(AmfMessageContext amfMessageContext)
    {
        // Polls are refused before they can be parked (handleFlexClientPollCommand), so a
        // streaming endpoint never has a parked poll to handle.
        throw new UnsupportedOperationException();
    }

    /**
     * Suspended requests are not supported by streaming endpoints; calling this always throws.
     */
    protected void handleSuspendedRequest(HttpRequest request, ActionContext context, HttpProtocolHandler handler, SuspendableAMFFilter filterChain)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Any URI containing "?command" is treated as a streaming open or close request; all other
     * requests use the base endpoint's handling.
     */
    protected void internalServiceHttpRequest(HttpRequest request, HttpProtocolHandler handler) throws IOException
    {        
        if (request.getRequestURI().indexOf("?" + COMMAND_PARAM_NAME) != -1)
        {
            serviceStreamingRequest(request, handler);
        }
        else
        {
            super.internalServiceHttpRequest(request, handler);
        }
    }

    /**
     * Validates a streaming command and dispatches it. Only HTTP/1.1 is accepted, since the stream
     * uses chunked transfer encoding. Parsing errors of any kind become RuntimeExceptions, caught
     * below and answered with 400.
     */
    protected void serviceStreamingRequest(HttpRequest request, HttpProtocolHandler handler) throws IOException
    {
        if (!request.getHttpVersion().equals("HTTP/1.1"))
        {
            if (Log.isWarn())
                log.warn("Endpoint with id '" + getId() + "' cannot service the streaming request made with " + request.getHttpVersion() + ". Only HTTP/1.1 is supported.");
            handler.handleHttpException(request, new HttpException(400));
            return;
        }

        String command;
        String streamId = null;
        String flexClientId;

        // Get command from query string of request URI, and streamId if we're closing.
        try
        {
            String fullRequestURI = request.getRequestURI();
            // Skip past "?command=".
            int startIndex = fullRequestURI.indexOf("?" + COMMAND_PARAM_NAME) + COMMAND_PARAM_NAME.length() + 2;
            int endIndex  = fullRequestURI.indexOf('&', startIndex);
            command = fullRequestURI.substring(startIndex, endIndex);
            if (!command.equals(OPEN_COMMAND) && !command.equals(CLOSE_COMMAND))
            {
                if (Log.isError())
                    log.error("Endpoint with id '" + getId() + "' cannot service the streaming request as the supplied command '" + command + "' is invalid.");
                throw new RuntimeException();
            }

            if (command.equals(CLOSE_COMMAND))
            {
                // Skips "streamId=" the same way; the stream id must also be followed by an '&'.
                startIndex = fullRequestURI.indexOf(STREAM_ID_PARAM_NAME) + STREAM_ID_PARAM_NAME.length() + 1;
                endIndex  = fullRequestURI.indexOf('&', startIndex);
                streamId = fullRequestURI.substring(startIndex, endIndex);
            }

            // The body is expected as one name=value pair, DSId=<id>, with the value URL-decoded;
            // a body without '=' makes substring throw and ends in 400.
            String requestBody = new String(request.getBody(), "ASCII");
            int splitIndex = requestBody.indexOf('=');
            String name = requestBody.substring(0, splitIndex);
            flexClientId = URLDecoder.decode(requestBody.substring(splitIndex + 1), "ASCII");

            if (!name.equals("DSId") || flexClientId.length()==0)
            {
                if (Log.isError())
                {
                    log.error("Endpoint with id '" + getId() + "' cannot service the streaming request as no FlexClient id" +
                              " has been supplied in the request.");
                }
                throw new RuntimeException();
            }
        }
        catch (RuntimeException e)
        {
            handler.handleHttpException(request, new HttpException(400));
            return;
        }

        // Verify that the supplied FlexClient is associated with the current FlexSession.
        FlexClient flexClient = null;
        // Only FlexClients of the current session count, and the id must match a client that is
        // still valid. After the loop flexClient holds the last client examined, which is used
        // only when validFlexClientId is true.
        List flexClients = FlexContext.getFlexSession().getFlexClients();
        boolean validFlexClientId = false;
        Iterator iter = flexClients.iterator();
        while (iter.hasNext())
        {
            flexClient = (FlexClient)iter.next();
            if (flexClient.getId().equals(flexClientId) && flexClient.isValid())
            {
                validFlexClientId = true;
                break;
            }
        }
        if (!validFlexClientId)
        {
            // An unknown client on open is an error, while on close the connection is just flushed
            // and shut down with no handler touched.
            if (command.equals(OPEN_COMMAND))
            {
                if (Log.isError())
                {
                    log.error("Endpoint with id '" + getId() + "' cannot service the streaming request as either the supplied" +
                              " FlexClient id '" + flexClientId + " is not valid, or the FlexClient with that id is not " +
                              "associated with the current session.");
                }
                handler.handleHttpException(request, new HttpException(400));
                return;
            }
            else if (command.equals(CLOSE_COMMAND))
            {
                HttpResponse response = request.getResponse();
                response.flush();
                handler.shutdown();
                return;
            }
        }

        // At this point we have a valid FlexClient.
        if (command.equals(OPEN_COMMAND))
            handleFlexClientStreamingOpenRequest(request, handler, flexClient);
        else if (command.equals(CLOSE_COMMAND))
            handleFlexClientStreamingCloseRequest(request, handler, flexClient, streamId);
    }

    /**
     * Turns one message into the payload of a single stream chunk; used for the open
     * acknowledgement and for every pushed message.
     */
    protected abstract byte[] serializeMessage(Message message) throws IOException;

    /**
     * Helper inner class that handles streaming data to a specific FlexClient instance.
     */
    class StreamHandler extends TimerTask implements EndpointPushHandler, FlexSessionListener,
                                                     MessageClientListener, ProtocolHandlerListener
    {
        /**
         * Builds the stream for one FlexClient: registers itself as the client's push handler for
         * this endpoint and as a session-destroyed listener, sets chunked streaming headers,
         * writes the optional kick-start padding, then writes an acknowledgement whose body is the
         * stream id and whose correlation id is "open". Registration comes before any write, so if
         * it throws, the response is still unwritten. On IOException the handler shuts itself down
         * but still returns normally.
         */
        public StreamHandler(FlexClient flexClient, HttpRequest request, HttpProtocolHandler protocolHandler, byte[] kickStartBytes)
        {
            this.flexClient = flexClient;
            
            // Start a streaming AcknowledgeMessage containing the stream id for the client to store and supply
            // when issuing requests to close the connection.
            final HttpResponse response = request.getResponse();
            this.response = response;
            this.stream = response.getOutputStream();
            this.protocolHandler = protocolHandler;
            // Copied once at construction, so each stream keeps the interval in force when it
            // opened.
            heartbeatMillis = getServerToClientHeartbeatMillis();
            this.flexSession = FlexContext.getFlexSession();

            flexClient.registerEndpointPushHandler(this, getId());
            flexSession.addSessionDestroyedListener(this);

            response.addHeader("Content-Type", getResponseContentType());
            response.addHeader("Connection", "close");
            response.addHeader("Transfer-Encoding", "chunked");

            try
            {
                // Stream the kick start bytes, if supplied.
                if (kickStartBytes != null)
                {
                    if (Log.isDebug())
                    {
                        log.debug("Endpoint with id '" + getId() + "' is streaming " + kickStartBytes.length + " bytes " +
                                  "(not counting chunk encoding overhead) to kick-start the streaming connection for " +
                                  "FlexClient with id '" + flexClient.getId() + "'.");
                    }
                    // Passing false means the padding does not count as use for heartbeat timing.
                    streamChunk(kickStartBytes, stream, false);
                }

                // Build and stream the acknowledge message containing the unique stream id for the connection.
                AcknowledgeMessage connectAck = new AcknowledgeMessage();
                connectAck.setBody(getStreamId());
                connectAck.setCorrelationId("open");
                byte[] messageBytes = serializeMessage(connectAck);
                // Passing true stamps lastChunkTimestamp, so the first heartbeat waits a full idle
                // period after the acknowledgement.
                streamChunk(messageBytes, stream, true);
                stream.flush();
            }
            catch (IOException e)
            {
                if (Log.isWarn())
                {
                    log.warn("Endpoint with id '" + getId() + "' is closing the streaming connection to " +
                             "FlexClient with id '" + flexClient.getId() + "' due to an IO error.", e);
                }
                shutdownStream();
            }
        }

        public long getHeartbeatMillis()
        {
            return heartbeatMillis;
        }

        public String getStreamId()
        {
            return streamId;
        }

        /* StreamHandler */

        public void close()
        {
            close(false);
        }

        /**
         * Tears the stream down once; later calls return at once. Order: mark closed, cancel the
         * heartbeat, drop the map entry and session listener, release the session connection slot,
         * unregister from the FlexClient, invalidate every subscribed MessageClient, and finally
         * shut down the connection if it is still open.
         */
        public void close(boolean disconnectChannel)
        {
            // Don't re-close if we've already been closed.
            synchronized(this) // Closed is @GuardedBy("this")
            {
                if (closed)
                    return;
                // Setting closed under the lock pairs with the check in the open path, which
                // schedules the timer only while closed is false.
                closed = true;
            }
            cancel(); // Instance is a Timer task, cancel any pending heartbeat scheduling ASAP.
            if (currentStreamingRequests != null) // Handle unusual case where stream was closed before endpoint was started.
                currentStreamingRequests.remove(getStreamId());
            flexSession.removeSessionDestroyedListener(this);
            synchronized(flexSession)
            {
                // Mirrors the increment in the open path; canStream becomes true again whenever
                // the count falls below the limit or the limit is -1.
                flexSession.streamingConnectionsCount--;
                flexSession.canStream = flexSession.maxConnectionsPerSession == -1 || flexSession.streamingConnectionsCount < flexSession.maxConnectionsPerSession;
            }
            if (flexClient != null)
                flexClient.unregisterEndpointPushHandler(this, getId());
            // The copy-on-write list iterates over a snapshot, so removals made while
            // invalidating, such as through unregisterMessageClient, do not disturb the loop.
            Iterator iter = messageClients.iterator();
            while (iter.hasNext())
            {
                MessageClient client = (MessageClient)iter.next();
                client.invalidate();
            }
            if (!protocolHandler.isClosed())
            {
                // Only sessionDestroyed passes true: the client then receives a DISCONNECT command
                // followed by the "0" terminator before the connection is shut down. Errors
                // writing the terminator are ignored because the shutdown follows anyway.
                if (disconnectChannel)
                {
                    List list = new ArrayList(1);
                    CommandMessage disconnect = new CommandMessage(CommandMessage.DISCONNECT_OPERATION);
                    list.add(disconnect);
                    pushMessages(list);
                    try
                    {
                        streamChunk(null, stream, false);
                    }
                    catch (IOException ignore)
                    {
                        // Ignore.
                    }
                }
                protocolHandler.shutdown();
            }
            
            if (Log.isDebug())
                Log.getLogger("Endpoint.FlexSession").info("Number of streaming clients for FlexSession with id '" + flexSession.getId() + "' is " + flexSession.streamingConnectionsCount + ".");
            if (Log.isDebug())
                log.debug("Number of streaming clients for endpoint with id '" + getId() + "' is " + getStreamingClientsCount() + ".");
        }

        /* MessageClientListener */

        public void messageClientCreated(MessageClient messageClient)
        {
            // No-op.
        }

        /**
         * Keeps the list limited to live clients so close() invalidates only those.
         */
        public void messageClientDestroyed(MessageClient messageClient)
        {
            unregisterMessageClient(messageClient);
        }

        /* ProtocolHandlerListener */
        
        public void protocolHandlerClosed(ProtocolHandler handler)
        {
            // The listener is removed before close(), and close() finds the protocol handler
            // already closed and skips its own shutdown.
            handler.removeListener(this);
            close();
        }
        
        public void protocolHandlerConnected(ProtocolHandler handler)
        {
            // No-op -  we're already started if the StreamHandler has been constructed.
        }

        /* EndpointPushHandler */

        public void pushMessages(List messagesToPush)
        {
            // Each message becomes its own chunk. An IO error stops the loop, so later messages in
            // the list are not sent, and the stream is shut down.
            if (messagesToPush.isEmpty())
                return;

            try
            {
                int n = messagesToPush.size();
                for (int i = 0; i < n; i++)
                {
                    Message message = (Message)messagesToPush.get(i);
                    byte[] messageBytes = serializeMessage(message);
                    streamChunk(messageBytes, stream, true);
                }
            }
            catch (IOException e)
            {
                if (Log.isWarn())
                {
                    log.warn("Endpoint with id '" + getId() + "' is closing the streaming connection to " +
                             "FlexClient with id '" + flexClient.getId() + "' due to an IO error.", e);
                }
                shutdownStream();
            }
        }

        /**
         * addIfAbsent keeps each MessageClient once, so the destroyed listener is added only on
         * the first registration; null is ignored.
         */
        public void registerMessageClient(MessageClient messageClient)
        {
            if (messageClient != null)
            {
                if (messageClients.addIfAbsent(messageClient))
                    messageClient.addMessageClientDestroyedListener(this);
            }
        }

        /* TimerTask */

        public void run()
        {
            // Sends a heartbeat only when no message chunk has gone out for more than
            // heartbeatMillis. With 5000: a message at t=1000 and a tick at t=5000 give 4000, so
            // nothing is sent; at t=10000 the gap is 9000 and a one-byte zero chunk is written.
            // Heartbeats do not update the timestamp, so they repeat each tick until a message is
            // pushed.
            if (System.currentTimeMillis() - lastChunkTimestamp > heartbeatMillis)
            {
                try
                {
                    streamChunk(new byte[] {0}, stream, false);
                }
                catch (IOException e)
                {
                    if (Log.isWarn())
                    {
                        log.warn("Endpoint with id '" + getId() + "' is closing the streaming connection to " +
                                 "FlexClient with id '" + flexClient.getId() + "' due to an IO error.", e);
                    }
                    shutdownStream();
                }
            }
        }

        /* FlexSessionListener */

        public void sessionCreated(FlexSession flexSession)
        {
            // No-op - we're already started if the StreamHandler has been constructed.
        }

        /**
         * Closing with disconnectChannel true tells the client to disconnect before the connection
         * ends.
         */
        public void sessionDestroyed(FlexSession flexSession)
        {
            if (Log.isInfo())
            {
                log.info("Endpoint with id '" + getId() + "' is closing" +
                         " a streaming connection for the FlexClient with id '" + flexClient.getId() + "'" +
                         " since its associated session has been destroyed.");
            }
            close(true);
        }
        
        /**
         * Both the destroyed listener and the list entry are removed; null is ignored.
         */
        public void unregisterMessageClient(MessageClient messageClient)
        {
            if (messageClient != null)
            {
                messageClient.removeMessageClientDestroyedListener(this);
                messageClients.remove(messageClient);
            }
        }

        // Implementation

        private void shutdownStream()
        {
            // Used after IO errors: close() releases registrations, then shutdownImmediate drops
            // the connection; each step swallows its own exceptions so the second still runs.
            try
            {
                // Mark StreamHandler as closed and remove its registrations and associations.
                close();
            }
            catch (Exception ignore)
            {
                // Nothing we can do about this here.
            }

            try
            {
                protocolHandler.shutdownImmediate();
            }
            catch (Exception ignore)
            {
                // Nothing we can do about this here.
            }
        }

        /**
         * Writes one payload as a chunk nested inside an HTTP chunk: the outer hex length, CRLF,
         * the inner hex length, CRLF, the data, then two CRLFs. For 10 bytes the inner length is
         * "a" (1 byte) and the outer length is 1 + 4 + 10 = 15, written as "f". Null or empty
         * bytes write "0" and CRLF instead. Synchronized so pushes, heartbeats and close never
         * interleave their bytes.
         */
        private synchronized void streamChunk(byte[] bytes, OutputStream stream, boolean updateLastUseTimestamp) throws IOException
        {
            if (bytes != null && bytes.length > 0)
            {
                int innerDataLength = bytes.length;

                // Inner chunk.
                byte[] innerChunkLength = Integer.toHexString(innerDataLength).getBytes("ASCII");

                // Outer chunk.
                int outerLength = innerChunkLength.length + 2*BYTES_CRLF.length + innerDataLength;
                byte[] outerChunkLength = Integer.toHexString(outerLength).getBytes("ASCII");

                // Send outer chunk header.
                stream.write(outerChunkLength);
                stream.write(BYTES_CRLF);

                // Send streaming-specific inner chunk header.
                stream.write(innerChunkLength);
                stream.write(BYTES_CRLF);

                // Msg data.
                stream.write(bytes);

                // Chunk end.
                stream.write(BYTES_CRLF);
                stream.write(BYTES_CRLF);
            }
            else // Send 0 terminator.
            {
                stream.write(BYTE_ZERO);
                stream.write(BYTES_CRLF);
            }

            // Flushing each chunk sends it at once rather than when a buffer fills.
            stream.flush();
            if (updateLastUseTimestamp)
                updateLastUse();
        }

        private void updateLastUse()
        {
            lastChunkTimestamp = System.currentTimeMillis();
        }

        /**
         * Volatile because pushing threads write it and the timer thread reads it in run().
         */
        private volatile long lastChunkTimestamp;
        private final HttpResponse response;
        private final CopyOnWriteArrayList messageClients = new CopyOnWriteArrayList();
        private final OutputStream stream;
        private final FlexClient flexClient;
        private final FlexSession flexSession;
        private final HttpProtocolHandler protocolHandler;
        /**
         * Guarded by this; set in close() and read in the open path before scheduling.
         */
        private boolean closed;
        private final long heartbeatMillis;
        /**
         * A fresh id per handler: sent to the client in the open acknowledgement, used as the key
         * in currentStreamingRequests, and matched against close requests.
         */
        private final String streamId = UUIDUtils.createUUID(false);
    }

    /**
     * Map of stream id strings to <code>StreamHandler</code> instances
     * that tracks the currently open streaming connections for the <code>BaseStreamingNIOHTTPEndpoint</code>.
     */
    private ConcurrentHashMap currentStreamingRequests;

    /**
     * Time interval indicating the max amount of time the server allows between
     * sends over a streaming channel to a client before the client is sent a
     * heartbeat.
     */
    private long serverToClientHeartbeatMillis = DEFAULT_SERVER_TO_CLIENT_HEARTBEAT_MILLIS;

    public long getServerToClientHeartbeatMillis()
    {
        return serverToClientHeartbeatMillis;
    }

    /**
     * Sets the time interval indicating the max amount of time the server allows between
     * sends over a streaming channel to a client before the client is sent a
     * 1-byte zero heartbeat.
     *
     * @param value The allowable server send interval.
     */
    public void setServerToClientHeartbeatMillis(long value)
    {
        // Changing the interval while started is blocked; 0 disables heartbeats because only
        // positive periods are scheduled.
        if (isStarted())
            blockAssignmentWhileStarted("serverToClientHeartbeatMillis");
        if (value < 0)
            value = 0;
        serverToClientHeartbeatMillis = value;
    }

    /**
     * Returns the number of open streaming clients for the endpoint.
     *
     * @return The open streaming clients count.
     */
    public int getStreamingClientsCount()
    {
        // Counts handlers added by successful opens and not yet removed by close().
        return currentStreamingRequests.size();
    }

    /**
     * The Timer used to send heartbeat responses to streaming clients.
     */
    private Timer heartbeatTimer;

    /**
     * Configured from the endpoint properties in initialize and matched against each open
     * request's User-Agent header.
     */
    protected UserAgentManager userAgentManager = new UserAgentManager();
}
