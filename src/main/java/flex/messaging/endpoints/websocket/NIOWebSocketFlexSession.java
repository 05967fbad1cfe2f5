package flex.messaging.endpoints.websocket;

import flex.messaging.AbstractConnectionAwareSession;
import flex.messaging.client.FlexClient;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

/**
 * Flex session tied to a WebSocket connection instead of an HttpSession. It may be reconnected,
 * cleared or invalidated from different threads.
 */
public class NIOWebSocketFlexSession extends AbstractConnectionAwareSession
{

   /**
    * Volatile so that connection threads and pushing threads see the latest connection without
    * taking the lock.
    */
   private volatile BaseWebSocketConnection connection;
   private String id;

   /**
    * Constructs an <tt>NIOWebSocketFlexSession</tt>.
    *
    * @param sessionProvider The session provider responsible for creating the session.
    * @param sessionId The id of this session, or null to have one generated.
    */
   NIOWebSocketFlexSession(NIOWebSocketFlexSessionProvider sessionProvider, String sessionId)
   {
       super(sessionProvider);
       // A null id gets a generated UUID. An id supplied by the client is kept exactly as given.
       this.id = (sessionId != null) ? sessionId : UUIDUtils.createUUID();
       if (Log.isDebug())
       {
           Log.getLogger("Endpoint.FlexSession")
                   .debug("FlexSession created with id '" + this.getId() + "' for a WebSocket connection. Id value was " +
                           ((sessionId != null) ? "provided by client." : "server generated."));
       }
   }

   @Override
   public String getId()
   {
       return this.id;
   }

   // invalidate the session and drop its associated WebSocket connection
   @Override
   public void invalidate()
   {
       super.invalidate();
       this.connection = null;
   }

   // invalidate the session and optionally close its associated WebSocket connection
   public void invalidate(boolean disconnectChannel)
   {
       // The close must come before invalidate(), because invalidate() nulls the connection. In
       // the reverse order the connection would already be null and would never be closed.
       BaseWebSocketConnection currentConnection = connection;
       if (disconnectChannel && currentConnection != null)
       {
           // closes the WS connection
           currentConnection.close(true);
       }
       invalidate();
   }

   @Override
   public boolean isPushSupported()
   {
       return true;
   }

   @Override
   public void push(Message message)
   {
       // While no connection is set, pushed messages are dropped silently.
       BaseWebSocketConnection currentConnection = connection;
       if (currentConnection != null)
       {
           currentConnection.send(message);
       }
   }

   // set the associated WebSocket connection
   public void setConnection(BaseWebSocketConnection newConnection)
   {
       connection = newConnection;
       this.setConnected(true);
   }

   // remove the associated WebSocket connection if it is the one that was closed
   public void unsetConnection(BaseWebSocketConnection closedConnection)
   {
       // synchronize on the lock to avoid races with the session being invalidated
       // at the same time
       synchronized (lock)
       {
           BaseWebSocketConnection currentConnection = connection;
           // Only the current connection may clear the session. A late close from a connection
           // already replaced through setConnection leaves the session connected.
           if (currentConnection != null && currentConnection.equals(closedConnection))
           {
               connection = null;
               this.setConnected(false);
           }
       }
   }

   @Override
   public void unregisterFlexClient(FlexClient flexClient)
   {
       super.unregisterFlexClient(flexClient);

       // Since we aren't associated with an HttpSession, we are the ones that must check for empty sessions
       // when the flex client has a timeout period.
       if (getFlexClients().isEmpty() && flexClient.getTimeoutPeriod() > 0)
       {
           // Determine whether the session is already invalid or in the process of being invalidated.
           // If not, then we need to invalidate it.
           synchronized (lock)
           {
               // A session already invalid or being invalidated is left alone, so it is not
               // invalidated twice.
               if (!valid || invalidating)
               {
                   return;
               }
           }

           // Invalidate the session and close its WebSocket connection.
           invalidate(true);
       }
   }

   /**
    * Only logs. Dropping the connection is done in invalidate().
    */
   protected void internalInvalidate()
   {
       if (Log.isDebug())
       {
           Log.getLogger("Endpoint.FlexSession")
                   .debug("FlexSession with id '" + getId() + "' for a WebSocket connection has been invalidated.");
       }
   }

   /**
    * Gives the provider access to notifyCreated, so the notification can fire after the session is
    * cached and registered.
    */
   protected void legacyNotifyCreated()
   {
       super.notifyCreated();
   }
}
