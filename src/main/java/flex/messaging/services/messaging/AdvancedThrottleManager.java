package flex.messaging.services.messaging;

import flex.messaging.config.ThrottleSettings;

/**
 * The throttle manager of the destinations when {@link flex.messaging.services.AdvancedMessagingSupport}
 * is configured. Besides the outbound policies NONE and IGNORE it accepts BUFFER: the messages
 * that policy throttles are held back in the client's outbound queue by
 * {@link flex.messaging.client.AdvancedOutboundQueueProcessor} until they can go, instead of
 * being dropped.
 */
public class AdvancedThrottleManager extends ThrottleManager
{
    /**
     * Constructs an unmanaged throttle manager.
     */
    public AdvancedThrottleManager()
    {
        super();
    }

    /**
     * Constructs a throttle manager.
     *
     * @param enableManagement Whether the throttle manager is managed.
     */
    public AdvancedThrottleManager(boolean enableManagement)
    {
        super(enableManagement);
    }

    /**
     * Sets the throttle settings, accepting the outbound BUFFER policy, which the base class
     * rejects.
     *
     * @param throttleSettings The throttle settings of the destination.
     */
    @Override
    public void setThrottleSettings(ThrottleSettings throttleSettings)
    {
        ThrottleSettings.Policy policy = throttleSettings.getOutboundPolicy();
        if (policy == ThrottleSettings.Policy.BUFFER)
            settings = throttleSettings;
        else
            super.setThrottleSettings(throttleSettings);
    }
}
