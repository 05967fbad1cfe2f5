package flex.messaging.push;

import flex.messaging.client.FlexClient;

/**
 * Listener for PushEvents that occur within the NotificationSupplier's lifecycle
 * 
 */
public interface PushEventListener
{
    /**
     * Called when push is updated. The registration information is included, 
     * as well as the client.
     * 
     * @param client The client the update is from.
     */
    public void pushStatusUpdated(FlexClient client, PushSubscriptionInformation registration);
    
    /**
     * Called when push is disabled. The registration information is included, 
     * as well as the client.
     * 
     * @param client The client the disable is from.
     * 
     */
    public void pushDisabled(FlexClient client, PushSubscriptionInformation registration);
}
