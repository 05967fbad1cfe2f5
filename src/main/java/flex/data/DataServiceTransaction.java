package flex.data;

import flex.data.adapters.JavaAdapter;
import flex.data.adapters.ManagedRemotingDataAdapter;
import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.data.messages.InternalMessage;
import flex.data.messages.SequencedMessage;
import flex.data.messages.SyncFillRequest;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageException;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceInfo;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * @exclude
 * This class groups updates on data service destinations and contains them in transactions.
 * Users should use explicit transaction support through UserTransactions to ensure external
 * applications like JMS and RDBMS are updated consistently.
 */
public class DataServiceTransaction 
{
    public static final String LOG_CATEGORY = "Service.Data.Transaction";

    public static final String USER_TX_JNDI_NAME = "java:comp/UserTransaction";

    /**
     * Holds at most one transaction per thread. The constructor sets it, and
     * clearCurrentTransaction or a failed doBegin removes it.
     */
    static ThreadLocal currentTransaction = new ThreadLocal();

    /**
     * If a Data Serice transaction has been started, this returns the 
     * current DataServiceTransaction.
     */
    public static DataServiceTransaction getCurrentDataServiceTransaction()
    {
        return (DataServiceTransaction)currentTransaction.get();
    }

    /**
     * If a Data Serice transaction has been started and it has an active UserTransaction,
     * this returns the current UserTransaction.
     */
    public static UserTransaction getCurrentUserTransaction()
    {
        DataServiceTransaction dtx = getCurrentDataServiceTransaction();
        if (dtx != null && dtx.userTransaction != null)
            return dtx.userTransaction;
        else
            return null;
    }
    
    /**
     * Returns true if the calling thread currently has a transaction running.
     */
    private static boolean isInTransaction()
    {
        return (currentTransaction.get() != null);
    }

    /**
     * Begins a Data Service transaction, optionally using JTA (assuming an application server 
     * available on the CLASSPATH).  Transactions are managed on a thread local basis.
     * 
     * @param serverId the identification string that this MessageBroker uses to register itself for static lookups.
     * @param useJTA
     */
    public static DataServiceTransaction begin(String serverId, boolean useJTA)
    {
        MessageBroker broker = MessageBroker.getMessageBroker(serverId);
        if (broker == null) 
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(DataDestination.NO_MESSAGE_BROKER, new Object[] {serverId});
            throw dse;
        }
        DataService ds = (DataService)broker.getServiceByType("flex.data.DataService");
        if (ds == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(DataDestination.NO_DATA_SERVICE, new Object[] {serverId});
            throw dse;
        }
        return begin(ds, useJTA);
    }

    /**
     * Begins a Data Service transaction on the current MessageBroker, optionally using JTA 
     * (assuming an application server available on the CLASSPATH).  Transactions are managed on a thread local basis.
     * 
     * @param useJTA
     */
    public static DataServiceTransaction begin(boolean useJTA)
    {
        MessageBroker broker = FlexContext.getMessageBroker();
        // With no broker bound to the thread, a null id is passed on and resolution is left to
        // getMessageBroker.
        return begin(((broker != null) ? broker.getId() : null), useJTA);
    }

    // Running state for each transaction
    boolean refill = false;
    boolean sendMessagesToPeers = true;
    boolean pushFromPeer = false;
    Map<String,Object[]> producerSubtopics = null;
    Map<String,Map> producerDefaultHeaders = null;
    DataService dataService;
    Map instancesByDestination = new HashMap(11);
    Map oldSequencesByDestination = new HashMap(11);
    UserTransaction userTransaction = null;
    List synchronizations;
    List refreshFills;

    boolean committed = false;
    boolean completed = false;
    boolean hasErrors = false;
    boolean rollbackOnly = false;
    boolean sendChangesToAdapter = false;
    MessageBatches processedBatches = new MessageBatches();
    Object[] incomingMessages;
    LinkedHashMap clientUpdateCollections;
    LinkedHashMap serverUpdateCollections;
    String batchId;
    DataMessage currentMessage = null;
    Map attributes;
    boolean removeCommiter = true;
    private Object currentClientId;

    /**
     * Returns the UserTransaction for this Data Service transaction. If no JTA UserTransaction is available, returns null.
     */
    public UserTransaction getUserTransaction()
    {
        return userTransaction;
    }

    /**
     * Registers a JTA Synchronization listener for this Data Service transaction. The listeners are
     * notified when the transaction completes with a JTA UserTransaction.
     * 
     * @param synchronization
     */
    public void registerSynchronization(Synchronization synchronization)
    {
        if (synchronizations == null)
            synchronizations = new ArrayList();
        synchronizations.add(synchronization);
    }

    /**
     * Marks this Data Service transaction for rollback. If the transaction is using JTA, its
     * UserTransaction will be setRollbackOnly().
     */
    public void setRollbackOnly()
    {
        // The flag is set even when the JTA call fails, so commit still rolls back.
        rollbackOnly = true;
        if (userTransaction != null)
        {
            try
            {
                userTransaction.setRollbackOnly();
            }
            catch (Exception txe)
            {
                if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("setRollbackOnly threw an error: " + txe);
            }
        }
    }

    /**
     * Commits all changes queued for this Data Service transaction. If the transaction is using JTA, the changes
     * queued for this UserTransaction are committed and resources enlisted in the JTA UserTransaction are notified
     * of the Data Service changes of this transaction.
     */
    public void commit()
    {
		// Routed to rollback once setRollbackOnly has been called. The messages produced by
		// doCommit are not returned here.
		if (rollbackOnly)
		{
			rollback();
		}
		else
		{
	        doCommit();
		}
    }

    /**
     * Rolls back the current changes queued in this Data Service transaction. If using JTA,
     * the current JTA transaction is rolled back and the effects of resources enlisted in the
     * transaction should also be rolled back or compensated for.
     */
    public void rollback()
    {
        try
        {
            // Marked completed before the JTA rollback, and the thread is released in the finally
            // block even when that rollback fails. A second call throws from
            // clearCurrentTransaction.
            completed = true;
            try
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("Rolling back transaction");

                if (userTransaction != null)
                    userTransaction.rollback();
            }
            catch (javax.transaction.SystemException exc)
            {
                if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("Error while rolling back a transaction: " + exc + " stack=" + ExceptionUtil.toString(exc));
    
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10162);
                dse.setRootCause(exc);
                throw dse;
            }
        }
        finally
        {
            clearCurrentTransaction();
        }
    }

    public void setCurrentMessage(DataMessage msg)
    {
        currentMessage = msg;
    }

    public DataMessage getCurrentMessage()
    {
        return currentMessage;
    }

    public boolean getSendChangesToAdapter()
    {
        return sendChangesToAdapter;
    }

    public void setSendChangesToAdapter(boolean value)
    {
        sendChangesToAdapter = value;
    }
    
    
    //----- DataService edit operations
    
    /**
     * Marks an item as updated in the Data Service destination. The previous version of the item
     * and the names of the changed properties are sent along with the new version.
     * 
     * @param destination
     * @param changedItemState
     * @param previousState
     * @param changedProperties
     */
    public void updateItem(String destination, Object changedItemState, Object previousState, String[] changedProperties)
    {
        DataMessage dmsg = new DataMessage();
        DataDestination dataDest = getDataDestinationWithError(destination);
        ItemIdentity idValue = ItemIdentity.getIdentityFor(changedItemState, dataDest);
        if (idValue == null || !idValue.isValid())
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10191, new Object[] {"updateItem", changedItemState});
            throw dse;          
        }

        // Body layout: [0] the changed property names, [1] the previous version and [2] the new
        // version. Both versions are wrapped with the same property specifier. Null changed
        // properties pass a null list.
        Object[] updateBody = new Object[3];
        updateBody[0] = changedProperties;
        PropertySpecifier ps = dataDest.getUpdatePropertySpecifier(changedProperties == null ? (List)null : Arrays.asList(changedProperties));
        updateBody[2] = dataDest.wrapItem(changedItemState, ps);
        updateBody[1] = dataDest.wrapItem(previousState, ps);
        dmsg.setOperation(DataMessage.UPDATE_OPERATION);
        dmsg.setBody(updateBody);
        dmsg.setDestination(destination);
        dmsg.setClientId(getCurrentClientId(destination));
        dmsg.setIdentity(idValue);
        dmsg.setMessageId(getDataService().getNewMessageId());
        if (dataDest.getNeedsReferencedIds())
        {
            dmsg.setHeader("newReferencedIds", dataDest.getReferencedIds(changedItemState, ps));
            // Without a previous state the prevReferencedIds header is left off.
            if (previousState != null)
                dmsg.setHeader("prevReferencedIds", dataDest.getReferencedIds(previousState, ps));
        }
        addProcessedMessage(dmsg);
    }

    /**
     * Marks an item as created in the Data Service destination.
     * 
     * @param destination
     * @param changedItemState
     */
    public void createItem(String destination, Object changedItemState)
    {
        DataDestination dataDest = getDataDestinationWithError(destination);
        ItemIdentity idValue = ItemIdentity.getIdentityFor(changedItemState, dataDest);
        // When changes go to the adapter the identity check is skipped, so items without a valid
        // identity yet can be created.
        if(!sendChangesToAdapter && (idValue == null || !idValue.isValid()))
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10191, new Object[] {"createItem", changedItemState});
            throw dse;          
        }

        // Look up the current DataMessage in managed remoting if it exists
        DataMessage clientDataMsg = null;
        ManagedRemotingContextImpl mrContext = (ManagedRemotingContextImpl)ManagedRemotingContextImpl.getCurrent();
        if (mrContext != null)
            clientDataMsg = mrContext.getDataMessage(changedItemState);

        DataMessage dmsg = new DataMessage();
        dmsg.setOperation(DataMessage.CREATE_OPERATION);
        dmsg.setBody(changedItemState);
        dmsg.setDestination(destination);
        // Inside a managed remoting call the client's own message supplies the client id and
        // message id, so the server message carries the client's ids.
        Object clientId = (clientDataMsg != null) ? clientDataMsg.getClientId() : getCurrentClientId(destination);
        dmsg.setClientId(clientId);
        // The identity set on the message comes from the sequence manager, not from the identity
        // checked above.
        dmsg.setIdentity(dataDest.getSequenceManager().getIdentityForInstance(changedItemState));
        String messageId = (clientDataMsg != null) ? clientDataMsg.getMessageId() : getDataService().getNewMessageId();
        dmsg.setMessageId(messageId);
        if (dataDest.getNeedsReferencedIds())
            dmsg.setHeader("referencedIds", dataDest.getReferencedIds(changedItemState, dataDest.getAllPropertySpecifier()));
        addProcessedMessage(dmsg);
    }

    /**
     * Marks an item as deleted in the Data Service destination.
     * 
     * @param destination
     * @param changedItemState
     */
    public void deleteItem(String destination, Object changedItemState)
    {
        DataMessage dmsg = new DataMessage();
        DataDestination dataDest = getDataDestinationWithError(destination);
        ItemIdentity idValue = ItemIdentity.getIdentityFor(changedItemState, dataDest);
        if (idValue == null || !idValue.isValid())
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10191, new Object[] {"deleteItem", changedItemState});
            throw dse;          
        }
        dmsg.setOperation(DataMessage.DELETE_OPERATION);
        dmsg.setBody(changedItemState);
        dmsg.setDestination(destination);
        dmsg.setClientId(getCurrentClientId(destination));
        dmsg.setIdentity(idValue);
        dmsg.setMessageId(getDataService().getNewMessageId());
        if (dataDest.getNeedsReferencedIds())
            dmsg.setHeader("referencedIds", dataDest.getReferencedIds(changedItemState, dataDest.getDefaultPropertySpecifier()));
        addProcessedMessage(dmsg);
    }

    /**
     * Marks the item with the given identity as deleted in the Data Service destination. 
     * The outgoing message carries only the identity of the item.
     * 
     * @param destination
     * @param identity
     */
    public void deleteItemWithId(String destination, Map identity)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        if (!ItemIdentity.isValidIdentityMap(identity, dest))
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10191, new Object[] {"deleteItemWithId", identity});
            throw dse;          
        }

        DataMessage dmsg = new DataMessage();
        getDataDestinationWithError(destination);
        dmsg.setOperation(DataMessage.DELETE_OPERATION);
        dmsg.setDestination(destination);
        dmsg.setClientId(getCurrentClientId(destination));
        dmsg.setIdentity(identity);
        dmsg.setMessageId(getDataService().getNewMessageId());
        addProcessedMessage(dmsg);
    }

    /**
     * Queues a refresh to occur on any downstream sequences which match. This refresh
     * will occur after the current Data Service transaction is committed.
     * 
     * @param destination
     * @param fillParameters
     */
    public void refreshFill(String destination, List fillParameters)
    {
    	refreshFill(destination, fillParameters, null);
    }

    /**
     * Queues a refresh to occur on any downstream sequences which match. This refresh
     * will occur after the current Data Service transaction is committed. 
     * Only extra properties set on the PropertySpecifier influence which sequences are refreshed.
     * 
     * @param destination
     * @param fillParameters
     * @param propertySpecifier
     */
    public void refreshFill(String destination, List fillParameters, PropertySpecifier propertySpecifier)
    {
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Queuing refresh fill till commit for " + destination + " with parameters: " + fillParameters);

        if (refreshFills == null)
            refreshFills = new ArrayList();

        refreshFills.add(new RefreshFill(destination, fillParameters, propertySpecifier));
    }

    /**
     * Marks an item as added to a fill within a Data Service destination. A negative position adds the item
     * at the beginning of the fill; a position after the current last item is truncated to the end of the fill
     * when the sequence allows it.
     * 
     * @param destination
     * @param fillParameters
     * @param position
     * @param changedItemState
     */
    public void addItemToFill(String destination, List fillParameters, int position, Object changedItemState)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        ItemIdentity idValue = ItemIdentity.getIdentityFor(changedItemState, dest);
        if (idValue == null || !idValue.isValid())
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10191, new Object[] {"addItemToFill", changedItemState});
            throw dse;          
        }
        addItemWithIdToFill(destination, fillParameters, position, idValue);
    }

    /**
     * Marks an item as removed from a fill within a Data Service destination. If the position is negative,
     * the position of the item in the fill is looked up.
     * 
     * @param destination
     * @param fillParameters
     * @param position
     * @param changedItemState
     */
    public void removeItemFromFill(String destination, List fillParameters, int position, Object changedItemState)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        ItemIdentity idValue = ItemIdentity.getIdentityFor(changedItemState, dest);
        if (idValue == null || !idValue.isValid())
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10191, new Object[] {"removeItemFromFill", changedItemState});
            throw dse;          
        }
        removeItemWithIdFromFill(destination, fillParameters, position, idValue);
    }
    
    /**
     * Marks an item as added to a collection property within a Data Service destination. A negative position adds
     * the item at the beginning of the collection; a position after the current last item is truncated to the end
     * of the collection when the sequence allows it.
     * 
     * @param destination
     * @param parentItem
     * @param property
     * @param position
     * @param item
     */
    public void addItemToCollectionProperty(String destination, Object parentItem, String property, int position, Object item)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        AssociationSetting assoc;
        if ((assoc = dest.getAssociation(property)) == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10182, new Object[] {dest.getId(), property});
            throw dse;                
        }
        addItemWithIdToCollectionProperty(destination, ItemIdentity.getIdentityFor(parentItem, dest), property, position, ItemIdentity.getIdentityFor(item, dest.getDestination(assoc.getDestination())));
    }


    /**
     * Marks an item as added to a fill within a Data Service destination. A negative position adds the item
     * at the beginning of the fill; a position after the current last item is truncated to the end of the fill
     * when the sequence allows it.
     * 
     * @param destination
     * @param fillParameters
     * @param position
     * @param itemIdentity
     */
    public void addItemWithIdToFill(String destination, List fillParameters, int position, Map itemIdentity)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        if (!ItemIdentity.isValidIdentityMap(itemIdentity, dest))
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10191, new Object[] {"addItemWithIdToFill", itemIdentity});
            throw dse;          
        }
        if (fillParameters == null)
            throw new RuntimeException("addItemToFill called with null value for fill parameters");
        // A negative position means the start. A position past the end is clamped only when the
        // sequence allows truncation. For size 5, position 9 becomes 5. With no managed sequence
        // the position is kept as given.
        if (position < 0)
        {
            position = 0;
        }
        else
        {
            SequenceManager seqManager = dest.getSequenceManager();
            Sequence seq = seqManager.getSequence(null, fillParameters.toArray());
            if (seq != null)
            {
                int seqSize = seq.getSequenceSize();
                if(position > seqSize && seq.allowPositionTruncate())
                    position = seqSize;
            }
        }
        // The change is recorded under the fill parameters as an array, the same key
        // calculateUpdateCollectionIndex looks up.
        UpdateCollectionMessage fmsg = this.getOrCreateServerUpdateCollection(dest, fillParameters.toArray(), getCurrentClientId(destination));
        fmsg.addItemIdentityChange(UpdateCollectionRange.INSERT_INTO_COLLECTION, position, itemIdentity);
    }
    

    /**
     * Marks an item as added to a collection property within a Data Service destination. A negative position adds
     * the item at the beginning of the collection; a position after the current last item is truncated to the end
     * of the collection when the sequence allows it.
     * 
     * @param destination
     * @param parentId
     * @param property
     * @param position
     * @param itemIdentity
     */
    public void addItemWithIdToCollectionProperty(String destination, Map parentId, String property, int position, Map itemIdentity)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        addItemWithIdToCollectionProperty(dest, parentId, property, position, itemIdentity);
    }
    
    protected UpdateCollectionMessage addItemWithIdToCollectionProperty(DataDestination dest, Map parentId, String property, int position, Map itemIdentity)
    {
        Object collectionId = getAssociationCollectionId(dest, parentId, property);
        // The sequence is looked up in the parent destination, while the change is recorded under
        // the association's destination. The client id comes from the parent destination.
        if (position < 0)
        {
            position = 0;
        }
        else
        {
            SequenceManager seqManager = dest.getSequenceManager();
            Sequence seq = seqManager.getSequence(null, collectionId);
            if (seq != null)
            {
                int seqSize = seq.getSequenceSize();
                if(position > seqSize && seq.allowPositionTruncate())
                    position = seqSize;
            }
        }
        AssociationSetting assoc = dest.getAssociation(property);
        DataDestination nestedDest;
        if ((assoc == null) || ((nestedDest = getDataDestinationWithError(assoc.getDestination())) == null))
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10182, new Object[] {dest.getId(), property});
            throw dse;            
        }
        UpdateCollectionMessage fmsg = this.getOrCreateServerUpdateCollection(nestedDest, collectionId, getCurrentClientId(dest.getId()));
        fmsg.addItemIdentityChange(UpdateCollectionRange.INSERT_INTO_COLLECTION, position, itemIdentity);
        return fmsg;
    }
 

    /**
     * Marks an item as removed from a fill within a Data Service destination. If the position is negative,
     * the position of the item in the fill is looked up. A position after the last item is truncated
     * to the last item when the sequence allows it.
     * 
     * @param destination
     * @param fillParameters
     * @param position
     * @param itemIdentity
     */
    public void removeItemWithIdFromFill(String destination, List fillParameters, int position, Map itemIdentity)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        if (!ItemIdentity.isValidIdentityMap(itemIdentity, dest))
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10191, new Object[] {"removeItemWithIdFromFill", itemIdentity});
            throw dse;          
        }
        if (fillParameters == null)
            throw new RuntimeException("removeItemFromFill called with null value for fill parameters");
        SequenceManager seqManager = dest.getSequenceManager();
        Sequence seq = seqManager.getSequence(null, fillParameters.toArray());
        // A negative position is resolved from the sequence, falling back to 0 when the item is
        // not found. A found index is shifted by changes already queued in this transaction.
        if (position < 0)
        {
            position = 0;
            if (seq != null)
            {
                // Try to figure out the indexed position
                position = seq.indexOf(ItemIdentity.getIdentityFor(itemIdentity, dest));
                if (position < 0)
                    position = 0;
                else
                    position = calculateUpdateCollectionIndex(dest, seq, position);
            }
        }
        else if (seq != null)
        {
            // An explicit position on an empty sequence records nothing. Otherwise a position past
            // the end is clamped to the last item when allowed, so position 7 in a sequence of
            // size 5 becomes 4. A negative position on an empty sequence still records a removal
            // at 0.
            int seqSize = seq.getSequenceSize();
            if(seqSize == 0)
            {
                // Allow this for paged sequences as the action on the client may be ahead of the server
                // If it misses it, then the server push will inform anyway, but we avoid getting out of sync in the sequence_updates
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("ignoring removeItemFromFill on empty sequence with destination: " + destination + " fillParams: " + fillParameters);
                return;
            }
            else if (position > seqSize-1  && seq.allowPositionTruncate())
                position = seqSize-1;
        }
        UpdateCollectionMessage fmsg = this.getOrCreateServerUpdateCollection(dest, fillParameters.toArray(), getCurrentClientId(destination));
        fmsg.addItemIdentityChange(UpdateCollectionRange.DELETE_FROM_COLLECTION, position, itemIdentity);
    }
    
    /**
     * Marks an item as removed from a collection property within a Data Service destination. If the position is negative,
     * the position of the item in the collection is looked up. A position after the last item is truncated
     * to the last item when the sequence allows it.
     * 
     * @param destination
     * @param parentId
     * @param property
     * @param position
     * @param itemIdentity
     */
    public void removeItemWithIdFromCollectionProperty(String destination, Map parentId, String property, int position, Map itemIdentity)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        removeItemWithIdFromCollectionProperty(dest, parentId, property, position, itemIdentity);
    }
    
    protected UpdateCollectionMessage removeItemWithIdFromCollectionProperty(DataDestination dest, Map parentId, String property, int position, Map itemIdentity)
    {
        SequenceManager seqManager = dest.getSequenceManager();
        Object collectionId = getAssociationCollectionId(dest, parentId, property);
        Sequence seq = seqManager.getSequence(null, collectionId);
        if (position < 0)
        {
            position = 0;
            if (seq != null)
            {
                // Try to figure out the indexed position
                position = seq.indexOf(ItemIdentity.getIdentityFor(itemIdentity, dest));
                if (position < 0)
                    position = 0;
                else  
                    position = calculateUpdateCollectionIndex(dest, seq, position);
            }
        }
        else if (seq != null)
        {
            int seqSize = seq.getSequenceSize();
            if(seqSize == 0)
            {
                // Allow this for paged sequences as the action on the client may be ahead of the server
                // If it misses it, then the server push will inform anyway, but we avoid getting out of sync in the sequence_updates
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("ignoring removeItemFromCollectionProperty on empty sequence with destination: " + dest.getId() + " collectionId: " + collectionId);
                // Returns null when the removal is ignored, so callers must handle a missing
                // message.
                return null;
            }
            else if (position > seqSize-1 && seq.allowPositionTruncate())
                position = seqSize-1;
        }
        AssociationSetting assoc = dest.getAssociation(property);
        DataDestination nestedDest;
        if ((assoc == null) || ((nestedDest = getDataDestinationWithError(assoc.getDestination())) == null))
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10182, new Object[] {dest.getId(), property});
            throw dse;            
        }
        UpdateCollectionMessage fmsg = this.getOrCreateServerUpdateCollection(nestedDest, collectionId, getCurrentClientId(dest.getId()));
        fmsg.addItemIdentityChange(UpdateCollectionRange.DELETE_FROM_COLLECTION, position, itemIdentity);
        return fmsg;
    }

    /**
     * Retrieves a collection of data service items. This fill is not a refill of a sequence,
     * instead it is an explicit fill and does not involve sequences. If the property specifier is set,
     * its include specification is sent to the adapter.
     * 
     * @param destination
     * @param fillParameters
     * @param ps
     */
    public Collection fill(String destination, List fillParameters, PropertySpecifier ps)
    {
        return fill(destination, fillParameters, ps, null, null);
    }

    /**
     * Retrieves a paged collection of data service items. This fill is not a refill of a sequence,
     * instead it is an explicit fill and does not involve sequences. If the property specifier is set,
     * its include specification is sent to the adapter.
     * 
     * @param destination
     * @param fillParameters
     * @param ps
     * @param pageIndex
     * @param pageSize
     */
    public Collection fill(String destination, List fillParameters, PropertySpecifier ps, Integer pageIndex, Integer pageSize)
    {
    	DataMessage dmsg = new DataMessage();
        dmsg.setOperation(DataMessage.FILL_OPERATION);
        dmsg.setDestination(destination);
        dmsg.setClientId(dataService.getServerClientId());
        dmsg.setBody(fillParameters.toArray());
        // The include specification is sent only when the property specifier has a non-zero
        // include mode.
        if ((ps != null) && (ps.getIncludeMode() != PropertySpecifier.INCLUDE_DEFAULT))
        	dmsg.setHeader("DSincludeSpec", ps.getIncludeSpecifierString());
        if (pageSize != null)
        	dmsg.setHeader("pageSize", pageSize);
        if (pageIndex != null)
        	dmsg.setHeader("pageIndex", pageIndex);
        // The current message is visible only for the duration of the adapter call and is cleared
        // even when the call throws. fillParameters must be non-null.
        setCurrentMessage(dmsg);
        try
        {
            return (Collection)dataService.sendMessageToAdapter(dmsg);
        }
        finally
        {
            setCurrentMessage(null);
        }
    } 
    

    /** 
     * Synchronizes updates to a collection within a Data Service destination. This explicit fill call attempts to retrieve
     * only updates performed since the passed in lastFillTime.
     * 
     * @param destination
     * @param fillParameters
     * @param ps The propertyspecifier controls which extra properties should be retrieved
     * @param lastFillTime
     * @return a ChangedItems object describing the changes since the lastFillTime
     */
    public ChangedItems synchronizeFill(String destination, List fillParameters, PropertySpecifier ps, Date lastFillTime)
    {
    	DataMessage dmsg = new DataMessage();
        dmsg.setOperation(DataMessage.SYNCHRONIZE_FILL_OPERATION);
        dmsg.setDestination(destination);
        dmsg.setClientId(dataService.getServerClientId());
        SyncFillRequest request = new SyncFillRequest();
        request.fillParameters = fillParameters;
        request.sinceTimestamp = lastFillTime;
        dmsg.setBody(request);
        if ((ps != null) && (ps.getIncludeMode() != PropertySpecifier.INCLUDE_DEFAULT))
        	dmsg.setHeader("DSincludeSpec", ps.getIncludeSpecifierString());
        setCurrentMessage(dmsg);
        try
        {
            return (ChangedItems)dataService.sendMessageToAdapter(dmsg);
        }
        finally
        {
            setCurrentMessage(null);
        }
    }

    /**
     * Calculates the index position of an item within an update collection message. This takes
     * the original index of the item and then factors in updates that occurred on indices before
     * it.
     * 
     * @param destination
     * @param seq
     * @param position
     */
    private int calculateUpdateCollectionIndex(DataDestination destination, Sequence seq, int position)
    {
        // Adjusts a position in the current sequence for changes already queued for that
        // collection in this transaction. Without queued server changes the position is returned
        // unchanged.
        if (serverUpdateCollections == null)
            return position;

        Object key = getFillKey(destination.getId(), seq.getCollectionId());
        UpdateCollectionMessage ucmsg = (UpdateCollectionMessage)serverUpdateCollections.get(key);
        if (ucmsg != null)
        {
            Object body = ucmsg.getBody();
            if (body instanceof List)
                body = ((List)body).toArray();
            Object[] ranges = (Object[])body;
            // Ranges are applied in recorded order. Each range at or before the running position
            // moves it by its identity count: down for type 1 (what the remove methods record), up
            // otherwise. For example, position 5 with a type 0 range of 2 identities at 2 becomes
            // 7. A following type 1 range of 1 identity at 3 then makes it 6.
            for (int i = 0; i < ranges.length; i++)
            {
                UpdateCollectionRange range = (UpdateCollectionRange)ranges[i];
                if (position >= range.position)
                {
                    int offset = range.identities.length;
                    if (range.updateType == UpdateCollectionRange.DELETE_FROM_COLLECTION)
                        position -= offset;
                    else 
                        position += offset;
                }
            }
        }
        return position;
    }

    /**
     * Returns a uniquely identifying collectionId that can be used to locate an identifier
     * that is common to the collectionId of the UpdateCollection message stored
     * to represent updates to an association.
     */
    Object getAssociationCollectionId(DataDestination destination, Map parentId, String property)
    {
        // A TreeMap keyed by parent destination, parent id and property. Two calls with equal
        // arguments give equal maps and therefore the same fill key. createRefreshFillMessage
        // reads the "prop" key back, and a Map id is how association collections are told apart
        // elsewhere.
        Map m = new TreeMap();
        m.put("parent", destination.getId());
        m.put("id", parentId);
        m.put("prop", property);
        return m;
    }

    /**
     * Sets whether messages produced in this transaction will be passed to peer target destinations. Default
     * is true.
     */
    public void setSendMessagesToPeers(boolean sendToPeers)
    {
        this.sendMessagesToPeers = sendToPeers;
    }
    
    /**
     * Returns whether messages produced in this transaction will be passed to peer target destinations. Default
     * is true.
     */
    public boolean getSendMessagesToPeers()
    {
        return sendMessagesToPeers;
    }

    /**
     * Sets the potential subtopics for use when producing messages.
     */
    public void setProducerSubtopics(String destination, Object[] ps)
    {
        if (producerSubtopics == null)
            producerSubtopics = new TreeMap<String,Object[]>();
        producerSubtopics.put(destination, ps);
    }
    
    /**
     * Returns the subtopics for the destination if set.
     */
    public Object[] getProducerSubtopics(String destination)
    {
        if (producerSubtopics == null)
            return null;
        return producerSubtopics.get(destination);
    }

    /**
     * Sets the producer headers for a destination. These headers are added to messages produced
     * for the destination unless the message already has a header of that name.
     */
    public void setProducerDefaultHeaders(String destination, Map headers)
    {
        if (producerDefaultHeaders == null)
            producerDefaultHeaders = new TreeMap<String,Map>();
        // Replaces any earlier headers for the destination. They fill in only headers a message
        // does not already have.
        producerDefaultHeaders.put(destination, headers);
        if (Log.isDebug())
        {
            Log.getLogger(LOG_CATEGORY).debug("ProducerDefaultHeaders updated for destination: " + destination + ": " + producerDefaultHeaders);
        }
    }

    /**
     * Returns the producer default headers for a destination.
     */
    public Map getProducerDefaultHeaders(String destination)
    {
        if (producerDefaultHeaders == null)
            return null;
        
        return producerDefaultHeaders.get(destination);
    }

    /**
     * Returns a map that can be used in algorithms in the current transaction to hold transaction state.
     */
    public Map getAttributeMap()
    {
        if (attributes == null)
            attributes = new HashMap();

        return attributes;
    }    

    /**
     * Retrieves an item from the cache without calling the adapter of the managed destination. 
     * This retrieves the instance from the cache using only the identity of the item.
     * 
     * @param destination
     * @param identity
     */
    public Object getItemFromCache(String destination, Map identity)
    {
        DataDestination dataDest = getDataDestinationWithError(destination);
        // Never calls the adapter, so the result is null unless this transaction or the cache
        // holds the item with the default properties.
        return getItemInstance(dataDest, identity, dataDest.getDefaultPropertySpecifier(), false, true);

    }    

    /**
     * Retrieves an item from the cache or from the backing destination. If ps is null,
     * the default property specifier of the data destination is used. This retrieves the instance from the cache if 
     * it is available and has all the properties needed, otherwise it is retrieved from the adapter.
     * 
     * @param destination
     * @param identity
     * @param ps
     */
    public Object getItem(String destination, Map identity, PropertySpecifier ps)
    {
        DataDestination dataDest = getDataDestinationWithError(destination);
        if (ps == null)
            ps = dataDest.getDefaultPropertySpecifier();
        return getItemInstance(dataDest, identity, ps, true, true);
    }

    /**
     * Retrieves all cached items in sequences that reference the specified item 
     * through the specified parent property.
     * 
     * @param parentDestination
     * @param parentProperty
     * @param identity
     */
    public List getCachedReferencesToItem(String parentDestination, String parentProperty, Map identity)
    {
        DataDestination parentDest = getDataDestinationWithError(parentDestination);
        AssociationSetting setting = parentDest.getAssociation(parentProperty);
        if (setting == null)
        {
            throw new RuntimeException("getCachedReferencesToItem called with a parent property name: " + parentProperty +
                                       " which is not an association in the supplied destination: " + parentDestination);
        }
        DataDestination childDest = getDataDestinationWithError(setting.getDestination());
        ItemIdentity itemId = ItemIdentity.toItemIdentity(identity, childDest);
        List sequences;
        ArrayList list = null;
        // Only sequences whose associated item index points back to this parent destination object
        // and property count. The result is null, not empty, when nothing matches.
        if ((sequences = childDest.getSequenceManager().getSequenceReferences(itemId)) != null)
        {
            Iterator seqit = sequences.iterator();
            while (seqit.hasNext())
            {
                Sequence seq = (Sequence)seqit.next();
                AssociatedItemIndex aii = seq.getAssociatedItemIndex();
                if ((aii != null) && (aii.getRelatedDestination() == parentDest) && (aii.getRelatedPropertyName().equals(parentProperty)))
                {
                    Object inst = parentDest.getSequenceManager().getItemInstance(aii.getRelatedItemId(), true, false, parentDest.getDefaultPropertySpecifier(), null);
                    if (inst != null)
                    {
                        if (list == null)
                            list = new ArrayList();
                        list.add(inst);
                    }
                }
            }
        }
        return list;
    }

    static DataServiceTransaction begin(DataService dataService, boolean useJTA)
    {
        // Transactions do not nest on one thread.
        if (isInTransaction())
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10165);
            throw dse;
        }

        DataServiceTransaction dtx = new DataServiceTransaction(dataService);
        dtx.doBegin(useJTA);
        return dtx;
    }
	
    /**
     * The constructor registers itself as the thread's transaction before doBegin runs. A failed
     * begin removes it again.
     */
    DataServiceTransaction(DataService ds)
    {
        this.dataService = ds;
        currentTransaction.set(this);
    }

    void doBegin(boolean useJTA)
    {
        if (completed)
            throw new RuntimeException("Attempt to begin a transaction that was already completed");

        try
        {
            if (useJTA)
            {
                Context ctx = new InitialContext();
                String userTransactionJndi = DataServiceTransaction.USER_TX_JNDI_NAME;
                // The UserTxJndiName system property overrides the default JNDI name.
                String userSpecified = System.getProperty("UserTxJndiName");
                if (userSpecified != null)
                    userTransactionJndi = userSpecified;
                userTransaction = (UserTransaction)ctx.lookup(userTransactionJndi);
                // A null lookup result only logs an error, and the transaction goes on without
                // JTA.
                if(userTransaction != null)
                {
                    userTransaction.begin();
                    if (Log.isDebug())
                        Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("Started transaction using jndi name: " + userTransactionJndi);
                }
                else 
                {
                    if (Log.isError())
                        Log.getLogger(DataServiceTransaction.LOG_CATEGORY).error("Unable to lookup transaction for jndi name: " + userTransactionJndi);
                }
            }
            else if (Log.isDebug())
                Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("Started non-jta data service transaction");
        }
        catch (Exception ne)
        {
            // Removing it lets the thread begin a new transaction after a failed start.
            currentTransaction.remove();
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10150);
            dse.setRootCause(ne);
            throw dse;
        }
    }

    void setBatchId(String batchId)
    {
        this.batchId = batchId;
    }
    
    void setPushFromPeer(boolean pfp)
    {
        // Turning this on also stops forwarding to peers. Turning it off does not restore
        // forwarding.
        if(pfp)
            setSendMessagesToPeers(false);
        this.pushFromPeer = pfp;
    }

    public boolean isPushFromPeer()
    {
        return pushFromPeer;
    }

    void setRefill(boolean refill)
    {
        this.refill = refill;
    }

    public boolean isRefill()
    {
        return refill;
    }

    void addProcessedBatch(MessageBatch msgBatch)
    {
        if (!(processedBatches.containsForCUD(msgBatch.incomingBatchedMessage)))
        {
            processedBatches.addProcessedBatch(msgBatch);
        }        
    }

    MessageBatches getProcessedBatches()
    {
        return processedBatches;
    }

    public boolean isRemoveCommiter()
    {
        return removeCommiter;
    }
    
    public void setRemoveCommiter(boolean removeCommiter)
    {
        this.removeCommiter = removeCommiter;
    }
    
    /**
     * Returns the fill parameters of the cached fill sequences for the destination.
     */
    public List<Object[]> getFillParametersListForDestination(String destination)
    {
        DataDestination dataDest = getDataDestinationWithError(destination);
        Collection<Sequence> seqList = dataDest.getSequenceManager().getAllSequences();
        List<Object[]> fillList = new ArrayList<Object[]>();
        for (Sequence sequence : seqList)
        {
            if (sequence.sequenceType() != Sequence.SEQ_FILL)
                continue;
            fillList.add(sequence.getFillParameters());
        }
        return fillList;
    }
    
    List doCommit()
    {
        boolean cleared = false;
        try
        {
            // The JTA commit comes first. If it throws, the finally block clears the thread and
            // the sequence updates below are never applied.
            if(userTransaction != null)
                userTransaction.commit();
            // The flag makes clearCurrentTransaction run exactly once on every path. A second call
            // finds the thread no longer holding this transaction and throws.
            cleared = true;
            // The thread is cleared before the sequence updates are applied. Any refresh reached
            // from here on, including the refresh fills in syncClients, therefore finds no current
            // transaction and begins and commits its own non-JTA one.
            clearCurrentTransaction();
            applyServerSequenceUpdates();
            applySequenceUpdates();
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Committed transaction");
            committed = true;
        }
        catch (Exception exc)
        {
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Error while committing transaction: " + exc + " stack=" + ExceptionUtil.toString(exc));

            DataServiceException dse = new DataServiceException();
            dse.setMessage(10162);
            dse.setRootCause(exc);
            throw dse;
        } finally {
            if (!cleared)
                clearCurrentTransaction();
        }
        // This runs outside the try, so failures while pushing are not wrapped in the 10162 error.
        // It is only reached after a successful commit, because the catch always rethrows.
        return syncClients();
    }

    List complete()
    {
        if (completed)
            throw new RuntimeException("Attempt to complete a transaction that was already completed.");

        // Runs before the before-completion handlers, so they see the pushed object graphs already
        // made consistent.
        makePushedGraphsConsistent();       

        if (userTransaction != null)
        {
            try
            {
                try
                {
                    notifyBeforeCompletion();
                }
                catch (Exception exc)
                {
                    if (Log.isError())
                        Log.getLogger(LOG_CATEGORY).error("Error notifying transaction before completion handlers: " + ExceptionUtil.toString(exc));
                    // A failure while rolling back is ignored so that the handler's exception is
                    // the one reported.
                    try
                    {
                        rollback();
                    }
                    catch (Exception exc2) {}
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10162);
                    dse.setRootCause(exc);
                    throw dse;
                }

                // The status decides the outcome. Active or preparing transactions are committed,
                // transactions marked for rollback are rolled back, and those already rolling back
                // only release the thread. Every other status leaves the transaction as it is.
                switch (userTransaction.getStatus())
                {
                    case Status.STATUS_ACTIVE:
                    case Status.STATUS_PREPARED:
                    case Status.STATUS_PREPARING:
                        return doCommit();

                    case Status.STATUS_MARKED_ROLLBACK:
                        rollback();
                        if (Log.isDebug())
                            Log.getLogger(LOG_CATEGORY).debug("Rolledback transaction");                    
                        break;

                    case Status.STATUS_ROLLEDBACK:
                    case Status.STATUS_ROLLING_BACK:
                        clearCurrentTransaction();
                        break;

                    case Status.STATUS_COMMITTED:
                    case Status.STATUS_COMMITTING:
                    case Status.STATUS_NO_TRANSACTION:
                    case Status.STATUS_UNKNOWN:
                    default:
                        break;
                }
            }
            catch (Exception txe)
            {
                if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("Error while completing transaction: " + txe + " stacktrace=" + ExceptionUtil.toString(txe));
    
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10162);
                dse.setRootCause(txe);
                throw dse;
            }
            finally
            {
                // After-completion handlers run on every exit from the JTA branch, including after
                // doCommit has returned. An exception thrown here replaces any earlier exception
                // or return value.
                try
                {
                    notifyAfterCompletion();
                }
                catch (Exception exc)
                {
                    if (Log.isError())
                        Log.getLogger(LOG_CATEGORY).error("Error notifying transaction after completion handlers: " + ExceptionUtil.toString(exc));        
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10162);
                    dse.setRootCause(exc);
                    throw dse;               
                }
            }
        }
        else
        {
            // Without JTA there is nothing external to commit. Setting committed lets syncClients
            // push the queued batches.
            applyServerSequenceUpdates();
            applySequenceUpdates();
            clearCurrentTransaction();
            committed = true;
        }
        completed = true;

        return syncClients();
    }

    /**
     * Two passes over all pushed messages share one identity-keyed visited map. The first passes
     * false to updateNestedItems and the second passes true.
     */
    private void makePushedGraphsConsistent()
    {
        Object itemInst = null;
        Map visited = new IdentityHashMap();
        DataMessage dataMessage;
        for (Iterator it = this.processedBatches.batchesIterator(); it.hasNext(); )
        {
            MessageBatch msgBatch = (MessageBatch)it.next();

            if ((msgBatch.messagesToPush != null) && (msgBatch.messagesToPush.size() > 0))
            {
                DataDestination dest =   (DataDestination)dataService.getDestination(msgBatch.incomingBatchedMessage);
                List messagesToPush = msgBatch.messagesToPush;
                for (int i = 0; i < messagesToPush.size(); i++)
                {
                    Message m = (Message)messagesToPush.get(i);
                    // SequencedMessage wrappers are unwrapped, and messages that are not
                    // DataMessages are skipped.
                    if(m instanceof SequencedMessage)
                        m = ((SequencedMessage)m).getDataMessage();
                    if(!(m instanceof DataMessage))
                        continue;
                    dataMessage = (DataMessage)m;
                    if (dataMessage.getOperation() == DataMessage.CREATE_OPERATION ||
                            dataMessage.getOperation() == DataMessage.DELETE_OPERATION ||
                            dataMessage.getOperation() == DataMessage.CREATE_AND_SEQUENCE_OPERATION)
                    {
                        itemInst = dataMessage.unwrapBody();
                    }
                    else if (dataMessage.getOperation() == DataMessage.UPDATE_OPERATION)
                    {
                        // Index 2 of the update body is the new version, as built by updateItem.
                        itemInst = DataService.getUpdateBody(dataMessage, 2);
                    }
                    if(itemInst != null)
                        dest.getSequenceManager().updateNestedItems(itemInst, dest.getOperationPropertySpecifier(dataMessage), visited, instancesByDestination, false);
                }
            }
        }
        for (Iterator it = this.processedBatches.batchesIterator(); it.hasNext(); )
        {
            MessageBatch msgBatch = (MessageBatch)it.next();

            if ((msgBatch.messagesToPush != null) && (msgBatch.messagesToPush.size() > 0))
            {
                DataDestination dest = (DataDestination)dataService.getDestination(msgBatch.incomingBatchedMessage);
                List messagesToPush = msgBatch.messagesToPush;
                for (int i = 0; i < messagesToPush.size(); i++)
                {
                    Message m = (Message)messagesToPush.get(i);
                    if(m instanceof SequencedMessage)
                        m = ((SequencedMessage)m).getDataMessage();
                    if(!(m instanceof DataMessage))
                        continue;
                    dataMessage = (DataMessage)m;
                    if (dataMessage.getOperation() == DataMessage.CREATE_OPERATION ||
                        dataMessage.getOperation() == DataMessage.DELETE_OPERATION ||
                        dataMessage.getOperation() == DataMessage.CREATE_AND_SEQUENCE_OPERATION)
                    {
                        itemInst = dataMessage.unwrapBody();
                    }
                    else if (dataMessage.getOperation() == DataMessage.UPDATE_OPERATION)
                    {
                        itemInst = DataService.getUpdateBody(dataMessage, 2);
                    }
                    if(itemInst != null)
                        dest.getSequenceManager().updateNestedItems(itemInst, dest.getOperationPropertySpecifier(dataMessage), visited, instancesByDestination, true);
                }
            }
        }   
       
    }
    
    List syncClients()
    {
        List outgoingMessages = new ArrayList();
        List peerMessages = null;

        // Queued refresh fills run only after a successful commit. A rollback drops them.
        if (committed)
        	processRefreshFills();

        for (Iterator it = this.processedBatches.batchesIterator(); it.hasNext(); )
        {
            MessageBatch msgBatch = (MessageBatch)it.next();
            if (committed && (msgBatch.messagesToPush != null) && (msgBatch.messagesToPush.size() > 0))
            {
                DataDestination dest = (DataDestination)dataService.getDestination(msgBatch.incomingBatchedMessage);
                AcknowledgeMessage sequencedAck = dest.getSequenceManager().manageSequence(msgBatch.incomingBatchedMessage, msgBatch.messagesToPush, this);
                // The peer decision uses the flag captured in each batch when it was queued, not
                // the transaction's current flag.
                if (dest.isClustered() && msgBatch.sendMessagesToPeers)
                {
                    // When the batch came from an original batched message, that message is
                    // forwarded to peers as is. Otherwise the pushed messages are forwarded, with
                    // SequencedMessage wrappers replaced by their DataMessage.
                    if (msgBatch.incomingOriginalBatchedMessage == null)
                    {
                        if (peerMessages == null)
                            peerMessages = new ArrayList(msgBatch.messagesToPush.size());
                        for (int i = 0; i < msgBatch.messagesToPush.size(); i++)
                        {
                            Object m = msgBatch.messagesToPush.get(i);
                            if(m instanceof SequencedMessage)
                                m = ((SequencedMessage)m).getDataMessage();
                            peerMessages.add(m);
                        }

                    }
                    else
                    {
                        if (peerMessages == null)
                            peerMessages = new ArrayList();
                        peerMessages.add(msgBatch.incomingOriginalBatchedMessage);
                    }
                }
                // The acknowledgement body must be an Object[]. Its entries become the messages
                // returned to the caller.
                if (sequencedAck.getBody() != null)
                    outgoingMessages.addAll(Arrays.asList((Object[])sequencedAck.getBody()));
            }
            
            // Error messages are returned whether or not the transaction committed.
            if ((msgBatch.errorMessages != null) && (msgBatch.errorMessages.size() > 0))
                outgoingMessages.addAll(msgBatch.errorMessages);
        }

        if (committed)
        {
            // Client update collections are pushed only when nothing in the transaction set
            // hasErrors. The map keeps insertion order, so pushes follow the order the collections
            // were added.
            if (clientUpdateCollections != null && !this.hasErrors)
            {
                // process changes to client fills if no data service errors occurred
                for (Iterator it = clientUpdateCollections.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    Object collectionKey = entry.getKey();
                    UpdateCollectionMessage clientUC = (UpdateCollectionMessage)entry.getValue();
                    // A collection already in update mode 2 is never pushed from here.
                    boolean pushClient = (clientUC.getUpdateMode() != UpdateCollectionMessage.SERVER_OVERRIDE);
                    UpdateCollectionMessage serverUC = (serverUpdateCollections == null) ? null : (UpdateCollectionMessage)serverUpdateCollections.get(collectionKey);

                    // When the server recorded the same change, the server copy is dropped and
                    // only the client's message is pushed, so clients do not receive it twice.
                    if (serverUC != null && clientUC.isSameUpdate(serverUC))
                    {
                        serverUpdateCollections.remove(collectionKey);
                    }
                    else
                    {
                        DataDestination ucDest = (DataDestination)dataService.getDestination(clientUC);
                        FillKey akey = (FillKey)collectionKey;
                        SequenceManager seqMgr = ucDest.getSequenceManager();
                        Sequence seq = seqMgr.getSequence(null, akey.collectionId);
                        // The client's change is held back only for a sequence the server manages
                        // and that either changed on the server in this transaction or is
                        // auto-refreshed.
                        if (seq != null && 
                                (serverUC != null || seqMgr.getAutoRefresh(seq)))
                        {
                            // Don't send UpdateCollectionMessages in concurrency situations
                            pushClient = false;
                            // Tell any client still receiving the update that they're in a bad state
                            clientUC.setUpdateMode(UpdateCollectionMessage.SERVER_OVERRIDE);
                            // The held-back message is taken off the peer list if it was forwarded
                            // as an original batched message.
                            if (peerMessages != null)
                                peerMessages.remove(clientUC);
                        }
                    }

                    if (pushClient)
                        pushUpdateCollectionToClients(clientUC);
                }
            }

            // send acks for changes to server-initiated updates
            if (serverUpdateCollections != null)
            {
                // Every remaining server update collection is pushed to subscribers and returned
                // to the caller. Peer forwarding here uses the transaction-level flag.
                for (Iterator it = serverUpdateCollections.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    UpdateCollectionMessage serverUC = (UpdateCollectionMessage)entry.getValue();
                    pushUpdateCollectionToClients(serverUC);
                    DataDestination dest =   (DataDestination)dataService.getDestination(serverUC);
                    if (dest.isClustered() && sendMessagesToPeers)
                    {
                        if (peerMessages == null)
                            peerMessages = new ArrayList();
                        peerMessages.add(serverUC);
                    }
                    outgoingMessages.add(serverUC);
                } 
            }
            
            // All peer messages of the transaction go out in a single call.
            if (peerMessages != null)
                dataService.sendPeerSyncAndPush(peerMessages);
        }

        return outgoingMessages;
    }

    void pushUpdateCollectionToClients(UpdateCollectionMessage ucmsg)
    {
        // Association collections are not pushed here
        Object collectionId = ucmsg.getCollectionId();
        // A Map collection id marks an association collection, built by
        // getAssociationCollectionId.
        if (collectionId instanceof Map)
            return;
        
        
        DataDestination dest = (DataDestination)dataService.getDestination(ucmsg);
        SequenceManager seqMgr = dest.getSequenceManager();
        Sequence seq = seqMgr.getSequence(null, collectionId);
        Set manualSubscribers = dataService.getSubscriberIds(ucmsg, true);
        Set autoSubscribers = null;
        // The sequence's subscribers are copied so that merging in manual subscribers and removing
        // the committer never changes the sequence's own set.
        if(seq != null)
            autoSubscribers = new LinkedHashSet<String>(seq.getSubscriberIds());
        Set subs;
        if(manualSubscribers.size() > 0)
        {
            if(autoSubscribers != null)
            {
                autoSubscribers.addAll(manualSubscribers);
                subs = autoSubscribers;
            }
            else
            {
                subs = manualSubscribers;
            }
        }
        else
        {
            subs = autoSubscribers;
        }
        if(subs != null)
        {
            // By default the client that made the change is not sent its own update collection.
            if (isRemoveCommiter())
                subs.remove(ucmsg.getClientId());
            dataService.pushMessageToClients(dest, subs, ucmsg, false);
        }
    }


    /**
     * Handlers run in registration order, and an exception stops the remaining ones. complete()
     * calls them only when a UserTransaction is present, and commit() does not call them.
     */
    void notifyBeforeCompletion()
    {
        if (this.synchronizations == null)
            return;
                
        for (Iterator it = synchronizations.iterator(); it.hasNext(); )
        {
            Synchronization s = (Synchronization)it.next();
            s.beforeCompletion();
        }
    }

    void notifyAfterCompletion() throws SystemException
    {
		if (synchronizations == null)
			return;
			
        // The status is read once, so every handler sees the same value.
        int status = userTransaction.getStatus();
        for (Iterator it = synchronizations.iterator(); it.hasNext(); )
        {
            Synchronization s = (Synchronization)it.next();
            s.afterCompletion(status);
        }
    }

    /**
     * Instances are keyed first by destination object, then by identity map.
     */
    void addModifiedItem(DataDestination dest, Map id, Object inst, InstanceMapValue instMapVal, PropertySpecifier ps)
    {
        Map instMap = (Map)instancesByDestination.get(dest);
        if (instMap == null)
        {
            instMap = new HashMap(11);
            instancesByDestination.put(dest, instMap);
        }

        if (instMapVal == null)
        {
            instMap.put(id, new InstanceMapValue(inst, ps));
        }
        else
        {
            updatePropertiesOnItem(instMapVal, inst, ps);
        }       
    }

    void addLeafModifiedItem(DataDestination dest, Map id, Object inst, InstanceMapValue instMapVal, PropertySpecifier ps)
    {
        addModifiedItem(dest, id, inst, instMapVal, ps);
        
        DataDestination[] extDests;
        if ((extDests = dest.getExtendsDestinations()) != null)
        {
            for (DataDestination ext : extDests)
                this.addModifiedItem(ext, id, inst, instMapVal, ps);
        }
    }
    
    /**
     * Only the extra properties of ps are copied, and nothing is copied when there are none. The
     * instance already held in the map stays the one handed out, and its specifier is widened
     * property by property.
     */
    void updatePropertiesOnItem(InstanceMapValue instMapVal, Object srcInst, PropertySpecifier ps)
    {
        Object dstInst = instMapVal.instance;
        List changes = ps.getExtraProperties();
        if(changes == null)
            return;
        for (Iterator changeit = changes.iterator(); changeit.hasNext(); )
        {
            String propName = (String)changeit.next();
            DataService.setPropertyOnClientObject(dstInst, propName, 
                DataService.getPropertyOnClientObject(srcInst, propName));
            instMapVal.specifier = instMapVal.specifier.addProperty(propName);
        }
    }
    
    
    Object getItemInstance(DataDestination dest, Map id, PropertySpecifier ps)
    {
        return getItemInstance(dest, id, ps, true, true);
    }
    
    /**
     * Looks for an instance in three places. The first is the instances already loaded in this
     * transaction, used only when they cover every property of ps. The second is the sequence
     * manager cache, again only when complete. The last is the adapter, when getFromAdapter is
     * set.
     */
    Object getItemInstance(DataDestination dest, Map id, PropertySpecifier ps, boolean getFromAdapter, boolean getFromCache)
    {
        // First, check the instances already retrieved in this transaction
        Object inst = null; 
        Map instMap = (Map)instancesByDestination.get(dest);
        PropertySpecifier missing = null;
        InstanceMapValue instMapVal = null;
        if (instMap != null)
        {
             instMapVal = (InstanceMapValue)instMap.get(id);
             if (instMapVal != null)
            {
                // A partial entry is not returned. missing then holds only the properties still
                // needed, so the adapter is asked for those alone.
                if ((missing = instMapVal.specifier.getNeededSpecifier(ps)) == null)
                    inst = instMapVal.instance;
            }
        }

        if (inst == null)
        {
            if(getFromCache)
            {
                // Next look in the sequence manager's cache, using the instance only if it has all our desired properties
                SequenceManager.Item item = dest.getSequenceManager().getItem(id);
                if (item != null)
                {
                    if (item.hasAllProperties(ps))
                        inst = item.instance;                
                }
            }
            
            // Finally, use the adapter if we couldn't find it
            if (inst == null && getFromAdapter)
            {
                // Without a partial entry in this transaction, the adapter is asked for the full
                // property specifier.
                if (missing == null)
                    missing = ps;
                inst = dest.getItemFromAdapter(id, missing);
                if (inst != null)
                {
                    // The result is recorded under the item's leaf destination and every
                    // destination it extends. When a partial entry existed, the new properties are
                    // merged into it instead of replacing it.
                    DataDestination leafDest = dest.getItemDestination(inst);
                    this.addLeafModifiedItem(leafDest, id, inst, instMapVal, missing);
                }
            }
        }
        
        return inst;
    }

    private void applyServerSequenceUpdates()
    {
        UpdateCollectionMessage ucmsg;
        if (serverUpdateCollections == null)
            return;
        for (Object o : serverUpdateCollections.entrySet())
        {
            Map.Entry ent = (Map.Entry) o;
            FillKey key = (FillKey) ent.getKey();
            ucmsg = (UpdateCollectionMessage)ent.getValue();
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Applying server update collection: " + ucmsg);

            DataDestination dest = (DataDestination)dataService.getDestination(key.dest);
    
            SequenceManager seqMgr = dest.getSequenceManager();
            Sequence seq = seqMgr.getSequence(null, key.collectionId);
            if (seq != null)
                applyUpdateCollectionMessage(dest, seq, ucmsg);
        }        
    }

    void applySequenceUpdates()
    {
        for (Iterator dit = processedBatches.batchesIterator(); dit.hasNext(); )
        {
            MessageBatch batch = (MessageBatch)dit.next();
            List msgs = batch.messagesToPush;           
            if (msgs == null)
                continue;
                
            for (int i = 0; i < msgs.size(); i++)
            {
                // Every queued pushed message must be a DataMessage at this point.
                DataMessage msg = (DataMessage)msgs.get(i);
                DataDestination dest = (DataDestination)dataService.getDestination(msg);
                
                SequenceManager seqMgr = dest.getSequenceManager();
                Object st;
                // A DSSubtopic header is normalized to an Object[]: a String becomes a one-element
                // array and a List is converted. It is stored as the destination's producer
                // subtopics, so messages produced later in this transaction for that destination
                // carry it too.
                if ((st = msg.getHeader("DSSubtopic")) != null)
                {
                    if (st instanceof String)
                    {
                        Object[] arr = new Object[1];
                        arr[0] = st;
                        st = arr;
                    }
                    else if (st instanceof List)
                    {
                        st = ((List)st).toArray();
                    }
                    this.setProducerSubtopics(msg.getDestination(), (Object[])st);
                }
                
                switch (msg.getOperation())                
                {
                    case DataMessage.CREATE_AND_SEQUENCE_OPERATION:
                    case DataMessage.CREATE_OPERATION:
                        Object itemInstance = msg.unwrapBody();
                        ItemIdentity itemId = seqMgr.toItemIdentity(msg.getIdentity());
                        Sequence sequence;
                        // A created item not yet cached is cached under its leaf destination's
                        // sequence manager.
                        SequenceManager.Item item = seqMgr.getItem(itemId);
                        if (item == null)
                        {
                            item = new SequenceManager.Item(dest, itemInstance, seqMgr.includeAllSpecifier);
                            item.leafDestination.getSequenceManager().putItem(itemId, item, true);
                        }
                        Map clientIdMap = seqMgr.getClientIdMap(msg.getClientId());
                        Object endpoint = null;
                        // The message is replaced in the batch list by a one-item SequencedMessage
                        // that keeps the original message id. Later steps therefore see the
                        // wrapper, and syncClients unwraps it for peers.
                        if (msg.getOperation() == DataMessage.CREATE_AND_SEQUENCE_OPERATION && !this.isPushFromPeer())
                        {
                            // Convert this create message to a sequenced message.
                            List itemList = new ArrayList();
                            itemList.add(itemInstance);
                            sequence = seqMgr.createSequence(itemList, null, null, null, msg.getClientId(),
                                    clientIdMap, msg.getHeader("DSEndpoint"), new TreeMap(), false, 
                                    true, seqMgr.includeAllSpecifier, false, false, null);
                            SequencedMessage sm = seqMgr.getSequencedMessage(msg, sequence, itemList, seqMgr.includeAllSpecifier);
                            sm.setDataMessage(msg);
                            sm.setMessageId(msg.getMessageId()); // Important for sending ack
                            msgs.set(i, sm); // Update the proxystate and message for later send.                            
                        }
                        else
                        {
                            // Proxies for the item's nested references are built for the sending
                            // client, and the sequenceProxy header is set only when some exist.
                            item.proxies = seqMgr.createProxiesForItem(null,
                                    itemId,
                                    itemInstance, clientIdMap,  
                                    msg.getHeader("DSEndpoint"), 
                                    new TreeMap(), seqMgr.includeAllSpecifier);
                        }

                        // Add the item to the response map.
                        if (item.proxies != null)
                            msg.setHeader("sequenceProxy", seqMgr.createProxyInfoMap(itemId, itemInstance, item.proxies, clientIdMap, 
                                    endpoint, new HashMap(4), seqMgr.includeAllSpecifier));
                        break;
                    
                    case DataMessage.UPDATE_OPERATION:                       
                        itemInstance = DataService.getUpdateBody(msg, 2);
                        itemId = seqMgr.toItemIdentity(msg.getIdentity());
                        List assocs = dest.getAssociations();
                        List changes = DataService.getUpdateChanges(msg);
                        for (int a = 0; a < assocs.size(); a++)
                        {                                        
                            AssociationSetting assoc = (AssociationSetting)assocs.get(a);
                            String nestedDestName = assoc.getDestination();
                            DataDestination nestedDestination = (DataDestination)dataService.getDestination(nestedDestName);
                            SequenceManager nestedSequenceManager = nestedDestination.getSequenceManager();
                            // An association sequence is rebuilt only when the property changed,
                            // or when the update names no changed properties, and only when the
                            // server already manages it.
                            if(assoc.getSequenced() && (changes == null || changes.contains(assoc.getProperty())))
                            {
                                AssociatedItemIndex aii = new AssociatedItemIndex(dest, itemId, assoc.getProperty(), 
                                        assoc.getRelation(), assoc.getLazy(), assoc.getCacheReferencedItems());
                                // Do associations if sequence is already managed on the server
                                if (nestedSequenceManager.getAssociationSequence(aii) != null)
                                {
                                    // make sure we have the entire collection before attaching associated destination with parent
                                    Object propVal = DataService.getPropertyOnClientObject(itemInstance, assoc.getProperty());
                                    // A null value becomes an empty collection, and a
                                    // single-valued association becomes a one-element list.
                                    Collection col;
                                    if (propVal == null)
                                        col = Collections.EMPTY_LIST;
                                    else if (assoc.isMulti())
                                        col = (Collection)propVal;
                                    else
                                    {
                                        col = new ArrayList(1);
                                        col.add(propVal);
                                    }
                                    
                                    // Changes pushed from a peer rebuild the nested sequence
                                    // without a client id.
                                    Object nestedClientId = seqMgr.getClientIdForNestedDestination(msg.getClientId(), nestedDestName);                                        
                                    nestedSequenceManager.createSequence(col, null, aii,
                                            null, this.isPushFromPeer() ? null : nestedClientId, null, 
                                            msg.getHeader("DSEndpoint"), new TreeMap(), false, 
                                            false, nestedSequenceManager.includeDefaultSpecifier, false, false, null);
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    void saveSequenceItemIdentities(DataDestination dd, Sequence seq)
    {
        Integer seqId = seq.getSequenceId();
        Map sequences = (Map)oldSequencesByDestination.get(dd);
        List itemIdentities = seq.getItemIdentitiesFrozenCopy();
        if(sequences == null)
        {
            sequences = new HashMap(11);
            oldSequencesByDestination.put(dd, sequences);
        }
        // Only the first snapshot per sequence is kept.
        if(sequences.get(seqId) == null)
            sequences.put(seqId, itemIdentities);
    }

    // This allows us to bypass any checks with this sequence for this transaction
    void markSequenceItemIdentitiesAsUnchanged(DataDestination dd, Sequence seq)
    {
        Integer seqId = seq.getSequenceId();
        Map sequences = (Map)oldSequencesByDestination.get(dd);
        if(sequences == null)
        {
            sequences = new HashMap(11);
            oldSequencesByDestination.put(dd, sequences);
        }
        // Stores the live identity list, overwriting any snapshot, so rebuildSequenceIfNecessary
        // skips this sequence afterwards.
        sequences.put(seqId, seq.getItemIdentities());
    }

    /**
     * Creates a fill refresh message and asks the adapter what to do with the fill for the
     * changed item. The returned action is used to refill the sequence, or to add or
     * remove the item in the fill via the sequence's update collection.
     */
    Sequence rebuildSequenceIfNecessary(DataDestination dd, Sequence seq, Object item, DataMessage dmsg)
    {
        Map sequences = (Map)oldSequencesByDestination.get(dd);
        Integer seqId = seq.getSequenceId(); 
        Object clientId = dmsg.getClientId();
        // If the sequence's original identities were already saved in this transaction, it has
        // already been handled, so don't do it again.
        if(!(sequences != null && sequences.get(seqId) != null))
        {
        	// Sequences without fill parameters are left alone.
        	if (seq.getFillParameters() != null)
        	{
	            // Sequences that are not auto-refreshed are left as they are. The adapter is not
	            // consulted for them.
	            if(!dd.getSequenceManager().getAutoRefresh(seq))
                {
                    return seq;
	            }
	            DataMessage updMessage = createRefreshFillMessage(seq, item, dmsg);
	        	// The adapter must return a non-null Integer. Values 1 to 4 each select an action
	        	// below, and any other value marks the client update collection for refill.
	        	Integer action = (Integer)dd.getAdapter().invoke(updMessage);
	
                if (action.intValue() == 1)
                {
                    // refill the sequence
                    if(seq.isPageFilled())
                    	seq = refreshPageFilledSequence(dd, seq, clientId, null, false);
                    else
                    	seq = refreshSequence(dd, seq.getFillParameters(), clientId, null);
                }
	            else if (action.intValue() == 2)
	            {
	                // Adds the item at the end (position -1) only if it is missing. An
	                // incompletely page filled sequence is instead flagged so its last page is
	                // fetched again. When its size is also fixed, a type 2 change is queued for
	                // clients.
	                ItemIdentity instId = dd.getSequenceManager().getItemIdentityForInstance(item);
	                if (!seq.containsItem(instId))
	                {
                        if (seq.isPageFilled() && !seq.isPageFilledToCompletion())
                        {
                            if (!seq.isPageFilledDynamicSize())
                            {
                                UpdateCollectionMessage fmsg = this.getOrCreateServerUpdateCollection(dd, seq.getCollectionId(), clientId);
                                fmsg.addItemIdentityChange(UpdateCollectionRange.INCREMENT_COLLECTION_SIZE, 0, null);
                            }           
 
                            seq.setPagedFillLastPageRetrieved(false); // Causes a refresh
                        }
                        else
                        {
        	                dd.getSequenceManager().addItemIdentityToSequence(seq, -1, instId, this, dmsg.getClientId(), false);
                        }
	                }
	            }
	            else if (action.intValue() == 4)
	            {
	                // Adds the item at the front (position 0) only if it is missing.
	                ItemIdentity instId = dd.getSequenceManager().getItemIdentityForInstance(item);
	                if (!seq.containsItem(instId))
	                	dd.getSequenceManager().addItemIdentityToSequence(seq, 0, instId, this, dmsg.getClientId(), false);
	            }
	            else if (action.intValue() == 3)
	            {
                    // Removes the item where the sequence currently holds it.
                    ItemIdentity instId = dd.getSequenceManager().getItemIdentityForInstance(item);
	                int pos;
	                if ((pos = seq.indexOf(instId)) >= 0)
	                	dd.getSequenceManager().removeItemIdentityFromSequence(seq, pos, instId, this, dmsg.getClientId(), true);
	                else
                    { 
                        // The item is not in the sequence, so there is nothing to remove locally.
                        if (clientUpdateCollections != null)
                        {
                            // Resendable failure, set the updateMode of the update collection to refill
                            UpdateCollectionMessage clientUC = (UpdateCollectionMessage)clientUpdateCollections.get(getFillKey(dd.getId(), seq.getFillParameters()));
                            if (clientUC != null)
                                clientUC.setUpdateMode(UpdateCollectionMessage.SERVER_OVERRIDE);                            
                        }
                        else if (seq.isNonDynamicIncompletePF())
                        {
                            // This change is recorded only when the transaction has no client
                            // update collections at all, because the branch above takes precedence
                            // whenever that map exists.
                            UpdateCollectionMessage fmsg = this.getOrCreateServerUpdateCollection(dd, seq.getCollectionId(), clientId);
                            fmsg.addItemIdentityChange(UpdateCollectionRange.DECREMENT_COLLECTION_SIZE, 0, null);
                        }
                    }
	            }
            	else
            	{
            		// Fill needs to be refreshed so set the UC to not matter
                    if (clientUpdateCollections != null)
                    {
                        // Resendable failure, set the updateMode of the update collection to refill
                        UpdateCollectionMessage clientUC = (UpdateCollectionMessage)clientUpdateCollections.get(getFillKey(dd.getId(), seq.getFillParameters()));
                        if (clientUC != null)
                            clientUC.setUpdateMode(UpdateCollectionMessage.SERVER_OVERRIDE);
                    }
            	}
        	}

        }
        
        return seq;        
    }
    
    DataMessage createRefreshFillMessage(Sequence seq, Object item, DataMessage dmsg)
    {
        DataMessage updMessage = InternalMessage.createMessage();
        updMessage.setOperation(DataMessage.REFRESH_FILL_OPERATION);
        Object[] args = new Object[6];
        args[0] = seq.getFillParameters();
        args[1] = item;
        // Argument layout: [0] fill parameters, [1] item, [2] whether the change came from
        // operation 0, [3] the previous version and [4] the changed property names, [5] the source
        // destination.
        if (dmsg.getOperation() == DataMessage.CREATE_OPERATION)
        {
	        args[2] = Boolean.TRUE;
	        args[3] = null;
	        args[4] = null;
        }
        else 
        {
	        args[2] = Boolean.FALSE;
	        if (dmsg.getOperation() == DataMessage.UPDATE_OPERATION)
	        {
	            args[3] = DataService.getUpdateBody(dmsg, 1);
	            args[4] = DataService.getUpdateBody(dmsg, 0); 
	        }
	        else // update collection message
	        {
	            // Any operation other than 0 or 3 must be an UpdateCollectionMessage with a Map
	            // collection id. The association property is passed as the only changed property.
	            ArrayList ucchanges = new ArrayList(1);
	            ucchanges.add( ((Map)((UpdateCollectionMessage)dmsg).getCollectionId()).get("prop"));
	            args[3] = null;
	            args[4] = ucchanges;
	        }
        }
        args[5] = dmsg.getDestination(); 
        updMessage.setBody(args );
        return updMessage;
    }

    Object getCurrentClientId(String destination)
    {
        // An explicitly set client id takes precedence over the incoming messages.
        if (currentClientId != null)
            return currentClientId;

        // Incoming messages must all be DataMessages. The first one whose destination matches, or
        // whose graph nests the destination, decides.
        if (incomingMessages != null)
        {
            for (int i = 0; i < incomingMessages.length; i++)
            {
                DataMessage dmsg = (DataMessage)incomingMessages[i];
                if (dmsg.getDestination().equals(destination))
                    return dmsg.getClientId();
                else
                {
                    // The destination may be nested in the graph of the incoming message's destination.
                    DataDestination dataDest = (DataDestination)dataService.getDestination(dmsg);
                    SequenceManager seqmgr = dataDest.getSequenceManager();
                    Object cid = seqmgr.getClientIdForNestedDestination(dmsg.getClientId(), destination);
                    if (cid != null)
                        return cid;
                }
            }
        }

        // With no match, the server's own client id is used.
        return getDataService().getServerClientId();
    }

    void setCurrentClientId(Object clientId)
    {
        currentClientId = clientId;
    }

    Sequence refreshPageFilledSequence(DataDestination dd, Sequence seq, Object clientId, PropertySpecifier propertySpecifier, boolean dueToPageConflict)
    {
        if(seq.isPageFilledToCompletion())
        {
            // Complete previously, so we can do a hard refresh quickly via executing 
            //the fill parameters via this nonpaged fill algorithm
            return refreshSequence(dd, seq.getFillParameters(), clientId, propertySpecifier);
        }

        // Fill the page again to make sure that our result set is correct 
        DataServiceTransaction dtx = isInTransaction() ? null : DataServiceTransaction.begin(dataService, false);
        int pageSize = seq.getPageFillPageSize();
        
        // When no transaction is current on this thread, a non-JTA transaction of its own is begun
        // for the page fetches. The finally block commits it even when a fetch throws.
        try
        {
            if (dtx != null)
                dtx.setRefill(true);
                        
            // Once set for a page conflict, committer removal stays off for the rest of this
            // transaction. The committing client then also receives every update collection pushed
            // from here on.
            if (dueToPageConflict)
                this.setRemoveCommiter(false);
            
            int currentIndex = 0;
            int pageIndex = 0; 
            boolean lastPage = false;
            // A page size of 0 skips the page loop entirely, so only the size update below can
            // happen.
            if (pageSize == 0)
                lastPage = true;
            List itemIds = seq.getItemIdentitiesFrozenCopy();
            int itemIdsSize = itemIds.size();
            int spillOver = 0;
            int spillOverIndex = -1;
            // Walks the frozen snapshot of identities one page at a time. For 10 identities and a
            // page size of 5, pages 0 and 1 cover [0,5) and [5,10). Page 2 gets the empty range
            // [10,10) and is always fetched as the last page, so items beyond the known end are
            // picked up.
            while (!lastPage)   
            {    
                int numExpected = 0;
                int endIndex = currentIndex + pageSize; 
                if (endIndex > itemIdsSize)
                {
                    endIndex = itemIdsSize;
                    numExpected = endIndex - currentIndex;
                    lastPage = true;
                }
                
                // Try to avoid the refill 
                boolean needPage;
                if(currentIndex == endIndex)
                {
                    needPage = true;
                }
                else
                {
                    needPage = false;
                    // Null slots never force a fetch. A non-null identity is first set against the
                    // items the previous page returned beyond pageSize, because those items
                    // already occupy positions on this page. Only an identity left over after that
                    // forces the page to be fetched.
                    for (int j= currentIndex; j < endIndex; j++)
                    {
                        // We may need to readd items that fell off of 
                        // the next page in order to keep the correct position of the sequence
                        if(itemIds.get(j) == null)
                        {
                            continue;
                        }
                        else if (spillOver != 0 && (spillOverIndex <= -1 || spillOverIndex >= currentIndex))
                        {
                            spillOver--;
                            continue;
                        }
                        needPage = true;
                        break;
                    }                    
                }
                
                if(needPage || lastPage)
                {
                    Collection itemInstances;
                    if(seq.sequenceType() == Sequence.SEQ_FILL)
                    {                    
                        // We again need the page
                        DataMessage fillMessage = InternalMessage.createMessage();
                        fillMessage.setOperation(DataMessage.FILL_OPERATION);
                        fillMessage.setBody(seq.getFillParameters());
                        fillMessage.setClientId(clientId);
                        fillMessage.setHeader("pageIndex", pageIndex);
                        fillMessage.setHeader("pageSize", pageSize);
                        itemInstances = (Collection)dd.getAdapter().invoke(fillMessage);
                    }
                    else
                    {
                        // Reload the page of the association
                        AssociatedItemIndex aii = seq.getAssociatedItemIndex();
                        DataDestination parentDestination = aii.getRelatedDestination();  
                        JavaAdapter adapter = (JavaAdapter)parentDestination.getAdapter();
                        itemInstances = adapter.getPagedCollectionProperty(aii.getRelatedItemId(), aii.getRelatedPropertyName(), pageIndex*pageSize, 
                            pageSize, dd.getDefaultPropertySpecifier());
                    }
                    
                    // A negative spillOver means the page came back short. For example, 2 items
                    // from a page size of 5 gives -3. That value makes numExpected - spillOver
                    // positive on the last page, so the short page is still applied.
                    if(itemInstances != null)
                        spillOver = itemInstances.size() - pageSize;
                    if(spillOver > 0)
                        spillOverIndex = pageIndex*pageSize + pageSize;
                    else
                        spillOverIndex = -1;
                    // On the last page, if fewer items came back than expected, the page
                    // still has to be applied to the sequence.
                    if(lastPage && !needPage && numExpected - spillOver > 0)
                        needPage = true;
                    if(needPage)
                    {
                        // If property specifiers were also set with the refresh, then we can 
                        // automatically send over pushed updates. If not, then we're really
                        // only updating the identities.
                        if(propertySpecifier != null && itemInstances != null)
                        {
                            // This refreshes everything in the property specifier for instances that 
                            // already exist.
                            for (Iterator it = itemInstances.iterator(); it.hasNext(); )
                            {
                                Object newInst = it.next();
                                ItemIdentity identity = dd.getSequenceManager().getItemIdentityForInstance(newInst);
                                Object cachedInst = getItemInstance(dd, identity, dd.getDefaultPropertySpecifier(), false, true);
                                if(cachedInst != null && newInst != null)
                                {
                                    DataDestination leafDest = dd.getItemDestination(cachedInst);
                                    String[] changes = leafDest.getChangedProperties(cachedInst, newInst, propertySpecifier);
                                    if(changes != null && changes.length > 0)
                                    {
                                        if (Log.isDebug())
                                            Log.getLogger(LOG_CATEGORY).debug("Refreshing item in refresh paged-fill");
                                        
                                        updateItem(dd.getId(), newInst, cachedInst, changes);
                                    }
                                }
                            }                            
                        }
                
                        // Now execute the sequence based on the page of results
                        PagedFillInfo pagedFillInfo = new PagedFillInfo();
                        // The page is merged at its absolute start index in the sequence, not
                        // appended, and a conflict does not stop the merge.
                        pagedFillInfo.setStartIndex(currentIndex);
                        pagedFillInfo.setExitOnConflict(false);
                        dd.getSequenceManager().createSequence(itemInstances, seq.getFillParameters(), seq.getAssociatedItemIndex(), this,
                                    clientId, null, null, new TreeMap(), false, false, 
                                    dd.getSequenceManager().includeDefaultSpecifier, false, false, pagedFillInfo);
                        
                        // If fewer items than a page were returned, remove all items
                        // of the sequence after the returned ones
                        if (itemInstances != null && itemInstances.size() < pageSize && 
                            currentIndex + itemInstances.size() < seq.getSequenceSize())
                        {
                            // A short page means the sequence ends here. For a page size of 5, a
                            // page starting at 10 that returns 3 items, and a sequence size of 16,
                            // the items at 15, 14 and 13 are removed from the end, leaving 13. The
                            // break in the finally block then ends the page loop, so no later page
                            // is fetched.
                            try
                            {
                                 seq.acquireWriteLockForItemIdentities();
                                 List sequenceItemIds = seq.getInternalItemIdentities(); // all of the items
                                 while(sequenceItemIds.size() > currentIndex + itemInstances.size())
                                 {
                                     ItemIdentity postRemoveId = 
                                        (ItemIdentity)sequenceItemIds.get(sequenceItemIds.size() - 1);
                                     dd.getSequenceManager().removeItemIdentityFromSequence(
                                         seq, sequenceItemIds.size() - 1, postRemoveId, this, clientId, false);
                                 }
                            }
                            finally
                            {
                                seq.releaseWriteLockForItemIdentities();
                                break;
                            }
                        }
                    }
                }
                currentIndex = currentIndex + pageSize;
                pageIndex++;
            }
            
            // Sequences that are not dynamically sized and are incompletely page filled also send
            // clients the adapter's current count, so their collection size follows the refill.
            if (seq.isNonDynamicIncompletePF())
            {
                int countResult = dd.getSequenceManager().getCountFromPagedSequence(seq);
                UpdateCollectionMessage fmsg = this.getOrCreateServerUpdateCollection(dd, seq.getCollectionId(), clientId);
                fmsg.addCollectionSizeUpdate(countResult);
            }

            if (dtx != null)
                dtx.setRefill(false);            
        }
        finally
        {
            if (dtx != null)
                dtx.commit();
        }
        
        return seq;
    }

    Sequence refreshSequence(DataDestination dd, Object[] fillParameters, Object clientId, PropertySpecifier propertySpecifier)
    {
    	Collection itemInstances;

        // Starts its own non-JTA transaction only when none is current, and commits it before the
        // results are compared and sequenced.
        DataServiceTransaction dtx = isInTransaction() ? null : DataServiceTransaction.begin(dataService, false);
        try
        {
            if (dtx != null)
                dtx.setRefill(true);

	    	DataMessage fillMessage = InternalMessage.createMessage();
	    	fillMessage.setOperation(DataMessage.FILL_OPERATION);
	    	fillMessage.setBody(fillParameters);
	    	fillMessage.setClientId(clientId);
	    	itemInstances = (Collection)dd.getAdapter().invoke(fillMessage);
	

            if (dtx != null)
                dtx.setRefill(false);
            
            if (Log.isDebug())
            {
                PropertySpecifier ps = dd.getIncomingPropertySpecifier(fillMessage);
                Log.getLogger(LOG_CATEGORY).debug("Refreshed fill: " + DataDestination.collectionToString(Arrays.asList(fillParameters), null, 0) + " returns: " + DataDestination.collectionToString(itemInstances, dd, 0, ps));
            }
        }
        finally
        {
            if (dtx != null)
                dtx.commit();
        }
        
        // If property specifiers were also set with the refresh, then we can 
        // automatically send over pushed updates. If not, then we're really
        // only updating the identities.
        if(propertySpecifier != null && itemInstances != null)
        {
            // This refreshes everything in the property specifier for instances that 
            // already exist.
            for (Iterator it = itemInstances.iterator(); it.hasNext(); )
            {
                // Only items already cached are compared. Each changed one is queued as an update
                // on this transaction, with the cached instance as the previous version.
                Object newInst = it.next();
                ItemIdentity identity = dd.getSequenceManager().getItemIdentityForInstance(newInst);
                Object cachedInst = getItemInstance(dd, identity, dd.getDefaultPropertySpecifier(), false, true);
                if(cachedInst != null && newInst != null)
                {
                    DataDestination leafDest = dd.getItemDestination(cachedInst);
                    String[] changes = leafDest.getChangedProperties(cachedInst, newInst, propertySpecifier);
                    if(changes != null && changes.length > 0)
                    {
                        if (Log.isDebug())
                            Log.getLogger(LOG_CATEGORY).debug("Refreshing item in refresh fill");
                        
                        updateItem(dd.getId(), newInst, cachedInst, changes);
                    }
                }
            }                            
        }

        // Now execute the sequence
        return dd.getSequenceManager().createSequence(itemInstances, fillParameters, null, this, clientId, null, null, new TreeMap(), false, false, dd.getSequenceManager().includeDefaultSpecifier, false, false, null);
    }

    private void doRefreshFill(RefreshFill fill)
    {
        DataDestination dataDest = getDataDestinationWithError(fill.destination);
        // Without a property specifier, an empty change list is passed to the refresh checks.
        List changedProperties = (fill.propertySpecifier != null) ? fill.propertySpecifier.getExtraProperties() : new ArrayList();
        Object[] fparams;

        if (fill.fillParameters != null)
        {
            fparams = fill.fillParameters.toArray();

            // A result of 0 means this refresh is skipped entirely.
            if (ManagedRemotingDataAdapter.refreshFill(fill.fillParameters, changedProperties) == 0)
                return;
        }
        else
            fparams = null;
        List matches;
        if ((matches = dataDest.getSequenceManager().getMatchingSequences(fparams)) == null)
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Refresh fill: " + fill + " matched no sequences currently managed on clients.");
        }
        else
        {
            for (int i = 0; i < matches.size(); i++)
            {
                Sequence seq = (Sequence)matches.get(i);
                List seqFillParams = new ArrayList();
                for (Object fillParam: seq.getFillParameters())
                {
                    seqFillParams.add(fillParam);
                }
                // Each matching sequence's own fill parameters are checked again before it is
                // refilled.
                if (ManagedRemotingDataAdapter.refreshFill(seqFillParams, changedProperties) != 0)
            	{
                    if(seq.isPageFilled())
                    	refreshPageFilledSequence(dataDest, seq, getCurrentClientId(dataDest.getId()), fill.propertySpecifier, false);
                    else
                        refreshSequence(dataDest, seq.getFillParameters(), getCurrentClientId(dataDest.getId()), fill.propertySpecifier);
                }
            }

            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Refresh fill: " + fill + " refreshed: " + matches.size() + " fills");            
        }
    }
    
    private void processRefreshFills()
    {
        if (refreshFills == null)
            return;
        // Refreshes run in the order they were queued.
        for (Object refreshFill : refreshFills)
        {
            doRefreshFill((RefreshFill) refreshFill);
        }
    }

    boolean hasItemInOriginalSequence(DataDestination dd, Sequence seq, Map itemId)
    {
        List itemIds = getItemsInOriginalSequence(dd, seq, itemId);
        // Checks the snapshot taken before this transaction's first change, using equals. It
        // returns false when no snapshot exists.
        return (itemIds != null && itemIds.contains(itemId));
    }

    private List getItemsInOriginalSequence(DataDestination dd, Sequence seq, Map itemId)
    {
        Map sequences = (Map)oldSequencesByDestination.get(dd);
        if(sequences == null)
            return null;
        Integer seqId = seq.getSequenceId();
        return (List)sequences.get(seqId);
    }
    
    /**
     * Must be called exactly once, on the thread that began the transaction. Otherwise the check
     * below throws.
     */
    void clearCurrentTransaction()
    {
        // This should always be the same transaction that we started in the constructor above
        if (currentTransaction.get() == this)
        {
            currentTransaction.remove();
        }
        else
            throw new RuntimeException("Internal error - current transaction changed out from underneath the DataServiceTransaction!");
    }

    DataService getDataService()
    {
        return dataService;
    }

    void setDataService(DataService ds)
    {
        dataService = ds;
    }

    void addProcessedMessage(DataMessage msg)
    {
        MessageBatch newBatch;

        // With sendChangesToAdapter set, the message is run through the adapter immediately as a
        // one-message batch under the server client id, instead of only being pushed to clients.
        if(sendChangesToAdapter)
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Sending server message to adapter: " + msg);

            ArrayList l = new ArrayList(1);
            l.add(msg);
            // A broker is bound to the thread only for the adapter call, and only when none was
            // bound. The finally block unbinds only what it bound.
            boolean setMessageBroker = FlexContext.getMessageBroker() == null;
            try
            {
                if (setMessageBroker)
                    FlexContext.setThreadLocalMessageBroker(dataService.getMessageBroker());
                newBatch = dataService.sendBatchToAdapter(l, msg.getHeaders(), dataService.getServerClientId(), true, this);
            } 
            catch (MessageException me)
            {
                // A rolled-back batch with exactly one error is rethrown as a MessageException
                // rebuilt from that error. Any other failure propagates unchanged.
                if ("rollbackBatch".equals(me.getCode()))
                {
                    MessageBatch errorBatch = (MessageBatch) me.getExtendedData().get("rollbackBatch");
                    if (errorBatch != null && errorBatch.errorMessages != null && errorBatch.errorMessages.size() == 1)
                    {
                        ErrorMessage errorMessage = (ErrorMessage) errorBatch.errorMessages.get(0);
                        throw createExceptionFromErrorMessage(errorMessage);
                    }
                }
                throw me;
            }
            finally 
            {
                if (setMessageBroker)
                    FlexContext.setThreadLocalMessageBroker(null);
            }
        }
        else
        {
            newBatch = new MessageBatch();
            newBatch.incomingBatchedMessage = msg;
            newBatch.messagesToPush = new ArrayList(1);
            newBatch.messagesToPush.add(msg);
            // The batch captures the peer flag now, so later calls to setSendMessagesToPeers do
            // not affect messages already queued.
            newBatch.sendMessagesToPeers = this.sendMessagesToPeers;
            // Producer headers and subtopics are stamped when the message is queued. Changing them
            // later affects only later messages.
            setProducerHeaders(msg);
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Pushing server message to clients: " + msg);
        }
        addProcessedBatch(newBatch);
    }
    
    protected MessageException createExceptionFromErrorMessage(ErrorMessage errorMessage)
    {
        MessageException meOrig = new MessageException();
        meOrig.setCode(errorMessage.faultCode);
        meOrig.setMessage(errorMessage.faultString);
        meOrig.setDetails(errorMessage.faultDetail);
        meOrig.setExtendedData(errorMessage.extendedData);
        // Nested ErrorMessage causes are converted recursively, and root causes of any other type
        // are dropped.
        if (errorMessage.rootCause != null && ErrorMessage.class.isAssignableFrom(errorMessage.rootCause.getClass()))
        {
            meOrig.setRootCause(createExceptionFromErrorMessage((ErrorMessage)errorMessage.rootCause));
        }
        return meOrig;
    }

    void setProducerHeaders(DataMessage msg)
    {
        Map myDefaultHeaders = getProducerDefaultHeaders(msg.getDestination());
        String propName;
        if (myDefaultHeaders != null)
        {
            for (Object o : myDefaultHeaders.entrySet())
            {
                Map.Entry entry = (Map.Entry) o;
                propName = (String) entry.getKey();
                // Defaults never overwrite a header already on the message, but subtopics below
                // always replace DSSubtopic.
                if (msg.getHeader(propName) == null)
                {
                    msg.setHeader(propName, entry.getValue());
                }
            }
        }
        Object[] mysubtopics = getProducerSubtopics(msg.getDestination());
        if (mysubtopics != null)
        {
            msg.setHeader("DSSubtopic", mysubtopics);
        }        
    }
    
    void setIncomingMessages(Object[] messages)
    {
        incomingMessages = messages;
    }

    Object[] getIncomingMessages()
    {
        return incomingMessages;
    }

    DataMessage findMessageInBatch(String messageId)
    {
        // Batches processed in this transaction are searched before the incoming messages.
        DataMessage msg = processedBatches.findMessageInBatch(messageId);
        if (msg == null && incomingMessages != null)
        {
            for (Object incomingMessage : incomingMessages)
            {
                if (((DataMessage) incomingMessage).getMessageId().equals(messageId))
                    return (DataMessage) incomingMessage;
            }
        }
        return msg;
    }

    DataDestination getDataDestinationWithError(String destination)
    {
        DataDestination dataDest = (DataDestination)dataService.getDestination(destination);
        if (dataDest == null) 
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10189, new Object[] {destination});
            throw dse;
        }
        return dataDest;
    }

    void addClientUpdateCollection(UpdateCollectionMessage message)
    {
        if (clientUpdateCollections == null)
            clientUpdateCollections = new LinkedHashMap(3);
        clientUpdateCollections.put(getFillKey(message.getDestination(), message.getCollectionId()), message);
    }

    protected UpdateCollectionMessage findClientUpdateCollection(String destinationId, Map collectionId)
    {
        if (clientUpdateCollections == null)
            return null;

        return (UpdateCollectionMessage)clientUpdateCollections.get(getFillKey(destinationId, collectionId));
    }
    
    void addServerUpdateCollection(UpdateCollectionMessage message)
    {
        if (serverUpdateCollections == null)
            serverUpdateCollections = new LinkedHashMap(3);
        serverUpdateCollections.put(getFillKey(message.getDestination(), message.getCollectionId()), message);
    }

    /**
     * A List collection id is turned into an array first, so a List and an array with the same
     * elements map to the same key. Map ids of association collections are compared as maps.
     */
    Object getFillKey(String dest, Object collectionId)
    {
        // Arrays get their own key type because they don't implement hashCode/equals by content
        if(collectionId instanceof List)
            collectionId = ((List)collectionId).toArray();
        if(collectionId instanceof Object[])
            return new FillArrayKey(dest, (Object[])collectionId);
        else
            return new FillKey(dest, collectionId);
    }

    UpdateCollectionMessage getOrCreateServerUpdateCollection(DataDestination dest, Object collectionId, Object clientId)
    {
        UpdateCollectionMessage fmsg;
        // Each destination and collection id gets at most one server update collection, created on
        // first use with update mode 1. The change ranges accumulate in it.
        if (serverUpdateCollections == null || (fmsg = (UpdateCollectionMessage)serverUpdateCollections.get(getFillKey(dest.getId(), collectionId))) == null)
        {
            fmsg = new UpdateCollectionMessage();
            fmsg.setClientId(clientId);
            fmsg.setUpdateMode(UpdateCollectionMessage.SERVER_UPDATE);
            fmsg.setCollectionId(collectionId);
            fmsg.setDestination(dest.getId());
            fmsg.setCorrelationId(batchId);
            fmsg.setMessageId(getDataService().getNewMessageId());     
            propagateMpi(fmsg);
            // Map ids are never stored in serverUpdateCollections, so each call for an association
            // collection creates and queues a new message.
            if (collectionId instanceof Map) 
            {
                addProcessedMessage(fmsg); // so that seq manager doesn't track these
            }
            else
            {
                this.setProducerHeaders(fmsg);
                addServerUpdateCollection(fmsg);
            }
        }
        return fmsg;        
    }

    void addItemIdentityToUpdateCollection(DataDestination dest, Sequence sequence, int position, Map itemIdentity, Object clientId)
    {
        UpdateCollectionMessage fmsg = this.getOrCreateServerUpdateCollection(dest, sequence.getCollectionId(), clientId);
        fmsg.addItemIdentityChange(UpdateCollectionRange.INSERT_INTO_COLLECTION, position, itemIdentity);
    }

    void removeItemIdentityFromUpdateCollection(DataDestination dest, Sequence sequence, int position, Map itemIdentity, Object clientId)
    {
        UpdateCollectionMessage fmsg = this.getOrCreateServerUpdateCollection(dest, sequence.getCollectionId(), clientId);
        fmsg.addItemIdentityChange(UpdateCollectionRange.DELETE_FROM_COLLECTION, position, itemIdentity);
    }
    
    /**
     * Applies a server update collection to a sequence managed here, under the sequence's write
     * lock.
     */
    void applyUpdateCollectionMessage(DataDestination dd, Sequence seq, UpdateCollectionMessage ucmsg)
    {
        List removedIds = null;
        seq.acquireWriteLockForItemIdentities();
        try
        {
            // The snapshot is taken before the first change so it reflects the sequence as it was
            // before this transaction. saveSequenceItemIdentities keeps only the first snapshot
            // per sequence.
            saveSequenceItemIdentities(dd, seq);            
            Object body = ucmsg.getBody();
            if (body instanceof List)
                body = ((List)body).toArray();
            Object[] ranges = (Object[])body;
            for (int i = 0; i < ranges.length; i++)
            {   
                UpdateCollectionRange range = (UpdateCollectionRange)ranges[i];
                int p = 0; // offset
                // Added identities go in consecutively from range.position. An identity already in
                // the sequence is skipped without using up a slot. Adding A, B and C at 4 while B
                // is present puts A at 4 and C at 5.
                for (int j = 0; j < range.identities.length; j++)
                {
                    ItemIdentity identity = dd.getSequenceManager().toItemIdentity((Map)range.identities[j]);
                    if (range.updateType == UpdateCollectionRange.INSERT_INTO_COLLECTION)
                    {
                        if (!seq.containsItem(identity))
                            dd.getSequenceManager().addItemIdentityToSequence(seq, range.position + (p++), identity, null, null, true);
                    }
                    else
                    {
                        // Every identity of a removal range is removed at the same range.position,
                        // because each removal shifts the following items down.
                        dd.getSequenceManager().removeItemIdentityFromSequence(seq, range.position, identity, null, null, false);
                        if (removedIds == null)
                            removedIds = new ArrayList();
                        removedIds.add(identity);
                    }
                }
            }
        }
        finally
        {
            seq.releaseWriteLockForItemIdentities();
        }

        // Remove the said items from any associations and remove the sequences if no items exist anymore
        if (removedIds != null)
            dd.getSequenceManager().removeNestedSequencesIfNecessary(removedIds);
    }
    
    static class InstanceMapValue
    {
        Object instance;
        PropertySpecifier specifier;
        
        InstanceMapValue(Object inst, PropertySpecifier spec)
        {
            instance = inst;
            specifier = spec;
        }           
    }

    /**
     * Stores information about a refresh fill queued in this transaction.
     */
    static class RefreshFill
    {
        String destination;
        List fillParameters;
        PropertySpecifier propertySpecifier;
        
        RefreshFill(String d, List f, PropertySpecifier ps)
        {
            this.destination = d;
            // The fill parameters are copied, so caller changes after queuing do not affect the
            // refresh.
            if(f != null)
                this.fillParameters = new ArrayList(f);
            this.propertySpecifier = ps;
        }
        
        public String toString()
        {
            return " destination=" + destination + " fillParameters=" + fillParameters + " propertySpecifier="+ propertySpecifier;
        }
    }

    MessagePerformanceInfo mpii;

    public void setMpii(MessagePerformanceInfo mpii)
    {
        this.mpii = mpii;
    }

    void propagateMpi(Message message)
    {
        // Performance info is copied onto each server update collection created in this
        // transaction.
        if (mpii != null)
            MessagePerformanceUtils.setMPII(message, mpii);
    }   

}
