package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.RTMPEndpointControl;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.MessageBroker;
import flex.messaging.MessageContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.rtmp.ClientInfo;
import flex.messaging.endpoints.rtmp.RTMPFlexSession;
import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.SerializationException;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.tcchunk.ChunkCommon;
import flex.messaging.io.tcchunk.TCChunkFlowControlListener;
import flex.messaging.io.tcchunk.TCChunkInputStream;
import flex.messaging.io.tcchunk.TCChunkOutputStream;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCMessageQueue;
import flex.messaging.io.tcchunk.TCMessageTooLargeException;
import flex.messaging.log.Log;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceInfo;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.messages.SmallMessage;
import flex.messaging.socketserver.Connection;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.UUIDUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * This class represents a client RTMP connection and performs all message processing
 * including decoding, routing and encoding.  Subclasses customize the logic to suit
 * particular requirements.
 * 
 */
public abstract class RTMPConnection extends TimeoutAbstractObject implements TCChunkFlowControlListener, FlexSessionListener
{
    // Connection states.
    /** The connection is open and can be used to send and receive messages. */
    public static final int STATE_OPEN = 0;
	/** The connection is being closed. */
    public static final int STATE_CLOSING = 1;
	/** The connection is closed. */
    public static final int STATE_CLOSED = 2;
    
    /** Key in the message headers Map that holds the RTMP session id. */
	protected static final String RTMP_SESSION_ID_HEADER = "DSrtmpId";
	
	/**
	 * Passed to SerializationException.setMessage when an incoming request cannot be deserialized;
	 * ERRMSG_RESPONSE is used when a reply cannot be serialized.
	 */
	private static final int ERRMSG_REQUEST = 10307;	
	private static final int ERRMSG_RESPONSE = 10308;	
	private static final int MAX_TC_MESSAGE_QUEUE_SIZE = 10000; // Hard limit on message queue size.
	
	/**
	 * AMF encoding flag; set to 0 once the client requests AMF3 object encoding.
	 */
	protected byte amfVersion = -1;
	protected final MessageBroker broker;
	protected final RTMPEndpoint endpoint;
	/**
	 * Volatile because send and doRead read session without taking this object's lock.
	 */
	protected volatile RTMPFlexSession session;
	/** The chunk input stream used by the connection to read chunked data from the Flash 
	 *  client. */
	protected TCChunkInputStream tcChunkInputStream;
	/** The chunk output stream used by the connection to write chunked data to the Flash client. */
	protected TCChunkOutputStream tcChunkOutputStream;
	protected ClientInfo clientInfo;
	protected String id;
	/**
	 * Volatile because it is checked without a lock in send, doRead and sessionDestroyed.
	 */
	protected volatile int state;
    protected TCMessageQueue tcMessageQueue;// outbound message queue
    
    /**
     * Construct a new <code>RTMPConnection</code>.
     */
	public RTMPConnection(RTMPEndpoint endpoint)
	{
        broker = endpoint.getMessageBroker();
		this.endpoint = endpoint;
		
		// setup the rx path
		tcChunkInputStream = new TCChunkInputStream();
		// This connection is registered for both callback roles on the input stream and on its ack
		// context.
		tcChunkInputStream.setCallbacks(this, this);
		tcChunkInputStream.getAckContext().setCallbacks(this, this);
		
		// setup the tx path
		tcChunkOutputStream = new TCChunkOutputStream();
		// setMaxChunkSize is called only when the configured size differs from 128, so a
		// configured 128 leaves the output stream's own setting in place.
		if (endpoint.getRTMPMaxChunkSize() != ChunkCommon.DEFAULT_CHUNK_SIZE)
		{
		    tcChunkOutputStream.setMaxChunkSize(endpoint.getRTMPMaxChunkSize());
		}
		tcMessageQueue = new TCMessageQueue(tcChunkOutputStream);
		// The queue starts unblocked and enabled, so the first replies, such as the connect
		// result, can be written without further setup.
		tcMessageQueue.setBlocked(false);
		tcMessageQueue.setEnabled(true);
		
		// client requests connect to initiate connection
		state = STATE_OPEN;
	}
	
	/**
	 * Returns client information for this connection.
	 * 
	 * @return Client information.
	 */
	public ClientInfo getClientInfo()
	{
		// Created on first use; setClientInfo and the connect handling all fill this same
		// instance.
		if (clientInfo == null)
		{
			clientInfo = new ClientInfo();
		}
		return clientInfo;
	}
	
	protected void setClientInfo(Connection connection)
	{
		// A null connection leaves the client info untouched. An unresolved address records a null
		// IP, while the secure flag is still set.
		if (connection == null)
			return;

		InetSocketAddress address = (InetSocketAddress)connection.getRemoteSocketAddress();
		if (address != null)
		{
			InetAddress inet = address.getAddress();
			getClientInfo().setIp(inet != null ? inet.getHostAddress() : null);
		}

		getClientInfo().setSecure(connection.isSecure());
	}

	/**
	 * Retrieves the id of this connection.
	 * 
	 * @return Connection's id.
	 */
	public String getId()
	{
		return id;
	}
    
	/**
	 * Retrieves the state of this connection.
	 * 
	 * @return state of the connection.
	 */
	int getState()
	{
	    return state;
	}

	/**
	 * Returns the queue of outbound messages.
	 */
	public TCMessageQueue getTCMessageQueue()
	{
		return tcMessageQueue;
	}
	
	/**
	 * Closes this connection.
	 */
	public void close()
	{
	    close(false); // No disconnect status is sent by default.
	}
	
	/**
	 * Closes this connection.
	 * @param disconnectChannel whether the client is sent a disconnect status first.
	 */
	public abstract void close(boolean disconnectChannel);
	
	/**
	 * Closes this connection.
	 * @param disconnectChannel whether the client is sent a disconnect status first.
	 * @param allowReconnect whether that status lets the client reconnect.
	 */
	public abstract void close(boolean disconnectChannel, boolean allowReconnect);	
	
    /**
     * Show 'write' interest when the output stream is not stalled or waiting
     * and either the message queue has messages or the chunk stream has pending
     * chunks to write to the client.
     * 
     * @return true if the connection has data or messages to write
     */
    public boolean needsWrite()
    {
      // While the output stream is stalled or waiting for the client, no write interest is shown,
      // even if messages are queued.
      return (!tcChunkOutputStream.outputStalled() && !tcChunkOutputStream.waitingForClient()
          && (tcMessageQueue.size() > 0 || tcChunkOutputStream.pendingData()));
    }
    
    /**
     * Callback for acknowledgements from the chunk streams.
     */
	public abstract void onAck(Object context, int event, Object arg1, Object arg2);

	/**
	 * Sends a Flex message to the client.
	 * 
	 * @param message An instance of Flex <code>Message</code>.
	 */
	public void send(Message message)
	{
	    // Messages sent to a closing or closed connection are dropped silently.
	    if (state != STATE_OPEN)
            return;
	    
		boolean mpiEnabled = false;
		// The incoming info is cloned into the MPIP slot and the MPII slot is cleared, so the
		// pushed message carries the clone, not the incoming info. A failure here is only logged,
		// and the push goes on with MPI enabled.
		MessagePerformanceInfo mpiorig = MessagePerformanceUtils.getMPII(message);
		MessagePerformanceInfo mpip = null;
		if (mpiorig != null) {
			mpip = (MessagePerformanceInfo)mpiorig.clone();
			mpiEnabled = true;
			try {
				MessagePerformanceUtils.setMPIP(message, mpip);
				MessagePerformanceUtils.setMPII(message, null);
			} catch (Exception ex) {
				if (Log.isWarn()) {
                    Log.getLogger("Endpoint.FlexSession").warn("MPI problem in RTMP push: " + ex.toString());
                }
			}
		}
		
		long serializationOverhead = 0;
		MessagePerformanceInfo mpio = null;
		if (mpiEnabled) {
			mpio = new MessagePerformanceInfo();
			if (mpip.recordMessageTimes) {
				mpio.sendTime = System.currentTimeMillis();
				mpio.infoType = "OUT";
				// Holds a start timestamp until it is turned into an elapsed time after the first
				// serialization.
				serializationOverhead = System.currentTimeMillis();
			}
			mpio.pushedFlag = true;
			MessagePerformanceUtils.setMPIO(message, mpio);
		}
		
		endpoint.setThreadLocals();
		try
		{
            // Build the ActionContext from the connection.
            ActionContext context = buildActionContext();
			// Small-message substitution applies only to non-legacy contexts at version 3 or
			// above, which needs amfVersion 0. If getSmallMessage returns null, the full message
			// is sent.
			if (session != null && session.useSmallMessages() && !context.isLegacy() &&
				(context.getVersion() >= 3) && (message instanceof SmallMessage))
			{
				Message smallMessage = ((SmallMessage)message).getSmallMessage();
				if (smallMessage != null)
				{
					message = smallMessage;
				}
			}

			TCCommand command = new TCCommand();
			command.setMethodName("receive");
			command.setUserArg(message);
			context.isPush = true;
			TCMessage binaryMessage = command.getCommandResponse(context);
			// perform the serialization twice if we're supporting MPI
			// repeat the serialization and get the new size
			if (mpiEnabled && mpip.recordMessageSizes) {
				try {
					mpio.messageSize = binaryMessage.getMsgLen();
					if (mpip.recordMessageTimes) {
						serializationOverhead = System.currentTimeMillis() - serializationOverhead;
						mpip.addToOverhead(serializationOverhead);
						mpiorig.addToOverhead(serializationOverhead);
						mpio.sendTime = System.currentTimeMillis();
					}
					command = new TCCommand();
					command.setMethodName("receive");
					command.setUserArg(message);
					context = buildActionContext();
					context.isPush = true;
					binaryMessage = command.getCommandResponse(context);
				} catch (Exception ex) {
					if (Log.isError()) {
						Log.getLogger("Endpoint.FlexSession").error("MPI exception: " + ex.toString());
					}
				}
		}
		send(binaryMessage);
		// Counted once the message is handed to the queue, even if the queue was flushed for
		// exceeding its limit.
		if (endpoint.isManaged())
			((RTMPEndpointControl)endpoint.getControl()).incrementPushCount();
		}
		finally
		{
		    // Cleared even when serialization throws, so the thread locals do not leak to the next
		    // task on this thread.
		    endpoint.clearThreadLocals();
		}
	}

	/**
	 * Sends a <code>TCMessage</code> to the client.
	 * 
	 * @param message a <code>TCMessage</code> to send to the client.
	 */
	public void send(TCMessage message)
	{
	    // Once the queue holds more than MAX_TC_MESSAGE_QUEUE_SIZE entries, the whole backlog is
	    // discarded and the message passed in is not queued either. Because the test is '>', a
	    // queue at exactly 10000 still accepts one more, reaching 10001, and the next send clears
	    // it.
	    if (tcMessageQueue.size() > MAX_TC_MESSAGE_QUEUE_SIZE)
	    {
	        tcMessageQueue.clear();
            Log.getLogger("Endpoint.RTMP").error("Max TCMessageQueue size limit of " + MAX_TC_MESSAGE_QUEUE_SIZE + " has been reached possibly due to a faulty client. " +
                    "Flushing the queue to avoid out of memory.");
	    }
	    else
	    {
	        tcMessageQueue.queueMessage(message);
	    }
	}
    
    /**
     * Nothing to do.
     */
    public void sessionCreated(FlexSession session)
    {
    }
    
    /**
     * When the session that is servicing this connection is destroyed while it is the
     * thread-local session, a replacement session with the same id is created for this
     * connection and set as the thread-local session.
     * 
     * @param destroyedSession the destroyed session
     */
    public synchronized void sessionDestroyed(FlexSession destroyedSession)
    {
        // The listener is removed before the state check, so a closing or closed connection also
        // stops receiving further callbacks.
        destroyedSession.removeSessionDestroyedListener(this);
        // Don't interfere with client closing or recovering a disconnect.
		if (state != STATE_OPEN)
            return;
        
        // A replacement is created only when the destroyed session is the current thread-local
        // one. Otherwise the session field is left unchanged.
        boolean resetThreadLocalSession = FlexContext.getFlexSession() == destroyedSession;
            
        if (resetThreadLocalSession)
        {
            session = createRTMPFlexSession(destroyedSession.getId());
            FlexContext.setThreadLocalSession(session);
        }
    }
	
	/**
	 * {@inheritDoc}
	 * @exclude
	 */
	@Override
	public void timeout()
	{
		endpoint.setThreadLocals();
		try
		{
		    TCCommand command = new TCCommand();
		    command.setMethodName("onstatus");
		    command.setInfoObj("status", "NetConnection.Connect.Closed", "Connection Timed Out");

		    // Build the ActionContext from the connection.
		    ActionContext context = buildActionContext();
		    // Only notifies the client; the connection is not closed here.
		    send(command.getCommandResponse(context));
		}
		finally
		{
		    endpoint.clearThreadLocals();
		}
	}

	/**
	 * Accepts the connection.
	 */
	protected void accept(String flexClientId, boolean needsConfig)
	{
       	TCCommand response = new TCCommand();
        // Trx id 1 matches the client's connect call, which in() recognises by the same id.
        response.setTrxID(1);
		response.setMethodName("_result");
	    response.setInfoObj("status", "NetConnection.Connect.Success", "Connection succeeded.");
	    // Build the ActionContext from the connection
    	ActionContext context = buildActionContext();
        response.setInfoProperty("objectEncoding", new Double(context.getVersion()));
		if (needsConfig)
            {
			ConfigMap serverConfig = broker.describeServices(endpoint);
			// An empty service configuration is left out of the reply.
			if (serverConfig.size() > 0)
			{
				response.setInfoProperty("serverConfig", serverConfig);
		    	} 
		    }
		
		if (flexClientId != null)
		{
		    response.setInfoProperty("id", flexClientId);
		}
		
		// Return the server's messaging version.
		double msgVersion = endpoint.getMessagingVersion();
		// A messaging version of zero or less is left out of the reply.
		if (msgVersion > 0.0)
		    response.setInfoProperty("DSMessagingVersion", new Double(msgVersion));
        
        // Set the RTMP session id in the Flex session to a response property.
        // This is used by the client to cache sessions across client disconnects.
        if (session != null)
            response.setInfoProperty(RTMP_SESSION_ID_HEADER, session.getId());
            
        // Must follow the objectEncoding property, which reads the version first. For example, a
        // client that asked for encoding 3 is told 3.0 while the reply itself is written as AMF0.
        context.setVersion(0); // The connect response is always encoded as AMF0.
        send(response.getCommandResponse(context));
	}
	
	protected RTMPFlexSession createRTMPFlexSession(String sessionId)
	{
        RTMPFlexSession rtmpSession = endpoint.sessionProvider.createSession(this, endpoint, sessionId);
        // Registered so that sessionDestroyed can replace the session while the connection is
        // open.
        rtmpSession.addSessionDestroyedListener(this);
        return rtmpSession;
    }
	
	protected ActionContext buildActionContext()
	{
	    ActionContext context = new ActionContext();
	    // amfVersion is 0 only after extractConnectCmdData saw objectEncoding 3. Any other value
	    // leaves the context at its own default version.
	    if (amfVersion == 0)
            context.setVersion(3); // Client requested AMF3 object encoding.
	    context.isDebug = Log.isDebug();
	    return context;
	}
	
	/**
	 * Associates the existing session, if any, with this connection.
	 */
	protected void resetSessionConnection()
	{
	    if (session != null)
            session.setConnection(this);
	}

	/**
	 * Sends a message to client that the connection is closed.
	 */
	protected void sendDisconnect(boolean allowReconnect)
	{
		endpoint.setThreadLocals();
		try
		{
		    TCCommand command = new TCCommand();
		    command.setMethodName("onstatus");
		    StringBuilder msg = new StringBuilder("Connection ");
		    if (!allowReconnect)
		        msg.append("Force ");
		    msg.append("Closed");
		    command.setInfoObj("status", "NetConnection.Connect.Closed", msg.toString());
		    // Build the ActionContext from the connection
		    ActionContext context = buildActionContext();
		    send(command.getCommandResponse(context));
		}
		finally
		{
		    endpoint.clearThreadLocals();
		}
	}

    protected void doRead(ByteBuffer input)
    {
        // Don't process input if we're not open.
        if (state != STATE_OPEN)
            return;

        // Set before any message is serviced, so routing sees the broker and session. They are
        // cleared in the finally block even if servicing throws.
        FlexContext.setThreadLocalMessageBroker(broker);
        FlexContext.setThreadLocalSession(session);
        FlexContext.setMessageFromPeer(false);
        endpoint.setThreadLocals();
        try
        {
            TCMessage tcMessage;
            // readMessage returns null once no complete message is left in the input.
            boolean[] pbBytesRemaining = { true };
            while ((tcMessage = tcChunkInputStream.readMessage(pbBytesRemaining, input)) != null)
            {
                if (Log.isDebug())
				    Log.getLogger("Endpoint.RTMP").debug(Thread.currentThread() + " received message " + tcMessage);
                serviceTCMessage(tcMessage);
            }

            // Acknowledge the bytes read.
            tcChunkInputStream.triggerAck();
        }
        catch (TCMessageTooLargeException tcmtle)
        {
            handleTCMessageTooLargeException(tcmtle);
        }
        finally
        {
            endpoint.clearThreadLocals();
            FlexContext.clearThreadLocalObjects();
        }
    }
    
    protected void doWrite(ByteBuffer output)
    {
        boolean[] didWrite = {true};
        while (output.hasRemaining())
        {
            // Stops when the buffer is full or writeMessage reports that nothing was written.
            tcChunkOutputStream.writeMessage(didWrite, output);
            if (!didWrite[0])
                break;
        }
    }
    
    /**
     * Called only for a command named "close" with trx id 0.
     */
    protected abstract boolean handleClose(TCCommand tcCommand);

	/**
	 * Handles an incoming connect command.
	 */
	protected void handleConnectIn(TCCommand tcCommand)
	{
		// Extract information specific to the connect command
		extractConnectCmdData(tcCommand);

		FlexClient flexClient = null;
		boolean needsConfig = false;
		// A connect with no arguments creates no session and no flex client. It is accepted with a
		// null flex client id and needsConfig false.
		if (tcCommand.getNumArgs() > 0)
        {
			// Argument 0 must be a Boolean, or the cast throws.
			needsConfig = ((Boolean)tcCommand.getArg(0)).booleanValue();

			CommandMessage message = null;
			Number clientVersion = null;
            // A CommandMessage in argument 3 takes precedence; the credentials in argument 2 are
            // only read when it is absent.
            if (tcCommand.getNumArgs() > 3  && tcCommand.getArg(3) instanceof CommandMessage)
            {
                // arg3 is the command message object
				message = (CommandMessage)tcCommand.getArg(3);
				clientVersion = (Number)message.getHeader("DSMessagingVersion");
				getClientInfo().setConnectMessage(message);
			}
            else if (tcCommand.getNumArgs() > 2)
            {
                // arg2 holds the credentials for a login command
                String creds = (String)tcCommand.getArg(2);
                // Null or empty credentials produce no login message, so no session id header is
                // read and a new session is created.
                if (creds != null && creds.length() > 0)
                {
                    message = new CommandMessage();
                    message.setOperation(CommandMessage.LOGIN_OPERATION);
                    // The login command built from connect credentials has an empty destination.
                    message.setDestination("");
                    message.setBody(creds);
                }
			}			

            // See if we have an ID in the connect message. This id is used by the client to support
            // the client session reestablishment.
            String sessionId = null;
            boolean doLogin = false;
			if(message != null)
            {
                sessionId = (String)message.getHeader(RTMP_SESSION_ID_HEADER);

			    if (message.getOperation() == CommandMessage.LOGIN_OPERATION)
                    doLogin = true;
			}
            
			// try to find the Flex session for the session id we got from the client
            if (sessionId != null)
                session = endpoint.getRTMPFlexSession(sessionId);
			
            if (session != null)
            {
                resetSessionConnection();
            }
            else
            {
                session = createRTMPFlexSession(null);
            }

			// Stash the Flex session in the thread local.
			FlexContext.setThreadLocalSession(session);

			// Called even when no client version was sent, in which case clientVersion is null.
			endpoint.handleClientMessagingVersion(clientVersion);

			String flexClientId = (String)tcCommand.getArg(1);
			flexClient = endpoint.setupFlexClient(flexClientId);

            // A login connect returns without calling handleConnectOut. The reply comes back
            // through out(), and the trx id 1 stored in the context routes it to handleConnectOut
            // with the stashed flex client id and needsConfig.
            if (doLogin)
            {
                // Route the login command through the endpoint.
                RTMPMessageContext messageContext = new RTMPMessageContext();
                messageContext.setEndpoint(endpoint);
                messageContext.setFlexClientId(flexClient != null ? flexClient.getId() : null);
                messageContext.setNeedsConfig(needsConfig);
                messageContext.setRtmpConnectionId(id);
                messageContext.setRequestMessage(message);
                // Carries the connect's trx id so that out() recognises this as the connect reply.
                messageContext.setTrxID(tcCommand.getTrxID());

                messageContext.doIn(endpoint);
                return;
            }
		}

		handleConnectOut(flexClient != null ? flexClient.getId() : null, needsConfig);
	}

	private void extractConnectCmdData(TCCommand tcCommand)
	{
        Object cmdData = tcCommand.getCmdData();

		// The instanceof test already excludes null.
		if (cmdData != null && cmdData instanceof Map)
		{
			Map cmdDataMap = (Map)cmdData;

			    Object objectEncoding = cmdDataMap.get("objectEncoding");
			if (objectEncoding != null && objectEncoding instanceof Number)
			{
				    int encodingFormat = ((Number)objectEncoding).intValue();
				    // Only the value 3 switches the encoding; any other value leaves amfVersion as
				    // it was. intValue truncates, so 3.7 also counts as 3.
				    if (encodingFormat == 3)
					amfVersion = 0;
			    }

			getClientInfo().setConnectCommandMap(cmdDataMap);
		}
	}

	/**
	 * Completes the connect by accepting the connection.
	 */
	protected void handleConnectOut(String flexClientId, boolean needsConfig)
	{
		accept(flexClientId, needsConfig);
	}

	/**
	 * Handles an incoming command carrying a Flex message.
	 */
	protected void handleTCCommandIn(TCCommand tcCommand, TCMessage tcMessage)
	{
		// Extract the Flex message from the command
		Object o = tcCommand.getArg(0);

		// A null argument is dropped without any reply to the client.
		if (o == null)
            return;

		// need to create a MSG context... we're in an RTMP endpoint so create a RTMPMessageContext if possible
	    RTMPMessageContext messageContext = new RTMPMessageContext();
	    messageContext.setEndpoint(endpoint);
	    messageContext.setRtmpConnectionId(id);
	    messageContext.setTrxID(tcCommand.getTrxID());

		// A recoverable deserialization failure is answered at once with an error reply, and
		// routing is skipped. The cast relies on it being a MessageException.
		if (o instanceof RecoverableSerializationException)
		{
			MessageException mxe = (MessageException)o;
			messageContext.setReplyMessage(mxe.createErrorMessage());
            out(messageContext);
            return; 
		}

		Message inMessage = (Message)o;
		messageContext.setRequestMessage(inMessage);

		if (endpoint.isManaged())
			((RTMPEndpointControl)endpoint.getControl()).addToBytesDeserialized(tcMessage.getMsgLen());
		
		MessagePerformanceInfo mpi = getIncomingPerformanceInfo(tcMessage, inMessage);
		messageContext.setMPI(mpi);

		// in RTMP, we're probably going to want to target the client's FlexClient instances
		Object messageClientId = inMessage.getClientId();
		// The flex client is set up from the message's original client id, before any generated id
		// is assigned below.
		endpoint.setupFlexClient(inMessage);

		// Assign a client id unless one was provided or the message is a poll command.
		if (messageClientId == null && !(inMessage instanceof CommandMessage && ((CommandMessage)inMessage).getOperation() == CommandMessage.POLL_OPERATION))
		{
			// the Message.clientId is an Object, but AS does not know this so we need to set it here
			// in case the client looks at it
			messageClientId = UUIDUtils.createUUID();
			inMessage.setClientId(messageClientId);
		}

		messageContext.doIn(endpoint);
    }

	/**
	 * Serializes the reply of a processed message and sends it to the client.
	 */
	protected void handleTCCommandOut(RTMPMessageContext rtmpContext)
	{
		Message inMessage = rtmpContext.getRequestMessage();
		Message outMessage = rtmpContext.getReplyMessage();
		Object trxID = rtmpContext.getTrxID();
		MessagePerformanceInfo mpi = rtmpContext.getMPI();
		
        endpoint.setThreadLocals();

		copyIncomingPerformanceInfoToResponse(mpi, inMessage, outMessage);
		MessagePerformanceInfo mpio = getOutgoingPerformanceInfo(outMessage);
		
		// get the time and then do the serialization so we don't include
		// that in the overhead calculation
		long serializationOverhead = endpoint.isRecordMessageTimes()?System.currentTimeMillis():0;
		
		// Build the ActionContext from the connection
       	ActionContext context = buildActionContext();

		// Converted only for contexts at version 3 or above, which means the client asked for
		// encoding 3 at connect.
		if (session != null && session.useSmallMessages() && !context.isLegacy() &&
			(context.getVersion() >= 3))
		{
			outMessage = endpoint.convertToSmallMessage(outMessage);
		}

        TCCommand response = new TCCommand();
        response.setTrxID(trxID);
		if (outMessage instanceof ErrorMessage) {
		    response.setResponseFailure();
		} else {
			response.setResponseSuccess();
		}
        response.setUserArg(outMessage);
		TCMessage rMsg;
        try
		{
			rMsg = response.getCommandResponse(context);
		}
        catch (TCMessageTooLargeException tcmtle)
        {
            // Rethrown as is, so that serviceTCMessage can close the connection instead of
            // replying with an error message.
            throw tcmtle;
        }
		catch (MessageException mxe)
		{
			Log.getLogger("Endpoint.RTMP").error(mxe.getMessage() + StringUtils.NEWLINE + ExceptionUtil.toString(mxe));
	    	// The error reply keeps the request's trx id and, when known, its message id,
	    	// destination and client id, so the client can match it to the failed call.
	    	ErrorMessage err = mxe.createErrorMessage();
            // Associate the ErrorMessage with the inbound and outbound messages.
            if (inMessage != null)
            {
                err.setCorrelationId(inMessage.getMessageId());
                err.setDestination(inMessage.getDestination());
                err.setClientId(inMessage.getClientId());
            }
			outMessage = err;
			
			response = new TCCommand();
	        response.setTrxID(trxID);
			response.setResponseFailure();
	        response.setUserArg(outMessage);
			// This serialization of the error reply has no handler of its own, so a failure here
			// propagates to the caller.
			rMsg = response.getCommandResponse(context);
		}
        catch (Exception e)
		{
			Log.getLogger("Endpoint.RTMP").error(e.getMessage() + StringUtils.NEWLINE + ExceptionUtil.toString(e));
	    	SerializationException se = new SerializationException();
	    	se.setMessage(ERRMSG_RESPONSE);
	    	se.setRootCause(e);
	    	ErrorMessage err = se.createErrorMessage();
            // Associate the ErrorMessage with the inbound and outbound messages.
            if (inMessage != null)
            {
                err.setCorrelationId(inMessage.getMessageId());
                err.setDestination(inMessage.getDestination());
                err.setClientId(inMessage.getClientId());
            }
			outMessage = err;

			response = new TCCommand();
	        response.setTrxID(trxID);
			response.setResponseFailure();
	        response.setUserArg(outMessage);
			rMsg = response.getCommandResponse(context);
        }

		if (endpoint.isManaged())
			((RTMPEndpointControl)endpoint.getControl()).addToBytesSerialized(rMsg.getMsgLen());
		
		if (endpoint.isRecordMessageTimes())
		{
			if (Log.isDebug())
                Log.getLogger("Message.General").debug("RTMP message first serialization completed in  " + (System.currentTimeMillis()  - mpio.sendTime) + " ms");
		}
		// The second serialization only runs when sizes are recorded, and its result is discarded.
		// rMsg from the first serialization is what gets sent.
		addToOutgoingPerformanceInfo(rMsg, response, trxID, outMessage, context, mpio);
		
        // Add serialization overhead to response message info
        if (endpoint.isRecordMessageSizes() && endpoint.isRecordMessageTimes())
		{
            // The elapsed time runs from before the first serialization to after
            // addToOutgoingPerformanceInfo, so it also covers the second, timed serialization.
            serializationOverhead = System.currentTimeMillis() - serializationOverhead;
            mpio.addToOverhead(serializationOverhead);
        }
		
		send(rMsg);
    }
  
    /**
     * Sub-classes should invoke this method for any TCCommand messages that are not
     * handled within the specific subclasses so that they can be serviced by this base
     * connection class.
     */
    protected void in(TCMessage tcMessage, TCCommand tcCommand)
    {
        String strCommand = tcCommand.getMethodName();
        int primitiveTrxID = 0;
        // A null trx id is treated as 0. A non-Number value throws ClassCastException, and a
        // fractional one is truncated, so 1.0 counts as 1.
        if (tcCommand.getTrxID() != null)
            primitiveTrxID = ((Number)tcCommand.getTrxID()).intValue();
        
    	// Trx id 1 is the connect command. Trx id 0 with method "close", in any case, is a close,
    	// and the boolean that handleClose returns is not used. Everything else is treated as a
    	// Flex message.
    	if (primitiveTrxID == 1)
			handleConnectIn(tcCommand);
		else if (primitiveTrxID == 0 && strCommand != null && strCommand.equalsIgnoreCase("close"))
				handleClose(tcCommand);
        else
        {
			    handleTCCommandIn(tcCommand, tcMessage);
            }
        }

    /**
     * Sub-classes should invoke this method to return the msg context to this <code>RTMPConnection</code>.
     */
    protected void out(MessageContext messageContext)
    {
        RTMPMessageContext rtmpContext = (RTMPMessageContext)messageContext;
        
    	Object trxID = rtmpContext.getTrxID();
        // Uses the same trx id mapping as in(), so a reply to the connect (trx id 1) is answered
        // by handleConnectOut.
        int primitiveTrxID = trxID !=null?((Number)trxID).intValue():0;

    	if (primitiveTrxID == 1)
    	{
    		handleConnectOut(rtmpContext.getFlexClientId(), rtmpContext.getNeedsConfig());
    	}
        else
        {
    		handleTCCommandOut(rtmpContext);
		}
	}

	/**
	 * Services a received <code>TCMessage</code>.
	 * 
	 * @param tcMessage a <code>TCMessage</code> to service.
	 */
	protected void serviceTCMessage(TCMessage tcMessage)
	{
        // Only AMF command messages (types 20 and 17) are serviced; others are ignored.
        byte messageType = tcMessage.getMsgID();
        
    	if (messageType == TCMessage.TYPE_COMMAND || messageType == 17)
        {   
           	// Type the TCMessage as a TCCommand
            TCCommand tcCommand = new TCCommand(tcMessage);
        	
        	// Build the ActionContext from the connection
        	ActionContext context = buildActionContext();
        	try
        	{
        		tcCommand.readMessage(context);
			}
        	catch (TCMessageTooLargeException tcmtle)
    		{
    			handleTCMessageTooLargeException(tcmtle);
    			return;
    		}
      		catch (MessageException mxe)
    		{
    			Log.getLogger("Endpoint.RTMP").error("Deserialization failed for incoming data: " + mxe.getMessage()
    					+ StringUtils.NEWLINE + ExceptionUtil.toString(mxe));

    			// Sort of a bogus ErrorMessage but no way to associate it with failing inbound message yet.
    			ErrorMessage errMessage = mxe.createErrorMessage();
                
    			TCCommand response = new TCCommand();
    			// The trx id comes from the partly read command, so the failure reply can still be
    			// matched by the client.
    			response.setTrxID(tcCommand.getTrxID());
    			response.setResponseFailure();
    			response.setUserArg(errMessage);
    			send(response.getCommandResponse(context));
                return;
    		}
    		catch (Exception e)
    		{
    			Log.getLogger("Endpoint.RTMP").error("Deserialization failed for incoming data: "
    					+ e.getMessage() + StringUtils.NEWLINE + ExceptionUtil.toString(e));

    			SerializationException se = new SerializationException();
    			se.setMessage(ERRMSG_REQUEST);
    			se.setRootCause(e);
    			ErrorMessage outMessage = se.createErrorMessage();

    			TCCommand response = new TCCommand();
    			response.setTrxID(tcCommand.getTrxID());
    			response.setResponseFailure();
    			response.setUserArg(outMessage);
    			send(response.getCommandResponse(context));
                return;
    		}
                
        	if(Log.isDebug())
                Log.getLogger("Endpoint.RTMP").debug("Received command: " + tcCommand);
            
            boolean handled;
            try
            {
                handled = true;
        	    in(tcMessage,  tcCommand);
            }
            catch (TCMessageTooLargeException tcmtle)
            {
                handleTCMessageTooLargeException(tcmtle);
                return;
            }

        	if (!handled && Log.isDebug())
        	{
        	    StringBuilder toLog = new StringBuilder(80);
        	    toLog.append("Unhandled command message: method = ").append(tcCommand.getMethodName());
        	    toLog.append("; trxid = ").append(tcCommand.getTrxID());
        	    toLog.append("; cmdData = ").append(tcCommand.getCmdData());
        	    toLog.append("; numArgs = ").append(tcCommand.getNumArgs());
        	    for (int i = 0; i < tcCommand.getNumArgs(); i++)
        	    {
        	        toLog.append(StringUtils.NEWLINE).append("    arg[");
        	        toLog.append(i).append("] = ").append(tcCommand.getArg(i));
        	    }
        	    Log.getLogger("Endpoint.RTMP").debug(toLog.toString());
        	}
        }
	}
	
	/**
     * Used for collecting a second message size for outgoing performance info for greater accuracy.  Also contains logic used 
     * for getting proper overhead time to add.
     */
	public void addToOutgoingPerformanceInfo(TCMessage rMsg, TCCommand response, Object trxID, Object outMessage, ActionContext context, MessagePerformanceInfo mpio)
	{
        boolean recordTimes = endpoint.isRecordMessageTimes();
        boolean recordSizes = endpoint.isRecordMessageSizes();
		// Returns before touching mpio, so mpio may be null when sizes are not recorded.
		if (!recordSizes)
			return;
		try {
	        mpio.messageSize = rMsg.getMsgLen();
			// Restamped only when times are recorded, so the debug timing below measures only the
			// second serialization.
			mpio.sendTime = recordTimes?System.currentTimeMillis():mpio.sendTime;
            response = new TCCommand();
            response.setTrxID(trxID);
			if (outMessage instanceof ErrorMessage) {
                response.setResponseFailure();
            } else {
    			response.setResponseSuccess();
    		}
            response.setUserArg(outMessage);
		
			// serialize message again to time the second serialization
			response.getCommandResponse(context);
			if (recordTimes)
			{
				if (Log.isDebug())
                    Log.getLogger("Message.General").debug("RTMP message second serialization completed in  " + (System.currentTimeMillis()  - mpio.sendTime) + " ms");
			}
		} catch (Exception ex) {
            Log.getLogger("Endpoint.RTMP").debug("MPI exception: " + ex.toString());
		}
	}
	
	/**
     * Copies the incoming performance info to the outgoing message.
     */
    private void copyIncomingPerformanceInfoToResponse(MessagePerformanceInfo mpi, Message inMessage, Object outMessage)
    {
        // mpi is non-null only when getIncomingPerformanceInfo read the message's incoming info
        // without error.
        if ((endpoint.isRecordMessageTimes() || endpoint.isRecordMessageSizes()) && mpi != null)
        {
			try {
				MessagePerformanceInfo mpiin = MessagePerformanceUtils.getMPII(inMessage);
				// The response gets a clone, so later changes to the response's info do not alter
				// the request's.
				MessagePerformanceUtils.setMPII((Message)outMessage, (MessagePerformanceInfo)mpiin.clone());
				//now let's propagate it to the batched messages as well if there are any
				MessagePerformanceUtils.propogateMPIDownBatch(inMessage);
            } catch (Exception ex) {
				if (Log.isError()) {
                    Log.getLogger("Endpoint.RTMP").error("MPI is enabled but could not pass it from incoming message to outgoing message: " + ex.toString());
                }
			}
        }
    }

    private void handleTCMessageTooLargeException(TCMessageTooLargeException tcmtle)
    {
        if (Log.isWarn())
        {
            StringBuilder toLog = new StringBuilder(100);
            toLog.append("RTMP imposes a 10MB size limit on individual messages transferred over a connection. An ");

            if (tcmtle.isInboundMessage())
                toLog.append("inbound");
            else
                toLog.append("outbound");

            toLog.append(" message with a size of ").append(tcmtle.getSize());
            toLog.append(" bytes is too large and the connection will be closed.");
            Log.getLogger("Endpoint.RTMP").warn(toLog.toString());
        }
        // Closes without allowing reconnect.
        close();
    }
    
    /**
     * Initializes the incoming performance info of a message from the endpoint's performance settings.
     */
    private MessagePerformanceInfo getIncomingPerformanceInfo(TCMessage tcMessage, Message inMessage)
    {
        boolean recordTimes = endpoint.isRecordMessageTimes();
        boolean recordSizes = endpoint.isRecordMessageSizes();

        MessagePerformanceInfo mpi = null;
        if (recordTimes || recordSizes)
        {
            // Stamped before the incoming info is read, so the receive time excludes that work.
            long receivedTime = recordTimes ? System.currentTimeMillis() : 0;
            try
            {
                mpi = MessagePerformanceUtils.getMPII(inMessage);
                mpi.recordMessageSizes = recordSizes;
                mpi.recordMessageTimes = recordTimes;
                mpi.receiveTime = recordTimes ? receivedTime : mpi.receiveTime;
                mpi.messageSize = recordSizes ? tcMessage.getMsgLen() : mpi.messageSize;
            }
            catch (Exception e)
            {
                // Any failure leaves mpi null, and the message is still routed, just without
                // performance info.
                mpi = null;
                if (Log.isError())
                    Log.getLogger("Endpoint.RTMP").error("MPI is enabled but could not get message performance information for incoming MPI instance from client message.  The client might have created a new channel not configured to send message performance after declaring a different destination which does.  The client channel should either be configured to add MPI properties, or a server destion which has the same MPI properties as the client channel should be used.");
            }
        }

        return mpi;
    }

    /**
     * Utility method which initializes the MPIO for a message based on performance settings in the <code>RTMPEndpoint</code>.
     * 
     * @param outMessage Outbound message.
     * @return MPIO instance or <code>null</code> if performance times or sizes are not configured to be recorded.
     */
    private MessagePerformanceInfo getOutgoingPerformanceInfo(Object outMessage)
    {
        boolean recordTimes = endpoint.isRecordMessageTimes();
        boolean recordSizes = endpoint.isRecordMessageSizes();
        if (!recordTimes && !recordSizes)
            return null;

        MessagePerformanceInfo mpio = new MessagePerformanceInfo();
        // A non-Message outbound object still gets an MPIO returned, but it is not attached to
        // anything.
        if (outMessage instanceof Message)
        {
            MessagePerformanceUtils.setMPIO((Message)outMessage, mpio);
        }
        if (recordTimes)
        {
            mpio.infoType = "OUT";
            mpio.sendTime = System.currentTimeMillis();
        }
        return mpio;
    }
}
