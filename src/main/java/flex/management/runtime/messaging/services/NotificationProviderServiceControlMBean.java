package flex.management.runtime.messaging.services;

/**
 * Reports the classes the notification provider uses and its request counters since startup. The
 * class getters answer the literal text "null" when nothing is set.
 */
public interface NotificationProviderServiceControlMBean extends ServiceControlMBean {

	/**
     * Returns the class name of the notification provider's agent.
     * @return The class name of the notification provider's agent, or "null" if there is none.
     */
    String getAgentClass();

    /**
     * Returns the class name of the notification provider's subscription store.
     * @return The class name of the notification provider's subscription store, or "null" if there is none.
     */
    String getSubscriptionStoreClass();

    /**
     * The number of registration requests received since the server started.
     * @return The number of registration requests received since the server started.
     */
    int getRegistrationRequestsReceivedSinceStartup();

    /**
     * The number of deregistration requests received since the server started.
     * @return The number of deregistration requests received since the server started.
     */
    int getDeregistrationRequestsReceivedSinceStartup();

    /**
     * The number of push message attempts since the server started.
     * @return The number of push message attempts since the server started.
     */
    int getPushMessageAttemptsSinceStartup();

}
