package flex.messaging.socketserver;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The common base of the selector loops: the server side <code>Reactor</code> and the client side
 * <code>Connector</code>. Connections queue changes of their interest set here from any thread; the
 * selector thread applies them before it selects again.
 */
public abstract class BaseReactor
{
    /**
     * The states a reactor moves through.
     */
    public enum State
    {
        STARTING, STARTED, STOPPING, STOPPED
    }

    /**
     * Guards the state changes of the reactor.
     */
    protected final Object lock = new Object();

    /**
     * The current state, changed under <code>lock</code>.
     */
    protected volatile State currentState = State.STOPPED;

    /**
     * The id of the reactor, used in thread names and log messages.
     */
    protected String id;

    /**
     * The selector of the loop; replaced when the loop recreates it.
     */
    protected volatile Selector reactorSelector;

    /**
     * Interest set changes waiting to be applied by the selector thread.
     */
    protected final ConcurrentLinkedQueue<UpdatedInterestOps> interestOpUpdates = new ConcurrentLinkedQueue<UpdatedInterestOps>();

    /**
     * Set by the selector thread while it is about to block in select, cleared once it has keys to
     * process.
     */
    protected volatile boolean canWakeup;

    /**
     * Creates a stopped reactor; subclasses assign the id.
     */
    protected BaseReactor()
    {
    }

    /**
     * @return The id of the reactor.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Starts the selector loop.
     */
    public abstract void start();

    /**
     * Stops the selector loop and closes the connections it manages.
     */
    public abstract void stop();

    /**
     * Wakes the selector so that queued interest set changes are applied. A wakeup that arrives
     * before the thread selects makes the next select return at once, so none is lost.
     */
    public void signalSelector()
    {
        Selector selector = reactorSelector;
        if (selector != null)
            selector.wakeup();
    }

    /**
     * Queues a change of the interest set of a key; the caller signals the selector afterwards.
     *
     * @param key The key to change.
     * @param ops The ops to apply.
     * @param overwrite Whether the ops replace the current set.
     * @param bitwiseOp 1 to OR the ops in, 0 to AND them.
     */
    public void registerConnectionInterest(SelectionKey key, int ops, boolean overwrite, int bitwiseOp)
    {
        interestOpUpdates.add(new UpdatedInterestOps(key, ops, overwrite, bitwiseOp));
    }

    /**
     * Called by a connection when it has closed so the reactor drops it.
     *
     * @param conn The closed connection.
     */
    abstract void connectionClosed(Connection conn);
}
