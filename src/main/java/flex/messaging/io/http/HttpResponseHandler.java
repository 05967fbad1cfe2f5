package flex.messaging.io.http;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes <code>HttpResponse</code>s to a connection. A response asks for a write through
 * <code>writeRequested</code>; the connection then calls <code>doWrite</code> with its output buffers
 * until the response is complete, and <code>completed</code> runs once for it.
 */
public abstract class HttpResponseHandler
{
    /**
     * The sequence id of the last response that completed; responses complete in increasing order.
     */
    private long lastCompletedSequenceId = -1;

    /**
     * Invoked when a response has bytes ready to write.
     *
     * @param response The response to write.
     * @throws IOException When the connection can not take the write.
     */
    public abstract void writeRequested(HttpResponse response) throws IOException;

    /**
     * Invoked once a response has been written in full.
     *
     * @param response The completed response.
     */
    public abstract void completed(HttpResponse response);

    /**
     * Copies as much of the response as fits into the output buffer.
     *
     * @param response The response being written.
     * @param output The buffer to fill.
     * @return Whether every byte available so far has been copied.
     * @throws IllegalStateException When a response is written after a later one completed.
     */
    public boolean doWrite(HttpResponse response, ByteBuffer output)
    {
        boolean done = response.doWrite(output);
        if (done && response.isComplete())
        {
            boolean first;
            synchronized (this)
            {
                long sequenceId = response.getSequenceId();
                if (sequenceId < lastCompletedSequenceId)
                    throw new IllegalStateException("Response " + sequenceId + " written after response "
                            + lastCompletedSequenceId + " completed.");
                first = sequenceId != lastCompletedSequenceId;
                lastCompletedSequenceId = sequenceId;
            }
            if (first)
                completed(response);
        }
        return done;
    }
}
