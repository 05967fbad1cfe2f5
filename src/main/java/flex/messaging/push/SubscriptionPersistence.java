package flex.messaging.push;

import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.CommandMessage;

import java.util.List;

/**
 * Handles persisting subscription information. 
 * 
 */
public interface SubscriptionPersistence
{
	/**
	 * Parses the subscription information carried by a command message.
	 * 
	 * @param commandMessage
	 * @return the parsed subscription information
	 */
	public PushSubscriptionInformation parseSubscriptionInformation(CommandMessage commandMessage);
	
	/**
	 *  Persists the subscription information for a client
	 *  
	 * @param flexClient
	 * @param information
	 * @throws PushException
	 */
	public void persist(FlexClient flexClient, PushSubscriptionInformation information) throws PushException;
	
	/**
	 * Lookup registration information based on the client (null if not found).
	 * 
	 * @param client
	 * @return the registration information
	 */
	public PushSubscriptionInformation lookup(FlexClient client) throws PushException;
	
    /**
     * Lookup registration information based on the device token 
     * (null if not found).
     * 
     * @return The PushSubscriptionInformation with the corresponding DeviceId.
     */
    public PushSubscriptionInformation lookup(String DeviceId) throws PushException;
	
    /**
     * Lookup registration information based on the principal name
     * (null if not found)
     * 
     * @return The PushSubscriptionInformation associated with the principal.
     */
    public PushSubscriptionInformation lookupByPrincipal(String principal) throws PushException;
	
	/**
	 * Lookup the clients for a set of registration information.
	 *  
	 * @param information
	 * @return the matching clients
	 */
	public List<FlexClient> lookup(PushSubscriptionInformation information) throws PushException;
	
	/**
	 * Deletes a subscription for a FlexClient.
	 * 
	 * @param flexclient The flex client who's subscriptions will be removed
	 * @param information The information no longer needed about push subscriptions.
	 * @return whether a subscription was removed
	 * @throws PushException
	 */
	public boolean remove(FlexClient flexclient, PushSubscriptionInformation information) throws PushException;
	
	/**
	 * After instantiation this will be invoked at the time the SubscriptionPersistence class
	 * will be associated with the NotificationProviderService.
	 * 
	 * @param configMap
	 */
	public void initialize(ConfigMap configMap);
}
