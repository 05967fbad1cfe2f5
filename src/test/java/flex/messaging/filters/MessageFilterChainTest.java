/*
 * Registers one recording filter on each of the broker's async and sync filter chains, then drives
 * traffic through the NIO socket endpoint and the servlet polling endpoint so that requests and
 * pushes pass through both chains. Both filters append tagged strings to one shared list, and the
 * test checks that list at the end. It also checks that the async filter's null return for the
 * "drop" body keeps that push out of the NIO subscriber's poll. The filters are added before any
 * client traffic, so every later request and push can reach them.
 */
package flex.messaging.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.MessageContext;
import flex.messaging.TestServer;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.endpoints.NioHttpClient;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Filters added to the broker's chains, the way BlazeDS adds configured filters, see the
 * requests and the pushes of the socket server and servlet endpoints.
 */
public class MessageFilterChainTest
{
    /**
     * Written by filter code running on server threads and read by the test thread, hence a
     * copy-on-write list; it is static and never cleared here, so each entry stays for the life of
     * the class.
     */
    static final List<Object> seen = new CopyOnWriteArrayList<Object>();

    public static class RecordingAsyncFilter extends BaseAsyncMessageFilter
    {
        @Override
        public void in(MessageContext context)
        {
            // Records the request body, then defers to the base class so the request is still
            // handled as usual.
            seen.add("async-in:" + context.getRequestMessage().getBody());
            super.in(context);
        }

        @Override
        public AsyncMessage filterPush(AsyncMessage message, FlexClient recipient, Endpoint endpoint)
        {
            seen.add("async-push:" + message.getBody());
            // Returning null is how this filter drops a push: the "drop" message is recorded here
            // but never reaches the NIO poll, which therefore holds only "keep".
            return "drop".equals(message.getBody()) ? null : message;
        }
    }

    public static class RecordingSyncFilter extends BaseSyncMessageFilter
    {
        @Override
        public AsyncMessage filterRequest(Message message, Endpoint endpoint)
        {
            seen.add("sync-in:" + message.getBody());
            return super.filterRequest(message, endpoint);
        }

        @Override
        public boolean filterPush(AsyncMessage message, FlexClient recipient, Endpoint endpoint)
        {
            seen.add("sync-push:" + message.getBody());
            // Always true, so the sync chain lets every push through after recording it.
            return true;
        }
    }

    @Test
    public void filtersSeeRequestsAndPushes() throws Exception
    {
        // The broker is cast to AsyncMessageBroker because both filter chains are reached through
        // its getters.
        AsyncMessageBroker broker = (AsyncMessageBroker)TestServer.start();
        // BlazeDS finds the chains' add(...) by reflection for configured filters.
        AsyncMessageFilterChain.class.getDeclaredMethod("add", BaseAsyncMessageFilter.class)
            .invoke(broker.getAsyncMessageFilterChain(), new RecordingAsyncFilter());
        SyncMessageFilterChain.class.getDeclaredMethod("add", BaseSyncMessageFilter.class)
            .invoke(broker.getSyncMessageFilterChain(), new RecordingSyncFilter());

        // Socket server endpoint: requests and pushes pass the async chain; a push it drops is not delivered.
        NioHttpClient nio = new NioHttpClient(false);
        // Pinging first gives the NIO client a FlexClient before it subscribes to "chat".
        nio.ping("/nioamf");
        CommandMessage subscribe = NioHttpClient.command(CommandMessage.SUBSCRIBE_OPERATION, "chat");
        // Each subscription gets a fresh UUID as its client id.
        subscribe.setClientId(UUIDUtils.createUUID());
        nio.send("/nioamf", subscribe);

        // Servlet endpoint: requests and pushes pass the sync chain.
        AMFConnection servlet = new AMFConnection();
        try
        {
            servlet.connect("http://localhost:" + TestServer.PORT + "/messagebroker/amfpolling");
            CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            // A "nil" FlexClient id asks the server for a new FlexClient, and the reply header
            // carries the id it created.
            ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
            String dsId = (String)((Message)servlet.call(null, ping)).getHeader(Message.FLEX_CLIENT_ID_HEADER);
            CommandMessage servletSubscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
            servletSubscribe.setDestination("chat");
            servletSubscribe.setClientId(UUIDUtils.createUUID());
            // Carrying that id ties this subscription to the servlet client's FlexClient, so
            // pushes for "chat" are queued for it as well.
            servletSubscribe.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
            servlet.call(null, servletSubscribe);

            // "drop" is published before "keep"; each publish passes through the sync chain's
            // request filter and is pushed to both subscribers.
            for (String body : new String[] {"drop", "keep"})
            {
                AsyncMessage publish = NioHttpClient.publish("chat", body);
                publish.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
                servlet.call(null, publish);
            }

            // The NIO poll reply's body is the array of pushes queued for that client; only "keep"
            // survives because the async filter returned null for "drop".
            Object[] polled = (Object[])((CommandMessage)nio.send("/nioamf",
                NioHttpClient.command(CommandMessage.POLL_OPERATION, null)).data(0)).getBody();
            assertEquals(1, polled.length);
            assertEquals("keep", ((Message)polled[0]).getBody());

            CommandMessage poll = new CommandMessage(CommandMessage.POLL_OPERATION);
            poll.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
            // Polling the servlet channel collects the pushes queued for its subscriber; the reply
            // is not checked, only the records asserted below.
            servlet.call(null, poll);
        }
        finally
        {
            servlet.close();
        }
        // Each assertion prints the whole record list on failure; only "keep" is checked for
        // sync-in, while "drop" must show up as an async push to prove the dropped message reached
        // the filter.
        assertTrue(seen.toString(), seen.contains("sync-in:keep"));
        assertTrue(seen.toString(), seen.contains("async-push:drop"));
        assertTrue(seen.toString(), seen.contains("async-push:keep"));
        assertTrue(seen.toString(), seen.contains("sync-push:keep"));
        // The async request filter is checked only by prefix, since the NIO requests that pass it
        // carry varied bodies.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> ((String)s).startsWith("async-in:")));
    }
}
