package flex.messaging.push.impl;

import flex.messaging.push.PushMessage;

import java.util.Date;

/**
 * Represents a message for Apple's APN infrastructure.
 *
 * @exclude
 */
public class APNPushMessage extends PushMessage
{
    private static final long serialVersionUID = 3221241084282502479L;

    /**
     * Null means no badge is sent. When this is non-null, the agent rejects the message for an APN
     * subscription that does not allow badge updates.
     */
    private Integer applicationBadgeNumber;

    /**
     * When this is non-null, the agent rejects the message for an APN subscription whose sound
     * flag is off.
     */
    private String alertSound;

    private String alertImage;

    private String alertActionKey;

    private String alertMessage;

    /**
     * The setter keeps the caller's array reference, so later changes to that array show up in the
     * payload.
     */
    private String[] localizedArguments;

    private String localizedKey;

    /**
     * Passed to the payload under "expirationTime"; null is allowed and is passed on as null.
     */
    private Date expirationTime;

    @Override
    public String toString()
    {
        // Unset fields print as "null". The text ends with the superclass's own description.
        return "APNPushMessage::"
            + "badge=" + getApplicationBadgeNumber() + ","
            + "alertSound=" + getAlertSound() + ","
            + "alertImage=" + getAlertImage() + ","
            + "alertActionKey=" + getAlertActionKey() + ","
            + "alertMessage=" + getAlertMessage() + ","
            + "localizedKey=" + getLocalizedKey() + ","
            + "localizedArguments=" + getLocalizedArguments() + ","
            + "expirationTime=" + getExpirationTime() + ","
            + super.toString();
    }    

    /** 
     * The number displayed as a badge.
     */
    public Integer getApplicationBadgeNumber()
    {
        return applicationBadgeNumber;
    }

    public void setApplicationBadgeNumber(Integer applicationBadgeNumber)
    {
        this.applicationBadgeNumber = applicationBadgeNumber;
    }
    
    /** 
     * Play sound upon receipt.
     */
    public String getAlertSound()
    {
        return alertSound;
    }

    public void setAlertSound(String alertSound)
    {
        this.alertSound = alertSound;
    }

    /** 
     * Used to override alertMessage with an image on the native service.
     */
    public String getAlertImage()
    {
        return alertImage;
    }

    public void setAlertImage(String alertImage)
    {
        this.alertImage = alertImage;
    }

    /** 
     * The title of the action button. If unspecified a native string will be used.
     */
    public String getAlertActionKey()
    {
        return alertActionKey;
    }

    public void setAlertActionKey(String alertActionKey)
    {
        this.alertActionKey = alertActionKey;
    }

    /** 
     * The message to be displayed.
     */
    public String getAlertMessage()
    {
        return alertMessage;
    }

    public void setAlertMessage(String alertMessage)
    {
        this.alertMessage = alertMessage;
    }

    /** 
     * An array of strings that are used to replace the format specifiers.
     */
    public String[] getLocalizedArguments()
    {
        return localizedArguments;
    }

    public void setLocalizedArguments(String[] localizedArguments)
    {
        this.localizedArguments = localizedArguments;
    }

    /**
     * The string key to be used to find a localised version of the notification.
     */
    public String getLocalizedKey()
    {
        return localizedKey;
    }

    public void setLocalizedKey(String localizedKey)
    {
        this.localizedKey = localizedKey;
    }
    
    /**
     * If the service was not reachable, specify how long the service should keep trying to send
     * this notification.
     */    
    public Date getExpirationTime()
    {
       return expirationTime;
    }

    public void setExpirationTime(Date expirationTime)
    {
       this.expirationTime = expirationTime;
    }

}
