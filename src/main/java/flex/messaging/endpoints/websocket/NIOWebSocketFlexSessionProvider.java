package flex.messaging.endpoints.websocket;

import flex.messaging.AbstractFlexSessionProvider;
import flex.messaging.FlexSession;
import flex.messaging.MessageException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provider responsible for managing the lifecycle of <tt>NIOWebSocketFlexSession</tt>'s.
 */
public class NIOWebSocketFlexSessionProvider extends AbstractFlexSessionProvider
{

   /**
    * Concurrent map keyed by session id. Entries are added in createSession and removed in
    * removeFlexSession.
    */
   private final Map<String, NIOWebSocketFlexSession> sessions = new ConcurrentHashMap<String, NIOWebSocketFlexSession>();

   /**
    * Creates a new session with the given id (or a generated one if null), caches it
    * and registers it with the FlexSessionManager.
    */
   public NIOWebSocketFlexSession createSession(String sessionId)
   {
       NIOWebSocketFlexSession session = new NIOWebSocketFlexSession(this, sessionId);
       String id = session.getId();
       // The check runs on the resolved id, so generated ids are checked as well as ids supplied
       // by the client.
       checkForNullAndDuplicateId(id);

       sessions.put(id, session);
       getFlexSessionManager().registerFlexSession(session);
       // The created notification fires last, once the session can already be found by id and is
       // registered with the manager.
       session.legacyNotifyCreated();
       return session;
   }

   /**
    * Looks up a <tt>NIOWebSocketFlexSession</tt> by the given session id.
    *
    * @param sessionId The id of the session to lookup.
    */
   public NIOWebSocketFlexSession getSession(String sessionId)
   {
       return sessions.get(sessionId);
   }

   /**
    * Performs FlexSession-specific cleanup.
    */
   @Override
   public void removeFlexSession(FlexSession session)
   {
       // Remove the FlexSession from our cache unconditionally.
       sessions.remove(session.getId());
       
       // Let the base provider complete the removal.
       super.removeFlexSession(session);
   }
   
   /**
    * Ensures that sessionIds are not null or duplicates.
    */    
   private void checkForNullAndDuplicateId(String id)
   {
       // Null or duplicate ids are not allowed.
       if (id == null)
       {
           MessageException me = new MessageException();
           me.setMessage(10039, new Object[]{"NIOWebSocketFlexSession"});
           me.setCode("Server.Processing.NullId");
           throw me;    
       }
       
       // An id already in the cache is rejected rather than replacing the live session.
       if (sessions.containsKey(id))
       {
           MessageException me = new MessageException();
           me.setMessage(10040, new Object[]{"NIOWebSocketFlexSession", id});
           me.setCode("Server.Processing.DuplicateId");
           throw me;
       }
   }        

}
