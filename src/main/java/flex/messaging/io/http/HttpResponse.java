/*
 * Builds an HTTP response in memory and serializes it into ByteBuffers supplied by the caller,
 * possibly over several calls when the output buffer is too small. Callers set a status code,
 * headers and cookies, and write a body through the inner output stream; the setters refuse
 * changes once the committed flag is set. flush, or closing the body stream, asks the
 * HttpResponseHandler taken from the request to write the response. doWrite commits the response,
 * copies out the status line and header block from a buffer built once, and then drains buffered
 * body bytes. One lock object guards the mutable state of both the response and its stream, and
 * complete is set when flush finds no body stream or when a closed stream has been fully drained.
 */
package flex.messaging.io.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents an HTTP Response
 * message from server to client.
 */
public final class HttpResponse
{
    // constants for status codes

    public static final int STATUS_CODE_100_CONTINUE =                              100;
    public static final int STATUS_CODE_101_SWITCHING_PROTOCOLS =                   101;
    /**
     * The value 102 is only an index into the two lookup tables. The status line written for it
     * shows the code 101 with the reason phrase WebSocket Protocol Handshake, so it sits alongside
     * the plain 101 entry.
     */
    public static final int STATUS_CODE_101_WEBSOCKET_HANDSHAKE =                   102;
    public static final int STATUS_CODE_200_OK =                                    200;
    public static final int STATUS_CODE_201_CREATED =                               201;
    public static final int STATUS_CODE_202_ACCEPTED =                              202;
    public static final int STATUS_CODE_203_NON_AUTHORITATIVE_INFORMATION =         203;
    public static final int STATUS_CODE_204_NO_CONTENT =                            204;
    public static final int STATUS_CODE_205_RESET_CONTENT =                         205;
    public static final int STATUS_CODE_206_PARTIAL_CONTENT =                       206;
    public static final int STATUS_CODE_300_MULTIPLE_CHOICES =                      300;
    public static final int STATUS_CODE_301_MOVED_PERMANENTLY =                     301;
    public static final int STATUS_CODE_302_FOUND =                                 302;
    public static final int STATUS_CODE_303_SEE_OTHER =                             303;
    public static final int STATUS_CODE_304_NOT_MODIFIED =                          304;
    public static final int STATUS_CODE_305_USE_PROXY =                             305;
    public static final int STATUS_CODE_307_TEMPORARY_REDIRECT =                    307;
    public static final int STATUS_CODE_400_BAD_REQUEST =                           400;
    public static final int STATUS_CODE_401_UNAUTHORIZED =                          401;
    public static final int STATUS_CODE_403_FORBIDDEN =                             403;
    public static final int STATUS_CODE_404_NOT_FOUND =                             404;
    public static final int STATUS_CODE_405_METHOD_NOT_ALLOWED =                   405;
    public static final int STATUS_CODE_406_NOT_ACCEPTABLE =                       406;
    public static final int STATUS_CODE_407_PROXY_AUTHENTICATION_REQUIRED =         407;
    public static final int STATUS_CODE_408_REQUEST_TIMEOUT =                       408;
    public static final int STATUS_CODE_409_CONFLICT =                              409;
    public static final int STATUS_CODE_410_GONE =                                  410;
    public static final int STATUS_CODE_411_LENGTH_REQUIRED =                       411;
    public static final int STATUS_CODE_412_PRECONDITION_FAILED =                   412;
    public static final int STATUS_CODE_413_REQUEST_ENTITY_TOO_LARGE =              413;
    public static final int STATUS_CODE_414_REQUEST_URI_TOO_LONG =                  414;
    public static final int STATUS_CODE_415_UNSUPPORTED_MEDIA_TYPE =                415;
    public static final int STATUS_CODE_416_REQUESTED_RANGE_NOT_SATISFIABLE =       416;
    public static final int STATUS_CODE_417_EXPECTATION_FAILED =                    417;
    public static final int STATUS_CODE_500_INTERNAL_SERVER_ERROR =                 500;
    public static final int STATUS_CODE_501_NOT_IMPLEMENTED =                       501;
    public static final int STATUS_CODE_502_BAD_GATEWAY =                           502;
    public static final int STATUS_CODE_503_SERVICE_UNAVAILABLE =                   503;
    public static final int STATUS_CODE_504_GATEWAY_TIMEOUT =                       504;
    public static final int STATUS_CODE_505_HTTP_VERSION_NOT_SUPPORTED =            505;

    /**
     * ASCII bytes of the header name, written once in front of all cookie values, which are joined
     * on that one line.
     */
    private static byte[] BYTES_NETSCAPE_0_SET_COOKIE;

    /**
     * Maps the two accepted version strings to their ASCII bytes. The status line looks up the
     * request's version here, so any other string yields null and the header write then throws
     * NullPointerException.
     */
    private static final HashMap<String, byte[]> HTTP_PROTOCOL_VERSIONS_BYTES_MAP = new HashMap<String, byte[]>();

    /**
     * Indexed directly by status code, so the size 506 admits codes 0 through 505. A null slot
     * means setStatusCode rejects that code.
     */
    private static final byte[][] HTTP_STATUS_CODES_BYTES_LOOKUP = new byte[506][];

    /**
     * Reason phrases, indexed the same way. Every code that has digits in the other table also has
     * a phrase here, so an accepted code never produces a null phrase on the status line.
     */
    private static final byte[][] HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP = new byte[506][];

    private static final String ASCII = "ASCII";

    /**
     * Fills the lookup tables once, at class load. If the ASCII charset name were rejected, the
     * catch would leave every later entry null.
     */
    static
    {
        try
        {
            BYTES_NETSCAPE_0_SET_COOKIE = "Set-Cookie".getBytes(ASCII);

            HTTP_PROTOCOL_VERSIONS_BYTES_MAP.put("HTTP/1.1", "HTTP/1.1".getBytes(ASCII));
            HTTP_PROTOCOL_VERSIONS_BYTES_MAP.put("HTTP/1.0", "HTTP/1.0".getBytes(ASCII));

            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_100_CONTINUE] = "100".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_101_SWITCHING_PROTOCOLS] = "101".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_101_WEBSOCKET_HANDSHAKE] = "101".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_200_OK] = "200".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_201_CREATED] = "201".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_202_ACCEPTED] = "202".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_203_NON_AUTHORITATIVE_INFORMATION] = "203".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_204_NO_CONTENT] = "204".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_205_RESET_CONTENT] = "205".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_206_PARTIAL_CONTENT] = "206".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_300_MULTIPLE_CHOICES] = "300".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_301_MOVED_PERMANENTLY] = "301".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_302_FOUND] = "302".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_303_SEE_OTHER] = "303".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_304_NOT_MODIFIED] = "304".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_305_USE_PROXY] = "305".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_307_TEMPORARY_REDIRECT] = "307".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_400_BAD_REQUEST] = "400".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_401_UNAUTHORIZED] = "401".getBytes(ASCII);
            // 402 has no named constant, but setStatusCode still accepts it because
            // it has entries in both tables.
            HTTP_STATUS_CODES_BYTES_LOOKUP[402] = "402".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_403_FORBIDDEN] = "403".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_404_NOT_FOUND] = "404".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_405_METHOD_NOT_ALLOWED] = "405".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_406_NOT_ACCEPTABLE] = "406".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_407_PROXY_AUTHENTICATION_REQUIRED] = "407".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_408_REQUEST_TIMEOUT] = "408".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_409_CONFLICT] = "409".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_410_GONE] = "410".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_411_LENGTH_REQUIRED] = "411".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_412_PRECONDITION_FAILED] = "412".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_413_REQUEST_ENTITY_TOO_LARGE] = "413".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_414_REQUEST_URI_TOO_LONG] = "414".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_415_UNSUPPORTED_MEDIA_TYPE] = "415".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_416_REQUESTED_RANGE_NOT_SATISFIABLE] = "416".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_417_EXPECTATION_FAILED] = "417".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_500_INTERNAL_SERVER_ERROR] = "500".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_501_NOT_IMPLEMENTED] = "501".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_502_BAD_GATEWAY] = "502".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_503_SERVICE_UNAVAILABLE] = "503".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_504_GATEWAY_TIMEOUT] = "504".getBytes(ASCII);
            HTTP_STATUS_CODES_BYTES_LOOKUP[STATUS_CODE_505_HTTP_VERSION_NOT_SUPPORTED] = "505".getBytes(ASCII);

            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_100_CONTINUE] = "Continue".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_101_SWITCHING_PROTOCOLS] = "Switching Protocols".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_101_WEBSOCKET_HANDSHAKE] = "WebSocket Protocol Handshake".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_200_OK] = "OK".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_201_CREATED] = "Created".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_202_ACCEPTED] = "Accepted".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_203_NON_AUTHORITATIVE_INFORMATION] = "Non-Authoritative Information".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_204_NO_CONTENT] = "No Content".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_205_RESET_CONTENT] = "Reset Content".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_206_PARTIAL_CONTENT] = "Partial Content".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_300_MULTIPLE_CHOICES] = "Multiple Choices".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_301_MOVED_PERMANENTLY] = "Moved Permanently".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_302_FOUND] = "Found".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_303_SEE_OTHER] = "See Other".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_304_NOT_MODIFIED] = "Not Modified".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_305_USE_PROXY] = "Use Proxy".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_307_TEMPORARY_REDIRECT] = "Temporary Redirect".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_400_BAD_REQUEST] = "Bad Request".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_401_UNAUTHORIZED] = "Unauthorized".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[402] = "Payment Required".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_403_FORBIDDEN] = "Forbidden".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_404_NOT_FOUND] = "Not Found".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_405_METHOD_NOT_ALLOWED] = "Method Not Allowed".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_406_NOT_ACCEPTABLE] = "Not Acceptable".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_407_PROXY_AUTHENTICATION_REQUIRED] = "Proxy Authentication Required".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_408_REQUEST_TIMEOUT] = "Request Time-out".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_409_CONFLICT] = "Conflict".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_410_GONE] = "Gone".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_411_LENGTH_REQUIRED] = "Length Required".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_412_PRECONDITION_FAILED] = "Precondition Failed".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_413_REQUEST_ENTITY_TOO_LARGE] = "Request Entity Too Large".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_414_REQUEST_URI_TOO_LONG] = "Request-URI Too Large".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_415_UNSUPPORTED_MEDIA_TYPE] = "Unsupported Media Type".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_416_REQUESTED_RANGE_NOT_SATISFIABLE] = "Requested range not satisfiable".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_417_EXPECTATION_FAILED] = "Expectation Failed".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_500_INTERNAL_SERVER_ERROR] = "Internal Server Error".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_501_NOT_IMPLEMENTED] = "Not Implemented".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_502_BAD_GATEWAY] = "Bad Gateway".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_503_SERVICE_UNAVAILABLE] = "Service Unavailable".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_504_GATEWAY_TIMEOUT] = "Gateway Time-out".getBytes(ASCII);
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[STATUS_CODE_505_HTTP_VERSION_NOT_SUPPORTED] = "HTTP Version not supported".getBytes(ASCII);
        }
        catch (UnsupportedEncodingException ignore)
        {
        }
    }

    /**
     * Copies the sequence id and the response handler from the request up front, so the request
     * must be non-null. The status starts at 200, and the version on the status line is read from
     * the request at write time.
     */
    public HttpResponse(HttpRequest request)
    {
        this.request = request;
        this.sequenceId = request.getSequenceId();
        this.httpResponseHandler = request.getHttpResponseHandler();
    }

    /**
     * Monitor shared by this object and its inner output stream. It guards the headers, cookies,
     * status code, stream creation and both byte buffers, and it is package-visible.
     */
    final Object lock = new Object();
    /**
     * Serialized status line and headers. It is built on the first header write, kept while
     * partial writes consume it, and dropped once it has been fully copied.
     */
    private ByteBuffer responseHeaderBuffer;

    private final long sequenceId;
    private byte[] body;

    /**
     * Never returns null: an unset body yields a fresh empty array on each call.
     */
    public byte[] getBody()
    {
        return body != null? body : new byte[0];
    }

    /**
     * Sets a single body for this response.
     *
     * @param value A single body for this response.
     */
    public void setBody(byte[] value)
    {
        // Refused only after completion, not after commit, unlike the header and cookie setters.
        if (complete) throw new IllegalStateException();
        
        body = value;
    }

    /**
     * Value recorded by setBufferSize. getBufferSize reports it only until the body stream exists;
     * after that it reports the stream's current capacity.
     */
    private int bufferSize = 0;

    /**
     * Gets the amount of memory or "bufferSize" allocated for this response to output 
     * the associated body with.
     *
     * @return The bufferSize allocated for this response service to write associated body with.
     */
    public int getBufferSize()
    {
        synchronized (lock)
        {
            // Before the first body byte is written the stream's capacity is 0, so this can return
            // 0 even after setBufferSize.
            return outputStream != null ? outputStream.getBufferSize() : bufferSize;
        }
    }

    /**
     * Sets the amount of memory or "bufferSize" allocated for this request to output 
     * the associated body with. Specified in bytes.
     *
     * @param value The bufferSize allocated for this response to write associated body
     * with; must be at least one.
     */
    public void setBufferSize(int value)
    {
        if (value < 1) throw new IllegalArgumentException();

        synchronized (lock)
        {
            // The size can change only before getOutputStream creates the stream.
            if (outputStream != null)
                throw new IllegalStateException();
            bufferSize = value;
        }
    }

    /**
     * Set once the whole status line and header block have been copied out, so later doWrite calls
     * go straight to the body.
     */
    private boolean doneCommitting;

    /**
     * Volatile so the unlocked checks in the setters see the value that doWrite sets under the
     * lock.
     */
    private volatile boolean committed;

    /**
     * Returns whether the response has been committed and thus cannot change it's internal state.
     *
     * @return Whether the response has been committed.
     */
    public boolean isCommitted()
    {
        return committed;
    }

    /**
     * Sets the flag directly, without going through doWrite. Clearing it lets the setters run
     * again, but a header block already built is not rebuilt.
     */
    public void setCommitted(boolean value)
    {
        this.committed = value;
    }

    /**
     * Package-visible and volatile. flush sets it when there is no body stream, and the stream
     * sets it once closed and fully drained; setBody and every stream write check it.
     */
    volatile boolean complete;

    /**
     * Returns whether this response has been completed and thus cannot be further modified.
     *
     * @return Whether this response has been completed.
     */
    public boolean isComplete()
    {
        return complete;
    }

    /**
     * Direct setter with no checks. Setting it true makes later stream writes and stream flushes
     * throw.
     */
    public void setComplete(boolean value)
    {
        this.complete = value;
    }

    /**
     * Created lazily. Null and empty both mean no Set-Cookie line is written.
     */
    private ArrayList<Cookie> cookies;

    /**
     * Adds a cookie to this response.
     * @param cookie The cookie to add.
     */
    public void addCookie(Cookie cookie)
    {
        // Checks the volatile flag without the lock, then creates and appends under the lock.
        // Duplicates are kept, in order.
        if (committed) throw new IllegalStateException();

        synchronized (lock)
        {
            if (cookies == null)
                cookies = new ArrayList<Cookie>();

            cookies.add(cookie);
        }
    }

    /**
     * Creates the list outside the lock when absent. The returned view follows later additions,
     * but reset replaces the list, so a view taken earlier keeps showing the old cookies.
     */
    public List<Cookie> getCookies()
    {
        if (cookies == null)
            cookies = new ArrayList<Cookie>();

        return Collections.unmodifiableList(cookies);
    }

    /**
     * Kept in insertion order, and names may repeat. The header block writes them in this order,
     * with the name casing as given.
     */
    private ArrayList<HttpRequest.Header> headers;

    public void addHeader(String headerName, String headerValue)
    {
        if (committed) throw new IllegalStateException();

        synchronized (lock)
        {
            if (headers == null)
                headers = new ArrayList<HttpRequest.Header>();

            // Always appends, even when a header of the same name exists; setHeader replaces
            // instead.
            headers.add(new HttpRequest.Header(headerName, headerValue));
        }
    }

    /**
     * Formats the value with HttpUtils.toHttpDate and appends it the same way as addHeader.
     */
    public void addDateHeader(String headerName, long headerValue)
    {
        if (committed) throw new IllegalStateException();

        synchronized (lock)
        {
            if (headers == null)
                headers = new ArrayList<HttpRequest.Header>();

            headers.add(new HttpRequest.Header(headerName, HttpUtils.toHttpDate(headerValue)));
        }
    }

    /**
     * Stores the decimal text of the value. For example, flush passes 0 here and it is stored as
     * the text 0 for Content-Length.
     */
    public void addIntHeader(String headerName, int headerValue)
    {
        if (committed) throw new IllegalStateException();

        synchronized (lock)
        {
            if (headers == null)
                headers = new ArrayList<HttpRequest.Header>();

            headers.add(new HttpRequest.Header(headerName, Integer.toString(headerValue)));
        }
    }

    /**
     * Case-insensitive search that returns the first match. It returns null when the name is
     * absent or no header was ever added, and it reads the list without taking the lock.
     */
    public String getHeader(String name)
    {
        if (headers == null) return null;

        String value = null;
        for (HttpRequest.Header h : headers)
        {
            if (h.name.equalsIgnoreCase(name))
            {
                value = h.value;
                break;
            }
        }

        return value;
    }

    /**
     * Returns a new list with one entry per stored header, so a repeated name appears more than
     * once.
     */
    public List<String> getHeaderNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        if (headers == null) return names;

        for (HttpRequest.Header h : headers)
            names.add(h.name);

        return names;
    }

    /**
     * Collects every value whose name matches, ignoring case, in insertion order. The result is
     * empty, never null.
     */
    public List<String> getHeaders(String name)
    {
        ArrayList<String> values = new ArrayList<String>();
        if (headers == null) return values;

        for (HttpRequest.Header h : headers)
        {
            if (h.name.equalsIgnoreCase(name))
                values.add(h.value);
        }

        return values;
    }

    /**
     * Passes the first matching value, possibly null, to HttpUtils.parseHttpDate.
     */
    public long getDateHeader(String name)
    {
        return HttpUtils.parseHttpDate(getHeader(name));
    }

    /**
     * Returns -1 when the header is absent. A value that is present but not numeric makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getIntHeader(String name)
    {
        int value;
        String h = getHeader(name);
        if (h != null)
            value = Integer.parseInt(h);
        else
            value = -1;

        return value;
    }

    public void setHeader(String headerName, String headerValue)
    {
        if (committed) throw new IllegalStateException();

        synchronized (lock)
        {
            if (headers == null)
                headers = new ArrayList<HttpRequest.Header>();

            for (HttpRequest.Header h : headers)
            {
                if (h.name.equalsIgnoreCase(headerName))
                {
                    // Replaces only the first case-insensitive match, in place, so header order is
                    // kept. The stored name takes the casing passed here, and any later duplicates
                    // stay.
                    headers.set(headers.indexOf(h), new HttpRequest.Header(headerName, headerValue));
                    return;
                }
            }

            headers.add(new HttpRequest.Header(headerName, headerValue));
        }
    }

    /**
     * Recorded here only. The status line takes its version from the request, not from this field.
     */
    private String httpVersion;

    public String getHttpVersion()
    {
        return httpVersion;
    }

    /**
     * A null value throws NullPointerException at the first equals call.
     */
    public void setHttpVersion(String value)
    {
        // Only HTTP/1.0 and HTTP/1.1 are accepted.
        if (!value.equals("HTTP/1.1") && !value.equals("HTTP/1.0"))
            throw new IllegalArgumentException();

        httpVersion = value;
    }

    private HttpResponseOutputStream outputStream;

    /**
     * Gets a generic binary output stream which can be used to write to the response.
     *
     * @return A generic binary output stream which can be used to write to the response.
     */
    public OutputStream getOutputStream()
    {
        return getOutputStream(true);
    }

    /**
     * Gets a generic binary output stream which can be used to write to the response.
     *
     * @param throwExceptionIfCommitted Whether or not to throw an exception if the response is already committed.
     * @return A generic binary output stream which can be used to write to the response.
     */
    public OutputStream getOutputStream(boolean throwExceptionIfCommitted)
    {
        // With false, a stream can still be obtained after commit.
        if (throwExceptionIfCommitted && committed) throw new IllegalStateException();

        synchronized (lock)
        {
            // Created once and reused. Its body buffer is allocated by the first write.
            if (outputStream == null)
                outputStream = new HttpResponseOutputStream();

            return outputStream;
        }
    }

    // final, hence no setter.
    private final HttpRequest request;

    public HttpRequest getRequest()
    {
        return request;
    }

    // used to write this response to the wire.
    final HttpResponseHandler httpResponseHandler;

    /**
     * Each response gets the sequenceId of the request that initiated it. This
     * property is used to make sure that no responses get sent out of order on a 
     * given connection.
     *
     * @return The sequenceId used to sort this response with other responses in a session.
     */
    public long getSequenceId()
    {
        return sequenceId;
    }

    /**
     * Read and written under the lock; reset restores this default.
     */
    private int statusCode = STATUS_CODE_200_OK; // 200 OK

    public int getStatusCode()
    {
        synchronized (lock)
        {
            return statusCode;
        }
    }

    /**
     * Sets the status code of this response. Must be a proper defined HTTP
     * status code.
     */
    public void setStatusCode(int value)
    {
        if (committed) throw new IllegalStateException();

        // The code is looked up before locking. A code in range with no table entry, such as 306,
        // gets IllegalArgumentException. A negative code, or one above 505, gets
        // ArrayIndexOutOfBoundsException from the array access.
        if (HTTP_STATUS_CODES_BYTES_LOOKUP[value] == null)
            throw new IllegalArgumentException();

        synchronized (lock)
        {
            statusCode = value;
        }
    }

    public void addNoCacheHeaders()
    {
        String userAgent = request.getHeader("User-Agent");
        if (request.isSecure() && userAgent != null && userAgent.indexOf("MSIE") != -1)
        {
            addHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0, no-transform, private");
        }
        else
        {
            addHeader("Cache-Control", "no-cache");
        }

        // This date has to be in the past to ensure no caching.
        addDateHeader("Expires", 946080000000L);

        if (!request.isSecure() || userAgent == null || userAgent.indexOf("MSIE") == -1)
        {
            addHeader("Pragma", "no-cache");
        }
    }

    /**
     * Flushes the data for this response to the socket.
     */
    public void flush() throws IOException
    {
        // Throws once committed, and the first doWrite sets that flag, so flush must come before
        // writing starts.
        if (committed) throw new IllegalStateException();

        synchronized (lock)
        {
            // Closing marks the stream closed, so the drain that empties its buffer sets complete.
            // If unsent bytes remain, close also asks the handler to write.
            if (outputStream != null)
            {
                outputStream.close();
            }
            else
            {
                // Empty body: send a zero Content-Length unless one was set.
                if (getHeader("Content-Length") == null)
                    addIntHeader("Content-Length", 0);
                // With no body stream nothing more will be sent, so the response is marked
                // complete before the handler is asked to write.
                complete = true;
            }
        }

        // Ask the handler to write this response.
        httpResponseHandler.writeRequested(this);
    }

    /**
     * Resets the status code, headers and cookies of this response.
     * Doesn't work if response has already been committed.
     */
    public void reset()
    {
        if (committed) throw new IllegalStateException();

        synchronized (lock)
        {
            // Only the status, headers and cookies are cleared. The body stream and its buffered
            // bytes, the body array and the buffer size are left as they are.
            statusCode = STATUS_CODE_200_OK;
            headers = null;
            cookies = null;
        }
    }

    /**
     * Copies as much of the response as fits into output. Returns true only when everything
     * available has been written; false means call again with more room. The first call sets
     * committed, and from then on the setters throw.
     */
    boolean doWrite(ByteBuffer output)
    {
        synchronized (lock)
        {
            if (!committed)
                committed = true;

            // The header block must be fully out before any body bytes, so an unfinished header
            // returns false without touching the body.
            if (!doneCommitting)
            {
                if (!doResponseLineAndHeaderWrite(output))
                    return false;

                // The built buffer is no longer needed once drained, and doneCommitting keeps it
                // from being rebuilt.
                responseHeaderBuffer = null;
                doneCommitting = true;
            }

            // Without a body stream the header alone is the response, so this returns true.
            // Otherwise the stream reports whether all its buffered bytes fit.
            return outputStream != null ? outputStream.doBodyContentWrite(output) : true;
        }
    }

    /**
     * Builds the status line and header block once, into a buffer of exact size, then copies from
     * it into output, resuming where the previous call stopped. Returns true when nothing is left
     * to copy.
     */
    private boolean doResponseLineAndHeaderWrite(ByteBuffer output)
    {
        if (responseHeaderBuffer == null)
        {
            int len = 0;
            // Keyed by the request's version string. The lookup must succeed, or the length step
            // below throws.
            byte[] protocolVersionBytes = HTTP_PROTOCOL_VERSIONS_BYTES_MAP.get(request.getHttpVersion());
            len += (protocolVersionBytes.length);
            byte[] statusCodeBytes = HTTP_STATUS_CODES_BYTES_LOOKUP[statusCode];
            len += (statusCodeBytes.length);
            byte[] statusCodeReasonBytes = HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[statusCode];
            len += (statusCodeReasonBytes.length);
            // Example: HTTP/1.1 200 OK counts 8 + 3 + 2 + 4 = 17 bytes, which matches the text
            // with its two spaces and CRLF.
            len += (4); // 2 x 1 bytes for space + 1 x 2 bytes for CR/LF

            byte[][] headerNameBytes = null;
            byte[][] headerValueBytes = null;
            if (headers != null && !headers.isEmpty())
            {
                int n = headers.size();
                headerNameBytes = new byte[n][];
                headerValueBytes = new byte[n][];

                byte[] bytes;
                int i = 0;
                for (HttpRequest.Header header : headers)
                {
                    // Each name and value is encoded as ASCII; the platform default charset is
                    // used only if that charset name is rejected. A null value becomes an empty
                    // array, so it is written as an empty field.
                    bytes = new byte[0];
                    try
                    {
                        bytes = header.name.getBytes(ASCII);
                    }
                    catch (UnsupportedEncodingException ignore)
                    {
                        bytes = header.name.getBytes();
                    }

                    headerNameBytes[i] = bytes;
                    len += (bytes.length);

                    if (header.value == null)
                    {
                        bytes = new byte[0];
                    }
                    else
                    {
                        try
                        {
                            bytes = header.value.getBytes(ASCII);
                        }
                        catch (UnsupportedEncodingException ignore)
                        {
                            bytes = header.value.getBytes();
                        }
                    }

                    headerValueBytes[i] = bytes;
                    len += (bytes.length);

                    i++;
                }

                // Assumes the colon-space and CRLF constants are two bytes each. Example:
                // Content-Length with the value 0 adds 14 + 1 + 4 = 19 bytes.
                len += (n * 4); // for n x ":", " ", CR, LF
            }
            byte[] cookieNameBytes = null;
            byte[][] cookieValueBytes = null;
            if (cookies != null && !cookies.isEmpty())
            {
                cookieNameBytes = BYTES_NETSCAPE_0_SET_COOKIE;
                // All cookies share one Set-Cookie line; the name plus colon-space counts 12
                // bytes.
                len += (cookieNameBytes.length + 2); // for <Cookie Name> + ":" + " "
                int n = cookies.size();
                cookieValueBytes = new byte[n][];

                for (int i = 0; i < n; i++)
                {
                    Cookie cookie = cookies.get(i);
                    String cookieValue = cookie.toString();
                    byte[] bytes = new byte[0];
                    try
                    {
                        bytes = cookieValue.getBytes(ASCII);

                    }
                    catch (UnsupportedEncodingException ignore)
                    {
                        bytes = cookieValue.getBytes();
                    }

                    cookieValueBytes[i] = bytes;
                    len += (bytes.length);
                }

                // n values need n - 1 semicolons plus one CRLF. Example: cookie strings of 5 and 7
                // bytes give 12 + 5 + 7 + 1 + 2 = 27 bytes.
                len += ((n - 1) + 2); // cookie separators plus CR/LF
            }

            // The blank line that ends the header block. With the 17-byte status line, one 19-byte
            // header and no cookies, len comes to 38.
            len += 2; // header CR/LF

            // The counts above must match the puts below exactly, or a put throws
            // BufferOverflowException. Any new text written here needs its length counted above
            // too.
            responseHeaderBuffer = ByteBuffer.allocate(len);

            // Status line: 
            //     <protocol-version> <space> <status-code> <space> <reason-phrase> <CRLF>

            responseHeaderBuffer.put(protocolVersionBytes);
            responseHeaderBuffer.put((byte) 32);
            responseHeaderBuffer.put(statusCodeBytes);
            responseHeaderBuffer.put((byte) 32);
            responseHeaderBuffer.put(statusCodeReasonBytes);
            responseHeaderBuffer.put(HttpConstants.BYTES_CRLF);

            // Header lines: 
            //     n x <field-name> : <field-value> <CRLF>

            if (headerNameBytes != null)
            {
                int n = headerNameBytes.length;
                for (int i = 0 ; i < n ; i++)
                {
                    responseHeaderBuffer.put(headerNameBytes[i]);
                    responseHeaderBuffer.put(HttpConstants.BYTES_COLON_SPACE);
                    responseHeaderBuffer.put(headerValueBytes[i]);
                    responseHeaderBuffer.put(HttpConstants.BYTES_CRLF);
                }
            }

            if (cookieNameBytes != null)
            {
                responseHeaderBuffer.put(cookieNameBytes);
                responseHeaderBuffer.put(HttpConstants.BYTES_COLON_SPACE);
                int n = (cookieValueBytes != null) ? cookieValueBytes.length : 0;

                // The last value gets no trailing semicolon; with one cookie, sentinal is 0 and no
                // separator is written.
                int sentinal = n - 1;
                for (int i = 0; i < n; i++)
                {
                    responseHeaderBuffer.put(cookieValueBytes[i]);
                    if (i < sentinal)
                        responseHeaderBuffer.put((byte) 59); // ';'
                }
                responseHeaderBuffer.put(HttpConstants.BYTES_CRLF);
            }

            // Last CR/LF:
            responseHeaderBuffer.put(HttpConstants.BYTES_CRLF);
            // Flip switches the buffer to reading so bulkPut starts at the first byte. From then
            // on, its position tracks progress across calls.
            responseHeaderBuffer.flip();
        }

        bulkPut(responseHeaderBuffer, output);

        // True once the built buffer is fully copied; otherwise the rest waits for the next
        // doWrite.
        return !responseHeaderBuffer.hasRemaining();
    }

    /**
     * Copies as many bytes from src as fit in dest and advances both positions. With 10 bytes left
     * in src and 4 free in dest, 4 bytes move and src keeps 6.
     */
    void bulkPut(ByteBuffer src, ByteBuffer dest)
    {
        if (src.remaining() <= dest.remaining())
        {
            dest.put(src);
        }
        else
        {
            // Copy only as many bytes as fit into dest.
            int n = dest.remaining();
            int srcPosition = src.position();
            // The partial copy reads the backing array starting at src.position(), so src must be
            // an array-backed buffer with offset 0, which ByteBuffer.allocate provides. The array
            // put does not move src, so its position is advanced by hand.
            dest.put(src.array(), srcPosition, n);
            src.position(srcPosition + n);
        }
    }

    /**
     * Body stream: writes append to a growable heap buffer under the shared lock, flush asks the
     * handler to send, and doBodyContentWrite drains the buffer into an output buffer. Once a
     * closed stream is fully drained the response becomes complete, and further writes throw.
     */
    class HttpResponseOutputStream extends OutputStream
    {
        /**
         * Volatile because close reads it without the lock.
         */
        private volatile boolean closed;
        /**
         * Kept in write mode between calls. Writes put at its position, and the drain flips,
         * copies and compacts it back to write mode.
         */
        private ByteBuffer responseBodyBuffer;
        /**
         * True while buffered bytes have not yet been drained; close uses it to decide whether to
         * ask for one more write.
         */
        private boolean needWrite;

        /**
         * Reports capacity, not the bytes held; it is 0 until the first write allocates the
         * buffer.
         */
        int getBufferSize()
        {
            return responseBodyBuffer != null ? responseBodyBuffer.capacity() : 0;
        }

        @Override
        public void close() throws IOException
        {
            // A second close does nothing.
            if (closed) return;

            boolean needFlush = false;
            synchronized (lock)
            {
                if (needWrite)
                    needFlush = true;

                closed = true;
            }

            // Pending bytes trigger a flush, called after the lock is released. With nothing
            // pending, only the closed flag changes, and completion then waits for the next drain.
            if (needFlush)
                flush();
        }

        @Override
        public void flush() throws IOException
        {
            // Throws once complete; otherwise it hands the whole response to the handler, not just
            // the stream.
            if (complete) throw new IllegalStateException();

            httpResponseHandler.writeRequested(HttpResponse.this);
        }

        public boolean doBodyContentWrite(ByteBuffer output)
        {
            synchronized (lock)
            {
                // No buffer means nothing was ever written, so this reports done without setting
                // complete.
                if (responseBodyBuffer == null)
                    return true;

                // Flips to read the bytes written so far and copies what fits; compact then moves
                // the unsent tail to the front and restores write mode. Example: 10 buffered bytes
                // and 4 free in output leave 6 bytes at the start, with needWrite true.
                responseBodyBuffer.flip();
                bulkPut(responseBodyBuffer, output);
                needWrite = responseBodyBuffer.hasRemaining();
                boolean doneWriting = !needWrite;
                responseBodyBuffer.compact(); // keep only the bytes that have not been written yet.

                // Completion needs both conditions: close must have been called, and this drain
                // must have sent everything.
                if (closed && doneWriting)
                    complete = true;

                return doneWriting;
            }
        }

        @Override
        public void write(byte b[]) throws IOException
        {
            if (complete) throw new IllegalStateException();

            synchronized (lock)
            {
                // Grows the buffer before the put, so the put never overflows. A null array throws
                // NullPointerException before any state changes.
                sizeByteBuffer(b.length);
                responseBodyBuffer.put(b);
                needWrite = true;
            }
        }

        @Override
        public void write(byte b[], int off, int len) throws IOException
        {
            if (complete) throw new IllegalStateException();

            synchronized (lock)
            {
                // off and len are not checked here; ByteBuffer.put rejects invalid values after
                // any growth.
                sizeByteBuffer(len);
                responseBodyBuffer.put(b, off, len);
                needWrite = true;
            }
        }

        @Override
        public void write(int b) throws IOException
        {
            if (complete) throw new IllegalStateException();

            synchronized (lock)
            {
                sizeByteBuffer(1);
                // Only the low eight bits of b are stored, as OutputStream specifies.
                responseBodyBuffer.put((byte)b);
                needWrite = true;
            }
        }

        private void sizeByteBuffer(int minAdditionalCapacity)
        {
            if (responseBodyBuffer == null)
            {
                // The first allocation is exactly the requested size.
                responseBodyBuffer = ByteBuffer.allocate(minAdditionalCapacity);
            }
            else
            {
                if (responseBodyBuffer.remaining() < minAdditionalCapacity)
                {
                    // When free space is short, the new capacity is the larger of double the old
                    // capacity and the bytes held plus the request. Example: capacity 4 holding 3
                    // bytes, asked for 10, grows to max(8, 13) = 13.
                    ByteBuffer bigger = ByteBuffer.allocate(Math.max(responseBodyBuffer.capacity() * 2, responseBodyBuffer.position() + minAdditionalCapacity));
                    // Flip then put copies only the bytes held, leaving the new buffer in write
                    // mode just after them.
                    responseBodyBuffer.flip();
                    bigger.put(responseBodyBuffer);
                    responseBodyBuffer = bigger;
                }
            }
        }
    }
}
