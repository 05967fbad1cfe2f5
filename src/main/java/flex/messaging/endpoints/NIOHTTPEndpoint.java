package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.NIOHTTPEndpointControl;
import flex.messaging.MessageBroker;
import flex.messaging.endpoints.amf.AsyncAMFFilter;
import flex.messaging.endpoints.amf.AsyncBatchProcessFilter;
import flex.messaging.endpoints.amf.AsyncNIOSessionFilter;
import flex.messaging.endpoints.amf.AsyncSerializationFilter;
import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;
import flex.messaging.security.SecurityException;

import java.util.ArrayList;
import java.util.List;

/**
 * The NIOHTTPEndpoint implements a non-blocking HTTP socket server
 * that processes client XML requests.
 */
public class NIOHTTPEndpoint extends BasePollingNIOHTTPEndpoint
{
    //--------------------------------------------------------------------------
    //
    // Constants
    //
    //--------------------------------------------------------------------------    

    public static final String LOG_CATEGORY = "Endpoint.NIOHTTP";
    
    /**
     * Message number given to the SecurityException that is thrown when a request's Content-Type
     * is not accepted.
     */
    private static final int IMPROPER_CONTENT_TYPE = 10068;

    //--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------    

    /**
     * Constructor.
     */
    public NIOHTTPEndpoint()
    {
	this(false);
    }
    
    /**
     * Constructor.
     */
    public NIOHTTPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------
    
    /**
     * Returns the Message argument unaltered.
     * 
     * @param message The Message to return.
     * @return The Message passed in.
     */
    public Message convertToSmallMessage(Message message)
    {
        // This endpoint never converts to a smaller form. The same instance is returned, including
        // null.
        return message;
    }    
    
    /**
     * Verifies that the content-type of the <code>HttpRequest</code>
     * is absent or equals "application/xml" before passing it to the base
     * <code>serviceHttpRequest()</code> implementation.
     * 
     * @param request The <code>HttpRequest</code> to service.
     * @param httpHandler The receiving <code>HttpProtocolHandler</code>.
     */
    public void serviceHttpRequest(HttpRequest request, HttpProtocolHandler httpHandler) throws HttpException
    {
        // A request without a Content-Type header yields null, and that request is accepted.
        String contentType = request.getHeader("Content-Type");
        // The comparison is exact and case-sensitive. "application/xml" passes, but
        // "application/xml; charset=UTF-8" and "Application/XML" are rejected.
        boolean xmlContentType = contentType == null || contentType.equals("application/xml");
        if (xmlContentType)
            super.serviceHttpRequest(request, httpHandler);
        else
        {
            // A rejected request is never handed to the base implementation. The endpoint id fills
            // the message's single argument.
            SecurityException se = new SecurityException();
            se.setMessage(IMPROPER_CONTENT_TYPE, new Object[] {id});
            throw se;
        }
    }
    
    /**
     * Starts this <tt>Endpoint</tt>.
     */
    public void start()
    {
        // Starting twice is a no-op. Returning here keeps a second call from re-running
        // super.start() and logging again.
        if (isStarted())
            return;
        
        super.start();
    
        if (Log.isDebug())
            Log.getLogger(getLogCategory()).debug("NIOHTTPEndpoint '" + getId() + 
                                                  "' has started and is using server '" + socketServer.getId() + "'.");
    }
    
    /**
     * Creates an <tt>AsyncAMFFilter</tt> chain to process XML messaging content. 
     * The default chain includes the minimum set of filters required for AMFX 
     * serialization, optional session rewriting and batch processing.
     * 
     * @return The head of the AMF filter chain.
     */
    protected AsyncAMFFilter createAsyncFilterChain()
    {
    	// Unlike the AMF chain, this one has no legacy filter. It runs serialization, the optional
    	// session filter, then batch processing.
    	List<AsyncAMFFilter> members = new ArrayList<AsyncAMFFilter>();
    	
    	members.add(new AsyncSerializationFilter(this, getLogCategory(), getTypeMarshaller()));
    	if (isSessionRewritingEnabled())
    	    members.add(new AsyncNIOSessionFilter(this));
    	members.add(new AsyncBatchProcessFilter(this));
    	return AsyncAMFFilter.buildChain(members);
    }
    
    /**
     * All subclasses must implement this method to return a unique
     * <code>String</code> that identifies their endpoint type. 
     * The returned <code>String</code> is used by the logging framework
     * as a category and by the management framework as a sub-type.
     *
     * @return <code>String</code> a unique identifier for the endpoint type.
     */
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }
    
    /**
     * Provides the content-type of responses for the AMFX protocol.
     * 
     * @return application/xml
     */
    protected String getResponseContentType()
    {
        // This matches the only explicit request Content-Type that serviceHttpRequest accepts.
        return "application/xml";
    }
    
    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------
            
    /**
     * Returns the name of the deserializer for the protocol.
     * 
     * @return The class name.
     */
    protected String getDeserializerClassName()
    {
        return "flex.messaging.io.amfx.AmfxMessageDeserializer";
    }

    /**
     * Returns the name of the serializer for this protocol.
     * 
     * @return The class name.
     */
    protected String getSerializerClassName()
    {
        return "flex.messaging.io.amfx.AmfxMessageSerializer";
    }
    
    /**
     * The control is created against the broker's control and registered before it is handed to
     * setControl.
     */
    protected void setupEndpointControl(MessageBroker broker)
    {
        controller = new NIOHTTPEndpointControl(this, broker.getControl());
        controller.register(); 
        setControl(controller);
    }
}
