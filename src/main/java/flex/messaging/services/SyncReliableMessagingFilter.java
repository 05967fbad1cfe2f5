package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.endpoints.GatewayEndpoint;
import flex.messaging.filters.BaseSyncMessageFilter;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The synchronous twin of {@link AsyncReliableMessagingFilter}, for the requests the broker routes
 * from servlet based endpoints. Requests to reliable destinations are run in the order of their
 * <code>DSSeqNum</code> through their reliable sequence; their replies are kept by the sequence
 * until acknowledged, and so are the messages pushed to reliable subscriptions.
 */
public class SyncReliableMessagingFilter extends BaseSyncMessageFilter
{
    private static final int ERR_MSG_MISSING_SEQUENCE = 13751;
    private static final int ERR_MSG_UNRELIABLE_MSG = 13752;

    /**
     * The service supplies the sequence lookups and the broker used to resolve destinations.
     */
    private final AdvancedMessagingSupport advancedMessagingSupportService;

    /**
     * Caches each registered destination's reliability for the filter's lifetime.
     */
    private final ConcurrentHashMap<String, Boolean> reliableDestinations = new ConcurrentHashMap<String, Boolean>();

    /**
     * Pushes are kept in sequences as the asynchronous filter keeps them, so that filter, outside
     * any chain, does it.
     */
    private final AsyncReliableMessagingFilter pushFilter;

    /**
     * Creates a filter backed by the given service.
     *
     * @param advancedMessagingSupportService The service holding the reliable sequences.
     */
    public SyncReliableMessagingFilter(AdvancedMessagingSupport advancedMessagingSupportService)
    {
        this.advancedMessagingSupportService = advancedMessagingSupportService;
        this.pushFilter = new AsyncReliableMessagingFilter(advancedMessagingSupportService);
    }

    /**
     * Processes the selective ack of a request, then runs a request to a reliable destination,
     * with every request of its sequence that it lets run, in sequence order.
     *
     * @param message The request.
     * @param endpoint The endpoint that received it.
     * @return The reply to the request, or an acknowledgement with the
     *         <code>DSSeqReplyPending</code> header if its turn has not come yet.
     */
    @Override
    public AsyncMessage filterRequest(Message message, Endpoint endpoint)
    {
        if (endpoint instanceof GatewayEndpoint)
            return getNext().filterRequest(message, endpoint);

        ReliableSequence sequence = null;
        Object[] seqAck = ReliableSequence.getSelectiveAck(message);
        if (seqAck != null)
        {
            sequence = ReliableSequence.getForMessage(advancedMessagingSupportService, message);
            if (sequence != null)
                sequence.ack(seqAck);
            else if (Log.isDebug())
                Log.getLogger("Transport.Reliable").debug("Ignoring reliable sequence ack; sequence not found.");
            // A ReliabilityMessage keeps the header, as the sequence operations need it.
            if (!(message instanceof ReliabilityMessage))
                message.getHeaders().remove("DSSeqAck");
        }

        if (!isDestinationReliable(message.getDestination()))
            return getNext().filterRequest(message, endpoint);

        Object seqNum = message.getHeader("DSSeqNum");
        if (!(seqNum instanceof Number))
        {
            MessageException me = new MessageException();
            me.setMessage(ERR_MSG_UNRELIABLE_MSG);
            throw me;
        }
        if (sequence == null)
            sequence = ReliableSequence.getForMessage(advancedMessagingSupportService, message);
        if (sequence == null)
        {
            MessageException me = new MessageException();
            me.setMessage(ERR_MSG_MISSING_SEQUENCE);
            throw me;
        }

        sequence.enqueueRequest(message);
        MessageException failure = null;
        Message request;
        while ((request = sequence.nextRequest()) != null)
        {
            AsyncMessage reply;
            try
            {
                reply = getNext().filterRequest(request, endpoint);
            }
            catch (MessageException e)
            {
                // The failure is kept as the reply, so the sequence moves on; the request that
                // came in gets it thrown.
                reply = e.createErrorMessage();
                reply.setCorrelationId(request.getMessageId());
                reply.setClientId(request.getClientId());
                if (request == message)
                    failure = e;
            }
            reply.setHeader("DSSeqAck", request.getHeader("DSSeqNum"));
            sequence.enqueueReply(reply);
        }
        if (failure != null)
            throw failure;

        AsyncMessage reply = sequence.getOueuedOutboundReply(message);
        if (reply instanceof AcknowledgeMessage)
            return reply;

        // Not run yet, or answered by something other than an acknowledgement: the client gets
        // the reply from the sequence.
        AcknowledgeMessage ack = new AcknowledgeMessage();
        ack.setCorrelationId(message.getMessageId());
        ack.setClientId(message.getClientId());
        ack.setHeader("DSSeqAck", seqNum);
        if (reply == null)
            ack.setHeader("DSSeqReplyPending", message.getMessageId());
        else
            ack.setHeader("DSSeqBatch", Boolean.TRUE);
        return ack;
    }

    /**
     * Keeps a message pushed to a reliable destination in the recipient's sequence, asking for an
     * ack when the sequence needs one.
     *
     * @param message The pushed message.
     * @param recipient The recipient of the pushed message.
     * @param endpoint Endpoint being used to push the message to the client.
     * @return false if the message is dropped: a reliability message, or a reliable push with no
     *         sequence to keep it.
     */
    @Override
    public boolean filterPush(AsyncMessage message, FlexClient recipient, Endpoint endpoint)
    {
        return pushFilter.filterPush(message, recipient, endpoint) != null;
    }

    private boolean isDestinationReliable(String destination)
    {
        if (destination == null)
            return false;
        Boolean isReliable = reliableDestinations.get(destination);
        if (isReliable == null)
        {
            Destination dest = advancedMessagingSupportService.getMessageBroker().getRegisteredDestination(destination);
            if (dest == null)
                return false;
            isReliable = Boolean.valueOf(dest.getNetworkSettings().isReliable());
            reliableDestinations.put(destination, isReliable);
        }
        return isReliable.booleanValue();
    }
}
