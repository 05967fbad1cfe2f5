/*
 * Starts the shared test server, checks that the broker is running and of the expected broker and
 * client manager classes, then pings it over the servlet AMF channel and expects an
 * acknowledgement that carries a FlexClient id.
 */
package flex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;

/**
 * The web application starts and its broker answers a client.
 */
public class StartTest
{
    @Test
    public void pingOverServletAmfChannelIsAcknowledgedWithClientId() throws Exception
    {
        // start() checks whether Jetty already runs, so this test works whether or not another
        // test started the server first.
        MessageBroker broker = TestServer.start();
        assertNotNull(broker);
        assertTrue(broker.isStarted());
        // BlazeDS falls back to its plain broker and client manager when the project's fail to load.
        assertEquals("flex.messaging.AsyncMessageBroker", broker.getClass().getName());
        assertEquals("flex.messaging.client.AsyncFlexClientManager", broker.getFlexClientManager().getClass().getName());

        AMFConnection connection = new AMFConnection();
        try
        {
            connection.connect(TestServer.AMF_URL);
            CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            // The ping is sent with the FlexClient id nil; the acknowledgement must come back with
            // a FlexClient id header.
            ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
            Object reply = connection.call(null, ping);
            assertTrue(reply instanceof AcknowledgeMessage);
            assertNotNull(((Message)reply).getHeader(Message.FLEX_CLIENT_ID_HEADER));
        }
        finally
        {
            // Closed in finally so that a failed assertion does not leave the connection open.
            connection.close();
        }
    }
}
