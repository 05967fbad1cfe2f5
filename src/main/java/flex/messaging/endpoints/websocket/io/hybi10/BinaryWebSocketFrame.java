/*
 * Frame of BINARY type that holds the given payload buffer as its data.
 */
package flex.messaging.endpoints.websocket.io.hybi10;

import java.nio.ByteBuffer;

public class BinaryWebSocketFrame extends WebSocketFrame
{
	public BinaryWebSocketFrame(ByteBuffer payload)
	{
		super(payload);
	}
	
	@Override
	public FrameType getType()
	{
	    return FrameType.BINARY;
	}
}
