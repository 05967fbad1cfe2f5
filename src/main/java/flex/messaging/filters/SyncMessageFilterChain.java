package flex.messaging.filters;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The chain of <code>BaseSyncMessageFilter</code>s the <code>AsyncMessageBroker</code> runs when it
 * routes a message to a service synchronously. Its last link routes the message to the service
 * through the broker's <code>filteredRouteMessageToService</code> or
 * <code>filteredRouteCommandToService</code>.
 */
public class SyncMessageFilterChain
{
    private final Object lock = new Object();
    private final AsyncMessageBroker broker;
    private final List<BaseSyncMessageFilter> filters = new ArrayList<BaseSyncMessageFilter>();
    /** Snapshot of the filters, replaced whenever one is added. */
    private volatile BaseSyncMessageFilter[] chain = new BaseSyncMessageFilter[0];
    /** The last link, routing to the service. */
    private final BaseSyncMessageFilter route = new ServiceRoute();
    private volatile boolean started;

    /**
     * Constructs an empty chain that routes through the given broker.
     *
     * @param broker The broker that routes filtered messages to services.
     */
    public SyncMessageFilterChain(AsyncMessageBroker broker)
    {
        this.broker = broker;
    }

    /**
     * Adds a filter at the end of the chain, nearest the services. Configured filters are added
     * through this method, which BlazeDS looks up by reflection.
     *
     * @param filter The filter to add.
     */
    public void add(BaseSyncMessageFilter filter)
    {
        synchronized (lock)
        {
            filters.add(filter);
            relink();
        }
    }

    /**
     * Adds a filter at the start of the chain.
     *
     * @param filter The filter to add.
     */
    public void addFirst(BaseSyncMessageFilter filter)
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
        for (BaseSyncMessageFilter filter : chain)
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
        BaseSyncMessageFilter[] current = chain;
        for (int i = current.length - 1; i >= 0; i--)
        {
            if (current[i].isStarted())
                current[i].stop();
        }
        started = false;
    }

    /**
     * Runs a request through the filters and on to its service.
     *
     * @param message The request.
     * @param endpoint The endpoint that received the request.
     * @return The reply; an <code>AcknowledgeMessage</code> for a non-command request unless a
     *         filter replaced it.
     */
    public AsyncMessage filterRequest(Message message, Endpoint endpoint)
    {
        BaseSyncMessageFilter[] current = chain;
        return (current.length == 0 ? route : current[0]).filterRequest(message, endpoint);
    }

    /**
     * Runs a pushed message through every filter's <code>filterPush</code> in chain order.
     *
     * @param message The pushed message.
     * @param recipient The FlexClient the message is pushed to.
     * @param endpoint The endpoint that pushes the message.
     * @return false when a filter dropped the message.
     */
    public boolean filterPush(AsyncMessage message, FlexClient recipient, Endpoint endpoint)
    {
        for (BaseSyncMessageFilter filter : chain)
        {
            if (!filter.filterPush(message, recipient, endpoint))
                return false;
        }
        return true;
    }

    /**
     * Links the filters to each other and the last one to the service route; the caller holds
     * the lock.
     */
    private void relink()
    {
        BaseSyncMessageFilter[] linked = filters.toArray(new BaseSyncMessageFilter[filters.size()]);
        for (int i = 0; i < linked.length; i++)
            linked[i].setNext(i == linked.length - 1 ? route : linked[i + 1]);
        chain = linked;
    }

    /**
     * The end of the chain: routes the request to its service through the broker.
     */
    private class ServiceRoute extends BaseSyncMessageFilter
    {
        @Override
        public AsyncMessage filterRequest(Message message, Endpoint endpoint)
        {
            if (message instanceof CommandMessage)
                return broker.filteredRouteCommandToService((CommandMessage)message, endpoint);
            return broker.filteredRouteMessageToService(message, endpoint);
        }
    }
}
