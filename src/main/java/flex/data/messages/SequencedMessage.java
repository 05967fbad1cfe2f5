package flex.data.messages;

import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Reply carrying the items of a managed collection or item: the body holds the items, the sequence
 * id names the server's sequence the client is subscribed to (-1 for none), the sequence size is the
 * full size of the collection, the sequence proxies describe nested sequences of associations, and
 * dynamicSizing tells the client that the size of a paged fill is an estimate. When the reply stands
 * for a message of a batch, dataMessage holds that message.
 */
public class SequencedMessage extends AcknowledgeMessage
{
    static final long serialVersionUID = 5384127749205313820L;

    private static final short SEQUENCE_ID_FLAG = 0x01;
    private static final short SEQUENCE_SIZE_FLAG = 0x02;
    private static final short SEQUENCE_PROXIES_FLAG = 0x04;
    private static final short DATA_MESSAGE_FLAG = 0x08;
    private static final short DYNAMIC_SIZING_FLAG = 0x10;

    private int sequenceId;
    private int sequenceSize;
    private Object[] sequenceProxies;
    private DataMessage dataMessage;
    private int dynamicSizing;

    /** Id of the sequence, -1 for none. */
    public int getSequenceId()
    {
        return sequenceId;
    }

    /** Sets the id of the sequence. */
    public void setSequenceId(int sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    /** Size of the whole collection. */
    public int getSequenceSize()
    {
        return sequenceSize;
    }

    /** Sets the size of the whole collection. */
    public void setSequenceSize(int sequenceSize)
    {
        this.sequenceSize = sequenceSize;
    }

    /** Nested sequences per item, null when there are none. */
    public Object[] getSequenceProxies()
    {
        return sequenceProxies;
    }

    /** Sets the nested sequences per item. */
    public void setSequenceProxies(Object[] sequenceProxies)
    {
        this.sequenceProxies = sequenceProxies;
    }

    /** The message of a batch this reply stands for. */
    public DataMessage getDataMessage()
    {
        return dataMessage;
    }

    /** Sets the message of a batch this reply stands for. */
    public void setDataMessage(DataMessage dataMessage)
    {
        this.dataMessage = dataMessage;
    }

    /** 1 when the size is an estimate the client must ask again for. */
    public int getDynamicSizing()
    {
        return dynamicSizing;
    }

    /** Sets whether the size is an estimate. */
    public void setDynamicSizing(int dynamicSizing)
    {
        this.dynamicSizing = dynamicSizing;
    }

    /**
     * Only the exact class gets the compact wrapper.
     */
    @Override
    public Message getSmallMessage()
    {
        if (getClass() == SequencedMessage.class)
            return new SequencedMessageExt(this);
        return null;
    }

    /**
     * Externalizable method to deserialize message: the acknowledge part, then a flag byte and
     * the values of the set flags in bit order.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
        short[] flagsArray = readFlags(input);
        for (int i = 0; i < flagsArray.length; i++)
        {
            short flags = flagsArray[i];
            short reservedPosition = 0;
            if (i == 0)
            {
                if ((flags & SEQUENCE_ID_FLAG) != 0)
                    sequenceId = ((Number)input.readObject()).intValue();
                if ((flags & SEQUENCE_SIZE_FLAG) != 0)
                    sequenceSize = ((Number)input.readObject()).intValue();
                if ((flags & SEQUENCE_PROXIES_FLAG) != 0)
                    sequenceProxies = (Object[])input.readObject();
                if ((flags & DATA_MESSAGE_FLAG) != 0)
                    dataMessage = (DataMessage)input.readObject();
                if ((flags & DYNAMIC_SIZING_FLAG) != 0)
                    dynamicSizing = ((Number)input.readObject()).intValue();
                reservedPosition = 5;
            }
            // Values of unknown bits are read and dropped to keep the stream aligned.
            if ((flags >> reservedPosition) != 0)
            {
                for (short j = reservedPosition; j < 6; j++)
                {
                    if (((flags >> j) & 0x01) != 0)
                        input.readObject();
                }
            }
        }
    }

    /**
     * Externalizable method to serialize the message; zero and null values are left out.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
        int flags = 0;
        if (sequenceId != 0)
            flags |= SEQUENCE_ID_FLAG;
        if (sequenceSize != 0)
            flags |= SEQUENCE_SIZE_FLAG;
        if (sequenceProxies != null)
            flags |= SEQUENCE_PROXIES_FLAG;
        if (dataMessage != null)
            flags |= DATA_MESSAGE_FLAG;
        if (dynamicSizing != 0)
            flags |= DYNAMIC_SIZING_FLAG;
        output.writeByte(flags);
        if (sequenceId != 0)
            output.writeObject(sequenceId);
        if (sequenceSize != 0)
            output.writeObject(sequenceSize);
        if (sequenceProxies != null)
            output.writeObject(sequenceProxies);
        if (dataMessage != null)
            output.writeObject(dataMessage.getSmallMessage() != null ? dataMessage.getSmallMessage() : dataMessage);
        if (dynamicSizing != 0)
            output.writeObject(dynamicSizing);
    }

    @Override
    protected String toStringFields(int indentLevel)
    {
        String sep = getFieldSeparator(indentLevel);
        return super.toStringFields(indentLevel) +
               sep + "sequenceId = " + sequenceId +
               sep + "sequenceSize = " + sequenceSize +
               sep + "dynamicSizing = " + dynamicSizing +
               sep + "sequenceProxies = " + bodyToString(sequenceProxies, indentLevel + 1) +
               sep + "dataMessage = " + (dataMessage == null ? "null" : dataMessage.getMessageId());
    }
}
