package flex.messaging.endpoints.websocket.io.hybi10;

import flex.messaging.endpoints.websocket.io.BaseWebSocketOutput;

import java.nio.ByteBuffer;

/**
 * Frames the chunks and control frames a server sends in the hybi protocol versions (version 8
 * and RFC 6455, version 13): each goes out as one final, unmasked frame. Chunks become text
 * frames, or binary frames when the connection exchanges binary data. A frame may need several
 * writes; the rest of it is kept for the next call.
 */
public class WebSocketOutputHybi10 extends BaseWebSocketOutput<WebSocketOutputHybi10.WriteState>
{
    /**
     * IDLE between frames, FRAME_DATA while a frame is partly written.
     */
    public static enum WriteState
    {
        IDLE, FRAME_DATA
    }

    protected static final int OPCODE_CONTINUATION = 0x0;
    protected static final int OPCODE_TEXT = 0x1;
    protected static final int OPCODE_BINARY = 0x2;
    protected static final int OPCODE_CLOSE = 0x8;
    protected static final int OPCODE_PING = 0x9;
    protected static final int OPCODE_PONG = 0xA;

    /**
     * Creates an idle output that frames chunks as text until told otherwise.
     */
    public WebSocketOutputHybi10()
    {
        super(WriteState.IDLE);
    }

    /**
     * Sets whether chunks go out as binary frames (true) or text frames (false).
     *
     * @param value true for binary frames
     */
    public void setSupportsBinaryCommunication(boolean value)
    {
        this.supportsBinaryCommunication = value;
    }

    /**
     * Copies as many bytes of the queued frames as fit into the given buffer.
     *
     * @param output The buffer to fill.
     */
    @Override
    public void write(ByteBuffer output)
    {
        while (output.hasRemaining())
        {
            if (state == WriteState.IDLE)
            {
                if (chunksToSend.isEmpty())
                    return; // nothing to do.

                currentChunk = chunksToSend.removeFirst();
                currentChunkIndex = 0;
                state = WriteState.FRAME_DATA;
            }

            int count = Math.min(output.remaining(), currentChunk.length - currentChunkIndex);
            output.put(currentChunk, currentChunkIndex, count);
            currentChunkIndex += count;
            if (currentChunkIndex == currentChunk.length)
            {
                currentChunk = null;
                currentChunkIndex = 0;
                state = WriteState.IDLE;
            }
        }
    }

    @Override
    protected byte[] frameChunk(byte[] chunk)
    {
        return encode(supportsBinaryCommunication ? OPCODE_BINARY : OPCODE_TEXT, ByteBuffer.wrap(chunk));
    }

    @Override
    protected byte[] encodeFrame(WebSocketFrame frame)
    {
        return encode(opcodeOf(frame.getType()), frame.getPayload());
    }

    protected static int opcodeOf(FrameType type)
    {
        switch (type)
        {
            case CONTINUATION:
                return OPCODE_CONTINUATION;
            case TEXT:
                return OPCODE_TEXT;
            case BINARY:
                return OPCODE_BINARY;
            case CLOSE:
                return OPCODE_CLOSE;
            case PING:
                return OPCODE_PING;
            case PONG:
                return OPCODE_PONG;
            default:
                throw new IllegalArgumentException("No opcode for frame type " + type);
        }
    }

    /**
     * Builds a final, unmasked frame: the FIN bit and opcode, the length in 7, 16 or 64 bits, and
     * the payload. The payload buffer itself is left unchanged.
     */
    protected static byte[] encode(int opcode, ByteBuffer payload)
    {
        ByteBuffer data = payload.duplicate();
        int length = data.remaining();
        int headerLength = length < 126 ? 2 : (length <= 0xFFFF ? 4 : 10);
        ByteBuffer frame = ByteBuffer.allocate(headerLength + length);
        frame.put((byte)(0x80 | opcode));
        if (length < 126)
        {
            frame.put((byte)length);
        }
        else if (length <= 0xFFFF)
        {
            frame.put((byte)126);
            frame.putShort((short)length);
        }
        else
        {
            frame.put((byte)127);
            frame.putLong(length);
        }
        frame.put(data);
        return frame.array();
    }

    protected boolean supportsBinaryCommunication;
}
