/*
 * Base for frames: holds a payload buffer and leaves the frame kind to each subclass's getType,
 * which toString also reports.
 */
package flex.messaging.endpoints.websocket.io.hybi10;

import java.nio.ByteBuffer;

public abstract class WebSocketFrame
{
	/**
	 * Shared by every frame built with it; with zero capacity it holds no bytes.
	 */
	protected final static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
	
	protected ByteBuffer payload = EMPTY_BUFFER;
	
	public WebSocketFrame(ByteBuffer payload)
	{
	    this.payload = payload;
	}
	
	public ByteBuffer getPayload()
	{
	    return this.payload;
	}
	
	public void setPayload(ByteBuffer buffer)
	{
	    this.payload = buffer;
	}
	
	public abstract FrameType getType();
	    
	@Override
	public String toString()
	{
		// The payload is shown through ByteBuffer.toString, so its position, limit and capacity
		// appear rather than its bytes.
		return "[" + getClass().getSimpleName() + ", type: " + getType() + ", data: " + getPayload() + "]";
	}
}
