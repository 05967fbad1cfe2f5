package flex.messaging.client;

import flex.messaging.MessageClient;
import flex.messaging.config.ThrottleSettings;
import flex.messaging.messages.Message;
import flex.messaging.services.messaging.MessageFrequency;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Throttles per subscription. Each destination keeps a list of per-subscription frequency states.
 * Messages matching no subscription fall back to the destination's client-wide frequency and
 * maximum.
 */
public class AdvancedOutboundQueueThrottleManager extends OutboundQueueThrottleManager
{

    // CONSTRUCTOR

    public AdvancedOutboundQueueThrottleManager(AdvancedOutboundQueueProcessor outboundQueueProcessor)
    {
        super(outboundQueueProcessor);
    }

    // PUBLIC METHODS

    @Override
    public void registerDestination(String destination, int outboundMaxFrequency, ThrottleSettings.Policy outboundPolicy)
    {
        // Re-registering a known destination keeps the existing entry. The new max frequency and
        // policy are ignored.
        DestinationFrequency df = destinationFrequencies.get(destination);
        if (df == null)
        {
            df = new AdvancedDestinationFrequency(outboundMaxFrequency, outboundPolicy);
            destinationFrequencies.put(destination, df);
        }
    }

    /**
     * Registers a new subscription that matches the criteria in the SubscriptionInfo value object against messages sent to the specified
     * destination. If max frequency is greater than 0, the outbound proxy servicing clients of the destination ensures that messages do
     * not exceed this rate to the client applying the respective selector and subtopic. The destination must already be registered.
     */
    @Override
    public void registerSubscription(String destination, MessageClient.SubscriptionInfo subscriptionInfo)
    {
        // Try to register subscription only if it's not already registered.
        if (isSubscriptionRegistered(destination, subscriptionInfo))
        {
            return;
        }

        // Precondition: the destination was registered through registerDestination, so df is an
        // AdvancedDestinationFrequency. For an unregistered destination, get returns null here.
        AdvancedDestinationFrequency df = (AdvancedDestinationFrequency) destinationFrequencies.get(destination);
        df.registerSubscription(subscriptionInfo);
    }

    @Override
    public void unregisterSubscription(String destination, MessageClient.SubscriptionInfo subscriptionInfo)
    {
        // Try to unregister subscription only if it's not unregistered.
        if (!isSubscriptionRegistered(destination, subscriptionInfo))
        {
            return;
        }

        AdvancedDestinationFrequency df = (AdvancedDestinationFrequency) destinationFrequencies.get(destination);
        df.unregisterSubscription(subscriptionInfo);
        // Removing the last subscription drops the whole destination entry. A later
        // registerSubscription then needs registerDestination to run again first.
        if (df.subscriptionMessageFrequencies.size() == 0)
        {
            unregisterDestination(destination);
        }
    }

    /**
     * Unregisters any subscriptions that the destination has, and then unregisters the destination
     * once it has no subscriptions left.
     */
    @Override
    public void unregisterAllSubscriptions(String destination)
    {
        // Only proceed if the destination is registered.
        if (!isDestinationRegistered(destination))
        {
            return;
        }

        AdvancedDestinationFrequency df = (AdvancedDestinationFrequency) destinationFrequencies.get(destination);
        df.unregisterAllSubscriptions();
        if (df.subscriptionMessageFrequencies.size() == 0)
        {
            unregisterDestination(destination);
        }
    }

    // PROTECTED METHODS

    /**
     * Checks whether a specified subscription for a destination is registered. If the destination has not been previously registered, returns false.
     */

    protected boolean isSubscriptionRegistered(String destination, MessageClient.SubscriptionInfo subscriptionInfo)
    {
        if (!isDestinationRegistered(destination))
        {
            return false;
        }

        AdvancedDestinationFrequency df = (AdvancedDestinationFrequency) destinationFrequencies.get(destination);
        return df.isSubscriptionRegistered(subscriptionInfo);
    }

    // INNER CLASS

    class AdvancedDestinationFrequency extends DestinationFrequency
    {
        // FIELDS

        protected final CopyOnWriteArrayList<AdvancedMessageFrequency> subscriptionMessageFrequencies;

        // CONSTRUCTOR

        AdvancedDestinationFrequency(int maxFrequency, ThrottleSettings.Policy policy)
        {
            super(maxFrequency, policy);
            subscriptionMessageFrequencies = new CopyOnWriteArrayList<AdvancedMessageFrequency>();
        }

        // METHODS

        /**
         * Returns the MessageFrequency state for the type of queue that should process the message with the specified headers.
         */

        @Override
        MessageFrequency getMessageFrequency(Message message)
        {
            // A matching subscription's own state wins; otherwise all unmatched messages share
            // outboundClientFrequency.
            AdvancedMessageFrequency amf = getSubscriptionMessageFrequency(message);
            return amf != null ? amf.messageFrequency : outboundClientFrequency;
        }

        @Override
        int getMaxFrequency(Message message)
        {
            AdvancedMessageFrequency amf = getSubscriptionMessageFrequency(message);
            return amf != null ? amf.maxFrequency : outboundMaxClientFrequency;
        }

        /**
         * Checks whether a specified subscription for a destination is registered.
         */

        boolean isSubscriptionRegistered(MessageClient.SubscriptionInfo subscriptionInfo)
        {
            if (subscriptionMessageFrequencies.isEmpty())
            {
                return false;
            }

            for (AdvancedMessageFrequency currentSubscriptionInfo : subscriptionMessageFrequencies)
            {
                if (currentSubscriptionInfo.subscriptionInfo.equals(subscriptionInfo))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Gets the appropriate AdvancedMessageFrequency given the specified message's headers. Returns null if no AdvancedMessageFrequency objects are
         * registered for the destination.
         */

        AdvancedMessageFrequency getSubscriptionMessageFrequency(Message message)
        {
            // Exact equality on the selector and subtopic taken from the message headers is tried
            // first. The costlier wildcard match runs only when nothing is equal. In both passes
            // the first hit in registration order wins when several subscriptions qualify.
            if (subscriptionMessageFrequencies.isEmpty())
            {
                return null;
            }

            // Create subscriptionInfo from the message.
            MessageClient.SubscriptionInfo subscriptionInfo = extractSubscriptionInfo(message);

            // First run quick check against registered subscriptions and compare each one.
            for (AdvancedMessageFrequency currentSubscriptionInfo : subscriptionMessageFrequencies)
            {
                if (currentSubscriptionInfo.subscriptionInfo.equals(subscriptionInfo))
                {
                    return currentSubscriptionInfo;
                }
            }

            return matchSubscriptionMessageFrequency(message);
        }

        /**
         * Finds the first registered AdvancedMessageFrequency whose subscription matches the specified message.
         * Returns null if none matches.
         */

        AdvancedMessageFrequency matchSubscriptionMessageFrequency(Message message)
        {

            // Find a matching subscription. This requires a more costly matching algorithm
            // since matching takes into account wildcards, supersets and subsets of subtopics.
            String subtopicToMatch = (String) message.getHeader("DSSubtopic");
            // Subtopics are always split on "." when matching.
            String subtopicSeparator = ".";

            for (AdvancedMessageFrequency currentSubscriptionInfo : subscriptionMessageFrequencies)
            {
                if (currentSubscriptionInfo.subscriptionInfo.matches(message, subtopicToMatch, subtopicSeparator))
                {

                    // Matched subscription.
                    // Return frequency object for this subscription.
                    return currentSubscriptionInfo;
                }
            }
            return null;
        }

        /**
         * Registers a new subscription that matches the criteria in the SubscriptionInfo value object against messages sent to the specified
         * destination.
         */

        void registerSubscription(MessageClient.SubscriptionInfo si)
        {
            // A value of 0 on either side means that side sets no limit; otherwise the smaller
            // limit applies. Examples: destination 10 and subscription 0 gives 10, destination 0
            // and subscription 5 gives 5, destination 10 and subscription 5 gives 5.
            int maxFrequency = 0;
            if (outboundMaxClientFrequency == 0)
            {
                maxFrequency = si.maxFrequency;
            }
            else if (si.maxFrequency == 0)
            {
                maxFrequency = outboundMaxClientFrequency;
            }
            else
            {
                // Use the min as a conservative approach.
                maxFrequency = Math.min(outboundMaxClientFrequency, si.maxFrequency);
            }
            MessageFrequency frequency = new MessageFrequency(maxFrequency);

            AdvancedMessageFrequency subFrequency = new AdvancedMessageFrequency(si, frequency,  maxFrequency);
            // No duplicate check is made here; the outer registerSubscription checks
            // isSubscriptionRegistered before calling this.
            subscriptionMessageFrequencies.add(subFrequency);

            logMaxFrequencyDuringRegistration(maxFrequency, si);
        }

        void unregisterSubscription(MessageClient.SubscriptionInfo subscriptionInfo)
        {
            if (subscriptionMessageFrequencies.isEmpty())
            {
                return;
            }

            // First run quick check against registered subscriptions and compare each one.
            for (AdvancedMessageFrequency currentSubscriptionInfo : subscriptionMessageFrequencies)
            {
                if (currentSubscriptionInfo.subscriptionInfo.equals(subscriptionInfo))
                {
                    subscriptionMessageFrequencies.remove(currentSubscriptionInfo);
                    break;
                }
            }

            if (subscriptionMessageFrequencies.size() == 0)
            {
                unregisterAllSubscriptions();
            }
        }

        void unregisterAllSubscriptions()
        {
            subscriptionMessageFrequencies.clear();
        }

        MessageClient.SubscriptionInfo extractSubscriptionInfo(Message message)
        {
            // Get the subtopic and selector for the message.
            String subtopic = (String) message.getHeader("DSSubtopic");
            String selector = (String) message.getHeader("DSSelector");

            // Create a subscription info object from them.
            return new MessageClient.SubscriptionInfo(selector, subtopic);
        }
    }

    // INNER CLASS

    static class AdvancedMessageFrequency
    {
        // FIELDS

        final int maxFrequency;
        /**
         * messageFrequency holds the running rate state for this subscription. maxFrequency is the
         * effective limit fixed when it was registered.
         */
        final MessageFrequency messageFrequency;
        final MessageClient.SubscriptionInfo subscriptionInfo;

        // CONSTRUCTOR

        public AdvancedMessageFrequency(MessageClient.SubscriptionInfo subscriptionInfo, MessageFrequency messageFrequency, int maxFrequency)
        {
            this.subscriptionInfo = subscriptionInfo;
            this.messageFrequency = messageFrequency;
            this.maxFrequency = maxFrequency;
        }
    }
}
