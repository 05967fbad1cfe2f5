/*
 * Exercises the NIO polling and long-polling AMF endpoints through NioHttpClient: pings,
 * subscriptions, polls, session lookup by cookie or rewritten URL, duplicate sessions, batched
 * requests and legacy remoting faults. The class-level start brings up the shared server.
 * subscriber and publishFromAnotherClient set up a chat subscriber and deliver one message to it
 * from a separate client, and assertPolled checks the poll reply that should carry that message.
 * Each test creates its own clients, so subscriptions and sessions do not carry over between
 * tests, though all tests share the server.
 */
package flex.messaging.endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.messaging.TestServer;
import flex.messaging.io.amf.MessageHeader;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AMF over the NIO polling and long-polling endpoints on the shared socket server, and the
 * session and batch rules they rest on.
 */
public class NIOAMFEndpointTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestServer.start();
    }

    /** Pings and subscribes a new client to "chat" on the path. */
    static NioHttpClient subscriber(String path, boolean amfx) throws Exception
    {
        NioHttpClient client = new NioHttpClient(amfx);
        // The ping comes first so that the subscribe carries the FlexClient and session the ping
        // obtained.
        client.ping(path);
        CommandMessage subscribe = NioHttpClient.command(CommandMessage.SUBSCRIBE_OPERATION, "chat");
        // A random client id makes each subscriber a distinct MessageClient.
        subscribe.setClientId(UUIDUtils.createUUID());
        assertTrue(client.send(path, subscribe).data(0) instanceof AcknowledgeMessage);
        return client;
    }

    /** Publishes to "chat" from a client of its own. */
    static void publishFromAnotherClient(Object body) throws Exception
    {
        // A separate client on /nioamf, so the publish uses a session of its own rather than the
        // subscriber's.
        NioHttpClient publisher = new NioHttpClient(false);
        publisher.ping("/nioamf");
        Object reply = publisher.send("/nioamf", NioHttpClient.publish("chat", body)).data(0);
        // ErrorMessage is excluded explicitly because an error reply also passes the
        // AcknowledgeMessage check.
        assertTrue(String.valueOf(reply), reply instanceof AcknowledgeMessage && !(reply instanceof ErrorMessage));
    }

    static void assertPolled(Object reply, Object body)
    {
        assertTrue(String.valueOf(reply), reply instanceof CommandMessage);
        // A poll reply is a CommandMessage with the client sync operation and an array of messages
        // as body; exactly one is expected, carrying the published body.
        assertEquals(CommandMessage.CLIENT_SYNC_OPERATION, ((CommandMessage)reply).getOperation());
        Object[] messages = (Object[])((CommandMessage)reply).getBody();
        assertEquals(1, messages.length);
        assertEquals(body, ((Message)messages[0]).getBody());
    }

    @Test
    public void pingSubscribePublishPollAndDisconnect() throws Exception
    {
        NioHttpClient client = new NioHttpClient(false);
        NioHttpClient.Response pong = client.ping("/nioamf");
        assertEquals(200, pong.status);
        assertEquals("application/x-amf", pong.headers.get("content-type"));
        // The session cookie is named AMFSessionId; on failure the message shows the cookie that
        // arrived instead.
        assertTrue(client.cookie, client.cookie.startsWith("AMFSessionId="));
        AcknowledgeMessage ack = (AcknowledgeMessage)pong.data(0);
        assertNotNull(ack.getHeader(Message.FLEX_CLIENT_ID_HEADER));
        assertNotNull(ack.getHeader("DSMessagingVersion"));
        // The first request body is answered by the first response body, so its target is
        // /1/onResult.
        assertEquals("/1/onResult", pong.message.getBody(0).getTargetURI());

        client = subscriber("/nioamf", false);
        publishFromAnotherClient("hello");
        // Publish first, then poll: the published message must be waiting for this subscriber's
        // poll.
        assertPolled(client.send("/nioamf", NioHttpClient.command(CommandMessage.POLL_OPERATION, null)).data(0), "hello");

        // Disconnect ends the client's subscriptions over the endpoint: nothing more to poll.
        Object reply = client.send("/nioamf", NioHttpClient.command(CommandMessage.DISCONNECT_OPERATION, null)).data(0);
        assertFalse(String.valueOf(reply), reply instanceof ErrorMessage);
        publishFromAnotherClient("after disconnect");
        reply = client.send("/nioamf", NioHttpClient.command(CommandMessage.POLL_OPERATION, null)).data(0);
        // After the disconnect the poll is refused as not subscribed, instead of returning the
        // message published in the meantime.
        assertEquals("Server.Processing.NotSubscribed", ((ErrorMessage)reply).faultCode);
    }

    @Test
    public void longPollWaitsForAPublish() throws Exception
    {
        NioHttpClient client = subscriber("/nioamflongpoll", false);
        // The poll is written on a raw socket so the test can watch for the reply without blocking
        // in send.
        try (Socket socket = client.open())
        {
            client.write(socket, "/nioamflongpoll", "application/x-amf",
                         client.encode(NioHttpClient.command(CommandMessage.POLL_OPERATION, null)));
            // 700 ms without a single byte shows that the poll is parked on the server; any
            // earlier answer fails the test.
            socket.setSoTimeout(700);
            try
            {
                socket.getInputStream().read();
                fail("the poll was answered before anything was published");
            }
            catch (SocketTimeoutException parked)
            {
                // expected: the poll waits
            }
            // A longer timeout for the wait after the publish, which should release the parked
            // poll.
            socket.setSoTimeout(15000);
            publishFromAnotherClient("parked");
            assertPolled(client.read(socket.getInputStream()).data(0), "parked");
        }
    }

    @Test
    public void sessionComesFromTheCookieOrTheRewrittenUrl() throws Exception
    {
        NioHttpClient client = new NioHttpClient(false);
        NioHttpClient.Response first = client.ping("/nioamf");
        // The session id is whatever follows AMFSessionId= in the cookie; for example,
        // AMFSessionId=abc gives abc.
        String sessionId = client.cookie.substring("AMFSessionId=".length());
        MessageHeader rewrite = first.message.getHeader(0);
        assertEquals("AppendToGatewayUrl", rewrite.getName());
        // On a new session the first message header asks the client to append ;AMFSessionId=<id>
        // to its gateway URL.
        assertEquals(";AMFSessionId=" + sessionId, rewrite.getData());

        // With the cookie the session is kept: no new cookie, no rewrite header.
        NioHttpClient.Response withCookie = client.ping("/nioamf");
        assertNull(withCookie.headers.get("set-cookie"));
        assertEquals(0, withCookie.message.getHeaderCount());

        // Without a cookie, the id in the URL finds the same session, so the FlexClient is accepted.
        client.cookie = null;
        // The session id goes in the path after a semicolon, the form that the rewrite header
        // asked for.
        NioHttpClient.Response rewritten = client.ping("/nioamf;AMFSessionId=" + sessionId);
        assertNull(rewritten.headers.get("set-cookie"));
        assertFalse(rewritten.data(0) instanceof ErrorMessage);
    }

    @Test
    public void flexClientOnTwoSessionsIsRefusedAndBothSessionsEnd() throws Exception
    {
        NioHttpClient client = new NioHttpClient(false);
        client.ping("/nioamf");
        String firstCookie = client.cookie;

        client.cookie = null; // the same FlexClient arrives on a new session
        Object reply = client.ping("/nioamf").data(0);
        assertTrue(String.valueOf(reply), reply instanceof ErrorMessage);
        // The refusal carries the duplicate-session fault code.
        assertEquals(DuplicateSessionException.DUPLICATE_SESSION_DETECTED_CODE, ((ErrorMessage)reply).faultCode);

        NioHttpClient fresh = new NioHttpClient(false);
        fresh.cookie = firstCookie;
        // A ping with the first cookie from a new client gets a set-cookie header, so the server
        // no longer knows that session.
        assertNotNull("the first session was invalidated", fresh.ping("/nioamf").headers.get("set-cookie"));
    }

    @Test
    public void batchIsAnsweredInOneResponseWithoutParkingItsPoll() throws Exception
    {
        NioHttpClient client = subscriber("/nioamflongpoll", false);
        // Two bodies in one request: a ping, then a poll.
        NioHttpClient.Response response = client.send("/nioamflongpoll",
            NioHttpClient.command(CommandMessage.CLIENT_PING_OPERATION, null),
            NioHttpClient.command(CommandMessage.POLL_OPERATION, null));
        // Each body is answered in order, numbered from 1 in its target URI.
        assertEquals(2, response.message.getBodyCount());
        assertEquals("/1/onResult", response.message.getBody(0).getTargetURI());
        assertEquals("/2/onResult", response.message.getBody(1).getTargetURI());
        // Answered at once although the long-poll endpoint would park a poll sent alone.
        assertTrue(response.data(1) instanceof Message && !(response.data(1) instanceof ErrorMessage));
    }

    @Test
    public void legacyCallGetsAPlainFaultObject() throws Exception
    {
        AMFConnection connection = new AMFConnection();
        try
        {
            // AMFConnection talks to the NIO endpoint on NioHttpClient.PORT, not to the servlet
            // channel.
            connection.connect("http://localhost:" + NioHttpClient.PORT + "/nioamf");
            // The destination is unknown, so the call must fault.
            connection.call("nowhere.op", "x");
            fail("a call to an unknown destination succeeded");
        }
        catch (ServerStatusException e)
        {
            // The legacy remoting call is routed as a RemotingMessage; its error comes back unwrapped.
            Map<?, ?> fault = (Map<?, ?>)e.getData();
            // The fault arrives as a plain map with code and message entries, not as an
            // ErrorMessage object.
            assertEquals("Server.Processing", fault.get("code"));
            assertNotNull(fault.get("message"));
        }
        finally
        {
            connection.close();
        }
    }
}
