package flex.messaging.endpoints.rtmp;

import flex.messaging.AbstractFlexSessionProvider;
import flex.messaging.FlexSession;
import flex.messaging.MessageException;
import flex.messaging.endpoints.RTMPConnection;
import flex.messaging.endpoints.RTMPEndpoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the <code>RTMPFlexSession</code>s of RTMP and RTMPT connections and registers them with
 * the FlexSessionManager and with their endpoint, where a reconnecting client finds its session
 * again by its <code>DSrtmpId</code>.
 */
public class RTMPFlexSessionProvider extends AbstractFlexSessionProvider
{
    /**
     * Live sessions by id; entries are removed in removeFlexSession.
     */
    private final Map<String, RTMPFlexSession> sessions = new ConcurrentHashMap<String, RTMPFlexSession>();

    /**
     * Creates the provider.
     */
    public RTMPFlexSessionProvider()
    {
        super();
    }

    /**
     * Creates a session for a connection and registers it.
     *
     * @param connection The connection the session serves.
     * @param endpoint The endpoint of the connection.
     * @param sessionId The id to reuse, or null for a new one.
     * @return The new session.
     */
    public RTMPFlexSession createSession(RTMPConnection connection, RTMPEndpoint endpoint, String sessionId)
    {
        RTMPFlexSession session = new RTMPFlexSession(this, connection, endpoint, sessionId);
        String id = session.getId();
        // A live session keeps its id; a second one with the same id is refused.
        if (sessions.containsKey(id))
        {
            MessageException me = new MessageException();
            me.setMessage(10040, new Object[] {"RTMPFlexSession", id});
            me.setCode("Server.Processing.DuplicateId");
            throw me;
        }
        sessions.put(id, session);
        getFlexSessionManager().registerFlexSession(session);
        endpoint.registerRTMPFlexSession(session);
        session.legacyNotifyCreated();
        return session;
    }

    /**
     * Drops the session from this provider before the base provider removes it.
     *
     * @param session The session being invalidated.
     */
    @Override
    public void removeFlexSession(FlexSession session)
    {
        sessions.remove(session.getId());
        super.removeFlexSession(session);
    }
}
