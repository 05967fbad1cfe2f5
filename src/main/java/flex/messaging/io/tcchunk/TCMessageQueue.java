package flex.messaging.io.tcchunk;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Queues messages for the chunk output stream.
 */
public class TCMessageQueue implements TCMessageProcessor
{

    private List messageQueue;
    private TCChunkContext context;
    /**
     * The queue starts blocked and disabled; getMessage returns null until it is both enabled and
     * unblocked.
     */
    private boolean blocked = true;
    private boolean enabled = false;

    /**
     * Create a message queue.
     * 
     * @param outChunks Output stream the queue registers with.
     */
    public TCMessageQueue(TCChunkOutputStream outChunks)
    {
        context = new TCChunkContext();
        context.setCallbacks(this, context);
        outChunks.register(context, 10, 2);
        // Single calls are synchronized because messages are queued and taken through separate
        // calls.
        messageQueue = Collections.synchronizedList(new LinkedList());
    }

    /**
     * Checks whether the queue is blocked.
     * 
     * @return <code>true</code> if the queue is blocked;
     *         <code>false</code> otherwise.
     */
    public boolean isBlocked()
    {
        return blocked;
    }

    /**
     * Blocks or unblocks the queue.
     * 
     * @param b Whether the queue should be blocked.
     */
    public void setBlocked(boolean b)
    {
        blocked = b;
    }

    /**
     * Checks whether the queue is enabled.
     * 
     * @return <code>true</code> if the queue is enabled;
     *         <code>false</code> otherwise.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Enables or disables the queue.
     * 
     * @param b <code>true</code> to enable the queue;
     *          <code>false</code> to disable the queue.
     */
    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    /**
     * Add an item to the queue.
     * 
     * @param m Message to add.
     */
    public void queueMessage(TCMessage m)
    {
        messageQueue.add(m);
    }

    /**
     * Clear the queue.
     */
    public void clear()
    {
        messageQueue.clear();
    }

    /**
     * Get the length of the queue.
     * 
     * @return The length of the queue.
     */
    public int size()
    {
        return messageQueue.size();
    }

    /**
     * Get a message for conversion to a chunk.
     * 
     * @param context Context for the message.
     * @param qid QID of the slot.
     * @param streamID Message stream ID.
     * @param timeStamp Message timestamp.
     * 
     * @return The message or <code>null</code> for none.
     */
    public TCMessage getMessage(Object context, int qid, int[] streamID, long[] timeStamp)
    {
        TCMessage m = null;

        synchronized (messageQueue)
        {
            if (enabled && !blocked && !messageQueue.isEmpty())
            {
                // Messages come out first-in, first-out.
                m = (TCMessage) messageQueue.remove(0);
                // The stream ID reported is always 0, whatever the message header holds.
                streamID[0] = 0;
                timeStamp[0] = m.getMsgTime();
            }
        }

        return m;
    }
    
    /**
     * Get the messages from the queue.
     * 
     * @return The messages from the queue.
     */
    public List getMessages()
    {
        // This is the live list, not a copy; iterating it needs a lock on the list itself.
        return messageQueue;
    }
}
