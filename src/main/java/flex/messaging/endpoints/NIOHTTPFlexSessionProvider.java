package flex.messaging.endpoints;

import flex.messaging.AbstractFlexSessionProvider;
import flex.messaging.FlexSession;
import flex.messaging.MessageException;
import flex.messaging.util.TimeoutManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps sessions by id. The timeout manager exists only between start() and stop().
 */
public class NIOHTTPFlexSessionProvider extends AbstractFlexSessionProvider
{
    //--------------------------------------------------------------------------
    //
    // Private members
    //
    //--------------------------------------------------------------------------    
    
    private final Map<String, NIOHTTPFlexSession> sessions = new ConcurrentHashMap<String, NIOHTTPFlexSession>();
    /**
     * Declared volatile because start() and stop() replace it while createSession reads it without
     * a lock.
     */
    private volatile TimeoutManager sessionTimeoutManager;
    
    //--------------------------------------------------------------------------
    //
    // Public methods
    //
    //--------------------------------------------------------------------------
    
    /**
     * Creates a new NIOHTTPFlexSession. 
     * 
     * @param sessionTimeoutMinutes The timeout value to use for the new session.  If -1, no
     * session timeout is scheduled and the session will remain valid until it is invalidated.
     * 
     * @return the new <code>NIOHTTPFlexSession</code> instance. 
     */
    public NIOHTTPFlexSession createSession(int sessionTimeoutMinutes)
    {
        NIOHTTPFlexSession session = new NIOHTTPFlexSession(this);
        // The session stays new until the first getSession lookup for its id.
        session.setNew(true);
        
        // A value of -1 means no timeout. None is scheduled either while the provider is stopped.
        // The 60L keeps the multiply in long: 30 minutes gives 1,800,000 ms.
        TimeoutManager timeoutManager = sessionTimeoutManager;
        if (sessionTimeoutMinutes != -1 && timeoutManager != null)
        {
            // Set and start the session timeout timer.
            session.setTimeoutPeriod(sessionTimeoutMinutes * 60L * 1000); // milliseconds
            timeoutManager.scheduleTimeout(session);
        }
        
        // Handle session registration in the FlexSessionManager, etc.
        String id = session.getId();
        // A null id or an id already held throws a MessageException before anything is stored.
        checkForNullAndDuplicateId(id);
        sessions.put(id, session);
        getFlexSessionManager().registerFlexSession(session);
        // Creation listeners are notified only after the session is stored and registered with the
        // session manager.
        session.legacyNotifyCreated();        
        return session;
    }

    /**
     * Returns the session with the provided id. 
     * 
     * @param sessionId The id of the session to return.
     * @return the session that has the provided id or <code>null</code> if 
     * it doesn't exist.
     */
    public NIOHTTPFlexSession getSession(String sessionId)
    {
        // ConcurrentHashMap.get throws NullPointerException on a null id.
        NIOHTTPFlexSession session = sessions.get(sessionId);
        if (session != null)
            session.setNew(false);
        return session;
    }
    
    /**
     * Removes a FlexSession from the managed set of sessions.
     * 
     * @param session The session to remove.
     */
    public void removeFlexSession(FlexSession session)
    {
        sessions.remove(session.getId());
        super.removeFlexSession(session);
    }
    
    /**
     * Starts the <code>NIOHTTPFlexSessionProvider</code>.
     */
    public void start()
    {
        super.start();
        // A repeated start keeps the existing manager.
        if (sessionTimeoutManager == null)
        {
            sessionTimeoutManager = new TimeoutManager(new ThreadFactory() 
                                                        {
                                                            // The counter is guarded by the synchronized
                                                            // newThread, so threads are numbered 1, 2, 3 and so
                                                            // on without repeats.
                                                            int counter = 1;
                                                            public synchronized Thread newThread(Runnable runnable)
                                                            {     
                                                                Thread t = new Thread(runnable);
                                                                t.setName("NIOHTTPFlexSessionTimeoutThread-" + counter++);
                                                                return t;
                                                            }
                                                        });
        }
    }
    
    /**
     * Stops the <code>NIOHTTPFlexSessionProvider</code>.
     */
    public void stop()
    {
        super.stop();
        if (sessionTimeoutManager != null)
        {
            // The manager is shut down and then cleared so the next start() builds a fresh one.
            // Sessions created while it is null get no timeout.
            sessionTimeoutManager.shutdown();
            sessionTimeoutManager = null;
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------    
    
    private void checkForNullAndDuplicateId(String id)
    {
        if (id == null)
        {
            MessageException me = new MessageException();
            me.setMessage(10039, new Object[] {"NIOHTTPFlexSession"});
            me.setCode("Server.Processing.NullId");
            throw me;
        }
        // Null and duplicate ids get distinct error codes.
        if (sessions.containsKey(id))
        {
            MessageException me = new MessageException();
            me.setMessage(10040, new Object[] { "NIOHTTPFlexSession", id });
            me.setCode("Server.Processing.DuplicateId");
            throw me;
        }
    }
}
