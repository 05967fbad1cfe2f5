/*
 * Checks the socket server: first the shared one on port 2080 through raw HTTP written to a
 * socket, then fresh SocketServer instances with connection rules set per test. Each fresh server
 * binds a free localhost port and uses EchoHandler, which writes back every byte it reads.
 * startEchoServer builds and starts such a server, and echo sends text and reads back exactly as
 * many bytes. echo returns null when the server closes or resets the connection, which is how
 * refusals are detected. Every test stops its server in finally.
 */
package flex.messaging.socketserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.messaging.TestServer;
import flex.messaging.config.ConfigMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/**
 * The shared socket server of the started web app serves crossdomain.xml on port 2080, answers
 * an unknown path with 404 and closes, and answers pipelined and split requests in order. Then the
 * server's connection rules over real sockets, on servers built here with an echo handler: the
 * black list, the maximum connection count, the idle timeout and TLS connections.
 */
public class SocketServerTest
{
    private static final int NIO_PORT = 2080;

    @Test
    public void sharedServerServesCrossDomainPolicyAndAnswersUnknownPathWith404() throws Exception
    {
        TestServer.start();
        try (Socket socket = new Socket("localhost", NIO_PORT))
        {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            // Sent in pieces, so the request is parsed across several reads; the second request is
            // pipelined behind the first and must be answered after it.
            String request = "GET /crossdomain.xml HTTP/1.1\r\nHost: localhost\r\n\r\nGET /no-such-path HTTP/1.1\r\n\r\n";
            // Writes seven characters at a time with a 2 ms pause, so the first write is only "GET
            // /cr" and the headers arrive split across many reads.
            for (int i = 0; i < request.length(); i += 7)
            {
                out.write(request.substring(i, Math.min(request.length(), i + 7)).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(2);
            }
            InputStream in = socket.getInputStream();
            // Both the head and the body are read exactly, so nothing of the second response is
            // consumed early.
            String head = readHead(in);
            assertTrue(head, head.startsWith("HTTP/1.1 200"));
            assertTrue(head, head.contains("Content-Type: application/xml"));
            String body = new String(readBody(in, contentLength(head)), StandardCharsets.UTF_8);
            assertTrue(body, body.contains("<cross-domain-policy>"));
            String second = readHead(in);
            assertTrue(second, second.startsWith("HTTP/1.1 404"));
            readBody(in, contentLength(second));
            assertEquals("the connection closes after the 404", -1, in.read());
        }
    }

    private static String readHead(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time until the blank line, so no byte of the body is taken; each
        // byte maps to one char.
        while (!sb.toString().endsWith("\r\n\r\n"))
        {
            int b = in.read();
            if (b == -1)
                throw new IOException("closed after: " + sb);
            sb.append((char)b);
        }
        return sb.toString();
    }

    private static int contentLength(String head)
    {
        for (String line : head.split("\r\n"))
        {
            if (line.toLowerCase().startsWith("content-length:"))
                return Integer.parseInt(line.substring(15).trim());
        }
        // With no Content-Length header the length is 0, and readBody then reads nothing.
        return 0;
    }

    private static byte[] readBody(InputStream in, int length) throws IOException
    {
        byte[] body = new byte[length];
        // One read may return fewer bytes than asked for, so the loop runs until length bytes are
        // in.
        for (int n = 0; n < length; )
        {
            int r = in.read(body, n, length - n);
            if (r == -1)
                throw new IOException("closed inside the body");
            n += r;
        }
        return body;
    }

    /** Echoes every byte it reads. */
    static class EchoHandler extends ProtocolHandler<EchoHandler, ProtocolHandlerListener<EchoHandler>>
    {
        /**
         * Bytes read but not yet written back; doRead and doWrite both lock on it, since they may
         * run on different threads.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        EchoHandler(Connection connection)
        {
            super(connection);
        }

        @Override
        public void doRead(ByteBuffer input)
        {
            synchronized (pending)
            {
                while (input.hasRemaining())
                    pending.write(input.get());
            }
            // The bytes are buffered first and only then is a write requested, so doWrite finds
            // them when it runs.
            connection.requestWrite();
        }

        @Override
        public void doWrite(ByteBuffer output)
        {
            synchronized (pending)
            {
                output.put(pending.toByteArray());
                // reset empties the buffer after copying, so each byte is echoed once.
                pending.reset();
            }
        }
    }

    private static SocketServer startEchoServer(ConfigMap properties, int idleTimeoutSeconds) throws IOException
    {
        int port;
        // Opening and closing a ServerSocket on port 0 yields a free port number for the echo
        // server to bind.
        try (ServerSocket probe = new ServerSocket(0))
        {
            port = probe.getLocalPort();
        }
        SocketServer server = new SocketServer();
        server.initialize("echo-" + port, properties);
        // A value of zero or less leaves the server's own idle timeout unchanged.
        if (idleTimeoutSeconds > 0)
            server.setConnectionIdleTimeoutSeconds(idleTimeoutSeconds);
        BindSocketAddress address = new BindSocketAddress();
        address.setAddress("localhost");
        address.setPort(port);
        server.addBindSocketAddress(address);
        server.setProtocolHandlerFactory(new ProtocolHandlerFactory<EchoHandler, ProtocolHandlerListener<EchoHandler>>()
        {
            public EchoHandler getProtocolHandler(Connection connection)
            {
                return new EchoHandler(connection);
            }
        });
        server.start();
        return server;
    }

    private static int port(SocketServer server)
    {
        // Each echo server has exactly one bind address, so the first one gives its port.
        return server.getBindSocketAddressIterator().next().getPort();
    }

    /** Sends text and returns what comes back, or null when the server closed the connection. */
    private static String echo(Socket socket, String text) throws IOException
    {
        // ISO-8859-1 encodes one byte per char, so the reply buffer holds exactly as many bytes as
        // were sent.
        byte[] reply = new byte[text.length()];
        try
        {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
            int n = 0;
            while (n < reply.length)
            {
                int r = socket.getInputStream().read(reply, n, reply.length - n);
                if (r == -1)
                    return null;
                n += r;
            }
        }
        catch (SocketException reset)
        {
            return null;
        }
        return new String(reply, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void blackListedAddressIsClosedAtAccept() throws Exception
    {
        ConfigMap blacklist = new ConfigMap();
        blacklist.addProperty("ip-address", "127.0.0.1");
        ConfigMap properties = new ConfigMap();
        properties.addProperty("blacklist", blacklist);
        SocketServer server = startEchoServer(properties, -1);
        try (Socket socket = new Socket("127.0.0.1", port(server)))
        {
            socket.setSoTimeout(5000);
            assertEquals(null, echo(socket, "x"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void connectionsBeyondTheMaximumAreDroppedUntilOneCloses() throws Exception
    {
        ConfigMap properties = new ConfigMap();
        properties.addProperty("max-connection-count", "2");
        SocketServer server = startEchoServer(properties, -1);
        // These two connections fill the maximum of 2.
        try (Socket first = new Socket("localhost", port(server)); Socket second = new Socket("localhost", port(server)))
        {
            first.setSoTimeout(5000);
            second.setSoTimeout(5000);
            assertEquals("one", echo(first, "one"));
            assertEquals("two", echo(second, "two"));
            try (Socket third = new Socket("localhost", port(server)))
            {
                third.setSoTimeout(5000);
                // The system still accepts the third connection, but the server closes it, so echo
                // returns null.
                assertEquals(null, echo(third, "three"));
            }
            first.close();
            String reply = null;
            // The slot frees up only after the server notices that first has closed, so a new
            // connection is tried up to 50 times, 100 ms apart, about five seconds.
            for (int attempt = 0; attempt < 50 && reply == null; attempt++)
            {
                Thread.sleep(100);
                try (Socket fourth = new Socket("localhost", port(server)))
                {
                    fourth.setSoTimeout(5000);
                    reply = echo(fourth, "four");
                }
                catch (IOException dropped)
                {
                    // still at the maximum
                }
            }
            assertEquals("four", reply);
            // The surviving connection still works after the turnover.
            assertEquals("two", echo(second, "two"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void idleConnectionIsClosedAfterTheTimeoutWhileAnActiveOneStaysOpen() throws Exception
    {
        SocketServer server = startEchoServer(new ConfigMap(), 1);
        try (Socket idle = new Socket("localhost", port(server)); Socket active = new Socket("localhost", port(server)))
        {
            idle.setSoTimeout(8000);
            active.setSoTimeout(8000);
            assertEquals("a", echo(idle, "a"));
            long start = System.currentTimeMillis();
            // Six echoes 400 ms apart keep active busy for about 2.4 s, well past the one-second
            // timeout, while idle sends nothing after its first echo.
            for (int i = 0; i < 6; i++)
            {
                Thread.sleep(400);
                assertEquals("b", echo(active, "b"));
            }
            try
            {
                // A closed connection reads -1; the 8-second read timeout would mean idle was
                // never closed.
                assertEquals(-1, idle.getInputStream().read());
            }
            catch (SocketTimeoutException e)
            {
                throw new AssertionError("the idle connection stayed open", e);
            }
            // The close must not come before the timeout: at least 900 ms have to pass after
            // idle's last echo.
            assertTrue(System.currentTimeMillis() - start >= 900);
        }
        finally
        {
            server.stop();
        }
    }

    private static ConfigMap tlsProperties()
    {
        ConfigMap properties = new ConfigMap();
        // A PKCS12 keystore from the web app, whose key is read under the alias wss.
        properties.addProperty("keystore-file", "src/main/webapp/WEB-INF/flex/wss-keystore.p12");
        properties.addProperty("keystore-type", "PKCS12");
        properties.addProperty("keystore-password", "wsskeypass");
        properties.addProperty("alias", "wss");
        return properties;
    }

    private static SSLSocket tlsClient(SocketServer server) throws Exception
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // The null key managers leave the client with no certificate of its own to present.
        context.init(null, new TrustManager[]{new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
            {
                throw new UnsupportedOperationException("client side only");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
            {
                // the test keystore is self-signed
                assertTrue(chain.length > 0);
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        }}, null);
        SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket("localhost", port(server));
        socket.setSoTimeout(10000);
        return socket;
    }

    @Test
    public void tlsConnectionHandshakesAndCarriesDataBothWaysWithTheConfiguredCipherSuite() throws Exception
    {
        ConfigMap properties = tlsProperties();
        ConfigMap suites = new ConfigMap();
        // The server is limited to this single TLS 1.3 suite, and the negotiated suite must be
        // exactly this one.
        suites.addProperty("cipher-suite", "TLS_AES_128_GCM_SHA256");
        properties.addProperty("enabled-cipher-suites", suites);
        SocketServer server = startEchoServer(properties, -1);
        StringBuilder big = new StringBuilder();
        // 5000 digits, cycling 0 to 9, which must come back whole and in order over the encrypted
        // connection.
        for (int i = 0; i < 5000; i++)
            big.append(i % 10);
        try (SSLSocket socket = tlsClient(server))
        {
            socket.startHandshake();
            assertEquals("TLS_AES_128_GCM_SHA256", socket.getSession().getCipherSuite());
            assertEquals("secure", echo(socket, "secure"));
            assertEquals(big.toString(), echo(socket, big.toString()));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void tlsClientWithoutCertificateIsRefusedWhenClientAuthIsNeeded() throws Exception
    {
        ConfigMap properties = tlsProperties();
        // In need mode the server demands a client certificate, which this client cannot present.
        // The refusal shows either as an IOException, caught below, or as echo returning null.
        properties.addProperty("ssl-client-auth-mode", "need");
        SocketServer server = startEchoServer(properties, -1);
        try (SSLSocket socket = tlsClient(server))
        {
            // Under TLS 1.3 the refusal may arrive only after the client has finished its side.
            socket.startHandshake();
            assertEquals(null, echo(socket, "x"));
        }
        catch (IOException refused)
        {
            // the handshake failed: refused
        }
        finally
        {
            server.stop();
        }
    }
}
