/*
 * Marks a subscription as coming from an Android device; the constant is matched against
 * registration header flags.
 */
package flex.messaging.push.impl;

import flex.messaging.push.PushSubscriptionInformation;

/**
 *
 * @exclude
 */
public class C2DMPushSubscriptionInformation extends PushSubscriptionInformation
{   
    public C2DMPushSubscriptionInformation()
    {
        super();
    }
    
    public static final String ANDROID_DEVICE_IDENTIFIER = "android";
}
