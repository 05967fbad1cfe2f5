/*
 * Starts the test server once, attaches a log Handler to the APN logger so that each logged record
 * counts as one delivery, and opens one AMF connection shared by every test. Tests register
 * devices by pinging for a FlexClient and then sending a subscribe that carries push headers. They
 * send APNPushMessages to the push destination and inspect the replies, the delivery list and the
 * subscription store of the NotificationProviderService. The address helper gives each message the
 * push destination and fresh client and message ids. The refused helper expects a
 * ServerStatusException with no delivery logged, and the list is cleared right before each send
 * whose deliveries are counted.
 */
package flex.messaging.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import flex.messaging.MessageBroker;
import flex.messaging.TestServer;
import flex.messaging.client.FlexClient;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.push.impl.APNPushMessage;
import flex.messaging.push.impl.APNPushSubscriptionInformation;
import flex.messaging.push.impl.MemorySubscriptionPersistence;
import flex.messaging.push.impl.MultiServicePushNotificationAgent;
import flex.messaging.util.UUIDUtils;

import com.adobe.mobile.push.provider.apn.internal.APNPushAccount;

/**
 * Device registrations through the push destination and notifications delivered through
 * the APN account, then the rules they rest on.
 */
public class PushNotificationTest
{
    /**
     * A fixed 64-character device token used by several tests as the registered, deliverable
     * device.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /** What the APN account logged. */
    private static final List<String> deliveries = new CopyOnWriteArrayList<>();
    /**
     * A Handler added to this logger receives its records and, through parent propagation, those
     * of its child loggers.
     */
    private static final Logger apnLog = Logger.getLogger("com.adobe.mobile.push.apn");
    /**
     * Keeps each record's raw message text; flush and close do nothing because nothing is
     * buffered.
     */
    private static final Handler recorder = new Handler()
    {
        @Override
        public void publish(LogRecord record)
        {
            // getMessage gives the unformatted message, so the contains checks run against that
            // text.
            deliveries.add(record.getMessage());
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    };

    private static MessageBroker broker;
    private static AMFConnection connection;

    @BeforeClass
    public static void start() throws Exception
    {
        broker = TestServer.start();
        // The handler is attached after the server starts and stays attached until stop, for every
        // test in the class.
        apnLog.addHandler(recorder);
        connection = new AMFConnection();
        // One connection serves all tests, so they share its session.
        connection.connect(TestServer.AMF_URL);
    }

    @AfterClass
    public static void stop()
    {
        apnLog.removeHandler(recorder);
        connection.close();
    }

    /** An iOS registration is kept; a push to it is delivered, one to an unknown token refused. */
    @Test
    public void registrationAndDelivery() throws Exception
    {
        // The flags "iOS:badge:sound" produce an APN registration, as the instanceof check below
        // shows, with badge and sound allowed.
        FlexClient client = register("iOS:badge:sound", TOKEN);
        // The server keeps the registration as an attribute of the FlexClient under this key.
        PushSubscriptionInformation kept = (PushSubscriptionInformation)
            client.getAttribute(MemorySubscriptionPersistence.DS_PUSH_SUBSCRIPTION_INFORMATION);
        assertTrue(kept instanceof APNPushSubscriptionInformation);
        assertEquals(TOKEN, kept.getDeviceToken());

        APNPushMessage push = notification(TOKEN);
        push.setAlertMessage("hello device");
        push.setApplicationBadgeNumber(3);
        push.setAlertSound("chime.aiff");
        push.setCustomFields(Collections.<String, Object>singletonMap("room", "chat"));
        // Cleared right before the send, so exactly one logged record means this push was
        // delivered once.
        deliveries.clear();
        // A delivered push is acknowledged with the token it went to as the body.
        assertEquals(TOKEN, send(push).getBody());
        assertEquals(1, deliveries.size());
        String delivery = deliveries.get(0);
        // The logged text must carry the token and each field in key=value form.
        assertTrue(delivery, delivery.contains(TOKEN));
        assertTrue(delivery, delivery.contains("alert=hello device"));
        assertTrue(delivery, delivery.contains("badge=3"));
        assertTrue(delivery, delivery.contains("alertSound=chime.aiff"));
        assertTrue(delivery, delivery.contains("customFields={room=chat}"));

        // An unknown token is still answered with an acknowledgement, not a fault, whose body is
        // "INVALID_REGID".
        assertEquals("INVALID_REGID", send(notification("unknown-device")).getBody());
    }

    /** A registration needs a token; a push with neither token nor a registered principal is refused. */
    @Test
    public void registrationAndPushWithoutTokenAreRefused() throws Exception
    {
        // With a null token the subscribe omits the token header, and the fault string names what
        // is missing.
        assertEquals("A push subscription needs a device token.", refused(subscribe("iOS:badge:sound", null)));

        APNPushMessage push = new APNPushMessage();
        PushSubscriptionInformation byPrincipal = new APNPushSubscriptionInformation();
        // The random principal name matches no registration, so the push has neither a token nor a
        // principal to resolve.
        byPrincipal.setPrincipalName("nobody-" + UUIDUtils.createUUID());
        push.setPushSubscriptionInformation(byPrincipal);
        refused(address(push));
    }

    /** A badge needs the badge flag and a sound the sound flag; a plain alert needs neither. */
    @Test
    public void badgeAndSoundFlags() throws Exception
    {
        // Turning off the badge flag and then setting a badge number must be refused, and the
        // sound case is the same; an alert-only push goes through with both flags off.
        APNPushMessage badge = notification(TOKEN);
        ((APNPushSubscriptionInformation)badge.getPushSubscriptionInformation()).setBadgeUpdateAllowed(false);
        badge.setApplicationBadgeNumber(1);
        refused(badge);

        APNPushMessage sound = notification(TOKEN);
        ((APNPushSubscriptionInformation)sound.getPushSubscriptionInformation()).setSoundPlayable(false);
        sound.setAlertSound("chime.aiff");
        refused(sound);

        APNPushMessage plain = notification(TOKEN);
        APNPushSubscriptionInformation none = (APNPushSubscriptionInformation)plain.getPushSubscriptionInformation();
        none.setBadgeUpdateAllowed(false);
        none.setSoundPlayable(false);
        plain.setAlertMessage("quiet");
        assertEquals(TOKEN, send(plain).getBody());
    }

    /** A token the provider calls invalid loses its registration, and later pushes to it are refused. */
    @Test
    public void invalidRegistrationIsRemoved() throws Exception
    {
        // A unique token per run, so no earlier registration can share it.
        String stale = "stale-" + UUIDUtils.createUUID();
        FlexClient client = register("iOS", stale);
        NotificationProviderService service = service();
        assertNotNull(service.getSubscriptionStore().lookup(stale));

        // The push has no token of its own, so sending it for the client uses that client's stored
        // registration; the stale token is answered with INVALID_REGID.
        assertEquals("INVALID_REGID", service.sendPushMessage(client, new APNPushMessage()));
        // After that answer the token no longer resolves, while lookup by client returns the old
        // registration marked not current, and a further send throws PushException.
        assertNull(service.getSubscriptionStore().lookup(stale));
        PushSubscriptionInformation removed = service.getSubscriptionStore().lookup(client);
        assertFalse(removed.isCurrent());
        try
        {
            service.sendPushMessage(client, new APNPushMessage());
            fail("a push to a removed registration was sent");
        }
        catch (PushException expected)
        {
            // refused
        }
    }

    /** Devices the APN account reports inactive lose their registration after the next APN send. */
    @Test
    public void inactiveDevicesAreDropped() throws Exception
    {
        // Replacing every '0' with 'e' gives a token of the same length that differs from TOKEN.
        final String inactive = TOKEN.replace('0', 'e');
        register("iOS", inactive);
        NotificationProviderService service = service();
        // The agent's account field is swapped through reflection, and the original is kept so the
        // finally block can restore it for later tests.
        Field field = MultiServicePushNotificationAgent.class.getDeclaredField("apnPushAccount");
        field.setAccessible(true);
        Object account = field.get(service.getAgent());
        APNPushAccount.ServiceSettings settings = new APNPushAccount.ServiceSettings();
        // The stand-in reaches no feedback service, so this account plays one reporting the device.
        field.set(service.getAgent(), new APNPushAccount(new FileInputStream(
            "src/main/webapp/WEB-INF/flex/apn-certificate.p12"), "apnpass", settings)
        {
            @Override
            public Set<String> resetInactiveDevices()
            {
                return Collections.singleton(inactive);
            }
        });
        try
        {
            assertNotNull(service.getSubscriptionStore().lookup(inactive));
            // Any APN send, here to TOKEN, must be followed by removal of the inactive token's
            // registration.
            send(notification(TOKEN));
            assertNull(service.getSubscriptionStore().lookup(inactive));
        }
        finally
        {
            field.set(service.getAgent(), account);
        }
    }

    // ---- helpers ----

    private static CommandMessage subscribe(String flags, String token)
    {
        CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
        // The flags header is always set; the token header only when a token is given.
        subscribe.setHeader("DSPushRegisteredInformation", flags);
        if (token != null)
            subscribe.setHeader("DSApplicationRegisteredForPush", token);
        // address also sets the push destination and fresh ids, so subscriptions go to the push
        // service.
        return address(subscribe);
    }

    /** A ping makes a FlexClient, which then registers its device. */
    private static FlexClient register(String flags, String token) throws Exception
    {
        CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
        // A "nil" FlexClient id asks the server to create one; its id comes back in the reply
        // header.
        ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
        String flexClientId = (String)send(ping).getHeader(Message.FLEX_CLIENT_ID_HEADER);
        assertNotNull(flexClientId);
        CommandMessage subscribe = subscribe(flags, token);
        // Carrying that id attaches the registration to that FlexClient, which is then looked up
        // on the server side through the broker.
        subscribe.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
        send(subscribe);
        return broker.getFlexClientManager().getFlexClient(flexClientId);
    }

    private static APNPushMessage notification(String token)
    {
        APNPushMessage push = new APNPushMessage();
        APNPushSubscriptionInformation information = new APNPushSubscriptionInformation();
        // The token travels inside the push's subscription information, not in a header.
        information.setDeviceToken(token);
        push.setPushSubscriptionInformation(information);
        return address(push);
    }

    private static <M extends Message> M address(M message)
    {
        // Every message goes to the push destination with new client and message ids, a "nil"
        // FlexClient id and the "my-amf" endpoint header; the same object is returned so calls can
        // be chained.
        message.setDestination("_DSPushNotification");
        message.setClientId(UUIDUtils.createUUID());
        message.setMessageId(UUIDUtils.createUUID());
        message.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
        message.setHeader(Message.ENDPOINT_HEADER, "my-amf");
        return message;
    }

    private static AcknowledgeMessage send(Message message) throws Exception
    {
        // A fault reply arrives as a ServerStatusException, so any reply here must be an
        // acknowledgement for the test to continue.
        Object reply = connection.call(null, message);
        assertTrue(String.valueOf(reply), reply instanceof AcknowledgeMessage);
        return (AcknowledgeMessage)reply;
    }

    /** Returns the text of the error the server answered with. */
    private static String refused(Message message) throws Exception
    {
        // Cleared first so the check below proves that the refused message logged no delivery.
        deliveries.clear();
        try
        {
            connection.call(null, message);
            fail("accepted: " + message);
            // fail always throws; this return exists only because Java requires every path to
            // return.
            return null;
        }
        catch (ServerStatusException expected)
        {
            assertTrue(deliveries.isEmpty());
            return ((ErrorMessage)expected.getData()).faultString;
        }
    }

    private static NotificationProviderService service()
    {
        // Returns the first NotificationProviderService among the broker's services, and fails the
        // test if there is none.
        for (Object service : broker.getServices().values())
        {
            if (service instanceof NotificationProviderService)
                return (NotificationProviderService)service;
        }
        throw new AssertionError("no push service");
    }
}
