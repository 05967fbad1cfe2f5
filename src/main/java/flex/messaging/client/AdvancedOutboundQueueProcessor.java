package flex.messaging.client;

import flex.messaging.MessageClient;
import flex.messaging.messages.Message;
import flex.messaging.services.messaging.ThrottleManager.ThrottleResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The outbound queue processor {@link flex.messaging.services.AdvancedMessagingSupport} makes the
 * default. It throttles each subscription on its own through an
 * {@link AdvancedOutboundQueueThrottleManager}, and a message that a BUFFER policy throttles is
 * held back in the queue, with the later messages of its subscription, until a later flush can
 * deliver it without exceeding the frequency limit; the flush result then says when to flush
 * again. Messages throttled by any other policy are dropped, as by the base class.
 */
public class AdvancedOutboundQueueProcessor extends FlexClientOutboundQueueProcessor
{
    /** Wait before the next flush when the limit that held a message back is not known. */
    private static final int DEFAULT_HOLD_BACK_MILLIS = 1000;

    /**
     * Constructs a processor; the FlexClient manager creates it by class name.
     */
    public AdvancedOutboundQueueProcessor()
    {
        super();
    }

    /**
     * Returns the per-subscription throttle manager of the queue, creating it on first use.
     *
     * @return The throttle manager.
     */
    @Override
    public OutboundQueueThrottleManager getOrCreateOutboundQueueThrottleManager()
    {
        if (outboundQueueThrottleManager == null)
            outboundQueueThrottleManager = new AdvancedOutboundQueueThrottleManager(this);
        return outboundQueueThrottleManager;
    }

    /**
     * Takes from the queue the messages (of the given MessageClient, or of all when null) that
     * may go now, leaving the held back ones in the queue in their order.
     *
     * @param client The MessageClient whose messages are flushed, or null for all.
     * @param outboundQueue The queue.
     * @return The messages to deliver, with the wait before the next flush when some are held
     *         back.
     */
    @Override
    public FlushResult flush(MessageClient client, List<Message> outboundQueue)
    {
        FlushResult flushResult = new FlushResult();
        List<Message> messagesToFlush = null;
        // Client ids of the subscriptions with a message held back in this flush.
        Set<Object> heldBack = new HashSet<Object>();
        int holdBackMillis = 0;
        for (Iterator<Message> iter = outboundQueue.iterator(); iter.hasNext();)
        {
            Message message = iter.next();
            if (client != null && !message.getClientId().equals(client.getClientId()))
                continue;
            if (isMessageExpired(message))
            {
                iter.remove();
                continue;
            }
            // A subscription's later messages wait behind the one held back, keeping their order.
            if (heldBack.contains(message.getClientId()))
                continue;

            MessageClient messageClient = client != null ? client : getMessageClient(message);
            ThrottleResult throttleResult = throttleOutgoingDestinationLevel(messageClient, message, false);
            if (throttleResult.getResult() == ThrottleResult.Result.OK)
                throttleResult = throttleOutgoingClientLevel(messageClient, message, false);

            ThrottleResult.Result result = throttleResult.getResult();
            if (result == ThrottleResult.Result.OK)
            {
                updateMessageFrequencyOutgoing(messageClient, message);
                if (messagesToFlush == null)
                    messagesToFlush = new ArrayList<Message>();
                messagesToFlush.add(message);
                iter.remove();
            }
            else if (result == ThrottleResult.Result.BUFFER)
            {
                heldBack.add(message.getClientId());
                int millis = getHoldBackMillis(message);
                holdBackMillis = holdBackMillis == 0 ? millis : Math.min(holdBackMillis, millis);
            }
            else
            {
                iter.remove();
            }
        }
        flushResult.setMessages(messagesToFlush);
        if (holdBackMillis > 0)
            flushResult.setNextFlushWaitTimeMillis(holdBackMillis);
        return flushResult;
    }

    /**
     * Returns how long a held back message waits: one interval of its subscription's frequency
     * limit.
     */
    private int getHoldBackMillis(Message message)
    {
        OutboundQueueThrottleManager throttleManager = outboundQueueThrottleManager;
        OutboundQueueThrottleManager.DestinationFrequency frequency = throttleManager == null ? null
                : throttleManager.destinationFrequencies.get(message.getDestination());
        int maxFrequency = frequency == null ? 0 : frequency.getMaxFrequency(message);
        return maxFrequency > 0 ? Math.max(1, 1000 / maxFrequency) : DEFAULT_HOLD_BACK_MILLIS;
    }
}
