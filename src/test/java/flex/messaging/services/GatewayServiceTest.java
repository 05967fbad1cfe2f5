/*
 * Tests that an edge broker's GatewayService carries client traffic through to a back-end broker,
 * then checks the service's connection rules against a scripted back end. The first two tests
 * start the shared TestServer and wait until the edge's gateway reports connected. They then drive
 * an AMFConnection against the edge URL: a configuration request, a fill, a subscribe, poll and
 * publish, and a login and logout whose effect is read from the back-end session. The last two
 * tests create a second GatewayService on the edge broker that points at a ScriptedBackEnd socket.
 * That socket records the arrival time of each connect request and each probe, so the test can
 * check reconnects and the pauses between attempts. In every case, connected means describeService
 * returns non-null, and the state is polled through awaitTrue.
 */
package flex.messaging.services;

import static flex.messaging.endpoints.GatewayEndpointTest.awaitTrue;
import static flex.messaging.endpoints.GatewayEndpointTest.publishOnBackEnd;
import static flex.messaging.endpoints.GatewayEndpointTest.readFrame;
import static flex.messaging.endpoints.GatewayEndpointTest.writeFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import flex.data.messages.DataMessage;
import flex.data.messages.ManagedRemotingMessage;
import flex.data.messages.SequencedMessage;
import flex.messaging.FlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.TestServer;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.GatewayMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Edge gateway: the edge broker of the started web app ("edge", edge-config.xml) reaches the back
 * end's destinations through its GatewayService; then the rules of the service against a scripted back
 * end.
 */
public class GatewayServiceTest
{
    /**
     * The edge web app's channel on port 2082; connect hands it to AMFConnection together with a
     * fresh serialization context.
     */
    private static final String EDGE_URL = "http://localhost:2082/edge/nioamf";

    @Test
    public void edgeClientSubscribesAndRequestsThroughTheGateway() throws Exception
    {
        TestServer.start();
        final GatewayService gateway = gatewayOf(MessageBroker.getMessageBroker("edge"));
        // Every later call is relayed to the back end, so the test waits for the gateway to
        // connect before sending anything.
        awaitConnected(gateway, true);

        AMFConnection client = new AMFConnection();
        try
        {
            connect(client);
            // The FlexClient id returned by the first ping goes into the FlexClient id header of
            // every later message, so the edge ties all of them to one client.
            String flexClientId = ping(client);
            // The edge's configuration offers the back end's destinations on the edge's channel.
            CommandMessage configPing = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            // The DSNeedsConfig header asks for the configuration in the ping's reply; the string
            // form of its body is searched for the chat destination's entry.
            configPing.setHeader("DSNeedsConfig", Boolean.TRUE);
            configPing.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            String config = String.valueOf(((Message)client.call(null, configPing)).getBody());
            assertTrue(config, config.contains("{id=chat,"));
            // Data management reaches the back end through the edge.
            DataMessage fill = new DataMessage();
            fill.setMessageId(UUIDUtils.createUUID());
            fill.setOperation(DataMessage.FILL_OPERATION);
            fill.setDestination("task");
            fill.setClientId("edge-filler");
            fill.setBody(new Object[] {"group", "edge"});
            fill.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            Object filled = client.call(null, fill);
            // A SequencedMessage reply means the fill was answered; an error would come back as a
            // different message type.
            assertTrue(String.valueOf(filled), filled instanceof SequencedMessage);
            CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
            subscribe.setDestination("chat");
            subscribe.setClientId("edge-subscriber");
            subscribe.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            Message subscribed = (Message)client.call(null, subscribe);
            assertFalse(String.valueOf(subscribed), subscribed instanceof ErrorMessage);

            // The text published on the back end must reach the edge subscription made above; poll
            // waits up to ten seconds for it.
            publishOnBackEnd("from the back end");
            assertEquals("from the back end", poll(client, flexClientId));

            AsyncMessage publish = new AsyncMessage();
            publish.setMessageId(UUIDUtils.createUUID());
            publish.setDestination("chat");
            publish.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            // Larger than a socket buffer, so it crosses the gateway in several reads and writes.
            String large = "through the edge " + new String(new char[100000]).replace('\0', 'x');
            publish.setBody(large);
            Message reply = (Message)client.call(null, publish);
            assertFalse(String.valueOf(reply), reply instanceof ErrorMessage);
            // The acknowledgement's correlation id must equal this publish's message id, so the
            // reply relayed back belongs to this very request.
            assertEquals(publish.getMessageId(), ((AcknowledgeMessage)reply).getCorrelationId());
            // The subscriber gets its own publish back, so the whole large body has to survive the
            // trip out and the trip in.
            assertEquals(large, poll(client, flexClientId));
        }
        finally
        {
            client.close();
        }
    }

    @Test
    public void edgeLoginAndLogoutAreSyncedToTheBackEnd() throws Exception
    {
        // start returns the back-end broker, which lets the test inspect the back end's copy of
        // this client's session directly.
        MessageBroker backEnd = TestServer.start();
        MessageBroker edge = MessageBroker.getMessageBroker("edge");
        awaitConnected(gatewayOf(edge), true);
        AMFConnection client = new AMFConnection();
        try
        {
            connect(client);
            final String flexClientId = ping(client);
            CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
            subscribe.setDestination("chat");
            subscribe.setClientId("edge-login-subscriber");
            subscribe.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            assertFalse(client.call(null, subscribe) instanceof ErrorMessage);

            CommandMessage login = new CommandMessage(CommandMessage.LOGIN_OPERATION);
            // The login body is the Base64 of user name and password joined by a colon, encoded
            // from UTF-8 bytes.
            login.setBody(java.util.Base64.getEncoder().encodeToString("sampleuser:samplepass".getBytes("UTF-8")));
            login.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            assertFalse(client.call(null, login) instanceof ErrorMessage);
            // The edge's FlexClient id also names the client on the back end, so its first session
            // there can be fetched by the same id.
            final FlexSession backEndSession = backEnd.getFlexClientManager().getFlexClient(flexClientId, false).getFlexSessions().get(0);
            // The login reaches the back end after the edge has already replied, so the principal
            // is polled for rather than checked at once.
            awaitTrue(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return backEndSession.getUserPrincipal() != null;
                }
            });
            assertEquals("sampleuser", backEndSession.getUserPrincipal().getName());
            // The guarded call passes the edge once the login has reached the back end.
            Object size = ((Message)client.call(null, contactService(ManagedRemotingMessage.INCLUDE_OPERATION, "size", flexClientId))).getBody();
            // The include result must equal the length of the list that the fill call returns;
            // both calls pass through the edge.
            assertEquals(((List<?>)((Message)client.call(null, contactService(ManagedRemotingMessage.FILL_OPERATION, "all", flexClientId))).getBody()).size(), size);

            CommandMessage logout = new CommandMessage(CommandMessage.LOGOUT_OPERATION);
            logout.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            assertFalse(client.call(null, logout) instanceof ErrorMessage);
            // Logging out also ends the edge session, which closes its gateway connection and so
            // the back-end session; either way no principal is left there.
            awaitTrue(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return !backEndSession.isValid() || backEndSession.getUserPrincipal() == null;
                }
            });
        }
        finally
        {
            client.close();
        }
    }

    @Test
    public void failedLoadProbeDisconnectsAndTheServiceReconnects() throws Exception
    {
        TestServer.start();
        ScriptedBackEnd backEnd = new ScriptedBackEnd(false);
        // This back end acknowledges connects but answers every probe with a plain AsyncMessage.
        GatewayService service = startService(backEnd.port);
        try
        {
            awaitConnected(service, true);
            // The first probe is answered with a message that is not an acknowledgement: the only
            // back end is suspected down, the service disconnects and its connect loop starts again.
            backEnd.awaitConnects(2);
            awaitConnected(service, true);
            // A second connect alone does not show why the first connection ended; a recorded
            // probe ties the reconnect to the failed probe.
            assertTrue(backEnd.probes.size() >= 1);
        }
        finally
        {
            stopService(service);
            backEnd.close();
        }
    }

    @Test
    public void connectAttemptsBackOff() throws Exception
    {
        TestServer.start();
        // In refuse mode the back end reads and records each request, then closes without
        // answering, so every connect attempt fails.
        ScriptedBackEnd backEnd = new ScriptedBackEnd(true);
        GatewayService service = startService(backEnd.port);
        try
        {
            backEnd.awaitConnects(3);
            List<Long> times = backEnd.connects;
            // These are the pauses between the first and second attempts and between the second
            // and third. The second must be at least 3900 ms, which is above the 2500 ms cap on
            // the first, so the pause has to grow between attempts.
            long first = times.get(1) - times.get(0);
            long second = times.get(2) - times.get(1);
            assertTrue("first pause " + first, first >= 900 && first < 2500);
            assertTrue("second pause " + second, second >= 3900 && second < 6500);
            // No connect was ever acknowledged, so the service must still report that it is not
            // connected.
            awaitConnected(service, false);
        }
        finally
        {
            stopService(service);
            backEnd.close();
        }
    }

    //--------------------------------------------------------------------------
    //
    // Helpers
    //
    //--------------------------------------------------------------------------

    private static GatewayService gatewayOf(MessageBroker edge)
    {
        assertNotNull("edge broker", edge);
        return (GatewayService)edge.getServiceByType(GatewayService.class.getName());
    }

    private static void awaitConnected(final GatewayService service, final boolean connected) throws Exception
    {
        awaitTrue(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // A non-null description counts as connected; awaitTrue repeats the check until it
                // matches the wanted state.
                return (service.describeService(null, false) != null) == connected;
            }
        });
    }

    /**
     * Connects to the edge; the client reads the edge's configuration (a ConfigMap) and the sample
     * items, so it trusts the server.
     */
    private static void connect(AMFConnection client) throws Exception
    {
        SerializationContext context = new SerializationContext();
        context.setDeserializationValidator(null);
        // The context becomes the current thread's context and is also passed to connect, so both
        // use the same settings.
        SerializationContext.setSerializationContext(context);
        client.connect(EDGE_URL, context);
    }

    /**
     * Builds a call to contactService with no arguments; operation chooses between include and
     * fill, and method names the operation on the destination.
     */
    private static ManagedRemotingMessage contactService(int operation, String method, String flexClientId)
    {
        ManagedRemotingMessage m = new ManagedRemotingMessage();
        m.setMessageId(UUIDUtils.createUUID());
        m.setDestination("contactService");
        m.setOperation(operation);
        m.setOperationMethodName(method);
        m.setBody(new Object[0]);
        m.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
        return m;
    }

    private static String ping(AMFConnection client) throws Exception
    {
        CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
        // The placeholder id nil is sent while the client has none yet; the id to use from then on
        // is read from the same header of the acknowledgement.
        ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
        Message ack = (Message)client.call(null, ping);
        return (String)ack.getHeader(Message.FLEX_CLIENT_ID_HEADER);
    }

    /**
     * Polls the edge until a message arrives and returns its body.
     */
    private static Object poll(AMFConnection client, String flexClientId) throws Exception
    {
        // The ten-second deadline with a 100 ms sleep allows about 100 polls before the test
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            CommandMessage poll = new CommandMessage(CommandMessage.POLL_OPERATION);
            poll.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            Message reply = (Message)client.call(null, poll);
            assertFalse(String.valueOf(reply), reply instanceof ErrorMessage);
            Object body = reply.getBody();
            // A poll's body may come back as an array or as a List; only the first message's body
            // is returned, and any others are dropped.
            if (body instanceof Object[] && ((Object[])body).length > 0)
                return ((Message)((Object[])body)[0]).getBody();
            if (body instanceof List && !((List<?>)body).isEmpty())
                return ((Message)((List<?>)body).get(0)).getBody();
            Thread.sleep(100);
        }
        throw new AssertionError("no message arrived at the edge client");
    }

    /**
     * Creates a second gateway named scripted-gateway on the edge broker. Its single endpoint URL
     * points at the given local port, authentication is off, and probes run every 60000 ms; the
     * service is initialized with these properties before start.
     */
    private static GatewayService startService(int port)
    {
        MessageBroker edge = MessageBroker.getMessageBroker("edge");
        GatewayService service = (GatewayService)edge.createService("scripted-gateway", GatewayService.class.getName());
        ConfigMap properties = new ConfigMap();
        properties.addProperty("load-probe-interval-millis", "60000");
        ConfigMap endpoint = new ConfigMap();
        endpoint.addProperty("require-authentication", "false");
        ConfigMap urls = new ConfigMap();
        urls.addProperty("url", "amfsocket://localhost:" + port);
        endpoint.addProperty("urls", urls);
        properties.addProperty("gateway-endpoint", endpoint);
        service.initialize("scripted-gateway", properties);
        service.start();
        return service;
    }

    private static void stopService(GatewayService service)
    {
        // Removing the service stops it.
        service.getMessageBroker().removeService(service.getId());
    }

    /**
     * A back end on a free port that answers connects with an acknowledgement naming itself as the
     * only back end and load probes with a message that is not an acknowledgement, or that closes
     * every connection after reading its first request.
     */
    private static final class ScriptedBackEnd implements Runnable
    {
        /**
         * Arrival times in milliseconds, written by the server thread and read by the test thread,
         * hence copy-on-write lists.
         */
        final List<Long> connects = new CopyOnWriteArrayList<Long>();
        final List<Long> probes = new CopyOnWriteArrayList<Long>();
        final int port;
        private final ServerSocket server;
        private final boolean refuse;

        ScriptedBackEnd(boolean refuse) throws Exception
        {
            this.refuse = refuse;
            // Port 0 lets the system pick a free port, which the service is then given.
            server = new ServerSocket(0);
            port = server.getLocalPort();
            Thread thread = new Thread(this, "ScriptedBackEnd");
            // The daemon flag keeps this thread from holding the JVM open after the tests end.
            thread.setDaemon(true);
            thread.start();
        }

        public void run()
        {
            // Handles one connection at a time: it reads one frame, records it, replies or not,
            // and then blocks until the peer closes, before accepting the next.
            while (!server.isClosed())
            {
                try (Socket socket = server.accept())
                {
                    // The 15-second read timeout keeps a silent peer from blocking the loop for
                    // good.
                    socket.setSoTimeout(15000);
                    GatewayMessage request = (GatewayMessage)readFrame(socket);
                    // Operation 0 is counted as a connect request, and any other operation as a
                    // load probe.
                    if (request.getOperation() == 0)
                        connects.add(System.currentTimeMillis());
                    else
                        probes.add(System.currentTimeMillis());
                    // In refuse mode, continue leaves the try block, which closes the socket right
                    // after the first request.
                    if (refuse)
                        continue;
                    Message reply;
                    if (request.getOperation() == 0)
                    {
                        reply = new AcknowledgeMessage();
                        // The endpoint list names only this back end's own URL, so the service
                        // sees a single back end. The body nests services, then service, then a
                        // destination whose id is scripted- followed by the port.
                        reply.setHeader("DSClusteredGatewayEndpointUrls",
                                new java.util.ArrayList<String>(Arrays.asList("amfsocket://localhost:" + port)));
                        ConfigMap destination = new ConfigMap();
                        destination.addProperty("id", "scripted-" + port);
                        ConfigMap service = new ConfigMap();
                        service.addProperty("destination", destination);
                        ConfigMap services = new ConfigMap();
                        services.addProperty("service", service);
                        reply.setBody(services);
                    }
                    else
                    {
                        // A plain AsyncMessage is not an acknowledgement, which makes the probe
                        // fail.
                        reply = new AsyncMessage();
                    }
                    ((AsyncMessage)reply).setCorrelationId(request.getMessageId());
                    writeFrame(socket, reply);
                    // Keep the connection until the service closes it.
                    socket.getInputStream().read();
                }
                catch (Exception e)
                {
                    // Closed by the service or at the end of the test.
                }
            }
        }

        /**
         * Fails with the count reached so far if fewer than count connects arrive within 15
         * seconds.
         */
        void awaitConnects(final int count) throws Exception
        {
            long end = System.currentTimeMillis() + 15000;
            while (connects.size() < count)
            {
                assertTrue(connects.size() + " connects", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }

        void close() throws Exception
        {
            // Closing the server socket makes a blocked accept throw; the loop then sees isClosed
            // and ends the thread.
            server.close();
        }
    }
}
