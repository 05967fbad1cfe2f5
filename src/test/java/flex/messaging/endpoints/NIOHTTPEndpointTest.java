/*
 * Checks AMFX (XML) messaging on the NIO HTTP endpoint at /niohttp. A subscriber polls and
 * receives what another client published, and the reply is typed application/xml. A request
 * labelled with another content type is not accepted.
 */
package flex.messaging.endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import flex.messaging.TestServer;
import flex.messaging.messages.CommandMessage;

import java.io.EOFException;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AMFX (XML) over the NIO HTTP endpoint.
 */
public class NIOHTTPEndpointTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestServer.start();
    }

    @Test
    public void subscribePublishAndPollInAmfx() throws Exception
    {
        NioHttpClient client = NIOAMFEndpointTest.subscriber("/niohttp", true);
        NIOAMFEndpointTest.publishFromAnotherClient("hello xml");
        // A URL in the query string leaves the path that selects the endpoint as it is.
        NioHttpClient.Response response = client.send("/niohttp?back=http://localhost/x", NioHttpClient.command(CommandMessage.POLL_OPERATION, null));
        assertEquals("application/xml", response.headers.get("content-type"));
        NIOAMFEndpointTest.assertPolled(response.data(0), "hello xml");
    }

    @Test
    public void otherContentTypeIsRefused() throws Exception
    {
        NioHttpClient client = new NioHttpClient(true);
        try (Socket socket = client.open())
        {
            // The client is in AMFX mode and the body is a valid ping, but the request says
            // text/xml instead of the application/xml that send uses, so only the content type
            // differs.
            client.write(socket, "/niohttp", "text/xml",
                         client.encode(NioHttpClient.command(CommandMessage.CLIENT_PING_OPERATION, null)));
            try
            {
                // readHead throws EOFException from readLine when the connection closes before a
                // status line, so either outcome counts as a refusal.
                assertNotEquals(200, NioHttpClient.readHead(socket.getInputStream()).status);
            }
            catch (EOFException closed)
            {
                // refused by closing the connection
            }
        }
    }
}
