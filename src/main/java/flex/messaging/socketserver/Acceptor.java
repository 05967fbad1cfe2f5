/*
 * Runs one blocking accept loop per bind address on its own daemon thread. start binds a
 * ServerSocketChannel and launches the thread, and stop closes the channel to end it; both use the
 * lock, and the loop reads the volatile running flag without it. Each accepted channel is checked
 * against the server's connection limit and screening. It then gets the socket settings and is
 * counted before the server registers it. When the hand-over throws, the channel is closed and the
 * loop carries on.
 */
package flex.messaging.socketserver;

import flex.messaging.LocalizedException;
import flex.messaging.log.Log;
import flex.messaging.socketserver.config.SocketSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Listens on one bind address of a socket server and hands every accepted connection to it. A
 * connection beyond the server's maximum connection count, or from an address the server's access
 * rules reject, is closed right away.
 */
class Acceptor implements Runnable
{
    private static final int ERR_MSG_BIND_FAILED = 13555;

    private final SocketServer server;
    private final String id;
    private final BindSocketAddress bindSocketAddress;
    private final SocketSettings socketSettings;
    /**
     * Guards serverChannel and thread across start, stop, getLocalPort and the start of run.
     */
    private final Object lock = new Object();
    private ServerSocketChannel serverChannel;
    private Thread thread;
    private volatile boolean running;

    /**
     * Creates an acceptor.
     *
     * @param server The server the connections are handed to.
     * @param id The id of the acceptor, used in its thread name.
     * @param bindSocketAddress The address to listen on.
     * @param socketSettings The options for accepted sockets, or null for the system defaults.
     */
    Acceptor(SocketServer server, String id, BindSocketAddress bindSocketAddress, SocketSettings socketSettings)
    {
        this.server = server;
        this.id = id;
        this.bindSocketAddress = bindSocketAddress;
        this.socketSettings = socketSettings;
    }

    /**
     * Binds the address and starts the accept thread.
     *
     * @throws LocalizedException When the address can not be bound.
     */
    void start()
    {
        synchronized (lock)
        {
            // A second start while running returns without binding again.
            if (running)
                return;
            InetSocketAddress address = new InetSocketAddress(bindSocketAddress.getAddress(), bindSocketAddress.getPort());
            try
            {
                serverChannel = ServerSocketChannel.open();
                // Address reuse only takes effect when set before bind.
                serverChannel.socket().setReuseAddress(server.isReuseAddressEnabled());
                // Set on the listening socket before bind so accepted sockets take it over, which
                // matters for sizes above 64K.
                if (socketSettings != null && socketSettings.getReceiveBufferSize() > 0)
                    serverChannel.socket().setReceiveBufferSize(socketSettings.getReceiveBufferSize());
                int backlog = server.getAcceptBacklog();
                // A backlog of 0 or less is passed as 0, which lets the library choose its
                // default; for example -1 becomes 0.
                serverChannel.socket().bind(address, backlog > 0 ? backlog : 0);
            }
            catch (IOException e)
            {
                // Closes the partly opened channel so a failed bind leaves no socket open.
                closeServerChannel();
                LocalizedException le = new LocalizedException();
                le.setMessage(ERR_MSG_BIND_FAILED, new Object[]{server.getId(), bindSocketAddress});
                le.setRootCause(e);
                throw le;
            }
            // Set only after a successful bind, so a failed start can be called again.
            running = true;
            thread = new Thread(this, server.getId() + "-" + id);
            int priority = server.getAcceptPriority();
            // -1 keeps the priority the new thread inherits from the caller.
            if (priority != -1)
                thread.setPriority(priority);
            thread.setDaemon(true);
            thread.start();
            if (Log.isInfo())
                Log.getLogger(server.getLogCategory()).info("SocketServer '" + server.getId() + "' is listening on "
                        + serverChannel.socket().getLocalSocketAddress() + ".");
        }
    }

    /**
     * Stops accepting, closes the listening socket and waits for the accept thread to end.
     */
    void stop()
    {
        Thread t;
        // The flag is cleared and the channel closed under the lock, but the join happens outside
        // it, because run takes the same lock when it starts.
        synchronized (lock)
        {
            if (!running)
                return;
            running = false;
            closeServerChannel();
            t = thread;
            thread = null;
        }
        // Joining from the accept thread itself would only wait on itself until the timeout.
        if (t != null && t != Thread.currentThread())
        {
            try
            {
                // Waits at most 5 seconds, then returns even if the thread is still running.
                t.join(5000);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @return The port actually bound, or -1 when not listening.
     */
    int getLocalPort()
    {
        synchronized (lock)
        {
            // After binding port 0 this is the ephemeral port the system chose.
            return serverChannel != null ? serverChannel.socket().getLocalPort() : -1;
        }
    }

    /**
     * The accept loop.
     */
    public void run()
    {
        ServerSocketChannel channel;
        synchronized (lock)
        {
            channel = serverChannel;
        }
        while (running)
        {
            SocketChannel client;
            try
            {
                // Blocks until a connection arrives; closing the channel in stop makes this throw
                // ClosedChannelException, which ends the loop.
                client = channel.accept();
            }
            catch (ClosedChannelException e)
            {
                break;
            }
            catch (IOException e)
            {
                // An error caused by stop ends the loop; while still running, the error is logged
                // and accepting goes on.
                if (!running)
                    break;
                if (Log.isWarn())
                    Log.getLogger(server.getLogCategory()).warn("Acceptor '" + id + "' of SocketServer '" + server.getId()
                            + "' failed to accept a connection.", e);
                continue;
            }
            if (client == null)
                continue;
            try
            {
                handle(client);
            }
            catch (RuntimeException e)
            {
                if (Log.isError())
                    Log.getLogger(server.getLogCategory()).error("Acceptor '" + id + "' of SocketServer '" + server.getId()
                            + "' failed to hand over a connection.", e);
                // The client is closed and the loop continues, so one bad hand-over does not stop
                // the acceptor.
                close(client);
            }
        }
    }

    private void handle(SocketChannel client)
    {
        int max = server.getMaxConnectionCount();
        // -1 means no limit; with a maximum of 100 and 100 open connections, the new one is
        // closed.
        if (max != -1 && server.getConnectionCount() >= max)
        {
            if (Log.isDebug())
                Log.getLogger(server.getLogCategory()).debug("SocketServer '" + server.getId() + "' is at its maximum of " + max
                        + " connections and ignores the connection from " + client.socket().getRemoteSocketAddress() + ".");
            close(client);
            return;
        }
        if (!server.screenSocketConnection(client))
        {
            close(client);
            return;
        }
        if (socketSettings != null)
        {
            try
            {
                socketSettings.apply(client.socket());
            }
            catch (SocketException e)
            {
                // Failing to apply the settings is only logged; the connection is still kept.
                if (Log.isWarn())
                    Log.getLogger(server.getLogCategory()).warn("SocketServer '" + server.getId()
                            + "' could not apply its socket settings to an accepted connection.", e);
            }
        }
        // The count rises before registration, so the next limit check already includes this
        // connection.
        server.incrementConnectionCount();
        server.registerSocketConnection(client);
    }

    private void close(SocketChannel client)
    {
        try
        {
            client.close();
        }
        catch (IOException ignore)
        {
            // The connection is dropped anyway.
        }
    }

    private void closeServerChannel()
    {
        // Errors while closing are logged rather than thrown, so start can still report its bind
        // failure and stop still finishes.
        if (serverChannel != null)
        {
            try
            {
                serverChannel.close();
            }
            catch (IOException e)
            {
                if (Log.isWarn())
                    Log.getLogger(server.getLogCategory()).warn("Acceptor '" + id + "' of SocketServer '" + server.getId()
                            + "' failed to close its server socket.", e);
            }
        }
    }
}
