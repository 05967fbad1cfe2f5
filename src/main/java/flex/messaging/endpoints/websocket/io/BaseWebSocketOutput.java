package flex.messaging.endpoints.websocket.io;

import flex.messaging.endpoints.websocket.io.hybi10.WebSocketFrame;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public abstract class BaseWebSocketOutput<T extends Enum<T>>
{
    protected T state;
    
    protected final LinkedList<byte[]> chunksToSend = new LinkedList<byte[]>();

    // The chunk that is currently being sent. If this is null, then chunksToSend contains the remaining chunks to send
    // or no more chunks are needed to be sent.
    protected byte[] currentChunk;
    
    // Additionally keeps track of the currently sent chunk so we can send large chunks in several writes.
    protected int currentChunkIndex;
    
    public BaseWebSocketOutput(T initialState)
    {
        state = initialState;
    }

    public void addChunk(byte[] chunk)
    {
    	chunksToSend.addLast(frameChunk(chunk));
    }
    
    public void addFrame(WebSocketFrame frame)
    {
    	chunksToSend.addLast(encodeFrame(frame));
    }
    
    public abstract void write(ByteBuffer output);
    
    public boolean needsWrite()
    {
    	return this.currentChunk != null || !chunksToSend.isEmpty();
    }

    /** 
     * Method used to encode or frame the chunks to send out across a WebSocketConnection. 
     */
    protected abstract byte[] frameChunk(byte[] chunk);
    
    /**
     * Method used to encode a WebSocketFrame into the bytes to send out across a WebSocketConnection.
     */
    protected abstract byte[] encodeFrame(WebSocketFrame frame);
}
