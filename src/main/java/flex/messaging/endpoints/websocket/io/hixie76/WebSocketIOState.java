/*
 * States stepped through by the draft-76 reader and writer state machines.
 */
package flex.messaging.endpoints.websocket.io.hixie76;

public enum WebSocketIOState
{
	INIT,
	CHUNK_DATA,
	START_CLOSING_FRAME
}
