package flex.messaging.endpoints.websocket;

import flex.messaging.MessageBroker;
import flex.messaging.MessageException;
import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.endpoints.websocket.hybi10.WebSocketProtocolHandlerHybi10;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.socketserver.Connection;

import java.lang.reflect.Constructor;

/**
 * Generate WebSocket Connections
 */
public class WebSocketProtocolHandlerFactory
{
    /**
     * Must match the constructor signature of every handler created by reflection below.
     */
    protected static final Class<?>[] PROTOCOL_HANDLER_ARGS = {
        Connection.class, MessageBroker.class, HttpProtocolSettings.class};
    protected static final Logger log = Log.getLogger("Endpoint.WebSocketNIOAMF");

    /**
     * Get the appropriate protocol handler given the HttpRequest
     *
     * @param settings the HTTP protocol settings for the endpoint
     * @param request the client's request used in the websocket handshake
     * @return the WebSocketProtocolHandler that can negotiate the appropriate websocket handshake with the client
     */
    public static BaseWebSocketProtocolHandler getProtocolHandler(MessageBroker broker,
                                                                  HttpProtocolSettings settings,
                                                                  Connection connection,
                                                                  HttpRequest request)
    {
        // A missing header is null. Integer.valueOf(null) throws NumberFormatException, so it
        // takes the same path as a non-numeric value.
        String wsVersionString = request.getHeader(WebSocketConstants.HEADER_NAME_SEC_WEBSOCKET_VERSION);

        if (Log.isDebug())
        {
            log.debug(getConnectionInfo(connection) + " received WebSocket request with protocol version '" +
                    wsVersionString + "'.");
        }

        WebSocketProtocol wsProtocol = null;

        try
        {
            // A numeric version with no match, e.g. "7", becomes Unknown and gets a 400. A missing
            // or non-numeric header means Hixie76 when that is enabled, and Unknown otherwise.
            wsProtocol = WebSocketProtocol.valueOf(Integer.valueOf(wsVersionString));
            if (Log.isDebug())
            {
                log.debug(getConnectionInfo(connection) + " is using '" + wsProtocol + "' WebSocket protocol.");
            }
        }
        catch (NumberFormatException nfe)
        {
            //default to hixie protocol, if it is supported
            wsProtocol = settings.getSupportWebSocketHixie76Protocol() ? WebSocketProtocol.Hixie76 : WebSocketProtocol.Unknown;
            if (Log.isDebug())
            {
                log.debug(getConnectionInfo(connection) + " will default to using '" + wsProtocol + "' WebSocket protocol.");
            }
        }

        switch (wsProtocol)
        {
            case Unknown:
                return new UnsupportedWebSocketVersionProtocolHandler(connection, broker, settings);
            // Both branches use the Hybi10 handler. Binary frames are switched on for this
            // connection only when the client header equals "DSClient/iOS"; the endpoint's shared
            // settings are left as they are.
            case RFC6455:
                // RFC6455 is handled by the Hybi10 handler; binary frames are enabled for iOS clients.
                {
                    String clientImplementation = request.getHeader(WebSocketConstants.HEADER_NAME_CLIENT_IMPLEMENTATION);
                    if (clientImplementation != null && clientImplementation.equals(WebSocketConstants.HEADER_NAME_CLIENT_IMPLEMENTATION_VALUE_iOS))
                    {
                        return new WebSocketProtocolHandlerHybi10(connection, broker, settings, true);
                    }
                    else
                    {
                        return new WebSocketProtocolHandlerHybi10(connection, broker, settings);
                    }
                }
            // When Hixie76 is enabled it falls out of the switch, like Hybi10, to the reflective
            // lookup below.
            case Hixie76:
                if (!settings.getSupportWebSocketHixie76Protocol())
                {
                    return new UnsupportedWebSocketVersionProtocolHandler(connection, broker, settings);
                }
        }

        // The class name comes from the enum constant. For example, Hixie76 gives
        // flex.messaging.endpoints.websocket.hixie76.WebSocketProtocolHandlerHixie76, so renaming
        // a constant changes which class is loaded.
        String protocolHandlerClazz = "flex.messaging.endpoints.websocket." + wsProtocol.toString().toLowerCase() +
                ".WebSocketProtocolHandler" + wsProtocol;

        try
        {
            Constructor<?> handlerConstructor = Class.forName(protocolHandlerClazz).getConstructor(PROTOCOL_HANDLER_ARGS);
            return (BaseWebSocketProtocolHandler) handlerConstructor.newInstance(connection, broker, settings);
        }
        catch (Exception e)
        {
            if (Log.isError())
            {
                log.error(getConnectionInfo(connection) + " hit an unhandled exception tring to create a WebSocket protocol handler.'", e);
            }
            // Any reflection failure, including a missing class or constructor, is logged and
            // rethrown as an unchecked MessageException.
            throw new MessageException(e);
        }
    }

    /**
     * @return information about the given connection
     */
    private static String getConnectionInfo(Connection connection)
    {
        // Identifies the connection by its id only.
        StringBuilder connectionInfo = new StringBuilder();

        connectionInfo
                .append("Connection '")
                .append(connection.getId())
                .append("'");

        return connectionInfo.toString();
    }
}
