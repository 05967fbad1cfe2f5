package flex.messaging.endpoints;

import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.log.Log;
import flex.messaging.socketserver.config.ProtocolSettings;
import flex.messaging.util.ClassUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Configurable properties for HTTP channels/endpoints.
 * 
 * <p>
 * The following properties are supported by all HTTP channels:
 * </p> 
 * 
 * <pre>
 * &lt;channel-definition id="my-xxx-channel" class="mx.messaging.channels.XXXChannel">
 *     &lt;endpoint url="http://{server.name}:{server.port}/{context.root}/messagebroker/yyy{port.suffix}" class="xxx.xxx.XXXEndpoint"/>
 *     &lt;properties>
 *         &lt;protocol>
 *             &lt;cross-domain-path>crossdomain.xml&lt;/cross-domain-path>
 *             &lt;cross-domain-response-handler>xxx.xxx.YourXdomainPolicyResponseHandlerClass&lt;/cross-domain-response-handler>
 *             &lt;max-request-line-size>xxx&lt;/max-request-line-size>
 *             &lt;max-request-body-size>xxx&lt;/max-request-body-size>
 *             &lt;session-timeout-minutes>xxx&lt;/session-timeout-minutes>
 *             &lt;session-cookie-name>xxx&lt;/session-cookie-name>
 *             &lt;session-cookie-domain>xxx&lt;/session-cookie-domain>
 *             &lt;session-cookie-path>xxx&lt;/session-cookie-path>
 *             &lt;session-cookie-maxage>xxx&lt;/session-cookie-maxage&gt;
 *             &lt;session-cookie-httponly>xxx&lt;/session-cookie-httponly&gt;
 *         &lt;/protocol>
 *     &lt;/properties>
 * &lt;/channel-definition>
 * </pre>
 * 
 */
public class HttpProtocolSettings extends ProtocolSettings
{
    
    // For achieving Http cross-domain policy file support.
    public static final String PROPERTY_CROSS_DOMAIN_PATH = "cross-domain-path";
    public static final String PROPERTY_CROSS_DOMAIN_HANDLER = "cross-domain-response-handler";
    public static final String DEFAULT_CROSS_DOMAIN_PATH = "crossdomain.xml";
    private static final int ERR_MSG_INVALID_CROSS_DOMAIN_RESPONSE_HANDLER_CLASS = 13564;
    
    /**
     * The request URI to identify a request for cross domain policy.
     */
    private String crossDomainPath = DEFAULT_CROSS_DOMAIN_PATH;

    /**
     * The bytes for the cross domain policy file.
     */
    private byte[] policyFileBytes;
    
    /**
     * @return the request URI to identify a request for cross domain policy.
     */
    public String getCrossDomainPath()
    {
        return crossDomainPath;
    }

    /**
     * Sets the request URI to identify a request for cross domain policy. 
     * 
     * @param value the request URI to identify a request for cross domain policy.
     */
    public void setCrossDomainPath(String value)
    {
        crossDomainPath = value;
    }
    
    private CrossDomainResponseHandler crossDomainResponseHandler;

    public CrossDomainResponseHandler getCrossDomainResponseHandler()
    {
        return crossDomainResponseHandler;
    }
    
    public void setCrossDomainResponseHandler(String className) throws ConfigurationException
    {
        // A null or empty class name leaves the current handler unchanged. With no handler set,
        // policy responses get no-cache headers.
        if (className == null || className.length() == 0)
            return;
        Class<?> classValue = ClassUtil.createClass(className);
        // The class is type-checked before instantiation; a class that does not implement
        // CrossDomainResponseHandler fails configuration with the error number above.
        if (!CrossDomainResponseHandler.class.isAssignableFrom(classValue))
        {
            ConfigurationException ex = new ConfigurationException();
            ex.setMessage(ERR_MSG_INVALID_CROSS_DOMAIN_RESPONSE_HANDLER_CLASS);
            throw ex;
        }
        crossDomainResponseHandler =
        	(CrossDomainResponseHandler) ClassUtil.createDefaultInstance(classValue, classValue);
    }
    
    /**
     * Http request line + headers may not exceed this size.
     */
    public static final int DEFAULT_MAX_REQUEST_LINE_SIZE = 8 * 1024; // 8K
    public static final String PROPERTY_MAX_REQUEST_LINE_SIZE = "max-request-line-size";
    private int maxRequestLineSize = DEFAULT_MAX_REQUEST_LINE_SIZE; 
    
    /**
     * @return the maximum allowed size for a request line + headers.
     */
    public int getMaxRequestLineSize()
    {
        // Read by HttpProtocolHandler only in its constructor, so changing this later does not
        // affect handlers already created. The same applies to the body size.
        return maxRequestLineSize;
    }
    
    /**
     * Sets the maximum allowed request line size. Default is 8K.
     * 
     * @param value the maximum allowed request line size.
     */
    public void setMaxRequestLineSize(int value)
    {
        maxRequestLineSize = value;
    }
    
    /**
     * Maximum Http request body size.
     */
    public static final int DEFAULT_MAX_REQUEST_BODY_SIZE = 5 * 1024 * 1024; // 5M
    public static final String PROPERTY_MAX_REQUEST_BODY_SIZE = "max-request-body-size";
    private int maxRequestBodySize = DEFAULT_MAX_REQUEST_BODY_SIZE; 
    
    /**
     * @return the maximum allowed size for a request body.
     */
    public int getMaxRequestBodySize()
    {
        return maxRequestBodySize;
    }
    
    /**
     * Sets the maximum allowed request body size. Default is 5M.
     * 
     * @param value the maximum allowed request body size.
     */
    public void setMaxRequestBodySize(int value)
    {
        maxRequestBodySize = value;
    }
    
    public static final String PROTOCOL_NAME = "http";

    /**
     * {@inheritDoc}
     * Gets the name equal to the scheme of the HTTP protocol; i.e. "http".
     */
    @Override
    public String getProtocolName()
    {
        return PROTOCOL_NAME;
    }
    
    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public void setProtocolName(String value)
    {
        // The protocol name is fixed to "http" and cannot be configured.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Default "Domain" parameter value to include for session cookie.
     */
    public static final String DEFAULT_SESSION_COOKIE_DOMAIN = null;
    public static final String PROPERTY_SESSION_COOKIE_DOMAIN = "session-cookie-domain";
    private String sessionCookieDomain = DEFAULT_SESSION_COOKIE_DOMAIN;

    /**
     * @return the "Domain" parameter value to include for session cookie.
     */
    public String getSessionCookieDomain()
    {
        return sessionCookieDomain;
    }
    
    /**
     * Sets the "Domain" parameter value to include for session cookie.
     * 
     * @param value the "Domain" parameter value to include for session cookie.
     */
    public void setSessionCookieDomain(String value)
    {
        sessionCookieDomain = value;
    }
    
    /**
     * Default "HttpOnly" parameter value to include for session cookie.
     */
    public static final boolean DEFAULT_SESSION_COOKIE_HTTPONLY = true;
    public static final String PROPERTY_SESSION_COOKIE_HTTPONLY = "session-cookie-httponly";
    private boolean sessionCookieHttpOnly = DEFAULT_SESSION_COOKIE_HTTPONLY;
    public boolean getSessionCookieHttpOnly()
    {
        return sessionCookieHttpOnly;
    }
    public void setSessionCookieHttpOnly(boolean sessionCookieHttpOnly)
    {
        this.sessionCookieHttpOnly = sessionCookieHttpOnly;
    }

    /**
     * Default "maxAge" parameter value to include for session cookie.
     */
    public static final long DEFAULT_SESSION_COOKIE_MAXAGE = -1;
    public static final String PROPERTY_SESSION_COOKIE_MAXAGE = "session-cookie-maxage";
    private long sessionCookieMaxAge = DEFAULT_SESSION_COOKIE_MAXAGE;
    public long getSessionCookieMaxAge()
    {
        return sessionCookieMaxAge;
    }
    public void setSessionCookieMaxAge(long sessionCookieMaxAge)
    {
        this.sessionCookieMaxAge = sessionCookieMaxAge;
    }

    /**
     * Default name of the session ID cookie.
     */
    public static final String DEFAULT_SESSION_COOKIE_NAME = "AMFSessionId";
    public static final String PROPERTY_SESSION_COOKIE_NAME = "session-cookie-name";
    private String sessionCookieName = DEFAULT_SESSION_COOKIE_NAME;
    
    /**
     * @return the session cookie name to be used (default is "AMFSessionId").
     */
    public String getSessionCookieName()
    {
        return sessionCookieName;
    }
    
    /**
     * Sets the name of the session cookie to be used. Default is "AMFSessionId".
     * 
     * @param value the name of the session cookie to be used. Default is "AMFSessionId".
     */
    public void setSessionCookieName(String value)
    {
        sessionCookieName = value;
    }
    
    /**
     * Default "Path" parameter value to include for session cookie.
     */
    public static final String DEFAULT_SESSION_COOKIE_PATH = null;
    public static final String PROPERTY_SESSION_COOKIE_PATH = "session-cookie-path";
    private String sessionCookiePath = DEFAULT_SESSION_COOKIE_PATH;
    
    /**
     * @return the "Path" parameter value to include for session cookie.
     */
    public String getSessionCookiePath()
    {
        return sessionCookiePath;
    }
    
    /**
     * Sets the "Path" parameter value to include for session cookie.
     * 
     * @param value the "Path" parameter value to include for session cookie.
     */
    public void setSessionCookiePath(String value)
    {
        sessionCookiePath = value;
    }

    /**
     * Session timeout defaults to 15 minutes.
     */
    public static final int DEFAULT_SESSION_TIMEOUT_MINUTES = 15;
    public static final String PROPERTY_SESSION_TIMEOUT_MINUTES = "session-timeout-minutes";
    private int sessionTimeoutMinutes = DEFAULT_SESSION_TIMEOUT_MINUTES;
    
    public int getSessionTimeoutMinutes()
    {
        return sessionTimeoutMinutes;
    }
    
    public void setSessionTimeoutMinutes(int value)
    {
        sessionTimeoutMinutes = value;
    }

    /**
     * WebSocket support for Hixie-76 protocol messages is disabled by default.
     */
    public static final boolean DEFAULT_SUPPORT_WEBSOCKET_HIXIE76_PROTOCOL = false;
    public static final String PROPERTY_SUPPORT_WEBSOCKET_HIXIE76_PROTOCOL = "support-websocket-hixie76-protocol";
    private boolean supportWebSocketHixie76Protocol = DEFAULT_SUPPORT_WEBSOCKET_HIXIE76_PROTOCOL;
    
    /**
     * @return whether the Hixie-76 protocol spec is supported for WebSockets.
     */
    public boolean getSupportWebSocketHixie76Protocol()
    {
        return this.supportWebSocketHixie76Protocol;    
    }
    
    /**
     * @param value Whether the Hixie-76 protocol spec is supported for WebSockets.
     */
    public void setSupportWebSocketHixie76Protocol(boolean value)
    {
        this.supportWebSocketHixie76Protocol = value;    
    }
    
    /**
     * WebSocket support for RFC6455 binary frame type is disabled by default.
     */
    public static final boolean DEFAULT_SUPPORT_WEBSOCKET_RFC6455_BINARY_FRAME = false;
    
    private boolean supportWebSocketRFC6455BinaryFrame = DEFAULT_SUPPORT_WEBSOCKET_RFC6455_BINARY_FRAME;
    
    /**
     * @return whether the RFC6455 binary frame type is supported for WebSockets.
     */
    public boolean getSupportWebSocketRFC6455BinaryFrame()
    {
        return this.supportWebSocketRFC6455BinaryFrame;    
    }
    
    /**
     * @param value Whether the RFC6455 binary frame type is supported for WebSockets.
     */
    public void setSupportWebSocketRFC6455BinaryFrame(boolean value)
    {
        this.supportWebSocketRFC6455BinaryFrame = value;    
    }
    
    /**
     * The leading '/' is dropped before an exact comparison with crossDomainPath. With the default
     * path, "/crossdomain.xml" matches, but "/ctx/crossdomain.xml" becomes "ctx/crossdomain.xml"
     * and gets a 404.
     */
    void handleCrossDomainRequest (String requestURI, HttpRequest request, HttpProtocolHandler handler, MessageBroker broker)
    {
        if (requestURI.charAt(0) == '/')
        {
            requestURI = requestURI.substring(1);
        }
        if (requestURI.equals(crossDomainPath))
        {
            try 
            {
                byte[] bytes = null;
                // The policy file is read once under this object's lock and then served from the
                // cache, so later edits to the file are not picked up. A missing file is not
                // cached and is looked up again on every request.
                synchronized (this)
                {                
                    if (policyFileBytes != null)
                    {
                        bytes = policyFileBytes;
                    }
                    else
                    {                    
                        InputStream policyFileStream = broker.resolveInternalPath(crossDomainPath);
                        if (policyFileStream == null)
                        {
                            if (Log.isWarn())
                            {
                                Log.getLogger("Endpoint.General")
                                   .warn("Cross domain policy does not exist at the specified location under 'WEB-INF/flex/': " + crossDomainPath);
                            }
                            // handleHttpException sends the 404 and closes the connection; nothing
                            // is cached, so the next request looks the file up again.
                            handler.handleHttpException(request, new HttpException(404));
                            return;
                        }
                        try
                        {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] chunk = new byte[4096];
                            int count;
                            while ((count = policyFileStream.read(chunk)) != -1)
                            {
                                buffer.write(chunk, 0, count);
                            }
                            policyFileBytes = buffer.toByteArray();
                        }
                        finally
                        {
                            policyFileStream.close();
                        }
                        bytes = policyFileBytes;
                    }
                }
                
                HttpResponse response = request.getResponse();
                try
                {    
                    OutputStream responseBody = response.getOutputStream();
                    responseBody.write(bytes);
                    // Making the assumption here that this file is always XML...
                    response.addHeader("Content-Type", "application/xml");
                    // Content-Length is the size of the cached byte array.
                    response.addIntHeader("Content-Length", bytes.length);
                    // Special handler for setting custom response headers.
                    if (crossDomainResponseHandler != null)
                    {
                    	crossDomainResponseHandler.handleCrossDomainResponse(response);
                    }
                    // Otherwise, set no-cache response headers.
                    else
                    {                    
                        response.addNoCacheHeaders();
                    }                
                }
                finally
                {
                    // Flushed in finally so a response is always sent. If writing throws an
                    // IOException, the outer catch then answers 500 and closes the connection.
                    response.flush();
                }
             }
            catch (IOException e)
            {
                if (Log.isError())
                {
                    Log.getLogger("Endpoint.General")
                       .error("Failed to access and return the cross domain policy file: " + crossDomainPath, e);
                }
                // Any I/O failure while loading or writing the policy ends in a 500 and a closed
                // connection.
                handler.handleHttpException(request, new HttpException(500));
                return;
            }
        }
        else
        {
            if (Log.isDebug())
            {
                Log.getLogger("Endpoint.General")
                   .debug("Received cross domain policy request. No cross domain path is configured for this URI: " + requestURI);
            }
            // The URI names the policy file but does not match the configured path, so a 404 is
            // sent.
            handler.handleHttpException(request, new HttpException(404));
            return;
        }
    }
}
