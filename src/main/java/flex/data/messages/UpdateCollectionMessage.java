/*
 * Carries changes to a managed collection as an ordered array of UpdateCollectionRange entries in
 * the message body, plus the collection's id, a replace flag and an update mode. The add methods
 * grow that body one range at a time, folding a change into the last range when it continues it.
 * isSameUpdate compares two bodies range by range. The three fields are serialized after the
 * parent DataMessage fields, behind a flags byte.
 */
package flex.data.messages;

import flex.data.UpdateCollectionRange;
import flex.messaging.messages.Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class UpdateCollectionMessage extends DataMessage
{
	static final long serialVersionUID = -7786262581479406891L;

    /**
     * Update mode: the update was made by the client.
     */
    public static final int CLIENT_UPDATE = 0;

    /**
     * Update mode: the update was made by the server.
     */
    public static final int SERVER_UPDATE = 1;

    /**
     * Update mode: the server overrides the collection.
     */
    public static final int SERVER_OVERRIDE = 2;

	public static final String PARENT_ID = "id";
	public static final String PROPERTY = "prop";
	public static final String PARENT_DESTINATION = "parent";

    /**
     * Indexed by updateMode, so its order must match CLIENT_UPDATE, SERVER_UPDATE and
     * SERVER_OVERRIDE (0, 1, 2).
     */
    private static final String[] updateModeStrings = {"client_update", "server_update", "server_override"};

    //--------------------------------------------------------------------------
    //
    // Private static const
    //
    //--------------------------------------------------------------------------

    /**
     * Bit position for collectionId flag.
     */
    private static short COLLECTION_ID_FLAG = 0x01;

    /**
     * Bit position for replace flag.
     */
    private static short REPLACE_FLAG = 0x02;

    /**
     * Bit position for updateMode flag.
     */
    private static short UPDATE_MODE_FLAG = 0x04;

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    /**
     * replace boolean
     */
	private boolean replace;

    /**
     * updateMode setting
     */
    private int updateMode;

    /**
     * collectionId of the collection that is being updated
     */
    private Object collectionId;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

	public UpdateCollectionMessage()
    {
		// Fixes the DataMessage operation for every instance built through this constructor.
		setOperation(UPDATE_COLLECTION_OPERATION);
	}

    //--------------------------------------------------------------------------
    //
    // Public getters / setters
    //
    //--------------------------------------------------------------------------

    /**
     * replace setter
     */
    public void setReplace(boolean r)
	{
		replace = r;
	}

    /**
     * replace getter
     */
	public boolean getReplace()
	{
		return replace;
	}

    /**
     * updateMode setter
     */
	public void setUpdateMode(int updateMode)
	{
		this.updateMode = updateMode;
	}

    /**
     * updateMode getter
     */
	public int getUpdateMode()
	{
		return updateMode;
	}

    /**
     * collectionId setter
     */
    public void setCollectionId(Object cid)
	{
		collectionId = cid;
	}

    /**
     * collectionId getter
     *
     * A List collectionId is returned as an Object[]
     */
    public Object getCollectionId()
    {
        // Each call builds a new array from the List, so writes to the returned array do not reach
        // the stored collectionId; any other value is returned as stored.
        if (collectionId instanceof List)
            return ((List)collectionId).toArray();
		return collectionId;
	}

    //--------------------------------------------------------------------------
    //
    // Serialization related
    //
    //--------------------------------------------------------------------------

    /**
     * Externalizable method to deserialize message.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // The parent's fields come first in the stream, so they must be read before this class's
        // flags, mirroring writeExternal.
        super.readExternal(input);

		// One short per flags byte; only the first carries this class's three bits.
		short[] flagsArray = readFlags(input);
		for (int i = 0; i < flagsArray.length; i++)
		{
			short flags = flagsArray[i];
            short reservedPosition = 0;

			if (i == 0)
			{
                // Values are read only when their bit is set, in the order 0x01, 0x02, 0x04 that
                // writeExternal writes them; an absent value leaves its field unchanged.
                if ((flags & COLLECTION_ID_FLAG) != 0)
                    collectionId = input.readObject();
				if ((flags & REPLACE_FLAG) != 0)
				    replace = (Boolean)input.readObject();
                if ((flags & UPDATE_MODE_FLAG) != 0)
                    updateMode = ((Number)input.readObject()).intValue();

                reservedPosition = 0x03;
			}		

			// Bits 0 to 2 of the first byte were consumed above. Each other set bit up to position
			// 5, in this or a later byte, marks one extra object that is read and discarded to
			// keep the stream aligned. Example: first flags 0x09 reads collectionId, then skips
			// one object for bit 3.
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

    @Override
    public Message getSmallMessage()
    {
        // Only an exact UpdateCollectionMessage gets the wrapper; subclasses get null.
        if (getClass() == UpdateCollectionMessage.class)
            return new UpdateCollectionMessageExt(this);
        return null;
    }

    @Override
	public void writeExternal(ObjectOutput output) throws IOException
    {
        // Must stay symmetric with readExternal: parent fields, one flags byte, then values in
        // flag bit order.
        super.writeExternal(output);

		// write out flags
		int flags = 0;
        if (collectionId != null)
            flags |= COLLECTION_ID_FLAG;
		// The replace bit is always set, so replace is written even when false.
		flags |= REPLACE_FLAG;
        // CLIENT_UPDATE (0) is omitted; a reader that finds no mode bit leaves updateMode as it
        // was, which is 0 on a new instance.
        if (updateMode != CLIENT_UPDATE)
            flags |= UPDATE_MODE_FLAG;
		output.writeByte(flags);

		// write out the data
        if (collectionId != null)
            output.writeObject(collectionId);
        output.writeObject(replace ? Boolean.TRUE : Boolean.FALSE);
        if (updateMode != CLIENT_UPDATE)
		    output.writeObject(updateMode);
    }

    //--------------------------------------------------------------------------
    //
    // Others
    //
    //--------------------------------------------------------------------------

    public void addCollectionSizeUpdate(int size)
    {
        Object[] rangeArray = (Object[])getBody();
        if (rangeArray == null)
        {
            rangeArray = new Object[1];
            setBody(rangeArray);

            UpdateCollectionRange range = new UpdateCollectionRange();
            range.updateType = UpdateCollectionRange.UPDATE_COLLECTION_SIZE;
            range.size = size;
            range.identities = new Object[0];
            rangeArray[0] = range;
        }
        else
        {
            UpdateCollectionRange range = new UpdateCollectionRange();
            range.updateType = UpdateCollectionRange.UPDATE_COLLECTION_SIZE;
            range.size = size;
            range.identities = new Object[0];

            // Arrays cannot grow, so the ranges are copied into an array one longer and the new
            // size range goes last, never merged.
            Object[] newRangeArray = new Object[rangeArray.length + 1];
            System.arraycopy(rangeArray, 0, newRangeArray, 0, rangeArray.length);
            setBody(newRangeArray);
            rangeArray = newRangeArray;
            rangeArray[rangeArray.length - 1] = range;
        }
    }

    /**
     * Records one item change, extending the last range when it has the same type and, for
     * collection modifications, continues at the expected position; otherwise a new range is
     * appended.
     */
    public void addItemIdentityChange(int updateType, int position, Object identity)
    {
        Object[] rangeArray = (Object[])getBody();
        if (rangeArray == null)
        {
            rangeArray = new Object[1];
            setBody(rangeArray);

            UpdateCollectionRange range = new UpdateCollectionRange();
            range.updateType = updateType;
            // Only collection modifications carry a position and an identity; other types start
            // with no identities.
            if (UpdateCollectionRange.isCollectionModification(updateType))
            {
                range.position = position;
                range.identities = new Object[1];
                range.identities[0] = identity;
            }
            else
            {
                range.identities = new Object[0];
            }
            rangeArray[0] = range;

        }
        else
        {
            UpdateCollectionRange range = (UpdateCollectionRange)rangeArray[rangeArray.length - 1];

            int newPos;
            // An insert continues the last range at the slot right after its inserted items; other
            // modifications must hit the same position. Example: last insert at position 3 with 2
            // identities gives newPos 5, so an insert at 5 joins it while one at 4 starts a new
            // range.
            if (updateType == UpdateCollectionRange.INSERT_INTO_COLLECTION)
                newPos = range.position + range.identities.length;
            else
                newPos = range.position;
            boolean newRangeRequired = range.updateType != updateType || (UpdateCollectionRange.isCollectionModification(updateType) && newPos != position);

            if (!newRangeRequired)
            {
                // A merged modification appends the identity; other types count the change by
                // bumping size instead.
                if (UpdateCollectionRange.isCollectionModification(updateType))
                    range.identities = addIdentityToArray(range.identities, identity);
                else
                    range.size++;
            }
            else
            {
                range = new UpdateCollectionRange();
                if (UpdateCollectionRange.isCollectionModification(updateType))
                {
                    range.position = position;
                    range.identities = new Object[1];
                    range.identities[0] = identity;
                }
                else
                {
                    range.identities = new Object[0];
                }
                range.updateType = updateType;

                Object[] newRangeArray = new Object[rangeArray.length + 1];
                System.arraycopy(rangeArray, 0, newRangeArray, 0, rangeArray.length);
                setBody(newRangeArray);
                rangeArray = newRangeArray;
                rangeArray[rangeArray.length - 1] = range;
            }
        }
    }    

    /**
     * Both bodies must be non-null Object[] of UpdateCollectionRange. Ranges are matched index by
     * index on type, identity count, position and identities.
     */
    public boolean isSameUpdate(UpdateCollectionMessage other)
    {
        Object[] rangeArray = (Object[])getBody();
        Object[] otherRangeArray = (Object[])other.getBody();
        // The update is not the same if the ranges count is not the same.
        if (otherRangeArray.length != rangeArray.length) return false;

        for (int i = 0; i < rangeArray.length; i++)
        {
            UpdateCollectionRange range = (UpdateCollectionRange)rangeArray[i];
            UpdateCollectionRange otherRange = (UpdateCollectionRange)otherRangeArray[i];
            // The update is not the same if the update type is not the same.
            if (range.updateType != otherRange.updateType) return false;
            // The update is not the same if the identities count is not the same.
            if (range.identities.length != otherRange.identities.length) return false;
            // The update is not the same if the position is not the same.
            if (range.position != otherRange.position) return false;
            // The update is not the same if any identity of the ranges is not the same.
            for (int j = 0; j < range.identities.length; j++)
            {
                // Identities are compared with equals in order, so the same items in a different
                // order count as a different update.
                if (!range.identities[j].equals(otherRange.identities[j]))
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns a copy one element longer with newIdentity last; the input array is left unchanged.
     */
    private static Object[] addIdentityToArray(Object[] identities, Object newIdentity)
    {
        Object[] newIdentities = new Object[identities.length + 1];
        System.arraycopy(identities, 0, newIdentities, 0, identities.length);
        newIdentities[identities.length] = newIdentity;
        return newIdentities;
    }    

    @Override
    protected String toStringFields(int indentLevel)
    {
        String s = super.toStringFields(indentLevel);
        String sep = getFieldSeparator(indentLevel);
        // updateMode must be 0 to 2 here, since it indexes updateModeStrings directly.
        s = s + sep + "collectionId = " + bodyToString(collectionId, indentLevel + 1) +
                sep + "replace = " + replace +
                sep + "updateMode = " + updateModeStrings[updateMode];
        return s;
    }
}
