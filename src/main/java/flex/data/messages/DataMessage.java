package flex.data.messages;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * A data management request or change: an operation code, the identity of the item it concerns
 * and a body whose meaning depends on the operation (the item, fill parameters, the update triple
 * [changed property names, previous item, new item], or a batch of nested data messages).
 */
public class DataMessage extends AsyncMessage
{
    static final long serialVersionUID = 8215716218437421187L;

    /** Creates an item; the body is the new item. */
    public static final int CREATE_OPERATION = 0;
    /** Fills a collection; the body holds the fill parameters. */
    public static final int FILL_OPERATION = 1;
    /** Gets one item by identity. */
    public static final int GET_OPERATION = 2;
    /** Updates an item; the body is [changed property names, previous item, new item]. */
    public static final int UPDATE_OPERATION = 3;
    /** Deletes an item by identity. */
    public static final int DELETE_OPERATION = 4;
    /** A batch of data messages applied together. */
    public static final int BATCHED_OPERATION = 5;
    /** Reserved code. */
    public static final int MULTI_BATCH_OPERATION = 6;
    /** A batch of data messages applied in a JTA transaction. */
    public static final int TRANSACTED_OPERATION = 7;
    /** Requests a page of a sequence. */
    public static final int PAGE_OPERATION = 8;
    /** Counts the items of a fill. */
    public static final int COUNT_OPERATION = 9;
    /** Gets an item, creating it when it does not exist. */
    public static final int GET_OR_CREATE_OPERATION = 10;
    /** Creates an item and returns it in a sequence. */
    public static final int CREATE_AND_SEQUENCE_OPERATION = 11;
    /** Subscribes a reconnecting client again to its fills and items. */
    public static final int RESUBSCRIBE_OPERATION = 12;
    /** Returns the changes of a fill since a date. */
    public static final int SYNCHRONIZE_FILL_OPERATION = 13;
    /** Reserved code. */
    public static final int UNUSED_OPERATION = 14;
    /** Returns the identities of the items of a fill. */
    public static final int FILLIDS_OPERATION = 15;
    /** Asks the adapter whether a fill must be refreshed after a change. */
    public static final int REFRESH_FILL_OPERATION = 16;
    /** Changes the members of a collection. */
    public static final int UPDATE_COLLECTION_OPERATION = 17;
    /** Releases a collection held by a client. */
    public static final int RELEASE_COLLECTION_OPERATION = 18;
    /** Releases an item held by a client. */
    public static final int RELEASE_ITEM_OPERATION = 19;
    /** Requests the items of a page by identity. */
    public static final int PAGE_ITEMS_OPERATION = 20;
    /** Finds one item by query parameters. */
    public static final int FIND_ITEM_OPERATION = 21;
    /** Loads the value of an association property. */
    public static final int FILL_ASSOCIATION_OPERATION = 22;

    private static final String[] operationNames = {
        "create", "fill", "get", "update", "delete", "batched", "multi_batch", "transacted",
        "page", "count", "get_or_create", "create_and_sequence", "resubscribe", "synchronize_fill",
        "unused", "fillids", "refresh_fill", "update_collection", "release_collection",
        "release_item", "page_items", "find_item", "fill_association"
    };

    // Flag bits of the compact form, written after the AsyncMessage part.
    private static final short IDENTITY_FLAG = 0x01;
    private static final short OPERATION_FLAG = 0x02;

    /** Identity of the item the message concerns. */
    protected Map identity;

    /** Operation code. */
    protected int operation;

    /**
     * Creates a create (operation 0) message.
     */
    public DataMessage()
    {
    }

    /**
     * Returns the operation code.
     */
    public int getOperation()
    {
        return operation;
    }

    /**
     * Sets the operation code.
     */
    public void setOperation(int operation)
    {
        this.operation = operation;
    }

    /**
     * Returns the identity of the item, a map from identity property to value.
     */
    public Map getIdentity()
    {
        return identity;
    }

    /**
     * Sets the identity of the item.
     */
    public void setIdentity(Map identity)
    {
        this.identity = identity;
    }

    /**
     * Returns the body with a property proxy replaced by the instance it wraps.
     */
    public Object unwrapBody()
    {
        return DataDestination.unwrapItem(getBody());
    }

    /**
     * True for the operations that create an item (0 and 11).
     */
    public boolean isCreate()
    {
        return operation == CREATE_OPERATION || operation == CREATE_AND_SEQUENCE_OPERATION;
    }

    /**
     * Replaces one slot of an update body: 0 the changes, 1 the previous item, 2 the new item.
     */
    public void modifyUpdateMessageBody(int which, Object value)
    {
        DataService.setUpdateBody(this, which, value);
    }

    /**
     * Name of an operation code, "invalid" for unknown codes.
     */
    public static String operationToString(int operation)
    {
        if (operation >= 0 && operation < operationNames.length)
            return operationNames[operation];
        return "invalid";
    }

    /**
     * Only the exact class gets the compact wrapper; subclasses get null unless they override.
     */
    @Override
    public Message getSmallMessage()
    {
        if (getClass() == DataMessage.class)
            return new DataMessageExt(this);
        return null;
    }

    /**
     * Externalizable method to deserialize message.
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
                if ((flags & IDENTITY_FLAG) != 0)
                    identity = (Map)input.readObject();
                if ((flags & OPERATION_FLAG) != 0)
                    operation = ((Number)input.readObject()).intValue();
                else
                    operation = CREATE_OPERATION;
                reservedPosition = 2;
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
     * Externalizable method to serialize the message; operation 0 is left out.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);

        int flags = 0;
        if (identity != null)
            flags |= IDENTITY_FLAG;
        if (operation != CREATE_OPERATION)
            flags |= OPERATION_FLAG;
        output.writeByte(flags);

        if (identity != null)
            output.writeObject(identity);
        if (operation != CREATE_OPERATION)
            output.writeObject(operation);
    }

    @Override
    protected String toStringFields(int indentLevel)
    {
        String sep = getFieldSeparator(indentLevel);
        return sep + "operation = " + operationToString(operation) +
               sep + "identity = " + bodyToString(identity, indentLevel + 1) +
               super.toStringFields(indentLevel);
    }
}
