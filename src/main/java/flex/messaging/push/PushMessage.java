package flex.messaging.push;

import flex.messaging.messages.AsyncMessage;

import java.util.Map;

/**
 * A push notification for a device. Clients send it to the push destination and server code hands
 * it to the NotificationProviderService; the notification agent delivers it through the provider
 * of its type (see the APN and C2DM subclasses) to the device the subscription information names.
 */
public class PushMessage extends AsyncMessage
{
    private static final long serialVersionUID = -2937455893641087223L;

    /**
     * The device to deliver to: its token, or the principal whose registration holds the token.
     * Not Java-serializable, so it is transient; clients set it through the accessors.
     */
    private transient PushSubscriptionInformation pushSubscriptionInformation;

    /**
     * Application-defined fields passed to the device in the payload under "customFields".
     */
    private Map<String, Object> customFields;

    /**
     * Creates a push message with no subscription information and no custom fields.
     */
    public PushMessage()
    {
        super();
    }

    /**
     * The subscription information of the device to deliver to.
     */
    public PushSubscriptionInformation getPushSubscriptionInformation()
    {
        return pushSubscriptionInformation;
    }

    /**
     * Sets the subscription information of the device to deliver to.
     *
     * @param pushSubscriptionInformation The device token or principal of the target.
     */
    public void setPushSubscriptionInformation(PushSubscriptionInformation pushSubscriptionInformation)
    {
        this.pushSubscriptionInformation = pushSubscriptionInformation;
    }

    /**
     * The application-defined fields of the notification.
     */
    public Map<String, Object> getCustomFields()
    {
        return customFields;
    }

    /**
     * Sets the application-defined fields of the notification.
     *
     * @param customFields The fields by name.
     */
    public void setCustomFields(Map<String, Object> customFields)
    {
        this.customFields = customFields;
    }

    /**
     * Describes the target device and the custom fields, then the message itself.
     */
    @Override
    public String toString()
    {
        PushSubscriptionInformation information = getPushSubscriptionInformation();
        return "PushMessage::"
            + "deviceToken=" + (information == null ? null : information.getDeviceToken()) + ","
            + "principalName=" + (information == null ? null : information.getPrincipalName()) + ","
            + "customFields=" + getCustomFields() + ","
            + super.toString();
    }
}
