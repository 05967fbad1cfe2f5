/*
 * Serves Flex messaging over HTTP on the endpoint's own socket server instead of through servlets.
 * serviceHttpRequest binds each request to a session, found by cookie or by a ";name=" token in
 * the URI or newly created, then wraps it in an AsyncHttpActionContext and sends it through a
 * filter chain that is built once, on first use. Inbound messages pass through in() before the
 * base endpoint, and replies come back through out(), which either hands async polls to the
 * subclass or serializes them through the batch filter. sendHttpResponse writes the cookie,
 * headers and body. start must run first, since it sets the cookie name, URL token and session
 * provider that setupFlexSession reads.
 */
package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.EndpointControl;
import flex.messaging.AmfMessageContext;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionManager;
import flex.messaging.MessageBroker;
import flex.messaging.MessageClient;
import flex.messaging.MessageContext;
import flex.messaging.MessageContextErrorHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.amf.AsyncAMFFilter;
import flex.messaging.endpoints.amf.AsyncBatchProcessFilter;
import flex.messaging.endpoints.amf.AsyncSerializationFilter;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.http.Cookie;
import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.log.Log;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.DeserializationValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Registers itself as the protocol handler factory, so every connection gets an
 * HttpProtocolHandler built from this endpoint's settings. Subclasses supply the filter chain, the
 * response content type and async poll handling.
 */
public abstract class BaseNIOHTTPEndpoint
        extends BaseSocketServerEndpoint
        implements ProtocolHandlerFactory
{
    /**
     * Both defaults apply when the config has no such property and also when the endpoint is built
     * without any configuration.
     */
    private static final boolean DEFAULT_ADD_NO_CACHE_HEADERS = true;
    private static final boolean DEFAULT_SESSION_REWRITING_ENABLED = true;

    private static final String PROPERTY_ADD_NO_CACHE_HEADERS = "add-no-cache-headers";
    private static final String PROPERTY_REDIRECT_URL = "redirect-url";
    private static final String PROPERTY_INVALIDATE_SESSION_ON_DISCONNECT = "invalidate-session-on-disconnect";
    private static final String PROPERTY_HTTP_RESPONSE_HEADERS = "http-response-headers";
    private static final String PROPERTY_HEADER_ATTR = "header";
    private static final String PROPERTY_SESSION_REWRITING_ENABLED = "session-rewriting-enabled";

    /**
     * Numeric message ids passed to setMessage on the exceptions thrown by validateRequestProtocol
     * and setupFlexClient.
     */
    private static final int NONSECURE_PROTOCOL = 10066;
    private static final int ERR_MSG_DUPLICATE_SESSIONS_DETECTED = 10035;

    /**
     * The request attribute under this key holds the list of NIOHTTPFlexSession objects that
     * setupFlexClient found for one client; its presence alone marks duplicates as already
     * detected.
     */
    private static final String REQUEST_ATTR_DUPLICATE_SESSION_FLAG = "flex.messaging.request.DuplicateSessionDetected";
    /**
     * Configured response headers whose names start with this prefix (case-sensitive) are sent
     * only when the request carries a non-empty Origin header.
     */
    private static final String ACCESS_CONTROL = "Access-Control-";

    /**
     * Found inside filterChain by initializeFilterChain; out() sends every serialized reply
     * through it.
     */
    protected AsyncBatchProcessFilter batchProcessFilter;
    protected EndpointControl controller;
    /**
     * Null until the first request reaches internalServiceHttpRequest, which builds it through
     * initializeFilterChain.
     */
    protected AsyncAMFFilter filterChain;
    /**
     * Filled from the "http-response-headers" config and left null when none are configured;
     * addHeadersToResponse skips sending when it is null or empty.
     */
    protected List<HttpHeader> httpResponseHeaders;
    protected AsyncSerializationFilter serializationFilter;
    /**
     * Set in start, possibly shared with other endpoints through the session manager, and cleared
     * in stop.
     */
    protected NIOHTTPFlexSessionProvider sessionProvider;
    protected String sessionCookieName;
    /**
     * Built in start as ";" + cookie name + "=", the marker setupFlexSession looks for in the
     * request path when no session cookie is found.
     */
    protected String sessionToken;

    /**
     * Public constructor creates an unmanaged endpoint.
     */
    public BaseNIOHTTPEndpoint()
    {
        this(false);
    }

    public BaseNIOHTTPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
        // Done in the constructor so that the inherited socket server code already has a factory
        // when it asks for protocol handlers.
        protocolHandlerFactory = this;
    }

    //--------------------------------------------------------------------------
    //  Variables
    //--------------------------------------------------------------------------

    // public property: addNoCacheHeaders
    private boolean addNoCacheHeaders = DEFAULT_ADD_NO_CACHE_HEADERS;

    public boolean isAddNoCacheHeaders()
    {
        return addNoCacheHeaders;
    }

    public void setAddNoCacheHeaders(boolean value)
    {
        addNoCacheHeaders = value;
    }

    // public property: invalidateSessionOnDisconnect
    protected boolean invalidateSessionOnDisconnect;

    /**
     * Read from "login-after-disconnect" in initialize; it is used only by describeEndpoint.
     */
    private boolean loginAfterDisconnect;

    public boolean isInvalidateSessionOnDisconnect()
    {
        return invalidateSessionOnDisconnect;
    }

    public void setInvalidateSessionOnDisconnect(boolean value)
    {
        invalidateSessionOnDisconnect = value;
    }

    // public property: protocolSettings (here cast to an HttpProtocolSettings).
    private HttpProtocolSettings httpProtocolSettings = new HttpProtocolSettings();

    public HttpProtocolSettings getProtocolSettings()
    {
        return httpProtocolSettings;
    }

    public void setProtocolSettings(HttpProtocolSettings value)
    {
        httpProtocolSettings = value;
    }

    // public property: redirectURL - used for redirecting requests which do not
    // produce an in-band response to the client.
    private String redirectURL;

    public String getRedirectURL()
    {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL)
    {
        this.redirectURL = redirectURL;
    }


    // public property: sessionRewritingEnabled
    private boolean sessionRewritingEnabled = DEFAULT_SESSION_REWRITING_ENABLED;

    public boolean isSessionRewritingEnabled()
    {
        return sessionRewritingEnabled;
    }

    public void setSessionRewritingEnabled(boolean value)
    {
        sessionRewritingEnabled = value;
    }

    // protected property: factory for the async filter chain
    protected abstract AsyncAMFFilter createAsyncFilterChain();

    // protected property: AsyncSerializationFilter member extracted from the filter chain
    protected AsyncSerializationFilter getSerializationFilterFromChain(AsyncAMFFilter filterChain)
    {
        // Walks the chain through getNext and returns the first AsyncSerializationFilter, or null
        // if none is found. The chain passed in must not be null, because getNext is called on the
        // first element without a check.
        AsyncAMFFilter filter = filterChain;
        do
        {
            if (filter instanceof AsyncSerializationFilter)
                return (AsyncSerializationFilter)filter;
            filter = filter.getNext();
        }
        while (filter != null);

        return null;
    }

    // protected property: AsyncBatchProcessFilter
    protected AsyncBatchProcessFilter getBatchProcessFilterFromChain(AsyncAMFFilter filterChain)
    {
        // Same walk as getSerializationFilterFromChain, but matching the first
        // AsyncBatchProcessFilter.
        AsyncAMFFilter filter = filterChain;
        do
        {
            if (filter instanceof AsyncBatchProcessFilter)
                return (AsyncBatchProcessFilter)filter;
            filter = filter.getNext();
        }
        while (filter != null);

        return null;
    }

    /**
     * Builds the filter chain on first use. The batch and serialization filters are looked up
     * from it once and set before the chain is, so a thread that finds the chain finds them too.
     */
    protected synchronized void initializeFilterChain()
    {
        // Every request calls this, so each one takes the lock. The null check makes
        // createAsyncFilterChain run only once for as long as the chain stays set.
        if (filterChain == null)
        {
            AsyncAMFFilter chain = createAsyncFilterChain();
            batchProcessFilter = getBatchProcessFilterFromChain(chain);
            serializationFilter = getSerializationFilterFromChain(chain);
            filterChain = chain;
        }
    }

    // protected property: response content type e.g. AMF content type or JSON
    // content type.
    protected abstract String getResponseContentType();

    // protected property: secure protocol scheme e.g. 'https'.
    protected String getSecureProtocolScheme()
    {
        return "https";
    }

    // protected property: insecure protocol scheme e.g. 'http'.
    protected String getInsecureProtocolScheme()
    {
        return "http";
    }

    /**
     * Returns an HTTP endpoint's ConfigMap definition.
     * @see flex.messaging.endpoints.BaseEndpoint#describeEndpoint()
     * 
     * Add login-after-disconnect property to the endpoint's configuration.
     */
    @Override
    public ConfigMap describeEndpoint()
    {
        // The login-after-disconnect entry is added only when the flag was read as true in
        // initialize; otherwise the base description is returned unchanged.
        ConfigMap endpointConfig = super.describeEndpoint();
        if (loginAfterDisconnect)
        {
            // Add a loginAfterDisconnect property sub-map to the 'properties' map.
            ConfigMap loginAfterDisconnectProp = new ConfigMap();
            loginAfterDisconnectProp.addProperty("", "true");
            
            // An existing "properties" sub-map is reused, so the new entry sits beside the
            // inherited ones; a new one is attached only when the base description has none.
            ConfigMap properties= endpointConfig.getPropertyAsMap("properties", null);
            if (properties == null)
            {
                properties  = new ConfigMap();
                endpointConfig.addProperty("properties", properties);
            }
            properties.addProperty("login-after-disconnect", loginAfterDisconnectProp);
        }

        return endpointConfig;
    }

    //--------------------------------------------------------------------------
    //
    // Public IEndpoint Methods
    //
    //--------------------------------------------------------------------------

    public HttpProtocolHandler getProtocolHandler(Connection connection)
    {
        // A new handler for each call, all of them holding the same settings object, so changes to
        // the settings reach handlers created later.
        return new HttpProtocolHandler(connection, getMessageBroker(), getProtocolSettings());
    }

    @Override
    public void initialize(String id, ConfigMap properties)
    {
        // Base initialization runs first, so usingDedicatedSocketServer and getSocketServer are
        // ready for the branches below.
        super.initialize(id, properties);

        // With no properties, a shared server replaces the settings with its own "http" settings,
        // while a dedicated one keeps the default HttpProtocolSettings created with the field. In
        // both cases loginAfterDisconnect stays false and no extra response headers are loaded.
        if (properties == null || properties.size() == 0)
        {
            // When using a shared server we use the default protocol settings.
            if (!usingDedicatedSocketServer)
                setProtocolSettings((HttpProtocolSettings) getSocketServer().getProtocolSettings("http"));
            return;
        }

        // Each flag falls back to its default when the key is missing;
        // invalidate-session-on-disconnect falls back to false.
        setAddNoCacheHeaders(properties.getPropertyAsBoolean(PROPERTY_ADD_NO_CACHE_HEADERS, DEFAULT_ADD_NO_CACHE_HEADERS));
        setRedirectURL(properties.getPropertyAsString(PROPERTY_REDIRECT_URL, null));
        setInvalidateSessionOnDisconnect(properties.getPropertyAsBoolean(PROPERTY_INVALIDATE_SESSION_ON_DISCONNECT, false));
        setSessionRewritingEnabled(properties.getPropertyAsBoolean(PROPERTY_SESSION_REWRITING_ENABLED, DEFAULT_SESSION_REWRITING_ENABLED));

        // On a dedicated server these calls change the endpoint's own settings object in place.
        // Missing keys take defaults, for example the cookie name "AMFSessionId" and HttpOnly
        // true.
        if (usingDedicatedSocketServer)
        {
            // When using a non-shared server, we permit overriding the general
            // protocol settings properties.
            HttpProtocolSettings httpSettings = getProtocolSettings();
            httpSettings.setCrossDomainPath(properties.getPropertyAsString("cross-domain-path", "crossdomain.xml"));
            httpSettings.setCrossDomainResponseHandler(properties.getPropertyAsString("cross-domain-response-handler", null));
            httpSettings.setSessionCookieDomain(properties.getPropertyAsString("session-cookie-domain", HttpProtocolSettings.DEFAULT_SESSION_COOKIE_DOMAIN));
            httpSettings.setSessionCookieHttpOnly(properties.getPropertyAsBoolean("session-cookie-httponly", true));
            httpSettings.setSessionCookieMaxAge(properties.getPropertyAsLong("session-cookie-maxage", HttpProtocolSettings.DEFAULT_SESSION_COOKIE_MAXAGE));
            httpSettings.setSessionCookieName(properties.getPropertyAsString("session-cookie-name", "AMFSessionId"));
            httpSettings.setSessionCookiePath(properties.getPropertyAsString("session-cookie-path", HttpProtocolSettings.DEFAULT_SESSION_COOKIE_PATH));
            httpSettings.setSessionTimeoutMinutes(properties.getPropertyAsInt("session-timeout-minutes", HttpProtocolSettings.DEFAULT_SESSION_TIMEOUT_MINUTES));
            httpSettings.setMaxRequestLineSize(properties.getPropertyAsInt("max-request-line-size", HttpProtocolSettings.DEFAULT_MAX_REQUEST_LINE_SIZE));
            httpSettings.setMaxRequestBodySize(properties.getPropertyAsInt("max-request-body-size", HttpProtocolSettings.DEFAULT_MAX_REQUEST_BODY_SIZE));
        }
        else
        {
            //warn if properties are specified for the wrong mode.
            boolean warn = Log.isWarn();
            // Only these five names are checked. The other cookie settings read in the dedicated
            // branch are neither read nor warned about here.
            String[] propertiesToCheck =
            {
            "cross-domain-path", "session-cookie-name", "session-timeout-minutes", "max-request-line-size", "max-request-body-size" };
            String propName = null;
            for (int i = 0, n = propertiesToCheck.length; i < n; i++)
            {
                propName = propertiesToCheck[i];
                // A warning is logged for each listed property that is present, so setting three
                // of them produces three warnings.
                if (properties.getPropertyAsString(propName, null) != null && warn)
                {
                    log.warn(propName + " for endpoint '" + id + "' cannot be defined at the endpoint level when using a shared server; Define all general Http protocol related properties within a 'http' config element section for the shared server.");
                }
            }

            // When using a shared server, get the shared protocol settings.
            setProtocolSettings((HttpProtocolSettings) getSocketServer().getProtocolSettings("http"));
        }

        // Read in both server modes, after the protocol settings have been chosen.
        loginAfterDisconnect = properties.getPropertyAsBoolean("login-after-disconnect", false);

        // Runs last; it appends to httpResponseHeaders, so a second initialize call would add the
        // same headers again.
        initializeHttpResponseHeaders(properties);
    }


    @Override
    public void in(MessageContext messageContext)
    {
        // The cast is outside the try, so a context of another type fails here before any error
        // handler runs.
        AmfMessageContext amfMessageContext = (AmfMessageContext) messageContext;
        ActionContext context = amfMessageContext.getActionContext();

        try
        {
            MessageBody request = context.getRequestMessageBody();
            Message inMessage = request.getDataAsMessage();
            amfMessageContext.setRequestMessage(inMessage);

            setupFlexClient(inMessage);

            // Configure ClientId incase we need to talk to legacy clients, or
            // non-Flex clients.
            if (inMessage.getClientId() == null && !(inMessage instanceof CommandMessage && ((CommandMessage) inMessage).getOperation() == CommandMessage.POLL_OPERATION))
            {
                // Only messages other than poll commands get a generated UUID when their client id
                // is null; a poll with no client id keeps a null id.
                inMessage.setClientId(UUIDUtils.createUUID());
            }

            // Disable pollWait on batches to prevent proxies/firewalls from
            // cancelling the poll/ping request that also got
            // a message in a batch.
            if (inMessage instanceof CommandMessage)
            {
                CommandMessage command = (CommandMessage) inMessage;
                if (command.getOperation() == CommandMessage.POLL_OPERATION)
                {
                    // The body count is the number of messages in the AMF request. A request
                    // carrying a poll plus one other message has two bodies, so the poll gets
                    // DSSuppressPollWait set to TRUE, while a lone poll (count 1) does not.
                    if (context.getRequestMessage().getBodyCount() != 1)
                        command.setHeader("DSSuppressPollWait", Boolean.TRUE);
                }
            }

            // Performance info is attached only when MPI is enabled on the action context.
            if (context.isMPIenabled())
                MessagePerformanceUtils.setupMPII(context, inMessage);

            // On success the base endpoint takes over; the return keeps the error handling below
            // for thrown failures only.
            super.in(amfMessageContext);
            return;
        }
        catch ( Throwable t )
        {
            // The default handler gets a fixed "Client request could not be processed: " prefix
            // through its four-argument form. Any other handler gets the three-argument form.
            MessageContextErrorHandler inErrorHandler = amfMessageContext.getInErrorHandler();
            if (inErrorHandler instanceof MessageContext.DefaultInErrorHandler)
            {
                MessageContext.DefaultInErrorHandler defaultInErrorHandler = (MessageContext.DefaultInErrorHandler)amfMessageContext.getInErrorHandler();
                defaultInErrorHandler.handleError(t, this, amfMessageContext, "Client request could not be processed: ");
            }
            else
            {
                inErrorHandler.handleError( t, this, amfMessageContext);
            }
        }
    }

    @Override
    public void out(MessageContext messageContext)
    {
        // The base out() runs before the reply is read here, so the reply and response body it
        // prepares are the ones used below.
        super.out(messageContext);

        AmfMessageContext amfMessageContext = (AmfMessageContext) messageContext;
        Message messageToReturn;
        Message inMessage = amfMessageContext.getRequestMessage();
        messageToReturn = amfMessageContext.getReplyMessage();
        ActionContext context = amfMessageContext.getActionContext();
        MessageBody response = amfMessageContext.getResponseMessageBody();

        // A reply marked with this header (spelled as the code has it) goes to the subclass's
        // handleAsyncNIOPoll and is not serialized here. This check sits outside the try, so its
        // failures skip the out error handler.
        if (messageToReturn.headerExists("DSAsyncProessing"))
        {
            handleAsyncNIOPoll(amfMessageContext);
            return;
        }

        try
        {
            // Outgoing MPI data is updated when either size or time recording is on for this
            // action context.
            if ( context.isRecordMessageSizes() || context.isRecordMessageTimes() )
            {
                MessagePerformanceUtils.updateOutgoingMPI(context, inMessage, messageToReturn);
            }

            FlexSession session = FlexContext.getFlexSession();
            // Small-message conversion needs a session that asks for it, a non-legacy context and
            // an AMF version of 3 or more. A version 2 client keeps the full message.
            if ((session != null) && session.useSmallMessages() && !context.isLegacy() && (context.getVersion() >= 3))
            {
                messageToReturn = convertToSmallMessage(messageToReturn);
            }

            // Error replies are routed to the client's status handler and all others to its result
            // handler.
            if (!(messageToReturn instanceof ErrorMessage))
            {
                response.setReplyMethod("/onResult");
            }
            else
            {
                response.setReplyMethod("/onStatus");
            }
            response.setData(messageToReturn);

            // This thread's serialization context is set again from a fresh clone before the batch
            // filter serializes, so it does not rely on what internalServiceHttpRequest set for
            // the request.
            SerializationContext.setSerializationContext(cloneSerializationContext(serializationContext));
            // Set by initializeFilterChain, which internalServiceHttpRequest calls before any
            // message enters the chain.
            batchProcessFilter.out(amfMessageContext);
        }
        catch ( Throwable t )
        {
            MessageContextErrorHandler outErrorHandler = amfMessageContext.getOutErrorHandler();
            if (outErrorHandler instanceof MessageContext.DefaultOutErrorHandler)
            {
                MessageContext.DefaultOutErrorHandler defaultOutErrorHandler = (MessageContext.DefaultOutErrorHandler)amfMessageContext.getOutErrorHandler();
                defaultOutErrorHandler.handleError(t, this, amfMessageContext, "Client request could not be processed: ");
            }
            else
            {
                outErrorHandler.handleError( t, this, amfMessageContext);
            }
        }
    }

    /**
     * The protocol check runs before the try, so a SecurityException for a non-secure request on a
     * secure endpoint escapes this method rather than becoming a 500 response.
     */
    public void serviceHttpRequest(HttpRequest request, HttpProtocolHandler handler) throws HttpException
    {
        // Sanity check the protocol of the incoming request against the endpoint's protocol.
        validateRequestProtocol(request);

        // This request could come in any thread from the thread pool -
        // So after init we re-init the TLS for our thread.
        try
        {
            MessageBroker broker = getMessageBroker();
            // Thread locals are set up fresh on every call because pooled threads take requests in
            // any order; the broker must be in place before setupFlexSession and the filter chain
            // use FlexContext.
            broker.initThreadLocals(); // [TLS]
            FlexContext.setThreadLocalMessageBroker(broker);
            FlexContext.setMessageFromPeer(false); // treat as a client
                                                   // request; not a message
                                                   // from a peer.
            setupFlexSession(request, handler);
            // Runs after setupFlexSession, which places the session in the thread local that this
            // call reads.
            internalServiceHttpRequest(request, handler);
        }
        catch (Exception e)
        {
            // Any Exception, whatever its source, is logged and turned into a 500 through the
            // handler. Errors that are not Exceptions are not caught here.
            if (Log.isError())
            {
                log.error("BaseNIOHTTPEndpoint with id '" + getId() + "' hit an unhandled exception servicing a request. Returning a status code 500 and closing connection.", e);
            }

            handler.handleHttpException(request, new HttpException(500));
        }
        finally
        {
            // Clearing in finally stops a session or broker from one request from leaking into the
            // next request served on the same pool thread.
            FlexContext.clearThreadLocalObjects(); // [TLS]
        }
    }

    public void sendHttpResponse(AsyncActionContext context)
    {
        // The cast requires the AsyncHttpActionContext that internalServiceHttpRequest creates.
        AsyncHttpActionContext httpActionContext = (AsyncHttpActionContext) context;
        HttpRequest request = httpActionContext.getRequest();
        HttpResponse response = request.getResponse();
        HttpProtocolHandler handler = httpActionContext.getProtocolHandler();

        // Set cookie to mimic servlet behavior.
        NIOHTTPFlexSession session = httpActionContext.getNIOHTTPFlexSession();
        // A cookie is written only for a session created during this request. Its settings come
        // from the protocol settings, and the Secure flag follows whether the request itself was
        // secure.
        if (session != null && session.isNew())
        {
            HttpProtocolSettings httpSettings = getProtocolSettings();
            Cookie sessionCookie = new Cookie(httpSettings.getSessionCookieName(), session.getId());
            sessionCookie.setDomain(httpSettings.getSessionCookieDomain());
            sessionCookie.setMaxAge(httpSettings.getSessionCookieMaxAge());
            sessionCookie.setPath(httpSettings.getSessionCookiePath());
            sessionCookie.setHttpOnly(httpSettings.getSessionCookieHttpOnly());
            sessionCookie.setSecure(request.isSecure());
            response.addCookie(sessionCookie);
        }

        // Byte counts are added to the management controller only when the endpoint is managed.
        if (isManaged())
        {
            controller.addToBytesDeserialized(httpActionContext.getDeserializedBytes());
            controller.addToBytesSerialized(httpActionContext.getSerializedBytes());
        }

        try
        {
            // Any status other than 2 sends the buffered response; status 2 takes the redirect or
            // bare-flush path below.
            if (httpActionContext.getStatus() != 2)
            {
                addNoCacheHeadersToResponse(request, response);
                addHeadersToResponse(request, response);

                ByteArrayOutputStream outBuffer = httpActionContext.getResponseOutput();
                String responseContentType = getResponseContentType();
                response.addHeader("Content-Type", responseContentType);
                // Content-Length always matches the buffer. For example, an empty buffer sends
                // "Content-Length: 0" and no body write.
                int contentLength = outBuffer.size();
                response.addIntHeader("Content-Length", contentLength);
                // Send no body if content length == 0; otherwise write its contents to the
                // channel.
                if (contentLength > 0)
                    outBuffer.writeTo(response.getOutputStream());
                response.flush();
            }
            // Redirect the request for an empty response.
            else if (redirectURL != null)
            {
                // A 301 with a Location header is sent only when a redirect URL was configured;
                // otherwise only the flush happens.
                response.setStatusCode(301);
                response.addHeader("Location", redirectURL);
                response.flush();
            }
            else
            {
                response.flush();
            }
        }
        catch (IOException e)
        {
            // A failed write or flush is logged at warn level and answered with a 500 through the
            // handler, which the log message says also closes the connection.
            if (Log.isWarn())
            {
                log.warn("BaseNIOHTTPEndpoint hit an IO exception processing a request. Returning a status code 500 and closing connection.", e);
            }

            handler.handleHttpException(request, new HttpException(500));
            return;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Protected IEndpoint Methods
    //
    //--------------------------------------------------------------------------

    // public method: start

    /**
     * Performs startup of an HTTP Endpoint by validating the endpoint protocol,
     * reading the session cookie settings, and registering the NIO HTTP flex
     * session provider with the messaging system.
     * 
     * @see flex.messaging.endpoints.AbstractEndpoint#start()
     */
    @Override
    public void start()
    {
        // Repeated calls are ignored once started, so session settings and provider registration
        // happen once per start.
        if (isStarted())
            return;

        // Sanity check the endpoint type against the protocol.
        validateEndpointProtocol();

        HttpProtocolSettings httpSettings = getProtocolSettings();

        // setup sessionCookie parameters
        sessionCookieName = httpSettings.getSessionCookieName();
        // With the default cookie name this gives ";AMFSessionId=".
        sessionToken = ";" + sessionCookieName + "=";

        // register the asyncHttp FlexSessionProvider with the sessionManager
        FlexSessionManager sessionManager = getMessageBroker().getFlexSessionManager();
        // A provider already registered for NIOHTTPFlexSession, for example by another endpoint,
        // is reused, so those endpoints look up sessions in the same provider.
        sessionProvider = (NIOHTTPFlexSessionProvider) sessionManager.getFlexSessionProvider(NIOHTTPFlexSession.class);
        if (sessionProvider == null)
        {
            sessionProvider = new NIOHTTPFlexSessionProvider();
            sessionManager.registerFlexSessionProvider(NIOHTTPFlexSession.class, sessionProvider);
        }

        // The base start runs only after the session provider is ready, since request handling
        // needs sessionProvider.
        super.start();
    }

    // public method: stop

    @Override
    public void stop()
    {
        if (!isStarted())
            return;

        // The provider is dropped only after the base stop; it stays registered with the session
        // manager.
        super.stop();

        sessionProvider = null;
    }

    //--------------------------------------------------------------------------
    //
    // Internal Methods
    //
    //--------------------------------------------------------------------------

    public void addNoCacheHeadersToResponse(HttpRequest request, HttpResponse response)
    {
        // Controlled by "add-no-cache-headers", which is on by default.
        if (addNoCacheHeaders)
            response.addNoCacheHeaders();
    }

    protected void addHeadersToResponse(HttpRequest request, HttpResponse response)
    {
        if ((httpResponseHeaders != null) && !httpResponseHeaders.isEmpty())
        {
            // check for Access-Control headers (CORS impls.)
            // do not allow them if the Origin header does not exist
            String origin = request.getHeader("Origin");
            // An Origin header that is missing or empty both count as absent.
            boolean originHeaderExists = origin != null && origin.length() != 0;
            
            for (HttpHeader header : httpResponseHeaders)
            {
                // For example, "Access-Control-Allow-Origin" is skipped for a request with no
                // Origin, while other configured headers are still sent.
                if (header.name.startsWith(ACCESS_CONTROL) && !originHeaderExists)
                    continue;
                response.addHeader(header.name, header.value);
            }
        }
    }
    
    protected abstract void handleAsyncNIOPoll(AmfMessageContext amfMessageContext);

    protected void initializeHttpResponseHeaders(ConfigMap properties)
    {
        // Returns early when the key, its sub-map or its "header" list is missing, leaving
        // httpResponseHeaders as it was.
        if (!properties.containsKey(PROPERTY_HTTP_RESPONSE_HEADERS))
            return;

        ConfigMap httpResponseHeaders = properties.getPropertyAsMap(PROPERTY_HTTP_RESPONSE_HEADERS, null);
        if (httpResponseHeaders == null)
            return;

        List<String> headers = httpResponseHeaders.getPropertyAsList(PROPERTY_HEADER_ATTR, null);
        if (headers == null || headers.isEmpty())
            return;

        if (this.httpResponseHeaders == null)
            this.httpResponseHeaders = new ArrayList<HttpHeader>();

        for (String header : headers)
        {
            // Splits at the first colon and trims both parts, so "X-A: b:c" gives the name "X-A"
            // and the value "b:c". Each entry must contain a colon; with none, indexOf gives -1
            // and substring(0, -1) throws.
            int colonIndex = header.indexOf(":");
            String name = header.substring(0, colonIndex).trim();
            String value = header.substring(colonIndex + 1).trim();

            this.httpResponseHeaders.add(new HttpHeader(name, value));
        }
    }
    

    protected void internalServiceHttpRequest(HttpRequest request, HttpProtocolHandler handler) throws IOException
    {
        // The session comes from the thread local set by setupFlexSession earlier in
        // serviceHttpRequest.
        ActionContext context = new AsyncHttpActionContext(request, handler, (NIOHTTPFlexSession) FlexContext.getFlexSession());
        // Must run before filterChain is used below and before out() reaches batchProcessFilter.
        initializeFilterChain();

        context.setRecordMessageSizes(isRecordMessageSizes());
        context.setRecordMessageTimes(isRecordMessageTimes());

        // Each request gets its own clone, so filters on different threads never share one
        // serialization context.
        SerializationContext.setSerializationContext(cloneSerializationContext(serializationContext));
        // The chain may finish the reply later; the response is written through sendHttpResponse.
        filterChain.in(context);
    }

    @Override
    public FlexClient setupFlexClient(String id)
    {
        FlexClient flexClient = super.setupFlexClient(id);

        HttpServletRequest request = FlexContext.getHttpRequest();
        // A flag left on the servlet request means an earlier call already found duplicates. When
        // there is no servlet request in FlexContext, the check starts as false.
        boolean duplicateSessionDetected = request != null ? request.getAttribute(REQUEST_ATTR_DUPLICATE_SESSION_FLAG) != null : false;
        List<FlexSession> sessions = null;
        // if not already detected, look for duplicate sessions on FlexClient
        if (!duplicateSessionDetected)
        {
            sessions = flexClient.getFlexSessions();
            int n = sessions != null ? sessions.size() : 0;

            if (n > 1)
            {
                List<NIOHTTPFlexSession> httpFlexSessions = new ArrayList<NIOHTTPFlexSession>();
                FlexSession currentSession;
                // Stops as soon as a second NIOHTTPFlexSession is found. For example, with
                // sessions [A (NIO), B (other type), C (NIO)] it stops at index 2 holding [A, C].
                // Sessions of other types never count.
                for (int i = 0; i < n; ++i)
                {
                    currentSession = sessions.get(i);
                    if (sessions.get(i) instanceof NIOHTTPFlexSession)
                    {
                        httpFlexSessions.add((NIOHTTPFlexSession) currentSession);
                    }

                    // if we found more than one http flex session (which indicates duplicate session) put the sessions on the request for later (exception handler) use.
                    if (httpFlexSessions.size() > 1)
                    {
                        if (request != null)
                            request.setAttribute(REQUEST_ATTR_DUPLICATE_SESSION_FLAG, httpFlexSessions);
                        duplicateSessionDetected = true;
                        break;
                    }
                }
            }
        }

        // if we detected there were duplicate sessions, either just now or if it was detected earlier, throw a duplicate session exception
        if (duplicateSessionDetected)
        {
            // invalidate all of the http flex sessions on this client.
            if (sessions != null)
            {
                for (FlexSession session : sessions)
                {
                    if (session instanceof NIOHTTPFlexSession)
                        session.invalidate();
                }
            }

            // The first session in the stored list is reported as the old id and the second as the
            // new id. Without a servlet request both ids are null in the message.
            Object attributeValue = request != null ? request.getAttribute(REQUEST_ATTR_DUPLICATE_SESSION_FLAG) : null;
            String newSessionId = null;
            String oldSessionId = null;
            if (attributeValue != null)
            {
                List<NIOHTTPFlexSession> httpFlexSessions = (List<NIOHTTPFlexSession>) attributeValue;
                oldSessionId = httpFlexSessions.get(0).getId();
                newSessionId = httpFlexSessions.get(1).getId();
            }

            DuplicateSessionException e = new DuplicateSessionException();
            e.setMessage(ERR_MSG_DUPLICATE_SESSIONS_DETECTED, new Object[] { flexClient.getId(), newSessionId, oldSessionId });
            throw e;
        }

        return flexClient;
    }

    protected void setupFlexSession(HttpRequest request, HttpProtocolHandler handler)
    {
        NIOHTTPFlexSession session = null;

        // Retrieve the incoming flex session, if any.
        String sessionId = null;
        // The first cookie whose name matches wins. If its id is unknown to the provider, the
        // session stays null, the URL is not checked and a new session is created below.
        List<Cookie> cookies = request.getCookies();
        int n = cookies.size();
        for (int i = 0; i < n; i++)
        {
            Cookie cookie = cookies.get(i);
            if (cookie.getName().equals(sessionCookieName))
            {
                sessionId = cookie.getValue();
                session = sessionProvider.getSession(sessionId);
                break;
            }
        }

        // For example, the path "/amf;AMFSessionId=abc?x=1" first loses its query string, then
        // yields the id "abc"; everything after the token is taken as the id.
        if (sessionId == null)
        {
            String requestURI = request.getRequestURI();
            int qsIndex = requestURI.indexOf('?');
            if (qsIndex != -1)
            {
                requestURI = requestURI.substring(0, qsIndex);
            }

            int sessionTokenIndex = requestURI.indexOf(sessionToken);
            if (sessionTokenIndex != -1)
            {
                sessionId = requestURI.substring(sessionTokenIndex + sessionToken.length());
                session = sessionProvider.getSession(sessionId);
            }
        }

        // If we didn't find a session, create one.
        if (session == null)
        {
            // default to the http protocol settings timeout minutes.
            session = sessionProvider.createSession(getProtocolSettings().getSessionTimeoutMinutes());
        }
        
        // Registering the request before the session is placed in the thread local gives later
        // code a session already tied to this request and handler.
        session.registerHttpRequest(request, handler);
        FlexContext.setThreadLocalSession(session);
    }

    protected void validateRequestProtocol(HttpRequest request)
    {
        // Only a non-secure request on a secure endpoint is rejected; a secure request on a
        // non-secure endpoint passes.
        boolean secureRequest = request.isSecure();
        if (secureRequest == false)
        {
            if (isSecure())
            {
                flex.messaging.security.SecurityException se = new flex.messaging.security.SecurityException();
                se.setMessage(NONSECURE_PROTOCOL, new Object[] { getUrl() });
                throw se;
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    /**
     * This class manages accounting data for asynchronous processing with actions which can
     * deliver multiple messages in a single response e.g. remoting messages or converged poll
     * commands.
     */
    public static class AsyncActionContext extends ActionContext
    {
        private static final long serialVersionUID = -5274103166894810367L;

        /**
         * Callers set and decrement this value; there is no lower bound, so decrementing past zero
         * gives negative counts.
         */
        private int messageCount;

        public int getMessageCount()
        {
            return messageCount;
        }

        public void setMessageCount(int messageCount)
        {
            this.messageCount = messageCount;
        }

        public void decrementMessageCount()
        {
            messageCount--;
        }
    }

    /**
     * This class manages action context for the role it plays during asynchronous processing.
     * It keeps a reference to the http request, the http protocol handler, and the session.
     */
    public static class AsyncHttpActionContext extends AsyncActionContext
    {
        private static final long serialVersionUID = 8388441823590006161L;

        private final HttpRequest request;

        private final HttpProtocolHandler handler;

        /**
         * Not final, unlike the request and handler, so the session can be replaced through the
         * setter after construction.
         */
        private NIOHTTPFlexSession session;

        public AsyncHttpActionContext(HttpRequest request, HttpProtocolHandler handler, NIOHTTPFlexSession session)
        {
            this.request = request;
            this.session = session;
            this.handler = handler; 
        }

        public HttpRequest getRequest()
        {
            return request;
        }

        public HttpProtocolHandler getProtocolHandler()
        {
            return handler;
        }

        public NIOHTTPFlexSession getNIOHTTPFlexSession()
        {
            return session;
        }
        
        public void setNIOHTTPFlexSession( NIOHTTPFlexSession session )
        {
            this.session = session;
        }        
    }

    protected SerializationContext cloneSerializationContext(SerializationContext serializationContext)
    {
        // Each thread gets its own copy of the serialization context.
        SerializationContext context = (SerializationContext) serializationContext.clone();

        // we need to make sure this context will also be validated
        MessageBroker broker = getMessageBroker();
        // With no broker, the clone's validator is set explicitly to null rather than keeping
        // whatever was copied from the template.
        DeserializationValidator validator = broker == null ? null : broker.getDeserializationValidator();
        context.setDeserializationValidator(validator);
        return context;
    }

    /**
     * Holds one configured response header after initializeHttpResponseHeaders has split and
     * trimmed it.
     */
    static class HttpHeader
    {
        public final String name; //Direct access - noninstrumented public member.
        public final String value; //Direct access - noninstrumented public member.

        public HttpHeader(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Protected IEndpoint2 Methods
    //
    //--------------------------------------------------------------------------

    @Override
    protected Message handleChannelDisconnect(CommandMessage disconnectCommand)
    {
        // The cast requires the session that setupFlexSession placed in the thread local for this
        // request.
        NIOHTTPFlexSession session = (NIOHTTPFlexSession) FlexContext.getFlexSession();
        FlexClient flexClient = FlexContext.getFlexClient();
        // Only message clients created through this endpoint, matched by endpoint id, are marked
        // disconnected and then invalidated. Clients on other endpoints of the same FlexClient are
        // left alone.
        if (flexClient.isValid())
        {
            String endpointId = getId();
            for (MessageClient messageClient : flexClient.getMessageClients())
            {
                if (messageClient.getEndpointId().equals(endpointId))
                {
                    messageClient.setClientChannelDisconnected(true);
                    messageClient.invalidate();
                }
            }
        }

        // The session is invalidated only when it is still valid and
        // "invalidate-session-on-disconnect" was enabled. The base handler runs afterwards in
        // either case.
        if (session.isValid() && isInvalidateSessionOnDisconnect())
        {
            session.invalidate(false);
        }
        return super.handleChannelDisconnect(disconnectCommand);
    }
}
