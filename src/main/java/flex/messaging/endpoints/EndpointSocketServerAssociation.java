package flex.messaging.endpoints;

import flex.messaging.socketserver.BindSocketAddress;
import flex.messaging.socketserver.SocketServer;

import java.util.List;

/**
 * Records that an endpoint is served by a referenced (shared) <code>SocketServer</code> on the given
 * bind addresses. The endpoint registers it with the server's
 * <code>DefaultProtocolHandlerFactory</code> on start and unregisters it on stop, removing exactly
 * the addresses it added.
 */
public class EndpointSocketServerAssociation
{
    /** The endpoint served by the server. */
    public final BaseSocketServerEndpoint endpoint;
    /** The server the endpoint is served by. */
    public final SocketServer socketServer;
    /** The addresses the endpoint listens on through the server. */
    public final List<BindSocketAddress> bindSocketAddresses;

    /**
     * Constructs an association.
     *
     * @param endpoint The endpoint served by the server.
     * @param socketServer The server.
     * @param bindSocketAddresses The addresses the endpoint listens on.
     */
    public EndpointSocketServerAssociation(BaseSocketServerEndpoint endpoint, SocketServer socketServer,
                                           List<BindSocketAddress> bindSocketAddresses)
    {
        this.endpoint = endpoint;
        this.socketServer = socketServer;
        this.bindSocketAddresses = bindSocketAddresses;
    }
}
