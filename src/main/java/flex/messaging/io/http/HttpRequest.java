package flex.messaging.io.http;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP request read from a socket server connection: request line, headers and body. Its
 * response is created on first use and written through the request's response handler.
 */
public class HttpRequest
{
    /**
     * A header line: name and value.
     */
    public static class Header
    {
        /**
         * The header name as received.
         */
        public final String name;

        /**
         * The header value, trimmed.
         */
        public final String value;

        /**
         * Creates a header.
         *
         * @param name The header name.
         * @param value The header value.
         */
        public Header(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString()
        {
            return name + ": " + value;
        }
    }

    private final long sequenceId;
    private final HttpResponseHandler httpResponseHandler;
    private final InetSocketAddress localSocketAddress;
    private final List<Header> headers = new ArrayList<Header>();
    private InetSocketAddress remoteSocketAddress;
    private String method;
    private String requestURI;
    private String httpVersion = HttpConstants.HTTP_1_1;
    private byte[] body;
    private boolean secure;
    private HttpResponse response;

    /**
     * Creates a request.
     *
     * @param sequenceId The position of the request among those of its connection.
     * @param httpResponseHandler The handler that writes the response; null for a request that is
     * never answered over a connection.
     * @param localSocketAddress The local address the request arrived at, or null.
     */
    public HttpRequest(long sequenceId, HttpResponseHandler httpResponseHandler, InetSocketAddress localSocketAddress)
    {
        this.sequenceId = sequenceId;
        this.httpResponseHandler = httpResponseHandler;
        this.localSocketAddress = localSocketAddress;
    }

    /**
     * @return The position of the request among those of its connection.
     */
    public long getSequenceId()
    {
        return sequenceId;
    }

    /**
     * @return The handler that writes the response.
     */
    public HttpResponseHandler getHttpResponseHandler()
    {
        return httpResponseHandler;
    }

    /**
     * @return The response to this request, created on first call.
     */
    public synchronized HttpResponse getResponse()
    {
        if (response == null)
            response = new HttpResponse(this);
        return response;
    }

    /**
     * @return The request method, for example "POST".
     */
    public String getMethod()
    {
        return method;
    }

    void setMethod(String method)
    {
        this.method = method;
    }

    /**
     * @return The request URI as sent, query string included.
     */
    public String getRequestURI()
    {
        return requestURI;
    }

    void setRequestURI(String requestURI)
    {
        this.requestURI = requestURI;
    }

    /**
     * @return "HTTP/1.1" or "HTTP/1.0".
     */
    public String getHttpVersion()
    {
        return httpVersion;
    }

    void setHttpVersion(String httpVersion)
    {
        this.httpVersion = httpVersion;
    }

    /**
     * Returns the value of the first header with the name, compared without regard to case.
     *
     * @param name The header name.
     * @return The value, or null when the header is absent.
     */
    public String getHeader(String name)
    {
        synchronized (headers)
        {
            for (Header h : headers)
            {
                if (h.name.equalsIgnoreCase(name))
                    return h.value;
            }
        }
        return null;
    }

    /**
     * Returns the values of every header with the name, compared without regard to case.
     *
     * @param name The header name.
     * @return The values in arrival order; empty when there are none.
     */
    public List<String> getHeaders(String name)
    {
        List<String> values = new ArrayList<String>();
        synchronized (headers)
        {
            for (Header h : headers)
            {
                if (h.name.equalsIgnoreCase(name))
                    values.add(h.value);
            }
        }
        return values;
    }

    /**
     * @return The header names in arrival order, duplicates included.
     */
    public List<String> getHeaderNames()
    {
        List<String> names = new ArrayList<String>();
        synchronized (headers)
        {
            for (Header h : headers)
                names.add(h.name);
        }
        return names;
    }

    /**
     * Adds a header.
     *
     * @param name The header name.
     * @param value The header value.
     */
    public void addHeader(String name, String value)
    {
        synchronized (headers)
        {
            headers.add(new Header(name, value));
        }
    }

    /**
     * @return The cookies of every Cookie header; an empty list when there are none.
     */
    public List<Cookie> getCookies()
    {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (String header : getHeaders(HttpConstants.HEADER_COOKIE))
            cookies.addAll(Cookie.parse(header));
        return cookies;
    }

    /**
     * @return The body; an empty array when the request has none.
     */
    public byte[] getBody()
    {
        return body != null ? body : new byte[0];
    }

    /**
     * @param body The body.
     */
    public void setBody(byte[] body)
    {
        this.body = body;
    }

    /**
     * @return Whether the request arrived over a secure connection.
     */
    public boolean isSecure()
    {
        return secure;
    }

    /**
     * @param secure Whether the request arrived over a secure connection.
     */
    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    /**
     * @return The local address the request arrived at, or null.
     */
    public InetSocketAddress getLocalSocketAddress()
    {
        return localSocketAddress;
    }

    /**
     * @return The address of the client, or null.
     */
    public InetSocketAddress getRemoteSocketAddress()
    {
        return remoteSocketAddress;
    }

    /**
     * @param remoteSocketAddress The address of the client.
     */
    public void setRemoteSocketAddress(InetSocketAddress remoteSocketAddress)
    {
        this.remoteSocketAddress = remoteSocketAddress;
    }

    /**
     * @return Whether this is a WebSocket opening handshake: an Upgrade header naming websocket and a
     * Connection header with the upgrade token.
     */
    public boolean isWebSocket()
    {
        String upgrade = getHeader("Upgrade");
        if (upgrade == null || !upgrade.trim().equalsIgnoreCase("websocket"))
            return false;
        for (String connection : getHeaders("Connection"))
        {
            for (String token : connection.split(","))
            {
                if (token.trim().equalsIgnoreCase("upgrade"))
                    return true;
            }
        }
        return false;
    }

    /**
     * @return An unmodifiable view of the headers.
     */
    List<Header> headers()
    {
        return Collections.unmodifiableList(headers);
    }

    @Override
    public String toString()
    {
        return method + " " + requestURI + " " + httpVersion + " (request " + sequenceId + ")";
    }
}
