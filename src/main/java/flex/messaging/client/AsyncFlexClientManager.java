package flex.messaging.client;

import flex.messaging.AsyncMessageBroker;

/**
 * The FlexClient manager of an <code>AsyncMessageBroker</code>. It creates
 * <code>AsyncFlexClient</code>s, which run pushed messages through the broker's filter chains.
 * BlazeDS looks up the constructor that takes the broker by reflection.
 */
public class AsyncFlexClientManager extends FlexClientManager
{
    /**
     * Constructs the manager of the given broker, managed when the broker is.
     *
     * @param broker The broker.
     */
    public AsyncFlexClientManager(AsyncMessageBroker broker)
    {
        super(broker.isManaged(), broker);
    }

    /**
     * Creates an <code>AsyncFlexClient</code> with the given id, or with a new id when it is null.
     *
     * @param id The id of the new FlexClient, or null.
     * @return The new FlexClient.
     */
    @Override
    protected FlexClient createFlexClient(String id)
    {
        return id == null ? new AsyncFlexClient(this) : new AsyncFlexClient(this, id);
    }
}
