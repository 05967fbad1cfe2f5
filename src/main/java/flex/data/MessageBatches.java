package flex.data;

import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to encapsulate previously processed batches for a transaction. This enables the 
 * destination (or dependent destinations) to reference the results of processed batches. It also provides
 * a method to determine if a requested operation is for an identically matching previous result (eg. create
 * for the same entity in the same transaction as already created earlier).
 */
class MessageBatches
{
    /**
     * Kept in processing order; lastVisitedIndex points into this list.
     */
    private ArrayList batches = new ArrayList();

    /**
     * Keep track of the data messages
     */
    private HashMap dataMessageByMessageId = new HashMap();

    /**
     * Keep track of where in the batch list we last visited when caching
     * data message ids.  We do this to keep from looping through all previously processed
     * batches each time we look up a message.
     */
    private int lastVisitedIndex = 0;

    /**
     * Add a processed batch into internal cache. The batch should reflect everything
     * that was processed and conversely, everything that should be returned
     * to the client (including pushed messages). 
     * 
     * @param batch The processed batch representing what was processed and the results.
     */
    public void addProcessedBatch(MessageBatch batch)
    {
        batches.add(batch);
    }

    /**
     * Returns iterator for batch list.
     * @return iterator over the processed batches
     */
    public Iterator batchesIterator()
    {
        return batches.iterator();
    }

    /**
     * Builds the id cache lazily. Each miss caches the next unvisited batch and retries, so every
     * batch is scanned at most once. For example, with three batches and the id in the second,
     * batches 0 and 1 are cached, and batch 2 stays unscanned until a later miss. Returns null
     * once all batches are cached without a match. Batches added later are still picked up,
     * because the loop compares against the current size.
     */
    public DataMessage findMessageInBatch(String messageId)
    {
        // Try to find the messageId in all the batches.
        // If it is found return the matching data message.
        while (true)
        {
            DataMessage foundMessage = (DataMessage)dataMessageByMessageId.get(messageId);
            if ((foundMessage != null) ||
                lastVisitedIndex >= batches.size())
            {
                return foundMessage;
            }

            MessageBatch msgBatch = (MessageBatch)batches.get(lastVisitedIndex);
            cacheDataMessageIds(msgBatch);
            lastVisitedIndex++;
        }
    }

    /**
     * Within an active transaction scope, return true if an equivalent batch
     * has already been processed (for additional cud batch operations)
     * <p>
     * It is used to check if additional cud batch operations
     * on the same entity 
     * have already been processed for a prior batch.
     * 
     * @param dataMessage The data message being processed.
     * @return true if there is an 'identical' prior batch 
     */
    protected boolean containsForCUD(DataMessage dataMessage)
    {
        // A prior batch matches only with the same operation, identity and destination. Updates
        // need more: either both change lists are null, or the lists are equal (same order) and
        // every changed property is a load-on-demand association. One null list and one non-null
        // list never match.
        boolean found = false;

        // If this isn't a create, update or delete DataMessage with identity then there is nothing to match.
        if (dataMessage == null || dataMessage.getIdentity() == null || // this will catch sync command messages
                !(dataMessage.getOperation() == DataMessage.UPDATE_OPERATION ||
                  dataMessage.getOperation() == DataMessage.CREATE_OPERATION ||
                  dataMessage.getOperation() == DataMessage.DELETE_OPERATION))
            return false;

        Iterator iter = batchesIterator();
        while (!found && iter.hasNext())
        {
            MessageBatch processedBatch = (MessageBatch)iter.next();
            DataMessage processedDataMessage = processedBatch.incomingBatchedMessage;
            if (processedDataMessage != null)
            {
                if (dataMessage.getOperation() == processedDataMessage.getOperation())
                {
                    if (dataMessage.getIdentity().equals(processedDataMessage.getIdentity()) &&
                            dataMessage.getDestination().equals(processedDataMessage.getDestination()))
                    {
                        if (dataMessage.getOperation() == DataMessage.UPDATE_OPERATION)
                        {
                            // We need to do more work here, Need to keep track of association fields used since it is possible to have both:
                            // c1: update with non lazy association and c2: update with lazy association
                            // and this would lead to two different updates depending on the order in which this is called...
                            List newChanges = DataService.getUpdateChanges(dataMessage);
                            List  updateChanges = DataService.getUpdateChanges(processedDataMessage);
                            if ((newChanges == null) && (updateChanges == null))
                                found = true;
                            else if ((newChanges != null) && (newChanges.equals(updateChanges)))
                            {
                                // Changes are equal; they only count if all are load-on-demand associations.
                                DataDestination msgDestination = DataDestination.getDataDestination(dataMessage.getDestination());
                                boolean hasChangeOtherThanLoadOnDemand = false;
                                for ( Iterator newChangeIter = newChanges.iterator(); newChangeIter.hasNext();)
                                {
                                    String changeProperty = (String)newChangeIter.next();
                                    AssociationSetting association = msgDestination.getAssociation(changeProperty);
                                    if ((association == null) || !association.isLoadOnDemand())
                                    {
                                        hasChangeOtherThanLoadOnDemand = true;
                                        break;
                                    }
                                }

                                found = !hasChangeOtherThanLoadOnDemand;
                            }
                        }
                        else
                            found = true;
                    }
                }
            }
        }
        return found;
    }

    /**
     * We need to keep track of data messages so we can avoid looping through all data messages
     * when performing a batch operation to locate an identical message.
     * @param msgBatch The message batch.
     */
    private void cacheDataMessageIds(MessageBatch msgBatch)
    {
        // Each batch must have a non-null messagesToPush list. Sequenced messages are cached under
        // their inner data message. A later batch with the same message id replaces the earlier
        // entry.
        Iterator iter = msgBatch.messagesToPush.iterator();
        while (iter.hasNext())
        {
            Message message = (Message)iter.next();
            // if a data message then see if this is a message which could replace
            // an already processed message.

            if (message instanceof SequencedMessage)
                message = ((SequencedMessage)message).getDataMessage();

            if (message instanceof DataMessage)
            {
                DataMessage processedMessage = (DataMessage)message;
                // If we have a DataMessage with the same messageId as the current one,
                // the batch result for that previously processed message needs
                // to be returned to ensure idempotent behavior.
                dataMessageByMessageId.put(processedMessage.getMessageId(), message);
            }
        }
    }
}
