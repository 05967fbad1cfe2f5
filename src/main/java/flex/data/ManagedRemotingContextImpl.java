package flex.data;

import flex.data.adapters.ChangeObjectImpl;
import flex.data.assemblers.ServiceOnlyAssembler;
import flex.data.config.AnnotationConfigureUtil;
import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.data.messages.ManagedRemotingMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.io.BeanProxy;
import flex.messaging.log.Log;
import flex.messaging.util.ExceptionUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Per-thread state for one managed remoting request: which items to persist, which to announce to
 * clients, and with which operation. All per-item maps are identity maps. Two distinct instances
 * that are equal by equals() are tracked separately, and a lookup with a different but equal
 * instance finds nothing.
 */
public class ManagedRemotingContextImpl implements ManagedRemotingContext
{
    /* ---------------------- Thread local current context state --------------------- */
    private static ThreadLocal<ManagedRemotingContextImpl> currentManagedRemotingContext = new ThreadLocal<ManagedRemotingContextImpl>();

    public static final String LOG_CATEGORY = "Service.ManagedRemoting.General";

    // because we don't have jpa on DS classpath we need to do a string comparison, we are only using first part of the exception class
    private static final String LAZY_INITIALIZATION_EXCEPTION_CLASS = "LazyInitialization";

    /**
     * Returns the current managed remoting context for the thread. Calling this method outside
     * the context of a managed remoting request or from a controller handling such a request,
     * will return a null value.
     *
     * @return the current managed remoting context for the thread or null.
     */
    public static ManagedRemotingContext getCurrent()
    {
        // Returns null when called outside a managed remoting request.
        return currentManagedRemotingContext.get();
    }

    static ManagedRemotingContext create()
    {
        ManagedRemotingContextImpl managedRemotingContext = currentManagedRemotingContext.get();
        if (managedRemotingContext == null)
            managedRemotingContext = new ManagedRemotingContextImpl();
        // Each create() must be matched by one release(), or the context stays bound to the
        // thread.
        managedRemotingContext.refCount++; // we have seen another user of this context.
        return managedRemotingContext;
    }

    static void release()
    {
        ManagedRemotingContextImpl managedRemotingContext = currentManagedRemotingContext.get();
        if (managedRemotingContext != null)
        {
            // The thread-local entry is cleared only when the last user releases it. For example,
            // create, create, release leaves the context in place, and a second release removes
            // it. On a thread with no context this call does nothing.
            if (--managedRemotingContext.refCount == 0)
                currentManagedRemotingContext.remove();
        }
    }

    // hide constructor
    private ManagedRemotingContextImpl()
    {
        // Registering in the thread local here is what lets a later create() on the same thread
        // find and share this instance. A context is therefore visible through getCurrent() as
        // soon as it is constructed.
        currentManagedRemotingContext.set(this);
    }

    /* ---------------------- Values for current context --------------------- */

    /**
     * This is the map of objects that may need to be persisted.
     * Objects are removed from persistence consideration once they have been
     * handled or if they are managed by a peer in a shared destination.
     */
    private Map<Object, Object> itemsToPersist = new IdentityHashMap<Object, Object>();

    /**
     * This is the map of objects that need client data message notification.
     * This is not necessarily all the objects persisted, they could be dependent
     * objects that have changed but aren't managed entities .
     */
    private Map<Object, Object> itemsForClientNotification = new IdentityHashMap<Object, Object>();

    /**
     * The operation of each object scheduled for client notification.
     */
    private Map<Object, Integer> itemOperationMapping = new IdentityHashMap<Object, Integer>();

    /**
     * Filled only when a message was supplied with the item.
     */
    private Map<Object, DataMessage> itemMessageMapping = new IdentityHashMap<Object, DataMessage>();

    /**
     * Read by getUpdateCollectionChanges, with at most one message per collection property.
     */
    private Map<Object, List<UpdateCollectionMessage>> updateCollectionMessageListForItem = new IdentityHashMap<Object, List<UpdateCollectionMessage>>();

    /**
     * Explicit changed names for an update. These take the place of copying and comparing the
     * item.
     */
    private Map<Object, List<String>> changedPropertyListForItem = new IdentityHashMap<Object, List<String>>();

    /**
     * Copies of the objects coming in from the client, used to compute the changed properties
     * on notification to the client.
     */
    private Map<Object, Object> itemsComingInFromClient = new IdentityHashMap<Object, Object>();

    /**
     * Possible change objects associated with the entities in thread local state.
     */
    private Map<Object, ChangeObject> itemChangeObjects = new IdentityHashMap<Object, ChangeObject>();

    /**
     * The current operation for all the items.
     */
    private int operation = ManagedRemotingMessage.UPDATE_OPERATION;

    /**
     * The paging context used by fill and fillAssociation calls.
     */
    private PagingContext pagingContext;

    /**
     * Destination Managed remoting props that contain mappings for entities to destination.
     */
    private ManagedRemotingDestination managedRemotingDestination;

    /**
     * The destination if only a single one was specified in a fill() or fillAssociation().
     */
    private String fillDestinationId;

    // number of users of this context on the thread.
    private int refCount = 0;

    /* ---------------------- Values for current context --------------------- */

    /**
     * Add an item to the "to be persisted to a data store of some kind"  list.
     *
     * @param item add an item to the inspect list for persistence by an assembler
     */
    public void addItemForPersistence(Object item)
    {
        // if item is no longer marked as persisted in datastore then add an item to be persisted.
        if (!itemsToPersist.containsKey(item))
        {
            // Keys and values are the same instance. The map acts as an identity set.
            itemsToPersist.put(item, item);
        }
    }

    // remove item from persistence consideration.
    private void removeItemForPersistence(Object item)
    {
        itemsToPersist.remove(item);
    }

    /**
     * Returns the collection of items managed. This will return a Collection of the items
     * for examination for persistence. They may or may not be managed entities.
     *
     * @return the collection of data items managed for possible persistence.
     */
    public Collection<Object> getItemsToPersist()
    {
        // This is a live view, so it shrinks as persist() removes handled items.
        return itemsToPersist.values();
    }

    private boolean needsPersisting(Object obj)
    {
        return itemsToPersist.containsKey(obj); // put all objects needing consideration here.
    }

    /**
     * Adds the item for client notification using the current operation.
     *
     * @param item the entity to examine for sending a data notification DataMessage
     * @param dm   the original message that produced the item that needs notification.
     */
    public void addObjectForClientNotification(Object item, DataMessage dm)
    {
        // Uses the context-wide operation unless the message's own operation overrides it.
        addObjectForClientNotification(item, getOperation(), null, dm);
    }

    /**
     * Adds the item for client notification as an update.
     *
     * @param item    the entity to examine for sending a data notification DataMessage
     * @param changes the names of the changed properties
     */
    public void addItemUpdateForClientNotification(Object item, List<String> changes)
    {
        // An update with explicit names. An empty or null list makes a copy of the item for
        // later comparison instead.
        addObjectForClientNotification(item, ManagedRemotingMessage.UPDATE_OPERATION, changes, null);
    }

    /**
     * Add the given item with it's operation flag for create, update or delete.
     *
     * @param item the entity to send a data notification DataMessage.
     */
    public void addItemForClientNotification(Object item, ManagedRemotingContext.Operation operation)
    {
        // create maps to 0, delete maps to 4, and every other operation maps to 3.
        int op;
        switch (operation)
        {
            case create:
                op = ManagedRemotingMessage.CREATE_OPERATION;
                break;
            case delete:
                op = ManagedRemotingMessage.DELETE_OPERATION;
                break;
            default:
                op = ManagedRemotingMessage.UPDATE_OPERATION;
                break;
        }
        addObjectForClientNotification(item, op, null, null);
    }

    /**
     * Schedules the item for client notification.
     *
     * @param item          to be flushed to client with a data message.
     * @param operation     the operation of the message to send.
     * @param propertyNames the names of the properties to specify in the DataMessage
     * @param dm            the original message (may be null) to set data on the outgoing notification message.
     */
    private void addObjectForClientNotification(Object item, int operation, List<String> propertyNames, DataMessage dm)
    {
        // if item is malformed then return immediately
        if (item == null)
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Trying to add a null to client notification");
            return;
        }

        //Based on the DataMessage operation set the ManagedRemotingContext operation
        if (dm != null)
        {
            // An incoming message with operation 0 or 11 forces operation 0, and one with
            // operation 3 forces 3. Any other message operation leaves the passed operation as it
            // is.
            if (dm.getOperation() == DataMessage.CREATE_OPERATION || dm.getOperation() == DataMessage.CREATE_AND_SEQUENCE_OPERATION)
            {
                operation = ManagedRemotingMessage.CREATE_OPERATION;
            }
            else if (dm.getOperation() == DataMessage.UPDATE_OPERATION)
            {
                operation = ManagedRemotingMessage.UPDATE_OPERATION;
            }
        }
        // if this item is already scheduled with the same operation abort, otherwise replace it.
        if (itemsForClientNotification.containsKey(item))
        {
            // The same item scheduled again with the same operation keeps its first entry,
            // including its property names, its copy and its message. The stored Integer is
            // unboxed before comparing with the int.
            if (itemOperationMapping.get(item) != null && itemOperationMapping.get(item) == operation)
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("Trying to add the same object twice for client change notification");
                return;
            }
            else if (itemOperationMapping.get(item) != null)
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("Item operation is switching from " + ManagedRemotingMessage.operationToString(itemOperationMapping.get(item)) + " to " + ManagedRemotingMessage.operationToString(operation));
            }
            // On a change of operation, all state for the item is dropped, including its change
            // object, before it is re-added. An update that follows a create loses whatever was
            // registered with addChangeObject.
            removeItemFromClientNotification(item);
        }

        // for updates, remember the changed properties or keep a copy of the item
        // to compute them later.
        if (operation == ManagedRemotingMessage.UPDATE_OPERATION)
        {
            // An empty list counts as no names, so the item is copied instead.
            if (propertyNames != null && propertyNames.size() > 0)
            {
                changedPropertyListForItem.put(item, propertyNames);
            }
            else
            {
                // no property names given, keep a copy of the item for later comparison.
                Object copiedObj = copyObject(item);
                itemsComingInFromClient.put(item, copiedObj);
            }
        }

        itemsForClientNotification.put(item, item);
        itemOperationMapping.put(item, operation);
        if (dm != null)
            itemMessageMapping.put(item, dm);
    }

    /**
     * Returns this collection of objects that need data messages sent to client.
     * This will return a Collection of the objects needing a data message.
     * They may or may not be managed entities.
     *
     * @return the collection of data items to flush as data messages.
     */
    public Collection<Object> getItemsForClientNotification()
    {
        return itemsForClientNotification.values();
    }

    private int getOperationForItem(Object obj)
    {
        Object operationObject = itemOperationMapping.get(obj);
        // Items that are not scheduled fall back to the context-wide operation.
        if (operationObject instanceof Integer)
            return itemOperationMapping.get(obj);
        else
            return getOperation();
    }

    // get rid an item from the notification list and other valued related to that single object.
    private void removeItemFromClientNotification(Object obj)
    {
        itemsComingInFromClient.remove(obj);
        changedPropertyListForItem.remove(obj);
        itemChangeObjects.remove(obj);
        itemsForClientNotification.remove(obj);
        itemOperationMapping.remove(obj);
        itemMessageMapping.remove(obj);
    }

    /**
     * Does this item need sending in a data message to the subscribed clients representing this entity?
     *
     * @return true if the item needs a notification message
     */
    public boolean needsClientNotification(Object obj)
    {
        return itemsForClientNotification.containsKey(obj); // put all changed objects needing flush here.
    }

    /**
     * Gets the paging request context. Normally this not used unless specifically invoking a manual call on coolection property.
     *
     * @return the paging constext request for a specific fill call constext request.
     */
    public PagingContext getPagingContext()
    {
        return pagingContext;
    }

    /**
     * Sets the paging context request. Normally this not used unless specifically invoking a manual call on coolection property.
     *
     * @param pagingContext the paging constext request for a specific fill call context request.
     */
    public void setPagingContext(PagingContext pagingContext)
    {
        this.pagingContext = pagingContext;
    }

    /**
     * The primary destination we were looking for on the fill. It is reported when an entity class
     * cannot be mapped to a destination.
     */
    public void setFillDestinationId(String destinationId)
    {
        this.fillDestinationId = destinationId;
    }

    /**
     * Gets the change object of the entity, which holds the prior version for change comparison.
     *
     * @param entity (managed entity ) to find the change object associated with it.
     * @return the change object for the entity.
     */
    public ChangeObject getChangeObject(Object entity)
    {
        return itemChangeObjects.get(entity);
    }

    /**
     * Gets the message associated with the DataService and Persitence event for a given entity.
     * Useful for a variety of purposes
     * including ConflictDetection.
     *
     * @param entity (managed entity ) to find the data message associated with it.
     * @return the data message for the entity.
     */
    public DataMessage getDataMessage(Object entity)
    {
        return itemMessageMapping.get(entity);
    }

    /**
     * Returns a map of collection property names to UpdateCollectionChanges objects. As these translated
     * messages are associated with an "item", that item is passed in.
     *
     * @param item the object in question of possible changes.
     * @return A list of update collection changes in a map of collection property names relative to the item passed in.
     */
    public Map<String, UpdateCollectionChanges> getUpdateCollectionChanges(Object item)
    {
        // The current transaction is passed into each UpdateCollectionChanges as it is, with no
        // null check.
        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
        Map<String, UpdateCollectionChanges> updateCollectionMap = new HashMap<String, UpdateCollectionChanges>();
        List<UpdateCollectionMessage> updateCollectionMessageList = updateCollectionMessageListForItem.get(item);

        if (updateCollectionMessageList != null)
        {
            for (UpdateCollectionMessage updateCollectionMessage : updateCollectionMessageList)
            {
                // The collection id is expected to be a Map holding the parent destination under
                // "parent" and the property under "prop".
                Map collectionId = (Map) updateCollectionMessage.getCollectionId();
                String destinationId = (String) collectionId.get("parent");
                String property = (String) collectionId.get("prop");
                if (updateCollectionMap.containsKey(property))
                {
                    // Each collection property may carry at most one update collection message per
                    // item. A second one for the same property aborts the whole call.
                    throw new IllegalStateException("Unable to process multiple update collection messages for the same property " + property + " from destination " + destinationId);
                }
                DataDestination dataDestination = DataDestination.getDataDestination(destinationId); // resync with current destinations.
                UpdateCollectionChanges changes = new UpdateCollectionChanges(updateCollectionMessage, dtx, dataDestination, null);
                updateCollectionMap.put(property, changes);
            }
        }
        return updateCollectionMap;
    }

    /**
     * Return the changed properties associated with a particular entity. This is more efficient if a change object is known to exist.
     *
     * @param item to inspect for changed properties
     * @return a string array of the changed property names if any.
     */
    public String[] getChangedProperties(Object item)
    {
        ChangeObject co = itemChangeObjects.get(item);
        if (co == null)
            return new String[0];

        return co.getChangedPropertyNames();
    }

    /**
     * Gets the operation for the thread . (i.e. the original data message operation set.)
     *
     * @return the operation for the current thread.
     */
    private int getOperation()
    {
        return operation;
    }

    public void setOperation(int operation)
    {
        this.operation = operation;
    }

    /**
     * Sets the managed remoting destination enumeration definitions to the current thread context on creation.
     *
     * @param managedRemotingDestination contains definitions for entity destination mapping in a single map.
     */
    public void setManagedRemotingDestination(ManagedRemotingDestination managedRemotingDestination)
    {
        this.managedRemotingDestination = managedRemotingDestination;
    }

    /**
     * Looks and returns the configured or discovered destination name for an entity instance.
     *
     * @param managedEntity the entity instance, contract for result may be null if the item is
     *                      managed but unknown to the server, not annotated or configured explicity in
     *                      the server configuration.
     * @return returns the detination for the entity class instance passed in.
     */
    public String getDestinationForItem(Object managedEntity)
    {
        String destinationId = null;

        if (managedEntity != null)
        {
            String className = managedEntity.getClass().getName();
            if (managedRemotingDestination != null)
            {
                destinationId = managedRemotingDestination.getDestinationForEntityClass(className);
            }

            // A configured entity mapping takes precedence, and the full search over all
            // destinations is only the fallback.
            if (destinationId == null)
            {
                destinationId = findDestinationForItemClass(className);
            }
        }
        return destinationId;
    }

    /**
     * Perfoms an exhuastive search of alls destinations to find the first one whose item class matches the class passed in.
     * Note not performant. Test a few entity types and if you don't get a match you may want to
     * set the entity mapping.
     *
     * @param className the raw runtime name of the class to look into all destinations for.
     * @return the first found destinaton whose item class matches the className argument or null if none is found.
     */

    public String findDestinationForItemClass(String className)
    {
        DataService service = (DataService) FlexContext.getMessageBroker().getServiceByType(DataService.class.getName());
        if (service == null)
            return null;

        String destinationId = null;
        Map<String, Destination> destinationMap = service.getDestinations();
        // "First match" follows the iteration order of the destination map. Every destination of
        // the data service is cast to DataDestination.
        for (Destination destination : destinationMap.values())
        {
            Class itemClass = ((DataDestination) destination).getItemClass();
            if (itemClass != null && itemClass.getName().equals(className))
            {
                destinationId = destination.getId();
                break;
            }
        }
        return destinationId;
    }

    /**
     * Determines if a given destination persists its items, that is, if it exists and
     * its assembler is not a ServiceOnlyAssembler.
     *
     * @param destination the configured data destination.
     * @return true if the destination has a persistence assembler.
     */
    public static boolean doesDestinationHavePersistence(DataDestination destination)
    {
        if (destination == null)
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Asking about persistence on a malformed DataDestination.");
            return false;
        }
        // A destination without an assembler of this type counts as persisting.
        return !(destination.getAssemblerObject() instanceof ServiceOnlyAssembler);
    }

    /**
     * This can be used to fetch an entity directly from the data store given this context. Careful this assumes
     * db state up in the persistence layer is the same as in this thread.
     *
     * @param managedEntityClass the managed entity class
     * @param idmap              the id map
     * @return an item represented by the current persisted state
     */
    public Object getItem(Class managedEntityClass, Map idmap)
    {
        DataDestination dataDestination = getDataDestinationForClass(managedEntityClass, "getItem");
        // This reads the store's current state, which may not yet include changes made earlier on
        // this thread.
        return dataDestination.getAssemblerObject().getItem(idmap, PropertySpecifier.DEFAULT); // note: beware this assumes db state is the right state for this persistence stage.
    }

    public void createItem(Object item)
    {
        addItemForPersistence(item);
        addItemForClientNotification(item, ManagedRemotingContext.Operation.create);
        // Both registrations must happen before persist(). persist() returns at once for
        // unregistered items and reads the operation from the notification mapping.
        persist(item);
    }

    public void updateItem(Object item)
    {
        addItemForPersistence(item);
        addItemForClientNotification(item, ManagedRemotingContext.Operation.update);
        persist(item);
    }

    /**
     * If a change object already exists, only its previous version is replaced. Otherwise a new
     * update change object is built from the given changes, so changes must not be null in that
     * case.
     */
    public void updateItem(Object item, Object previousItem, List<String> changes)
    {
        addItemForPersistence(item);
        addItemUpdateForClientNotification(item, changes);
        ChangeObject co = getChangeObject(item);
        if (co != null)
        {
            ((ChangeObjectImpl) co).setPreviousVersion(previousItem);
        }
        else
        {
            DataMessage msg = new DataMessage();
            msg.setOperation(DataMessage.UPDATE_OPERATION);
            ChangeObjectImpl newChange = new ChangeObjectImpl(msg);
            newChange.setPreviousVersion(previousItem);
            newChange.setChanges(changes.toArray());
            newChange.setNewVersion(item);
            addChangeObject(item, newChange);
        }

        persist(item);
    }

    public void deleteItem(Object item)
    {
        addItemForPersistence(item);
        addItemForClientNotification(item, ManagedRemotingContext.Operation.delete);
        persist(item);
    }

    public Collection<?> fill(Class managedEntityClass, List fillParameters)
    {
        // find the destination for the class and fill using paging if applicable.
        DataDestination dataDestination = getDataDestinationForClass(managedEntityClass, "fill");

        Collection results = null;
        PagingContext pagingContext = getPagingContext();

        // A page size of zero or less means a single unpaged fill.
        if (pagingContext != null && pagingContext.pageSize > 0)
        {
            results = dataDestination.getAssemblerObject().fill(fillParameters, PropertySpecifier.ALL, pagingContext.startIndex, pagingContext.pageSize);
        }
        else
        {
            results = dataDestination.getAssemblerObject().fill(fillParameters, PropertySpecifier.ALL);
        }

        return results;
    }

    /**
     * Convenience method to find an item using fillParameters or the equivalent of a no parameter fill used in DataService.
     *
     * @param managedEntityClass the class type of BaseEntity implementation to be found.
     * @return the item if the fill returned exactly one, otherwise null.
     */
    public Object findItem(Class managedEntityClass, List fillParameters)
    {
        Collection collection = fill(managedEntityClass, fillParameters);
        // Both zero results and more than one result give null.
        if (collection.size() == 1)
            return collection.iterator().next();

        return null;
    }

    /**
     * FillAssociation implementation. Returns a collection of filled associations
     * given an association and a parent entity.
     *
     * @param parentManagedEntityClass The parent class relative to the association used on the DataService call
     * @param parentIdentity           The identity of the parent object
     * @param propertyName             The collection propety
     * @return a collection of paged items defaulting to 10 per page as default size
     */
    public Collection<?> fillAssociation(Class parentManagedEntityClass, Map parentIdentity, String propertyName)
    {
        DataDestination dataDestination = getDataDestinationForClass(parentManagedEntityClass, "fillAssociation");
        // Without a paging context the call uses start -1 with 10 items per page. With a context,
        // both values are taken as they are, even a zero page size.
        int startIndex = -1;
        int pageSize = 10;
        PagingContext pagingContext = getPagingContext();
        if (pagingContext != null)
        {
            startIndex = pagingContext.startIndex;
            pageSize = pagingContext.pageSize;
        }
        return dataDestination.getAssemblerObject().getPagedCollectionProperty(parentIdentity, propertyName, startIndex, pageSize, PropertySpecifier.ALL);
    }

    /**
     * Save the entity to the underlying persistence destination.
     *
     * @param itemToPersist the item to persist
     */
    public void persist(Object itemToPersist)
    {
        // if this item is no longer managed by our store or we were asked to remove it for some other reason return immediately.
        if (!needsPersisting(itemToPersist))
            return;

        // destinationId may be null when the item class maps to no destination.
        // doesDestinationHavePersistence then receives null and the 14040 error is thrown.
        String destinationId = getDestinationForItem(itemToPersist);
        DataDestination destination = DataDestination.getDataDestination(destinationId); // sync the current destination.

        // do we have a valid destination to persist against and one that has a shot of doing so?
        if (!doesDestinationHavePersistence(destination))
        {
            DataServiceException ex = new DataServiceException();
            ex.setMessage(14040, new Object[]{destinationId});
            throw ex;
        }

        // check that we can run this on the current dtx current thread context state
        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
        if (dtx == null)
        {
            DataServiceException ex = new DataServiceException();
            ex.setMessage(14041, new Object[0]);
            throw ex;
        }

        // A peer sharing the back end has already written this item. Removing it here makes any
        // later persist() call for it return at once.
        if (dtx.isPushFromPeer() && destination.isBackendShared())
        {
            // the peer sharing the backend has already persisted the item.
            removeItemForPersistence(itemToPersist);
            return;
        }

        try
        {
            // Operations other than 0, 4 and 3 reach the assembler not at all, but the item is
            // still removed in the finally block.
            int operation = getOperationForItem(itemToPersist);
            if (operation == ManagedRemotingMessage.CREATE_OPERATION)
            {
                destination.getAssemblerObject().createItem(itemToPersist);
            }
            else if (operation == ManagedRemotingMessage.DELETE_OPERATION)
            {
                destination.getAssemblerObject().deleteItem(itemToPersist);
            }
            else if (operation == ManagedRemotingMessage.UPDATE_OPERATION)
            {
                ChangeObject co = getChangeObject(itemToPersist);
                // For persistence, the change object's previous version wins when it is non-null,
                // and the client copy is used otherwise.
                Object previousObj = (co != null && co.getPreviousVersion() != null) ? co.getPreviousVersion() : itemsComingInFromClient.get(itemToPersist);
                List<String> changedProperties = getChangedPropertyNames(itemToPersist, co);
                destination.getAssemblerObject().updateItem(itemToPersist, previousObj, changedProperties);
            }
        }
        finally
        {
            // The item leaves persistence consideration even when the assembler throws. Persisting
            // it again needs a new addItemForPersistence first.
            removeItemForPersistence(itemToPersist);
        }

    }

    /**
     * Notify all the listening clients of the changes to this value. The destination is
     * looked up from the item class. If there is no change object, the changed properties
     * are computed from the copy of the item that came in from the client.
     */
    public void notifyClients(Object updatedItem)
    {
        notifyClients(updatedItem, null);
    }

    /**
     * Notify all the listening clients of the changes to this value.
     */
    public void notifyClients(Object updatedItem, String destination)
    {
        if (updatedItem == null && destination == null)
        {
            throw new IllegalArgumentException();
        }

        // without an item only refresh the fills of the destination after a delete.
        if (updatedItem == null)
        {
            DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
            int operation = getOperation();
            // With no item, only a delete operation refreshes the destination's fills. Every other
            // operation returns without doing anything.
            if (operation == ManagedRemotingMessage.DELETE_OPERATION)
            {
                dtx.refreshFill(destination, null, null);
            }
            return;
        }

        // send a notification to the client only if the item is scheduled for it
        if (!needsClientNotification(updatedItem))
            return;

        if (destination == null)
        {
            // Without an explicit destination, the configured entity mapping is consulted first,
            // then the search over all destinations.
            destination = getDestinationForItem(updatedItem);
        }

        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();

        int operation = getOperationForItem(updatedItem);
        if (operation == ManagedRemotingMessage.CREATE_OPERATION)
        {
            dtx.createItem(destination, updatedItem);
            dtx.refreshFill(destination, null, null);
        }
        else if (operation == ManagedRemotingMessage.DELETE_OPERATION)
        {
            dtx.deleteItem(destination, updatedItem);
            dtx.refreshFill(destination, null, null);
        }
        else if (operation == ManagedRemotingMessage.UPDATE_OPERATION)
        {
            ChangeObject co = getChangeObject(updatedItem);

            //  The previous version comes from the change object or from the copy of the item that came in from the client.
            Object previousObj;
            if (co != null)
            {
                // Unlike persist(), a change object with no previous version gives a null previous
                // item here. The client copy is not used as a fallback.
                previousObj = co.getPreviousVersion();
            }
            else
            {
                previousObj = itemsComingInFromClient.get(updatedItem);
            }
            List<String> changedProperties = getChangedPropertyNames(updatedItem, co);
            // With no detected changes, no update is sent, but the item is still removed from
            // notification below.
            if (changedProperties.size() > 0)
            {
                dtx.updateItem(destination, updatedItem, previousObj, changedProperties.toArray(new String[changedProperties.size()]));
                DataDestination dataDestination = DataDestination.getDataDestination(destination);
                boolean hasChangeOtherThanAssociation = false;
                for (String changeProperty : changedProperties)
                {
                    AssociationSetting association = dataDestination.getAssociation(changeProperty);
                    if (association != null)
                    {
                        // issue a partial fill to refresh the association
                        String associationProperty = association.getProperty();
                        // Check if the size of collection changed, fill a new one
                        // and send it to the client.
                        Collection previousCollection = (Collection) DataService.getPropertyOnClientObject(previousObj, associationProperty);
                        Collection currentCollection = (Collection) DataService.getPropertyOnClientObject(updatedItem, associationProperty);
                        // If the collection has shrunk then notify the client with
                        // a new DataMessage containing a filled collection.
                        if (currentCollection.size() < previousCollection.size())
                        {
                            ItemIdentity updateItemId = ItemIdentity.getIdentityFor(updatedItem, dataDestination);
                            DataMessage dmsg = new DataMessage();
                            dmsg.setHeader("DSincludeSpec", associationProperty);
                            dmsg.setHeader("pageSize", -1);
                            dmsg.setBody(updateItemId);
                            dmsg.setDestination(destination);
                            dmsg.setOperation(DataMessage.FILL_ASSOCIATION_OPERATION);
                            Object newValue = ((DataService) dataDestination.getService()).sendMessageToAdapter(dmsg);
                            DataService.setPropertyOnClientObject(updatedItem, associationProperty, newValue);
                        }
                    }
                    else
                    {
                        // keep track if there are properties changed other than
                        // associations
                        hasChangeOtherThanAssociation = true;
                    }
                }

                // issue a refreshFill for change other than association
                if (hasChangeOtherThanAssociation)
                {
                    PropertySpecifier ps = new PropertySpecifier(dataDestination, changedProperties, false, true);
                    dtx.refreshFill(destination, null, ps);
                }
            }
        }

        // remove the updated item and its related state from client notification.
        removeItemFromClientNotification(updatedItem);
    }

    /// helper methods

    /**
     * Gets the data destination for the entity class.
     *
     * @return the destination; throws if none is found or it has no persistence.
     */
    private DataDestination getDataDestinationForClass(Class managedEntityClass, String operation)
    {
        // The destination comes from the class annotation, not from the per-context entity
        // mapping. The 14034 error reports the fill destination id set on this context.
        String destinationId = AnnotationConfigureUtil.getDestinationNameForEntityClass(managedEntityClass);
        DataDestination dataDestination = DataDestination.getDataDestination(destinationId); // sync with current destination

        if (dataDestination == null)
        {
            DataServiceException ex = new DataServiceException();
            ex.setMessage(14034, new Object[]{operation, fillDestinationId, managedEntityClass});
            throw ex;
        }

        if (!doesDestinationHavePersistence(dataDestination))
        {
            DataServiceException ex = new DataServiceException();
            ex.setMessage(14033, new Object[]{operation, destinationId, managedEntityClass});
            throw ex;
        }
        return dataDestination;
    }

    /**
     * Gets all the change objects.
     *
     * @return an unmodifiable collection of the change objects.
     */
    public Collection<ChangeObject> getChangeObjects()
    {
        // The wrapper is a live view over the map values, so it reflects later additions and
        // removals.
        return Collections.unmodifiableCollection(itemChangeObjects.values());
    }

    /**
     * Associates a change object with an instance.
     *
     * @param instance the instance to associat this change object with
     * @param co       the change object to register with the object in this thread context.
     */
    public void addChangeObject(Object instance, ChangeObject co)
    {
        itemChangeObjects.put(instance, co);
    }

    /**
     * Adds the list of update collection messages for an item, used to build the collection changes
     * of the item's properties.
     *
     * @param item                        The item with the collection properties.
     * @param updateCollectionMessageList The list of collections messages for which to get collection changes on the way in.
     */
    public void addUpdateCollectionMessageList(Object item, List<UpdateCollectionMessage> updateCollectionMessageList)
    {
        // A null list is ignored. A later non-null list replaces the earlier one for the same
        // item.
        if (updateCollectionMessageList != null)
            updateCollectionMessageListForItem.put(item, updateCollectionMessageList);
    }

    /**
     * Returns the changed property names relative to the item instance.
     *
     * @param obj The item to look for changed properties on.
     * @param co  (optional) auxillary change object to consider
     * @return a list of changed property names.
     */
    private List<String> getChangedPropertyNames(Object obj, ChangeObject co)
    {
        // With no client copy, the recorded property names are returned as they are, and the
        // caller receives the stored list itself. Otherwise the change object's names come first,
        // then every other non-identity property is compared against the copy.
        Object prevObj = itemsComingInFromClient.get(obj);
        if (prevObj == null)
        {
            List<String> changes = changedPropertyListForItem.get(obj);
            return changes != null ? changes : Collections.<String>emptyList();
        }
        // start with the properties of the change object, then compare all other properties
        List<String> changeProperties = new ArrayList<String>();
        List<String> propertyNames = getPropertyNames(obj);

        if (co != null) // explicitly changed
        {
            changeProperties.addAll(Arrays.asList(co.getChangedPropertyNames()));
        }

        for (String propName : propertyNames)
        {
            if (changeProperties.contains(propName)) //changed because user indicated it.
                continue;

            Object prevPropValue = DataService.getPropertyOnClientObject(prevObj, propName);
            Object propValue = DataService.getPropertyOnClientObject(obj, propName);
            boolean hasChanged = false;

            // comparing may fail, e.g. on a lazy instance we can't do anything with.
            try
            {
                if (propValue == null)
                {
                    // A property that is null now counts as changed only if it was non-null
                    // before.
                    hasChanged = (prevPropValue != null);  // value changed from non-null to null.
                }
                else if (isBasicType(propValue))
                {
                    // diff
                    hasChanged = !propValue.equals(prevPropValue);
                }
                else if (propValue instanceof Collection)
                {
                    Collection currentCollection = (Collection) propValue;
                    Collection previousCollection  = (Collection) prevPropValue;

                    // isEqualCollection ignores order but counts duplicates. For example, [a, b]
                    // against [b, a] is unchanged, while [a, a, b] against [a, b] is changed. A
                    // previous value that is not a Collection throws ClassCastException, which the
                    // catch below turns into "not tracked".
                    hasChanged = compareCollections(currentCollection, previousCollection);
                }
                else if (propValue.getClass().isArray())
                {
                    if (prevPropValue == null)
                    {
                        hasChanged = true;
                    }
                    else if (propValue.getClass().getComponentType().isPrimitive())
                    {
                        hasChanged = comparePrimitiveArrays(propValue, prevPropValue);
                    }
                    else
                    {
                        // A previous value that is not an Object array throws here and is caught
                        // below, so the property is not tracked.
                        List<Object> currentCollection = Arrays.asList((Object[]) propValue);
                        List<Object> previousCollection  = Arrays.asList((Object[]) prevPropValue);
                        hasChanged = compareCollections(currentCollection, previousCollection);
                    }
                }
                else
                {
                    // References to managed entities are compared by identity through their
                    // destination. Objects with no known destination fall back to equals().
                    String propDestination = getDestinationForItem(propValue);
                    if (propDestination != null)
                    {
                        DataDestination dataDestination = DataDestination.getDataDestination(propDestination);
                        if (dataDestination != null)
                        {
                            hasChanged = !dataDestination.equalItemIdentities(prevPropValue, propValue);
                        }
                        else
                        {
                            hasChanged = !propValue.equals(prevPropValue);
                        }
                    }
                    else
                    {
                        hasChanged = !propValue.equals(prevPropValue);
                    }
                }
            }
            catch (Exception e)
            {
                // don't track this property but allow other properties to be
                // tracked.
                String exceptionClassName = e.getClass().getName();
                // The exception class is matched by name substring, so any class whose name
                // contains this text is logged as a warning rather than an error.
                if (exceptionClassName.contains(LAZY_INITIALIZATION_EXCEPTION_CLASS))
                {
                    // log warning in case dev can do something about this, but the exception shouldn't prevent other properties from being tracked for changes
                    if (Log.isWarn())
                        Log.getLogger("Service.Data.General").warn("Lazy exception inspecting changes on property '" + propName + "', changes will not be tracked.");
                }
                else
                {
                    if (Log.isError())
                        Log.getLogger("Service.Data.General").error("Error inspecting changes on property '" + propName + "'. Exception: " + ExceptionUtil.toString(e));
                }
            }

            if (hasChanged)
            {
               changeProperties.add(propName);
            }
        }

        return changeProperties;
    }

    /**
     * @param current  the front end value
     * @param previous the previous value if there is one
     * @return true if the arrays changed, false otherwise
     */
    private boolean comparePrimitiveArrays(Object current,Object previous)
    {
        // The same array instance on both sides counts as unchanged before any element is
        // compared.
        if (current == previous)
        {
            return false;
        }
        Class componentClass = current.getClass().getComponentType();
        if (previous == null)
        {
            return true;
        }
        // Just incase the server is changing the type after changes come in from
        // the client.
        if (!previous.getClass().isArray())
        {
            return true;
        }
        // compare the type of the arrays
        if (!componentClass.equals(previous.getClass().getComponentType()))
        {
            // Arrays of different component types, for example int[] against long[], always count
            // as changed.
            return true;
        }
        // compare the elements of the array
        if (componentClass.equals(Byte.TYPE))
        {
            return !Arrays.equals((byte[]) current, (byte[]) previous);
        }
        if (componentClass.equals(Character.TYPE))
        {
            return !Arrays.equals((char[]) current, (char[]) previous);
        }
        if (componentClass.equals(Integer.TYPE))
        {
            return !Arrays.equals((int[]) current, (int[]) previous);
        }
        if (componentClass.equals(Short.TYPE))
        {
            return !Arrays.equals((short[]) current, (short[]) previous);
        }
        if (componentClass.equals(Long.TYPE))
        {
            return !Arrays.equals((long[]) current, (long[]) previous);
        }
        if (componentClass.equals(Double.TYPE))
        {
            return !Arrays.equals((double[]) current, (double[]) previous);
        }
        if (componentClass.equals(Float.TYPE))
        {
            return !Arrays.equals((float[]) current, (float[]) previous);
        }
        if (componentClass.equals(Boolean.TYPE))
        {
            return !Arrays.equals((boolean[]) current, (boolean[]) previous);
        }
        // not an array of primitive types.
        return false;
    }

    /**
     * Returns true when the collections differ. Two nulls count as equal, and null against a
     * non-null collection counts as changed.
     */
    private boolean compareCollections(Collection currentCollection, Collection previousCollection)
    {
        // first check if the current collection has been set to
        // null on the front end

        return (currentCollection == null && previousCollection != null) ||
                (currentCollection != null && previousCollection == null) ||
                (currentCollection != null && !CollectionUtils.isEqualCollection(currentCollection, previousCollection));

    }

    private boolean isBasicType(Object propValue)
    {
        // Enums fall here too, so they compare with equals(), which means by identity.
        return propValue.getClass().isPrimitive() || propValue instanceof String || propValue instanceof Boolean ||
               propValue instanceof Character || propValue instanceof Byte || propValue instanceof Short ||
               propValue instanceof Integer || propValue instanceof Long || propValue instanceof Float ||
               propValue instanceof Double ||
              propValue instanceof Enum;
    }

    /**
     * The names returned here drive both copying and comparison. A property left out is neither
     * copied nor checked for changes.
     */
    private List<String> getPropertyNames(Object obj)
    {
        List<String> propertyList = new ArrayList<String>();
        String destinationName = getDestinationForItem(obj);
        DataDestination destination = DataDestination.getDataDestination(destinationName);
        Map idMap = ItemIdentity.getIdentityFor(obj, destination);
        BeanProxy beanProxy = new BeanProxy(obj);
        List<String> propNames = beanProxy.getPropertyNames();

        for (String propName : propNames)
        {
            if (idMap.containsKey(propName))
                continue;

            propertyList.add(propName);

        }

        return propertyList;
    }

    private Object copyObject(Object src)
    {

        try
        {
            // Copying needs a no-argument constructor on the item class and on every collection
            // type it holds. Any failure is logged and yields null.
            Object copiedObj = src.getClass().newInstance();
            List<String> propertyNames = getPropertyNames(src);

            for (String propName : propertyNames)
            {
                Object propValue = DataService.getPropertyOnClientObject(src, propName);
                if (propValue instanceof Collection)
                {
                    // Only the collection container is new. Its elements are shared with the
                    // source, so an element changed in place still compares equal.
                    Collection newCollection = (Collection) propValue.getClass().newInstance();
                    newCollection.addAll((Collection) propValue);
                    propValue = newCollection;
                }
                else if (propValue != null && propValue.getClass().isArray())
                {
                    Class<?> fromClass = propValue.getClass();
                    Class<?> fromComponentType = fromClass.getComponentType();
                    int len = Array.getLength(propValue);
                    Object to = Array.newInstance(fromComponentType, len);
                    // This is a shallow copy: for object arrays the elements are shared with the
                    // source.
                    System.arraycopy(propValue, 0, to, 0, len);
                    propValue = to;
                }
                DataService.setPropertyOnClientObject(copiedObj, propName, propValue);
            }
            return copiedObj;
        }
        catch (Exception ie)
        {
            if (Log.isError())
            {
                String destinationName = getDestinationForItem(src);
                DataDestination destination = DataDestination.getDataDestination(destinationName);
                Log.getLogger("Service.Data.General").error("Error copying item: " + DataDestination.itemToString(src, destination, 0) + " exception: " + ExceptionUtil.toString(ie));
            }
        }
        // Reached only after a failed copy.
        return null;
    }

}
