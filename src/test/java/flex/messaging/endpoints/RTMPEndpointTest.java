/*
 * Exercises the RTMP endpoint on port 2037 over a direct socket and through RTMPT HTTP tunnelling,
 * using the nested RtmpClient. RtmpClient does the handshake, builds outgoing chunks with the
 * static chunk and amf helpers, and joins incoming chunks per chunk stream. A client must complete
 * handshake before connect, and connect before call or subscribe. readCommand returns only command
 * messages and stores all others in the client's controls list, where awaitControl looks for them
 * later. The tests cover connect, subscribe and push, session reuse after logout, flow control,
 * the limit on announced message size, and the command value encoding.
 */
package flex.messaging.endpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.messaging.MessageBroker;
import flex.messaging.TestServer;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf0Input;
import flex.messaging.io.amf.Amf0Output;
import flex.messaging.io.tcchunk.TCJavaSerializer;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RTMP channel and RTMPT tunnelling through the started web app on port 2037, with a
 * small RTMP client of its own over a raw socket or over HTTP POSTs, then the chunk-layer rules.
 */
public class RTMPEndpointTest
{
    private static final int PORT = 2037;

    @BeforeClass
    public static void start() throws Exception
    {
        TestServer.start();
    }

    /** Handshake, connect, subscribe as an AMF3 command, a push from another client, close. */
    @Test
    public void rtmpChannelConnectsSubscribesReceivesAndCloses() throws Exception
    {
        RtmpClient subscriber = RtmpClient.direct();
        // A plain handshake, then a connect with needsConfig true so the result carries the server
        // configuration.
        subscriber.handshake(false);
        Map<?, ?> info = subscriber.connect(true);
        assertEquals("NetConnection.Connect.Success", info.get("code"));
        // The 3 in the result matches the objectEncoding 3.0 that connect sends.
        assertEquals(3.0, info.get("objectEncoding"));
        // The session id that a later connect can name to find this session again.
        assertNotNull(info.get("DSrtmpId"));
        // The server configuration makes the reply longer than one chunk of the 1024 bytes the
        // server announced with Set Chunk Size.
        assertNotNull(info.get("serverConfig"));
        // readMessage applies Set Chunk Size as soon as that message is complete, so 1024 here
        // shows that the long reply was joined at the announced size.
        assertEquals(1024, subscriber.inChunkSize);

        // The id in the connect result is the FlexClient id; it becomes the DSId header of the
        // subscribe.
        subscribeAndReceive(subscriber, (String)info.get("id"));

        // An AMF0 close command with transaction id 0 and a null command object, sent on chunk
        // stream 3.
        subscriber.send(3, 0x14, amf(false, "close", 0.0, null));
        assertTrue(subscriber.closedByServer());
    }

    /** The same exchange over RTMPT, then the tunnel is gone after the close command. */
    @Test
    public void rtmptTunnelCarriesTheSameExchange() throws Exception
    {
        // tunnel() posts to /open/1 and keeps the returned id; every later write and read goes
        // through send and idle POSTs.
        RtmpClient subscriber = RtmpClient.tunnel();
        subscriber.handshake(false);
        Map<?, ?> info = subscriber.connect(false);
        assertEquals("NetConnection.Connect.Success", info.get("code"));

        subscribeAndReceive(subscriber, (String)info.get("id"));

        subscriber.send(3, 0x14, amf(false, "close", 0.0, null));
        // After the close command the server no longer knows the tunnel id, so an idle poll is
        // answered with 404.
        assertEquals(404, subscriber.post("idle", new byte[1]).status);
        // Other requests on the port go to the NIO HTTP handling, which knows no such path.
        assertEquals(404, subscriber.post("fcs", new byte[1]).status);
    }

    private static void subscribeAndReceive(RtmpClient subscriber, String flexClientId) throws Exception
    {
        subscribe(subscriber, flexClientId);
        publishAndReceive(subscriber);
    }

    private static void subscribe(RtmpClient subscriber, String flexClientId) throws Exception
    {
        CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
        subscribe.setDestination("chat");
        subscribe.setMessageId(UUIDUtils.createUUID());
        // DSId ties the subscribe to the FlexClient that connect created.
        subscribe.setHeader("DSId", flexClientId);
        Object ack = subscriber.call(subscribe);
        // The second check rules out error replies, which also pass the AcknowledgeMessage check;
        // the message text shows the reply if the assertion fails.
        assertTrue(String.valueOf(ack), ack instanceof AcknowledgeMessage && !(ack instanceof ErrorMessage));
    }

    /** Another client publishes to chat; the push arrives on the receiver's connection. */
    private static void publishAndReceive(RtmpClient receiver) throws Exception
    {
        // A separate direct connection with its own FlexClient, so the push has to cross
        // connections.
        RtmpClient publisher = RtmpClient.direct();
        publisher.handshake(false);
        Map<?, ?> publisherInfo = publisher.connect(false);
        AsyncMessage publish = new AsyncMessage();
        publish.setDestination("chat");
        publish.setMessageId(UUIDUtils.createUUID());
        publish.setHeader("DSId", publisherInfo.get("id"));
        publish.setBody("hello");
        Object published = publisher.call(publish);
        assertTrue(String.valueOf(published), published instanceof AcknowledgeMessage && !(published instanceof ErrorMessage));
        publisher.close();

        // A push is a command named receive; index 3 is its argument, after the name, the
        // transaction id and the command object.
        List<Object> pushed = receiver.readCommand();
        assertEquals("receive", pushed.get(0));
        assertEquals("hello", ((Message)pushed.get(3)).getBody());
    }

    /**
     * Chunk rules: a handshake and a connect dribbled in small writes, chunked at a client chunk
     * size of 30 with a ping interleaved on the control chunk stream, are joined into whole
     * messages; the ping is answered; after Window Acknowledgement Size the server acknowledges.
     */
    @Test
    public void chunksAreJoinedAcrossReadsAndChunkSizes() throws Exception
    {
        RtmpClient client = RtmpClient.direct();
        // The handshake bytes go out in 500-byte pieces.
        client.handshake(true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Set Chunk Size (type 1) of 30 on control chunk stream 2. This message and the next one
        // each fit in a single chunk.
        bytes.write(chunk(2, 1, ByteBuffer.allocate(4).putInt(30).array(), 128));
        // Window Acknowledgement Size (type 5) of 200, so the server must acknowledge after
        // receiving 200 bytes.
        bytes.write(chunk(2, 5, ByteBuffer.allocate(4).putInt(200).array(), 128));
        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("app", "");
        cmd.put("tcUrl", "rtmp://localhost:" + PORT);
        cmd.put("flashVer", "LNX 11,2,202,235");
        byte[] payload = amf(false, "connect", 1.0, cmd, Boolean.FALSE, null);
        // More than 60 payload bytes at 30 per chunk means at least three chunks, so the split
        // below lands between two chunks of one message.
        assertTrue(payload.length > 60);
        byte[] connect = chunk(3, 0x14, payload, 30);
        // 42 bytes are the 12-byte type 0 header plus the first 30 payload bytes, which is exactly
        // one chunk.
        bytes.write(connect, 0, 42);
        // User Control (type 4) event 6 with timestamp 0x1234, sent on another chunk stream
        // between two chunks of the connect.
        bytes.write(chunk(2, 4, new byte[] {0, 6, 0, 0, 0x12, 0x34}, 128));
        bytes.write(connect, 42, connect.length - 42);
        // Seven-byte writes split headers and chunks across separate reads on the server.
        client.dribble(bytes.toByteArray(), 7);

        List<Object> result = client.readCommand();
        assertEquals("_result", result.get(0));
        assertEquals(1.0, result.get(1));
        assertEquals("NetConnection.Connect.Success", ((Map<?, ?>)result.get(3)).get("code"));
        // Event 7 with the same timestamp answers the ping. readCommand may already have stored
        // it, or awaitControl reads it now.
        assertTrue(client.awaitControl(4, new byte[] {0, 7, 0, 0, 0x12, 0x34}));
        // More than 200 bytes were sent, so an Acknowledgement follows.
        assertTrue(client.awaitControl(3, null));
        client.close();
    }

    /**
     * Connect credentials log in through the login command; after a logout the RTMPT connection's
     * replacement session keeps its id, so a reconnect by DSrtmpId still finds it. A late close of
     * the first connection leaves the session to the second, and pushes arrive there.
     */
    @Test
    public void connectWithCredentialsLogsInAndLogoutKeepsTheRtmpId() throws Exception
    {
        // start gives the broker, used here to reach the endpoint's RTMP sessions.
        MessageBroker broker = TestServer.start();
        RtmpClient client = RtmpClient.tunnel();
        client.handshake(false);
        // The credentials are base64 text of a user name and password joined by a colon.
        String creds = Base64.getEncoder().encodeToString("sampleuser:samplepass".getBytes("UTF-8"));
        // The arguments after the command object are needsConfig false, nil for a new FlexClient,
        // and then the credentials.
        Map<?, ?> info = client.connect(false, "nil", creds);
        String rtmpId = (String)info.get("DSrtmpId");
        RTMPEndpoint endpoint = (RTMPEndpoint)broker.getEndpoint("my-rtmp");
        // The session found by DSrtmpId has the logged-in user as its principal.
        assertEquals("sampleuser", endpoint.getRTMPFlexSession(rtmpId).getUserPrincipal().getName());

        CommandMessage logout = new CommandMessage(CommandMessage.LOGOUT_OPERATION);
        logout.setMessageId(UUIDUtils.createUUID());
        assertTrue(client.call(logout) instanceof AcknowledgeMessage);
        // A subscribe after logout shows that the connection still works with the replacement
        // session.
        subscribe(client, (String)info.get("id"));
        CommandMessage reconnect = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
        // The ping carries the DSrtmpId header. As the last connect argument it makes connect send
        // an AMF3 command.
        reconnect.setHeader("DSrtmpId", rtmpId);
        RtmpClient second = RtmpClient.direct();
        second.handshake(false);
        // The second, direct connection reports the same DSrtmpId, so the server found the session
        // by that id.
        assertEquals(rtmpId, second.connect(false, "nil", null, reconnect).get("DSrtmpId"));
        // The close is posted directly and its reply is ignored; the push below must still reach
        // the second connection.
        client.post("close", new byte[1]);
        publishAndReceive(second);
        second.close();
    }

    /**
     * Set Peer Bandwidth is answered with Window Acknowledgement Size, and once that many bytes
     * are unacknowledged a reply waits until the client acknowledges them.
     */
    @Test
    public void outputWaitsForAcknowledgementOfThePeerBandwidth() throws Exception
    {
        RtmpClient client = RtmpClient.direct();
        client.handshake(false);
        client.connect(false);
        // Set Peer Bandwidth (type 6) with a window of 1 byte and limit type 0.
        client.send(2, 6, new byte[] {0, 0, 0, 1, 0});
        // The server answers with Window Acknowledgement Size equal to that window, 1.
        assertTrue(client.awaitControl(5, new byte[] {0, 0, 0, 1}));

        CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
        ping.setMessageId(UUIDUtils.createUUID());
        // An AMF3 command with transaction id 2 whose argument is the ping. Its reply would go
        // beyond the 1-byte window.
        client.send(3, 0x11, amf(true, null, 2.0, null, ping));
        // A short timeout turns the expected wait into a SocketTimeoutException within half a
        // second.
        client.socket.setSoTimeout(500);
        try
        {
            client.readCommand();
            fail("a reply was sent beyond the peer bandwidth");
        }
        catch (SocketTimeoutException expected)
        {
            // The reply waits for the acknowledgement.
        }
        client.socket.setSoTimeout(10000);
        // Acknowledgement (type 3). Its sequence number is the count of bytes read since the
        // handshake, which covers all server output so far.
        client.send(2, 3, ByteBuffer.allocate(4).putInt((int)client.received).array());
        List<Object> reply = client.readCommand();
        // The reply carries transaction id 2 from the command.
        assertEquals(2.0, reply.get(1));
        assertTrue(reply.get(3) instanceof AcknowledgeMessage);
        client.close();
    }

    /**
     * A message header announcing 10 MB closes the connection without waiting for the body; one
     * byte less is waited for.
     */
    @Test
    public void messageOfTenMegabytesClosesTheConnection() throws Exception
    {
        RtmpClient below = RtmpClient.direct();
        below.handshake(false);
        // Type 0 header on chunk stream 3 announcing 0x9FFFFF = 10485759 bytes, one less than 10 x
        // 1024 x 1024, of type 0x14, followed by one body byte.
        below.write(new byte[] {3, 0, 0, 0, (byte)0x9F, (byte)0xFF, (byte)0xFF, 0x14, 0, 0, 0, 0, 2});
        below.socket.setSoTimeout(500);
        // closedByServer returns false when the 500 ms timeout passes with the socket still open,
        // so the server accepts this size and waits for the body.
        assertFalse(below.closedByServer());
        below.close();

        RtmpClient client = RtmpClient.direct();
        client.handshake(false);
        // A length of 0xA00000 = 10485760, exactly 10 MB; the server closes the connection without
        // waiting for the body.
        client.write(new byte[] {3, 0, 0, 0, (byte)0xA0, 0, 0, 0x14, 0, 0, 0, 0, 2});
        assertTrue(client.closedByServer());
    }

    /**
     * The command values' own encoding reads back as written: a map inside an array and then by
     * reference, a map that holds itself, and a string of more than 65535 bytes.
     */
    @Test
    public void commandValuesReadBackAsWritten()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        // The map holds itself, so encoding it must write a back-reference instead of recursing.
        map.put("self", map);
        // 70000 ASCII characters make a 70000-byte string, longer than the 65535 that a 16-bit
        // length can hold.
        char[] text = new char[70000];
        Arrays.fill(text, 'a');
        TCJavaSerializer out = new TCJavaSerializer();
        // The same map is encoded a second time below, so that second encoding is expected to read
        // back as a reference to the first.
        out.encodeVar(new Object[] {map}, false);
        out.encodeVar(map, false);
        out.encodeVar(new String(text), false);

        // The buffer is cut to the written position before decoding.
        TCJavaSerializer in = new TCJavaSerializer(Arrays.copyOf(out.getBuf(), out.getPos()), out.getPos());
        Map<?, ?> first = (Map<?, ?>)((Object[])in.decodeVar(false))[0];
        // Identity comparisons, not equals, check that the references rebuild the same instance.
        assertTrue(first.get("self") == first);
        assertTrue(in.decodeVar(false) == first);
        assertTrue(new String(text).equals(in.decodeVar(false)));
    }

    // ----------------------------------------------------------------------------------------
    // A minimal RTMP client
    // ----------------------------------------------------------------------------------------

    /** A serialization context that may create the message and configuration classes. */
    static SerializationContext context()
    {
        // A new context on each call. Its validator allows class names under flex.messaging, so
        // AMF reads can create the message and configuration types.
        SerializationContext context = new SerializationContext();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        validator.addAllowClassPattern("flex\\.messaging\\..*");
        context.setDeserializationValidator(validator);
        return context;
    }

    /**
     * Writes the values one after another as AMF0. With amf3, a leading zero byte is written and
     * avmPlus switches objects to AMF3, which is the body layout of an AMF3 command (type 0x11).
     */
    static byte[] amf(boolean amf3, Object... values) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (amf3)
            bytes.write(0);
        Amf0Output out = new Amf0Output(context());
        out.setAvmPlus(amf3);
        out.setOutputStream(bytes);
        for (Object value : values)
            out.writeObject(value);
        out.flush();
        return bytes.toByteArray();
    }

    /** One type 0 chunk and type 3 chunks at the given size, message stream 0. */
    static byte[] chunk(int csid, int type, byte[] payload, int size)
    {
        // The basic header is one byte, so csid must be between 2 and 63. The 11-byte type 0
        // header holds timestamp 0, the 3-byte payload length, the type and message stream 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(csid);
        out.write(new byte[] {0, 0, 0, (byte)(payload.length >> 16), (byte)(payload.length >> 8),
                (byte)payload.length, (byte)type, 0, 0, 0, 0}, 0, 11);
        // For example, 70 bytes at size 30 give 30 bytes, a 0xC0|csid byte, 30 bytes, another such
        // byte, then 10 bytes. An empty payload gives just the header.
        for (int offset = 0; ; )
        {
            int n = Math.min(size, payload.length - offset);
            out.write(payload, offset, n);
            offset += n;
            if (offset >= payload.length)
                return out.toByteArray();
            out.write(0xC0 | csid);
        }
    }

    /**
     * Status and body of one RTMPT POST; body stays null unless the status is 200.
     */
    static class Reply
    {
        int status;
        byte[] body;
    }

    /**
     * One RTMP connection over either a direct socket or an RTMPT tunnel. write and in hide which
     * one is used, so the handshake and chunk code is shared.
     */
    static class RtmpClient
    {
        private Socket socket;
        /**
         * Set once the RTMPT open POST answers; it stays null for direct clients.
         */
        private String tunnelId;
        /**
         * Counter used in RTMPT paths, incremented before each POST after open, so the first one
         * is 1.
         */
        private int requests;
        /**
         * Bytes from tunnel replies not yet read; tunnelPosition is the read index into them.
         */
        private byte[] tunnelBytes = new byte[0];
        private int tunnelPosition;
        private DataInputStream in;
        /** Bytes read after the handshake, the sequence number of an Acknowledgement. */
        long received;
        /**
         * Per chunk stream: message length, message type, and 1 if the last header had an extended
         * timestamp. These are kept so later chunks with shorter headers can reuse them.
         */
        private final Map<Integer, int[]> headers = new HashMap<Integer, int[]>();
        /**
         * Messages still being joined, per chunk stream, until they reach their length.
         */
        private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<Integer, ByteArrayOutputStream>();
        /**
         * Non-command messages, each stored as a type byte followed by the payload, for
         * awaitControl.
         */
        private final List<byte[]> controls = new ArrayList<byte[]>();
        /**
         * The chunk size used for incoming chunks: 128 until a Set Chunk Size message arrives.
         */
        int inChunkSize = 128;
        /**
         * The last transaction id used. connect uses 1, so the first id from call is 2.
         */
        private double trx = 1;

        static RtmpClient direct() throws IOException
        {
            final RtmpClient client = new RtmpClient();
            client.socket = new Socket("localhost", PORT);
            // A 10 s read timeout makes a silent server fail the test instead of hanging it.
            client.socket.setSoTimeout(10000);
            // Counts every byte read, which becomes the Acknowledgement sequence number; the -1 at
            // end of stream adds nothing.
            client.in = new DataInputStream(new FilterInputStream(client.socket.getInputStream())
            {
                public int read() throws IOException
                {
                    int b = super.read();
                    client.received += b < 0 ? 0 : 1;
                    return b;
                }

                public int read(byte[] b, int off, int len) throws IOException
                {
                    int n = super.read(b, off, len);
                    client.received += Math.max(n, 0);
                    return n;
                }
            });
            return client;
        }

        static RtmpClient tunnel() throws IOException
        {
            final RtmpClient client = new RtmpClient();
            // Opening sends a one-byte body; the answer is the tunnel id followed by a newline.
            Reply open = client.post("open", new byte[1]);
            assertEquals(200, open.status);
            String body = new String(open.body, "US-ASCII");
            assertTrue(body, body.endsWith("\n"));
            client.tunnelId = body.trim();
            client.in = new DataInputStream(new InputStream()
            {
                public int read() throws IOException
                {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                public int read(byte[] b, int off, int len) throws IOException
                {
                    // With nothing buffered, polls with idle every 20 ms for up to 10 s. A non-200
                    // idle reply means the tunnel is gone and reads as end of stream.
                    long deadline = System.currentTimeMillis() + 10000;
                    while (client.tunnelPosition >= client.tunnelBytes.length)
                    {
                        if (System.currentTimeMillis() > deadline)
                            throw new SocketTimeoutException("no RTMPT data");
                        Reply idle = client.post("idle", new byte[1]);
                        if (idle.status != 200)
                            return -1;
                        client.feed(idle.body);
                        sleep(20);
                    }
                    // Serves at most what is buffered, so a read may return fewer bytes than
                    // asked.
                    int n = Math.min(len, client.tunnelBytes.length - client.tunnelPosition);
                    System.arraycopy(client.tunnelBytes, client.tunnelPosition, b, off, n);
                    client.tunnelPosition += n;
                    return n;
                }
            });
            return client;
        }

        Reply post(String command, byte[] body) throws IOException
        {
            // Before open there is no id, so the first POST goes to /open/1. An fcs command always
            // goes to /fcs/ident2. Everything else goes to /command/id/n.
            String path = tunnelId == null ? "/open/1" : command.equals("fcs") ? "/fcs/ident2"
                    : "/" + command + "/" + tunnelId + "/" + (++requests);
            HttpURLConnection http = (HttpURLConnection)new URL("http://localhost:" + PORT + path).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            // Every RTMPT POST is sent as application/x-fcs, and a 200 answer must carry the same
            // type.
            http.setRequestProperty("Content-Type", "application/x-fcs");
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            try (OutputStream out = http.getOutputStream())
            {
                out.write(body);
            }
            Reply reply = new Reply();
            // Error statuses leave the body null, since HttpURLConnection.getInputStream throws
            // for them.
            reply.status = http.getResponseCode();
            if (reply.status == 200)
            {
                assertEquals("application/x-fcs", http.getContentType());
                try (InputStream in = http.getInputStream())
                {
                    reply.body = readAll(in);
                }
            }
            return reply;
        }

        /** Appends the RTMP bytes of a send or idle answer, after its poll-delay byte. */
        private void feed(byte[] body)
        {
            // The first byte is the poll delay, checked to lie between 1 and 0x21; it is not RTMP
            // data.
            assertTrue(body.length >= 1 && body[0] >= 1 && body[0] <= 0x21);
            // Keeps the unread tail and appends the body without its first byte; copyOfRange pads
            // past the end to make room. For example, 10 buffered bytes with 6 read and a 5-byte
            // body give 4 old bytes plus 4 new ones.
            byte[] joined = Arrays.copyOfRange(tunnelBytes, tunnelPosition, tunnelBytes.length + body.length - 1);
            System.arraycopy(body, 1, joined, tunnelBytes.length - tunnelPosition, body.length - 1);
            tunnelBytes = joined;
            tunnelPosition = 0;
        }

        void write(byte[] bytes) throws IOException
        {
            // A direct client writes to the socket. A tunnel client posts the bytes and buffers
            // any RTMP data that comes back in the send answer.
            if (socket != null)
            {
                socket.getOutputStream().write(bytes);
                socket.getOutputStream().flush();
                return;
            }
            Reply reply = post("send", bytes);
            assertEquals(200, reply.status);
            feed(reply.body);
        }

        /** Writes in pieces with pauses, so the server reads them separately. */
        void dribble(byte[] bytes, int piece) throws IOException
        {
            for (int offset = 0; offset < bytes.length; offset += piece)
            {
                write(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + piece)));
                // The 3 ms pauses make it likely that the server reads each piece separately.
                sleep(3);
            }
        }

        void send(int csid, int type, byte[] payload) throws IOException
        {
            // Chunks at the default size of 128. A test that announces another size builds its
            // chunks with chunk and write instead.
            write(chunk(csid, type, payload, 128));
        }

        /** C0 and C1, S0 S1 S2 checked, C2; optionally dribbled. */
        void handshake(boolean dribble) throws IOException
        {
            // C0 is version 3, and C1 is 1536 random bytes whose bytes 4 to 7 are zero.
            byte[] c0c1 = new byte[1537];
            new Random().nextBytes(c0c1);
            c0c1[0] = 3;
            Arrays.fill(c0c1, 5, 9, (byte)0);
            if (dribble)
                dribble(c0c1, 500);
            else
                write(c0c1);
            assertEquals(3, in.readUnsignedByte());
            byte[] s1 = new byte[1536];
            in.readFully(s1);
            // S1 must also have four zero bytes at offset 4.
            assertArrayEquals(new byte[4], Arrays.copyOfRange(s1, 4, 8));
            byte[] s2 = new byte[1536];
            in.readFully(s2);
            // S2 must echo C1 exactly.
            assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), s2);
            // Counting for Acknowledgements starts after S0, S1 and S2.
            received = 0;
            // C2 echoes S1.
            if (dribble)
                dribble(s1, 500);
            else
                write(s1);
        }

        /**
         * Two arguments select the varargs overload below, with needsConfig as the first argument.
         */
        Map<?, ?> connect(boolean needsConfig) throws IOException
        {
            // "nil" asks for a new FlexClient, whose id comes back in the result.
            return connect(needsConfig, "nil");
        }

        /** Connects with objectEncoding 3 and the given arguments, as an AMF3 command if one is a message. */
        Map<?, ?> connect(Object... args) throws IOException
        {
            Map<String, Object> cmd = new HashMap<String, Object>();
            cmd.put("app", "");
            cmd.put("tcUrl", "rtmp://localhost:" + PORT);
            cmd.put("objectEncoding", 3.0);
            // The connect command with transaction id 1 and the command object, followed by the
            // caller's arguments.
            List<Object> values = new ArrayList<Object>(Arrays.asList("connect", 1.0, cmd));
            values.addAll(Arrays.asList(args));
            // A Message as the last argument makes the whole command AMF3 (type 0x11); otherwise
            // it is AMF0 (type 0x14).
            boolean amf3 = args[args.length - 1] instanceof Message;
            send(3, amf3 ? 0x11 : 0x14, amf(amf3, values.toArray()));
            List<Object> result = readCommand();
            assertEquals("_result", result.get(0));
            assertEquals(1.0, result.get(1));
            // Index 3 is the information object, after the name, the transaction id and the
            // properties.
            return (Map<?, ?>)result.get(3);
        }

        /** Sends a Flex message as an AMF3 command and returns the reply in its _result. */
        Object call(Message message) throws IOException
        {
            // Each call takes the next transaction id and skips command messages until the reply
            // that carries that id.
            double id = ++trx;
            send(3, 0x11, amf(true, null, id, null, message));
            while (true)
            {
                List<Object> reply = readCommand();
                if (reply.get(1) instanceof Number && ((Number)reply.get(1)).doubleValue() == id)
                {
                    assertEquals("_result", reply.get(0));
                    return reply.get(3);
                }
            }
        }

        /** Reads up to the next command message; control messages are kept aside. */
        List<Object> readCommand() throws IOException
        {
            while (true)
            {
                int[] header = new int[1];
                byte[] data = readMessage(header);
                int type = header[0];
                if (type == 0x14 || type == 0x11)
                {
                    // An AMF3 command starts with one zero byte, which is skipped before the AMF0
                    // values are read.
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data, type == 0x11 ? 1 : 0, data.length);
                    SerializationContext context = context();
                    // Class creation is validated against the thread's context.
                    SerializationContext.setSerializationContext(context);
                    Amf0Input amf = new Amf0Input(context);
                    amf.setInputStream(bytes);
                    List<Object> values = new ArrayList<Object>();
                    try
                    {
                        // Reads values until the message is used up, so the command's full value
                        // list is returned.
                        while (bytes.available() > 0)
                            values.add(amf.readObject());
                    }
                    catch (ClassNotFoundException e)
                    {
                        throw new IOException(e);
                    }
                    return values;
                }
                // Other message types are stored as a type byte plus payload for awaitControl.
                byte[] control = new byte[data.length + 1];
                control[0] = (byte)type;
                System.arraycopy(data, 0, control, 1, data.length);
                controls.add(control);
            }
        }

        /** Waits for a control message of the type (and payload, if given) from the server. */
        boolean awaitControl(int type, byte[] payload) throws IOException
        {
            // The 5 s deadline is checked only between messages; a read itself can wait up to the
            // socket or tunnel timeout.
            long deadline = System.currentTimeMillis() + 5000;
            int[] header = new int[1];
            while (System.currentTimeMillis() < deadline)
            {
                // Messages already set aside, including those stored by readCommand, are checked
                // first.
                for (byte[] control : controls)
                {
                    if (control[0] == type && (payload == null || Arrays.equals(payload, Arrays.copyOfRange(control, 1, control.length))))
                        return true;
                }
                // Every message read here is stored, commands included.
                byte[] data = readMessage(header);
                byte[] control = new byte[data.length + 1];
                control[0] = (byte)header[0];
                System.arraycopy(data, 0, control, 1, data.length);
                controls.add(control);
            }
            return false;
        }

        private byte[] readMessage(int[] type) throws IOException
        {
            while (true)
            {
                // The basic header holds two format bits and a 6-bit chunk stream id.
                int b0 = in.readUnsignedByte();
                int fmt = b0 >> 6;
                int csid = b0 & 0x3f;
                // An id of 0 or 1 means one or two more bytes follow, counted from 64; the
                // two-byte form is low byte first, e.g. 0x01 0x02 gives 1 + 512 + 64 = 577.
                if (csid == 0)
                    csid = in.readUnsignedByte() + 64;
                else if (csid == 1)
                    csid = in.readUnsignedByte() + in.readUnsignedByte() * 256 + 64;
                int[] header = headers.get(csid);
                if (header == null)
                    headers.put(csid, header = new int[3]);
                // Format 0 carries timestamp, length, type and stream id; format 1 has no stream
                // id; format 2 has only the timestamp. Format 3 carries none of these, so the
                // earlier values stand.
                if (fmt <= 2)
                {
                    int time = read3();
                    if (fmt <= 1)
                    {
                        header[0] = read3();
                        header[1] = in.readUnsignedByte();
                    }
                    if (fmt == 0)
                        in.readInt();
                    // A timestamp field of 0xFFFFFF means a 4-byte extended timestamp follows. The
                    // flag stays set for later format 3 chunks of this stream.
                    header[2] = time == 0xFFFFFF ? 1 : 0;
                }
                if (header[2] == 1)
                    in.readInt();
                ByteArrayOutputStream message = partial.get(csid);
                if (message == null)
                    partial.put(csid, message = new ByteArrayOutputStream());
                // Each chunk carries at most inChunkSize bytes of what remains of the message.
                byte[] piece = new byte[Math.min(inChunkSize, header[0] - message.size())];
                in.readFully(piece);
                message.write(piece);
                if (message.size() == header[0])
                {
                    partial.remove(csid);
                    type[0] = header[1];
                    byte[] data = message.toByteArray();
                    // Set Chunk Size takes effect at once, so the next chunk is read at the new
                    // size.
                    if (header[1] == 1)
                        inChunkSize = ByteBuffer.wrap(data).getInt();
                    return data;
                }
            }
        }

        private int read3() throws IOException
        {
            // A 3-byte big-endian value, e.g. 0x00 0x01 0x00 gives 256.
            return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }

        /** Reads until the server closes the connection; false if it stays open for 10 s. */
        boolean closedByServer() throws IOException
        {
            // End of stream and a reset connection both count as closed; only a read timeout means
            // the connection is still open.
            try
            {
                while (in.read() >= 0)
                {
                    // Drain whatever the server still sends.
                }
                return true;
            }
            catch (SocketTimeoutException e)
            {
                return false;
            }
            catch (EOFException | java.net.SocketException e)
            {
                return true;
            }
        }

        void close() throws IOException
        {
            // A tunnel client has no socket, so nothing is closed for it here.
            if (socket != null)
                socket.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies everything until read reports no more bytes.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // An interrupt fails the test instead of being ignored.
            fail("interrupted");
        }
    }
}
