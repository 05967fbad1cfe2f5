package flex.messaging.push.impl;

import flex.messaging.push.PushMessage;

/**
 * Represents a message for Google's C2DM infrastructure.
 *
 * @exclude
 */
public class C2DMPushMessage extends PushMessage
{
    /**
     * Adds no fields; the class type alone routes a message to the C2DM account.
     */
    private static final long serialVersionUID = -8513552459647457776L;
}
