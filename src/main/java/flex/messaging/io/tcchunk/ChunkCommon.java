package flex.messaging.io.tcchunk;

/**
 * Base of the chunk-layer classes. It holds the constants of the RTMP chunk stream protocol
 * (chunk size, reserved chunk stream, protocol control message types, handshake length, message
 * size limit) and the big-endian integer helpers they share.
 */
public class ChunkCommon
{
    /**
     * Whether shared-object container messages (type 19) get a chunk slot of their own. This is
     * a plain messaging server, so every message that is neither audio nor video uses slot 2.
     */
    static final boolean TINCAN_SERVER = false;

    /**
     * Chunk size both directions start with until a Set Chunk Size message changes it.
     */
    public static final int DEFAULT_CHUNK_SIZE = 128;

    /**
     * Chunk stream id reserved for protocol control messages (types 1 to 6).
     */
    static final int CONTROL_CHUNK_STREAM_ID = 2;

    /**
     * Length of the C1/C2 and S1/S2 handshake blocks.
     */
    static final int HANDSHAKE_SIZE = 1536;

    /**
     * The RTMP protocol version sent in S0.
     */
    static final int RTMP_VERSION = 3;

    /**
     * Messages of this size or larger are refused (10 * 1024 * 1024 bytes).
     */
    static final int MAX_MESSAGE_SIZE = 10485760;

    // Protocol control message types.
    static final int MSG_SET_CHUNK_SIZE = 1;
    static final int MSG_ABORT = 2;
    static final int MSG_ACKNOWLEDGEMENT = 3;
    static final int MSG_USER_CONTROL = 4;
    static final int MSG_WINDOW_ACK_SIZE = 5;
    static final int MSG_SET_PEER_BANDWIDTH = 6;

    // User control event types.
    static final int USER_CONTROL_PING_REQUEST = 6;
    static final int USER_CONTROL_PING_RESPONSE = 7;

    /**
     * Creates the shared base.
     */
    public ChunkCommon()
    {
    }

    /**
     * Stores a 32-bit value big-endian at the given offset.
     *
     * @param buf The buffer to write to.
     * @param off The offset of the first (most significant) byte.
     * @param v The value.
     */
    static void set4ByteInt(byte[] buf, int off, int v)
    {
        buf[off] = (byte) (v >> 24);
        buf[off + 1] = (byte) (v >> 16);
        buf[off + 2] = (byte) (v >> 8);
        buf[off + 3] = (byte) v;
    }

    /**
     * Reads a 32-bit big-endian value at the given offset.
     *
     * @param buf The buffer to read from.
     * @param off The offset of the first (most significant) byte.
     * @return The value.
     */
    static int get4ByteInt(byte[] buf, int off)
    {
        return ((buf[off] & 0xff) << 24) | ((buf[off + 1] & 0xff) << 16)
                | ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
    }

    /**
     * Reads a 24-bit big-endian value at the given offset.
     *
     * @param buf The buffer to read from.
     * @param off The offset of the first (most significant) byte.
     * @return The value.
     */
    static int get3ByteInt(byte[] buf, int off)
    {
        return ((buf[off] & 0xff) << 16) | ((buf[off + 1] & 0xff) << 8) | (buf[off + 2] & 0xff);
    }
}
