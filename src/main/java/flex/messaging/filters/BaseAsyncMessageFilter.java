package flex.messaging.filters;

import flex.messaging.FlexComponent;
import flex.messaging.MessageContext;
import flex.messaging.MessageHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;

/**
 * Base class of the filters of the asynchronous message filter chain that runs between the
 * socket server endpoints and the <code>AsyncMessageBroker</code>. Filters are created from
 * <code>&lt;async-message-filters&gt;</code> in the configuration through the public no-arg
 * constructor, or added by code through the chain.
 * <p>
 * The defaults pass everything through: <code>in</code> hands the context on to the next handler,
 * <code>out</code> back to the previous one, and <code>filterPush</code> returns the pushed message
 * unchanged. Subclasses override what they need.
 * </p>
 */
public abstract class BaseAsyncMessageFilter implements MessageHandler, FlexComponent
{
    private String id;
    private MessageHandler next;
    private MessageHandler prev;
    private volatile boolean started;

    /**
     * Constructs a filter; configured filters are created through this constructor.
     */
    public BaseAsyncMessageFilter()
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
     * Returns the handler inbound contexts go to after this filter.
     *
     * @return The next handler.
     */
    public MessageHandler getNext()
    {
        return next;
    }

    /**
     * Sets the handler inbound contexts go to after this filter.
     *
     * @param value The next handler.
     */
    public void setNext(MessageHandler value)
    {
        next = value;
    }

    /**
     * Returns the handler outbound contexts go to after this filter.
     *
     * @return The previous handler.
     */
    public MessageHandler getPrev()
    {
        return prev;
    }

    /**
     * Sets the handler outbound contexts go to after this filter.
     *
     * @param value The previous handler.
     */
    public void setPrev(MessageHandler value)
    {
        prev = value;
    }

    /**
     * Passes the inbound context on to the next handler.
     *
     * @param context The context of the request.
     */
    public void in(MessageContext context)
    {
        context.doIn(getNext());
    }

    /**
     * Passes the outbound context back to the previous handler.
     *
     * @param context The context of the reply.
     */
    public void out(MessageContext context)
    {
        context.doOut(getPrev());
    }

    /**
     * Filters a message about to be pushed to a client over a socket server endpoint.
     *
     * @param message The pushed message.
     * @param recipient The FlexClient the message is pushed to.
     * @param endpoint The endpoint that pushes the message.
     * @return The message to push, possibly changed or replaced, or null to drop it.
     */
    public AsyncMessage filterPush(AsyncMessage message, FlexClient recipient, Endpoint endpoint)
    {
        return message;
    }
}
