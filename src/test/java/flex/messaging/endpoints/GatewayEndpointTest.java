/*
 * Drives the GatewayEndpoint of the shared test server over a plain TCP socket by exchanging
 * framed AMF 3 messages, and checks how the back end answers each gateway operation. writeFrame
 * and readFrame implement the framing in both directions. The lifecycle and authentication tests
 * then poll the broker's FlexClientManager or the session through awaitTrue, because the effects
 * of a frame show up on the broker asynchronously. publishOnBackEnd reaches the same broker over
 * the servlet AMF channel, which makes it push a message to a subscriber on the gateway socket.
 */
package flex.messaging.endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.messaging.FlexSession;
import flex.messaging.GatewayMessageClient;
import flex.messaging.MessageBroker;
import flex.messaging.TestServer;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.GatewayMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The back end of the edge gateway: a raw socket client speaks the gateway protocol (length-prefixed
 * AMF 3 messages) to the GatewayEndpoint on port 2090 of the started web app.
 */
public class GatewayEndpointTest
{
    static final int GATEWAY_PORT = 2090;

    @Test
    public void connectReturnsConfigurationAndLoadProbeReturnsLoad() throws Exception
    {
        TestServer.start();
        try (Socket socket = new Socket("localhost", GATEWAY_PORT))
        {
            // A 10 s read timeout makes a missing reply fail readFrame with a timeout instead of
            // hanging the test.
            socket.setSoTimeout(10000);
            GatewayMessage connect = new GatewayMessage();
            // The back end must answer this operation 0 message with an acknowledgement correlated
            // to it, carrying the clustered endpoint URLs header and the services configuration as
            // body.
            connect.setOperation(0);
            writeFrame(socket, connect);
            Message reply = readFrame(socket);
            assertTrue(reply instanceof AcknowledgeMessage);
            assertEquals(connect.getMessageId(), ((AcknowledgeMessage)reply).getCorrelationId());
            Collection<?> urls = (Collection<?>)reply.getHeader("DSClusteredGatewayEndpointUrls");
            String url = (String)urls.iterator().next();
            // The URL must be fully resolved: amfsocket scheme, the gateway port, and no { left
            // over from an unreplaced token.
            assertTrue(url, url.startsWith("amfsocket://") && url.endsWith(":" + GATEWAY_PORT) && !url.contains("{"));
            String services = String.valueOf((ConfigMap)reply.getBody());
            // The ConfigMap's string form is searched for id=chat to confirm that the chat
            // destination is in the returned configuration.
            assertTrue(services, services.contains("id=chat"));

            GatewayMessage probe = new GatewayMessage();
            probe.setOperation(4);
            writeFrame(socket, probe);
            reply = readFrame(socket);
            assertEquals(probe.getMessageId(), ((AcknowledgeMessage)reply).getCorrelationId());
            // The operation 4 reply body is a Double that must be exactly 0.0 here, with zero
            // tolerance.
            assertEquals(0d, (Double)reply.getBody(), 0d);
        }
    }

    @Test
    public void lifecycleOperationsFollowSubscriptionsAndClients() throws Exception
    {
        final MessageBroker backEnd = TestServer.start();
        // A fresh FlexClient id per run, so the waits below only see this test's client.
        final String flexClientId = UUIDUtils.createUUID();
        try (Socket socket = new Socket("localhost", GATEWAY_PORT))
        {
            socket.setSoTimeout(10000);
            CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
            subscribe.setDestination("chat");
            subscribe.setClientId("gateway-test-subscriber");
            subscribe.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            // The endpoint header names the edge endpoint; it comes back as the endpoint id of the
            // reported GatewayMessageClient.
            subscribe.setHeader(Message.ENDPOINT_HEADER, "edge-endpoint");
            writeFrame(socket, subscribe);

            // The back end reports the new MessageClient (operation 2) before it acknowledges.
            GatewayMessage created = (GatewayMessage)readFrame(socket);
            assertEquals(2, created.getOperation());
            GatewayMessageClient client = (GatewayMessageClient)created.getBody();
            // The client, destination and endpoint ids of the reported MessageClient must all
            // equal those of the subscribe.
            assertEquals(Arrays.asList("gateway-test-subscriber", "chat", "edge-endpoint"),
                    Arrays.asList(client.getClientId(), client.getDestinationId(), client.getEndpointId()));
            // The subscribe's acknowledgement comes only after the operation 2 frame; reading the
            // frames in the other order would fail the casts.
            assertEquals(subscribe.getMessageId(), ((AcknowledgeMessage)readFrame(socket)).getCorrelationId());

            // Publishing over the servlet channel makes the broker push the message to this
            // subscriber as the next frame on the gateway socket.
            publishOnBackEnd("to the gateway");
            Message pushed = readFrame(socket);
            // The pushed copy carries the subscriber's client id, not the publisher's.
            assertEquals("gateway-test-subscriber", pushed.getClientId());
            assertEquals("to the gateway", pushed.getBody());

            // Operation 3 from the edge destroys the MessageClient; the back end reports it back.
            GatewayMessage destroyed = new GatewayMessage();
            destroyed.setOperation(3);
            GatewayMessageClient gone = new GatewayMessageClient();
            gone.setClientId("gateway-test-subscriber");
            destroyed.setBody(gone);
            writeFrame(socket, destroyed);
            GatewayMessage echo = (GatewayMessage)readFrame(socket);
            assertEquals(3, echo.getOperation());
            // The echo does not guarantee the removal is done, so the broker is polled until this
            // FlexClient has no MessageClients left.
            awaitTrue(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return backEnd.getFlexClientManager().getFlexClient(flexClientId, false).getMessageClients().isEmpty();
                }
            });

            // Operation 1 destroys the FlexClient.
            GatewayMessage clientDestroyed = new GatewayMessage();
            clientDestroyed.setOperation(1);
            // No reply frame is read for operation 1; the test only waits for the FlexClient id to
            // leave the manager's id list.
            writeFrame(socket, clientDestroyed);
            awaitTrue(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    // getClientIds returns an array, which is wrapped in a list to search it for
                    // this run's id.
                    return !Arrays.asList(backEnd.getFlexClientManager().getClientIds()).contains(flexClientId);
                }
            });
        }
    }

    @Test
    public void authenticationSyncLogsInAndOutOnTheBackEnd() throws Exception
    {
        MessageBroker backEnd = TestServer.start();
        String flexClientId = UUIDUtils.createUUID();
        try (Socket socket = new Socket("localhost", GATEWAY_PORT))
        {
            GatewayMessage sync = new GatewayMessage();
            sync.setOperation(5);
            sync.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            // The body holds the user name and password; the later operation 5 message, sent
            // without a body, is expected to log the session out.
            sync.setBody(new Object[]{"sampleuser", "samplepass"});
            writeFrame(socket, sync);
            // The session appears on the broker asynchronously, so it is awaited first and its
            // principal after that.
            final FlexSession session = awaitSession(backEnd, flexClientId);
            awaitTrue(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return session.getUserPrincipal() != null;
                }
            });
            assertEquals("sampleuser", session.getUserPrincipal().getName());

            GatewayMessage logout = new GatewayMessage();
            logout.setOperation(5);
            logout.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            // Same operation and FlexClient id but no body; the expected result is a cleared
            // principal, which is awaited below.
            writeFrame(socket, logout);
            awaitTrue(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return session.getUserPrincipal() == null;
                }
            });
        }
    }

    //--------------------------------------------------------------------------
    //
    // Helpers, also used by the edge tests
    //
    //--------------------------------------------------------------------------

    /**
     * Publishes a message to the back end's chat destination over its servlet AMF channel.
     */
    public static void publishOnBackEnd(String body) throws Exception
    {
        AMFConnection connection = new AMFConnection();
        try
        {
            connection.connect(TestServer.AMF_URL);
            CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            // The ping with the nil id gets a FlexClient id from the broker, and the publish then
            // carries that id in its header.
            ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
            Message ack = (Message)connection.call(null, ping);
            AsyncMessage message = new AsyncMessage();
            message.setMessageId(UUIDUtils.createUUID());
            message.setDestination("chat");
            message.setHeader(Message.FLEX_CLIENT_ID_HEADER, ack.getHeader(Message.FLEX_CLIENT_ID_HEADER));
            message.setBody(body);
            assertTrue(connection.call(null, message) instanceof AcknowledgeMessage);
        }
        finally
        {
            // Closed in finally so the connection is released even when an assertion fails.
            connection.close();
        }
    }

    /**
     * Writes a message as one frame: a four byte length, then the message in AMF 3.
     */
    public static void writeFrame(Socket socket, Message message) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AmfMessageSerializer serializer = new AmfMessageSerializer();
        // Version 3 selects AMF 3 encoding for the frame payload.
        serializer.setVersion(3);
        serializer.initialize(new SerializationContext(), bytes, null);
        serializer.writeObject(message);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The length prefix is the payload size as a big-endian int from DataOutputStream; a
        // 120-byte message becomes a 124-byte frame: 00 00 00 78 followed by the payload.
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        // Flushed so the whole frame is sent before the caller waits for a reply.
        out.flush();
    }

    /**
     * Reads one frame and deserializes its message.
     */
    public static Message readFrame(Socket socket) throws Exception
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The buffer is sized from the big-endian length prefix; readFully blocks until all of it
        // has arrived, or throws EOFException if the stream ends first.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        SerializationContext context = new SerializationContext();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        // Only classes under flex.messaging may be created while decoding, which covers the
        // message types and GatewayMessageClient that the tests read.
        validator.addAllowClassPattern("flex\\.messaging\\..*");
        context.setDeserializationValidator(validator);
        // Installed as the current context for this decode, and removed in finally by
        // clearThreadLocalObjects so it does not stay around for later code on the thread.
        SerializationContext.setSerializationContext(context);
        try
        {
            AmfMessageDeserializer deserializer = new AmfMessageDeserializer();
            deserializer.initialize(context, new ByteArrayInputStream(frame), null);
            return (Message)deserializer.readObject();
        }
        finally
        {
            SerializationContext.clearThreadLocalObjects();
        }
    }

    /**
     * Waits at most 10 seconds for a condition.
     */
    public static void awaitTrue(Callable<Boolean> condition) throws Exception
    {
        // The deadline is 10 s from now; the condition is checked before any sleep, so one that is
        // already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            // Checked after each false result: past the deadline the test fails, otherwise it
            // sleeps 50 ms and retries, about 200 tries in all.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the broker has a FlexClient with this id and at least one session, then returns
     * its first session, which must be a GatewayFlexSession.
     */
    private static FlexSession awaitSession(final MessageBroker broker, final String flexClientId) throws Exception
    {
        final List<FlexSession> sessions = new ArrayList<FlexSession>();
        awaitTrue(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Looked up with false and checked for null, since the FlexClient may not exist
                // yet on early calls.
                FlexClient client = broker.getFlexClientManager().getFlexClient(flexClientId, false);
                if (client != null)
                    sessions.addAll(client.getFlexSessions());
                // The list outlives the anonymous callable, so the session found inside awaitTrue
                // can still be returned afterwards.
                return !sessions.isEmpty();
            }
        });
        assertTrue(sessions.get(0) instanceof GatewayFlexSession);
        return sessions.get(0);
    }
}
