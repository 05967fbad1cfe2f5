package flex.messaging.socketserver;

import java.nio.ByteBuffer;

/**
 * A <code>ByteBufferManager</code> of direct buffers, pooled like the heap manager's. Direct buffers
 * are costly to allocate, so reusing them matters more.
 */
public class DirectByteBufferManager extends HeapByteBufferManager
{
    /**
     * Creates a manager with empty pools.
     */
    public DirectByteBufferManager()
    {
    }

    @Override
    protected ByteBuffer allocate(int size)
    {
        return ByteBuffer.allocateDirect(size);
    }

    @Override
    protected boolean isDirect()
    {
        return true;
    }
}
