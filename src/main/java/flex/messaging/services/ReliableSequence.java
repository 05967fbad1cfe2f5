package flex.messaging.services;

import flex.messaging.FlexContext;
import flex.messaging.client.FlexClient;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;
import flex.messaging.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The reliable sequence of one FlexClient. Requests to reliable destinations carry a
 * <code>DSSeqNum</code> header, numbered from 1; the sequence hands them out strictly in that
 * order, each once, however they arrive. The replies to them and the messages pushed to the
 * client's reliable subscriptions are kept, in the order they were queued, until the client
 * acknowledges them selectively by message id (the <code>DSSeqAck</code> header), so that they can
 * be sent again on request.
 * <p>
 * A sequence is created by the <code>_DSRM</code> destination and registered with
 * {@link AdvancedMessagingSupport} under its id, which requests carry in the <code>DSSeqId</code>
 * header. The subscriptions made through the sequence are associated with it under the key
 * FlexClient id followed by the subscription's client id, which is how pushes find it.
 * </p>
 */
public class ReliableSequence
{
    private static final Logger log = Log.getLogger("Transport.Reliable");

    private final String id;
    private final String flexClientId;
    private final AdvancedMessagingSupport service;

    /** The sequence number of the next request to hand out. */
    private int nextSequenceNumber = 1;
    /** Requests that arrived ahead of their turn, by sequence number. */
    private final TreeMap<Integer, Message> waitingRequests = new TreeMap<Integer, Message>();
    /** Requests handed out and not yet replied to, by message id. */
    private final Map<String, Message> runningRequests = new HashMap<String, Message>();
    /** Replies and pushes not yet acknowledged by the client, in the order they were queued. */
    private final List<AsyncMessage> unacknowledged = new ArrayList<AsyncMessage>();
    /** Keys under which the sequence is associated with subscriptions in the service. */
    private final Set<String> associatedClientIds = new HashSet<String>();
    /** Set when a push has asked the client for an ack that has not come yet. */
    private boolean ackRequested;
    private volatile boolean closed;

    /**
     * Creates a sequence for a FlexClient. It is found by requests only once it is registered with
     * the service under its id.
     *
     * @param service The service the sequence is registered with.
     * @param flexClientId The id of the FlexClient that owns the sequence.
     */
    public ReliableSequence(AdvancedMessagingSupport service, String flexClientId)
    {
        this.service = service;
        this.flexClientId = flexClientId;
        this.id = UUIDUtils.createUUID();
    }

    /**
     * Returns the selective ack a client request carries in its <code>DSSeqAck</code> header: the
     * message ids of the replies and pushes the client has received.
     *
     * @param message The client request.
     * @return The acknowledged message ids, or null if the request acknowledges nothing.
     */
    public static Object[] getSelectiveAck(Message message)
    {
        Object ack = message.getHeader("DSSeqAck");
        if (ack == null)
            return null;
        if (ack instanceof Object[])
            return (Object[])ack;
        if (ack instanceof Collection)
            return ((Collection<?>)ack).toArray();
        return new Object[] {ack};
    }

    /**
     * Returns the sequence a request names in its <code>DSSeqId</code> header, provided it belongs
     * to the FlexClient of the current request.
     *
     * @param service The service the sequences are registered with.
     * @param message The request.
     * @return The sequence, or null if the request names none or one of another client.
     */
    public static ReliableSequence getForMessage(AdvancedMessagingSupport service, Message message)
    {
        Object sequenceId = message.getHeader(ReliabilityMessage.SEQUENCE_ID_HEADER);
        if (sequenceId == null)
            return null;
        ReliableSequence sequence = service.getReliableSequence(sequenceId.toString());
        if (sequence == null)
            return null;
        FlexClient flexClient = FlexContext.getFlexClient();
        if (flexClient != null && !sequence.flexClientId.equals(flexClient.getId()))
        {
            if (Log.isDebug())
                log.debug("Reliable sequence '" + sequenceId + "' does not belong to FlexClient '" + flexClient.getId() + "'.");
            return null;
        }
        return sequence;
    }

    /**
     * Returns the id of the sequence.
     *
     * @return The id requests name in their <code>DSSeqId</code> header.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Drops the replies and pushes the client acknowledges, so they are no longer sent again.
     *
     * @param messageIds The message ids the client acknowledges.
     */
    public synchronized void ack(Object[] messageIds)
    {
        Set<String> ids = new HashSet<String>();
        for (Object messageId : messageIds)
        {
            if (messageId != null)
                ids.add(messageId.toString());
        }
        for (Iterator<AsyncMessage> iter = unacknowledged.iterator(); iter.hasNext();)
        {
            if (ids.contains(iter.next().getMessageId()))
                iter.remove();
        }
        ackRequested = false;
    }

    /**
     * Takes a request of the sequence. A request whose number was already handed out is a
     * repetition and is not run again; its reply, if still unacknowledged, is found through
     * {@link #getOueuedOutboundReply(Message)}.
     *
     * @param request A request carrying a <code>DSSeqNum</code> header.
     */
    public synchronized void enqueueRequest(Message request)
    {
        int sequenceNumber = ((Number)request.getHeader("DSSeqNum")).intValue();
        if (sequenceNumber < nextSequenceNumber)
        {
            if (Log.isDebug())
                log.debug("Reliable sequence '" + id + "' ignores request " + sequenceNumber + ", which it has already run.");
            return;
        }
        if (!waitingRequests.containsKey(sequenceNumber))
            waitingRequests.put(sequenceNumber, request);
    }

    /**
     * Hands out the next request in sequence order.
     *
     * @return The request whose turn it is, or null if it has not arrived yet.
     */
    public synchronized Message nextRequest()
    {
        Message request = waitingRequests.remove(nextSequenceNumber);
        if (request != null)
        {
            nextSequenceNumber++;
            runningRequests.put(request.getMessageId(), request);
        }
        return request;
    }

    /**
     * Keeps the reply to a request of the sequence until the client acknowledges it. A successful
     * subscribe associates the subscription with the sequence, so that its pushes are kept too;
     * a successful unsubscribe ends the association.
     *
     * @param reply The reply, correlated with its request.
     */
    public synchronized void enqueueReply(AsyncMessage reply)
    {
        Message request = runningRequests.remove(reply.getCorrelationId());
        if (request instanceof CommandMessage && !(reply instanceof ErrorMessage) && !closed)
        {
            Object clientId = request.getClientId() != null ? request.getClientId() : reply.getClientId();
            int operation = ((CommandMessage)request).getOperation();
            if (clientId != null && operation == CommandMessage.SUBSCRIBE_OPERATION)
            {
                String key = flexClientId + clientId;
                associatedClientIds.add(key);
                service.associateClientIdWithReliableSequence(key, this);
            }
            else if (clientId != null && operation == CommandMessage.UNSUBSCRIBE_OPERATION)
            {
                String key = flexClientId + clientId;
                associatedClientIds.remove(key);
                service.disassociateReliableSequenceForClientId(key, this);
            }
        }
        unacknowledged.add(reply);
    }

    /**
     * Returns the reply kept for a request.
     *
     * @param request The request.
     * @return The unacknowledged reply correlated with the request, or null if there is none yet
     *         (or it was acknowledged).
     */
    public synchronized AsyncMessage getOueuedOutboundReply(Message request)
    {
        String requestId = request.getMessageId();
        for (AsyncMessage message : unacknowledged)
        {
            if (requestId != null && requestId.equals(message.getCorrelationId()))
                return message;
        }
        return null;
    }

    /**
     * Keeps a message pushed to a reliable subscription of the sequence until the client
     * acknowledges it.
     *
     * @param message The pushed message.
     */
    public synchronized void enqueuePush(AsyncMessage message)
    {
        unacknowledged.add(message);
    }

    /**
     * Returns whether the client should be asked to acknowledge what it has received. The client
     * is asked once; it is asked again only after it has sent an ack.
     *
     * @return true if the message about to be pushed should ask for an ack.
     */
    public synchronized boolean needsAck()
    {
        if (ackRequested)
            return false;
        ackRequested = true;
        return true;
    }

    /**
     * Returns the replies and pushes the client has not acknowledged, in the order they were
     * queued.
     *
     * @return A copy of the unacknowledged messages.
     */
    public synchronized List<AsyncMessage> getUnacknowledgedMessages()
    {
        return new ArrayList<AsyncMessage>(unacknowledged);
    }

    /**
     * Closes the sequence: unregisters it from the service and ends its associations with
     * subscriptions, whose later pushes are then no longer kept.
     */
    public synchronized void close()
    {
        closed = true;
        service.unregisterReliableSequence(id);
        for (String key : associatedClientIds)
            service.disassociateReliableSequenceForClientId(key, this);
        associatedClientIds.clear();
        waitingRequests.clear();
        runningRequests.clear();
        unacknowledged.clear();
    }
}
