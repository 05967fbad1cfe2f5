/*
 * Tests the WebSocket channels over raw sockets and over the JDK WebSocket client. Most tests open
 * a plain socket to WS_PORT, write an upgrade request, then build masked client frames by hand and
 * parse the unmasked frames the server returns. Flex messages are serialized to AMF 3 by amf().
 * For text frames each AMF byte becomes one character, so textOf() and bytesOf() convert in both
 * directions, and decode() reads an AMF reply back into a message. Pushes come from
 * publishFromServletClient(), which publishes over the HTTP AMF channel to the same "chat"
 * destination a socket has subscribed to. Further tests cover handshake versions, fragments,
 * control frames, disconnects and TLS configuration of SocketServer.
 */
package flex.messaging.endpoints.websocket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import flex.messaging.TestServer;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.SocketServer;
import flex.messaging.util.PasswordDeobfuscator;
import flex.messaging.util.UUIDUtils;

/**
 * Flex messages and pushes over the WebSocket channels, then the rules of the
 * handshakes and frames they rest on.
 */
public class WebSocketTest
{
    /**
     * Every raw-socket handshake goes to this path on WS_PORT; the Hixie-76 test also expects both
     * in the returned location header.
     */
    private static final String WS_PATH = "/ws/amf";
    private static final int WS_PORT = 2081;
    /**
     * Every version 8 and 13 handshake sends this key, and the response is checked against
     * RFC_ACCEPT.
     */
    private static final String RFC_KEY = "dGhlIHNhbXBsZSBub25jZQ==";
    /**
     * The test keystore is read twice: as the trust source for the wss test, and as keystore and
     * truststore in the TLS options test.
     */
    private static final String KEYSTORE = "src/main/webapp/WEB-INF/flex/wss-keystore.p12";
    /**
     * This is the complete accept header line expected in the 101 response to RFC_KEY.
     */
    private static final String RFC_ACCEPT = "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=";

    @BeforeClass
    public static void start() throws Exception
    {
        TestServer.start();
    }

    /** Upgrade with version 13, a subscribe gets its reply frame, a publish is pushed. */
    @Test
    public void messageAndPushOverWebSocket() throws Exception
    {
        // Each test uses fresh sockets. open() sets a 10 second read timeout, so a missing frame
        // ends in a timeout rather than a hang.
        try (Socket socket = open())
        {
            String response = handshake(socket, "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: " + RFC_KEY + "\r\n");
            assertTrue(response, response.startsWith("HTTP/1.1 101"));
            assertTrue(response, response.contains(RFC_ACCEPT));

            // 0x81 is FIN plus the text opcode. The reply is expected the same way, and its
            // payload has to go back through bytesOf before decoding.
            sendFrame(socket, 0x81, textOf(subscribe("ws-amf")));
            Frame reply = readFrame(socket);
            assertEquals(0x81, reply.first);
            assertTrue(decode(bytesOf(reply.payload)) instanceof AcknowledgeMessage);

            String body = "pushed " + UUIDUtils.createUUID();
            // The publish has to follow the subscribe acknowledgement; otherwise the push could go
            // out before this socket is subscribed.
            publishFromServletClient(body);
            Frame push = readFrame(socket);
            assertEquals(0x81, push.first);
            assertEquals(body, ((AsyncMessage)decode(bytesOf(push.payload))).getBody());
        }
    }

    /** The same over TLS with the JDK's WebSocket client trusting the shipped certificate. */
    @Test
    public void messageAndPushOverSecureWebSocket() throws Exception
    {
        // Only the "wss" certificate is copied into an otherwise empty PKCS12 store (load(null,
        // null) creates it), so the client trusts that certificate and no others.
        KeyStore shipped = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE))
        {
            shipped.load(in, "wsskeypass".toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("wss", shipped.getCertificate("wss"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);

        BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        WebSocket.Listener listener = new WebSocket.Listener()
        {
            // A text message may arrive in several parts. The builder collects them until last is
            // true, then queues the whole message and clears itself for the next one.
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
            {
                text.append(data);
                if (last)
                {
                    texts.add(text.toString());
                    text.setLength(0);
                }
                // Each onText call requests one more message. Returning null tells the client the
                // data is no longer needed.
                webSocket.request(1);
                return null;
            }
        };
        HttpClient client = HttpClient.newBuilder().sslContext(sslContext).build();
        WebSocket webSocket = client.newWebSocketBuilder()
            .buildAsync(URI.create("wss://localhost:2443/wss/amf"), listener).get(10, TimeUnit.SECONDS);
        try
        {
            // The AMF bytes travel as an ISO-8859-1 string, one character per byte. The client
            // does the UTF-8 encoding, and the characters that come back go straight to
            // bytesOf(String).
            webSocket.sendText(new String(amf(subscribe("wss-amf")), ISO_8859_1), true).get(10, TimeUnit.SECONDS);
            String reply = texts.poll(10, TimeUnit.SECONDS);
            assertNotNull("no reply over wss", reply);
            assertTrue(decode(bytesOf(reply)) instanceof AcknowledgeMessage);

            String body = "secure " + UUIDUtils.createUUID();
            publishFromServletClient(body);
            String push = texts.poll(10, TimeUnit.SECONDS);
            assertNotNull("no push over wss", push);
            assertEquals(body, ((AsyncMessage)decode(bytesOf(push))).getBody());
        }
        finally
        {
            // Aborting in finally closes the connection even when an assertion fails.
            webSocket.abort();
        }
    }

    /** Version 8 is answered like 13; Hixie-76 (enabled) gets its digest and 0x00..0xFF frames. */
    @Test
    public void version8AndHixie76Handshakes() throws Exception
    {
        try (Socket socket = open())
        {
            // Version 8 uses the same key and gets the same 101 and the same accept header as
            // version 13.
            String response = handshake(socket, "Sec-WebSocket-Version: 8\r\nSec-WebSocket-Key: " + RFC_KEY + "\r\n");
            assertTrue(response, response.startsWith("HTTP/1.1 101"));
            assertTrue(response, response.contains(RFC_ACCEPT));
        }
        try (Socket socket = open())
        {
            OutputStream out = socket.getOutputStream();
            // A Hixie-76 request has two key headers and no version header, followed by eight raw
            // bytes after the blank line. The server answers with a 16-byte digest after its
            // headers.
            out.write(("GET " + WS_PATH + " HTTP/1.1\r\nHost: localhost:" + WS_PORT + "\r\nUpgrade: WebSocket\r\n"
                + "Connection: Upgrade\r\nOrigin: http://localhost\r\n"
                + "Sec-WebSocket-Key1: 4 @1  46546xW%0l 1 5\r\nSec-WebSocket-Key2: 12998 5 Y3 1  .P00\r\n\r\n^n:ds[4U")
                .getBytes(ISO_8859_1));
            // readHead stops at the blank line, so the 16 digest bytes are still unread for the
            // readFully that follows.
            String response = readHead(socket);
            assertTrue(response, response.startsWith("HTTP/1.1 101 WebSocket Protocol Handshake"));
            assertTrue(response, response.contains("Sec-WebSocket-Location: ws://localhost:" + WS_PORT + WS_PATH));
            byte[] digest = new byte[16];
            new DataInputStream(socket.getInputStream()).readFully(digest);
            assertEquals("8jKS'y:G*Co,Wxa-", new String(digest, ISO_8859_1));

            // A Hixie-76 text frame is a 0x00 byte, the UTF-8 text and a closing 0xFF. The reply
            // is read byte by byte until that 0xFF.
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x00);
            frame.write(textOf(subscribe("ws-amf")));
            frame.write(0xFF);
            out.write(frame.toByteArray());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals(0x00, in.readUnsignedByte());
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b = in.readUnsignedByte(); b != 0xFF; b = in.readUnsignedByte())
                reply.write(b);
            assertTrue(decode(bytesOf(reply.toByteArray())) instanceof AcknowledgeMessage);
        }
    }

    /** A DSClient/iOS client exchanges raw AMF in binary frames; a later plain client still in text. */
    @Test
    public void binaryFramesOnlyForIosClients() throws Exception
    {
        try (Socket socket = open())
        {
            // The Client-Implementation header marks this connection as an iOS client. Its frames
            // then use opcode 0x82 and carry raw AMF, with no text conversion either way.
            handshake(socket, "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: " + RFC_KEY
                + "\r\nClient-Implementation: DSClient/iOS\r\n");
            sendFrame(socket, 0x82, amf(subscribe("ws-amf")));
            Frame reply = readFrame(socket);
            assertEquals(0x82, reply.first);
            assertTrue(decode(reply.payload) instanceof AcknowledgeMessage);
        }
        try (Socket socket = open())
        {
            // A second connection without that header must get text frames again, which shows the
            // binary choice is made per connection.
            handshake(socket, "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: " + RFC_KEY + "\r\n");
            sendFrame(socket, 0x81, textOf(subscribe("ws-amf")));
            Frame reply = readFrame(socket);
            assertEquals(0x81, reply.first);
            assertTrue(decode(bytesOf(reply.payload)) instanceof AcknowledgeMessage);
        }
    }

    /** Any other version gets a 400 naming the supported ones. */
    @Test
    public void otherVersionsAreRefusedWith400() throws Exception
    {
        try (Socket socket = open())
        {
            String response = handshake(socket, "Sec-WebSocket-Version: 7\r\nSec-WebSocket-Key: " + RFC_KEY + "\r\n");
            assertTrue(response, response.startsWith("HTTP/1.1 400"));
            // The refusal names versions 0, 8 and 13 as supported.
            assertTrue(response, response.contains("Sec-WebSocket-Version: 0, 8, 13"));
        }
    }

    /**
     * A message in three masked fragments (7-, 16- and 64-bit lengths) with a ping between them:
     * the ping gets its pong, the joined message its reply, a close its close and then the end.
     */
    @Test
    public void fragmentsPingPongAndClose() throws Exception
    {
        try (Socket socket = open())
        {
            handshake(socket, "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: " + RFC_KEY + "\r\n");
            byte[] text = textOf(subscribe("ws-amf"));
            // The message must be longer than 200 bytes so the last fragment (200 to the end) is
            // not empty.
            assertTrue(text.length > 200);
            // The first fragment is text without FIN (0x01). Its 10 bytes fit the 7-bit length. A
            // ping with FIN (0x89) then comes between the fragments.
            sendFrame(socket, 0x01, Arrays.copyOfRange(text, 0, 10));
            sendFrame(socket, 0x89, "p1".getBytes(UTF_8));
            // The continuation without FIN (0x00) holds 190 bytes, so sendFrame writes the marker
            // 126 and then the length as 0x00 0xBE.
            sendFrame(socket, 0x00, Arrays.copyOfRange(text, 10, 200));
            // 0x80 is a final continuation. It uses the 64-bit length form even though a 16-bit
            // length would fit, so that form is tested too.
            sendFrame64(socket, 0x80, Arrays.copyOfRange(text, 200, text.length));

            // The pong has to arrive before the reply, because the message is only complete after
            // the last fragment. It echoes the ping payload "p1".
            Frame pong = readFrame(socket);
            assertEquals(0x8A, pong.first);
            assertEquals("p1", new String(pong.payload, UTF_8));
            Frame reply = readFrame(socket);
            assertEquals(0x81, reply.first);
            assertTrue(decode(bytesOf(reply.payload)) instanceof AcknowledgeMessage);

            // 0x03E8 is status 1000, a normal close. The server must echo it in its own close
            // frame and then end the stream, so read returns -1.
            sendFrame(socket, 0x88, new byte[] {0x03, (byte)0xE8});
            Frame close = readFrame(socket);
            assertEquals(0x88, close.first);
            assertArrayEquals(new byte[] {0x03, (byte)0xE8}, close.payload);
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    /**
     * Closing with a disconnect, as the idle timeout does, sends the client a DISCONNECT command
     * before the socket closes.
     */
    @Test
    public void disconnectIsSentBeforeTheClose() throws Exception
    {
        try (Socket socket = open())
        {
            handshake(socket, "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: " + RFC_KEY + "\r\n");
            CommandMessage ping = subscribe("ws-amf");
            // The operation is changed from subscribe to client ping. The acknowledgement then
            // carries the FlexClient id header used for the lookup below.
            ping.setOperation(CommandMessage.CLIENT_PING_OPERATION);
            sendFrame(socket, 0x81, textOf(ping));
            Message ack = (Message)decode(bytesOf(readFrame(socket).payload));
            // The socket's session is expected to be the client's first session. invalidate(true)
            // closes it with a disconnect, which the test takes as standing in for the idle
            // timeout's close.
            FlexClient flexClient = TestServer.start().getFlexClientManager()
                .getFlexClient((String)ack.getHeader(Message.FLEX_CLIENT_ID_HEADER), false);
            ((NIOWebSocketFlexSession)flexClient.getFlexSessions().get(0)).invalidate(true);

            // A frame carrying a DISCONNECT command must come before the end of stream.
            Object disconnect = decode(bytesOf(readFrame(socket).payload));
            assertEquals(CommandMessage.DISCONNECT_OPERATION, ((CommandMessage)disconnect).getOperation());
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    /**
     * The secure channel's other TLS options as the socket server reads them: an obfuscated password from a file,
     * turned back by the named deobfuscator class; a separate truststore, opened when the listed
     * cipher suites are checked.
     */
    @Test
    public void tlsOptionsAreReadIntoTheContext() throws Exception
    {
        File passwordFile = File.createTempFile("wss-password", ".txt");
        passwordFile.deleteOnExit();
        // Reversed by Reverser, the first line has to give the keystore password, or
        // buildSSLContext would fail. The text after the line break must not become part of the
        // password.
        Files.write(passwordFile.toPath(), "ssapyekssw\nnot read".getBytes(ISO_8859_1));
        ConfigMap properties = new ConfigMap();
        properties.addProperty("keystore-file", KEYSTORE);
        properties.addProperty("keystore-type", "PKCS12");
        properties.addProperty("keystore-password-file", passwordFile.getPath());
        properties.addProperty("keystore-password-obfuscated", "true");
        properties.addProperty("password-deobfuscator", Reverser.class.getName());
        properties.addProperty("truststore-file", KEYSTORE);
        properties.addProperty("truststore-type", "PKCS12");
        properties.addProperty("truststore-password", "wsskeypass");
        properties.addProperty("alias", "wss");
        // Cipher suites are a nested map with one cipher-suite entry. The doc comment says the
        // truststore is opened when this list is checked.
        ConfigMap suites = new ConfigMap();
        suites.addProperty("cipher-suite", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        properties.addProperty("enabled-cipher-suites", suites);
        SocketServer server = new SocketServer();
        server.initialize("tls-options", properties);

        assertNotNull(server.getSSLContextBuilder().buildSSLContext());
        // The same map is changed in place and given to a new SocketServer. A
        // ConfigurationException from initialize shows the truststore password is read and used
        // there.
        properties.put("truststore-password", "wrong");
        try
        {
            new SocketServer().initialize("tls-options", properties);
            fail("the truststore was not read");
        }
        catch (ConfigurationException expected)
        {
            // the separate truststore is opened with its own password
        }
    }

    /** Reverses the configured password. */
    public static class Reverser implements PasswordDeobfuscator
    {
        public char[] deobfuscate(String obfuscated)
        {
            // The password is reversed character by character. The input string is not changed.
            return new StringBuilder(obfuscated).reverse().toString().toCharArray();
        }

        public void destroy(char[] password)
        {
            // The returned array is overwritten with zero characters so the password does not stay
            // in memory after use.
            Arrays.fill(password, '\0');
        }
    }

    /** An unmasked frame from a client is refused: the server drops the connection. */
    @Test
    public void unmaskedFrameClosesTheConnection() throws Exception
    {
        try (Socket socket = open())
        {
            handshake(socket, "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: " + RFC_KEY + "\r\n");
            // 0x02 has the mask bit clear, so this frame carries two unmasked bytes. The server
            // may close the connection or reset it.
            socket.getOutputStream().write(new byte[] {(byte)0x81, 0x02, 'h', 'i'});
            int read;
            try
            {
                read = socket.getInputStream().read();
            }
            catch (IOException reset)
            {
                // A connection reset is counted as end of stream, so both ways of dropping the
                // connection pass the assertion.
                read = -1;
            }
            assertEquals(-1, read);
        }
    }

    // ---- client helpers ----

    private static Socket open() throws IOException
    {
        Socket socket = new Socket("localhost", WS_PORT);
        socket.setSoTimeout(10000);
        return socket;
    }

    private static String handshake(Socket socket, String versionHeaders) throws IOException
    {
        // versionHeaders must end with CRLF. The last CRLF here makes the blank line that ends the
        // request head.
        socket.getOutputStream().write(("GET " + WS_PATH + " HTTP/1.1\r\nHost: localhost:" + WS_PORT + "\r\n"
            + "Upgrade: websocket\r\nConnection: Upgrade\r\n" + versionHeaders + "\r\n").getBytes(ISO_8859_1));
        return readHead(socket);
    }

    /** Reads a response up to the blank line after its headers. */
    private static String readHead(Socket socket) throws IOException
    {
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        // Reading one byte at a time never takes bytes past the blank line, so frames or the Hixie
        // digest stay in the stream. Each byte becomes one char, as in ISO-8859-1. At end of
        // stream, whatever has been read so far is returned.
        while (!head.toString().endsWith("\r\n\r\n"))
        {
            int b = in.read();
            if (b == -1)
                break;
            head.append((char)b);
        }
        return head.toString();
    }

    /** Sends one masked frame with a 7- or 16-bit length. */
    private static void sendFrame(Socket socket, int first, byte[] payload) throws IOException
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(first);
        // Below 126 the length goes in the second byte with the mask bit 0x80 set. From 126 on,
        // the marker 126 is followed by two length bytes, high byte first. Payloads of 65536 bytes
        // or more are not covered.
        if (payload.length < 126)
            frame.write(0x80 | payload.length);
        else
        {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        }
        writeMasked(socket, frame, payload);
    }

    /** Sends one masked frame with a 64-bit length. */
    private static void sendFrame64(Socket socket, int first, byte[] payload) throws IOException
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(first);
        frame.write(0x80 | 127);
        // After the marker 127 the length is written as eight big-endian bytes.
        frame.write(ByteBuffer.allocate(8).putLong(payload.length).array());
        writeMasked(socket, frame, payload);
    }

    private static void writeMasked(Socket socket, ByteArrayOutputStream frame, byte[] payload) throws IOException
    {
        // A fixed mask is enough because the server only needs some mask to undo. Byte i is XORed
        // with mask[i & 3]; byte 5, for example, uses 0x34.
        byte[] mask = {0x12, 0x34, 0x56, 0x78};
        frame.write(mask);
        for (int i = 0; i < payload.length; i++)
            frame.write(payload[i] ^ mask[i & 3]);
        socket.getOutputStream().write(frame.toByteArray());
        socket.getOutputStream().flush();
    }

    /**
     * A frame holds the first header byte as read, with FIN and opcode together, plus the payload.
     */
    private static final class Frame
    {
        int first;
        byte[] payload;
    }

    /** Reads one unmasked server frame. */
    private static Frame readFrame(Socket socket) throws IOException
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Frame frame = new Frame();
        frame.first = in.readUnsignedByte();
        int second = in.readUnsignedByte();
        // Server frames must not be masked, so the mask bit in the second byte has to be clear.
        assertEquals("server frames are unmasked", 0, second & 0x80);
        long length = second & 0x7F;
        // 126 means a 16-bit length follows and 127 a 64-bit one. Smaller values are the payload
        // length itself.
        if (length == 126)
            length = in.readUnsignedShort();
        else if (length == 127)
            length = in.readLong();
        frame.payload = new byte[(int)length];
        in.readFully(frame.payload);
        return frame;
    }

    // ---- AMF helpers ----

    private static CommandMessage subscribe(String channel)
    {
        CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
        subscribe.setDestination("chat");
        subscribe.setClientId(UUIDUtils.createUUID());
        subscribe.setMessageId(UUIDUtils.createUUID());
        // The ENDPOINT_HEADER value names the channel the message is sent on; callers pass ws-amf
        // or wss-amf.
        subscribe.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
        subscribe.setHeader(Message.ENDPOINT_HEADER, channel);
        return subscribe;
    }

    private static void publishFromServletClient(String body) throws Exception
    {
        AMFConnection connection = new AMFConnection();
        try
        {
            connection.connect(TestServer.AMF_URL);
            AsyncMessage publish = new AsyncMessage();
            publish.setDestination("chat");
            publish.setClientId(UUIDUtils.createUUID());
            publish.setMessageId(UUIDUtils.createUUID());
            publish.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
            // This publish goes through the HTTP AMF channel "my-amf" to the "chat" destination.
            // That destination is the one the WebSocket clients subscribe to, so its body is
            // pushed to them.
            publish.setHeader(Message.ENDPOINT_HEADER, "my-amf");
            publish.setBody(body);
            assertTrue(connection.call(null, publish) instanceof AcknowledgeMessage);
        }
        finally
        {
            connection.close();
        }
    }

    private static byte[] amf(Message message) throws IOException
    {
        // The request is AMF version 3 with one body whose response URI is "/1". Its only argument
        // is the message.
        ActionMessage request = new ActionMessage(3);
        request.addBody(new MessageBody("null", "/1", new Object[] {message}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AmfMessageSerializer serializer = new AmfMessageSerializer();
        serializer.initialize(SerializationContext.getSerializationContext(), out, null);
        serializer.writeMessage(request);
        return out.toByteArray();
    }

    /** The text-frame payload of a message: one character per AMF byte, in UTF-8. */
    private static byte[] textOf(Message message) throws IOException
    {
        // Bytes 0x00 to 0x7F stay one byte each, and higher bytes become two. For example, 0xE8
        // becomes U+00E8, which is C3 A8 in UTF-8.
        return new String(amf(message), ISO_8859_1).getBytes(UTF_8);
    }

    /** Back from text to AMF bytes: each character stands for the byte of its low 8 bits. */
    private static byte[] bytesOf(byte[] utf8)
    {
        return bytesOf(new String(utf8, UTF_8));
    }

    private static byte[] bytesOf(String text)
    {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)text.charAt(i);
        return bytes;
    }

    private static Object decode(byte[] amf) throws Exception
    {
        ActionMessage response = new ActionMessage();
        AmfMessageDeserializer deserializer = new AmfMessageDeserializer();
        deserializer.initialize(SerializationContext.getSerializationContext(), new ByteArrayInputStream(amf), null);
        deserializer.readMessage(response, new ActionContext());
        // Only body 0 is read, because every request built here has exactly one body.
        return response.getBody(0).getData();
    }
}
