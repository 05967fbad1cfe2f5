package flex.messaging.io.tcchunk;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * The send side of an RTMP connection. It writes the server half of the handshake (S0, S1, S2)
 * once C1 has arrived, and after C2 turns the messages of its registered processors, and the
 * protocol control messages it queues itself, into chunks of the current chunk size. Each
 * message is written as one type 0 chunk followed by type 3 chunks. Messages of the processors
 * wait while the unacknowledged bytes reach the bandwidth the peer set.
 */
public class TCChunkOutputStream extends ChunkCommon
{
    private static final Random RANDOM = new SecureRandom();

    private final List<Registration> registrations = new ArrayList<Registration>();
    private final LinkedList<TCMessage> controlMessages = new LinkedList<TCMessage>();

    /** Chunk size in effect on the wire; it changes once a Set Chunk Size message is chunked. */
    private int chunkSize = DEFAULT_CHUNK_SIZE;

    private byte[] handshakeReply;
    private int handshakeReplyPosition;
    private boolean handshakeDone;

    /** The chunks of the message being written, and how far they have been written. */
    private byte[] chunkBytes;
    private int chunkBytesPosition;

    /** Chunk bytes written after the handshake, the peer's acknowledgement sequence. */
    private long bytesWritten;
    private int peerAcknowledged;
    /** The peer's Set Peer Bandwidth window; 0 means output is not limited. */
    private int peerBandwidth;
    private int peerBandwidthLimitType = -1;
    private int windowAckSizeSent;

    /**
     * Creates an output stream with the default chunk size of 128.
     */
    public TCChunkOutputStream()
    {
    }

    /**
     * Queues a Set Chunk Size message, so the chunks after it use the given size. It goes out
     * first once the handshake is done.
     *
     * @param size The chunk size, 1 or more.
     */
    public synchronized void setMaxChunkSize(int size)
    {
        byte[] payload = new byte[4];
        set4ByteInt(payload, 0, size & 0x7fffffff);
        queueControlMessage(MSG_SET_CHUNK_SIZE, payload);
    }

    /**
     * Registers a processor that messages are pulled from.
     *
     * @param context A context whose callback is a <code>TCMessageProcessor</code>.
     * @param qid The queue id passed back to the processor.
     * @param slot The chunk slot of the processor's messages (see <code>TCMessage.getMsgSlot</code>);
     *        its messages go on chunk stream <code>slot + 1</code>, so slot 2 (data and commands)
     *        uses chunk stream 3.
     */
    public synchronized void register(TCChunkContext context, int qid, int slot)
    {
        if (slot + 1 <= CONTROL_CHUNK_STREAM_ID)
            throw new IllegalArgumentException("Chunk slot " + slot + " would share the protocol control chunk stream.");
        registrations.add(new Registration(context, qid, slot + 1));
    }

    /**
     * Writes as many bytes as fit: the handshake reply first, then the chunks of queued messages.
     * A message cut off by the end of <code>out</code> is resumed on the next call.
     *
     * @param didWrite Set to whether any byte was written.
     * @param out The buffer to fill.
     */
    public synchronized void writeMessage(boolean[] didWrite, ByteBuffer out)
    {
        didWrite[0] = false;
        if (handshakeReply != null)
        {
            int n = Math.min(out.remaining(), handshakeReply.length - handshakeReplyPosition);
            out.put(handshakeReply, handshakeReplyPosition, n);
            handshakeReplyPosition += n;
            if (handshakeReplyPosition == handshakeReply.length)
                handshakeReply = null;
            didWrite[0] = n > 0;
            return;
        }
        if (!handshakeDone)
            return;

        if (chunkBytes == null)
        {
            // Protocol control messages pass a stall: one of them may be the Window
            // Acknowledgement Size that makes the peer acknowledge.
            TCMessage message = controlMessages.poll();
            if (message == null && outputStalled())
                return;
            int csid = CONTROL_CHUNK_STREAM_ID;
            int[] streamID = {0};
            long[] timeStamp = {0};
            for (int i = 0; message == null && i < registrations.size(); i++)
            {
                Registration registration = registrations.get(i);
                TCMessageProcessor processor = (TCMessageProcessor) registration.context.getCallback();
                message = processor.getMessage(registration.context.getCallbackContext(), registration.qid, streamID, timeStamp);
                csid = registration.chunkStreamId;
            }
            if (message == null)
                return;
            chunkBytes = chunk(message, csid, streamID[0], timeStamp[0]);
            chunkBytesPosition = 0;
            if (message.getMsgID() == MSG_SET_CHUNK_SIZE)
                chunkSize = get4ByteInt(message.getMsgBuffer(), 0) & 0x7fffffff;
        }

        int n = Math.min(out.remaining(), chunkBytes.length - chunkBytesPosition);
        out.put(chunkBytes, chunkBytesPosition, n);
        chunkBytesPosition += n;
        bytesWritten += n;
        if (chunkBytesPosition == chunkBytes.length)
            chunkBytes = null;
        didWrite[0] = n > 0;
    }

    /**
     * Returns whether the processors' messages wait for the peer to acknowledge bytes it was sent.
     *
     * @return <code>true</code> while the unacknowledged bytes reach the peer's bandwidth.
     */
    public synchronized boolean outputStalled()
    {
        return peerBandwidth > 0 && (((int) bytesWritten - peerAcknowledged) & 0xffffffffL) >= peerBandwidth;
    }

    /**
     * Returns whether output waits for the client's handshake: before C1, nothing can be sent,
     * and after S2, no chunk can be sent until C2 has arrived.
     *
     * @return <code>true</code> while the handshake holds output back.
     */
    public synchronized boolean waitingForClient()
    {
        return !handshakeDone && handshakeReply == null;
    }

    /**
     * Returns whether bytes the stream holds itself are waiting to be written: handshake reply,
     * the rest of a message, or queued control messages.
     *
     * @return <code>true</code> if such bytes wait.
     */
    public synchronized boolean pendingData()
    {
        return handshakeReply != null || chunkBytes != null || !controlMessages.isEmpty();
    }

    /**
     * Acts on an event reported by the input side.
     *
     * @param event One of the <code>TCChunkFlowControlListener</code> EVENT_ constants.
     * @param arg1 The first event argument.
     * @param arg2 The second event argument.
     * @param request Told to schedule a write when the event queued an answer.
     * @return <code>true</code> when the event let held-back output go.
     */
    public synchronized boolean handleFlowControlEvent(int event, Object arg1, Object arg2, TCWriteRequest request)
    {
        switch (event)
        {
            case TCChunkFlowControlListener.EVENT_HANDSHAKE_REQUEST:
                handshakeReply = handshakeReply((byte[]) arg1);
                handshakeReplyPosition = 0;
                request.setShouldScheduleWrite(true);
                return false;
            case TCChunkFlowControlListener.EVENT_HANDSHAKE_DONE:
                handshakeDone = true;
                return true;
            case TCChunkFlowControlListener.EVENT_SEND_ACK:
                queueIntControlMessage(MSG_ACKNOWLEDGEMENT, ((Integer) arg1).intValue());
                request.setShouldScheduleWrite(true);
                return false;
            case TCChunkFlowControlListener.EVENT_ACK_RECEIVED:
                boolean wasStalled = outputStalled();
                peerAcknowledged = ((Integer) arg1).intValue();
                return wasStalled && !outputStalled();
            case TCChunkFlowControlListener.EVENT_PEER_BANDWIDTH:
                return setPeerBandwidth(((Integer) arg1).intValue(), ((Integer) arg2).intValue(), request);
            case TCChunkFlowControlListener.EVENT_PING_REQUEST:
                byte[] pong = new byte[6];
                pong[1] = (byte) USER_CONTROL_PING_RESPONSE;
                set4ByteInt(pong, 2, ((Integer) arg1).intValue());
                queueControlMessage(MSG_USER_CONTROL, pong);
                request.setShouldScheduleWrite(true);
                return false;
            default:
                return false;
        }
    }

    /**
     * Applies Set Peer Bandwidth: a hard limit (0) replaces the window, a soft one (1) only
     * lowers it, a dynamic one (2) counts as hard when the previous limit was hard. A new window
     * is answered with Window Acknowledgement Size, so the peer acknowledges at that interval.
     */
    private boolean setPeerBandwidth(int window, int limitType, TCWriteRequest request)
    {
        boolean wasStalled = outputStalled();
        if (limitType == 2)
        {
            if (peerBandwidthLimitType != 0)
                return false;
            limitType = 0;
        }
        if (limitType == 0 || peerBandwidth == 0 || window < peerBandwidth)
        {
            peerBandwidth = window;
            peerBandwidthLimitType = limitType;
        }
        if (peerBandwidth != windowAckSizeSent)
        {
            windowAckSizeSent = peerBandwidth;
            queueIntControlMessage(MSG_WINDOW_ACK_SIZE, peerBandwidth);
            request.setShouldScheduleWrite(true);
        }
        return wasStalled && !outputStalled();
    }

    /**
     * S0 is the version, S1 a 4-byte time, 4 zero bytes and random bytes, S2 an echo of C1.
     */
    private static byte[] handshakeReply(byte[] c1)
    {
        byte[] reply = new byte[1 + 2 * HANDSHAKE_SIZE];
        reply[0] = (byte) RTMP_VERSION;
        byte[] random = new byte[HANDSHAKE_SIZE - 8];
        RANDOM.nextBytes(random);
        set4ByteInt(reply, 1, (int) (System.nanoTime() / 1000000L));
        System.arraycopy(random, 0, reply, 9, random.length);
        System.arraycopy(c1, 0, reply, 1 + HANDSHAKE_SIZE, HANDSHAKE_SIZE);
        return reply;
    }

    private void queueIntControlMessage(int type, int value)
    {
        byte[] payload = new byte[4];
        set4ByteInt(payload, 0, value);
        queueControlMessage(type, payload);
    }

    private void queueControlMessage(int type, byte[] payload)
    {
        TCMessage message = new TCMessage();
        message.setMsgID(type);
        message.setData(payload);
        message.setMsgLen(payload.length);
        controlMessages.add(message);
    }

    /**
     * Lays out a message as one type 0 chunk and as many type 3 chunks as the chunk size needs.
     * Type 0 carries the timestamp (or 0xFFFFFF and a 4-byte extended timestamp, which each type
     * 3 chunk then repeats), the length, the type id and the little-endian message stream id.
     */
    private byte[] chunk(TCMessage message, int csid, int streamId, long timestamp)
    {
        int length = message.getMsgLen();
        byte[] data = message.getMsgBuffer();
        boolean extended = timestamp >= 0xFFFFFF;
        int basicLength = csid < 64 ? 1 : csid < 320 ? 2 : 3;
        int extendedLength = extended ? 4 : 0;
        int chunks = length == 0 ? 1 : (length + chunkSize - 1) / chunkSize;
        byte[] out = new byte[basicLength + 11 + extendedLength + length + (chunks - 1) * (basicLength + extendedLength)];

        int p = putBasicHeader(out, 0, 0, csid);
        int timeField = extended ? 0xFFFFFF : (int) timestamp;
        out[p++] = (byte) (timeField >> 16);
        out[p++] = (byte) (timeField >> 8);
        out[p++] = (byte) timeField;
        out[p++] = (byte) (length >> 16);
        out[p++] = (byte) (length >> 8);
        out[p++] = (byte) length;
        out[p++] = message.getMsgID();
        out[p++] = (byte) streamId;
        out[p++] = (byte) (streamId >> 8);
        out[p++] = (byte) (streamId >> 16);
        out[p++] = (byte) (streamId >> 24);
        for (int offset = 0; ; )
        {
            if (extended)
            {
                set4ByteInt(out, p, (int) timestamp);
                p += 4;
            }
            int n = Math.min(chunkSize, length - offset);
            System.arraycopy(data, offset, out, p, n);
            p += n;
            offset += n;
            if (offset >= length)
                break;
            p = putBasicHeader(out, p, 3, csid);
        }
        return out;
    }

    private static int putBasicHeader(byte[] out, int p, int fmt, int csid)
    {
        if (csid < 64)
        {
            out[p++] = (byte) ((fmt << 6) | csid);
        }
        else if (csid < 320)
        {
            out[p++] = (byte) (fmt << 6);
            out[p++] = (byte) (csid - 64);
        }
        else
        {
            out[p++] = (byte) ((fmt << 6) | 1);
            out[p++] = (byte) (csid - 64);
            out[p++] = (byte) ((csid - 64) >> 8);
        }
        return p;
    }

    /**
     * A registered processor, its queue id and its chunk stream.
     */
    private static class Registration
    {
        final TCChunkContext context;
        final int qid;
        final int chunkStreamId;

        Registration(TCChunkContext context, int qid, int chunkStreamId)
        {
            this.context = context;
            this.qid = qid;
            this.chunkStreamId = chunkStreamId;
        }
    }
}
