package flex.messaging.endpoints.websocket;

/**
 * Implemented once per protocol version. The key and result types differ between implementations.
 */
public interface ServerHandshake
{
   /**
    * Formulate the server handshake response
    *
    * @param clientKey key data supplied by the client as part of the handshake
    * @return format depends on implementation
    */
   Object generateServerKey(Object[] clientKey);
}
