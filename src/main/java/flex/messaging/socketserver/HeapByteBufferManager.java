package flex.messaging.socketserver;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A <code>ByteBufferManager</code> of heap buffers. Recycled buffers are pooled by capacity, up to a
 * bounded number per capacity, and handed out again cleared.
 */
public class HeapByteBufferManager implements ByteBufferManager
{
    /**
     * The most buffers kept in the pool for one capacity.
     */
    public static final int MAX_POOLED_BUFFERS_PER_SIZE = 256;

    private final ConcurrentHashMap<Integer, Pool> pools = new ConcurrentHashMap<Integer, Pool>();

    /**
     * Creates a manager with empty pools.
     */
    public HeapByteBufferManager()
    {
    }

    /**
     * Returns a pooled buffer of the given capacity, or a new one when none is pooled.
     *
     * @param size The capacity wanted.
     * @return A cleared buffer.
     */
    public ByteBuffer getBuffer(int size)
    {
        Pool pool = pools.get(size);
        if (pool != null)
        {
            ByteBuffer buffer = pool.buffers.poll();
            if (buffer != null)
            {
                pool.count.decrementAndGet();
                buffer.clear();
                return buffer;
            }
        }
        return allocate(size);
    }

    /**
     * Pools a buffer for reuse unless the pool for its capacity is full.
     *
     * @param buffer The buffer to take back.
     */
    public void recycleBuffer(ByteBuffer buffer)
    {
        if (buffer == null || buffer.isDirect() != isDirect())
            return;
        Integer capacity = buffer.capacity();
        Pool pool = pools.get(capacity);
        if (pool == null)
        {
            Pool created = new Pool();
            pool = pools.putIfAbsent(capacity, created);
            if (pool == null)
                pool = created;
        }
        if (pool.count.incrementAndGet() <= MAX_POOLED_BUFFERS_PER_SIZE)
            pool.buffers.add(buffer);
        else
            pool.count.decrementAndGet();
    }

    /**
     * Allocates a new buffer.
     *
     * @param size The capacity.
     * @return The new buffer.
     */
    protected ByteBuffer allocate(int size)
    {
        return ByteBuffer.allocate(size);
    }

    /**
     * @return Whether this manager hands out direct buffers.
     */
    protected boolean isDirect()
    {
        return false;
    }

    private static final class Pool
    {
        final ConcurrentLinkedQueue<ByteBuffer> buffers = new ConcurrentLinkedQueue<ByteBuffer>();
        final AtomicInteger count = new AtomicInteger();
    }
}
