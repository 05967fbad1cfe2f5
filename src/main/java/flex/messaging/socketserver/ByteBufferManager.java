package flex.messaging.socketserver;

import java.nio.ByteBuffer;

/**
 * Hands out the buffers that connections read into and write from, and takes them back when the
 * connection is done with them.
 */
public interface ByteBufferManager
{
    /**
     * Returns a cleared buffer (position 0, limit at its capacity) with at least the given capacity.
     *
     * @param size The capacity wanted, in bytes.
     * @return A buffer ready to be filled.
     */
    ByteBuffer getBuffer(int size);

    /**
     * Returns a buffer that is no longer used to the manager.
     *
     * @param buffer The buffer to take back.
     */
    void recycleBuffer(ByteBuffer buffer);
}
