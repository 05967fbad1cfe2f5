/*
 * Frame of PONG type that holds the given payload buffer as its data.
 */
package flex.messaging.endpoints.websocket.io.hybi10;

import java.nio.ByteBuffer;

public class PongWebSocketFrame extends WebSocketFrame
{
	public PongWebSocketFrame(ByteBuffer payload)
	{
		super(payload);
	}
	
	@Override
	public FrameType getType()
	{
	    return FrameType.PONG;
	}
}
