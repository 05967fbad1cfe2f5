package flex.messaging.endpoints.websocket.io.hybi10;

import flex.messaging.endpoints.websocket.BaseWebSocketConnection;
import flex.messaging.endpoints.websocket.io.BaseWebSocketInput;
import flex.messaging.endpoints.websocket.io.InvalidFrameException;
import flex.messaging.endpoints.websocket.io.TooLongFrameException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Reads the frames of the hybi protocol versions (version 8 and RFC 6455, version 13) sent by a
 * client. A frame may arrive over several reads, so the header fields and the payload read so far
 * are kept between calls. The payloads of a fragmented message are joined, and each complete
 * message is handed to the connection as one chunk. A ping is answered by a pong and a close by a
 * close, after which nothing more is read.
 */
public class WebSocketInputHybi10 extends BaseWebSocketInput<WebSocketInputHybi10.ReadState>
{
    /**
     * The parts of a frame, in the order they arrive.
     */
    public static enum ReadState
    {
        FRAME_START, PAYLOAD_LENGTH, EXTENDED_PAYLOAD_LENGTH, MASKING_KEY, PAYLOAD, CLOSED
    }

    /**
     * The largest message accepted, in bytes, summed over its fragments (10 MB).
     */
    public static final int MAX_MESSAGE_SIZE = 10485760;

    /**
     * Control frames carry at most 125 payload bytes.
     */
    protected static final int MAX_CONTROL_PAYLOAD_SIZE = 125;

    /**
     * Creates an input that waits for the start of a frame, for text frames until told otherwise.
     */
    public WebSocketInputHybi10()
    {
        super(ReadState.FRAME_START);
        currentChunkStream = new ByteArrayOutputStream();
    }

    /**
     * Sets whether the connection exchanges binary frames (true) or text frames (false). A data
     * frame of the other kind is refused, because its payload would be decoded the wrong way.
     *
     * @param value true for binary frames
     */
    public void setSupportsBinaryCommunication(boolean value)
    {
        this.supportsBinaryCommunication = value;
    }

    /**
     * Reads the frames in the given bytes according to RFC 6455, section 5.
     *
     * @param input Bytes sent by the client.
     * @param wsConnection Connection that receives the complete messages and sends the answers to
     * control frames.
     * @throws InvalidFrameException for a frame that breaks the protocol
     * @throws TooLongFrameException for a message longer than {@link #MAX_MESSAGE_SIZE}
     */
    @Override
    public void read(ByteBuffer input, BaseWebSocketConnection wsConnection)
    {
        while (input.hasRemaining() && state != ReadState.CLOSED)
        {
            switch (state)
            {
                case FRAME_START:
                    readFrameStart(input.get());
                    break;
                case PAYLOAD_LENGTH:
                    readPayloadLength(input.get());
                    break;
                case EXTENDED_PAYLOAD_LENGTH:
                    if (fillHeader(input))
                        readExtendedPayloadLength();
                    break;
                case MASKING_KEY:
                    if (fillHeader(input))
                    {
                        System.arraycopy(headerBytes, 0, maskingKey, 0, 4);
                        startPayload(wsConnection);
                    }
                    break;
                case PAYLOAD:
                    readPayload(input, wsConnection);
                    break;
                default:
                    throw new IllegalStateException("WebSocketInput read failure. Current state is " + state);
            }
        }
    }

    /**
     * First byte: FIN, three reserved bits and the opcode.
     */
    protected void readFrameStart(byte b)
    {
        finalFragment = (b & 0x80) != 0;
        if ((b & 0x70) != 0)
            throw new InvalidFrameException("Reserved bits set in a frame, but no extension was negotiated.");

        frameType = FrameType.valueOf((byte)(b & 0x0F));
        if (frameType == FrameType.RESERVED)
            throw new InvalidFrameException("Reserved opcode " + (b & 0x0F) + " in a frame.");

        if (isControlFrame(frameType))
        {
            if (!finalFragment)
                throw new InvalidFrameException("Fragmented " + frameType + " frame.");
        }
        else if (frameType == FrameType.CONTINUATION)
        {
            if (messageType == null)
                throw new InvalidFrameException("Continuation frame without a message to continue.");
        }
        else
        {
            if (messageType != null)
                throw new InvalidFrameException(frameType + " frame inside a fragmented message.");
            if ((frameType == FrameType.BINARY) != supportsBinaryCommunication)
                throw new InvalidFrameException(frameType + " frame on a connection that exchanges " +
                        (supportsBinaryCommunication ? "binary" : "text") + " frames.");
            messageType = frameType;
        }
        state = ReadState.PAYLOAD_LENGTH;
    }

    /**
     * Second byte: the mask bit and the 7-bit length, which 126 and 127 extend to 16 and 64 bits.
     */
    protected void readPayloadLength(byte b)
    {
        // Every frame a client sends must be masked (RFC 6455, section 5.1).
        if ((b & 0x80) == 0)
            throw new InvalidFrameException("Unmasked frame from the client.");

        int length = b & 0x7F;
        if (length == 126)
            expectHeader(2, ReadState.EXTENDED_PAYLOAD_LENGTH);
        else if (length == 127)
            expectHeader(8, ReadState.EXTENDED_PAYLOAD_LENGTH);
        else
        {
            payloadLength = length;
            checkPayloadLength();
            expectHeader(4, ReadState.MASKING_KEY);
        }
    }

    protected void readExtendedPayloadLength()
    {
        ByteBuffer lengthBytes = ByteBuffer.wrap(headerBytes, 0, headerLength);
        if (headerLength == 2)
        {
            payloadLength = lengthBytes.getShort() & 0xFFFF;
        }
        else
        {
            payloadLength = lengthBytes.getLong();
            // The most significant bit of a 64-bit length must be 0.
            if (payloadLength < 0)
                throw new InvalidFrameException("Negative 64-bit frame length.");
        }
        checkPayloadLength();
        expectHeader(4, ReadState.MASKING_KEY);
    }

    protected void checkPayloadLength()
    {
        if (isControlFrame(frameType))
        {
            if (payloadLength > MAX_CONTROL_PAYLOAD_SIZE)
                throw new InvalidFrameException(frameType + " frame with " + payloadLength + " payload bytes.");
        }
        else if (payloadLength > MAX_MESSAGE_SIZE - currentChunkStream.size())
        {
            TooLongFrameException e = new TooLongFrameException();
            e.setMessage("WebSocket message longer than " + MAX_MESSAGE_SIZE + " bytes.");
            throw e;
        }
    }

    protected void startPayload(BaseWebSocketConnection wsConnection)
    {
        payloadRead = 0;
        controlPayload.reset();
        state = ReadState.PAYLOAD;
        // An empty payload completes the frame without waiting for more bytes.
        if (payloadLength == 0)
            frameComplete(wsConnection);
    }

    protected void readPayload(ByteBuffer input, BaseWebSocketConnection wsConnection)
    {
        ByteArrayOutputStream target = isControlFrame(frameType) ? controlPayload : currentChunkStream;
        int count = (int)Math.min(input.remaining(), payloadLength - payloadRead);
        for (int i = 0; i < count; i++)
        {
            target.write(input.get() ^ maskingKey[(int)(payloadRead & 3)]);
            payloadRead++;
        }
        if (payloadRead == payloadLength)
            frameComplete(wsConnection);
    }

    protected void frameComplete(BaseWebSocketConnection wsConnection)
    {
        state = ReadState.FRAME_START;
        switch (frameType)
        {
            case PING:
                wsConnection.sendFrame(new PongWebSocketFrame(ByteBuffer.wrap(controlPayload.toByteArray())));
                break;
            case PONG:
                // Unsolicited pongs need no answer.
                break;
            case CLOSE:
                state = ReadState.CLOSED;
                // The answer echoes the status code of the close, if it had one.
                CloseWebSocketFrame close = new CloseWebSocketFrame();
                byte[] closePayload = controlPayload.toByteArray();
                if (closePayload.length >= 2)
                    close.setPayload(ByteBuffer.wrap(closePayload, 0, 2));
                wsConnection.sendFrame(close);
                break;
            default:
                if (finalFragment)
                {
                    messageType = null;
                    byte[] chunk = currentChunkStream.toByteArray();
                    currentChunkStream.reset();
                    // Empty messages are not passed on.
                    if (chunk.length > 0)
                        wsConnection.receiveChunk(chunk);
                }
        }
    }

    /**
     * Starts collecting the given number of header bytes.
     */
    protected void expectHeader(int length, ReadState nextState)
    {
        headerLength = length;
        headerIndex = 0;
        state = nextState;
    }

    /**
     * Copies header bytes from the input.
     *
     * @return true once all the expected header bytes are there
     */
    protected boolean fillHeader(ByteBuffer input)
    {
        while (headerIndex < headerLength && input.hasRemaining())
            headerBytes[headerIndex++] = input.get();
        return headerIndex == headerLength;
    }

    protected static boolean isControlFrame(FrameType type)
    {
        return type == FrameType.PING || type == FrameType.PONG || type == FrameType.CLOSE;
    }

    protected boolean supportsBinaryCommunication;

    // The header fields of the frame being read.
    protected boolean finalFragment;
    protected FrameType frameType;
    protected long payloadLength;
    protected long payloadRead;
    protected final byte[] maskingKey = new byte[4];
    protected final byte[] headerBytes = new byte[8];
    protected int headerLength;
    protected int headerIndex;

    /**
     * The type of the message whose fragments are being read, or null between messages. Its
     * payload so far is in currentChunkStream.
     */
    protected FrameType messageType;

    /**
     * The payload of the control frame being read; control frames may come between the fragments
     * of a message.
     */
    protected final ByteArrayOutputStream controlPayload = new ByteArrayOutputStream();
}
