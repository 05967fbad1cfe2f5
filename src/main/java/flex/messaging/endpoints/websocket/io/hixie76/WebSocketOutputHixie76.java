/*
 * Sends draft-76 text frames: addChunk wraps each payload through frameChunk and queues it, and
 * write drains that queue into whatever space the output buffer has. In INIT the next queued chunk
 * is taken; in CHUNK_DATA the current chunk is copied on from currentChunkIndex, so a long chunk
 * can span several write calls.
 */
package flex.messaging.endpoints.websocket.io.hixie76;

import flex.messaging.endpoints.websocket.WebSocketConstants;
import flex.messaging.endpoints.websocket.io.BaseWebSocketOutput;
import flex.messaging.endpoints.websocket.io.hybi10.WebSocketFrame;

import java.nio.ByteBuffer;

public class WebSocketOutputHixie76 extends BaseWebSocketOutput<WebSocketIOState>
{
	public WebSocketOutputHixie76()
	{
		super(WebSocketIOState.INIT);
	}
	
	@Override
	public void write(ByteBuffer output)
    {
        while (output.hasRemaining())
        {
            if (this.state == WebSocketIOState.INIT)
            {
                if (chunksToSend.isEmpty())
                {
                    return; // nothing to do.
                }

                this.currentChunk = this.chunksToSend.removeFirst();
                this.state = WebSocketIOState.CHUNK_DATA;
            }
            
            if (this.state == WebSocketIOState.CHUNK_DATA)
            {
                // Example: with a 10-byte chunk and 4 free bytes, bytes 0 to 3 are copied and the
                // call returns with the index at 4; a later call with 10 free bytes copies the
                // last 6 and loops on to the next chunk.
                int toSend = output.remaining();
                int remaining = this.currentChunk.length - this.currentChunkIndex;

                if (toSend <= remaining)
                {
                    output.put(currentChunk, currentChunkIndex, toSend);
                    this.currentChunkIndex += toSend;
                    return;
                }
                else
                {
                    output.put(currentChunk, currentChunkIndex, remaining);
                    this.currentChunk = null;
                    this.currentChunkIndex = 0;
                    this.state = WebSocketIOState.INIT;
                }
            }
            else
            {
                throw new RuntimeException("WebSocketOutput write failure. Current state is " + this.state);
            }
        }
    }
    
    /** 
     * Method used to encode or frame the chunks to send out across a WebSocketConnection. 
     */
    @Override
    protected byte[] frameChunk(byte[] chunk)
    {
        // A payload of n bytes becomes n + 2 bytes: the start marker, the payload, then the end
        // marker.
        ByteBuffer b = ByteBuffer.allocate(chunk.length + 2);
        b.put(WebSocketConstants.BYTE_TEXT_FRAME_START_HIXIE_76);
        b.put(chunk);
        b.put(WebSocketConstants.BYTE_TEXT_FRAME_END_HIXIE_76);

        return b.array();
    }
    
    @Override
    protected byte[] encodeFrame(WebSocketFrame frame)
    {
    	return null;
    }
}
