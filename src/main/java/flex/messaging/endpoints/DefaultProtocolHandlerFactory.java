package flex.messaging.endpoints;

import flex.messaging.LocalizedException;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigurationException;
import flex.messaging.socketserver.BindSocketAddress;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandler;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.socketserver.SocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This protocol handler factory simply maps endpoint instances to socket ports.
 * The factory will be able to determine the appropriate protocol handler if only one endpoint is requesting a particular
 * port. If that's not the case, and more than one endpoint is bound to that port we may be able to determine the appropriate
 * protocol handler. NIO HTTP endpoints and RTMP endpoints may share a port, but only one RTMP endpoint per port.
 * 
 */
public class DefaultProtocolHandlerFactory implements ProtocolHandlerFactory
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final int ERR_MSG_NO_ENDPOINT_FOR_PORT = 13654;
    private static final int ERR_MSG_CANT_DESCRIMINATE_PROTOCOLS_FOR_OVERLAPPING_ENDPOINTS = 13651;

    //--------------------------------------------------------------------------
    //
    // Public Constructor
    //
    //--------------------------------------------------------------------------

    public DefaultProtocolHandlerFactory(MessageBroker broker)
    {
        this.broker = broker;
    }

    //--------------------------------------------------------------------------
    //
    // Protected Fields
    //
    //--------------------------------------------------------------------------

    final protected MessageBroker broker;

    /**
     * Port to endpoint mappings. When endpoints associate with a SocketServer, the factory
     * is notified. Using the port in the associations BindSocketAddresses, a new entry is added
     * to the portEndpointsMap. If a SocketServer is dissociated from the SocketServerFactory, the
     * factory is notified and the associated endpoints are dropped with the port to endpoint mapping.
     */
    protected final HashMap<Integer, EndpointList> portEndpointsMap = new HashMap<Integer, EndpointList>();

    //--------------------------------------------------------------------------
    //
    // Public ProtocolHandlerFactory API
    //
    //--------------------------------------------------------------------------

    /**
     * Return an appropriate protocol handler for the connection "cn". If a single endpoint is bound to the
     * connection's port its handler is used; otherwise an RTMP endpoint bound to that port is preferred,
     * falling back to the first registered endpoint.
     * Fails with a LocalizedException if no protocol handler can be determined.
     * @param cn
     * @return protocolHandler
     * @throws LocalizedException
     */
    public ProtocolHandler getProtocolHandler(Connection cn)
    {
        ProtocolHandler protocolHandler = null;
        InetSocketAddress inetSocketAddress = cn.getLocalSocketAddress();
        // A connection without a local address looks up port -1. Unless something is registered
        // under -1, this ends in the no-endpoint error, which then reports -1 as the port.
        int connectionServerPort = (inetSocketAddress != null) ? cn.getLocalSocketAddress().getPort() : -1;
        EndpointList endpoints = portEndpointsMap.get(connectionServerPort);
        if (endpoints != null && !endpoints.isEmpty())
        {
            int n = endpoints.size();
            if (n == 1)
            {
                // With a single endpoint, that endpoint's own factory picks the handler.
                protocolHandler = endpoints.get(0).getProtocolHandlerFactory().getProtocolHandler(cn);
            }
            else if (endpoints.rtmpEndpoint != null)
            {
                // There is more than one endpoint bound to the same port; let the RTMP endpoint handle it.
                protocolHandler = endpoints.rtmpEndpoint.getProtocolHandler(cn);
            }
            else
            {
                // We're not going to be able to determine the appropriate protocol handler -- just use the first one.
                protocolHandler = endpoints.get(0).getProtocolHandlerFactory().getProtocolHandler(cn);
            }
        }

        // This is reached both when no endpoint is bound to the port and when the chosen factory
        // returned no handler.
        if (protocolHandler == null)
        {
            LocalizedException le = new LocalizedException();
            le.setMessage(ERR_MSG_NO_ENDPOINT_FOR_PORT, new Object[]{Integer.toString(connectionServerPort)});
            throw le;
        }
        return protocolHandler;
    }

    /**
     * Called when an endpoint is associated to a SocketServerFactory.
     * @param association
     * @throws ConfigurationException
     */
    public void registerEndpointSocketServerAssociation(EndpointSocketServerAssociation association)
    {
        final BaseSocketServerEndpoint endpoint = association.endpoint;

        // Each bound address files the endpoint under its port. Several addresses sharing a port
        // end up in one list, and the contains check keeps the endpoint from being added twice.
        for (BindSocketAddress bsa : association.bindSocketAddresses)
        {
            Integer port = bsa.getPort();
            EndpointList endpoints = portEndpointsMap.get(port);
            if (endpoints == null)
            {
                endpoints = new EndpointList();
                portEndpointsMap.put(port, endpoints);
            }
            // The list is validated before the endpoint is added, so the checks see only endpoints
            // already bound to this port. A list created just above is empty and always passes. A
            // repeat registration of an endpoint already in the list is validated again.
            validateEndpointSupport(endpoint, port, association.socketServer, endpoints);
            // We might see multiple registrations, but that's
            // OK as long as we're prepared to verify that our
            // socket server supports endpoints successfully.
            if (!endpoints.contains(endpoint))
            {
                if (endpoint instanceof RTMPEndpoint)
                {
                    // The cache holds the one RTMP endpoint permitted per port.
                    endpoints.rtmpEndpoint = (RTMPEndpoint) endpoint;
                }
                endpoints.add(endpoint);
            }
        }
    }

    /**
     * Called when an endpoint is disassociated from a SocketServerFactory.
     * @param association the entity representing the endpoints associated with a socket server and bound to which addresses.
     */
    public void unregisterEndpointSocketServerAssociation(EndpointSocketServerAssociation association)
    {
        final BaseSocketServerEndpoint endpoint = association.endpoint;
        for (BindSocketAddress bsa : association.bindSocketAddresses)
        {
            Integer port = bsa.getPort();
            EndpointList endpoints = portEndpointsMap.get(port);
            if (endpoints != null)
            {
                if (endpoint instanceof RTMPEndpoint)
                {
                    // The cache is cleared whenever an RTMP endpoint unregisters from this port.
                    endpoints.rtmpEndpoint = null;
                }
                endpoints.remove(endpoint);
                if (endpoints.isEmpty())
                { // Then we're unbound from this port number.
                    // Once the empty list is dropped, later connections on this port fail in
                    // getProtocolHandler with the no-endpoint error.
                    portEndpointsMap.remove(port);
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * These are the only acceptable combinations of protocol handlers. Just fail on anything else.
     * @param endpoint
     * @param port
     * @param socketServer
     * @param endpoints
     */
    protected void validateEndpointSupport(final BaseSocketServerEndpoint endpoint,
            int port,
            SocketServer socketServer,
            List<BaseSocketServerEndpoint> endpoints)
    {
        int n = endpoints.size();
        boolean invalid = false;

        // The check applies once the port already holds another endpoint. The request is then
        // rejected if the new endpoint is neither NIO HTTP nor RTMP, or if more than one RTMP
        // endpoint, counting the new one, would be bound.
        if (n > 1 || (n == 1 && endpoints.get(0) != endpoint))
        {
            if (endpoint instanceof BaseNIOHTTPEndpoint || endpoint instanceof RTMPEndpoint)
            { // Then this endpoint is acceptable so long as there aren't multiple RTMP endpoints.
                int rtmpEndpointCount = (endpoint instanceof RTMPEndpoint) ? 1 : 0;
                for (int i = 0; i < n; i++)
                {
                    BaseSocketServerEndpoint registeredEndpoint = endpoints.get(i);
                    if (registeredEndpoint instanceof RTMPEndpoint && registeredEndpoint != endpoint)
                    { // Then another RTMP endpoint is bound to this port.
                        rtmpEndpointCount += 1;
                        if (rtmpEndpointCount > 1) // Verify that rtmpEndpointCount <= 1
                        {
                            invalid = true;
                            break;
                        }
                    }
                }
            }
            else
            { // Any other endpoint type cannot share a port.
                invalid = true;
            }
        }
        if (invalid)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(ERR_MSG_CANT_DESCRIMINATE_PROTOCOLS_FOR_OVERLAPPING_ENDPOINTS,
                    new Object[]{endpoint.getId(),
                            Integer.toString(port),
                            socketServer.getId()});
            throw ce;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Protected Classes
    //
    //--------------------------------------------------------------------------

    protected static class EndpointList extends ArrayList<BaseSocketServerEndpoint>
    {
        /**
         * An EndpointList holds one port's endpoints in registration order, plus the cached RTMP
         * endpoint. When no RTMP endpoint is cached, index 0 is the fallback handler source.
         */
        private static final long serialVersionUID = -5858239157065122016L;

        // Cache the RTMP endpoint bound to this port.
        public RTMPEndpoint rtmpEndpoint;
    }
}
