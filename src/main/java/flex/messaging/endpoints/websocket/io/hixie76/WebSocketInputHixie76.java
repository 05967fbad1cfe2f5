package flex.messaging.endpoints.websocket.io.hixie76;

import flex.messaging.endpoints.websocket.BaseWebSocketConnection;
import flex.messaging.endpoints.websocket.WebSocketConstants;
import flex.messaging.endpoints.websocket.io.BaseWebSocketInput;
import flex.messaging.endpoints.websocket.io.TooLongFrameException;
import flex.messaging.endpoints.websocket.io.hybi10.WebSocketInputHybi10;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class WebSocketInputHixie76 extends BaseWebSocketInput<WebSocketIOState>
{			
	public WebSocketInputHixie76()
	{
		super(WebSocketIOState.INIT);
	}
			
	/**
	 * Process the incoming bytes into WebSocket Chunks according to draft 76.
	 * See the IETF specification at http://tools.ietf.org/html/draft-hixie-thewebsocketprotocol-76
	 * 
	 * @param input Bytes sent to server.
	 * @param wsConnection Connection that will receive callback with chunk data when available.
	 */
	@Override
	public void read(ByteBuffer input, BaseWebSocketConnection wsConnection)
	{
		while (input.hasRemaining())
		{
			byte newestByte = input.get();

			if (this.state == WebSocketIOState.INIT && newestByte == WebSocketConstants.BYTE_TEXT_FRAME_START_HIXIE_76)
			{
				this.state = WebSocketIOState.CHUNK_DATA;

				if (currentChunkStream == null)
				{
					int possibleLength = input.capacity() - input.position();
					currentChunkStream = possibleLength > 0 ? new ByteArrayOutputStream(possibleLength) : new ByteArrayOutputStream();
				}
				else
				{
					currentChunkStream.reset();
				}
			}
			else if (this.state == WebSocketIOState.INIT && newestByte == (byte)0xFF)
			{
				this.state = WebSocketIOState.START_CLOSING_FRAME;
			}
			else if (this.state == WebSocketIOState.START_CLOSING_FRAME && newestByte == 0x00)
			{
				// Closing frame received; stop reading data.
				this.state = WebSocketIOState.INIT; // entire state machine reset. No need to remain in START_CLOSING_FRAME state.
				if (currentChunkStream != null)
				{
					currentChunkStream.reset();
				}
				return;
			}
			else if (this.state == WebSocketIOState.CHUNK_DATA && newestByte == WebSocketConstants.BYTE_TEXT_FRAME_END_HIXIE_76)
			{
				byte[] currentChunk = currentChunkStream.toByteArray();

				if (currentChunk.length > 0) // empty chunks are not passed on.
				{
					wsConnection.receiveChunk(currentChunk);
				}

				this.state = WebSocketIOState.INIT;
			}
			else if (this.state == WebSocketIOState.CHUNK_DATA)
			{
				if (currentChunkStream.size() == WebSocketInputHybi10.MAX_MESSAGE_SIZE)
				{
					TooLongFrameException e = new TooLongFrameException();
					e.setMessage("WebSocket message longer than " + WebSocketInputHybi10.MAX_MESSAGE_SIZE + " bytes.");
					throw e;
				}
				currentChunkStream.write(newestByte);
			}
			else
			{
				throw new RuntimeException("WebSocketInput read failure. Current state is " + this.state);
			}
		}
	}
}
