package flex.messaging.filters;

import flex.messaging.FlexComponent;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;

/**
 * Base class of the filters of the synchronous message filter chain, which runs when the
 * <code>AsyncMessageBroker</code> routes a message to a service synchronously (servlet based
 * endpoints). Filters are created from <code>&lt;sync-message-filters&gt;</code> in the
 * configuration through the public no-arg constructor, or added by code through the chain.
 * <p>
 * A filter hands a request on with <code>getNext().filterRequest(message, endpoint)</code>; the
 * last link of the chain routes it to the service and returns the reply. The defaults pass
 * everything through.
 * </p>
 */
public abstract class BaseSyncMessageFilter implements FlexComponent
{
    private String id;
    private BaseSyncMessageFilter next;
    private volatile boolean started;

    /**
     * Constructs a filter; configured filters are created through this constructor.
     */
    public BaseSyncMessageFilter()
    {
        super();
    }

    /**
     * Stores the id of the filter. Subclasses that read properties override this and call super.
     *
     * @param id The id of the filter.
     * @param properties The properties of the filter.
     */
    public void initialize(String id, ConfigMap properties)
    {
        this.id = id;
    }

    /**
     * Returns the id the filter was initialized with.
     *
     * @return The id, or null if the filter was not initialized.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Starts the filter.
     */
    public void start()
    {
        started = true;
    }

    /**
     * Stops the filter.
     */
    public void stop()
    {
        started = false;
    }

    /**
     * Returns whether the filter is started.
     *
     * @return true while started.
     */
    public boolean isStarted()
    {
        return started;
    }

    /**
     * Returns the link a request goes to after this filter.
     *
     * @return The next link of the chain.
     */
    public BaseSyncMessageFilter getNext()
    {
        return next;
    }

    /**
     * Sets the link a request goes to after this filter.
     *
     * @param next The next link of the chain.
     */
    public void setNext(BaseSyncMessageFilter next)
    {
        this.next = next;
    }

    /**
     * Filters a request on its way to a service and returns the reply.
     *
     * @param message The request.
     * @param endpoint The endpoint that received the request.
     * @return The reply of the rest of the chain.
     */
    public AsyncMessage filterRequest(Message message, Endpoint endpoint)
    {
        return getNext().filterRequest(message, endpoint);
    }

    /**
     * Filters a message about to be pushed to a client over a servlet based endpoint.
     *
     * @param message The pushed message.
     * @param recipient The FlexClient the message is pushed to.
     * @param endpoint The endpoint that pushes the message.
     * @return true to push the message, false to drop it.
     */
    public boolean filterPush(AsyncMessage message, FlexClient recipient, Endpoint endpoint)
    {
        return true;
    }
}
