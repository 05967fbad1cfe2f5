package flex.messaging.endpoints;

import flex.messaging.FlexContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.MessageDeserializer;
import flex.messaging.io.MessageSerializer;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandler;
import flex.messaging.socketserver.ProtocolHandlerListener;
import flex.messaging.validators.DeserializationValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries messages over a socket connection between an edge <code>GatewayService</code> and a
 * back-end <code>GatewayEndpoint</code>. Each message is sent as one frame: a four byte big-endian
 * length followed by the message in AMF 3. Received messages are deserialized and handed to
 * {@link #processReceivedMessage(Message)} on a worker thread, one at a time and in the order they
 * arrived on the connection.
 */
public abstract class AMFSocketProtocolHandler
        extends ProtocolHandler<AMFSocketProtocolHandler, AMFSocketProtocolHandler.AMFSocketProtocolHandlerListener>
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final String LOG_CATEGORY = "Protocol.AMFSocket";

    private static final int FRAME_HEADER_LENGTH = 4;
    private static final int INITIAL_INPUT_BUFFER_SIZE = 8192;

    /**
     * The classes of the gateway protocol itself; they are always accepted when deserializing.
     */
    private static final String[] PROTOCOL_CLASS_NAMES = {
        "flex.messaging.messages.GatewayMessage",
        "flex.messaging.GatewayMessageClient",
        "flex.messaging.config.ConfigMap",
        "flex.messaging.endpoints.rtmp.ClientInfo"
    };

    /**
     * Shared pool of daemon worker threads that process received messages.
     */
    private static final ExecutorService WORKERS = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new WorkerThreadFactory());

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a handler for a connection.
     *
     * @param connection The connection this handler services.
     * @param serializationContext The context to (de)serialize messages with; a copy is kept.
     * @param typeMarshaller The type marshaller in effect while received messages are processed;
     * may be null.
     */
    public AMFSocketProtocolHandler(Connection connection, SerializationContext serializationContext,
                                    TypeMarshaller typeMarshaller)
    {
        super(connection);
        this.serializationContext = (SerializationContext) serializationContext.clone();
        this.serializationContext.setDeserializationValidator(
                new ProtocolDeserializationValidator(serializationContext.getDeserializationValidator()));
        this.typeMarshaller = typeMarshaller;
    }

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    private final SerializationContext serializationContext;
    private final TypeMarshaller typeMarshaller;

    /**
     * Received bytes that do not yet form a complete frame, ready to take more bytes. Guarded by
     * inputLock.
     */
    private ByteBuffer inputBuffer = ByteBuffer.allocate(INITIAL_INPUT_BUFFER_SIZE);
    private final Object inputLock = new Object();

    /**
     * Serialized frames waiting to be written, and the frame being written. Guarded by itself.
     */
    private final LinkedList<ByteBuffer> outputFrames = new LinkedList<ByteBuffer>();

    private final ConcurrentLinkedQueue<byte[]> receivedFrames = new ConcurrentLinkedQueue<byte[]>();
    private final AtomicBoolean dispatching = new AtomicBoolean();
    private final AtomicBoolean established = new AtomicBoolean();

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Serializes a message and queues it to be written to the connection. A message sent after the
     * connection has closed is dropped.
     *
     * @param message The message to send.
     */
    public void send(Message message)
    {
        if (connection.isClosed())
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Connection '" + connection.getId() +
                        "' is closed; dropping outgoing message: " + message);
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            bytes.write(new byte[FRAME_HEADER_LENGTH]);
            MessageSerializer serializer = serializationContext.newMessageSerializer();
            serializer.setVersion(3);
            serializer.initialize(serializationContext, bytes, null);
            serializer.writeObject(message);
        }
        catch (IOException e)
        {
            // Writing to memory only fails when a value cannot be serialized.
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Connection '" + connection.getId() +
                        "' failed to serialize outgoing message: " + message, e);
            return;
        }

        ByteBuffer frame = ByteBuffer.wrap(bytes.toByteArray());
        frame.putInt(0, frame.capacity() - FRAME_HEADER_LENGTH);
        synchronized (outputFrames)
        {
            outputFrames.add(frame);
        }
        connection.requestWrite();
    }

    /**
     * Notifies the listeners that the connection has opened and that messages can be exchanged.
     */
    @Override
    public void connected()
    {
        super.connected();
        // Established is reported once, even when both the connector and the handshake report the
        // connection as open.
        if (!established.compareAndSet(false, true))
            return;
        for (AMFSocketProtocolHandlerListener listener : listeners)
            listener.protocolHandlerConnectionEstablished(getThis());
    }

    /**
     * Drops unsent output and notifies the listeners that the connection has closed.
     */
    @Override
    public void closed()
    {
        synchronized (outputFrames)
        {
            outputFrames.clear();
        }
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Connection '" + connection.getId() + "' closed.");
        super.closed();
    }

    /**
     * Notifies the listeners that the outgoing connection could not be established.
     *
     * @param reason The failure.
     */
    @Override
    public void connectionFailed(Exception reason)
    {
        super.connectionFailed(reason);
        for (AMFSocketProtocolHandlerListener listener : listeners)
            listener.protocolHandlerConnectionFailed(getThis(), reason);
    }

    /**
     * Collects the bytes read into frames and hands every complete frame to a worker thread.
     *
     * @param input The bytes read from the connection.
     */
    @Override
    public void doRead(ByteBuffer input)
    {
        synchronized (inputLock)
        {
            if (inputBuffer.remaining() < input.remaining())
            {
                ByteBuffer larger = ByteBuffer.allocate(Math.max(inputBuffer.capacity() * 2,
                        inputBuffer.position() + input.remaining()));
                inputBuffer.flip();
                larger.put(inputBuffer);
                inputBuffer = larger;
            }
            inputBuffer.put(input);

            inputBuffer.flip();
            while (inputBuffer.remaining() >= FRAME_HEADER_LENGTH)
            {
                int length = inputBuffer.getInt(inputBuffer.position());
                if (length < 0)
                {
                    if (Log.isError())
                        Log.getLogger(LOG_CATEGORY).error("Connection '" + connection.getId() +
                                "' received an invalid frame length " + length + " and will close.");
                    inputBuffer.clear();
                    connection.closeImmediate();
                    return;
                }
                if (inputBuffer.remaining() - FRAME_HEADER_LENGTH < length)
                    break;
                inputBuffer.position(inputBuffer.position() + FRAME_HEADER_LENGTH);
                byte[] frame = new byte[length];
                inputBuffer.get(frame);
                receivedFrames.add(frame);
            }
            // Unless a frame was taken, the bytes stay where they are, so a large frame arriving
            // in many reads is not moved on every read.
            if (inputBuffer.position() == 0)
            {
                inputBuffer.position(inputBuffer.limit());
                inputBuffer.limit(inputBuffer.capacity());
            }
            else
            {
                inputBuffer.compact();
            }
        }
        dispatch();
    }

    /**
     * Fills the buffer with as much queued output as it can take.
     *
     * @param output The buffer to fill.
     */
    @Override
    public void doWrite(ByteBuffer output)
    {
        synchronized (outputFrames)
        {
            while (output.hasRemaining() && !outputFrames.isEmpty())
            {
                ByteBuffer frame = outputFrames.getFirst();
                if (frame.remaining() <= output.remaining())
                {
                    output.put(frame);
                    outputFrames.removeFirst();
                }
                else
                {
                    ByteBuffer part = frame.duplicate();
                    part.limit(part.position() + output.remaining());
                    output.put(part);
                    frame.position(part.position());
                }
            }
        }
    }

    /**
     * Requests another write while queued output remains.
     */
    @Override
    public void writeComplete()
    {
        boolean more;
        synchronized (outputFrames)
        {
            more = !outputFrames.isEmpty();
        }
        if (more)
            connection.requestWrite();
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Processes a message received on the connection. Called on a worker thread, one message at a
     * time per connection, in the order received.
     *
     * @param message The received message.
     */
    protected abstract void processReceivedMessage(Message message);

    /**
     * @return This handler.
     */
    @Override
    protected AMFSocketProtocolHandler getThis()
    {
        return this;
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Starts a worker for the received frames unless one is already running for this connection.
     */
    private void dispatch()
    {
        if (receivedFrames.isEmpty() || !dispatching.compareAndSet(false, true))
            return;
        WORKERS.execute(new Runnable()
        {
            public void run()
            {
                processReceivedFrames();
            }
        });
    }

    private void processReceivedFrames()
    {
        while (true)
        {
            byte[] frame;
            while ((frame = receivedFrames.poll()) != null)
                processReceivedFrame(frame);
            dispatching.set(false);
            // A frame queued after the poll above but before the flag was cleared found the flag
            // set and started no worker, so this worker goes on with it.
            if (receivedFrames.isEmpty() || !dispatching.compareAndSet(false, true))
                return;
        }
    }

    private void processReceivedFrame(byte[] frame)
    {
        try
        {
            SerializationContext.setSerializationContext(serializationContext);
            if (typeMarshaller != null)
                TypeMarshallingContext.setTypeMarshaller(typeMarshaller);

            MessageDeserializer deserializer = serializationContext.newMessageDeserializer();
            deserializer.initialize(serializationContext, new ByteArrayInputStream(frame), null);
            Object received = deserializer.readObject();
            if (received instanceof Message)
            {
                processReceivedMessage((Message) received);
            }
            else if (Log.isWarn())
            {
                Log.getLogger(LOG_CATEGORY).warn("Connection '" + connection.getId() +
                        "' received an object that is not a message and will ignore it: " + received);
            }
        }
        catch (Throwable t)
        {
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Connection '" + connection.getId() +
                        "' failed to process a received message.", t);
        }
        finally
        {
            FlexContext.clearThreadLocalObjects();
            SerializationContext.clearThreadLocalObjects();
            TypeMarshallingContext.clearThreadLocalObjects();
        }
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    /**
     * Listener for the events of an <code>AMFSocketProtocolHandler</code>.
     */
    public interface AMFSocketProtocolHandlerListener extends ProtocolHandlerListener<AMFSocketProtocolHandler>
    {
        /**
         * Invoked once the connection is open and messages can be sent on it.
         *
         * @param handler The handler whose connection is established.
         */
        void protocolHandlerConnectionEstablished(AMFSocketProtocolHandler handler);

        /**
         * Invoked when an outgoing connection could not be established.
         *
         * @param handler The handler whose connection failed.
         * @param reason The failure.
         */
        void protocolHandlerConnectionFailed(AMFSocketProtocolHandler handler, Exception reason);
    }

    /**
     * Accepts the classes of the gateway protocol and leaves every other decision to the validator
     * of the context given to the handler.
     */
    private static final class ProtocolDeserializationValidator implements DeserializationValidator
    {
        private final DeserializationValidator delegate;

        ProtocolDeserializationValidator(DeserializationValidator delegate)
        {
            this.delegate = delegate;
        }

        public void initialize(String id, ConfigMap properties)
        {
            if (delegate != null)
                delegate.initialize(id, properties);
        }

        public boolean validateAssignment(Object instance, int index, Object value)
        {
            return delegate == null || delegate.validateAssignment(instance, index, value);
        }

        public boolean validateAssignment(Object instance, String propertyName, Object value)
        {
            return delegate == null || (instance != null && isProtocolClass(instance.getClass()))
                    || delegate.validateAssignment(instance, propertyName, value);
        }

        public boolean validateCreation(Class<?> c)
        {
            return delegate == null || isProtocolClass(c) || delegate.validateCreation(c);
        }

        private static boolean isProtocolClass(Class<?> c)
        {
            for (String name : PROTOCOL_CLASS_NAMES)
            {
                if (name.equals(c.getName()))
                    return true;
            }
            return false;
        }
    }

    /**
     * Creates the daemon worker threads.
     */
    private static final class WorkerThreadFactory implements ThreadFactory
    {
        private final AtomicInteger count = new AtomicInteger();

        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "AMFSocketProtocolHandler-Worker-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
