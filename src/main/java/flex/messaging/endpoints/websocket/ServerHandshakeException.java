package flex.messaging.endpoints.websocket;

import flex.messaging.MessageException;

/**
 * Runtime exception indicating a problem during the server side of the handshake
 */
public class ServerHandshakeException extends MessageException
{
   private static final long serialVersionUID = 2076243949314586583L;

   /**
    * Unchecked, because it is a MessageException, so handshake code can throw it without declaring
    * it. Wraps the underlying cause.
    */
   public ServerHandshakeException(Throwable t)
   {
       super(t);
   }
   
   public ServerHandshakeException(String message)
   {
      super(message);
   }
}
