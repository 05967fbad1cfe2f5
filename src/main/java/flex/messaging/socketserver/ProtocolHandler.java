package flex.messaging.socketserver;

import flex.messaging.log.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Services the data of one <code>Connection</code>: the connection hands it every read buffer and
 * asks it to fill a buffer when a write was requested. Listeners are told when the connection opens
 * and closes.
 *
 * @param <T> The concrete handler type, passed to the listeners.
 * @param <L> The listener type of the handler.
 */
public abstract class ProtocolHandler<T extends ProtocolHandler<T, L>, L extends ProtocolHandlerListener<T>>
{
    private static final String LOG_CATEGORY = "SocketServer.ProtocolHandler";

    /**
     * The connection this handler services.
     */
    protected final Connection connection;

    /**
     * The registered listeners. Iterating yields only the listeners of type <code>L</code>; a listener
     * registered under the base listener type is only told of connects and closes.
     */
    protected final ListenerSet<L> listeners;

    /**
     * Creates a handler for a connection.
     *
     * @param connection The connection to service.
     */
    protected ProtocolHandler(Connection connection)
    {
        this.connection = connection;
        listeners = new ListenerSet<L>(resolveListenerType(getClass()));
    }

    /**
     * @return The connection this handler services.
     */
    public Connection getConnection()
    {
        return connection;
    }

    /**
     * Registers a listener; a listener already registered is not added again.
     *
     * @param listener The listener to add.
     */
    public void addListener(ProtocolHandlerListener<T> listener)
    {
        if (listener != null)
            listeners.all.addIfAbsent(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(ProtocolHandlerListener<T> listener)
    {
        listeners.all.remove(listener);
    }

    /**
     * Invoked by the connection once its handshake completes; tells every listener.
     */
    public void connected()
    {
        T self = getThis();
        for (ProtocolHandlerListener<T> listener : listeners.<T>snapshot())
            listener.protocolHandlerConnected(self);
    }

    /**
     * Invoked by the connection once it has closed; tells every listener.
     */
    public void closed()
    {
        T self = getThis();
        for (ProtocolHandlerListener<T> listener : listeners.<T>snapshot())
            listener.protocolHandlerClosed(self);
    }

    /**
     * Invoked by a <code>Connector</code> when the outgoing connection of this handler could not be
     * established; its channel is already closed and the connection never opened, so
     * <code>closed()</code> does not follow. Subclasses tell their own listeners.
     *
     * @param reason The failure.
     */
    public void connectionFailed(Exception reason)
    {
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Connection '" + connection.getId() + "' failed to connect.", reason);
    }

    /**
     * Invoked when the connection has been idle for longer than its timeout; the connection closes
     * right after this call.
     */
    public void timedOut()
    {
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Connection '" + connection.getId() + "' timed out and will close.");
    }

    /**
     * Consumes bytes read from the connection. The buffer is recycled when this returns, so a handler
     * must copy what it keeps.
     *
     * @param input The bytes read, between position and limit.
     */
    public abstract void doRead(ByteBuffer input);

    /**
     * Fills the buffer with the bytes to send. This handler has nothing of its own to send, so the
     * buffer stays empty and the connection writes nothing.
     *
     * @param output The buffer to fill.
     */
    public void doWrite(ByteBuffer output)
    {
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Connection '" + connection.getId() + "' has no pending output; "
                    + output.position() + " bytes queued.");
    }

    /**
     * Invoked after a write pass of the connection has completed.
     */
    public void writeComplete()
    {
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Connection '" + connection.getId() + "' completed a write.");
    }

    /**
     * @return This handler typed as <code>T</code> for the listener callbacks.
     */
    @SuppressWarnings("unchecked")
    protected T getThis()
    {
        return (T)this;
    }

    /**
     * Finds the listener type the handler class declared for <code>L</code>, or the base listener
     * type when it is raw or a type variable.
     */
    private static Class<?> resolveListenerType(Class<?> handlerClass)
    {
        Class<?> c = handlerClass;
        while (c != null && c.getSuperclass() != ProtocolHandler.class)
            c = c.getSuperclass();
        if (c != null)
        {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType)
            {
                Type arg = ((ParameterizedType)sup).getActualTypeArguments()[1];
                if (arg instanceof ParameterizedType)
                    arg = ((ParameterizedType)arg).getRawType();
                if (arg instanceof Class)
                    return (Class<?>)arg;
            }
        }
        return ProtocolHandlerListener.class;
    }

    /**
     * The listeners of a handler. All of them hear of connects and closes, but iteration, as
     * subclasses do to fire their own callbacks, yields only those of the declared listener type.
     *
     * @param <L> The declared listener type.
     */
    public static final class ListenerSet<L> implements Iterable<L>
    {
        final CopyOnWriteArrayList<ProtocolHandlerListener> all = new CopyOnWriteArrayList<ProtocolHandlerListener>();
        private final Class<?> type;

        ListenerSet(Class<?> type)
        {
            this.type = type;
        }

        /**
         * @return Whether no listener of the declared type is registered.
         */
        public boolean isEmpty()
        {
            for (Object listener : all)
            {
                if (type.isInstance(listener))
                    return false;
            }
            return true;
        }

        /**
         * @return An iterator over a snapshot of the listeners of the declared type.
         */
        @SuppressWarnings("unchecked")
        public Iterator<L> iterator()
        {
            List<L> typed = new ArrayList<L>();
            for (Object listener : all)
            {
                if (type.isInstance(listener))
                    typed.add((L)listener);
            }
            return typed.iterator();
        }

        @SuppressWarnings("unchecked")
        <T extends ProtocolHandler<?, ?>> List<ProtocolHandlerListener<T>> snapshot()
        {
            List<ProtocolHandlerListener<T>> copy = new ArrayList<ProtocolHandlerListener<T>>();
            for (ProtocolHandlerListener listener : all)
                copy.add(listener);
            return copy;
        }
    }
}
