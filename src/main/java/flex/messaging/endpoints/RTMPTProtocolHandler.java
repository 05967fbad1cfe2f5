package flex.messaging.endpoints;

import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCWriteRequest;
import flex.messaging.log.Log;
import flex.messaging.socketserver.Connection;
import flex.messaging.util.UUIDUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves RTMPT, RTMP tunnelled through HTTP POSTs on the RTMP port:
 * <ul>
 * <li><code>/open/1</code> opens a tunnel and answers with its id and a newline;</li>
 * <li><code>/send/&lt;id&gt;/&lt;n&gt;</code> feeds the body to the tunnel's RTMP connection;</li>
 * <li><code>/idle/&lt;id&gt;/&lt;n&gt;</code> only polls;</li>
 * <li><code>/close/&lt;id&gt;/&lt;n&gt;</code> closes the tunnel.</li>
 * </ul>
 * Send and idle are answered with one poll-delay byte followed by the RTMP bytes the connection
 * has to write. Every other request goes on to the NIO HTTP handling of the base class.
 */
public class RTMPTProtocolHandler extends HttpProtocolHandler
{
    private static final String CONTENT_TYPE = "application/x-fcs";
    private static final String SHORT_NAME = "RTMPTProtocolHandler";

    /** The longest poll delay a client is told to wait; 1 means poll again at once. */
    private static final int MAX_POLL_DELAY = 0x21;

    /** A configured client poll wait is sent as a poll delay in steps of this many milliseconds. */
    private static final int POLL_DELAY_STEP_MILLIS = 100;

    /** How long an idle poll with nothing to return is held when polling clients are blocked. */
    private static final long BLOCKED_POLL_MILLIS = 2000;

    /** Releases held idle polls once their time is up. */
    private static final Timer BLOCKED_POLL_TIMER = new Timer("RTMPTBlockedPollTimer", true);

    protected final RTMPEndpoint endpoint;

    /**
     * Creates the handler for a connection whose first bytes were not direct RTMP.
     *
     * @param connection The socket connection.
     * @param endpoint The RTMP endpoint of the port.
     * @param httpProtocolSettings The HTTP settings used to parse requests.
     */
    public RTMPTProtocolHandler(Connection connection, RTMPEndpoint endpoint, HttpProtocolSettings httpProtocolSettings)
    {
        super(connection, endpoint.getMessageBroker(), httpProtocolSettings);
        this.endpoint = endpoint;
        shortClassNameForLogging = SHORT_NAME;
    }

    /**
     * Serves the RTMPT commands and passes other requests on.
     *
     * @param request The parsed request.
     * @throws HttpException 404 for a tunnel that does not exist.
     */
    @Override
    protected void processRequest(HttpRequest request) throws HttpException
    {
        String uri = request.getRequestURI();
        int query = uri.indexOf('?');
        if (query != -1)
            uri = uri.substring(0, query);
        String[] path = uri.startsWith("/") ? uri.substring(1).split("/") : new String[0];
        String command = path.length >= 2 ? path[0] : "";
        boolean open = command.equals("open");
        if (!open && !command.equals("send") && !command.equals("idle") && !command.equals("close"))
        {
            super.processRequest(request);
            return;
        }

        if (open)
        {
            RTMPTConnection rtmpt = new RTMPTConnection(endpoint, connection);
            endpoint.registerRTMPConnection(rtmpt);
            endpoint.getSocketServer().scheduleConnectionForTimeout(rtmpt);
            respond(request, (rtmpt.getId() + "\n").getBytes(StandardCharsets.US_ASCII));
            return;
        }

        RTMPConnection found = endpoint.getRTMPConnection(path[1]);
        if (!(found instanceof RTMPTConnection))
            throw new HttpException(HttpResponse.STATUS_CODE_404_NOT_FOUND);
        RTMPTConnection rtmpt = (RTMPTConnection) found;
        rtmpt.updateLastUse();

        if (command.equals("close"))
        {
            rtmpt.close();
            respond(request, new byte[] {0});
            return;
        }
        if (command.equals("send"))
        {
            byte[] body = request.getBody();
            if (body != null && body.length > 0)
                rtmpt.doRead(ByteBuffer.wrap(body));
        }
        else if (endpoint.isBlockRTMPTPollingClients() && rtmpt.holdPoll(this, request))
        {
            return;
        }
        respondPoll(request, rtmpt);
    }

    /**
     * Answers a send or idle request with the poll delay and the connection's pending output.
     */
    void respondPoll(HttpRequest request, RTMPTConnection rtmpt)
    {
        byte[] data = rtmpt.drainOutput();
        byte[] body = new byte[data.length + 1];
        body[0] = (byte) rtmpt.pollDelay(data.length > 0);
        System.arraycopy(data, 0, body, 1, data.length);
        respond(request, body);
    }

    private void respond(HttpRequest request, byte[] body)
    {
        HttpResponse response = request.getResponse();
        response.setStatusCode(HttpResponse.STATUS_CODE_200_OK);
        response.addHeader("Content-Type", CONTENT_TYPE);
        response.addIntHeader("Content-Length", body.length);
        response.addHeader("Cache-Control", "no-cache");
        try
        {
            OutputStream out = response.getOutputStream();
            out.write(body);
            response.flush();
        }
        catch (IOException e)
        {
            // The HTTP connection closed; the tunnel stays open for the client's next request.
            if (Log.isDebug())
                Log.getLogger(RTMPEndpoint.LOG_CATEGORY).debug(SHORT_NAME + FOR_CONN + connection.getId()
                        + "' could not answer " + request.getRequestURI() + ": " + e.getMessage());
        }
    }

    /**
     * An RTMP connection carried over RTMPT requests. It outlives the HTTP connections that carry
     * it and is found again through the endpoint by its id.
     */
    public static class RTMPTConnection extends RTMPConnection
    {
        private static final String ID_SUFFIX = "-rtmpt";

        private final Object drainLock = new Object();
        private int emptyPolls;
        private RTMPTProtocolHandler heldPollHandler;
        private HttpRequest heldPollRequest;

        /**
         * Creates the connection of a newly opened tunnel.
         *
         * @param endpoint The RTMP endpoint.
         * @param connection The HTTP connection that opened the tunnel, for the client info.
         */
        public RTMPTConnection(RTMPEndpoint endpoint, Connection connection)
        {
            super(endpoint);
            id = UUIDUtils.createUUID() + ID_SUFFIX;
            setClientInfo(connection);
        }

        /**
         * Closes the tunnel without a disconnect status.
         *
         * @param disconnectChannel Whether the client is sent a disconnect status first.
         */
        @Override
        public void close(boolean disconnectChannel)
        {
            close(disconnectChannel, false);
        }

        /**
         * Closes the tunnel and invalidates its session unless a newer connection has joined it.
         * A disconnect status goes out with the answer to a held poll, if there is one.
         *
         * @param disconnectChannel Whether the client is sent a disconnect status first.
         * @param allowReconnect Whether that status lets the client reconnect.
         */
        @Override
        public void close(boolean disconnectChannel, boolean allowReconnect)
        {
            synchronized (this)
            {
                if (state == STATE_CLOSED)
                    return;
                state = STATE_CLOSED;
            }
            endpoint.unregisterRTMPConnection(this);
            cancelTimeout();
            if (disconnectChannel)
                sendDisconnect(allowReconnect);
            releaseHeldPoll();
            if (session != null)
            {
                session.removeSessionDestroyedListener(this);
                session.unsetConnection(this);
                if (!session.isConnected())
                    session.invalidate();
            }
        }

        /**
         * Passes chunk-layer events to the output; answers they queue go out with the held poll
         * or the next request.
         */
        @Override
        public void onAck(Object context, int event, Object arg1, Object arg2)
        {
            final boolean[] scheduled = {false};
            TCWriteRequest request = new TCWriteRequest()
            {
                public boolean isShouldScheduleWrite()
                {
                    return scheduled[0];
                }

                public void setShouldScheduleWrite(boolean value)
                {
                    scheduled[0] = value;
                }

                public void scheduleWrite()
                {
                    releaseHeldPoll();
                }
            };
            boolean ready = tcChunkOutputStream.handleFlowControlEvent(event, arg1, arg2, request);
            if (request.isShouldScheduleWrite() || ready)
                request.scheduleWrite();
        }

        /**
         * Queues the message and answers a held poll with it.
         */
        @Override
        public void send(TCMessage outMessage)
        {
            super.send(outMessage);
            releaseHeldPoll();
        }

        /**
         * A tunnel that sees no request for the idle timeout is closed.
         */
        @Override
        public void timeout()
        {
            close();
        }

        @Override
        protected boolean handleClose(TCCommand tcCommand)
        {
            close();
            return true;
        }

        /**
         * Writes out everything the connection can send now.
         */
        byte[] drainOutput()
        {
            synchronized (drainLock)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ByteBuffer buffer = ByteBuffer.allocate(8192);
                do
                {
                    buffer.clear();
                    doWrite(buffer);
                    bytes.write(buffer.array(), 0, buffer.position());
                }
                while (!buffer.hasRemaining());
                return bytes.toByteArray();
            }
        }

        /**
         * The poll delay byte: 1 after data; otherwise the configured client wait in 100 ms steps,
         * or, with none configured, one step more for each empty poll in a row, up to 0x21.
         */
        synchronized int pollDelay(boolean hadData)
        {
            if (hadData)
            {
                emptyPolls = 0;
                return 1;
            }
            int wait = endpoint.getRTMPTPollWaitMillisOnClient();
            if (wait >= 0)
                return Math.min(MAX_POLL_DELAY, 1 + wait / POLL_DELAY_STEP_MILLIS);
            emptyPolls = Math.min(emptyPolls + 1, MAX_POLL_DELAY - 1);
            return 1 + emptyPolls;
        }

        /**
         * Holds an idle poll while the connection has nothing to send, until output is queued or
         * the hold time is up. Returns false, and holds nothing, when output is waiting or
         * another poll is already held.
         */
        boolean holdPoll(RTMPTProtocolHandler handler, final HttpRequest request)
        {
            synchronized (this)
            {
                if (state != STATE_OPEN || heldPollRequest != null || needsWrite())
                    return false;
                heldPollHandler = handler;
                heldPollRequest = request;
            }
            BLOCKED_POLL_TIMER.schedule(new TimerTask()
            {
                public void run()
                {
                    releaseHeldPoll(request);
                }
            }, BLOCKED_POLL_MILLIS);
            return true;
        }

        private void releaseHeldPoll()
        {
            releaseHeldPoll(null);
        }

        /**
         * Answers the held poll, or only the given one when a request is named.
         */
        private void releaseHeldPoll(HttpRequest only)
        {
            RTMPTProtocolHandler handler;
            HttpRequest request;
            synchronized (this)
            {
                if (heldPollRequest == null || (only != null && only != heldPollRequest))
                    return;
                handler = heldPollHandler;
                request = heldPollRequest;
                heldPollHandler = null;
                heldPollRequest = null;
            }
            handler.respondPoll(request, this);
        }
    }
}
