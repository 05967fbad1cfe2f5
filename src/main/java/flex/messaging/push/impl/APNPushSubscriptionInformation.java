/*
 * Holds APN device capabilities, badge updates and sounds, on top of the base subscription. Both
 * flags start true and change only through the setters; the send path rejects an APN message whose
 * badge or sound the subscription disallows.
 */
package flex.messaging.push.impl;

import flex.messaging.push.PushSubscriptionInformation;

/**
 * Represents Apple-specific push registration information.
 *
 * @exclude
 */
public class APNPushSubscriptionInformation extends PushSubscriptionInformation
{
    protected boolean badgeUpdateAllowed;
    protected boolean soundPlayable;
    
    public APNPushSubscriptionInformation()
    {
        super();
        badgeUpdateAllowed = true;
        soundPlayable = true;
    }
    
    public boolean isBadgeUpdateAllowed()
    {
        return badgeUpdateAllowed;
    }

    public void setBadgeUpdateAllowed(boolean badgeUpdateFlag)
    {
        this.badgeUpdateAllowed = badgeUpdateFlag;
    }

    public boolean isSoundPlayable()
    {
        return soundPlayable;
    }

    public void setSoundPlayable(boolean soundPlayableFlag)
    {
        this.soundPlayable = soundPlayableFlag;
    }
    
    /**
     * These tokens are matched against the colon-separated registration header flags when a
     * registration message is parsed.
     */
    public static final String APPLE_DEVICE_IDENTIFIER = "iOS";
    public static final String BADGE_UPDATE_ALLOWED_IDENTIFIER = "badge";
    public static final String SOUND_PLAYABLE_IDENTIFIER = "sound";
}
