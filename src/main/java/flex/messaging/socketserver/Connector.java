package flex.messaging.socketserver;

import flex.messaging.LocalizedException;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The client side counterpart of the socket server: opens outgoing connections, wraps each one in a
 * <code>Connection</code> with the <code>ProtocolHandler</code> a factory creates for it, and runs a
 * selector loop that dispatches their reads and writes to worker threads.
 */
public class Connector extends BaseReactor
{
    /**
     * Property names read by <code>initialize</code>.
     */
    public static final String PROPERTY_CONNECTION_BUFFER_TYPE = SocketServer.PROPERTY_CONNECTION_BUFFER_TYPE;
    public static final String PROPERTY_CONNECTION_READ_BUFFER_SIZE = SocketServer.PROPERTY_CONNECTION_READ_BUFFER_SIZE;
    public static final String PROPERTY_CONNECTION_WRITE_BUFFER_SIZE = SocketServer.PROPERTY_CONNECTION_WRITE_BUFFER_SIZE;

    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private static final int CANT_CREATE_REACTOR_SELECTOR_ERRMSG = 13556;

    private final ProtocolHandlerFactory<?, ?> defaultFactory;
    private final String logCategory;
    private final ConcurrentLinkedQueue<ConnectFuture> pendingConnects = new ConcurrentLinkedQueue<ConnectFuture>();
    private final ConcurrentHashMap<String, Connection> connections = new ConcurrentHashMap<String, Connection>();
    private ByteBufferManager byteBufferManager = new HeapByteBufferManager();
    private int readBufferSize = DEFAULT_BUFFER_SIZE;
    private int writeBufferSize = DEFAULT_BUFFER_SIZE;
    private ExecutorService executor;
    private Thread selectorThread;
    private volatile boolean shutdown;

    /**
     * Creates a connector.
     *
     * @param defaultFactory The factory used by <code>connect(InetSocketAddress)</code>.
     * @param logCategory The log category of the connector and its connections.
     */
    public Connector(ProtocolHandlerFactory<?, ?> defaultFactory, String logCategory)
    {
        this.defaultFactory = defaultFactory;
        this.logCategory = logCategory;
        id = "Connector";
    }

    /**
     * Reads the buffer settings (<code>connection-buffer-type</code> heap or direct,
     * <code>connection-read-buffer-size</code>, <code>connection-write-buffer-size</code>).
     *
     * @param properties The properties of the owning component.
     */
    public void initialize(ConfigMap properties)
    {
        if (properties == null)
            return;
        String bufferType = properties.getPropertyAsString(PROPERTY_CONNECTION_BUFFER_TYPE, SocketServer.BUFFER_TYPE_HEAP);
        byteBufferManager = SocketServer.BUFFER_TYPE_DIRECT.equalsIgnoreCase(bufferType) ? new DirectByteBufferManager()
                : new HeapByteBufferManager();
        readBufferSize = Math.max(1, properties.getPropertyAsInt(PROPERTY_CONNECTION_READ_BUFFER_SIZE, DEFAULT_BUFFER_SIZE));
        writeBufferSize = Math.max(1, properties.getPropertyAsInt(PROPERTY_CONNECTION_WRITE_BUFFER_SIZE, DEFAULT_BUFFER_SIZE));
    }

    /**
     * Opens the selector and starts the selector thread and the worker pool.
     */
    @Override
    public void start()
    {
        synchronized (lock)
        {
            if (currentState == State.STARTED)
                return;
            currentState = State.STARTING;
            try
            {
                reactorSelector = Selector.open();
            }
            catch (IOException e)
            {
                currentState = State.STOPPED;
                LocalizedException le = new LocalizedException();
                le.setMessage(CANT_CREATE_REACTOR_SELECTOR_ERRMSG, new Object[]{id});
                le.setRootCause(e);
                throw le;
            }
            shutdown = false;
            executor = Executors.newCachedThreadPool(new ThreadFactory()
            {
                private int counter;

                public synchronized Thread newThread(Runnable r)
                {
                    Thread t = new Thread(r, logCategory + "-WorkerThread-" + ++counter);
                    t.setDaemon(true);
                    return t;
                }
            });
            final CountDownLatch started = new CountDownLatch(1);
            selectorThread = new Thread(new Runnable()
            {
                public void run()
                {
                    started.countDown();
                    runLoop();
                }
            }, logCategory + "-" + id);
            selectorThread.setDaemon(true);
            selectorThread.start();
            try
            {
                started.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            currentState = State.STARTED;
        }
    }

    /**
     * Stops the selector thread, closes every connection and fails every pending connect.
     */
    @Override
    public void stop()
    {
        synchronized (lock)
        {
            if (currentState != State.STARTED)
                return;
            currentState = State.STOPPING;
            shutdown = true;
            reactorSelector.wakeup();
            try
            {
                selectorThread.join(5000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            for (SelectionKey key : reactorSelector.keys())
                if (key.attachment() instanceof ConnectFuture)
                    ((ConnectFuture)key.attachment()).fail(new IOException("Connector '" + id + "' stopped."));
            for (Connection conn : connections.values())
                conn.closeImmediate();
            connections.clear();
            ConnectFuture pending;
            while ((pending = pendingConnects.poll()) != null)
                pending.fail(new IOException("Connector '" + id + "' stopped."));
            try
            {
                reactorSelector.close();
            }
            catch (IOException e)
            {
                if (Log.isWarn())
                    Log.getLogger(logCategory).warn("Connector failed to close its selector.", e);
            }
            executor.shutdownNow();
            currentState = State.STOPPED;
        }
    }

    /**
     * Connects to an address with the default factory.
     *
     * @param address The address to connect to.
     * @return The future of the handler of the new connection.
     */
    public ConnectFuture connect(InetSocketAddress address)
    {
        return connect(address, defaultFactory);
    }

    /**
     * Connects to an address; the factory creates the handler of the connection.
     *
     * @param address The address to connect to.
     * @param factory The factory of the handler.
     * @return The future of the handler of the new connection, completed once it is connected.
     */
    public ConnectFuture connect(InetSocketAddress address, ProtocolHandlerFactory<?, ?> factory)
    {
        ConnectFuture future = new ConnectFuture(address, factory);
        if (currentState != State.STARTED)
        {
            future.fail(new IllegalStateException("Connector '" + id + "' is not started."));
            return future;
        }
        pendingConnects.add(future);
        signalSelector();
        return future;
    }

    @Override
    void connectionClosed(Connection conn)
    {
        connections.remove(conn.getId());
        SelectionKey key = conn.getSelectionKey();
        if (key != null)
            key.attach(null);
    }

    private void runLoop()
    {
        Logger log = Log.getLogger(logCategory);
        try
        {
            while (!shutdown)
            {
                ConnectFuture pending;
                while ((pending = pendingConnects.poll()) != null)
                    pending.begin();

                UpdatedInterestOps update;
                while ((update = interestOpUpdates.poll()) != null)
                {
                    if (update.key == null || !update.key.isValid())
                        continue;
                    try
                    {
                        if (update.overwrite)
                            update.key.interestOps(update.ops);
                        else if (update.bitwiseOp == 1)
                            update.key.interestOps(update.key.interestOps() | update.ops);
                        else if (update.bitwiseOp == 0)
                            update.key.interestOps(update.key.interestOps() & update.ops);
                    }
                    catch (CancelledKeyException ignore)
                    {
                        // The connection is closing.
                    }
                }

                canWakeup = true;
                int selected = reactorSelector.select();
                canWakeup = false;
                if (selected == 0)
                    continue;
                for (SelectionKey key : reactorSelector.selectedKeys())
                {
                    try
                    {
                        Object attachment = key.attachment();
                        if (attachment instanceof ConnectFuture)
                        {
                            if (key.isConnectable())
                                ((ConnectFuture)attachment).finish();
                        }
                        else if (attachment instanceof Connection)
                        {
                            Connection conn = (Connection)attachment;
                            if (key.isReadable())
                            {
                                conn.unscheduleRead();
                                executor.execute(conn.getConnectionReader());
                            }
                            else if (key.isWritable())
                            {
                                conn.unscheduleWrite();
                                executor.execute(conn.getConnectionWriter());
                            }
                        }
                    }
                    catch (CancelledKeyException ignore)
                    {
                        // The connection is closing.
                    }
                }
                reactorSelector.selectedKeys().clear();
            }
        }
        catch (Throwable t)
        {
            if (Log.isError())
                log.error("Connector '" + id + "' for '" + logCategory + "' failed.", t);
        }
    }

    /**
     * The result of a connect: completes with the handler of the new connection once the socket
     * has connected, or with the failure.
     */
    public class ConnectFuture implements Future<ProtocolHandler<?, ?>>
    {
        private final InetSocketAddress address;
        private final ProtocolHandlerFactory<?, ?> factory;
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile ProtocolHandler<?, ?> handler;
        private volatile Throwable failure;
        private volatile boolean cancelled;
        private SocketChannel channel;
        private Connection connection;

        ConnectFuture(InetSocketAddress address, ProtocolHandlerFactory<?, ?> factory)
        {
            this.address = address;
            this.factory = factory;
        }

        /**
         * Opens the channel and starts the connect; runs on the selector thread.
         */
        synchronized void begin()
        {
            if (cancelled)
                return;
            try
            {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                SelectionKey key = channel.register(reactorSelector, 0, this);
                connection = new Connection(channel, key, Connector.this, byteBufferManager, readBufferSize, writeBufferSize, logCategory);
                connection.setProtocolHandler(factory.getProtocolHandler(connection));
                connection.incrementConnectAttempts();
                if (channel.connect(address))
                    finish();
                else
                    key.interestOps(SelectionKey.OP_CONNECT);
            }
            catch (Exception e)
            {
                fail(e);
            }
        }

        /**
         * Completes the connect once the channel is connectable; runs on the selector thread.
         */
        synchronized void finish()
        {
            try
            {
                channel.finishConnect();
                SelectionKey key = connection.getSelectionKey();
                key.attach(connection);
                key.interestOps(SelectionKey.OP_READ);
                connections.put(connection.getId(), connection);
                connection.handshake();
                handler = connection.getProtocolHandler();
                if (Log.isDebug())
                    Log.getLogger(logCategory).debug("Connector '" + id + "' connected Connection '" + connection.getId() + "' to " + address
                            + " after " + connection.getConnectAttempts() + " attempt(s).");
                done.countDown();
            }
            catch (Exception e)
            {
                fail(e);
            }
        }

        synchronized void fail(Throwable t)
        {
            if (done.getCount() == 0)
                return;
            failure = t;
            if (Log.isDebug())
                Log.getLogger(logCategory).debug("Connector '" + id + "' failed to connect to " + address + ".", t);
            if (connection != null)
            {
                connections.remove(connection.getId(), connection);
                connection.getSelectionKey().cancel();
            }
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException ignore)
                {
                    // Already failed.
                }
            }
            done.countDown();
            if (connection != null && connection.getProtocolHandler() != null)
                connection.getProtocolHandler().connectionFailed(t instanceof Exception ? (Exception)t : new ExecutionException(t));
        }

        /**
         * Marks the connect as cancelled if it has not completed; a cancelled connect that already
         * started closes its channel.
         */
        public synchronized boolean cancel(boolean mayInterruptIfRunning)
        {
            if (done.getCount() == 0)
                return false;
            cancelled = true;
            fail(new IOException("Connect to " + address + " cancelled."));
            return true;
        }

        /**
         * @return Whether the connect was cancelled.
         */
        public boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * @return Whether the connect has completed, failed or was cancelled.
         */
        public boolean isDone()
        {
            return done.getCount() == 0;
        }

        /**
         * Waits for the connect.
         *
         * @return The handler of the connected connection.
         * @throws ExecutionException When the connect failed.
         * @throws InterruptedException When the wait was interrupted.
         */
        public ProtocolHandler<?, ?> get() throws InterruptedException, ExecutionException
        {
            done.await();
            return result();
        }

        /**
         * Waits for the connect at most the given time.
         *
         * @return The handler of the connected connection.
         * @throws ExecutionException When the connect failed.
         * @throws InterruptedException When the wait was interrupted.
         * @throws TimeoutException When the connect did not complete in time.
         */
        public ProtocolHandler<?, ?> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
        {
            if (!done.await(timeout, unit))
                throw new TimeoutException("Connect to " + address + " did not complete in time.");
            return result();
        }

        private ProtocolHandler<?, ?> result() throws ExecutionException
        {
            if (failure != null)
                throw new ExecutionException(failure);
            return handler;
        }
    }
}
