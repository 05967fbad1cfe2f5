package flex.messaging.push;

import flex.messaging.config.ConfigMap;

/**
 * A PushNotificationAgent is associated with a NotificationProviderService
 * to provide the implementation to send messages to clients using a certain
 * PushNotification implementation. This could be Apples APN, GCM, or any other
 * implementation of a notification/messaging service. Implementers
 * should be aware that the NotificationProviderService can and will use a single
 * PushNotificationAgent for a set of subscribers. The state of the agent and it's 
 * configuration is globally applicable to the subscribers. This relationship can 
 * be viewed in the following picture:
 * 
 * 
 * <pre>
 * 
 * Client Devices           BlazeDS								   Push Notification Service (APN or GCM, etc.)
 * 
 *                 | NotificationProviderService | PushNotificationAgent |
 *  Subscriber 1 --|                             |                       |
 *  Subscriber 2 --|                             |                       |--- Connection to the Apn or GCM or other Service
 *  Subscriber 3 --|                             |                       |--- Send method for sending a PushMessage
 *  Subscriber 4 --|-----------------------------|-----------------------|--- Initialization for configurations, etc.
 * </pre>
 * 
 */
public interface PushNotificationAgent
{	
	 // Delegated NotificationProviderService APIs	 
	
	/**
     * Sends messages to registered Providers (i.e. Apple APNS, GCM, etc.).
     * 
     * @param message
     */
    public Object sendPushMessage(PushMessage message) throws PushException;
    
    /**
     * NotificationProviderService.initialize calls this once, after its subscription store is set,
     * and passes the service's whole configuration. One agent serves all subscribers.
     */
    public void initialize(NotificationProviderService notificationProviderService, ConfigMap properties);  

    /**
     * Called from the service's stop(), after the service itself has stopped, only when an agent
     * is set.
     */
    public void shutdown();
}
