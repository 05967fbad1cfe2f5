package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.NIOAMFEndpointControl;
import flex.messaging.MessageBroker;
import flex.messaging.endpoints.amf.AsyncAMFFilter;
import flex.messaging.endpoints.amf.AsyncBatchProcessFilter;
import flex.messaging.endpoints.amf.AsyncLegacyFilter;
import flex.messaging.endpoints.amf.AsyncNIOSessionFilter;
import flex.messaging.endpoints.amf.AsyncSerializationFilter;
import flex.messaging.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The NIOAMFEndpoint implements a non-blocking HTTP socket server
 * that processes client AMF requests.
 */
public class NIOAMFEndpoint extends BasePollingNIOHTTPEndpoint
{
    //--------------------------------------------------------------------------
    //
    // Constants
    //
    //--------------------------------------------------------------------------    

    public static final String LOG_CATEGORY = "Endpoint.NIOAMF";

    //--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------    

    /**
     * Constructor.
     */
    public NIOAMFEndpoint()
    {
	this(false);
    }
    
    /**
     * Constructor.
     */
    public NIOAMFEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------
   
    /**
     * Starts this <tt>Endpoint</tt>.
     */
    public void start()
    {
        // Starting twice is a no-op. Returning here keeps a second call from re-running
        // super.start() and logging the start message again.
        if (isStarted())
            return;

        super.start();
    
        // The message reads socketServer, so it is logged only after super.start() has completed.
        if (Log.isDebug())
            Log.getLogger(getLogCategory()).debug("NIOAMFEndpoint '" + getId() + 
                                                  "' has started and is using server '" + socketServer.getId() + "'.");
    }
    
    /**
     * Creates an <tt>AsyncAMFFilter</tt> chain to process AMF messaging 
     * content. The default chain includes the minimum set of filters
     * required for AMF serialization, remoting and messaging.
     * 
     * @return The head of the AMF filter chain.
     */
    protected AsyncAMFFilter createAsyncFilterChain()
    {
    	// List order is chain order. The first member becomes the head that buildChain returns, so
    	// serialization always comes first.
    	List<AsyncAMFFilter> members = new ArrayList<AsyncAMFFilter>();
    	
    	members.add(new AsyncSerializationFilter(this, getLogCategory(), getTypeMarshaller()));
    	// The session filter is added only when session rewriting is enabled. Otherwise
    	// serialization is followed directly by the legacy filter.
    	if (isSessionRewritingEnabled())
    	    members.add(new AsyncNIOSessionFilter(this));
    	
    	// This needs the broker's login manager, so getMessageBroker() must be non-null when the
    	// chain is built.
    	members.add(new AsyncLegacyFilter(getMessageBroker().getLoginManager()));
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
     * Provides the content-type of responses for the AMF protocol.
     * 
     * @return application/x-amf
     */
    protected String getResponseContentType()
    {
        return "application/x-amf";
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
        return "flex.messaging.io.amf.AmfMessageDeserializer";
    }

    /**
     * Returns the name of the serializer for this protocol.
     * 
     * @return The class name.
     */
    protected String getSerializerClassName()
    {
        return "flex.messaging.io.amf.AmfMessageSerializer";
    }
    
    /**
     * The control is created against the broker's control and registered before it is handed to
     * setControl.
     */
    protected void setupEndpointControl(MessageBroker broker)
    {
        controller = new NIOAMFEndpointControl(this, broker.getControl());
        controller.register(); 
        setControl(controller);
    }
}
