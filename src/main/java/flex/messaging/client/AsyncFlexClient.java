/*
 * FlexClient variant that flushes an endpoint queue and then runs the pushed messages through a
 * broker filter chain chosen by endpoint type: the async chain for socket endpoints and the sync
 * chain for all others. Messages the chain rejects are removed from the flushed list. The last-use
 * time is refreshed only if messages are left. Both chains are read once at construction and kept
 * as null when they are empty, so flushing skips filtering for an empty chain.
 */
package flex.messaging.client;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.FlexContext;
import flex.messaging.MessageClient;
import flex.messaging.endpoints.BaseSocketServerEndpoint;
import flex.messaging.filters.AsyncMessageFilterChain;
import flex.messaging.filters.SyncMessageFilterChain;
import flex.messaging.log.Log;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;

import java.util.Iterator;
import java.util.List;

public class AsyncFlexClient extends FlexClient
{
    /**
     * Null means the broker's chain had no filters, and null is tested on every flush.
     */
    private final AsyncMessageFilterChain asyncFilterChain;
    private final SyncMessageFilterChain syncFilterChain;

    public AsyncFlexClient(AsyncFlexClientManager flexClientManager)
    {
        // The id is a new UUID from the broker in the current FlexContext.
        this(flexClientManager, FlexContext.getMessageBroker().createUUID());
    }

    public AsyncFlexClient(AsyncFlexClientManager flexClientManager, String id)
    {
        super(flexClientManager, id);

        // The cast requires the manager's broker to be an AsyncMessageBroker.
        AsyncMessageFilterChain async = ((AsyncMessageBroker)flexClientManager.getMessageBroker()).getAsyncMessageFilterChain();
        asyncFilterChain = async.isEmpty() ? null : async;
        SyncMessageFilterChain sync = ((AsyncMessageBroker)flexClientManager.getMessageBroker()).getSyncMessageFilterChain();
        syncFilterChain = sync.isEmpty() ? null : sync;
    }

    /**
     * @exclude
     * Flush an endpoint queue and run the flushed messages through the push filters.
     *
     * @param queue The endpoint queue to flush.
     * @param client The message client.
     * @param update Whether we should update FlexClient's last use
     * (by push) time stamp.
     */
    @Override
    protected FlushResult internalFlush(EndpointQueue queue, MessageClient client, boolean update)
    {
        try
        {
            // Binds the push session to this thread before the processor runs, so the flush runs
            // with that session.
            if (queue.pushSession != null)
                FlexContext.setThreadLocalSession(queue.pushSession);

            FlushResult flushResult;
            // Flushing and shutting the queue down both happen under the queue's monitor, so other
            // code locked on the queue cannot run between them.
            synchronized (queue)
            {
                flushResult = queue.processor.flush(client, queue.messages);
                shutdownQueue(queue);
            }
            List<Message> messages = flushResult != null ? flushResult.getMessages() : null;
            // A null result or an empty batch returns at once and leaves the last-use time
            // unchanged.
            if (messages == null || messages.isEmpty())
            {
                return flushResult;
            }
            else
            {
                // Run sockets through the AMF.
                if (queue.endpoint instanceof BaseSocketServerEndpoint)
                {
                    if (asyncFilterChain != null)
                    {
                        for (Iterator<Message> iter = messages.iterator(); iter.hasNext();)
                        {
                            // The async chain signals a drop by returning null; the iterator
                            // removes the message from the list taken from flushResult.
                            if (asyncFilterChain.filterPush((AsyncMessage)iter.next(), this, queue.endpoint) == null)
                                iter.remove();
                        }
                        // If our filters reduced the messages size to zero, don't bother marking ourselves as active.
                        if (update && !messages.isEmpty())
                             updateLastUse();
                    }
                    else
                    {
                        if (update)
                        {
                            updateLastUse();
                        }
                    }
                }
                else // Run normal servlet endpoints through the SMF.
                {
                    if (syncFilterChain != null)
                    {
                        for (Iterator<Message> iter = messages.iterator(); iter.hasNext();)
                        {
                            // The sync chain signals a drop by returning false instead of null.
                            if (!syncFilterChain.filterPush((AsyncMessage)iter.next(), this, queue.endpoint))
                                iter.remove();
                        }
                        // If our filters reduced the messages size to zero, don't bother marking ourselves as active.
                        if (update && !messages.isEmpty())
                            updateLastUse();
                    }
                    else
                    {
                        if (update)
                        {
                            updateLastUse();
                        }
                    }
                }
            }
            return flushResult;
        }
        catch (RuntimeException e)
        {
            // Logs with this client's id, then rethrows, so the caller still sees the failure.
            if (Log.isError())
                Log.getLogger("Client.FlexClient").error("Failed to flush an outbound queue for FlexClient '" + getId() + "'.", e);
            throw e;
        }
    }
}
