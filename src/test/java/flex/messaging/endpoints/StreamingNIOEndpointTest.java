/*
 * Tests the NIO HTTP streaming endpoints end to end for both AMF and AMFX. stream() drives one
 * streaming session through a NioHttpClient: a ping to get a FlexClient id, an open request on its
 * own socket, a subscribe sent as an ordinary request, a publish from another client that must
 * arrive on the open stream, and a close sent on a second socket. decode() turns what
 * readStreamedMessage returns into a message: AMF items pass through and AMFX text is parsed. A
 * separate test checks that a poll and an open without a DSId are refused.
 */
package flex.messaging.endpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.messaging.TestServer;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amfx.AmfxMessageDeserializer;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Streaming AMF and AMFX over NIO HTTP: open, pushes, heartbeats, close.
 */
public class StreamingNIOEndpointTest
{
    /**
     * The server is started once for the class, before any test opens a connection.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        TestServer.start();
    }

    @Test
    public void streamingAmfCarriesAPublish() throws Exception
    {
        // The boolean picks the format: false expects AMF objects on the stream, true expects AMFX
        // text that decode() must parse.
        stream("/streamingamf", false);
    }

    @Test
    public void streamingAmfxCarriesAPublish() throws Exception
    {
        stream("/streaminghttp", true);
    }

    /** Opens a stream, receives a publish on it and closes it again. */
    private void stream(String path, boolean amfx) throws Exception
    {
        NioHttpClient client = new NioHttpClient(amfx);
        // The ping has to come first: the next line reads client.flexClientId to build the DSId
        // form body.
        client.ping(path);
        // This same form body goes with the open, the close and the second open, so all three
        // requests name the same FlexClient.
        byte[] dsId = ("DSId=" + client.flexClientId).getBytes(StandardCharsets.US_ASCII);
        try (Socket stream = client.open())
        {
            // The client's User-Agent matches no user-agent settings: the stream is granted anyway.
            client.write(stream, path + "?command=open&version=1", "application/x-www-form-urlencoded", dsId);
            InputStream in = stream.getInputStream();
            NioHttpClient.Response head = NioHttpClient.readHead(in);
            assertEquals(200, head.status);
            // A chunked reply keeps the response open, so each later push arrives as another chunk
            // on this socket.
            assertEquals("chunked", head.headers.get("transfer-encoding"));
            // The first item on a new stream is an acknowledgement correlated to "open". Its body
            // is the stream id, which the subscribe and the close both need.
            AcknowledgeMessage open = (AcknowledgeMessage)decode(NioHttpClient.readStreamedMessage(in, amfx));
            assertEquals("open", open.getCorrelationId());
            String streamId = (String)open.getBody();

            CommandMessage subscribe = NioHttpClient.command(CommandMessage.SUBSCRIBE_OPERATION, "chat");
            // The subscribe's client id is built from the stream id returned above, and the
            // publish below is expected on this stream.
            subscribe.setClientId("streamed-" + streamId);
            assertTrue(client.send(path, subscribe).data(0) instanceof AcknowledgeMessage);
            // The publish comes from a different client, so the body has to travel through the
            // "chat" destination before it is pushed here.
            NIOAMFEndpointTest.publishFromAnotherClient("streamed");
            AsyncMessage pushed = (AsyncMessage)decode(NioHttpClient.readStreamedMessage(in, amfx));
            assertEquals("streamed", pushed.getBody());
            // Only the AMF case checks for a heartbeat: a chunk holding the single byte 0 must
            // follow the push.
            if (!amfx) // streaming-nio-amf beats every second while no message goes out
                assertArrayEquals(new byte[] {0}, NioHttpClient.readStreamChunk(in));

            // The close needs its own connection because the stream socket is still taken by the
            // open response.
            try (Socket close = client.open())
            {
                client.write(close, path + "?command=close&streamId=" + streamId + "&version=1",
                             "application/x-www-form-urlencoded", dsId);
                assertEquals(200, NioHttpClient.readHead(close.getInputStream()).status);
            }
            // Draining to end of stream blocks until the server ends the chunked response, so the
            // reopen below only runs after the close has taken effect.
            in.transferTo(OutputStream.nullOutputStream()); // returns once the server ends the stream
        }
        // The closed stream gave its slot back, so the session may stream again.
        try (Socket again = client.open())
        {
            // A 200 here shows the session may open a stream again, which the test takes as the
            // closed stream's slot having been returned.
            client.write(again, path + "?command=open&version=1", "application/x-www-form-urlencoded", dsId);
            assertEquals(200, NioHttpClient.readHead(again.getInputStream()).status);
        }
    }

    /** AMF 3 arrives decoded; an AMFX object is read inside an AMFX envelope. */
    private static Object decode(Object streamed) throws Exception
    {
        // Anything that is not a String is returned unchanged, because readStreamedMessage already
        // decoded the AMF form.
        if (!(streamed instanceof String))
            return streamed;
        // The AMFX object is wrapped in an envelope with one /1/onResult body, so the deserializer
        // puts it in body 0.
        String xml = "<amfx ver=\"3\"><body targetURI=\"/1/onResult\" responseURI=\"\">" + streamed + "</body></amfx>";
        ActionMessage message = new ActionMessage();
        AmfxMessageDeserializer deserializer = new AmfxMessageDeserializer();
        deserializer.initialize(SerializationContext.getSerializationContext(),
                                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
        deserializer.readMessage(message, new ActionContext());
        return message.getBody(0).getData();
    }

    @Test
    public void pollAndMalformedOpenAreRefused() throws Exception
    {
        NioHttpClient client = new NioHttpClient(false);
        client.ping("/streamingamf");
        // A poll on the streaming endpoint comes back as an ErrorMessage whose fault code is
        // Server.PollNotSupported, not as an acknowledgement.
        Object reply = client.send("/streamingamf", NioHttpClient.command(CommandMessage.POLL_OPERATION, null)).data(0);
        assertEquals("Server.PollNotSupported", ((ErrorMessage)reply).faultCode);

        try (Socket stream = client.open())
        {
            // There is no content type and no DSId in the body, and the open is answered with
            // status 400.
            client.write(stream, "/streamingamf?command=open&version=1", null, "nothing".getBytes(StandardCharsets.US_ASCII));
            assertEquals(400, NioHttpClient.readHead(stream.getInputStream()).status);
        }
    }
}
