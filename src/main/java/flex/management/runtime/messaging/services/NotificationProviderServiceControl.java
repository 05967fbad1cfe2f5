/*
 * Management control for a NotificationProviderService. It reports the class names of the
 * service's agent and subscription store. It also keeps three counters: registration requests,
 * deregistration requests and push attempts. The counters are created at zero in the constructor
 * and raised through the public increment methods as events occur; the getters read them without
 * locking. After registration, the three counter attributes are registered for polling under the
 * control's canonical object name.
 */
package flex.management.runtime.messaging.services;

import flex.management.BaseControl;
import flex.messaging.push.NotificationProviderService;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationProviderServiceControl extends ServiceControl implements NotificationProviderServiceControlMBean {

	private static final String TYPE = "NotificationProviderService";
	/**
	 * Returned as text when the agent or subscription store is absent, so these attributes never
	 * hold a Java null.
	 */
	private static final String NULL = "null";
	
	/**
	 * The number of requests received to deregister from push notifications
	 * since startup.
	 */
	protected AtomicInteger deregistrationRequestsReceivedCount;

	/**
	 * The number of attempts to push messages since startup.
	 */
	protected AtomicInteger pushMessageAttemptsCount;

	/**
	 * The number of requests received to register for push notifications
	 * since startup.
	 */
	protected AtomicInteger registrationRequestsReceivedCount;
	
	public NotificationProviderServiceControl(NotificationProviderService service, BaseControl parent) {
    	super(service, parent);

    	// Each control starts its counters at zero, so "since startup" means since this control
    	// was constructed.
    	deregistrationRequestsReceivedCount = new AtomicInteger(0);
		registrationRequestsReceivedCount = new AtomicInteger(0);
		pushMessageAttemptsCount = new AtomicInteger(0);
    }
	
	@Override
	protected void onRegistrationComplete() {
        // Register the counters for polling
        String name = getObjectName().getCanonicalName();
        String [] pollablePerInterval = new String [] {
            "DeregistrationRequestsReceivedSinceStartup",
            "PushMessageAttemptsSinceStartup",
            "RegistrationRequestsReceivedSinceStartup"
        };
        // Two values, 151 and 50, are passed unchanged to the registrar with the names. Each name
        // must match a getter without its get prefix.
        getRegistrar().registerObjects(new int[] {151, 50}, name, pollablePerInterval);
    }

    @Override
    public String getType() {
    	return TYPE;
    }

    @Override
    public String getAgentClass() {
        // The agent is fetched from the service on each call. The name is that of its runtime
        // class, so a subclass reports its own name.
        Object agent = ((NotificationProviderService)service).getAgent();
        if (agent != null) {
            return agent.getClass().getName();
        }
        else {
            return NULL;
        }
    }

    @Override
    public int getDeregistrationRequestsReceivedSinceStartup() {
        return deregistrationRequestsReceivedCount.get();
    }

    @Override
    public int getPushMessageAttemptsSinceStartup() {
        return pushMessageAttemptsCount.get();
    }

    @Override
    public int getRegistrationRequestsReceivedSinceStartup() {
        return registrationRequestsReceivedCount.get();
    }

    @Override
    public String getSubscriptionStoreClass() {
        // This works the same way as the agent class: the store's runtime class name is returned,
        // or the text null when there is no store.
        Object subscriptionStore = ((NotificationProviderService)service).getSubscriptionStore();
        if (subscriptionStore != null) {
            return subscriptionStore.getClass().getName();
        }
        else {
            return NULL;
        }
    }
    
    /**
     * incrementAndGet keeps concurrent increments from being lost without a lock. The same holds
     * for the other two increment methods.
     */
    public void incrementDeregistrationRequestsReceivedCount() {
        deregistrationRequestsReceivedCount.incrementAndGet();
    }

    public void incrementPushMessageAttemptsCount() {
        pushMessageAttemptsCount.incrementAndGet();
    }

    public void incrementRegistrationRequestsReceivedCount() {
        registrationRequestsReceivedCount.incrementAndGet();
    }

}
