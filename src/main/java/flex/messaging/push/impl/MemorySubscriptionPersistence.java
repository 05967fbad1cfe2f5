package flex.messaging.push.impl;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.client.FlexClient;
import flex.messaging.client.FlexClientManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.CommandMessage;
import flex.messaging.push.PushException;
import flex.messaging.push.PushSubscriptionInformation;
import flex.messaging.push.SubscriptionPersistence;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A default implementation for subscription persistence using in-memory Map collections.
 * 
 * @exclude
 */
public class MemorySubscriptionPersistence implements SubscriptionPersistence
{
    /**
     * Two indexes over the same subscription objects, kept in step by persist and remove. Each
     * principal and each token maps to one entry, and a later persist with the same key replaces
     * the earlier one.
     */
    protected Map<String,PushSubscriptionInformation> subscriptionsByPrincipal;
    protected Map<String,PushSubscriptionInformation> subscriptionsByDeviceToken;
    
    // Localized messages constants.
    protected static final int USER_NOT_FOUND_IN_FLEX_CLIENT = 13856;
    protected static final int DEVICE_TOKEN_IS_MANDATORY = 13858;
    
    /**
     * Set from configuration in initialize and defaults to false.
     */
    private boolean allowUnauthenticatedSubscriptions;
    
    /**
     * The FlexClient attribute under which the subscription information is cached, so that it can be
     * reclaimed without searching the in-memory collections.
     */
    public static final String DS_PUSH_SUBSCRIPTION_INFORMATION = "flex.messaging.device.push.subscription";
    public static final String ALLOW_UNAUTHENTICATED_SUBSCRIPTIONS = "allow-unauthenticated-subscriptions";
    /**
     * Add a {@link PushSubscriptionInformation} instance to persistent store. This operation adds the subscription information to the
     * in-memory {@link Map} collections.
     * 
     * @param flexClient The associated FlexClient.
     * @param pushSubscriptionInformation The subscription information to use.
     */
    public synchronized void persist(FlexClient flexClient, PushSubscriptionInformation pushSubscriptionInformation)
        throws PushException
    {
        // A device token is required before anything is stored. A null subscription gets the same
        // error.
        if (pushSubscriptionInformation == null || pushSubscriptionInformation.getDeviceToken() == null)
        {
            PushException exception = new PushException();
            exception.setMessage(DEVICE_TOKEN_IS_MANDATORY);
            throw exception;
        }
        
        // The principal is copied from the client only when the caller left it unset, so an
        // explicit name wins.
        Principal principal = getUserPrincipal(flexClient);
        if (principal != null && pushSubscriptionInformation.getPrincipalName() == null)
        {
            pushSubscriptionInformation.setPrincipalName(principal.getName());
        }
        
        // A subscription without a principal is kept by token only, and only when configuration
        // allows it. Otherwise the method throws before either map changes.
        if (pushSubscriptionInformation.getPrincipalName() != null)
        {
            subscriptionsByPrincipal.put(pushSubscriptionInformation.getPrincipalName(), pushSubscriptionInformation);
        }
        else if (!isAllowUnauthenticatedSubscriptions())
        {
            PushException exception = new PushException();
            exception.setMessage(USER_NOT_FOUND_IN_FLEX_CLIENT);
            throw exception;
        }
        subscriptionsByDeviceToken.put(pushSubscriptionInformation.getDeviceToken(), pushSubscriptionInformation);        
        
        // Caching on the client lets lookup(FlexClient) and remove find the subscription without a
        // map search. A null client is accepted and skips this step.
        if (flexClient != null)
        {
            flexClient.setAttribute(DS_PUSH_SUBSCRIPTION_INFORMATION, pushSubscriptionInformation);
        }
    }
    
    /**
     * Parse the information in a message into a {@link PushSubscriptionInformation} instance. This information is used by the server
     * subsequent registration lookups.
     * 
     * @param registrationMessage The registration message.
     * @return The {@link PushSubscriptionInformation} instance that represents the registered device. 
     */
    public PushSubscriptionInformation parseSubscriptionInformation(CommandMessage registrationMessage)
    {
        Set<String> pushRegistrationFlags = new HashSet<String>();
        // The header holds colon-separated flags; for example, "iOS:badge:sound" yields an APN
        // subscription. A missing header yields a plain PushSubscriptionInformation.
        String pushRegistrationInformation = (String) registrationMessage.getHeader("DSPushRegisteredInformation");
        if (pushRegistrationInformation != null)
        {
            String[] pushRegistrationFlagsArray = pushRegistrationInformation.split(":");
            for (String pushRegistrationFlag: pushRegistrationFlagsArray)
            {
                pushRegistrationFlags.add(pushRegistrationFlag);
            }
        }
        
        PushSubscriptionInformation pushSubscriptionInformation;
        // "iOS" is tested before "android", so a header carrying both flags yields an APN
        // subscription.
        if (pushRegistrationFlags.contains(APNPushSubscriptionInformation.APPLE_DEVICE_IDENTIFIER))
        {
            APNPushSubscriptionInformation apnPushSubscriptionInformation = new APNPushSubscriptionInformation();
            
            // Flags can only switch these options on. When a flag is absent, the constructor
            // defaults of true stay in place.
            if (pushRegistrationFlags.contains(APNPushSubscriptionInformation.SOUND_PLAYABLE_IDENTIFIER))
            {
                apnPushSubscriptionInformation.setSoundPlayable(true);
            }
            if (pushRegistrationFlags.contains(APNPushSubscriptionInformation.BADGE_UPDATE_ALLOWED_IDENTIFIER))
            {
                apnPushSubscriptionInformation.setBadgeUpdateAllowed(true);
            }
            
            pushSubscriptionInformation = apnPushSubscriptionInformation;
        }
        else if (pushRegistrationFlags.contains(C2DMPushSubscriptionInformation.ANDROID_DEVICE_IDENTIFIER))
        {
            pushSubscriptionInformation = new C2DMPushSubscriptionInformation();
        }
        else
        {
            pushSubscriptionInformation = new PushSubscriptionInformation();
        }
        
        // The token may be absent here; persist rejects the subscription later if it still has
        // none.
        String deviceToken = (String) registrationMessage.getHeader("DSApplicationRegisteredForPush");
        if (deviceToken != null)
        {
            pushSubscriptionInformation.setDeviceToken(deviceToken);
        }
        // The principal comes from the current FlexContext, not from a FlexClient.
        Principal principal = FlexContext.getUserPrincipal();
        if (principal != null)
        {
            pushSubscriptionInformation.setPrincipalName(principal.getName());
        }
        
        return pushSubscriptionInformation;
    }
    
    /**
     * Initialize the cache map stores and other relevant {@link ConfigMap} properties.
     * 
     * @param properties The configuration properties as a {@link ConfigMap}.
     */
    public void initialize(ConfigMap properties)
    {
        // Each call replaces both maps and drops all earlier subscriptions. Until this has run,
        // the maps are null and every store or lookup fails.
        subscriptionsByPrincipal = new HashMap<String,PushSubscriptionInformation>();
        subscriptionsByDeviceToken = new HashMap<String,PushSubscriptionInformation>();
        
        allowUnauthenticatedSubscriptions = properties.getPropertyAsBoolean(ALLOW_UNAUTHENTICATED_SUBSCRIPTIONS, false);
    }    
    
    /**
     * Lookup the {@link FlexClient} instances that match a given {@link PushSubscriptionInformation} instance,
     * by principal name or by device token.
     * 
     * @param pushSubscriptionInformation The {@link PushSubscriptionInformation} used for lookup.
     * @return The matching {@link FlexClient} instances.
     */
    public List<FlexClient> lookup(PushSubscriptionInformation pushSubscriptionInformation) throws PushException
    {
        List<FlexClient> result = new LinkedList<FlexClient>();

        // The whole scan over client ids runs while holding the manager's monitor.
        FlexClientManager flexClientManager = FlexContext.getMessageBroker().getFlexClientManager();
        synchronized (flexClientManager)
        {
            String[] flexClientIds = flexClientManager.getClientIds();
            for (String flexClientId: flexClientIds)
            {
                FlexClient flexClient = flexClientManager.getFlexClient(flexClientId);
                Principal principal;
                // The principal match is tried first. The token match is used only when that fails
                // and a token is given, so each client is added at most once.
                if (pushSubscriptionInformation.getPrincipalName() != null && 
                    (principal = getUserPrincipal(flexClient)) != null &&
                    principal.getName().equals(pushSubscriptionInformation.getPrincipalName()))
                {
                    // A match.
                    result.add(flexClient);
                }
                else if (pushSubscriptionInformation.getDeviceToken() != null)
                {
                    // Resolves the client's subscription from its cached attribute or, failing
                    // that, from its principal.
                    PushSubscriptionInformation foundPushSubscriptionInformation = lookup(flexClient);
                    if (foundPushSubscriptionInformation != null && pushSubscriptionInformation.getDeviceToken().equals(foundPushSubscriptionInformation.getDeviceToken()))
                    {
                        // A match.
                        result.add(flexClient);                        
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Lookup a {@link PushSubscriptionInformation} instance given a principal name.
     * 
     * @param principalName The user principal name.
     * @return A {@link PushSubscriptionInformation} instance.
     */
    public synchronized PushSubscriptionInformation lookupByPrincipal(String principalName)
        throws PushException
    {
        // Returns null when no subscription is stored for the name.
        return subscriptionsByPrincipal.get(principalName);
    }
    
    /**
     * Lookup a {@link PushSubscriptionInformation} instance given a {@link FlexClient}.
     * 
     * @param flexClient The {@link FlexClient} instance to use for lookup.
     * @return A {@link PushSubscriptionInformation}.
     */
    public PushSubscriptionInformation lookup(FlexClient flexClient)
        throws PushException
    {
        // See if we can find the cached attribute from the FlexClient.
        PushSubscriptionInformation pushSubscriptionInformation = (PushSubscriptionInformation) flexClient.getAttribute(DS_PUSH_SUBSCRIPTION_INFORMATION);
        // The cached attribute wins over the principal map. This lookup never searches by device
        // token.
        if (pushSubscriptionInformation != null)
        {
            return pushSubscriptionInformation;
        }
        else
        {
            // See if we can find it by keyed on the user principal.
            Principal principal = getUserPrincipal(flexClient);
            if (principal != null)
            {
                synchronized (this)
                {
                    return subscriptionsByPrincipal.get(principal.getName());
                }
            }
            else
            {
                return null;
            }
        }
    }    
    
    /**
     * Lookup a {@link PushSubscriptionInformation} instance given a device token.
     * 
     * @param deviceToken The device token.
     * @return A {@link PushSubscriptionInformation}.
     */
    public synchronized PushSubscriptionInformation lookup(String deviceToken)
        throws PushException
    {
        // Returns null when no subscription is stored for the token.
        return subscriptionsByDeviceToken.get(deviceToken);
    }
    
    /**
     * Removes the {@link PushSubscriptionInformation} instance from the in-memory {@link Map} cached collections.
     * 
     * @param flexClient The associated FlexClient.
     * @param pushSubscriptionInformation The {@link PushSubscriptionInformation} to use for removal.
     */
    public synchronized boolean remove(FlexClient flexClient, PushSubscriptionInformation pushSubscriptionInformation)
        throws PushException
    {
        // The removal key comes from the given subscription first, then from the client's cached
        // attribute, then from the client's principal. A device token takes precedence over a
        // principal name.
        String deviceToken = null;
        String principalName = null;
        if (pushSubscriptionInformation != null)
        {
            deviceToken = pushSubscriptionInformation.getDeviceToken();
            principalName = pushSubscriptionInformation.getPrincipalName();
        }
        else if (flexClient != null)
        {
            // See if we can find the cached attribute from the FlexClient.
            PushSubscriptionInformation cachedSubscriptionInformation = (PushSubscriptionInformation) flexClient.getAttribute(DS_PUSH_SUBSCRIPTION_INFORMATION);
            if (cachedSubscriptionInformation != null)
            {
                deviceToken = cachedSubscriptionInformation.getDeviceToken();
                principalName = cachedSubscriptionInformation.getPrincipalName();
            }
            else
            {
                Principal principal = getUserPrincipal(flexClient);
                if (principal != null)
                {
                    principalName = principal.getName();
                }
            }
        }
        
        if (deviceToken != null)
        {
            PushSubscriptionInformation pushSubscriptionInformationFound = subscriptionsByDeviceToken.remove(deviceToken);
            if (pushSubscriptionInformationFound != null)
            {
                // Marking the entry not current makes sendPushMessage reject anyone still holding
                // this object.
                pushSubscriptionInformationFound.setCurrent(false);
                
                if (pushSubscriptionInformationFound.getPrincipalName() != null)
                {
                    subscriptionsByPrincipal.remove(pushSubscriptionInformationFound.getPrincipalName());
                }
                
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (principalName != null)
        {
            PushSubscriptionInformation pushSubscriptionInformationFound = subscriptionsByPrincipal.remove(principalName);
            if (pushSubscriptionInformationFound != null)
            {
                pushSubscriptionInformationFound.setCurrent(false);
                
                subscriptionsByDeviceToken.remove(pushSubscriptionInformationFound.getDeviceToken());
                
                return true;
            } 
            else
            {
                return false;
            }
        }
        else
        {
            // With neither a token nor a principal, both maps are left untouched.
            return false;
        }
    }
    
    protected boolean isAllowUnauthenticatedSubscriptions()
    {
        return allowUnauthenticatedSubscriptions;
    }
    
    /**
     * Get the associated {@link Principal} given the associated {@link FlexClient}.
     * 
     * @param flexClient The associated {@link FlexClient}.
     * @return The associated {@link Principal}.
     */
    protected Principal getUserPrincipal(FlexClient flexClient)
    {
        // A null client has no principal.
        if (flexClient == null)
        {
            return null;
        }
            
        // With per-client authentication the client's own principal is used. Otherwise the first
        // session, in list order, that has a principal supplies it.
        if (FlexContext.isPerClientAuthentication())
        {
            return flexClient.getUserPrincipal();
        }
        else
        {
            // Search for the first FlexSession with a User Principal.
            List<FlexSession> sessions = flexClient.getFlexSessions();
            for (FlexSession session: sessions)
            {
                Principal principal = session.getUserPrincipal();
                if (principal != null)
                {
                    return principal;
                }
            }
        }
        
        return null;
    }    
}
