package flex.messaging.filters;

import flex.messaging.MessageContext;
import flex.messaging.MessageHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The chain of <code>BaseAsyncMessageFilter</code>s between the socket server endpoints and the
 * <code>AsyncMessageBroker</code>. Its next handler is the broker and its previous handler the
 * endpoint (or the splitter that joins several endpoints). Requests run through the filters in
 * order and replies in reverse order; with no filters the chain passes straight through.
 */
public class AsyncMessageFilterChain implements MessageHandler
{
    private final Object lock = new Object();
    private final List<BaseAsyncMessageFilter> filters = new ArrayList<BaseAsyncMessageFilter>();
    /** Snapshot of the filters, replaced whenever one is added. */
    private volatile BaseAsyncMessageFilter[] chain = new BaseAsyncMessageFilter[0];
    /** Takes a reply leaving the first filter back to the chain's previous handler. */
    private final MessageHandler head = new Head();
    /** Takes a request leaving the last filter on to the chain's next handler. */
    private final MessageHandler tail = new Tail();

    private MessageHandler next;
    private MessageHandler prev;
    private volatile boolean started;

    /**
     * Constructs an empty chain.
     */
    public AsyncMessageFilterChain()
    {
        super();
    }

    /**
     * Returns the handler requests go to after the filters, normally the broker.
     *
     * @return The next handler.
     */
    public MessageHandler getNext()
    {
        return next;
    }

    /**
     * Sets the handler requests go to after the filters.
     *
     * @param value The next handler.
     */
    public void setNext(MessageHandler value)
    {
        next = value;
    }

    /**
     * Returns the handler replies go to after the filters, normally the endpoint.
     *
     * @return The previous handler.
     */
    public MessageHandler getPrev()
    {
        return prev;
    }

    /**
     * Sets the handler replies go to after the filters.
     *
     * @param value The previous handler.
     */
    public void setPrev(MessageHandler value)
    {
        prev = value;
    }

    /**
     * Adds a filter at the end of the chain, nearest the broker. Configured filters are added
     * through this method, which BlazeDS looks up by reflection.
     *
     * @param filter The filter to add.
     */
    public void add(BaseAsyncMessageFilter filter)
    {
        synchronized (lock)
        {
            filters.add(filter);
            relink();
        }
    }

    /**
     * Adds a filter at the start of the chain, nearest the endpoints.
     *
     * @param filter The filter to add.
     */
    public void addFirst(BaseAsyncMessageFilter filter)
    {
        synchronized (lock)
        {
            filters.add(0, filter);
            relink();
        }
    }

    /**
     * Returns whether the chain holds no filters.
     *
     * @return true if there are no filters.
     */
    public boolean isEmpty()
    {
        return chain.length == 0;
    }

    /**
     * Starts the filters in chain order.
     */
    public void start()
    {
        if (started)
            return;
        for (BaseAsyncMessageFilter filter : chain)
        {
            if (!filter.isStarted())
                filter.start();
        }
        started = true;
    }

    /**
     * Stops the filters in reverse chain order.
     */
    public void stop()
    {
        if (!started)
            return;
        BaseAsyncMessageFilter[] current = chain;
        for (int i = current.length - 1; i >= 0; i--)
        {
            if (current[i].isStarted())
                current[i].stop();
        }
        started = false;
    }

    /**
     * Runs a request through the filters, or straight on to the next handler when empty.
     *
     * @param context The context of the request.
     */
    public void in(MessageContext context)
    {
        BaseAsyncMessageFilter[] current = chain;
        context.doIn(current.length == 0 ? next : current[0]);
    }

    /**
     * Runs a reply back through the filters, or straight to the previous handler when empty.
     *
     * @param context The context of the reply.
     */
    public void out(MessageContext context)
    {
        BaseAsyncMessageFilter[] current = chain;
        context.doOut(current.length == 0 ? prev : current[current.length - 1]);
    }

    /**
     * Runs a pushed message through every filter's <code>filterPush</code> in chain order.
     *
     * @param message The pushed message.
     * @param recipient The FlexClient the message is pushed to.
     * @param endpoint The endpoint that pushes the message.
     * @return The message to push, or null when a filter dropped it.
     */
    public AsyncMessage filterPush(AsyncMessage message, FlexClient recipient, Endpoint endpoint)
    {
        for (BaseAsyncMessageFilter filter : chain)
        {
            message = filter.filterPush(message, recipient, endpoint);
            if (message == null)
                return null;
        }
        return message;
    }

    /**
     * Links the filters to each other and to the head and tail adapters; the caller holds the lock.
     */
    private void relink()
    {
        BaseAsyncMessageFilter[] linked = filters.toArray(new BaseAsyncMessageFilter[filters.size()]);
        for (int i = 0; i < linked.length; i++)
        {
            linked[i].setPrev(i == 0 ? head : linked[i - 1]);
            linked[i].setNext(i == linked.length - 1 ? tail : linked[i + 1]);
        }
        chain = linked;
    }

    /**
     * The outbound end of the filters: passes replies to the chain's previous handler.
     */
    private class Head implements MessageHandler
    {
        public MessageHandler getNext()
        {
            BaseAsyncMessageFilter[] current = chain;
            return current.length == 0 ? next : current[0];
        }

        public void setNext(MessageHandler value)
        {
            throw new UnsupportedOperationException();
        }

        public MessageHandler getPrev()
        {
            return prev;
        }

        public void setPrev(MessageHandler value)
        {
            throw new UnsupportedOperationException();
        }

        public void in(MessageContext context)
        {
            context.doIn(getNext());
        }

        public void out(MessageContext context)
        {
            context.doOut(prev);
        }
    }

    /**
     * The inbound end of the filters: passes requests to the chain's next handler.
     */
    private class Tail implements MessageHandler
    {
        public MessageHandler getNext()
        {
            return next;
        }

        public void setNext(MessageHandler value)
        {
            throw new UnsupportedOperationException();
        }

        public MessageHandler getPrev()
        {
            BaseAsyncMessageFilter[] current = chain;
            return current.length == 0 ? prev : current[current.length - 1];
        }

        public void setPrev(MessageHandler value)
        {
            throw new UnsupportedOperationException();
        }

        public void in(MessageContext context)
        {
            context.doIn(next);
        }

        public void out(MessageContext context)
        {
            context.doOut(getPrev());
        }
    }
}
