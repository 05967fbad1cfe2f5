package flex.messaging.endpoints;

import flex.messaging.AbstractFlexSessionProvider;

/**
 * Provider of the <code>GatewayFlexSession</code>s a <code>GatewayEndpoint</code> creates, one
 * for each connection from an edge server.
 */
public class GatewayFlexSessionProvider extends AbstractFlexSessionProvider
{
    /**
     * Creates a new <code>GatewayFlexSession</code>, registers it with the session manager and
     * notifies the session creation listeners.
     *
     * @return The new session.
     */
    public GatewayFlexSession createSession()
    {
        GatewayFlexSession session = new GatewayFlexSession(this);
        getFlexSessionManager().registerFlexSession(session);
        session.legacyNotifyCreated();
        return session;
    }
}
