/*
 * Close frame without payload; every instance shares the same empty buffer.
 */
package flex.messaging.endpoints.websocket.io.hybi10;

public class CloseWebSocketFrame extends WebSocketFrame
{
	public CloseWebSocketFrame()
	{
		super(EMPTY_BUFFER);
	}
	
	@Override
	public FrameType getType()
	{
	    return FrameType.CLOSE;
	}
}
