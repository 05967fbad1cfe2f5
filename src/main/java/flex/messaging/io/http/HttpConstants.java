package flex.messaging.io.http;

/**
 * Byte sequences and names used when reading and writing HTTP messages.
 */
public final class HttpConstants
{
    /**
     * Carriage return, line feed.
     */
    public static final byte[] BYTES_CRLF = {13, 10};

    /**
     * The separator between a header name and its value.
     */
    public static final byte[] BYTES_COLON_SPACE = {58, 32};

    /**
     * The two protocol versions served.
     */
    public static final String HTTP_1_0 = "HTTP/1.0";
    public static final String HTTP_1_1 = "HTTP/1.1";

    /**
     * Request header names read by the parser and the request.
     */
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String HEADER_COOKIE = "Cookie";

    private HttpConstants()
    {
    }
}
