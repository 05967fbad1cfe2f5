package flex.data;

import flex.data.messages.DataMessage;
import flex.data.messages.UpdateCollectionMessage;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The changes an update collection message makes to a collection property, given to an
 * assembler, which applies them to the loaded collection with applyChanges. Identities are
 * resolved to items through the transaction; a String identity names the create message, earlier
 * in the batch, of a new item.
 */
public class UpdateCollectionChanges
{
    private final UpdateCollectionMessage message;
    private final DataServiceTransaction dtx;
    private final DataDestination childDestination;
    private final List currentBatch;

    /**
     * Creates the changes of the message for items of childDest; currentBatch may be null.
     */
    public UpdateCollectionChanges(UpdateCollectionMessage message, DataServiceTransaction dtx,
                                   DataDestination childDest, List currentBatch)
    {
        this.message = message;
        this.dtx = dtx;
        this.childDestination = childDest;
        this.currentBatch = currentBatch;
    }

    /**
     * Returns the update collection message.
     */
    public UpdateCollectionMessage getMessage()
    {
        return message;
    }

    /**
     * Applies the ranges in order: inserts at position + j, removals at the range's position (or,
     * when the item there is another one, wherever the item is).
     */
    public void applyChanges(Collection collection)
    {
        for (UpdateCollectionRange range : DataService.getRangesFromMessage(message))
        {
            if (!UpdateCollectionRange.isCollectionModification(range.updateType) || range.identities == null)
                continue;
            for (int j = 0; j < range.identities.length; j++)
            {
                Object item = resolve(range.identities[j]);
                if (item == null)
                    continue;
                if (range.updateType == UpdateCollectionRange.INSERT_INTO_COLLECTION)
                {
                    if (collection instanceof List)
                    {
                        List list = (List)collection;
                        list.add(Math.min(Math.max(range.position + j, 0), list.size()), item);
                    }
                    else
                    {
                        collection.add(item);
                    }
                }
                else
                {
                    remove(collection, range.position, item);
                }
            }
        }
    }

    private void remove(Collection collection, int position, Object item)
    {
        if (collection instanceof List)
        {
            List list = (List)collection;
            if (position >= 0 && position < list.size() && childDestination.equalItemIdentities(list.get(position), item))
            {
                list.remove(position);
                return;
            }
        }
        for (Iterator it = collection.iterator(); it.hasNext();)
        {
            if (childDestination.equalItemIdentities(it.next(), item))
            {
                it.remove();
                return;
            }
        }
    }

    private Object resolve(Object identity)
    {
        if (identity instanceof String)
        {
            DataMessage create = null;
            if (currentBatch != null)
            {
                for (Object o : currentBatch)
                {
                    if (o instanceof DataMessage && ((DataMessage)o).isCreate() &&
                        identity.equals(((DataMessage)o).getMessageId()))
                    {
                        create = (DataMessage)o;
                        break;
                    }
                }
            }
            if (create == null)
                create = DataService.findCurrentCreateDataMessage((String)identity);
            return create == null ? null : create.unwrapBody();
        }
        Map id = (Map)DataDestination.unwrapItem(identity);
        if (dtx != null)
            return dtx.getItem(childDestination.getId(), id, null);
        return childDestination.getItemFromAdapter(id, childDestination.getDefaultPropertySpecifier());
    }
}
