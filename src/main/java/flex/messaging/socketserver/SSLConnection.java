package flex.messaging.socketserver;

import flex.messaging.log.Log;
import flex.messaging.ssl.SSLContextBuilder;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * A server side connection secured by TLS. The handshake runs over the reader and writer passes of
 * the connection before the protocol handler is told it is connected; afterwards reads are
 * decrypted before they reach the handler and the handler's output is encrypted before it is sent.
 * Closing sends a close_notify alert.
 */
public class SSLConnection extends Connection
{
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine engine;
    private final Object sslLock = new Object();

    /**
     * Encrypted bytes received and not yet decrypted; kept in write mode.
     */
    private ByteBuffer netIn;

    /**
     * Encrypted bytes waiting to be sent; kept in read mode.
     */
    private ByteBuffer netOut;

    /**
     * Decrypted bytes not yet handed to the protocol handler; kept in write mode.
     */
    private ByteBuffer appIn;

    private boolean handshakeDone;
    private boolean inboundDone;
    private boolean outboundClosed;
    private int shutdownAttempts;

    /**
     * Creates the connection and its server mode TLS engine.
     *
     * @param sslContext The context creating the engine.
     * @param sslContextBuilder The settings for client authentication ("want", "need" or "none") and
     * the enabled cipher suites; may be null.
     */
    protected SSLConnection(SocketChannel clientSocketChannel, SelectionKey key, BaseReactor reactor, ByteBufferManager byteBufferManager,
            int readBufferSize, int writeBufferSize, String logCategory, SSLContext sslContext, SSLContextBuilder sslContextBuilder)
    {
        super(clientSocketChannel, key, reactor, byteBufferManager, readBufferSize, writeBufferSize, logCategory);
        Socket socket = clientSocketChannel.socket();
        engine = socket.getInetAddress() != null ? sslContext.createSSLEngine(socket.getInetAddress().getHostAddress(), socket.getPort())
                : sslContext.createSSLEngine();
        engine.setUseClientMode(false);
        if (sslContextBuilder != null)
        {
            String clientAuth = sslContextBuilder.getClientAuth();
            if (SSLContextBuilder.CLIENT_AUTH_NEED.equals(clientAuth))
                engine.setNeedClientAuth(true);
            else if (SSLContextBuilder.CLIENT_AUTH_WANT.equals(clientAuth))
                engine.setWantClientAuth(true);
            List<String> cipherSuites = sslContextBuilder.getEnabledCipherSuites();
            if (cipherSuites != null && !cipherSuites.isEmpty())
                engine.setEnabledCipherSuites(cipherSuites.toArray(new String[cipherSuites.size()]));
        }
        int packetSize = engine.getSession().getPacketBufferSize();
        netIn = ByteBuffer.allocate(packetSize);
        netOut = ByteBuffer.allocate(packetSize);
        netOut.flip();
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    }

    /**
     * @return true.
     */
    @Override
    public boolean isSecure()
    {
        return true;
    }

    /**
     * Advances the TLS handshake as far as the available data allows; once it has finished the
     * connection opens and the protocol handler is told it is connected.
     */
    @Override
    protected void handshake() throws IOException
    {
        boolean done;
        synchronized (sslLock)
        {
            if (!handshakeDone)
            {
                if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && !engine.getSession().isValid())
                    engine.beginHandshake();
                handshakeDone = runHandshake();
            }
            done = handshakeDone;
        }
        if (done)
            super.handshake();
    }

    /**
     * @return Whether the handshake has finished.
     */
    private boolean runHandshake() throws IOException
    {
        flushNetOut();
        if (netOut.hasRemaining())
        {
            scheduleWrite();
            return false;
        }
        while (true)
        {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            switch (status)
            {
                case NEED_TASK:
                    runTasks();
                    break;
                case NEED_WRAP:
                    wrap(EMPTY);
                    flushNetOut();
                    if (netOut.hasRemaining())
                    {
                        scheduleWrite();
                        return false;
                    }
                    break;
                case NEED_UNWRAP:
                    if (!unwrapOnce())
                    {
                        int n = getSocketChannel().read(netIn);
                        if (n == -1)
                            throw new EOFException("Connection '" + id + "' closed during the TLS handshake.");
                        if (n == 0)
                            return false;
                        updateLastUse();
                    }
                    break;
                case FINISHED:
                case NOT_HANDSHAKING:
                    return true;
                default:
                    // NEED_UNWRAP_AGAIN of newer runtimes: unwrap the buffered data again.
                    unwrapOnce();
                    break;
            }
        }
    }

    /**
     * Unwraps buffered network bytes once.
     *
     * @return false when more network bytes are needed.
     */
    private boolean unwrapOnce() throws IOException
    {
        netIn.flip();
        SSLEngineResult result;
        try
        {
            result = engine.unwrap(netIn, appIn);
        }
        finally
        {
            netIn.compact();
        }
        switch (result.getStatus())
        {
            case BUFFER_UNDERFLOW:
                if (netIn.position() == netIn.capacity())
                    netIn = enlarge(netIn, engine.getSession().getPacketBufferSize());
                return false;
            case BUFFER_OVERFLOW:
                appIn = enlarge(appIn, engine.getSession().getApplicationBufferSize());
                return true;
            case CLOSED:
                inboundDone = true;
                return result.bytesConsumed() > 0 || result.bytesProduced() > 0
                        || engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
            default:
                return true;
        }
    }

    /**
     * Encrypts source bytes into the pending network output.
     */
    private SSLEngineResult wrap(ByteBuffer src) throws IOException
    {
        while (true)
        {
            netOut.compact();
            SSLEngineResult result;
            try
            {
                result = engine.wrap(src, netOut);
            }
            finally
            {
                netOut.flip();
            }
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
            {
                ByteBuffer bigger = ByteBuffer.allocate(netOut.remaining() + engine.getSession().getPacketBufferSize());
                bigger.put(netOut);
                bigger.flip();
                netOut = bigger;
                continue;
            }
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
                runTasks();
            return result;
        }
    }

    private void runTasks()
    {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null)
            task.run();
    }

    /**
     * Writes as much pending network output as the socket takes.
     *
     * @return The number of bytes written.
     */
    private int flushNetOut() throws IOException
    {
        int written = 0;
        while (netOut.hasRemaining())
        {
            int n = getSocketChannel().write(netOut);
            if (n <= 0)
                break;
            written += n;
        }
        if (written > 0)
            updateLastUse();
        return written;
    }

    private static ByteBuffer enlarge(ByteBuffer buffer, int minimumExtra)
    {
        ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() + Math.max(minimumExtra, buffer.capacity()));
        buffer.flip();
        bigger.put(buffer);
        return bigger;
    }

    /**
     * Reads and decrypts; the result holds every decrypted byte available, -1 once the peer has
     * closed and nothing is left.
     */
    @Override
    protected ReadResult doRead() throws IOException
    {
        synchronized (sslLock)
        {
            int n = inboundDone ? -1 : getSocketChannel().read(netIn);
            if (n > 0)
                updateLastUse();
            while (!inboundDone && netIn.position() > 0)
            {
                int before = netIn.position();
                int decrypted = appIn.position();
                if (!unwrapOnce())
                    break;
                SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
                if (status == SSLEngineResult.HandshakeStatus.NEED_TASK)
                    runTasks();
                else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                {
                    wrap(EMPTY);
                    flushNetOut();
                    if (netOut.hasRemaining())
                        scheduleWrite();
                }
                else if (netIn.position() == before && appIn.position() == decrypted)
                {
                    break;
                }
            }
            int available = appIn.position();
            ByteBuffer readBuffer = byteBufferManager.getBuffer(Math.max(readBufferSize, available));
            appIn.flip();
            readBuffer.put(appIn);
            appIn.compact();
            if (available == 0 && (n == -1 || inboundDone))
                return new ReadResult(-1, readBuffer);
            return new ReadResult(available, readBuffer);
        }
    }

    /**
     * Encrypts and sends the handler's output. Output that the socket does not take stays pending
     * and a further write is scheduled for it.
     */
    @Override
    protected int doWrite(ByteBuffer writeBuffer) throws IOException
    {
        synchronized (sslLock)
        {
            int written = flushNetOut();
            while (!netOut.hasRemaining() && writeBuffer.hasRemaining() && handshakeDone)
            {
                SSLEngineResult result = wrap(writeBuffer);
                if (result.getStatus() == SSLEngineResult.Status.CLOSED)
                    throw new SSLException("Connection '" + id + "' can not write: the TLS session is closed.");
                written += flushNetOut();
            }
            // The connection reschedules itself while the buffer has bytes; pending encrypted bytes
            // of a consumed buffer need a write of their own.
            if (netOut.hasRemaining() && !writeBuffer.hasRemaining())
                scheduleWrite();
            return written;
        }
    }

    /**
     * @return Whether encrypted bytes are waiting to be sent.
     */
    @Override
    protected boolean needsWrite()
    {
        synchronized (sslLock)
        {
            return netOut.hasRemaining();
        }
    }

    /**
     * Sends the close_notify alert before the connection moves on to close. While the alert or
     * earlier output is still pending the connection stays shutting down and a write is scheduled;
     * when a retry can not send anything the close goes ahead.
     */
    @Override
    protected void shutdown() throws IOException
    {
        synchronized (sslLock)
        {
            if (!outboundClosed)
            {
                outboundClosed = true;
                engine.closeOutbound();
                try
                {
                    while (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                    {
                        if (wrap(EMPTY).getStatus() == SSLEngineResult.Status.CLOSED)
                            break;
                    }
                }
                catch (SSLException e)
                {
                    if (Log.isDebug())
                        Log.getLogger(logCategory).debug("Connection '" + id + "' could not prepare its TLS close_notify.", e);
                }
            }
            int written = flushNetOut();
            if (netOut.hasRemaining() && (shutdownAttempts++ == 0 || written > 0))
            {
                try
                {
                    scheduleWrite();
                    return;
                }
                catch (IllegalStateException closed)
                {
                    // Already closed; nothing more can be sent.
                }
            }
        }
        super.shutdown();
    }
}
