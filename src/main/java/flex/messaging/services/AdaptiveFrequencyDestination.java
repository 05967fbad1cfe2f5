package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageClient;
import flex.messaging.client.FlexClient;
import flex.messaging.client.FlexClientOutboundQueueProcessor;
import flex.messaging.client.OutboundQueueThrottleManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.config.ThrottleSettings;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;

/**
 * The destination <code>_DSAF</code> of {@link AdvancedMessagingSupport}, through which a client
 * adapts the rate of the messages pushed to one of its subscriptions to the rate at which it can
 * take them. The client sends an <code>AcknowledgeMessage</code> whose client id is that of the
 * subscription and whose <code>DSMaxFrequency</code> header is the number of messages per second
 * it wants at most (0 for no limit of its own); its <code>DSSubtopic</code> and
 * <code>DSSelector</code> headers name the subscription as it was made (none for a subscription
 * made without them). The new limit
 * replaces the one the subscription was made with in the client's outbound queue throttling, where
 * it is merged with the destination's <code>max-client-frequency</code> as at subscription time.
 */
public class AdaptiveFrequencyDestination extends Destination
{
    private static final long serialVersionUID = 6391640813372619352L;

    private static final Logger log = Log.getLogger("Service.Message");

    /**
     * Constructs an unmanaged destination.
     */
    public AdaptiveFrequencyDestination()
    {
        super(false);
    }

    /**
     * Initializes the destination and gives it an adapter that answers nothing, as the
     * destination services its messages itself.
     *
     * @param id The id of the destination.
     * @param properties The properties of the service.
     */
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        ReliableMessagingDestination.setStubAdapter(this);
    }

    /**
     * Applies the maximum frequency a client asks for to its subscription.
     *
     * @param ack The client's acknowledgement.
     * @return Always null; an acknowledgement naming no subscription of the client, or carrying
     *         no frequency, changes nothing.
     */
    public Object serviceMessage(AcknowledgeMessage ack)
    {
        FlexClient flexClient = FlexContext.getFlexClient();
        Object clientId = ack.getClientId();
        Object frequency = ack.getHeader(CommandMessage.MAX_FREQUENCY_HEADER);
        MessageClient messageClient = (flexClient == null || clientId == null) ? null : flexClient.getMessageClient(clientId.toString());
        if (messageClient == null || !(frequency instanceof Number))
        {
            if (Log.isDebug())
                log.debug("Adaptive frequency ack for client '" + clientId + "' ignored: no such subscription or no " + CommandMessage.MAX_FREQUENCY_HEADER + " header.");
            return null;
        }
        int maxFrequency = Math.max(0, ((Number)frequency).intValue());

        // Without an outbound policy the destination throttles no client, so there is nothing to
        // adapt.
        ThrottleSettings throttleSettings = messageClient.getDestination().getNetworkSettings().getThrottleSettings();
        if (throttleSettings.getOutboundPolicy() == ThrottleSettings.Policy.NONE)
        {
            if (Log.isDebug())
                log.debug("Adaptive frequency ack for client '" + clientId + "' ignored: destination '" + messageClient.getDestinationId() + "' has no outbound throttle policy.");
            return null;
        }

        // Subscriptions are equal when their selector and subtopic are, so this one stands for
        // the subscription the ack names.
        MessageClient.SubscriptionInfo subscription = new MessageClient.SubscriptionInfo(
                (String)ack.getHeader(CommandMessage.SELECTOR_HEADER), (String)ack.getHeader(AsyncMessage.SUBTOPIC_HEADER_NAME), maxFrequency);
        FlexClientOutboundQueueProcessor processor = flexClient.getOutboundQueueProcessor(messageClient.getEndpointId());
        OutboundQueueThrottleManager throttleManager = processor == null ? null : processor.getOutboundQueueThrottleManager();
        if (throttleManager != null)
            throttleManager.unregisterSubscription(messageClient.getDestinationId(), subscription);
        // With no limit on either side the subscription is not throttled at all.
        if (maxFrequency > 0 || throttleSettings.isOutboundClientThrottleEnabled())
            messageClient.registerSubscriptionWithThrottleManager(subscription);
        if (Log.isDebug())
            log.debug("Client '" + clientId + "' set the maximum frequency of its subscription " + subscription + " to " + maxFrequency + ".");
        return null;
    }
}
