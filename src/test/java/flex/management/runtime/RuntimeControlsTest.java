/*
 * Checks the runtime MBeans that the started web app registers in the platform MBean server by
 * reading their attributes before and after a client sends traffic through the NIO endpoints. The
 * class-level start records the broker key so that control() only matches controls of this app's
 * broker. The per-test setup installs a serialization context before any request goes out. Each
 * test finds a control by type suffix and keys, takes a baseline, drives traffic with
 * NioHttpClient and asserts how the attributes moved. All tests share the server and its MBeans,
 * so counts are either compared as deltas or lower bounds, or reset first.
 */
package flex.management.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.messaging.TestServer;
import flex.messaging.endpoints.NioHttpClient;
import flex.messaging.io.SerializationContext;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With management on, the controls of the NIO endpoints and of the data service's
 * SequenceManager are read from the platform MBean server.
 */
public class RuntimeControlsTest
{
    /** The MessageBroker key of the controls of the web app's broker (other tests start brokers too). */
    private static String brokerKey;

    @BeforeClass
    public static void start() throws Exception
    {
        // TestServer.start() returns the broker and starts Jetty only on the first call; the
        // broker control's id becomes the ObjectName key that separates this broker's controls
        // from those of brokers started elsewhere.
        brokerKey = "MessageBroker=" + TestServer.start().getControl().getId();
    }

    /** The client trusts the server: it decodes replies (data messages included) without a class validator. */
    @Before
    public void clientContext()
    {
        SerializationContext context = new SerializationContext();
        context.setDeserializationValidator(null);
        SerializationContext.setSerializationContext(context);
    }

    /** The one registered control whose type ends with the given type and whose keys include the given ones. */
    private static ObjectName control(MBeanServer server, String type, String keys) throws Exception
    {
        // The domain pattern accepts any flex.runtime.* domain, and the trailing ,* lets other key
        // properties vary; the type is then matched by suffix in the loop.
        Set<ObjectName> names = server.queryNames(new ObjectName("flex.runtime.*:" + brokerKey + "," + keys + ",*"), null);
        ObjectName found = null;
        for (ObjectName name : names)
        {
            // The leading dot matters: the type NIOAMFEndpoint must not match a
            // StreamingNIOAMFEndpoint control, whose type ends in StreamingNIOAMFEndpoint and not
            // in .NIOAMFEndpoint.
            if (name.getKeyProperty("type").endsWith("." + type))
            {
                // A second match fails the test instead of picking one of them, since queryNames
                // returns an unordered set.
                assertTrue("two controls: " + found + " and " + name, found == null);
                found = name;
            }
        }
        // When nothing matches, the message lists every name the query returned, which shows what
        // was registered instead.
        assertTrue(type + " " + keys + " not in " + names, found != null);
        return found;
    }

    @Test
    public void nioEndpointAndSequenceManagerControlsCountTheClientsMessages() throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName endpoint = control(server, "NIOAMFEndpoint", "id=nio-amf");
        assertEquals("NIOAMFEndpoint", server.getAttribute(endpoint, "Type"));
        // Baseline before any traffic: earlier tests in the same JVM may already have sent
        // messages through this endpoint.
        int before = (Integer)server.getAttribute(endpoint, "ServiceMessageCount");

        NioHttpClient client = new NioHttpClient(false);
        // The ping, the publish and the fill are three service messages, which is where the before
        // + 3 below comes from.
        client.ping("/nioamf");
        assertTrue(client.send("/nioamf", NioHttpClient.publish("chat", "counted")).data(0) instanceof AcknowledgeMessage);
        DataMessage fill = new DataMessage();
        fill.setDestination("task");
        fill.setOperation(DataMessage.FILL_OPERATION);
        fill.setBody(new Object[] {"group", "j25"});
        // Fresh client and message ids on each run, so the fill does not reuse ids from another
        // test.
        fill.setClientId(UUIDUtils.createUUID());
        fill.setMessageId(UUIDUtils.createUUID());
        Object filled = client.send("/nioamf", fill).data(0);
        assertTrue(String.valueOf(filled), filled instanceof SequencedMessage);

        // Exact delta: 1 ping + 1 publish + 1 fill = 3 messages since the baseline.
        assertEquals(before + 3, server.getAttribute(endpoint, "ServiceMessageCount"));
        assertTrue(server.getAttribute(endpoint, "LastServiceMessageTimestamp") != null);

        // The DataDestination=task key narrows the search to the sequence manager of the
        // destination the fill went to.
        ObjectName sequenceManager = control(server, "SequenceManager", "DataDestination=task");
        // Lower bounds rather than exact counts, because fills and clients from other tests on the
        // task destination count too.
        assertTrue((Integer)server.getAttribute(sequenceManager, "FillCount") >= 1);
        assertTrue((Integer)server.getAttribute(sequenceManager, "ClientCount") >= 1);
        // This only checks that the remoting service control is registered; control() itself
        // asserts exactly one match.
        control(server, "ManagedRemotingService", "id=managed-remoting-service");
    }

    @Test
    public void streamingEndpointControlCountsPushesUntilReset() throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName endpoint = control(server, "StreamingNIOAMFEndpoint", "id=streaming-nio-amf");
        // Resetting first makes the zero checks below absolute, whatever pushes earlier tests
        // caused.
        server.invoke(endpoint, "resetPushCount", null, null);
        assertEquals(0, server.getAttribute(endpoint, "PushCount"));
        assertEquals(0.0d, server.getAttribute(endpoint, "PushFrequency"));
        assertNull(server.getAttribute(endpoint, "LastPushTimestamp"));

        NioHttpClient client = new NioHttpClient(false);
        client.ping("/streamingamf");
        // The open request's form body is DSId=<FlexClient id>, naming the FlexClient that the
        // preceding ping created.
        byte[] dsId = ("DSId=" + client.flexClientId).getBytes(StandardCharsets.US_ASCII);
        try (Socket stream = client.open())
        {
            client.write(stream, "/streamingamf?command=open&version=1", "application/x-www-form-urlencoded", dsId);
            InputStream in = stream.getInputStream();
            assertEquals(200, NioHttpClient.readHead(in).status);
            // The first streamed message carries the stream id in its body; PushCount is read
            // after it, so anything that opening the stream counted is already in the baseline.
            String streamId = (String)((Message)NioHttpClient.readStreamedMessage(in, false)).getBody();
            int opened = (Integer)server.getAttribute(endpoint, "PushCount");

            CommandMessage subscribe = NioHttpClient.command(CommandMessage.SUBSCRIBE_OPERATION, "chat");
            // The subscriber's client id embeds the stream id, so each run subscribes under a
            // distinct id.
            subscribe.setClientId("counted-" + streamId);
            assertTrue(client.send("/streamingamf", subscribe).data(0) instanceof AcknowledgeMessage);
            // A separate publisher on the polling endpoint, so the publish itself does not go out
            // over the streaming endpoint being measured.
            NioHttpClient publisher = new NioHttpClient(false);
            publisher.ping("/nioamf");
            publisher.send("/nioamf", NioHttpClient.publish("chat", "pushed"));
            // Blocks until the published message arrives on the open stream.
            assertEquals("pushed", ((Message)NioHttpClient.readStreamedMessage(in, false)).getBody());

            // One publish gives one push: the count grows by exactly 1 from the post-open
            // baseline, and the timestamp and frequency become set.
            assertEquals(opened + 1, server.getAttribute(endpoint, "PushCount"));
            assertNotNull(server.getAttribute(endpoint, "LastPushTimestamp"));
            assertTrue((Double)server.getAttribute(endpoint, "PushFrequency") > 0);
        }
    }
}
