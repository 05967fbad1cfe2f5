package flex.messaging.endpoints.websocket.io;

import flex.messaging.endpoints.websocket.BaseWebSocketConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public abstract class BaseWebSocketInput<T extends Enum<T>>
{
    protected T state;
    
    // Temporary storage of data between reads because the entire frame may not be available in one read.
    protected ByteArrayOutputStream currentChunkStream;

    public BaseWebSocketInput(T initialState)
    {
        this.state = initialState;
    }

    public void setState(T state)
    {
        this.state = state;
    }
    
    public T getState()
    {
        return this.state;
    }

    /**
     * Reads the available bytes from the given buffer and passes any
     * complete chunks to the given WebSocketConnection.
     * A chunk may span several reads, so this method may need to be
     * called several times before all the data of a chunk has been read.
     */
    public abstract void read(ByteBuffer input, BaseWebSocketConnection wsConnection);


}
