package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.MessageContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.endpoints.GatewayEndpoint;
import flex.messaging.filters.BaseAsyncMessageFilter;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Reliable messaging qualified messages are subject to additional guarantees and processing. This helper provides
 * support methods for the {@link AdvancedMessagingSupport} class.
 * </p>
 *
 */
public class AsyncReliableMessagingFilter extends BaseAsyncMessageFilter
{

	/**
	 * Creates a filter backed by the given service.
	 */
	public AsyncReliableMessagingFilter(AdvancedMessagingSupport advancedMessagingSupportService)
	{
		this.advancedMessagingSupportService = advancedMessagingSupportService;
	}

	// Attribute name for the per-context reliable state.
	private final String key = String.valueOf(System.identityHashCode(this));
	/**
	 * The service supplies the sequence lookups and the broker used to resolve destinations.
	 */
	private final AdvancedMessagingSupport advancedMessagingSupportService;

	/**
	 * Caches each registered destination's reliability for the filter's lifetime.
	 */
	private final ConcurrentHashMap<String, Boolean> reliableDestinations = new ConcurrentHashMap<String, Boolean>();

	/**
	 * {@inheritDoc}
	 * 
	 * @exclude
	 */
	@Override
	public void in(MessageContext messageContext)
	{
		if (messageContext.getEndpoint() instanceof GatewayEndpoint)
		{
			// Gateway endpoints bypass reliable processing.
			messageContext.doIn(getNext());
			return;
		}

		// Clears state from an earlier pass on this context so out() does not treat this request
		// as reliable by mistake.
		messageContext.removeAttribute(key);

		Message request = messageContext.getRequestMessage();
		ReliableSequence sequence = null;
		Object[] seqAck = ReliableSequence.getSelectiveAck(request);
		if (seqAck != null) // Client has sent a sequence ack.
		{
			// Acks are processed for any destination, before the reliability check.
			sequence = ReliableSequence.getForMessage(advancedMessagingSupportService, request);
			if (sequence != null)
				sequence.ack(seqAck); // Process message pushes that are acknowledged by the client.
			else if (Log.isDebug())
			{
				Log.getLogger("Transport.Reliable").debug("Ignoring reliable sequence ack; sequence not found.");
			}

			// Remove the header if the request was not the ReliabilityMessage.
			// Save the header for ReliabilityMessages as all of its messages will need the reliability information.
			if (!(request instanceof ReliabilityMessage))
				request.getHeaders().remove("DSSeqAck");
		}

		if (isDestinationReliable(request.getDestination()))
		{
			// Requests to reliable destinations must carry a sequence number.
			Integer seqNum = (Integer)request.getHeader("DSSeqNum");
			// A request to a reliable destination without DSSeqNum is rejected.
			if (seqNum == null)
			{
				MessageException me = new MessageException();
				me.setMessage(ERR_MSG_UNRELIABLE_MSG);
				throw me;
			}

			// Reuses the sequence already found while processing the ack.
			if (sequence == null)
				sequence = ReliableSequence.getForMessage(advancedMessagingSupportService, request);
			if (sequence == null)
			{
				MessageException me = new MessageException();
				me.setMessage(ERR_MSG_MISSING_SEQUENCE);
				throw me;
			}

			// The drain below may yield nothing, this request, or several queued ones; each is
			// tracked by message id.
			sequence.enqueueRequest(request);

			// Continue processing all the currently available requests.
			ArrayList<Message> requestsToProcess = new ArrayList<Message>(1);
			TreeSet<String> requestIds = new TreeSet<String>();
			Message nextRequest = null;
			while ((nextRequest = sequence.nextRequest()) != null)
			{
				requestsToProcess.add(nextRequest);
				requestIds.add(nextRequest.getMessageId());
			}

			// Layout relied on by out() and flushMessageContext: [0] sequence, [1] flushed flag,
			// [2] ids still awaiting a reply. Set before dispatch so out() can find it.
			messageContext.setAttribute(key, new Object[]{sequence, Boolean.FALSE, requestIds});

			// Nothing ready: answer at once with an ack marked as reply pending.
			if (requestsToProcess.isEmpty())
				flushMessageContext(messageContext);
			else
			{
				for (Message req : requestsToProcess)
				{
					// Each request reuses this context, replacing its request message.
					messageContext.setRequestMessage(req);
					messageContext.doIn(getNext());
				}
			}
		}
		else
		{
			messageContext.doIn(getNext());
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @exclude
	 */
	@Override
	public void out(MessageContext messageContext)
	{
		Object[] reliableState = (Object[])messageContext.getAttribute(key);
		if (reliableState != null)
		{
			ReliableSequence sequence = (ReliableSequence)reliableState[0];

			String requestId = messageContext.getRequestMessage().getMessageId();

			// Put the reply in the outbound queue so that it goes out in order.
			AsyncMessage reply = messageContext.getReplyMessage();
			// The reply echoes the request's DSSeqNum as DSSeqAck.
			reply.setHeader("DSSeqAck", messageContext.getRequestMessage().getHeader("DSSeqNum"));

			// Inject the reply into the reliable sequence queue if the request
			// is still being tracked.
			synchronized (reliableState)
			{
				TreeSet<String> requestIds = (TreeSet<String>)reliableState[2];
				// Only the first reply for a tracked id is queued; repeats for the same id are
				// dropped.
				if (requestIds.contains(requestId))
				{
					requestIds.remove(requestId);
					sequence.enqueueReply(reply);
				}
			}

			// Flushing is guarded by the flushed flag, so at most one ack goes out per pass.
			flushMessageContext(messageContext);
			return;
		}

		messageContext.doOut(getPrev());
	}

	/**
	 * Queues a pushed message on the reliable sequence of its recipient
	 * when the destination is reliable.
	 *
	 * @param message The pushed message.
	 * @param recipient The recipient of the pushed message.
	 * @param endpoint Endpoint being used to push the message to the client.
	 *
	 * @return The message to push, or <code>null</code> if it is discarded.
	 */
	@Override
	public AsyncMessage filterPush(AsyncMessage message, FlexClient recipient, Endpoint endpoint)
	{
		// Don't push back ReliabilityMessage requests/replies.
		if (message instanceof ReliabilityMessage)
		{
			// Consumed
			return null;
		}

		// Gateway endpoints get pushes without sequencing.
		if (endpoint instanceof GatewayEndpoint)
		{
			// Gateway endpoints bypass reliable processing.
			return message;
		}

		// Test whether or not the destination for the pushed message is reliable.
		// If so, queue it and mark for an ack.
		boolean isReliable = isDestinationReliable(message.getDestination());
		if (isReliable)
		{
			// Key is the recipient id followed directly by the message client id, e.g. "F1" and
			// "C2" give "F1C2". It must match the key given to
			// associateClientIdWithReliableSequence.
			ReliableSequence sequence = advancedMessagingSupportService.getReliableSequenceForClientId(recipient.getId() + message.getClientId());
			if (sequence != null)
			{
				sequence.enqueuePush(message);
				
				// Asks the client to send a sequence ack for this push.
				if( sequence.needsAck())
				{
					message.setHeader("DSReqSeqAck", Boolean.TRUE);
				}
				
				return message;
			}

			// No sequence found for the recipient, so discard.
			if (Log.isInfo())
			{
				Log.getLogger("Transport.Reliable").info("Discarding reliable pushed message for FlexClient '" + recipient.getId() + "'" +
					" and target client Id '" + message.getClientId() + "'" +
					" because no associated reliable messaging sequence can be found.");
			}

			// Consumed.
			return null;
		}

		return message;
	}

	private void flushMessageContext(MessageContext messageContext)
	{
		Object[] reliableState = (Object[])messageContext.getAttribute(key);
		ReliableSequence sequence = (ReliableSequence)reliableState[0];

		Message request = messageContext.getRequestMessage();
		AsyncMessage reply = sequence.getOueuedOutboundReply(request);
		// No queued reply yet means the current request's reply is still pending.
		boolean replyPending = (reply == null);

		AcknowledgeMessage ack = null;

		boolean doFlush = false;
		synchronized (reliableState)
		{
			// Flush only once, when the current reply is still pending or
			// all tracked requests have been replied to.
			TreeSet<String> requestIds = (TreeSet<String>)reliableState[2];

			boolean flushed = ((Boolean)reliableState[1]).booleanValue();
			// Flushes once, either while the reply is pending or after every tracked request has
			// been replied to; otherwise waits for later replies.
			if (!flushed && (replyPending || requestIds.isEmpty()))
			{
				// Ack our request and queue up a reply sequence.
				if (reply == null)
				{
					ack = new AcknowledgeMessage();
					ack.setHeader("DSSeqAck", request.getHeader("DSSeqNum"));
				}
				else
				{
					// A queued AcknowledgeMessage is sent as is; any other reply is announced
					// through a batch ack.
					if (reply instanceof AcknowledgeMessage)
						ack = (AcknowledgeMessage)reply;
					else
					{
						// Queue up the replies with additional events.
						ack = new AcknowledgeMessage();
						ack.setHeader("DSSeqBatch", Boolean.TRUE);
					}
				}
				// Mark the ack if the current reply is still pending.
				if (replyPending)
					ack.setHeader("DSSeqReplyPending", request.getMessageId());

				// Set while holding the lock, so concurrent callers cannot both flush.
				reliableState[1] = Boolean.TRUE;

				doFlush = true;
			}
		}

		if (doFlush)
		{
			messageContext.setReplyMessage(ack);
			messageContext.doOut(getPrev());
		}
	}

	private boolean isDestinationReliable(String destination)
	{
		// Null destinations are never reliable.
		if (destination == null)
			return Boolean.FALSE;

		Boolean isReliable = reliableDestinations.get(destination);
		if (isReliable == null)
		{
			Destination dest = advancedMessagingSupportService.getMessageBroker().getRegisteredDestination(destination);
			if (dest == null)
				return Boolean.FALSE;
			if (dest.getNetworkSettings().isReliable())
			{
				isReliable = Boolean.TRUE;
				reliableDestinations.put(destination, Boolean.TRUE);
			}
			else
			{
				isReliable = Boolean.FALSE;
				reliableDestinations.put(destination, Boolean.FALSE);
			}
		}

		return isReliable;
	}

	private static final int ERR_MSG_MISSING_SEQUENCE = 13751;
	private static final int ERR_MSG_UNRELIABLE_MSG = 13752;
}
