/*
 * Holds the header names and values, framing bytes, default ports and scheme strings shared by the
 * WebSocket handshake and framing code; being an interface of constants only, its values are read
 * statically or through implementers.
 */
package flex.messaging.endpoints.websocket;

/**
 * Common constants used when communicating/parsing HTTP-based requests/responses.
 */
public interface WebSocketConstants
{
   /**
    * A draft 76 text frame starts with byte 0 and ends with byte 255.
    */
   byte BYTE_TEXT_FRAME_START_HIXIE_76 = (byte) 0;
   byte BYTE_TEXT_FRAME_END_HIXIE_76 = (byte) 255;
   /**
    * (byte) 128 wraps to -128 in Java's signed byte, the 0x80 bit pattern.
    */
   byte BYTE_BINARY_FRAME_START_HIXIE_76 = (byte) 128;

   String COLON_SLASH_SLASH = "://";

   String DEFAULT_HEADER_VALUE_CONTENT_LENGTH_DRAFT76 = "8";

   int DEFAULT_WEBSOCKET_PORT = 80;
   int DEFAULT_SECURE_WEBSOCKET_PORT = 443;

   String HEADER_NAME_SEC_WEBSOCKET_KEY1 = "Sec-WebSocket-Key1";
   String HEADER_NAME_SEC_WEBSOCKET_KEY2 = "Sec-WebSocket-Key2";
   String HEADER_NAME_SEC_WEBSOCKET_LOCATION = "Sec-WebSocket-Location";
   String HEADER_NAME_SEC_WEBSOCKET_ORIGIN = "Sec-WebSocket-Origin";
   String HEADER_NAME_SEC_WEBSOCKET_PROTOCOL = "Sec-WebSocket-Protocol";
   String HEADER_NAME_CLIENT_IMPLEMENTATION = "Client-Implementation";

   /**
    * When the Client-Implementation header equals this, the factory gives an RFC6455 connection a
    * Hybi10 handler with binary frames on.
    */
   String HEADER_NAME_CLIENT_IMPLEMENTATION_VALUE_iOS = "DSClient/iOS";

   //Items below are used for WebSocket protocols after draft76 (sometimes this is referred to as hybi)

   String HEADER_NAME_SEC_WEBSOCKET_ACCEPT = "Sec-WebSocket-Accept";
   String HEADER_NAME_SEC_WEBSOCKET_KEY = "Sec-WebSocket-Key";
   /**
    * Also carries the comma list of supported versions in the 400 reply.
    */
   String HEADER_NAME_SEC_WEBSOCKET_VERSION = "Sec-WebSocket-Version";

   String HEADER_VALUE_WEBSOCKET = "WebSocket";
   String HEADER_VALUE_UPGRADE = "Upgrade";

   String PROTOCOL_WS = "ws";
   String PROTOCOL_WSS = "wss";
}
