/*
 * Multiplexes many client socket channels over one NIO selector owned by a single reactor loop.
 * The socket server hands in accepted channels through registerSocketConnection. The loop,
 * ReactorImpl, wraps each channel in a Connection, registers it for reads, applies queued
 * interest-op changes, selects, and sends readable connections to the server executor. Writable
 * connections are written either inline on the loop thread or through a Writer thread that drains
 * a blocking queue, as chosen by reactorWrites. start() opens the selector and blocks until the
 * loop reports it is ready or has failed. stop() shuts the writer down first, then the loop, and
 * then closes every connection and the selector, all under the inherited lock.
 */
package flex.messaging.socketserver;

import flex.messaging.LocalizedException;
import flex.messaging.MessageRoutedEvent;
import flex.messaging.MessageRoutedListener;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.util.concurrent.Executor;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Reactor holds a selector and reactor abstractions wrap a traditional multiplexed reactor design.
 * There is also a reactor writes execution choice that allows a reactor to write to a connection on its thread, or
 * to service writers from a task queue. This allows threads servicing read tasks and write tasks to be isolated 
 * from one another.
 * 
 */
public class Reactor extends BaseReactor implements MessageRoutedListener
{ 
    // Localization constants
    private static final int CANT_CREATE_REACTOR_SELECTOR_ERRMSG = 13556;
    
    private static final int REACTOR_FAILED_ERRMSG = 13557;
    
    private static final int REACTOR_INTERRUPTED_ERRMSG = 13558;
    
    /** 
     * Property to determine whether the selector workaround for the JDK bug #6403933 is enabled
     * that works by using select(timeout) instead of select().
     */
    private static final String SELECTOR_WORKAROUND_PROPERTY = "flex.messaging.socketserver.selector.workaroundEnabled";

    /**
     * Read only when the workaround property is enabled; it sets the timeout in milliseconds that
     * is passed to select(timeout).
     */
    private static final String SELECTOR_SELECT_TIMEOUT_MILLIS_PROPERTY = "flex.messaging.socketserver.selector.selectTimeoutMillis";
    private static final int SELECTOR_SELECT_TIMEOUT_MILLIS_DEFAULT = 10;
    /**
     * A select that returns no keys and waited less than this percentage of the timeout is counted
     * as an immediate return.
     */
    private static final int SELECTOR_SELECT_TIMEOUT_WAIT_PERCENT = 80;
    /**
     * Number of consecutive immediate returns that triggers recreateSelector(); any select that
     * returns keys, or a full-length empty wait, resets the count.
     */
    private static final int SELECTOR_SELECT_MAX_IMMEDIATE_RETURN_COUNT = 10;
    /**
     * Fixed once at class load, so changing the system property later has no effect on reactors in
     * this JVM.
     */
    private static final boolean selectorWorkaroundEnabled;
    /**
     * Keeps the default of 10 unless the workaround is enabled and the property parses as an int;
     * a value of 0 makes select(0) block with no limit, per the Selector API.
     */
    private static final int selectorSelectTimeoutMillis;
    
    //--------------------------------------------------------------------------
    //
    // Class Initializer
    //
    //--------------------------------------------------------------------------
    
    static
    {
        String enabledStr = System.getProperty(SELECTOR_WORKAROUND_PROPERTY);
        // Only the text "true", compared without regard to case and surrounding whitespace,
        // enables the workaround; a missing property or any other value leaves it off.
        selectorWorkaroundEnabled = (enabledStr != null) && (enabledStr.trim().equalsIgnoreCase("true"));
        int timeout = SELECTOR_SELECT_TIMEOUT_MILLIS_DEFAULT;
        if (selectorWorkaroundEnabled)
        {
            String selectorTimeoutMillisStr = System.getProperty(SELECTOR_SELECT_TIMEOUT_MILLIS_PROPERTY);
            // A missing or blank timeout property skips parsing, so the default of 10 ms stays in
            // force.
            if ((selectorTimeoutMillisStr != null) && (selectorTimeoutMillisStr.trim().length() > 0))
            {
                try
                {
                    // Trimmed first, so " 25 " parses to 25; text such as "abc" throws and falls
                    // through to the catch, leaving the default.
                    timeout = Integer.parseInt(selectorTimeoutMillisStr.trim());
                }
                catch (NumberFormatException nfe)
                {
                    // Ignore the invalid value and keep the default timeout.
                }
            }
        }
        // Assigned exactly once after all branches, because a static final field may be set only
        // once in the initializer.
        selectorSelectTimeoutMillis = timeout;
    }
    
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    public Reactor(SocketServer server, String id, boolean reactorWrites)
    {
        // Only stores configuration; the selector and threads are created later, in start().
        this.server = server;
        this.id = id;
        this.reactorWrites = reactorWrites;
    }

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------
    
    private final ConcurrentHashMap<String, ConnectionKeyPair> connections = new ConcurrentHashMap<String, ConnectionKeyPair>();
    /**
     * Holds pending connection writers for the Writer thread; it is used only when reactorWrites
     * is false, and it is unbounded, so put() does not wait for space.
     */
    private final LinkedBlockingQueue<Runnable> connectionWriters = new LinkedBlockingQueue<Runnable>();
    /**
     * Filled by the thread that accepts connections and drained only by the reactor loop, which
     * keeps selector registration on the loop's own thread.
     */
    private final ConcurrentLinkedQueue<SocketChannel> newSocketConnectionQueue = new ConcurrentLinkedQueue<SocketChannel>();
    private ReactorImpl reactorImpl;
    /**
     * Stays null when the loop runs on the server executor; stop() joins the loop only when this
     * is set.
     */
    private Thread reactorThread;
    private final boolean reactorWrites;
    private final SocketServer server;
    /**
     * Set when the loop runs as an executor task rather than on its own thread; it changes the
     * loop's thread name and the priority reported in the start log.
     */
    private boolean usingExecutor;
    /**
     * Created by the reactor loop itself, and only when reactorWrites is false; stopWriter()
     * checks both this and writerThread for null.
     */
    private Writer writer;
    private Thread writerThread;
    private static final String FOR_SOCKT_SVR = "' for SocketServer '";
    private static final String REACTOR = "Reactor '";

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Notification from the MessageService that messages have been routed to this endpoint.
     */
    public void messageRouted(MessageRoutedEvent event)
    {
        // Routed messages can leave connections with data to write, so the selector is signalled
        // to let the loop pick up pending interest-op changes.
        signalSelector();
    }

    /**
     * Notification from the SocketServer that a new client has connected and a socket channel is ready for this Reactor
     * to manage.
     * 
     * @param clientSocketChannel The newly connected client socket channel ready for management by this Reactor.
     */
    public void registerSocketConnection(SocketChannel clientSocketChannel)
    {
        // Queued first and signalled second, so that when the loop wakes the channel is already in
        // the queue it drains at the top of each pass.
        newSocketConnectionQueue.add(clientSocketChannel);
        
        signalSelector();
    }
    
    public void start()
    {
        // Start and stop hold the same lock, so a stop cannot run while a start is still waiting
        // on the latch.
        synchronized (lock)
        {
            // Only an already STARTED reactor returns early; any other state goes through the full
            // start sequence.
            if (currentState == State.STARTED)
                return; 
            
            currentState = State.STARTING;

            final Logger log = Log.getLogger(server.getLogCategory());
            if (Log.isDebug())
                log.debug("Reactor '" + id + "' for SocketServer '" + server.getId() + "' is starting.");
            
            try
            {
                // An I/O failure here becomes a LocalizedException carrying the server id, and no
                // threads are created.
                reactorSelector = Selector.open();
            }
            catch (IOException e)
            {
                final LocalizedException le = new LocalizedException();
                le.setMessage(CANT_CREATE_REACTOR_SELECTOR_ERRMSG, new Object[]{server.getId()});
                throw le;
            }
          
            // A count of one; the loop counts it down once its writer is running, or from its
            // failure handler, so the await below cannot hang on a failed startup.
            final CountDownLatch startedSignal = new CountDownLatch(1);
            reactorImpl = new ReactorImpl(startedSignal);
            
            Executor executor = server.getExecutor();
            // The loop runs as a task on the server executor only when that executor is the named
            // work-manager class; for any other executor it gets a dedicated thread at the
            // server's default priority.
            if (executor.getClass().getName().equals("flex.messaging.util.concurrent.AsynchBeansWorkManagerExecutor"))
            {
                usingExecutor = true;
                executor.execute(reactorImpl);
            }
            else
            {
                reactorThread = new Thread(reactorImpl);
                reactorThread.setPriority(server.getDefaultThreadPriority());
                reactorThread.start();
            }
            
            try
            {
                // Blocks the caller until ReactorImpl.run either enters its select loop or records
                // a failure.
                startedSignal.await(); // Wait for the reactor to start.
                // The loop hands failures back through the volatile reactorThreadException field,
                // so a startup failure surfaces to the caller of start() as an exception.
                if (reactorImpl.reactorThreadException != null)
                    throw reactorImpl.reactorThreadException;
            }
            catch (InterruptedException e)
            {
                final LocalizedException le = new LocalizedException();
                le.setMessage(REACTOR_INTERRUPTED_ERRMSG, new Object[]{id, server.getId()});
                throw le;
            }
              
            // Reached only when the latch was released and no failure was recorded.
            currentState = State.STARTED;

            if (Log.isDebug())
                log.debug("Reactor '" + id + "' for SocketServer '" + server.getId() + 
                         "' has started and is running at priority " + 
                         (usingExecutor ? server.getDefaultThreadPriority() : reactorThread.getPriority()) + ".");
        }
    }
    
    public void stop()
    {
        synchronized (lock)
        {
            if (currentState != State.STARTED)
                return; 

            // Marks the reactor as stopping before anything is torn down; a second stop() call
            // then returns at the state check above.
            currentState = State.STOPPING;

            final Logger log = Log.getLogger(server.getLogCategory());
            if (Log.isDebug())
                log.debug("Reactor '" + id + "' for SocketServer '" + server.getId() + "' is stopping.");
          
            // The writer is stopped before the loop so that no queued writer runs against
            // connections that are about to be closed.
            stopWriter(); // Shutdown the task queue writer first, if one is being used.
            
            // The loop tests this volatile flag at the top of each pass, and wakeup() makes a
            // blocked select return so that test happens promptly.
            reactorImpl.shutdown = true;
            reactorSelector.wakeup();  // Unblock the select().
            
            // When the loop runs on the executor there is no thread to join, so stop() continues
            // without waiting for the loop to exit.
            if (reactorThread != null)
            {
                try
                {
                    reactorThread.join(); // Wait for the reactor thread to shutdown.
                }
                catch (InterruptedException ignore)
                {
                }
            }
            usingExecutor = false;
            
            // Close all of the connections.
            for (ConnectionKeyPair connKeyPair : connections.values())
            {
                // ConcurrentHashMap iteration tolerates entries being removed during the loop, for
                // example through connectionClosed.
                connKeyPair.connection.closeImmediate();
            }
            connections.clear();
            
            // Close the socket channels that have not been managed.
            SocketChannel sc; 
            // Channels queued after the loop's last drain were never wrapped in a Connection, so
            // they are closed directly here.
            while ((sc = newSocketConnectionQueue.poll()) != null)
            {
                try
                {
                    sc.close();
                }
                catch (IOException ignore)
                {
                }
            }
            
            // Close the selector.
            try
            {
                // The selector is closed last, after every channel registered with it has been
                // dealt with.
                reactorSelector.close();
            }
            catch (IOException e)
            {
                if (Log.isWarn())
                    log.warn("Reactor '" + id + "' for SocketServer '" + server.getId() + 
                             "' generated an exception closing its selector.", e);
            }
            
            // Set only after all teardown, so a later start() sees STOPPED and builds a new
            // selector and loop.
            currentState = State.STOPPED;

            if (Log.isDebug())
                log.debug("Reactor '" + id + "' for SocketServer '" + server.getId() + "' has stopped.");
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Package Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Called by the Connection when it gets closed so the Reactor can clean up 
     * and discard its reference to the Connection.
     */
    @Override
    void connectionClosed(final Connection conn)
    {
        // Looked up by the connection's id, the same key used when the pair was stored in the
        // loop.
        ConnectionKeyPair connKeyPair = connections.remove(conn.getId());
        if (connKeyPair != null)
        {
            // Clearing the attachment makes any later selection of this key find null, which the
            // loop's null checks skip.
            connKeyPair.selectionKey.attach(null);
        }
        // The server's connection count is decremented even when the id was not found in the map.
        server.decrementConnectionCount();
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------
    
    private void stopWriter()
    {
        // The Writer blocks in take(), so setting the flag alone would not wake it; the no-op task
        // queued next makes take() return, and the loop condition then sees the flag and exits
        // without running it.
        if (writer != null)
        {
            // Flag shutdown, then queue a no-op Runnable to unblock its wait. 
            writer.shutdown = true;
            connectionWriters.add(new Runnable() { public void run() {} }); // Anonymous no-op Runnable.
        }
        // The join ensures the writer thread has finished before stop() or the failure handler
        // carries on.
        if (writerThread != null)
        {
            try
            {
                writerThread.join(); // Wait for the writer task queue thread to shutdown.
            }
            catch (InterruptedException ignore)
            {
            }
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    class ReactorImpl implements Runnable
    {
        /**
         * Written by the loop thread before it releases the latch, and read by start() after
         * await().
         */
        public volatile LocalizedException reactorThreadException;
        public volatile boolean shutdown;
     
        private final Executor executor;
        private final CountDownLatch startSignal;
        
        public ReactorImpl(final CountDownLatch startSignal)
        {
            this.startSignal = startSignal;
            // Readable connections are always handed to this executor, even when the loop itself
            // runs on its own thread.
            executor = server.getExecutor();
        }
        
        public void run()
        {
            final Thread current = Thread.currentThread(); // Renamed while running; the original name is restored on exit.
            String originalThreadName = current.getName();
            String suffix = server.getId() + "-" + id;
            // For example, with server id "srv" and reactor id "r1", a dedicated thread is named
            // "srv-r1", while a pooled thread "pool-3" becomes "pool-3-srv-r1"; the same name is
            // later used to prefix the writer thread's name.
            String name = usingExecutor ? originalThreadName + "-" + suffix : suffix;
            current.setName(name);
            try 
            {
                // A separate writer thread exists only when writes are not done on the reactor
                // thread.
                if (!reactorWrites)
                {
                    // The loop waits for the writer thread to be running before signalling
                    // start(), so start() returns only once both threads are up.
                    final CountDownLatch writerStartedSignal = new CountDownLatch(1);
                    writer = new Writer(writerStartedSignal, name);
                    writerThread = new Thread(writer);
                    writerThread.setPriority(server.getDefaultThreadPriority());
                    writerThread.start();
                    try
                    {
                        // An interrupt here is turned into a LocalizedException, which the outer
                        // catch hands back to start().
                        writerStartedSignal.await(); // Wait the writer thread to start.
                    }
                    catch (InterruptedException e)
                    {
                        final LocalizedException le = new LocalizedException();
                        le.setMessage(REACTOR_INTERRUPTED_ERRMSG, new Object[]{id, server.getId()});
                        throw le;
                    }
                }
                
                // Released just before the first pass; from here on start() can return, and any
                // later failure is only logged and recorded.
                startSignal.countDown();
                // Counts consecutive immediate empty selects; it is local to this run, so it
                // starts at zero for each start().
                int selectorImmediateReturnCount = 0;
                while (shutdown == false)
                {
                    // Get any new SocketChannels connected to the listener since the last loop,
                    // wrap them in a Connection and register them with this Reactor's selector
                    // on the read op.
                    SocketChannel clientSocketChannel = null;
                    // Drains every channel queued since the last pass before selecting, so the new
                    // connections are included in this select.
                    while ((clientSocketChannel = newSocketConnectionQueue.poll()) != null)
                    {
                        SelectionKey key = null;
                        Connection conn = null;
                        try
                        {
                            // A channel must be non-blocking before it can be registered with a
                            // selector.
                            clientSocketChannel.configureBlocking(false);
                            key = clientSocketChannel.register(reactorSelector, SelectionKey.OP_READ);
                            conn = server.buildConnection(clientSocketChannel, key, Reactor.this);
                            key.attach(conn);
                            // Storing the pair lets connectionClosed find the key and clear its
                            // attachment.
                            connections.put(conn.getId(), new ConnectionKeyPair(conn, key));
                            
                            if (Log.isDebug())
                            {
                                final Logger log = Log.getLogger(server.getLogCategory());
                                log.debug("Reactor '" + id + "' for SocketServer '" + server.getId() + 
                                          "' is managing Connection '" + conn.getId() + "'.");
                            }
                        }
                        catch (Exception e)
                        {
                            // Connection registration error.
                            try
                            {
                                // On any failure the channel is closed, the key cancelled if one
                                // was made, and the Connection closed if one was built; the loop
                                // then moves on to the next queued channel.
                                clientSocketChannel.close();
                            }
                            catch (IOException ignore)
                            {
                            }
                            if (key != null)
                                key.cancel();
                            if (conn != null)
                                conn.close();
                                
                            if (Log.isError())
                            {
                                final Logger log = Log.getLogger(server.getLogCategory());
                                log.error("Reactor '" + id + "' for SocketServer '" + server.getId() +
                                          "' generated an exception registering a new Connection.", e);
                            }
                        }
                    }
            
                    // Apply the interest op updates queued since the last loop.
                    UpdatedInterestOps update = null;
                    // Interest ops are changed only here, on the loop thread, after other threads
                    // have queued the changes.
                    while ((update = interestOpUpdates.poll()) != null)
                    {
                        if (update.key != null && update.key.isValid())
                        {
                            try
                            {
                                // With overwrite the ops replace the current set; otherwise
                                // bitwiseOp 1 ORs them in and bitwiseOp 0 ANDs them, and any other
                                // value changes nothing. For example, current ops 1 (OP_READ) ORed
                                // with 4 (OP_WRITE) gives 5.
                                if (update.overwrite)
                                {
                                    update.key.interestOps(update.ops);
                                }
                                else
                                {
                                    // To clear a bit the queued ops act as a mask: 5 ANDed with ~4
                                    // leaves 1, so only reads remain of interest.
                                    if (update.bitwiseOp == 1)
                                        update.key.interestOps(update.key.interestOps() | update.ops);
                                    else if (update.bitwiseOp == 0)
                                        update.key.interestOps(update.key.interestOps() & update.ops);
                                }
                            }
                            catch (CancelledKeyException ignore)
                            {
                                // Between key.isValid() and interestOps(...), the key was cancelled. 
                                // The connection is thus being closed and can be ignored.
                            }
                        }
                    }

                    // Do the select with a block and wait for read and write events.
                    canWakeup = true;
                    // Stays 0 when the select returns no keys, which sends control to the
                    // workaround's timing branch below.
                    int selected = 0;
                    long selectorWaitTimeNanos = 0;
                    // The select is timed only when the workaround is on; otherwise the blocking
                    // select is used and there is no timing.
                    if (selectorWorkaroundEnabled)
                    {
                        final long beforeSelect = System.nanoTime();
                        // Select with a timeout and time it, so that a selector spinning on immediate
                        // returns (JDK bug #6403933) can be detected and replaced.
                        selected = reactorSelector.select(selectorSelectTimeoutMillis);
                        final long afterSelect = System.nanoTime();
                        // The elapsed time in nanoseconds, compared below with the expected
                        // minimum wait whenever no keys were selected.
                        selectorWaitTimeNanos = afterSelect - beforeSelect;

                        // Any select that returns keys proves the selector is working, so the spin
                        // count starts again.
                        if (selected > 0)
                        {
                            selectorImmediateReturnCount = 0;
                        }
                    }
                    else
                    {
                        // Without the workaround the loop blocks until a channel is ready or the
                        // selector is woken.
                        selected = reactorSelector.select();
                    }
                    
                    if (selected > 0)
                    {
                        // canWakeup is cleared only when keys were selected; after an empty select
                        // it stays true until the next pass.
                        canWakeup = false;
                        Set<SelectionKey> keys = reactorSelector.selectedKeys();
                        for (SelectionKey key : keys)
                        {
                            try
                            {
                                // Reads are checked first, so a key that is both readable and
                                // writable gets only its read handled in this pass.
                                if (key.isReadable())
                                {
                                    // Get the connection that is ready for reads.
                                    Connection conn = (Connection)key.attachment();
                                    // A null attachment means the connection was already closed,
                                    // so nothing is dispatched; otherwise read interest is dropped
                                    // before the reader is queued, so the key is not selected
                                    // again while the reader is still running.
                                    if (conn != null)
                                    {
                                        // Unsubscribe from further read events.
                                        conn.unscheduleRead();
            
                                        // Run it on a separate thread.
                                        executor.execute(conn.getConnectionReader());
                                    }
                                }
                                else if (key.isWritable())
                                {
                                    // Get the connection that is ready for writes.
                                    Connection conn = (Connection)key.attachment();
                                    if (conn != null)
                                    {
                                        // Unsubscribe.
                                        conn.unscheduleWrite(); 
                                        
                                        // In reactor-writes mode the write runs synchronously and
                                        // blocks the loop; a Throwable is logged and the remaining
                                        // keys are still processed.
                                        if (reactorWrites)
                                        {
                                            // Run it synchronously in the Reactor.
                                            try
                                            {
                                                conn.getConnectionWriter().run();
                                            }
                                            catch (Throwable t)
                                            {
                                                if (Log.isError())
                                                {
                                                    final Logger log = Log.getLogger(server.getLogCategory());
                                                    log.error("Reactor '" + id + "' for SocketServer '" + 
                                                              server.getId() + "' failed to write to a connection.", t);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Run it in a task queue and not in the Reactor thread.
                                            try
                                            {
                                                // The queue is unbounded, so put() does not wait for
                                                // space; an interrupt is only logged at debug level,
                                                // and that writer is not queued.
                                                connectionWriters.put(conn.getConnectionWriter());
                                            }
                                            catch (InterruptedException ie)
                                            {
                                                if (Log.isDebug())
                                                {
                                                    final Logger log = Log.getLogger(server.getLogCategory());
                                                    log.debug("Reactor '" + id + "' for SocketServer '" + 
                                                              server.getId() + "' was interrupted while waiting to " +
                                                              "queue a write task.", ie);
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // A selected key that is neither readable nor writable is
                                    // treated as dead.
                                    if (Log.isDebug())
                                    {
                                        final Logger log = Log.getLogger(server.getLogCategory());
                                        log.debug("Reactor '" + id + "' for SocketServer '" + server.getId() + 
                                                  "' received a spurious SelectionKey that is neither readable nor writeable: " + key);
                                    }
                                   
                                    // Spurious key or auto closed key, cauterize its connection.
                                    Connection conn = (Connection)key.attachment();
                                    // Its connection, if one is still attached, is closed at once.
                                    if (conn != null)
                                    {
                                        conn.closeImmediate();
                                    }
                                }
                            }
                            catch (CancelledKeyException ignore)
                            {
                                // The key was cancelled; its connection is being closed.
                            }
                        }
                        // The selector never removes handled keys from the selected set itself;
                        // without this clear, the same keys would be handled again on the next
                        // pass.
                        reactorSelector.selectedKeys().clear(); // It doesn't happen automatically.
                    }
                    else
                    {
                        // With the default 10 ms timeout the expected minimum is (10 * 80) / 100 =
                        // 8 ms, so an empty select that took 2 ms counts as immediate; integer
                        // division makes a 1 ms timeout give 0, and then no select can count.
                        if (selectorWorkaroundEnabled)
                        {
                            // Ok so selected == 0 now ...
                            long minimumSelectWaitExpectedMillis = ((selectorSelectTimeoutMillis * SELECTOR_SELECT_TIMEOUT_WAIT_PERCENT) / 100);
                            long actualSelectWaitMillis = (selectorWaitTimeNanos / 1000000L);
                            // The measured nanoseconds are truncated to whole milliseconds before
                            // the comparison, so 7.9 ms counts as 7.
                            if (actualSelectWaitMillis < minimumSelectWaitExpectedMillis) // Immediate return detected?
                            {
                                selectorImmediateReturnCount++;
                            }
                            else
                            {
                                // No immediate return detected, reset the count.
                                selectorImmediateReturnCount = 0;
                            }

                            // Ten immediate empty returns in a row trigger the replacement; the
                            // count is reset afterwards so that another ten are needed before the
                            // next one.
                            if (selectorImmediateReturnCount == SELECTOR_SELECT_MAX_IMMEDIATE_RETURN_COUNT)
                            {
                                recreateSelector();
                                selectorImmediateReturnCount = 0;
                            }
                        }
                    }
                    
                } // End of while (shutdown == false)
            }
            catch (Throwable t)
            {
                if (Log.isError())
                {
                    final Logger log = Log.getLogger(server.getLogCategory());
                    log.error("Reactor '" + id + "' for SocketServer '" + server.getId() + "' failed.", t);
                }
                
                stopWriter(); // Shutdown the task queue writer thread.
                
                // Hand the failure over to Reactor.start().
                if (t instanceof LocalizedException)
                {
                    // A LocalizedException is passed on as it is; any other Throwable is wrapped
                    // below with the reactor and server ids and kept as the root cause.
                    reactorThreadException = (LocalizedException)t;
                }
                else
                {
                    final LocalizedException le = new LocalizedException();
                    le.setMessage(REACTOR_FAILED_ERRMSG, new Object[]{id, server.getId()});
                    le.setRootCause(t);
                    reactorThreadException = le;
                }
                
                // Counting down an already-released latch has no effect, so this is harmless when
                // the failure comes after startup.
                startSignal.countDown(); // Must signal the calling thread if failing on startup.
            }
            finally
            {
                // Runs on both normal shutdown and failure, so a pooled executor thread gets its
                // own name back.
                current.setName(originalThreadName); // Reset the thread's name.
            }
        }
    
        /**
         * Moves every registration to a fresh selector and keeps each key's interest ops and
         * attachment, so connections carry on without being re-added.
         */
        private void recreateSelector() throws IOException
        {
            final Selector oldSelector = reactorSelector;
            final Selector newSelector = Selector.open();

            // Each key is read before it is cancelled, because its interest ops can no longer be
            // read once it is cancelled.
            for (SelectionKey key : oldSelector.keys())
            {
                SelectableChannel ch = key.channel();
                int ops = key.interestOps();
                Object att = key.attachment();
                key.cancel();
                // A channel may be registered with two selectors at once, so it can be registered
                // with the new one while the cancelled key on the old one is still present.
                ch.register(newSelector, ops, att);
            }
            
            // The new selector is created and filled before the old one is closed and the shared
            // field is swapped, so the loop's next pass selects on the new one.
            oldSelector.close();
            reactorSelector = newSelector;

            if (Log.isWarn())
            {
                final Logger log = Log.getLogger(server.getLogCategory());
                final StringBuilder warnMsg = new StringBuilder();
                warnMsg.append("Reactor '").append(id).append("' for SocketServer '").append(server.getId());
                // The warning records that the select loop kept spinning in epollWait and names
                // the old and new selectors.
                warnMsg.append("' entered infinite loop in selector.select() due to CPU spin in epollWait().");
                warnMsg.append(" This is JDK bug #6403933, see http://bugs.sun.com/view_bug.do?bug_id=6403933 for more details.");
                warnMsg.append(" Old selector '").append(oldSelector).append("' replaced by new selector '").append(reactorSelector).append("' as a workaround.");
                log.warn(warnMsg.toString());
            }
        }
    }

    /**
     * Runs on its own thread and executes queued connection writers one at a time, in queue order,
     * off the reactor thread.
     */
    class Writer implements Runnable
    {
        /**
         * Set by stopWriter() just before it queues the no-op task that unblocks take().
         */
        public volatile boolean shutdown;
        
        private final CountDownLatch startSignal;
        private final String namePrefix;
        
        public Writer(final CountDownLatch startSignal, final String namePrefix)
        {
            this.startSignal = startSignal;
            this.namePrefix = namePrefix;
        }
        
        public void run()
        {
            final Thread current = Thread.currentThread(); // Renamed while running; the original name is restored on exit.
            final String originalThreadName = current.getName();
            current.setName(namePrefix + "Writer");
            // Released after the rename, so the reactor loop continues only once this thread is
            // running.
            startSignal.countDown();
            try 
            {
                Runnable conWriter = null;
                // take() never returns null, so the loop ends only when shutdown is set or a
                // Throwable is thrown; the flag is tested after take(), which is why the no-op
                // from stopWriter() is not run.
                while ((conWriter = connectionWriters.take()) != null && shutdown == false)
                {
                    // Because the catch is outside the loop, any Throwable from a writer ends this
                    // thread's run.
                    conWriter.run(); // Will push data to the connection.
                    conWriter = null;
                }
            }
            catch (Throwable t)
            {
                // Failed connection writes are not retried.
                final Logger log = Log.getLogger(server.getLogCategory());
                if (Log.isError()) 
                    log.error("Reactor '" + id + "' for SocketServer '" + server.getId() + "' failed to write to a connection.", t);
            }
            finally
            {
                current.setName(originalThreadName); // Reset the thread's name.
            }
        }
    }

    /**
     * Keeps each Connection together with its registration key, so that connectionClosed can clear
     * the key's attachment when the connection is removed from the map.
     */
    static class ConnectionKeyPair
    {
        ConnectionKeyPair(Connection connection, SelectionKey selectionKey)
        {
            this.connection = connection;
            this.selectionKey = selectionKey;
        }
        
        final Connection connection;
        final SelectionKey selectionKey;
    }
}
