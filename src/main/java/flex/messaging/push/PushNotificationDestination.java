package flex.messaging.push;

import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.ServiceAdapter;

/**
 * Supplies a NotificationSupplier-managed terminus instance of a Push Notification.
 * This destination for push messages handles registration requests.
 * Clients will commonly send subscription requests for
 * their DeviceToken through this Destination.
 *
 */
public class PushNotificationDestination extends Destination
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------
    
	public PushNotificationDestination()
	{
		// The default constructor creates an unmanaged destination.
		this(false);
	}
	
	public PushNotificationDestination(boolean enableManagement)
	{
		super(enableManagement);
	}
	
    /**
     * Initializes the destination and, if no adapter is configured, sets a
     * stub adapter that does nothing.
     * 
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
    	super.initialize(id, properties);
    	
    	// Runs after super.initialize, so a configured adapter is kept. The stub is used only when
    	// none was set.
    	if (getAdapter() == null)
    	{
    		ServiceAdapter nullAdapter = new ServiceAdapter()
    		{
    			public Object invoke(Message message)
    			{
    				// The stub answers every message with null.
    				return null;
    			}
    		};
    		// The stub gets an empty id.
    		nullAdapter.setId("");
    		setAdapter(nullAdapter);
    	}
    }
    
    public ConfigMap describeDestination(boolean allChannels)
    {
      // We return null, the managed adapters handle this.
      return null;
    }
    
    //--------------------------------------------------------------------------
    //
    // Public Fields
    //
    //--------------------------------------------------------------------------
    
    public static final String DEFAULT_ID = "_DSPushNotification";
    
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------
    
    /*
     * Forwards a message to the notification service to be sent.
     */
    public Object serviceMessage(PushMessage pushMessage)
	{
		// The owning service must be a NotificationProviderService, as setupDestination arranges.
		// Any other service causes a ClassCastException here.
		return ((NotificationProviderService)getService()).sendPushMessage(pushMessage);
	}
    
    /**
	 * Registers the subscription information parsed from the command with the notification service.
	 * 
	 * @param commandMessage
     * @throws PushException 
	 */
	protected void updatePushNotificationRegistration(CommandMessage commandMessage) throws PushException
	{
		NotificationProviderService notificationProviderService = (NotificationProviderService)getService();
		// Parsing is delegated to the service's store, so the store decides how a command carries
		// subscription data.
		PushSubscriptionInformation subscription = notificationProviderService.getSubscriptionStore().parseSubscriptionInformation(commandMessage);
		// The client is the one bound to the current request thread.
		FlexClient flexClient = FlexContext.getFlexClient();
		notificationProviderService.updatePushNotificationRegistration(flexClient, subscription);
	}
	
	/**
	 * Handles subscribe requests; other commands are ignored.
	 * 
	 * @param commandMessage
	 * @return always null
	 */	
	public Object serviceCommand(CommandMessage commandMessage)
	{
    	// Only subscribe operations register. Every other operation is ignored. A PushException
    	// from registration propagates to the caller.
    	if (commandMessage.getOperation() == CommandMessage.SUBSCRIBE_OPERATION)
    	{
    		updatePushNotificationRegistration(commandMessage);
    	}    	
    	// The result is always null, including after a successful subscribe.
    	return null;
	}
}
