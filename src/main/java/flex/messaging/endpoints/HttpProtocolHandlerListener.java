package flex.messaging.endpoints;

import flex.messaging.io.http.HttpRequest;
import flex.messaging.socketserver.ProtocolHandlerListener;

/**
 * A listener of an <code>HttpProtocolHandler</code>: besides the connection life cycle it learns
 * whether the response to each request was written or failed.
 */
public interface HttpProtocolHandlerListener extends ProtocolHandlerListener<HttpProtocolHandler>
{
    /**
     * Invoked when the response to a request could not be written.
     *
     * @param handler The handler that serviced the request.
     * @param request The request whose response failed.
     * @param reason The failure.
     */
    void responseFailed(HttpProtocolHandler handler, HttpRequest request, Exception reason);

    /**
     * Invoked once the response to a request has been written completely.
     *
     * @param handler The handler that serviced the request.
     * @param request The request whose response was written.
     */
    void responseSucceeded(HttpProtocolHandler handler, HttpRequest request);
}
