/*
 * Sets up APN and C2DM provider accounts from configuration and routes each push message to the
 * account that matches its message class. initialize must run first: it reads the comma-separated
 * enabled-services list, checks each listed service's required and optional properties, and builds
 * an account only for the services named, leaving the other account field null. sendPushMessage
 * then checks the message and its subscription, falling back to the service's subscription store
 * when no device token is present. It hands the token and an extractPayload result to the chosen
 * account. Tokens the provider reports as invalid or inactive go back to the provider service for
 * removal.
 */
package flex.messaging.push.impl;

import com.adobe.mobile.push.Payload;
import com.adobe.mobile.push.provider.apn.internal.APNPushAccount;
import com.adobe.mobile.push.provider.c2dm.internal.C2DMPushAccount;

import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.push.NotificationProviderService;
import flex.messaging.push.PushException;
import flex.messaging.push.PushMessage;
import flex.messaging.push.PushNotificationAgent;
import flex.messaging.push.PushSubscriptionInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A multi-service implementation that provides a mechanism to send notifications to APN and C2DM devices.
 *
 * @exclude
 */
public class MultiServicePushNotificationAgent implements PushNotificationAgent
{
    // Properties for APN.
    public static final String APN_CERTIFICATE_LOCATION = "apn-certificate-location";
    public static final String APN_CERTIFICATE_PASSWORD = "apn-certificate-password";
    public static final String APN_SOCKS_PROXY_HOST = "apn-socks-proxy-host";
    /**
     * Read only when a proxy host is configured; it must then be present and greater than zero.
     */
    public static final String APN_SOCKS_PROXY_PORT = "apn-socks-proxy-port";
    /**
     * Required when APN is enabled; the value goes through Boolean.parseBoolean, so anything but a
     * case-insensitive "true", such as "yes", selects the non-sandbox gateway.
     */
    public static final String APN_USE_SANDBOX_GATEWAY = "apn-use-sandbox-gateway";
    /**
     * Optional; when present it must be greater than zero.
     */
    public static final String APN_MAX_CONNECTION_POOL_SIZE = "apn-max-pool-size";
    /**
     * Optional number of seconds; when present it must be greater than zero.
     */
    public static final String APN_FEEDBACK_SERVICE_INTERVAL = "apn-feedback-service-interval";
    
    /**
     * Comma-separated service names, each trimmed and compared without case against the two
     * service strings below, so "APN, c2dm" enables both.
     */
    public static final String ENABLED_SERVICES = "enabled-services";    
    public static final String SERVICE_STRING_APN = "apn";
    public static final String SERVICE_STRING_C2DM = "c2dm";

    // Properties for Google C2DM
    public static final String GOOGLE_ACCOUNT_EMAIL = "google-account-email";
    public static final String GOOGLE_ACCOUNT_PASSWORD = "google-account-password";
    
    /**
     * Message codes handed to setMessage on the thrown exceptions; several are given the offending
     * property name or flag as an argument.
     */
    protected static final int MISSING_REQUIRED_CONFIGURATION = 13852;
    protected static final int CANNOT_READ_FILE = 13853;
    protected static final int INVALID_SUBSCRIPTION = 13854;
    protected static final int CANNOT_SEND_NULL_MESSAGE = 13855;
    protected static final int GREATER_THAN_ZERO_VALUE_REQUIRED = 13857;
    protected static final int DEVICE_TOKEN_IS_MANDATORY = 13858;
    protected static final int PUSH_SUBSCRIPTION_INFORMATION_REQUIRED = 13859;
        
    /**
     * Kept from initialize; it supplies the subscription store for principal lookups and receives
     * removal requests for dead device tokens.
     */
    protected NotificationProviderService notificationProviderService;
    /**
     * Stays null unless "apn" appears in the enabled services; sendPushMessage treats null as the
     * provider being inactive.
     */
    protected APNPushAccount apnPushAccount;
    /**
     * Follows the same rule as the APN account, keyed on "c2dm".
     */
    protected C2DMPushAccount c2dmPushAccount;

    /** Log */
    private static final String LOG_CATEGORY = "Service.Notification";
    private static final Logger log = Log.getLogger(LOG_CATEGORY);
    
    /**
     * The raw enabled-services string, set only after every listed service has initialized without
     * throwing.
     */
    protected String enabledServices;

    /**
     * Returned instead of a provider result when the message's provider is disabled or its class
     * is neither APN nor C2DM, so callers get no exception in those cases.
     */
    public static final String SERVICE_DISABLED_OR_UNKNOWN = "SERVICE_DISABLED_OR_UNKNOWN";

    /**
     * Initialize the PushNotificationAgent instance. 
     * 
     * @param notificationProviderService The NotificationProviderService instance.
     * @param properties The properties to use for initialization.
     */
    public void initialize(NotificationProviderService notificationProviderService, ConfigMap properties)
    {
        this.notificationProviderService = notificationProviderService;

        // Get the enabled services.
        String enabledServicesAsString = properties.getPropertyAsString(ENABLED_SERVICES, null);
        // The list itself is mandatory, even though unknown entries inside it are tolerated.
        if (enabledServicesAsString == null)
        {
            ConfigurationException configurationException = new ConfigurationException();
            configurationException.setMessage(MISSING_REQUIRED_CONFIGURATION, new Object[] {ENABLED_SERVICES});
            throw configurationException;
        }   
        
        // Entries are handled in order; if a name appears twice, the account built later replaces
        // the earlier one in the field.
        String[] enabledServicesAsArray = enabledServicesAsString.split(",");
        for (String enabledService: enabledServicesAsArray)
        {
            // Certificate location, password and sandbox flag are checked in that order, and the
            // first missing one is named in the exception.
            if (SERVICE_STRING_APN.equalsIgnoreCase(enabledService.trim()))
            {
                String apnCertificateLocation = properties.getPropertyAsString(APN_CERTIFICATE_LOCATION, null);
                if (apnCertificateLocation == null)
                {
                    ConfigurationException configurationException = new ConfigurationException();
                    configurationException.setMessage(MISSING_REQUIRED_CONFIGURATION, new Object[] {APN_CERTIFICATE_LOCATION});
                    throw configurationException;
                }
                
                String apnCertificatePassword = properties.getPropertyAsString(APN_CERTIFICATE_PASSWORD, null);
                if (apnCertificatePassword == null)
                {
                    ConfigurationException configurationException = new ConfigurationException();
                    configurationException.setMessage(MISSING_REQUIRED_CONFIGURATION, new Object[] {APN_CERTIFICATE_PASSWORD});
                    throw configurationException;
                } 
                
                APNPushAccount.ServiceSettings serviceSettings = new APNPushAccount.ServiceSettings();
                
                String useSandboxGateway = properties.getPropertyAsString(APN_USE_SANDBOX_GATEWAY, null);
                if (useSandboxGateway == null)
                {
                    ConfigurationException configurationException = new ConfigurationException();
                    configurationException.setMessage(MISSING_REQUIRED_CONFIGURATION, new Object[] {APN_USE_SANDBOX_GATEWAY});
                    throw configurationException;
                }
                serviceSettings.useSandboxDestination = Boolean.parseBoolean(useSandboxGateway);
                
                String socksProxyHost = properties.getPropertyAsString(APN_SOCKS_PROXY_HOST, null);
                if (socksProxyHost != null)
                {
                    // Integer.MIN_VALUE is a sentinel for an absent property, so a missing port
                    // can be told apart from a configured zero or negative port, which gets a
                    // different message.
                    int socksProxyPort = properties.getPropertyAsInt(APN_SOCKS_PROXY_PORT, Integer.MIN_VALUE);
                    if (socksProxyPort == Integer.MIN_VALUE)
                    {
                        ConfigurationException configurationException = new ConfigurationException();
                        configurationException.setMessage(MISSING_REQUIRED_CONFIGURATION, new Object[] {APN_SOCKS_PROXY_PORT});
                        throw configurationException;
                    }
                    else if (socksProxyPort <= 0)
                    {
                        ConfigurationException configurationException = new ConfigurationException();
                        configurationException.setMessage(GREATER_THAN_ZERO_VALUE_REQUIRED, new Object[] {APN_SOCKS_PROXY_PORT});
                        throw configurationException;
                    }
                    serviceSettings.socksProxyHost = socksProxyHost;
                    serviceSettings.socksProxyPort = socksProxyPort;
                }
                
                // Same sentinel scheme: an absent value leaves the settings default untouched,
                // while a value of zero or less is rejected.
                int maxPoolSize = properties.getPropertyAsInt(APN_MAX_CONNECTION_POOL_SIZE, Integer.MIN_VALUE);
                if (maxPoolSize != Integer.MIN_VALUE)
                {
                    if (maxPoolSize <= 0)
                    {
                        ConfigurationException configurationException = new ConfigurationException();
                        configurationException.setMessage(GREATER_THAN_ZERO_VALUE_REQUIRED, new Object[] {APN_MAX_CONNECTION_POOL_SIZE});
                        throw configurationException;
                    }
                    serviceSettings.maxPoolConnections = maxPoolSize;
                }
    
                // Long.MIN_VALUE serves as the sentinel here because the interval is read as a
                // long.
                long feedbackIntervalSeconds = properties.getPropertyAsLong(APN_FEEDBACK_SERVICE_INTERVAL, Long.MIN_VALUE);
                if (feedbackIntervalSeconds != Long.MIN_VALUE)
                {
                    if (feedbackIntervalSeconds <= 0)
                    {
                        ConfigurationException configurationException = new ConfigurationException();
                        configurationException.setMessage(GREATER_THAN_ZERO_VALUE_REQUIRED, new Object[] {APN_FEEDBACK_SERVICE_INTERVAL});
                        throw configurationException;
                    }
                    serviceSettings.feedbackServiceCheckIntervalSeconds = feedbackIntervalSeconds;
                }
                
                // The certificate stream is opened only after every setting has passed its checks,
                // so a bad setting never opens the file.
                apnPushAccount = new APNPushAccount(getFileInputStream(apnCertificateLocation), apnCertificatePassword, serviceSettings);
            }
            else if (SERVICE_STRING_C2DM.equalsIgnoreCase(enabledService.trim()))
            {
                String googleAccountEmail = properties.getPropertyAsString(GOOGLE_ACCOUNT_EMAIL, null);
                if (googleAccountEmail == null)
                {
                    ConfigurationException configurationException = new ConfigurationException();
                    configurationException.setMessage(MISSING_REQUIRED_CONFIGURATION, new Object[] {GOOGLE_ACCOUNT_EMAIL});
                    throw configurationException;
                }

                String googleAccountPassword = properties.getPropertyAsString(GOOGLE_ACCOUNT_PASSWORD, null);
                if (googleAccountPassword == null)
                {
                    ConfigurationException configurationException = new ConfigurationException();
                    configurationException.setMessage(MISSING_REQUIRED_CONFIGURATION, new Object[] {GOOGLE_ACCOUNT_PASSWORD});
                    throw configurationException;
                }
                
                // Both credentials must be present; nothing else is checked before the account is
                // built.
                c2dmPushAccount = new C2DMPushAccount(googleAccountEmail, googleAccountPassword);
            }
            else
            {
                // Unrecognized names are only logged at debug level; initialization carries on
                // with the remaining entries.
                log.debug("Unable to activate unknown Push Notification service type {0}.", new Object[] { enabledService });
            }
        }
        
        // Stored verbatim, including unknown names and spacing, so getEnabledServices returns
        // exactly the configured text.
        this.enabledServices = enabledServicesAsString;
    }
    
    /**
     * Get the enabled services.
     * 
     * @return The enabled services as a String.
     */
    public String getEnabledServices()
    {
        return enabledServices;
    }  
    
    /**
     * Get the file {@link InputStream} for the certificate.
     * 
     * @param certificateLocation The file path.
     * @return An input stream for the certificate location.
     */
    protected InputStream getFileInputStream(String certificateLocation)
    {
        try
        {
            File inputFile = new File(certificateLocation);
            // The readability check runs before opening, so an unreadable or absent file yields
            // CANNOT_READ_FILE with the path without relying on the open to fail.
            if (!inputFile.canRead())
            {
                ConfigurationException configurationException = new ConfigurationException();
                configurationException.setMessage(CANNOT_READ_FILE, new Object[] { certificateLocation });
                throw configurationException;
            }
            
            return new FileInputStream(inputFile);
        }        
        catch (FileNotFoundException fileNotFoundException)
        {
            // A file that becomes unopenable between the check and the open lands here and gets
            // the same message, with the original exception kept as root cause.
            ConfigurationException configurationException = new ConfigurationException();
            configurationException.setRootCause(fileNotFoundException);
            configurationException.setMessage(CANNOT_READ_FILE, new Object[] { certificateLocation });
            throw configurationException;
        }
    }
    
    /**
     * Send a push message.
     * 
     * @param message The push notification message.
     * @return The result reported by the provider.
     */
    @SuppressWarnings("boxing")
    public Object sendPushMessage(PushMessage message) throws PushException
    {
        // Checks run in a fixed order (message, subscription, device token, then the current
        // flag), so the first problem found decides the exception.
        if (message == null)
        {
            PushException pushException = new PushException();
            pushException.setMessage(CANNOT_SEND_NULL_MESSAGE);
            throw pushException;
        }
        
        PushSubscriptionInformation pushSubscriptionInformation = message.getPushSubscriptionInformation();
        if (pushSubscriptionInformation == null)
        {
            PushException pushException = new PushException();
            pushException.setMessage(PUSH_SUBSCRIPTION_INFORMATION_REQUIRED);
            throw pushException;
        }
        
        // Without a token, the subscription is swapped for the store's entry under its principal
        // name. Example: token and principal both null keeps the original object, which then fails
        // the second token check; a principal with no stored entry yields null and fails the null
        // check right after the lookup.
        if (pushSubscriptionInformation.getDeviceToken() == null)
        {
            String principalName = pushSubscriptionInformation.getPrincipalName();
            
            if (principalName != null)
            {
                // The stored entry replaces the message's subscription for the rest of this
                // method, so its current flag and capability flags are the ones checked and its
                // token is the one sent to.
                pushSubscriptionInformation = notificationProviderService.getSubscriptionStore().lookupByPrincipal(principalName);
            }
            
            if (pushSubscriptionInformation == null)
            {
                PushException pushException = new PushException();
                pushException.setMessage(DEVICE_TOKEN_IS_MANDATORY);
                throw pushException;
            }
            
            if (pushSubscriptionInformation.getDeviceToken() == null)
            {
                PushException pushException = new PushException();
                pushException.setMessage(DEVICE_TOKEN_IS_MANDATORY);
                throw pushException;
            }
        }
        
        // Applies to the resolved subscription; one not marked current rejects every message type,
        // reported with the argument "all".
        if (!pushSubscriptionInformation.isCurrent())
        {
            PushException pushException = new PushException();
            pushException.setMessage(INVALID_SUBSCRIPTION, new Object[]{"all"});
            throw pushException;
        }
        
        // isAssignableFrom accepts subclasses too, so any subclass of APNPushMessage takes this
        // branch.
        if (APNPushMessage.class.isAssignableFrom(message.getClass()))
        {
            if (apnPushAccount == null)
            {
                log.warn("Could not send message [{0}] to APN as the provider is inactive.", new Object[] { message });
                // A disabled APN provider is not an error here; the message is logged as a warning
                // and dropped.
                return SERVICE_DISABLED_OR_UNKNOWN; // Swallow it.
            }
            
            APNPushMessage apnPushMessage = (APNPushMessage) message;
            
            // Capability checks run only for APN subscriptions; a plain subscription object skips
            // them and is sent as is.
            if (APNPushSubscriptionInformation.class.isAssignableFrom(pushSubscriptionInformation.getClass()))
            {
                APNPushSubscriptionInformation apnPushSubscriptionInformation = (APNPushSubscriptionInformation) pushSubscriptionInformation;
                // A badge number on a subscription that disallows badges rejects the message,
                // while a null badge always passes. Example: badgeUpdateAllowed false with badge 3
                // throws, naming "badge"; the sound check below works the same way.
                if (!apnPushSubscriptionInformation.isBadgeUpdateAllowed() && apnPushMessage.getApplicationBadgeNumber() != null)
                {
                    PushException pushException = new PushException();
                    pushException.setMessage(INVALID_SUBSCRIPTION, new Object[]{APNPushSubscriptionInformation.BADGE_UPDATE_ALLOWED_IDENTIFIER});
                    throw pushException;
                }
                if (!apnPushSubscriptionInformation.isSoundPlayable() && apnPushMessage.getAlertSound() != null)
                {
                    PushException pushException = new PushException();
                    pushException.setMessage(INVALID_SUBSCRIPTION, new Object[]{APNPushSubscriptionInformation.SOUND_PLAYABLE_IDENTIFIER});
                    throw pushException;
                }
            }
            
            // The provider's returned string is both inspected and handed back to the caller as
            // this method's result.
            String registrationId = apnPushAccount.push(pushSubscriptionInformation.getDeviceToken(), extractPayload(apnPushMessage));
            // An "INVALID_REGID" result asks the provider service to drop this subscription; the
            // string is still returned.
            if ("INVALID_REGID".equals(registrationId))
            {
                notificationProviderService.removePushNotificationRegistration(null, pushSubscriptionInformation);
            }
            
            // After every APN send that returns, each inactive-device token reported by the
            // account is passed on for removal, whether or not it belongs to this message.
            Set<String> inactiveDevices = apnPushAccount.resetInactiveDevices();
            for (String invalidDeviceToken: inactiveDevices)
            {
                // A fresh APN subscription carrying only the token is what removal receives, with
                // no FlexClient.
                PushSubscriptionInformation apnPushSubscriptionInformation  = new APNPushSubscriptionInformation();
                apnPushSubscriptionInformation.setDeviceToken(invalidDeviceToken);
                notificationProviderService.removePushNotificationRegistration(null, apnPushSubscriptionInformation);
            }
            
            return registrationId;            
        }
        else if (C2DMPushMessage.class.isAssignableFrom(message.getClass()))
        {
            if (c2dmPushAccount == null)
            {
                log.warn("Could not send message [{0}] to C2DM as the provider is inactive.", new Object[] { message });
                return SERVICE_DISABLED_OR_UNKNOWN; // Swallow it.                
            }
            
            // The C2DM path does no capability checks and collects no inactive devices; only an
            // INVALID_REGID result triggers removal.
            C2DMPushMessage c2dmPushMessage = (C2DMPushMessage) message;
            String registrationId = c2dmPushAccount.push(pushSubscriptionInformation.getDeviceToken(), extractPayload(c2dmPushMessage));
            if ("INVALID_REGID".equals(registrationId))
            {
                notificationProviderService.removePushNotificationRegistration(null, pushSubscriptionInformation);
            }  
            
            return registrationId;
        }
        else
        {
            // Logged at debug level only, unlike the disabled-provider cases, which log a warning.
            log.debug("Could not send message [{0}] as the provider is unknown.", new Object[] { message });
            return SERVICE_DISABLED_OR_UNKNOWN; // Swallow it.
        }
    }
    
    /**
     * Extract the consumable {@link Payload} from the {@link PushMessage}.
     * 
     * @param pushMessage The push message.
     * @return The payload.
     */
    protected Payload extractPayload(PushMessage pushMessage)
    {
        // Every payload carries the message's custom fields under "customFields"; C2DM payloads
        // carry nothing else.
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("customFields", pushMessage.getCustomFields());
        
        // APN fields are added even when null, since HashMap accepts null values, so every key is
        // present for APN messages.
        if (APNPushMessage.class.isAssignableFrom(pushMessage.getClass()))
        {
            APNPushMessage apnPushMessage = (APNPushMessage) pushMessage;
            extras.put("alert",  apnPushMessage.getAlertMessage());
            extras.put("alertActionKey", apnPushMessage.getAlertActionKey());
            extras.put("alertImage", apnPushMessage.getAlertImage());
            extras.put("alertSound", apnPushMessage.getAlertSound());
            extras.put("badge", apnPushMessage.getApplicationBadgeNumber());
            extras.put("expirationTime", apnPushMessage.getExpirationTime());
            extras.put("localizedArguments", apnPushMessage.getLocalizedArguments());
            extras.put("localizedKey", apnPushMessage.getLocalizedKey());
        }
        
        // The extras map is the only content supplied; the first two constructor arguments are
        // null.
        return new Payload(null, null, extras);
    }
    
    /*
     * (non-Javadoc)
     * @see flex.messaging.push.PushNotificationAgent#shutdown()
     */
    public void shutdown()
    {
        // Only the APN account reference is released.
        apnPushAccount = null;
    }    
}
