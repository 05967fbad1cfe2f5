/*
 * Starts the test server once and, before each test, installs a SerializationContext with no
 * deserialization validator so that replies decode in full. Tests drive the NIO AMF endpoint
 * through NioHttpClient and the servlet AMF endpoint through AMFConnection. They create reliable
 * sequences through the _DSRM destination, tag messages with sequence id and number headers, and
 * replay the replies and pushes the server keeps. Throttling is set by a frequency header on
 * subscribe and changed through _DSAF. Application state messages are checked through the
 * server-side FlexClient's attributes and a registered listener. Helpers build reliability and
 * sequenced messages, poll, and unwrap message bodies.
 */
package flex.messaging.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import flex.messaging.MessageBroker;
import flex.messaging.TestServer;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.NioHttpClient;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.ApplicationStateMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;
import flex.messaging.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reliable messaging, adaptive throttling and application state through the web app,
 * over the NIO AMF channel (the asynchronous filter) and the servlet AMF channel (the synchronous
 * one), and the rules they rest on.
 */
public class AdvancedMessagingSupportTest
{
    private static final String NIO = "/nioamf";

    private static MessageBroker broker;

    @BeforeClass
    public static void start() throws Exception
    {
        broker = TestServer.start();
    }

    /** The client trusts the server: it decodes replies (error causes and data messages included) without a class validator. */
    @Before
    public void clientContext()
    {
        SerializationContext context = new SerializationContext();
        context.setDeserializationValidator(null);
        SerializationContext.setSerializationContext(context);
    }

    /** A new NIO client with a FlexClient and a reliable sequence; returns the sequence id. */
    private static String createSequence(NioHttpClient client) throws Exception
    {
        // The ping gives the client a FlexClient first; on NIO the create reply carries the new
        // sequence id in a header, while on the servlet channel it comes back as the reply body.
        client.ping(NIO);
        Message reply = (Message)client.send(NIO, reliability(ReliabilityMessage.CREATE_SEQUENCE_OPERATION, null)).data(0);
        String id = (String)reply.getHeader(ReliabilityMessage.SEQUENCE_ID_HEADER);
        assertNotNull(String.valueOf(reply), id);
        return id;
    }

    private static ReliabilityMessage reliability(int operation, String sequenceId)
    {
        ReliabilityMessage message = new ReliabilityMessage();
        message.setOperation(operation);
        message.setDestination("_DSRM");
        message.setMessageId(UUIDUtils.createUUID());
        // A create request names no sequence; every other reliability operation names the one it
        // acts on.
        if (sequenceId != null)
            message.setHeader(ReliabilityMessage.SEQUENCE_ID_HEADER, sequenceId);
        return message;
    }

    private static <M extends Message> M inSequence(M message, String sequenceId, int number)
    {
        message.setHeader(ReliabilityMessage.SEQUENCE_ID_HEADER, sequenceId);
        // DSSeqNum is the message's place in its sequence; in these tests numbering starts at 1.
        message.setHeader("DSSeqNum", number);
        return message;
    }

    private static List<Object> bodies(Object[] messages)
    {
        List<Object> bodies = new ArrayList<Object>();
        for (Object message : messages)
            bodies.add(((Message)message).getBody());
        return bodies;
    }

    private static Object[] poll(NioHttpClient client) throws Exception
    {
        // A poll command carries no destination, so it asks for whatever is queued for the client.
        Object reply = client.send(NIO, NioHttpClient.command(CommandMessage.POLL_OPERATION, null)).data(0);
        Object body = ((Message)reply).getBody();
        // A poll reply whose body is not an array is treated as having no pushes.
        return body instanceof Object[] ? (Object[])body : new Object[0];
    }

    @Test
    public void requestsOutOfOrderRunInOrderAndAreAcknowledged() throws Exception
    {
        NioHttpClient client = new NioHttpClient(false);
        String sequence = createSequence(client);
        // The subscribe itself is number 1 in the sequence, and its reply acknowledges that with
        // DSSeqAck 1.
        CommandMessage subscribe = inSequence(NioHttpClient.command(CommandMessage.SUBSCRIBE_OPERATION, "reliable-chat"), sequence, 1);
        subscribe.setClientId(UUIDUtils.createUUID());
        Message subscribed = (Message)client.send(NIO, subscribe).data(0);
        assertEquals(String.valueOf(subscribed), 1, subscribed.getHeader("DSSeqAck"));

        // Number 3 comes first: it waits and is answered as pending.
        AsyncMessage third = inSequence(NioHttpClient.publish("reliable-chat", "second"), sequence, 3);
        // The reply to number 3 gives its own message id in DSSeqReplyPending, and DSSeqAck 3
        // confirms that it was received, not run.
        Message pending = (Message)client.send(NIO, third).data(0);
        assertEquals(third.getMessageId(), pending.getHeader("DSSeqReplyPending"));
        assertEquals(3, pending.getHeader("DSSeqAck"));

        // Number 2 runs, and 3 after it.
        Message reply = (Message)client.send(NIO, inSequence(NioHttpClient.publish("reliable-chat", "first"), sequence, 2)).data(0);
        // Number 2's reply is a plain acknowledgement with no pending header.
        assertTrue(String.valueOf(reply), reply instanceof AcknowledgeMessage && !(reply instanceof ErrorMessage));
        assertNull(reply.getHeader("DSSeqReplyPending"));

        // The pushes arrive in sequence order, "first" (number 2) before "second" (number 3),
        // though number 3 was sent first, and the first push asks for an acknowledgement through
        // DSReqSeqAck.
        Object[] pushed = poll(client);
        assertEquals(Arrays.asList("first", "second"), bodies(pushed));
        assertEquals(Boolean.TRUE, ((Message)pushed[0]).getHeader("DSReqSeqAck"));

        // The replies and pushes are kept in order until acknowledged.
        Object[] kept = (Object[])((Message)client.send(NIO, reliability(ReliabilityMessage.REPLAY_OPERATION, sequence)).data(0)).getBody();
        List<Object> acks = new ArrayList<Object>();
        List<Object> ids = new ArrayList<Object>();
        for (Object message : kept)
        {
            acks.add(((Message)message).getHeader("DSSeqAck"));
            ids.add(((Message)message).getMessageId());
        }
        assertEquals(Arrays.asList(1, 2, 3, null, null), acks);
        assertEquals(Arrays.asList("first", "second"), bodies(kept).subList(3, 5));

        // A replay whose DSSeqAck header lists the kept message ids acknowledges all five, so the
        // replay it returns is empty.
        ReliabilityMessage ack = reliability(ReliabilityMessage.REPLAY_OPERATION, sequence);
        ack.setHeader("DSSeqAck", ids.toArray());
        assertEquals(0, ((Object[])((Message)client.send(NIO, ack).data(0)).getBody()).length);
    }

    @Test
    public void pushesAboveTheSubscribersFrequencyAreHeldBack() throws Exception
    {
        NioHttpClient subscriber = new NioHttpClient(false);
        subscriber.ping(NIO);
        CommandMessage subscribe = NioHttpClient.command(CommandMessage.SUBSCRIBE_OPERATION, "throttled-chat");
        subscribe.setClientId(UUIDUtils.createUUID());
        // A limit of one push a second for this subscription.
        subscribe.setHeader(CommandMessage.MAX_FREQUENCY_HEADER, 1);
        assertTrue(subscriber.send(NIO, subscribe).data(0) instanceof AcknowledgeMessage);

        NioHttpClient publisher = new NioHttpClient(false);
        publisher.ping(NIO);
        // A separate client publishes four messages back to back, faster than the subscriber's
        // limit.
        for (String body : new String[] {"a", "b", "c", "d"})
            publisher.send(NIO, NioHttpClient.publish("throttled-chat", body));

        // One a second: the others wait in the queue, in order.
        assertEquals(Arrays.asList("a"), bodies(poll(subscriber)));
        Thread.sleep(1100);
        assertEquals(Arrays.asList("b"), bodies(poll(subscriber)));

        // Through _DSAF the subscriber drops its own limit; the destination's 10 a second remains.
        AcknowledgeMessage adapt = new AcknowledgeMessage();
        adapt.setDestination("_DSAF");
        adapt.setClientId(subscribe.getClientId());
        adapt.setHeader(CommandMessage.MAX_FREQUENCY_HEADER, 0);
        // The adapt message carries the subscription's client id, so the new frequency of 0
        // applies to that subscription.
        subscriber.send(NIO, adapt);
        assertEquals(Arrays.asList("c", "d"), bodies(poll(subscriber)));
    }

    /** Records the calls of the application state listener. */
    private static final class RecordingListener implements ApplicationStateListener
    {
        /**
         * Listener calls come from server threads while the test reads the list, hence the
         * synchronized list.
         */
        final List<Object> calls = Collections.synchronizedList(new ArrayList<Object>());

        public void stateChanged(FlexClient fxClient, ApplicationState state)
        {
            calls.add(state);
        }

        public void configurationChanged(FlexClient fxClient, Map<String, String> configuration)
        {
            calls.add(configuration);
        }

        /**
         * Connectivity and the reported text are recorded as two separate entries, so one state
         * message yields four entries in all.
         */
        public void connectivityChanged(FlexClient fxClient, DeviceConnectivity connectivity, String deviceReportedInformation)
        {
            calls.add(connectivity);
            calls.add(deviceReportedInformation);
        }
    }

    private static ApplicationStateMessage appState(String state, String connectivity)
    {
        ApplicationStateMessage message = new ApplicationStateMessage();
        // State and connectivity go as strings; the server turns "background" and "WiFi" into the
        // BACKGROUND and CONNECTIVITY_WIFI values checked below.
        message.setDestination(ApplicationStateDestination.DEFAULT_ID);
        message.setMessageId(UUIDUtils.createUUID());
        message.setApplicationState(state);
        message.setApplicationConfiguration(Collections.singletonMap("theme", "dark"));
        message.setDeviceConnectivity(connectivity);
        message.setDeviceReportedConnectivityStatus("wifi:strong");
        return message;
    }

    @Test
    public void applicationStateIsKeptOnTheFlexClientAndReported() throws Exception
    {
        AdvancedMessagingSupport service = (AdvancedMessagingSupport)broker.getService("AdvancedMessagingSupport");
        RecordingListener listener = new RecordingListener();
        // Removed in the finally block so the listener does not outlive this test.
        service.addApplicationStateListener(listener);
        try
        {
            NioHttpClient client = new NioHttpClient(false);
            client.ping(NIO);
            Message reply = (Message)client.send(NIO, appState("background", "WiFi")).data(0);
            assertTrue(String.valueOf(reply), reply instanceof AcknowledgeMessage && !(reply instanceof ErrorMessage));
            // A successful state message is acknowledged with no body.
            assertNull(reply.getBody());

            // The flexClientId the ping left on the NIO client finds the server-side FlexClient in
            // the same JVM.
            FlexClient flexClient = broker.getFlexClientManager().getFlexClient(client.flexClientId);
            assertEquals(ApplicationStateListener.ApplicationState.BACKGROUND, flexClient.getAttribute(ApplicationStateListener.DS_APPLICATION_STATUS));
            assertEquals(Collections.singletonMap("theme", "dark"), flexClient.getAttribute(ApplicationStateListener.DS_APPLICATION_CONFIGURATION));
            assertEquals(ApplicationStateListener.DeviceConnectivity.CONNECTIVITY_WIFI, flexClient.getAttribute(ApplicationStateListener.DS_DEVICE_CONNECTIVITY));
            assertEquals("wifi:strong", flexClient.getAttribute(ApplicationStateListener.DS_DEVICE_REPORTED_CONNECTIVITY));
            // The listener sees state, configuration, connectivity and reported text, in that
            // order.
            assertEquals(Arrays.asList(ApplicationStateListener.ApplicationState.BACKGROUND, Collections.singletonMap("theme", "dark"),
                ApplicationStateListener.DeviceConnectivity.CONNECTIVITY_WIFI, "wifi:strong"), listener.calls);

            // An unknown state fails before anything is set or reported.
            NioHttpClient other = new NioHttpClient(false);
            other.ping(NIO);
            // Cleared so only calls caused by the failing message would count.
            listener.calls.clear();
            assertTrue(other.send(NIO, appState("asleep", "3g")).data(0) instanceof ErrorMessage);
            FlexClient otherClient = broker.getFlexClientManager().getFlexClient(other.flexClientId);
            assertNull(otherClient.getAttribute(ApplicationStateListener.DS_APPLICATION_STATUS));
            assertNull(otherClient.getAttribute(ApplicationStateListener.DS_DEVICE_CONNECTIVITY));
            assertTrue(listener.calls.isEmpty());
        }
        finally
        {
            service.removeApplicationStateListener(listener);
        }
    }

    /**
     * Fails the test unless the reply is an ErrorMessage, then returns its fault text.
     */
    private static String faultString(Object reply)
    {
        assertTrue(String.valueOf(reply), reply instanceof ErrorMessage);
        return ((ErrorMessage)reply).faultString;
    }

    @Test
    public void reliableRequestsNeedTheirOwnSequenceAndRunOnce() throws Exception
    {
        NioHttpClient client = new NioHttpClient(false);
        String sequence = createSequence(client);

        // Once this client has a sequence, a publish with no number is refused, and the fault
        // names the missing header.
        String noNumber = faultString(client.send(NIO, NioHttpClient.publish("reliable-chat", "x")).data(0));
        assertTrue(noNumber, noNumber.contains("DSSeqNum"));
        // Another client cannot use the sequence.
        NioHttpClient stranger = new NioHttpClient(false);
        stranger.ping(NIO);
        // The stranger's FlexClient does not own the sequence, so the server reports it as not
        // found.
        String notFound = faultString(stranger.send(NIO, inSequence(NioHttpClient.publish("reliable-chat", "x"), sequence, 1)).data(0));
        assertTrue(notFound, notFound.contains("not found"));

        // A repeated request is answered with its kept reply and not run again.
        AsyncMessage once = inSequence(NioHttpClient.publish("reliable-chat", "once"), sequence, 1);
        // The same message object, with the same id and number 1, is sent twice; the second reply
        // has the first reply's message id, and replay shows one kept reply.
        Message first = (Message)client.send(NIO, once).data(0);
        Message again = (Message)client.send(NIO, once).data(0);
        assertEquals(first.getMessageId(), again.getMessageId());
        assertEquals(1, ((Object[])((Message)client.send(NIO, reliability(ReliabilityMessage.REPLAY_OPERATION, sequence)).data(0)).getBody()).length);

        // A closed sequence is gone.
        client.send(NIO, reliability(ReliabilityMessage.CLOSE_SEQUENCE_OPERATION, sequence));
        // After the close, number 2 of the same sequence is refused as not found.
        assertTrue(faultString(client.send(NIO, inSequence(NioHttpClient.publish("reliable-chat", "x"), sequence, 2)).data(0)).contains("not found"));
    }

    @Test
    public void servletChannelRunsReliableRequestsInOrderToo() throws Exception
    {
        AMFConnection amf = new AMFConnection();
        amf.connect(TestServer.AMF_URL);
        try
        {
            CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
            // The servlet channel also needs a FlexClient, made by pinging with a "nil" id.
            String dsId = (String)((Message)amf.call(null, ping)).getHeader(Message.FLEX_CLIENT_ID_HEADER);
            ReliabilityMessage create = reliability(ReliabilityMessage.CREATE_SEQUENCE_OPERATION, null);
            create.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
            String sequence = (String)((Message)amf.call(null, create)).getBody();

            AsyncMessage second = inSequence(NioHttpClient.publish("reliable-chat", "second"), sequence, 2);
            second.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
            // Number 2 arrives first and is answered as pending; number 1 then runs and is
            // acknowledged with DSSeqAck 1, correlated to its own message.
            assertEquals(second.getMessageId(), ((Message)amf.call(null, second)).getHeader("DSSeqReplyPending"));
            AsyncMessage first = inSequence(NioHttpClient.publish("reliable-chat", "first"), sequence, 1);
            first.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
            AcknowledgeMessage reply = (AcknowledgeMessage)amf.call(null, first);
            assertEquals(first.getMessageId(), reply.getCorrelationId());
            assertEquals(1, reply.getHeader("DSSeqAck"));

            ReliabilityMessage replay = reliability(ReliabilityMessage.REPLAY_OPERATION, sequence);
            replay.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
            // On this channel the replay body is a List; it holds both replies in sequence order,
            // 1 then 2, matched here by correlation id.
            List<?> kept = (List<?>)((Message)amf.call(null, replay)).getBody();
            assertEquals(2, kept.size());
            assertEquals(first.getMessageId(), ((AcknowledgeMessage)kept.get(0)).getCorrelationId());
            assertEquals(second.getMessageId(), ((AcknowledgeMessage)kept.get(1)).getCorrelationId());
        }
        catch (ServerStatusException e)
        {
            // A fault is rethrown with the server's error data as its text, so the test failure
            // shows why the server refused.
            throw new AssertionError(String.valueOf(e.getData()), e);
        }
        finally
        {
            amf.close();
        }
    }
}
