/*
 * Extends the NIO HTTP endpoint so that a WebSocket upgrade request switches the socket to a
 * WebSocket protocol handler, while any other request is served as plain HTTP. Inbound frames are
 * wrapped in a fake HTTP request and run through a serialization and batch filter chain. Outbound
 * pushes are built as AMF action messages and passed to the AsyncMessageBroker. Every async
 * response then arrives at sendWebSocketResponse, which writes the serialized bytes to the
 * originating connection. start must run before sessions are created, because it finds or
 * registers the NIOWebSocketFlexSessionProvider that setupFlexSession and the connections use. The
 * nested context classes carry the connection and its binary flag, and either the raw inbound
 * chunk or the outbound AmfMessageContext.
 */
package flex.messaging.endpoints.websocket;

import flex.management.runtime.messaging.endpoints.websocket.WebSocketNIOEndpointControl;
import flex.messaging.AmfMessageContext;
import flex.messaging.AsyncMessageBroker;
import flex.messaging.FlexContext;
import flex.messaging.FlexSessionManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.BaseNIOHTTPEndpoint;
import flex.messaging.endpoints.HttpProtocolHandler;
import flex.messaging.endpoints.amf.AsyncAMFFilter;
import flex.messaging.endpoints.amf.AsyncBatchProcessFilter;
import flex.messaging.endpoints.amf.AsyncSerializationFilter;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.StandInHttpServletRequest;
import flex.messaging.log.Log;
import flex.messaging.socketserver.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class BaseWebSocketNIOHTTPEndpoint extends BaseNIOHTTPEndpoint
{
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        // An unset port of 0 is replaced by the default secure or plain WebSocket port, chosen by
        // isSecure(). This happens before super.initialize runs.
        if (port == 0)
        {
            port = isSecure() ? WebSocketConstants.DEFAULT_SECURE_WEBSOCKET_PORT : WebSocketConstants.DEFAULT_WEBSOCKET_PORT;
            if (Log.isInfo())
                log.info("Assigning a default WebSocket port value of " + port +
                        " to endpoint '" + getId() + "'."); 
        }
            
        super.initialize(id, properties);
        
        // The property defaults to false when it is absent from the configuration.
        getProtocolSettings().setSupportWebSocketHixie76Protocol(properties.getPropertyAsBoolean("support-websocket-hixie76-protocol", false));
        if (Log.isDebug())
            log.debug("Endpoint '" + getId() + "' will use '" + "support-websocket-hixie76-protocol" + "' with value '"
                    + getProtocolSettings().getSupportWebSocketHixie76Protocol() + "'.");
    }
    
    /**
     * Every async response on this endpoint is routed to the WebSocket writer. The cast requires
     * the context to be an AsyncWebSocketActionContext.
     */
    @Override
    public void sendHttpResponse(AsyncActionContext context)
    {
        sendWebSocketResponse((AsyncWebSocketActionContext)context);
    }
    
    @Override
    public void start()
    {
        // Repeated calls return here, so the provider lookup runs once per start.
        if (isStarted())
            return;

        super.start();
        
        FlexSessionManager sessionManager = getMessageBroker().getFlexSessionManager();
        // The provider is looked up by session class on the broker's session manager. An endpoint
        // finding none registers a new one, and any endpoint starting later on the same broker
        // reuses it.
        this.nioWebSocketFlexsessionProvider =
            (NIOWebSocketFlexSessionProvider)sessionManager.getFlexSessionProvider(NIOWebSocketFlexSession.class);
        if (nioWebSocketFlexsessionProvider == null)
        {
            // Register a provider for WebSocket sessions.
            nioWebSocketFlexsessionProvider = new NIOWebSocketFlexSessionProvider();
            sessionManager.registerFlexSessionProvider(NIOWebSocketFlexSession.class, nioWebSocketFlexsessionProvider);
        }
    }
    
    /**
     * The chain is built in this order: serialization first, then batch processing.
     */
    @Override
    protected AsyncAMFFilter createAsyncFilterChain()
    {
        // Only serialization and batch processing filters are used.
        return AsyncAMFFilter.buildChain(new AsyncAMFFilter[]{
                new AsyncSerializationFilter(this, getLogCategory(), getTypeMarshaller()),
                new AsyncBatchProcessFilter(this)});
    }
    
    @Override
    protected abstract String getLogCategory();
    
    @Override
    protected String getSecureProtocolScheme()
    {
        return "wss";
    }
    
    @Override
    protected String getInsecureProtocolScheme()
    {
        return "ws";
    }
    
    /**
     * WebSocket clients have no polling path here; any poll throws UnsupportedOperationException.
     */
    @Override
    protected void handleAsyncNIOPoll(AmfMessageContext amfMessageContext)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected void internalServiceHttpRequest(HttpRequest request, HttpProtocolHandler handler) throws IOException
    {
        // An upgrade request hands the underlying socket connection to a WebSocket handler. Every
        // other request is served as normal HTTP by the superclass.
        if (request.isWebSocket())
        {
            // Take over the connection from the protocol handler
            // and upgrade the connection to web socket.
            upgradeToWebSocket(request, handler.getConnection());
        }
        else
            super.internalServiceHttpRequest(request, handler);
    }
    
    protected void receiveWebSocketChunk(AsyncInboundWebSocketActionContext webSocketActionContext)
    {
        initializeFilterChain();
        
        webSocketActionContext.setRecordMessageSizes(isRecordMessageSizes());
        webSocketActionContext.setRecordMessageTimes(isRecordMessageTimes());
        
        // Construct a fake HTTP request carrying the frame for the HTTP based filters.
        HttpRequest fakeRequest = new HttpRequest(0L,null,null);
        fakeRequest.setBody(webSocketActionContext.getWebSocketChunk());
        fakeRequest.addHeader("Content-Type","text/plain");
        StandInHttpServletRequest fakeServletRequest = new StandInHttpServletRequest(fakeRequest);
        
        FlexContext.setThreadLocalHttpRequest(fakeServletRequest);
        // Each frame gets its own clone of the endpoint's serialization context as the thread's
        // context.
        SerializationContext.setSerializationContext((SerializationContext)serializationContext.clone());
        try
        {
            filterChain.in(webSocketActionContext);
        }
        catch (IOException e)
        {
            BaseWebSocketConnection connection = webSocketActionContext.getWebSocketConnection();
            if (Log.isError())
                log.error("BaseWebSocketNIOHTTPEndpoint '" + id + "' hit an unhandled exception servicing a" +
                        " WebSocket frame." + " Closing the connection '" + connection.getId() + "'", e);
            connection.close(true);
        }
    }
    
    /**
     * Called from BaseWebSocketConnection.send with a context that already holds the reply
     * message. It marks the context as a single pushed message and gives it an empty ActionMessage
     * with one body to receive the reply. The broker's out call then sends it through the filters
     * and response path.
     */
    protected void sendWebSocketChunk(AsyncOutboundWebSocketActionContext webSocketActionContext)
    {
        webSocketActionContext.setRecordMessageSizes(isRecordMessageSizes());
        webSocketActionContext.setRecordMessageTimes(isRecordMessageTimes());
        webSocketActionContext.isDebug = Log.isDebug();
        webSocketActionContext.isPush = true;
        webSocketActionContext.setMessageCount(1);
        // Create the response action message.
        ActionMessage responseMessage = new ActionMessage();
        MessageBody amfMessage = new MessageBody();
        responseMessage.addBody(amfMessage);
        webSocketActionContext.setResponseMessage(responseMessage);
        
        // Complete the message context setup.
        AmfMessageContext messageContext = webSocketActionContext.getAmfMessageContext();
        
        messageContext.setEndpoint(this);
        messageContext.setResponseMessageBody(webSocketActionContext.getResponseMessageBody());
        
        // Pass the message out through the broker.
        ((AsyncMessageBroker)getMessageBroker()).out(messageContext);
        // The push counter only moves on a managed endpoint, after the broker call returns.
        if (isManaged())
            ((WebSocketNIOEndpointControl)getControl()).incrementPushCount();
    }
    
    /**
     * The end of both the inbound and outbound paths, reached through sendHttpResponse. A status
     * other than 2 writes the buffered response bytes to the connection, and an empty buffer sends
     * nothing. A status of 2 only logs an error.
     */
    protected void sendWebSocketResponse(AsyncWebSocketActionContext webSocketActionContext)
    {
        if(isManaged())
        {
            // add to bytes deserialized
            controller.addToBytesDeserialized(webSocketActionContext.getDeserializedBytes());
            // add to bytes serialized
            controller.addToBytesSerialized(webSocketActionContext.getSerializedBytes());
        }
        
        //if we can handle the response as an AMFResponse object
        if (webSocketActionContext.getStatus() != 2)
        {
            ByteArrayOutputStream outBuffer = webSocketActionContext.getResponseOutput();
            int contentLength = outBuffer.size();
            if (contentLength > 0)
               webSocketActionContext.getWebSocketConnection().sendChunk(outBuffer.toByteArray());
        }
        else if (Log.isError())
            log.error("BaseWebSocketNIOHTTPEndpoint '" + id +  "' cannot send a non-AMF response.");
    }
    
    @Override
    protected void setupFlexSession(HttpRequest request, HttpProtocolHandler handler)
    {
        // Ignores the request and always creates a new session with no preset id, then sets it as
        // the thread-local session.
        NIOWebSocketFlexSession session = nioWebSocketFlexsessionProvider.createSession(null);
        FlexContext.setThreadLocalSession(session);
    }
    
    protected void upgradeToWebSocket(HttpRequest request, Connection connection)
    {
        BaseWebSocketProtocolHandler protocolHandler =
            WebSocketProtocolHandlerFactory.getProtocolHandler(getMessageBroker(),getProtocolSettings(),connection,request);
        // The new handler is installed on the connection before the handshake, so all later reads,
        // writes and close callbacks on that socket go to it.
        connection.setProtocolHandler(protocolHandler);
        protocolHandler.handleWebSocketHandshake(this, request);
    }

    /*
     * protected to allow for extension by other Nio WebSocket endpoints.
     */    
    protected NIOWebSocketFlexSessionProvider nioWebSocketFlexsessionProvider;

    /**
     * Lets sendWebSocketResponse find the connection that a reply must be written to.
     */
    public static abstract class AsyncWebSocketActionContext extends AsyncActionContext
    {
        private static final long serialVersionUID = 3205829099453172029L;
        
        public AsyncWebSocketActionContext(BaseWebSocketConnection webSocketConnection)
        {
            this.webSocketConnection = webSocketConnection;
        }
        
        public BaseWebSocketConnection getWebSocketConnection()
        {
            return webSocketConnection;
        }
        
        public boolean getSupportsBinaryCommunication()
        {
            return supportsBinaryCommunication;
        }
        
        public void setSupportsBinaryCommunication(boolean value)
        {
            this.supportsBinaryCommunication = value;
        }
        
        private final BaseWebSocketConnection webSocketConnection;
        /**
         * Stays false until the connection copies its own flag in through the setter.
         */
        private boolean supportsBinaryCommunication;
    }
    
    /**
     * Carries one raw inbound chunk, which receiveWebSocketChunk places in the fake request body.
     */
    public static class AsyncInboundWebSocketActionContext extends AsyncWebSocketActionContext
    {
        private static final long serialVersionUID = -857253458564499522L;
        
        public AsyncInboundWebSocketActionContext(BaseWebSocketConnection webSocketConnection, byte[] webSocketChunk)
        {
            super(webSocketConnection);
            this.webSocketChunk = webSocketChunk;
        }
        
        public byte[] getWebSocketChunk()
        {
            return webSocketChunk;
        }
        
        private final byte[] webSocketChunk;

    }
    
    /**
     * Carries the AmfMessageContext whose reply message was set by BaseWebSocketConnection.send.
     */
    public static class AsyncOutboundWebSocketActionContext extends AsyncWebSocketActionContext
    {
        private static final long serialVersionUID = -1720981105752403087L;
        
        public AsyncOutboundWebSocketActionContext(BaseWebSocketConnection webSocketConnection, AmfMessageContext amfMessageContext)
        {
            super(webSocketConnection);
            this.amfMessageContext = amfMessageContext;
        }
        
        public AmfMessageContext getAmfMessageContext()
        {
            return amfMessageContext;
        }
        
        private final AmfMessageContext amfMessageContext;

    }

}
