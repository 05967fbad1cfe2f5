package flex.messaging.io.http;

/**
 * Signals that an HTTP request can not be serviced; carries the status code to answer with.
 */
public class HttpException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;

    /**
     * Creates the exception for a status code.
     *
     * @param httpStatusCode The HTTP status code to answer with, for example 400 or 404.
     */
    public HttpException(int httpStatusCode)
    {
        super("HTTP status " + httpStatusCode);
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * @return The HTTP status code to answer with.
     */
    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }
}
