/*
 * Frame of TEXT type that holds the given payload buffer as its data.
 */
package flex.messaging.endpoints.websocket.io.hybi10;

import java.nio.ByteBuffer;

public class TextWebSocketFrame extends WebSocketFrame
{
	public TextWebSocketFrame(ByteBuffer payload)
	{
		super(payload);
	}
	
	@Override
	public FrameType getType()
	{
	    return FrameType.TEXT;
	}
}
