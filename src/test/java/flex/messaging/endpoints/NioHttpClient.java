/*
 * Speaks raw HTTP/1.1 to the NIO endpoints on port 2080. send opens one socket per batch; write
 * puts the POST head and body on it, and encode wraps the messages in a version 3 ActionMessage
 * with the AMF or AMFX serializer. read parses the head, reads exactly Content-Length bytes and
 * decodes a 200 body. The cookie and flexClientId fields are state shared across calls: read
 * overwrites them from each reply, and write and encode put them on the next request of the same
 * instance. The static readers also parse streaming replies, where each message is an inner chunk
 * inside an HTTP chunk and a single zero byte is a heartbeat.
 */
package flex.messaging.endpoints;

import flex.messaging.io.MessageDeserializer;
import flex.messaging.io.MessageSerializer;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.amfx.AmfxMessageDeserializer;
import flex.messaging.io.amfx.AmfxMessageSerializer;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test client of the NIO HTTP endpoints on the shared socket server: raw HTTP/1.1 over a socket,
 * bodies built and read with BlazeDS's AMF or AMFX serializers. It keeps the session cookie and
 * the FlexClient id it was given, like a Flex channel does.
 */
public final class NioHttpClient
{
    public static final int PORT = 2080;

    /**
     * Picks both the serializer pair and the Content-Type used by send: true means AMFX with
     * application/xml, false means AMF with application/x-amf.
     */
    public final boolean amfx;
    /**
     * Holds only the name=value part of the last Set-Cookie received and is sent back as a Cookie
     * header; it is null until a reply sets one.
     */
    public String cookie;
    /**
     * Goes into the FlexClient id header of every encoded message that has none, and is replaced
     * by the id found in any decoded reply message.
     */
    public String flexClientId = "nil";

    public NioHttpClient(boolean amfx)
    {
        this.amfx = amfx;
    }

    /** A parsed HTTP response. */
    public static final class Response
    {
        public int status;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body;
        public ActionMessage message;

        /**
         * Returns the data of the i-th body of the decoded reply; message is set only for a 200
         * reply with a non-empty body.
         */
        public Object data(int i)
        {
            return message.getBody(i).getData();
        }
    }

    /**
     * Gives each command a new UUID as its message id; the pings and polls in these tests pass a
     * null destination.
     */
    public static CommandMessage command(int operation, String destination)
    {
        CommandMessage command = new CommandMessage(operation);
        command.setDestination(destination);
        command.setMessageId(UUIDUtils.createUUID());
        return command;
    }

    /**
     * Uses a new UUID for both the client id and the message id on every call.
     */
    public static AsyncMessage publish(String destination, Object body)
    {
        AsyncMessage message = new AsyncMessage();
        message.setDestination(destination);
        message.setClientId(UUIDUtils.createUUID());
        message.setMessageId(UUIDUtils.createUUID());
        message.setBody(body);
        return message;
    }

    /** Sends the messages as one batch over a new connection and returns the reply. */
    public Response send(String path, Message... messages) throws Exception
    {
        // A new socket per batch; try-with-resources closes it once the reply is read, so each
        // exchange is one request on its own connection.
        try (Socket socket = open())
        {
            write(socket, path, amfx ? "application/xml" : "application/x-amf", encode(messages));
            // read also takes the cookie and the FlexClient id from the reply, and the next send
            // reuses them.
            return read(socket.getInputStream());
        }
    }

    /** Pings the endpoint, keeping the session cookie and FlexClient id of the reply. */
    public Response ping(String path) throws Exception
    {
        return send(path, command(CommandMessage.CLIENT_PING_OPERATION, null));
    }

    public Socket open() throws IOException
    {
        Socket socket = new Socket("localhost", PORT);
        // The 15 s read timeout makes a silent server fail the test with SocketTimeoutException
        // instead of hanging it.
        socket.setSoTimeout(15000);
        return socket;
    }

    /** Writes a POST request, adding the session cookie when there is one. */
    public void write(Socket socket, String path, String contentType, byte[] body) throws IOException
    {
        // Content-Length is always sent, even for an empty body, because it is the only framing of
        // the body. A null contentType leaves the Content-Type header out.
        StringBuilder head = new StringBuilder("POST ").append(path).append(" HTTP/1.1\r\n")
            .append("Host: localhost:").append(PORT).append("\r\n")
            .append("User-Agent: NioHttpClient\r\n")
            .append("Content-Length: ").append(body.length).append("\r\n");
        if (contentType != null)
            head.append("Content-Type: ").append(contentType).append("\r\n");
        if (cookie != null)
            head.append("Cookie: ").append(cookie).append("\r\n");
        OutputStream out = socket.getOutputStream();
        // The blank line ends the head. The head is written as ASCII, and the body bytes follow
        // unchanged.
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    public byte[] encode(Message... messages) throws IOException
    {
        // Version 3 envelope. The bodies get the response URIs /1, /2 and so on in message order,
        // with a null target URI.
        ActionMessage request = new ActionMessage(3);
        for (int i = 0; i < messages.length; i++)
        {
            // An id the caller already set is kept. Only a missing id gets flexClientId, which
            // starts as nil.
            if (messages[i].getHeader(Message.FLEX_CLIENT_ID_HEADER) == null)
                messages[i].setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            request.addBody(new MessageBody(null, "/" + (i + 1), new Object[] {messages[i]}));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MessageSerializer serializer = amfx ? new AmfxMessageSerializer() : new AmfMessageSerializer();
        serializer.initialize(SerializationContext.getSerializationContext(), bytes, null);
        serializer.writeMessage(request);
        return bytes.toByteArray();
    }

    /** Reads a response with a Content-Length body and decodes it when it has one. */
    public Response read(InputStream in) throws Exception
    {
        Response response = readHead(in);
        String length = response.headers.get("content-length");
        // Without a Content-Length header the body is taken as empty and nothing more is read.
        response.body = readFully(in, length == null ? 0 : Integer.parseInt(length));
        String setCookie = response.headers.get("set-cookie");
        if (setCookie != null)
            cookie = setCookie.substring(0, setCookie.indexOf(';') == -1 ? setCookie.length() : setCookie.indexOf(';'));
        // Error statuses and empty bodies are not decoded, so message stays null for them.
        if (response.status == 200 && response.body.length > 0)
        {
            response.message = new ActionMessage();
            MessageDeserializer deserializer = amfx ? new AmfxMessageDeserializer() : new AmfMessageDeserializer();
            deserializer.initialize(SerializationContext.getSerializationContext(), new ByteArrayInputStream(response.body), null);
            deserializer.readMessage(response.message, new ActionContext());
            // When several bodies carry the FlexClient id header, the last one wins.
            for (Object body : response.message.getBodies())
            {
                Object data = ((MessageBody)body).getData();
                if (data instanceof Message && ((Message)data).getHeader(Message.FLEX_CLIENT_ID_HEADER) != null)
                    flexClientId = (String)((Message)data).getHeader(Message.FLEX_CLIENT_ID_HEADER);
            }
        }
        return response;
    }

    public static Response readHead(InputStream in) throws IOException
    {
        Response response = new Response();
        String status = readLine(in);
        // The status is the second space-separated token, e.g. 200 from HTTP/1.1 200 OK.
        response.status = Integer.parseInt(status.split(" ")[1]);
        // The headers end at the empty line. Names are lower-cased, so lookups must use lower
        // case, and a repeated header keeps only its last value.
        for (String line = readLine(in); line.length() > 0; line = readLine(in))
        {
            int colon = line.indexOf(':');
            response.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return response;
    }

    /**
     * Reads one message of a streaming response: an HTTP chunk whose data is an inner chunk
     * (hex length, CRLF, data, CRLF). Returns null at the end of the stream.
     */
    public static byte[] readStreamChunk(InputStream in) throws IOException
    {
        // The outer size is the HTTP chunk size in hex; a zero-size chunk ends the stream.
        int outer = Integer.parseInt(readLine(in), 16);
        if (outer == 0)
            return null;
        byte[] chunk = readFully(in, outer);
        // Consumes the CRLF that ends the HTTP chunk data.
        readLine(in);
        int lineEnd = 0;
        // Finds the CR of the inner length line. For a chunk of 5\r\nhello\r\n, inner is 5 and the
        // data starts at lineEnd + 2 = 3.
        while (chunk[lineEnd] != '\r')
            lineEnd++;
        int inner = Integer.parseInt(new String(chunk, 0, lineEnd, StandardCharsets.US_ASCII), 16);
        byte[] data = new byte[inner];
        System.arraycopy(chunk, lineEnd + 2, data, 0, inner);
        return data;
    }

    /** Reads the next streamed message that is not a heartbeat, decoding AMF 3 or returning AMFX text. */
    public static Object readStreamedMessage(InputStream in, boolean amfx) throws Exception
    {
        byte[] data;
        // Skips heartbeats, which are one zero byte of data.
        do
        {
            data = readStreamChunk(in);
            if (data == null)
                return null;
        }
        while (data.length == 1 && data[0] == 0);
        // AMFX data comes back as UTF-8 text. AMF data is read as one AMF 3 value.
        if (amfx)
            return new String(data, StandardCharsets.UTF_8);
        Amf3Input input = new Amf3Input(SerializationContext.getSerializationContext());
        input.setInputStream(new ByteArrayInputStream(data));
        return input.readObject();
    }

    static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to LF and drops every CR, so both CRLF and a bare LF end a line.
        // Each byte becomes the char with the same code.
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            // A close before the LF throws EOFException naming the partial line;
            // NIOHTTPEndpointTest treats that as a refusal.
            if (c == -1)
                throw new EOFException("connection closed after '" + line + "'");
            if (c != '\r')
                line.append((char)c);
        }
        return line.toString();
    }

    static byte[] readFully(InputStream in, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        // InputStream.read may return fewer bytes than asked, hence the loop. A length of 0
        // returns an empty array without reading.
        for (int read = 0; read < length;)
        {
            int n = in.read(bytes, read, length - read);
            if (n == -1)
                throw new EOFException();
            read += n;
        }
        return bytes;
    }
}
