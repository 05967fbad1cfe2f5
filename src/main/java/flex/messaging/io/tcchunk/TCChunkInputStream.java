package flex.messaging.io.tcchunk;

import flex.messaging.MessageException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The receive side of an RTMP connection. It reads the client half of the handshake (C0, C1,
 * C2), then splits the byte stream into chunks and joins the chunks of each chunk stream into
 * whole <code>TCMessage</code>s, however the bytes were split across reads and however the
 * chunk streams were interleaved. Protocol control messages (Set Chunk Size, Abort,
 * Acknowledgement, User Control, Window Acknowledgement Size, Set Peer Bandwidth) are handled
 * here; those that need an answer or change the output side are reported to the flow-control
 * listener.
 */
public class TCChunkInputStream extends ChunkCommon
{
    private static final int STATE_C0 = 0;
    private static final int STATE_C1 = 1;
    private static final int STATE_C2 = 2;
    private static final int STATE_CHUNKS = 3;

    private final TCChunkContext callbacks = new TCChunkContext();
    private final TCChunkContext ackContext = new TCChunkContext();
    private final Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();

    /** Bytes received but not yet consumed, from pendingStart to pendingEnd. */
    private byte[] pending = new byte[4096];
    private int pendingStart;
    private int pendingEnd;

    private int state = STATE_C0;
    private int chunkSize = DEFAULT_CHUNK_SIZE;

    /** Every byte received, handshake included, as the acknowledgement sequence number. */
    private long bytesReceived;
    private long bytesAcknowledged;
    /** Set by the peer's Window Acknowledgement Size; 0 means no acknowledgements are sent. */
    private int windowAckSize;

    /**
     * Creates an input stream waiting for C0.
     */
    public TCChunkInputStream()
    {
    }

    /**
     * Sets the listener for handshake and control events.
     *
     * @param callback A <code>TCChunkFlowControlListener</code>.
     * @param callbackContext The context passed back to the listener.
     */
    public void setCallbacks(Object callback, Object callbackContext)
    {
        callbacks.setCallbacks(callback, callbackContext);
    }

    /**
     * Returns the context through which <code>triggerAck</code> reports that an acknowledgement
     * is due.
     *
     * @return The acknowledgement context.
     */
    public TCChunkContext getAckContext()
    {
        return ackContext;
    }

    /**
     * Takes all remaining bytes of <code>in</code> and returns the next complete message, or null
     * when no message is complete yet. Bytes of incomplete chunks are kept for the next call.
     *
     * @param bytesRemaining Set to whether unconsumed bytes are left over.
     * @param in The bytes just read.
     * @return The next complete message, or null.
     * @throws TCMessageTooLargeException when a message header announces 10 MB or more.
     */
    public synchronized TCMessage readMessage(boolean[] bytesRemaining, ByteBuffer in)
    {
        append(in);
        TCMessage message = null;
        try
        {
            while (message == null)
            {
                if (state != STATE_CHUNKS)
                {
                    if (!readHandshake())
                        break;
                }
                else
                {
                    ChunkResult result = readChunk();
                    if (result == null)
                        break;
                    message = result.message;
                }
            }
        }
        finally
        {
            bytesRemaining[0] = pendingEnd > pendingStart;
        }
        return message;
    }

    /**
     * Reports through the acknowledgement context that an Acknowledgement is due once the bytes
     * received since the last one reach the window the peer set.
     */
    public void triggerAck()
    {
        int sequenceNumber;
        synchronized (this)
        {
            if (windowAckSize <= 0 || bytesReceived - bytesAcknowledged < windowAckSize)
                return;
            bytesAcknowledged = bytesReceived;
            sequenceNumber = (int) bytesReceived;
        }
        TCChunkFlowControlListener listener = (TCChunkFlowControlListener) ackContext.getCallback();
        if (listener != null)
            listener.onAck(ackContext.getCallbackContext(), TCChunkFlowControlListener.EVENT_SEND_ACK,
                    Integer.valueOf(sequenceNumber), null);
    }

    private void append(ByteBuffer in)
    {
        int n = in.remaining();
        if (n == 0)
            return;
        if (pendingEnd + n > pending.length)
        {
            int held = pendingEnd - pendingStart;
            byte[] target = held + n > pending.length ? new byte[Math.max(pending.length * 2, held + n)] : pending;
            System.arraycopy(pending, pendingStart, target, 0, held);
            pending = target;
            pendingStart = 0;
            pendingEnd = held;
        }
        in.get(pending, pendingEnd, n);
        pendingEnd += n;
        bytesReceived += n;
    }

    private boolean readHandshake()
    {
        int available = pendingEnd - pendingStart;
        if (state == STATE_C0)
        {
            if (available < 1)
                return false;
            // The version byte; whatever the client asks for, S0 answers with version 3.
            pendingStart++;
            state = STATE_C1;
        }
        else if (state == STATE_C1)
        {
            if (available < HANDSHAKE_SIZE)
                return false;
            byte[] c1 = new byte[HANDSHAKE_SIZE];
            System.arraycopy(pending, pendingStart, c1, 0, HANDSHAKE_SIZE);
            pendingStart += HANDSHAKE_SIZE;
            state = STATE_C2;
            fire(TCChunkFlowControlListener.EVENT_HANDSHAKE_REQUEST, c1, null);
        }
        else
        {
            if (available < HANDSHAKE_SIZE)
                return false;
            // C2 echoes S1; its content is not needed.
            pendingStart += HANDSHAKE_SIZE;
            state = STATE_CHUNKS;
            fire(TCChunkFlowControlListener.EVENT_HANDSHAKE_DONE, null, null);
        }
        return true;
    }

    /**
     * Consumes one whole chunk if its bytes are all there. Returns null when more bytes are
     * needed, otherwise a result holding the message the chunk completed, if any.
     */
    private ChunkResult readChunk()
    {
        int available = pendingEnd - pendingStart;
        int p = pendingStart;
        if (available < 1)
            return null;

        // Basic header: 2-bit format, then a 6-bit chunk stream id with 0 and 1 marking the two-
        // and three-byte forms.
        int b0 = pending[p] & 0xff;
        int fmt = b0 >>> 6;
        int csid = b0 & 0x3f;
        int basicLength = 1;
        if (csid == 0)
        {
            if (available < 2)
                return null;
            csid = (pending[p + 1] & 0xff) + 64;
            basicLength = 2;
        }
        else if (csid == 1)
        {
            if (available < 3)
                return null;
            csid = (pending[p + 2] & 0xff) * 256 + (pending[p + 1] & 0xff) + 64;
            basicLength = 3;
        }

        int headerLength = fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
        if (available < basicLength + headerLength)
            return null;

        ChunkStream stream = chunkStreams.get(csid);
        if (stream == null)
        {
            if (fmt != 0)
                throw new MessageException("RTMP chunk stream " + csid + " starts without a full message header.");
            stream = new ChunkStream();
            chunkStreams.put(csid, stream);
        }

        int h = p + basicLength;
        int timeField = fmt <= 2 ? get3ByteInt(pending, h) : 0;
        boolean extended = fmt <= 2 ? timeField == 0xFFFFFF : stream.extended;
        int extendedLength = extended ? 4 : 0;
        if (available < basicLength + headerLength + extendedLength)
            return null;
        long time = extended ? get4ByteInt(pending, h + headerLength) & 0xffffffffL : timeField;

        boolean continuation = fmt == 3 && stream.payload != null;
        int length = fmt <= 1 ? get3ByteInt(pending, h + 3) : stream.length;
        if (!continuation && length >= MAX_MESSAGE_SIZE)
        {
            TCMessageTooLargeException tooLarge = new TCMessageTooLargeException();
            tooLarge.setSize(length);
            tooLarge.setInboundMessage(true);
            throw tooLarge;
        }
        int remaining = continuation ? stream.length - stream.received : length;
        int payloadLength = Math.min(chunkSize, remaining);
        int chunkLength = basicLength + headerLength + extendedLength + payloadLength;
        if (available < chunkLength)
            return null;

        // The whole chunk is here: commit its header to the chunk stream.
        if (fmt == 0)
        {
            stream.timestamp = time;
            stream.delta = 0;
            stream.streamId = (pending[h + 7] & 0xff) | ((pending[h + 8] & 0xff) << 8)
                    | ((pending[h + 9] & 0xff) << 16) | ((pending[h + 10] & 0xff) << 24);
        }
        else if (fmt != 3)
        {
            stream.delta = time;
            stream.timestamp += time;
        }
        else if (!continuation)
        {
            stream.timestamp += stream.delta;
        }
        if (fmt <= 1)
        {
            stream.length = length;
            stream.type = pending[h + 6];
        }
        if (fmt <= 2)
            stream.extended = extended;
        if (!continuation)
        {
            stream.payload = new byte[length];
            stream.received = 0;
        }

        System.arraycopy(pending, p + chunkLength - payloadLength, stream.payload, stream.received, payloadLength);
        stream.received += payloadLength;
        pendingStart += chunkLength;

        ChunkResult result = new ChunkResult();
        if (stream.received == stream.length)
        {
            TCMessage message = new TCMessage();
            message.setMsgID(stream.type);
            message.setMsgTime(stream.timestamp);
            message.setStreamID(stream.streamId);
            message.setData(stream.payload);
            message.setMsgLen(stream.length);
            stream.payload = null;
            if (stream.type >= MSG_SET_CHUNK_SIZE && stream.type <= MSG_SET_PEER_BANDWIDTH)
                handleControlMessage(message);
            else
                result.message = message;
        }
        return result;
    }

    private void handleControlMessage(TCMessage message)
    {
        byte[] data = message.getMsgBuffer();
        int type = message.getMsgID();
        if (type == MSG_USER_CONTROL)
        {
            int event = data.length >= 2 ? ((data[0] & 0xff) << 8) | (data[1] & 0xff) : -1;
            if (event == USER_CONTROL_PING_REQUEST && data.length >= 6)
                fire(TCChunkFlowControlListener.EVENT_PING_REQUEST, Integer.valueOf(get4ByteInt(data, 2)), null);
            return;
        }
        if (data.length < 4)
            return;
        int value = get4ByteInt(data, 0);
        switch (type)
        {
            case MSG_SET_CHUNK_SIZE:
                // The top bit is always zero.
                value &= 0x7fffffff;
                if (value > 0)
                    chunkSize = value;
                break;
            case MSG_ABORT:
                ChunkStream aborted = chunkStreams.get(value);
                if (aborted != null)
                    aborted.payload = null;
                break;
            case MSG_ACKNOWLEDGEMENT:
                fire(TCChunkFlowControlListener.EVENT_ACK_RECEIVED, Integer.valueOf(value), null);
                break;
            case MSG_WINDOW_ACK_SIZE:
                windowAckSize = value;
                break;
            default: // MSG_SET_PEER_BANDWIDTH
                // Limit type 0 hard, 1 soft, 2 dynamic.
                int limitType = data.length >= 5 ? data[4] : 2;
                fire(TCChunkFlowControlListener.EVENT_PEER_BANDWIDTH, Integer.valueOf(value), Integer.valueOf(limitType));
                break;
        }
    }

    private void fire(int event, Object arg1, Object arg2)
    {
        TCChunkFlowControlListener listener = (TCChunkFlowControlListener) callbacks.getCallback();
        if (listener != null)
            listener.onAck(callbacks.getCallbackContext(), event, arg1, arg2);
    }

    /**
     * The last header seen on one chunk stream and the message being joined on it.
     */
    private static class ChunkStream
    {
        long timestamp;
        long delta;
        int length;
        byte type;
        int streamId;
        boolean extended;
        byte[] payload;
        int received;
    }

    /**
     * The outcome of one consumed chunk: the message it completed, or none.
     */
    private static class ChunkResult
    {
        TCMessage message;
    }
}
