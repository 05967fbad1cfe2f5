package flex.messaging.push;

import flex.management.runtime.messaging.services.NotificationProviderServiceControl;
import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.AbstractService;
import flex.messaging.util.ClassUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notification Supplier which maintains device subscription information
 * and supplies notification information utilising the associated PushNotificationAgent.
 */
@SuppressWarnings("unchecked")
public class NotificationProviderService extends AbstractService
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    public NotificationProviderService()
    {
        // The default constructor creates an unmanaged service.
        this(false);
    }
    
    public NotificationProviderService(boolean enableManagement)
    {
        super(enableManagement);
        // Calls the superclass setter directly, because this class's setId ignores every id.
        super.setId(ID);
    }
    
    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------

    public final String ID = "NotificationProviderService";
    
    //--------------------------------------------------------------------------
    //
    // Protected/Private Properties
    //
    //--------------------------------------------------------------------------
    
    protected final CopyOnWriteArrayList<PushEventListener> pushListeners = new CopyOnWriteArrayList<PushEventListener>();    
    protected SubscriptionPersistence subscriptionStore;
    protected PushNotificationAgent agent;
    protected NotificationProviderServiceControl controller;
    
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Executed in response to a Subscription Information command to update the subscription (upsert).
     * 
     * @param flexClient The client that it being updated.
     * 
     * @param information SubscriptionInformation about the command.
     *  
     */
    public void updatePushNotificationRegistration(FlexClient flexClient, PushSubscriptionInformation information) throws PushException
    {
    	// Counters are only updated when the service is managed and setupServiceControl has
    	// created the controller.
    	if (managed && controller != null)
            controller.incrementRegistrationRequestsReceivedCount();
    	
        // Persist first. If the store throws, no listener is notified.
        subscriptionStore.persist(flexClient, information);
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed meanwhile
        // do not affect this pass. A listener that throws stops the rest and propagates.
        for (PushEventListener listener : pushListeners)
        {
            listener.pushStatusUpdated(flexClient, information);
        }
    }

    /**
     * Executed in response to a Subscription Information command to remove push.
     * @param flexClient The client that it being updated.
     * 
     * @param information SubscriptionInformation about the command.
     */
    public void removePushNotificationRegistration(FlexClient flexClient, PushSubscriptionInformation information) throws PushException
    {
    	if (managed && controller != null)
            controller.incrementDeregistrationRequestsReceivedCount();
    	
        // The boolean result of remove is ignored, so listeners are notified even when nothing was
        // removed.
        subscriptionStore.remove(flexClient, information);
        for (PushEventListener listener : pushListeners)
        {
            listener.pushDisabled(flexClient, information);
        }
    }
    
    /**
     * Registers a PushEvent listener with this NotificationSupplier.
     * @param listener The listener to notify of changes in status.
     */
    public void registerPushEventListener(PushEventListener listener)
    {
        if (listener != null)
        {
            // Null listeners are ignored. A listener already present by equals() is not added
            // twice, so each is notified once.
            pushListeners.addIfAbsent(listener);
        }
    }
    
    /**
     * Deregisters a PushEvent listener with this NotificationSupplier.
     * @param listener The listener to no longer notify of changes in status.
     */
    public void deregisterPushEventListener(PushEventListener listener)
    {
        if (listener != null)
        {
            pushListeners.remove(listener);
        }
    }

    /**
     * Sends a Message to the specified Client. This looks up the subscription
     * information associated with the client and attaches it to the message.
     * 
     * @param flexClient The client to send the Message to.
     * @param pushMessage A Push Message
     * @return Acknowledgement of Message handling.
     */
    public Object sendPushMessage(FlexClient flexClient, PushMessage pushMessage) throws PushException
    {
    	// Checked before the lookup so a null message fails without touching the store.
    	if (pushMessage == null) throw new PushException("Cannot send a null message");
        // lookup may return null for an unregistered client. The message is then sent with null
        // subscription information.
        PushSubscriptionInformation info = subscriptionStore.lookup(flexClient); 
        pushMessage.setPushSubscriptionInformation(info);
        
        return sendPushMessage(pushMessage);
    }
    
    /**
     * Sends a Message through the push notification agent.
     * 
     * @param pushMessage A Push Message
     * @return Acknowledgement of Message handling.
     */
    public Object sendPushMessage(PushMessage pushMessage) throws PushException
    {
    	// This counts attempts, not deliveries. It is incremented before the agent is called.
    	if (managed && controller != null)
            controller.incrementPushMessageAttemptsCount();
    	
        // Requires an agent, which initialize guarantees or else fails.
        return agent.sendPushMessage(pushMessage);
    }
    
    /**
     * Initialize global settings.
     * 
     * @param id
     * @param configMap
     */
    @Override
     public void initialize(String id, ConfigMap configMap)
    {
        log.info("Push Notification Service initializing...");
        
        super.initialize(id, configMap);
     
        // Set the listeners.
        List<String> pushListenerClasses = configMap.getPropertyAsList(PUSH_LISTENER_CLASS, null);
        // An absent property means no listeners are configured.
        if (pushListenerClasses != null)
        {
            for (String pushListenerClass : pushListenerClasses)
            {
                // Load the listener in the context of the messagebroker's class loader.
                Class pushListenerCls = ClassUtil.createClass(pushListenerClass, getMessageBroker().getClassLoader());
                Object pushListenerObj = ClassUtil.createDefaultInstance(pushListenerCls, null);
                // A class that does not implement PushEventListener is logged and skipped.
                // Initialization continues.
                if (pushListenerObj instanceof PushEventListener)
                {
                    registerPushEventListener((PushEventListener)pushListenerObj);
                }
                else
                {
                    // Warn that the class does not implement the correct interface, and continue
                    String warning = MessageFormat.format("Error: Listener class {0} does not implement " + PushEventListener.class.getName(), pushListenerClass);
                    log.error(warning);
                }
            }
        }        
        
        // Configure the subscriptionStore class
        String subscriptionStoreClass = configMap.getPropertyAsString(SUBSCRIPTION_PERSISTENCE_CLASS, null);
        // A configured class that is not a SubscriptionPersistence is ignored here and falls
        // through to the null check.
        if (subscriptionStoreClass != null)
        {
            Class cls = ClassUtil.createClass(subscriptionStoreClass, getMessageBroker().getClassLoader());
            Object subStoreObj = ClassUtil.createDefaultInstance(cls, null);
            if (subStoreObj instanceof SubscriptionPersistence)
            {
                subscriptionStore = (SubscriptionPersistence)subStoreObj;                
                // The store receives the whole service configuration.
                subscriptionStore.initialize(configMap);
            }
        }
        // ** THROW ** if we don't have one
        if (subscriptionStore == null){
            // Throw error
            ConfigurationException ce = new ConfigurationException();
            // The arguments are the configured class name, which may be null, and the required
            // interface. A store set earlier with setSubscriptionStore also satisfies the check.
            ce.setMessage(MISSING_REQUIRED_IMPLEMENTATION, new Object[] { subscriptionStoreClass, SubscriptionPersistence.class.getName() });
            throw ce;
        }

        // configure the pushAgent  
        String pushAgentClass = configMap.getPropertyAsString(NOTIFICATION_AGENT_CLASS, null);
        if (pushAgentClass != null)
        {
            // The agent is created after the store, so agent.initialize can already reach it
            // through getSubscriptionStore.
            Class cls = ClassUtil.createClass(pushAgentClass, getMessageBroker().getClassLoader());
            Object pushAgentObj = ClassUtil.createDefaultInstance(cls, null);
            if (pushAgentObj instanceof PushNotificationAgent)
            {
                agent = (PushNotificationAgent)pushAgentObj;
                agent.initialize(this, configMap);
            }
        }
        // ** THROW ** if we don't have one
        if (agent == null){
            // Throw error
            ConfigurationException ce = new ConfigurationException();
            // The same rule applies as for the store: an agent set earlier with setAgent passes
            // this check.
            ce.setMessage(MISSING_REQUIRED_IMPLEMENTATION, new Object[] { pushAgentClass, PushNotificationAgent.class.getName() });
            throw ce;
        }

        // create the Push Destination.
        pushDestination = new PushNotificationDestination();
        // The destination is built last, once the store and agent exist, always under
        // PushNotificationDestination.DEFAULT_ID.
        setupDestination(pushDestination, PushNotificationDestination.DEFAULT_ID, configMap);
        
        log.info("Push Notification Service initialized.");
    }  
    
    protected void setupDestination(Destination destination, String pushDestination, ConfigMap configMap) 
    {
        // create the destination object from the configuration data
        destination.setId(pushDestination);
        // The destination takes its managed flag from this service.
        destination.setManaged(isManaged());
        destination.setService(this);
        destination.initialize(pushDestination, configMap);

        // The channels are copied from the endpoints registered at this moment. Endpoints added
        // later are not included.
        Set<String> endpointIDs = getMessageBroker().getEndpoints().keySet();
        destination.setChannels(new ArrayList<String>(endpointIDs));
    }

    /**
     * Shutdown this service, allow the adapter to clean up.
     */
    @Override
    public void stop()
    {
        // The agent is shut down only after the service itself has stopped.
        super.stop();
        if (agent != null)
            agent.shutdown();
    } 
        
    public SubscriptionPersistence getSubscriptionStore()
    {
        return subscriptionStore;
    }

    public void setSubscriptionStore(SubscriptionPersistence subscriptionStore)
    {
        this.subscriptionStore = subscriptionStore;
    }

    public PushNotificationAgent getAgent()
    {
        return agent;
    }

    public void setAgent(PushNotificationAgent agent)
    {
        this.agent = agent;
    }
    
   public ConfigMap describeService(Endpoint endpoint)
    {
        // We return null. The managed adapters for the destinations handle this.
        return null;
    }
     
    /**
     * Used by the Push Destinations to send Push messages.
     * 
     * @param message Message to forward on to a recipient list.
     * @return The result of sending the message, or null if it is not a PushMessage.
     */
    public Object serviceMessage(Message message)
    {
        if (message instanceof PushMessage){
            // Requires initialize to have created pushDestination. Anything other than a
            // PushMessage yields null.
            return pushDestination.serviceMessage((PushMessage)message);            
        }
        else 
        {
            // we don't know what this message is
            return null;
        }
    }  
    
    /**
     * Creates and registers the service control with the MessageBroker. This method is
     * called during initialize.
     *
     * @param broker The MessageBroker that will be the parent of the service control.
     */
    protected void setupServiceControl(MessageBroker broker)
    {
          // Assigning the controller here enables the counters in the registration and send
          // methods.
          controller = new NotificationProviderServiceControl(this, broker.getControl());
          controller.register();
          setControl(controller);
    }
    
    /**
     * Overridden to disallow any other ID.
     */
    @Override
    public void setId(String id)
    {
    }    

    
    /**
     * Handles the common commands; any other command is forwarded to the push destination.
     * 
     * @param commandMessage The command to handle.
     * @return The result of the command.
     */
    public Object serviceCommand(CommandMessage commandMessage)
    {
    	// A null result means the common handler did not process the command, so it goes to the
    	// push destination.
    	Object result = super.serviceCommonCommands(commandMessage);
        if (result == null)
        {
        	result = pushDestination.serviceCommand(commandMessage);
        }
        return result;
    }
    
    //--------------------------------------------------------------------------
    //
    // Logger
    //
    //--------------------------------------------------------------------------

    public static final String SUBSCRIPTION_PERSISTENCE_CLASS = "subscription-persistence-class";
    public static final String NOTIFICATION_AGENT_CLASS = "notification-agent-class";
    public static final String PUSH_LISTENER_CLASS = "push-listener-class";
    private static final String LOG_CATEGORY = "Service.Notification";
    private static final Logger log = Log.getLogger(LOG_CATEGORY);
    
    protected static final int MISSING_REQUIRED_IMPLEMENTATION = 13850;
    protected PushNotificationDestination pushDestination;
}
