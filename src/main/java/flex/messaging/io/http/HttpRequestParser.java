package flex.messaging.io.http;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads HTTP requests from the bytes of a connection. Bytes are added as they arrive; each
 * <code>parse</code> returns the next complete request, or null while it is incomplete. Bytes after
 * a complete request are kept for the next one, so pipelined requests come out in order.
 * <p>
 * A body is read by Content-Length, by chunked transfer coding, or, for the WebSocket draft 76
 * handshake (Sec-WebSocket-Key1 and Key2 without a length), as the 8 key bytes; otherwise the
 * request has no body.
 */
public class HttpRequestParser
{
    private static final String ASCII = "ISO-8859-1";
    private static final int DRAFT76_KEY3_LENGTH = 8;
    private static final int RETAINED_BUFFER_SIZE = 65536;

    private final int maxRequestLineSize;
    private final int maxRequestBodySize;
    private final HttpResponseHandler httpResponseHandler;
    private final InetSocketAddress localSocketAddress;
    private final InetSocketAddress remoteSocketAddress;

    private byte[] buffer = new byte[0];
    private int count;
    private long nextSequenceId = 1;

    /**
     * Creates a parser for one connection.
     *
     * @param maxRequestLineSize The longest request line or header line accepted, in bytes.
     * @param maxRequestBodySize The largest body accepted, in bytes.
     * @param httpResponseHandler The handler given to every parsed request.
     * @param localSocketAddress The local address of the connection, or null.
     * @param remoteSocketAddress The client address set on every parsed request, or null to leave it
     * to the caller.
     */
    public HttpRequestParser(int maxRequestLineSize, int maxRequestBodySize, HttpResponseHandler httpResponseHandler,
            InetSocketAddress localSocketAddress, InetSocketAddress remoteSocketAddress)
    {
        this.maxRequestLineSize = maxRequestLineSize;
        this.maxRequestBodySize = maxRequestBodySize;
        this.httpResponseHandler = httpResponseHandler;
        this.localSocketAddress = localSocketAddress;
        this.remoteSocketAddress = remoteSocketAddress;
    }

    /**
     * Copies the remaining bytes of the buffer; the buffer may be reused once this returns.
     *
     * @param input The bytes read, between position and limit.
     */
    public void addRequestBytes(ByteBuffer input)
    {
        int n = input.remaining();
        if (count + n > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(count + n, buffer.length * 2));
        input.get(buffer, count, n);
        count += n;
    }

    /**
     * Returns the next complete request and drops its bytes.
     *
     * @return The request, or null when more bytes are needed.
     * @throws HttpException 400 for a malformed request, 413 for a body over the limit, 414 for a
     * request line over the limit, 501 for an unknown transfer coding, 505 for a version other than
     * HTTP/1.0 and HTTP/1.1.
     */
    public HttpRequest parse() throws HttpException
    {
        int pos = 0;
        // Empty lines before a request line are allowed and skipped.
        while (pos < count && (buffer[pos] == '\r' || buffer[pos] == '\n'))
            pos++;

        int lineEnd = findLineEnd(pos, 414);
        if (lineEnd == -1)
            return null;
        HttpRequest request = new HttpRequest(nextSequenceId, httpResponseHandler, localSocketAddress);
        parseRequestLine(text(pos, lineEnd), request);
        pos = skipLineEnd(lineEnd);

        // Headers, up to the empty line.
        String name = null;
        StringBuilder value = null;
        while (true)
        {
            lineEnd = findLineEnd(pos, 400);
            if (lineEnd == -1)
                return null;
            if (lineEnd == pos)
            {
                pos = skipLineEnd(lineEnd);
                break;
            }
            String line = text(pos, lineEnd);
            pos = skipLineEnd(lineEnd);
            char first = line.charAt(0);
            if (first == ' ' || first == '\t')
            {
                // A folded line continues the previous header value.
                if (name == null)
                    throw new HttpException(400);
                value.append(' ').append(line.trim());
                continue;
            }
            if (name != null)
                request.addHeader(name, value.toString());
            int colon = line.indexOf(':');
            if (colon <= 0)
                throw new HttpException(400);
            name = line.substring(0, colon).trim();
            value = new StringBuilder(line.substring(colon + 1).trim());
        }
        if (name != null)
            request.addHeader(name, value.toString());

        int end = readBody(request, pos);
        if (end == -1)
            return null;

        // The request is complete: drop its bytes and keep what follows.
        System.arraycopy(buffer, end, buffer, 0, count - end);
        count -= end;
        // A large body's buffer is not kept for the rest of a long-lived connection.
        if (count == 0 && buffer.length > RETAINED_BUFFER_SIZE)
            buffer = new byte[0];
        nextSequenceId++;
        if (remoteSocketAddress != null)
            request.setRemoteSocketAddress(remoteSocketAddress);
        return request;
    }

    /**
     * Reads the body that starts at pos into the request.
     *
     * @return The index after the request, or -1 when the body is incomplete.
     */
    private int readBody(HttpRequest request, int pos) throws HttpException
    {
        String transferEncoding = request.getHeader(HttpConstants.HEADER_TRANSFER_ENCODING);
        if (transferEncoding != null && !transferEncoding.trim().equalsIgnoreCase("identity"))
        {
            if (!transferEncoding.trim().equalsIgnoreCase("chunked"))
                throw new HttpException(501);
            return readChunkedBody(request, pos);
        }

        String contentLength = request.getHeader(HttpConstants.HEADER_CONTENT_LENGTH);
        long length;
        if (contentLength != null)
        {
            try
            {
                length = Long.parseLong(contentLength.trim());
            }
            catch (NumberFormatException e)
            {
                throw new HttpException(400);
            }
            if (length < 0)
                throw new HttpException(400);
            if (length > maxRequestBodySize)
                throw new HttpException(413);
        }
        else if (request.getHeader("Sec-WebSocket-Key1") != null && request.getHeader("Sec-WebSocket-Key2") != null)
        {
            length = DRAFT76_KEY3_LENGTH;
        }
        else
        {
            return pos;
        }
        if (count - pos < length)
            return -1;
        request.setBody(Arrays.copyOfRange(buffer, pos, pos + (int)length));
        return pos + (int)length;
    }

    private int readChunkedBody(HttpRequest request, int pos) throws HttpException
    {
        byte[] body = new byte[0];
        int size = 0;
        while (true)
        {
            int lineEnd = findLineEnd(pos, 400);
            if (lineEnd == -1)
                return -1;
            String sizeLine = text(pos, lineEnd);
            int semicolon = sizeLine.indexOf(';');
            if (semicolon != -1)
                sizeLine = sizeLine.substring(0, semicolon);
            long chunkSize;
            try
            {
                chunkSize = Long.parseLong(sizeLine.trim(), 16);
            }
            catch (NumberFormatException e)
            {
                throw new HttpException(400);
            }
            if (chunkSize < 0)
                throw new HttpException(400);
            if (size + chunkSize > maxRequestBodySize)
                throw new HttpException(413);
            pos = skipLineEnd(lineEnd);
            if (chunkSize == 0)
                break;
            // The chunk data is followed by a line end.
            if (count - pos < chunkSize)
                return -1;
            int dataEnd = pos + (int)chunkSize;
            lineEnd = findLineEnd(dataEnd, 400);
            if (lineEnd == -1)
                return -1;
            if (lineEnd != dataEnd)
                throw new HttpException(400);
            if (size + chunkSize > body.length)
                body = Arrays.copyOf(body, Math.max(size + (int)chunkSize, body.length * 2));
            System.arraycopy(buffer, pos, body, size, (int)chunkSize);
            size += (int)chunkSize;
            pos = skipLineEnd(lineEnd);
        }
        // Trailer headers, up to the empty line, are added to the request.
        while (true)
        {
            int lineEnd = findLineEnd(pos, 400);
            if (lineEnd == -1)
                return -1;
            if (lineEnd == pos)
            {
                pos = skipLineEnd(lineEnd);
                break;
            }
            String line = text(pos, lineEnd);
            int colon = line.indexOf(':');
            if (colon <= 0)
                throw new HttpException(400);
            request.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            pos = skipLineEnd(lineEnd);
        }
        request.setBody(size == body.length ? body : Arrays.copyOf(body, size));
        return pos;
    }

    private void parseRequestLine(String line, HttpRequest request) throws HttpException
    {
        String[] parts = line.trim().split("[ \t]+");
        if (parts.length != 3 || parts[1].length() == 0)
            throw new HttpException(400);
        String version = parts[2];
        if (!version.startsWith("HTTP/"))
            throw new HttpException(400);
        if (!version.equals(HttpConstants.HTTP_1_1) && !version.equals(HttpConstants.HTTP_1_0))
            throw new HttpException(505);
        request.setMethod(parts[0]);
        request.setRequestURI(parts[1]);
        request.setHttpVersion(version);
    }

    /**
     * Finds the end of the line that starts at from: the index of its CR in CRLF, or of a bare LF.
     *
     * @param tooLongStatus The status thrown when the line exceeds the line limit.
     * @return The index, or -1 when the line is not complete yet.
     */
    private int findLineEnd(int from, int tooLongStatus) throws HttpException
    {
        for (int i = from; i < count; i++)
        {
            if (buffer[i] == '\n')
            {
                int end = (i > from && buffer[i - 1] == '\r') ? i - 1 : i;
                if (end - from > maxRequestLineSize)
                    throw new HttpException(tooLongStatus);
                return end;
            }
        }
        if (count - from > maxRequestLineSize)
            throw new HttpException(tooLongStatus);
        return -1;
    }

    private int skipLineEnd(int lineEnd)
    {
        return buffer[lineEnd] == '\r' ? lineEnd + 2 : lineEnd + 1;
    }

    private String text(int from, int to)
    {
        try
        {
            return new String(buffer, from, to - from, ASCII);
        }
        catch (UnsupportedEncodingException e)
        {
            return new String(buffer, from, to - from);
        }
    }
}
