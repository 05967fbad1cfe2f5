/*
 * Keeps, for one data destination, a cache of item instances and a registry of sequences: ordered
 * lists of item identities found by fill parameters, by an association's parent item and property,
 * or by a single item. Fill, get and page requests go through manageSequence or
 * getPageFromSequence into createSequence, which builds or merges a sequence and subscribes the
 * client, then into getSequencedMessage, which pages the identities and turns them back into
 * wrapped instances. Pushed changes go through syncAndPushSequenceChanges, which gathers
 * interested subscribers across leaf and super destinations and updates the cache. Locks are taken
 * as this, then sequences, with each sequence's identity lock acquired inside this.
 */
package flex.data;

import flex.data.adapters.JavaAdapter;
import flex.data.adapters.ManagedRemotingDataAdapter;
import flex.data.config.AssociationSetting;
import flex.data.config.DataNetworkSettings;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.management.ManageableComponent;
import flex.management.runtime.data.SequenceManagerControl;
import flex.messaging.MessageClient;
import flex.messaging.MessageClientListener;
import flex.messaging.MessageException;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.messaging.SubscriptionManager;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * SequenceManager manages a collection of sequences for a DataDestination
 * @exclude
 */
public class SequenceManager extends ManageableComponent implements MessageClientListener
{


    /**
     * Owning destination; its id, adapter, network settings, associations, sub-types and extends
     * chain steer every lookup, and its service resolves nested destinations by name.
     */
    private DataDestination destination;

    /**
     * Cache from item identity to Item; concurrent so it is read without a lock. putItem also
     * stores the same Item object in each extends destination's manager, and removeItem removes it
     * from all of them, so one entry can live in several of these maps.
     */
    private Map<ItemIdentity, Item> items = new ConcurrentHashMap<ItemIdentity, Item>();
    /**
     * Items waiting for a delayed reference check, keyed by identity with their insertion time;
     * checkForUnusedItemsInCache relies on insertion order being oldest first. All access
     * synchronizes on this map, and adding an identity to a sequence drops its pending entry.
     */
    private final LinkedHashMap<ItemIdentity, SMItemCacheCleaner.CleanEntry> itemsToClean = new LinkedHashMap<ItemIdentity, SMItemCacheCleaner.CleanEntry>();

    //allow for non-sequenced paged queries
    private PagingManager pagingManager;

    /**
     * List whose index is the sequence id: removed slots are set to null, trailing nulls are
     * trimmed and createSequence reuses the first null slot. Guarded by its own monitor.
     */
    private final List sequences = new ArrayList();
    /**
     * Reverse index from item identity to every sequence that holds it, guarded by its own
     * monitor. Values are BusyStateList instances: readers that iterate outside the lock raise the
     * busy count, and writers that find it non-zero replace the list with a copy instead of
     * editing it.
     */
    private final Map<ItemIdentity, List<Sequence>> itemIdToSequencesIndex = new HashMap<ItemIdentity, List<Sequence>>(64);
    /**
     * Fill sequences keyed by an ArrayKey of their fill parameters; concurrent so
     * getInterestedSubscribers and getMatchingSequences can iterate its values without holding
     * this.
     */
    private Map fillToSequenceIndex = new ConcurrentHashMap();
    /**
     * Association sequences keyed by AssociatedItemIndex (parent destination, parent identity and
     * property); a plain map, read and written under this.
     */
    private Map aiiToSequenceIndex = new HashMap();
    /**
     * Client id to the Set of sequences the client subscribes to, guarded by this; an entry is
     * dropped when its set becomes empty, together with the client's clientIdMap.
     */
    private Map subscriberToSequencesIndex = new HashMap();
    /**
     * Client id to a Map from destination id to that client's id on the nested or sub-type
     * destination, used to translate subscribers across associations.
     */
    private Map clientIdToClientIdMapIndex = new HashMap();
    /**
     * Count of sequences that have neither fill parameters nor an association index; kept only for
     * the statistics getters.
     */
    private int numSMOSequences = 0;

    /**
     * Management control, created once by setupControl; controlIsSetup keeps a second call from
     * registering another one.
     */
    private SequenceManagerControl controller;
    private boolean controlIsSetup;

    /**
     * SEQUENCE_POLL_HEADER carries the sequence id a page request refers to; SYNC_HEADER, when
     * present, makes fills, gets and page requests bypass sequences.
     */
    public static final String SEQUENCE_POLL_HEADER = "sequenceId";
    public static final String SEQUENCE_PROXY_HEADER = "sequenceProxy";
    public static final String SYNC_HEADER = "sync";

    public static final String TYPE = "SequenceManager";

    /**
     * Class-wide counter, guarded by classMutex, that gives each manager a distinct id such as
     * SequenceManager1, SequenceManager2.
     */
    private static final Object classMutex = new Object();
    private static int instanceCount = 0; // guarded by classMutex

    /**
     * Keys of the Map form of an association collection id: the parent destination name and the
     * property name; the parent identity sits under "id".
     */
    private static final String PARENT = "parent";
    private static final String PROP = "prop";
    private static final String INT_DS = "InternalDataService";

    /**
     * Marks a proxy slot whose nested sequence has not been created yet; real sequence ids are
     * list indexes, so they are zero or greater and never equal this.
     */
    private static final int UNDEFINED_PROXY_INDEX = -1;

    /**
     * The default delay before attempting to remove unreferenced items from the cache.
     */
    public static final long DEFAULT_CLEAN_CACHE_DELAY = 120;

    /**
     * Shared specifiers built in the constructor: one that includes every property, one with the
     * destination's default inclusion.
     */
    PropertySpecifier includeAllSpecifier;
    PropertySpecifier includeDefaultSpecifier;

    /**
     * @exclude
     */
    static class Item
    {
        /**
         * Cached instance, or null when the destination does not cache items; the Item is still
         * kept so proxies and the leaf destination are tracked.
         */
        Object instance;
        /**
         * Sequence ids of the nested association sequences, one slot per sequenced association,
         * indexed by AssociationSetting.getProxyIndex; null until proxies are assigned.
         */
        int[] proxies;
        /**
         * Most specific destination for the instance; its manager owns the Item and is the one
         * asked whether the item is still referenced.
         */
        DataDestination leafDestination;
        /**
         * Properties the cached instance was loaded with; getItemInstance refuses the cached copy
         * when a request needs properties this lacks.
         */
        PropertySpecifier propertySpecifier;

        Item(DataDestination destination, Object inst, PropertySpecifier ps)
        {
            // Resolving the leaf first files a sub-type instance under its own destination even
            // when the Item is built through a base destination's manager.
            leafDestination = destination.getItemDestination(inst);
            if (destination.getCacheItems())
            {
                instance = inst;
            }

            propertySpecifier = ps;
        }

        /**
         * Debug text showing instance, leaf destination id and proxy sequence ids, or "(no
         * proxies)" when none were assigned.
         */
        public String toString()
        {
            StringBuilder sb = new StringBuilder(30);

            sb.append("instance: ").append(instance).append(" dst: ").append(leafDestination.getId());

            if (proxies != null)
            {
                sb.append(" proxies [");

                for (int i = 0; i < proxies.length; i++)
                {
                    if (i != 0) sb.append(',');
                    sb.append(proxies[i]);
                }

                sb.append(']');
            }
            else
            {
                sb.append(" (no proxies)");
            }

            return sb.toString();
        }

        /**
         * Stores this Item in updateDst's manager and walks up its extends chain, not descending
         * into stopDst. Example: old leaf A, new leaf B extending A: B gets the entry and A is
         * skipped because it already holds it.
         */
        void updateItemsCache(ItemIdentity itemId, DataDestination updateDst, DataDestination stopDst)
        {
            updateDst.getSequenceManager().items.put(itemId, this);

            DataDestination dsts[];
            if ((dsts = updateDst.getExtendsDestinations()) != null)
            {
                for (DataDestination dst : dsts)
                {
                    if (dst != stopDst)
                    {
                        updateItemsCache(itemId, dst, stopDst);
                    }
                }
            }
        }

        /**
         * When an identity is now seen with a different leaf destination, the new leaf and its
         * supers up to the old leaf gain the entry before the field changes, so the old leaf
         * serves as the stop point.
         */
        void setLeafDestination(ItemIdentity itemId, DataDestination newLeaf)
        {
            if (newLeaf != leafDestination)
            {
                updateItemsCache(itemId, newLeaf, leafDestination);
                leafDestination = newLeaf;
            }
        }

        /**
         * Method for detecting whether the PropertySpecifier includes all properties included by the given 
         * property specifier.
         */
        boolean hasAllProperties(PropertySpecifier ps)
        {
            // getItemInstance uses a false result to bypass the cached copy.
            return propertySpecifier.hasAllProperties(ps);
        }
    }

    /**
     * Constructs a SequenceManager instance
     */
    public SequenceManager(DataDestination destination)
    {
        // Management stays disabled.
        this(false, destination);
    }

    /**
     * Constructs a SequenceManager instance. If enableManagement is true,
     * management is enabled.
     */
    public SequenceManager(boolean enableManagement, DataDestination destination)
    {
        super(enableManagement);

        this.destination = destination;
        // Both specifiers are bound to this destination.
        includeAllSpecifier = new PropertySpecifier(destination);
        includeAllSpecifier.setIncludeMode(PropertySpecifier.INCLUDE_ALL);
        includeDefaultSpecifier = new PropertySpecifier(destination);

        pagingManager = new PagingManager(this);

        // The id is assigned through super.setId because this class's own setId override ignores
        // every call; the counter increments under classMutex so two managers built concurrently
        // never share an id.
        synchronized (classMutex)
        {
            super.setId(TYPE + ++instanceCount);
        }
    }

    /**
     * Converts the raw identity map with this destination's identity rules; a null conversion
     * result returns null without a lookup.
     */
    public Item getItem(Map itemId)
    {
        ItemIdentity id = toItemIdentity(itemId);
        if (id == null) return null;

        return items.get(id);
    }

    // If we're in a transaction then we want to see the latest changes that have been made for 
    // our tx as well as latest changes committed by other tx's. 
    //
    private Item getItemWithCacheOverlay(Map itemId, Map cacheOverlay)
    {
        // Gives a transaction's pending instance priority over the shared cache. The overlay is
        // keyed first by destination object, then by the raw identity Map; any missing level falls
        // back to getItem.
        if (cacheOverlay == null)
        {
            return getItem(itemId);
        }

        Map destinationSpecificCache = (Map) cacheOverlay.get(destination);
        if (destinationSpecificCache == null)
        {
            return getItem(itemId);
        }

        // The returned Item is built fresh and never stored, so reading or setting its proxies
        // does not touch the shared cache.
        DataServiceTransaction.InstanceMapValue itemValue = (DataServiceTransaction.InstanceMapValue) destinationSpecificCache.get(itemId);
        if (itemValue == null)
        {
            return getItem(itemId);
        }

        // Don't do identity mgmt here...client's transient tag will not like it
        return new Item(destination, itemValue.instance, itemValue.specifier); // returned item can be used to read or possibly add proxies
    }

    // Clean out items that are not referenced.
    public void checkForUnusedItemsInCache(long purgeTime)
    {
        // Runs on a timer: checks entries older than purgeTime and drops from the cache those that
        // no root sequence still reaches. The pending list is cloned under its lock so other
        // threads can keep adding entries while the slow reference checks run.
        Iterator itemsIterator;
        int checked = 0, removed = 0, startSize;
        long currentTime;
        synchronized (itemsToClean)
        {
            // clone it so this can be accessed while this loop executes.
            itemsIterator = ((LinkedHashMap) itemsToClean.clone()).values().iterator();
            startSize = itemsToClean.size();
        }

        // One clock reading for the whole pass, so all entries are aged against the same instant.
        currentTime = System.currentTimeMillis();
        //loop through looking at the id referenced from this object
        while (itemsIterator.hasNext())
        {
            // Entries are in insertion order, so the first one younger than purgeTime ends the
            // pass. Example: purgeTime 5000 and entries aged 9000, 6000 and 3000 ms: the first two
            // are checked, the loop stops at the third.
            SMItemCacheCleaner.CleanEntry cleanEntry = (SMItemCacheCleaner.CleanEntry) itemsIterator.next();

            //check if it exceeds purge time
            if (currentTime - cleanEntry.entryTime < purgeTime)
                break;

            //check it out from the list.
            synchronized (itemsToClean)
            {
                // Taken off the pending list before the check, whatever its outcome; a referenced
                // item is queued again only if putItem is later called with addToUnreferencedSet.
                itemsToClean.remove(cleanEntry.id);
            }
            checked++;

            // A fresh visited map per item keeps cycle detection from one check from hiding
            // references in the next.
            if (!isItemReferenced(cleanEntry.id, new HashMap()))
            {
                removed++;
                removeItem(cleanEntry.id);
                if (Log.isDebug())
                {
                    Log.getLogger("ServiceDetail.Data.General").debug("Removing item " + cleanEntry.id + " from Sequence Manager Cache of destination " + destination.getId());
                }
            }
            else
            {
                if (Log.isDebug())
                {
                    Log.getLogger("ServiceDetail.Data.General").debug("Item " + cleanEntry.id + " has a valid reference " + destination.getId());
                }
            }
        }
        if (checked > 0)
        {
            if (Log.isDebug())
            {
                // remaining is entries present at the start minus those checked; entries added
                // during the pass are not counted.
                Log.getLogger("ServiceDetail.Data.General").debug("Sequence Manager cache - checked: " + checked + " removed: " +
                                                                     removed + " remaining: " + (startSize - checked));
            }
        }
    }

    /**
     * Caches the Item here and, with addToUnreferencedSet, schedules a delayed reference check for
     * it. It then repeats the put in every extends destination's manager with the flag off, so
     * only the manager called first holds the pending clean entry.
     */
    public void putItem(ItemIdentity itemId, Item item, boolean addToUnreferencedSet)
    {
        if (Log.isDebug())
        {
            if (item.instance != null)
            {
                Log.getLogger("ServiceDetail.Data.General").debug("Caching item: " + destination.getId() + ":" + destination.itemToIdString(item.instance));
            }
            else
            {
                Log.getLogger("ServiceDetail.Data.General").debug("Cache disabled: " + destination.getId() + ":" + itemId);
            }
        }

        // Replaces any earlier Item for this identity.
        items.put(itemId, item);

        if (addToUnreferencedSet)
        {
            SMItemCacheCleaner.CleanEntry cleanEntry = new SMItemCacheCleaner.CleanEntry(System.currentTimeMillis(), itemId);

            // since the timer thread which runs checkForUnusedItemsInCache removes items from itemsToClean 
            // put also needs to be synchronized.
            synchronized (itemsToClean)
            {
                itemsToClean.put(itemId, cleanEntry);
            }
        }

        DataDestination[] superDests = destination.getExtendsDestinations();
        if (superDests != null)
        {
            for (DataDestination superDest : superDests)
            {
                superDest.getSequenceManager().putItem(itemId, item, false);
            }
        }
    }


    /**
     * Returns a map of the identity property name/values from the passed in
     * object
     */
    public Map getIdentityForInstance(Object o)
    {
        // Reads the identity property values from the object according to this destination's
        // metadata.
        return ItemIdentity.getIdentityFor(o, destination);
    }

    /**
     * Combines identity extraction with conversion into the ItemIdentity key used by every index
     * here.
     */
    final ItemIdentity getItemIdentityForInstance(Object o)
    {
        return toItemIdentity(getIdentityForInstance(o));
    }

    /**
     * Set the identity name/values in the passed in object.
     */
    public void setIdentityForInstance(Object o, Map identity)
    {
        // Writes every configured identity property; a property missing from the map is written as
        // null.
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();

        for (Object idPropName1 : idPropNames)
        {
            String idPropName = (String) idPropName1;
            DataService.setPropertyOnClientObject(o, idPropName, identity.get(idPropName));
        }
    }

    /**
     * Returns null for ids outside the list and for removed slots, which hold null.
     */
    public Sequence getSequence(int sequenceId)
    {
        synchronized (sequences)
        {
            if (sequenceId < 0 || sequenceId >= sequences.size())
            {
                return null;
            }
            return (Sequence) sequences.get(sequenceId);
        }
    }

    /**
     * Resolves a destination by name within the same service; the cast expects a DataDestination.
     */
    private DataDestination getDestination(String name)
    {
        Service service = destination.getService();
        return (DataDestination) service.getDestination(name);
    }


    /**
     * Public entry by sequence id: -1 means the request used no sequence and is ignored, and
     * out-of-range ids are logged rather than thrown.
     */
    public void addSubscriberToSequence(int sequenceId, Object clientId, Object endpoint, boolean paged)
    {
        if (sequenceId == -1)
        {
            return;
        }

        Sequence sequence;
        synchronized (sequences)
        {
            if (sequenceId >= sequences.size() || sequenceId < 0)
            {
                Log.getLogger("Service.Data.General")
                        .error("Attempt to subscribe to out of range sequence: " + sequenceId + " clientId: " + clientId);
                return;
            }

            sequence = (Sequence) sequences.get(sequenceId);
        }// end synchronized
        // The slot can be null when the sequence was removed after the client learned its id.
        if (sequence != null)
        {
            // Subscriptions made this way carry no throttling frequency (0).
            addSubscriberToSequence(sequence, clientId, endpoint, paged, 0);
        }
        else
        {
            Log.getLogger("Service.Data.General")
                    .error("Attempt to subscribe to null sequence: " + sequenceId + " clientId: " + clientId);
        }
    }

    /**
     * Adds the client to the sequence's set of subscribers.
     */
    private void addSubscriberToSequence(Sequence s, Object clientId, Object endpoint, boolean paged, int maxFrequency)
    {
        // The index changes only when addSubscriber returns true. A client's first sequence also
        // registers it with the endpoint, which in turn registers it on nested destinations.
        synchronized (this)
        {
            if (s.addSubscriber(clientId, paged))
            {
                Set sequencesForSubscriber = (Set) subscriberToSequencesIndex.get(clientId);
                if (sequencesForSubscriber == null) // First sequence for this subscriber
                {
                    if (endpoint != null)
                    {
                        subscribeToEndpoint(clientId, endpoint, null, null, maxFrequency);
                    }
                    sequencesForSubscriber = new HashSet();
                    subscriberToSequencesIndex.put(clientId, sequencesForSubscriber);
                }
                sequencesForSubscriber.add(s);
            }
        }
    }

    /**
     * Public entry by id; a missing sequence is a warning and returns false.
     */
    public boolean removeSubscriberFromSequence(int sequenceId, Object clientId)
    {
        Sequence s = getSequence(sequenceId);
        if (s == null)
        {
            Log.getLogger("Service.Data.General")
                    .warn("Warning - attempt to remove client: " + clientId + " from sequence: " + sequenceId + " which does not exist");
            return false;
        }

        return removeSubscriberFromSequence(s, clientId);
    }

    /**
     * Removes the client from the sequence and removes the sequence once it has no subscribers left.
     * 
     * @noinspection SuspiciousMethodCalls
     */
    private boolean removeSubscriberFromSequence(Sequence s, Object clientId)
    {
        // Two phases: under this monitor the subscriber is removed and, when it was the last, the
        // sequence is unlinked from every index and its write lock taken; after leaving the
        // monitor its identities are removed, which can cascade into other managers. Returns true
        // only when the sequence itself was removed.
        boolean sequenceRemoved = false;
        synchronized (this)
        {
            if (s.removeSubscriber(clientId))
            {
                Set sequencesForSubscriber = (Set) subscriberToSequencesIndex.get(clientId);
                if (sequencesForSubscriber != null && sequencesForSubscriber.remove(s))
                {
                    // The client's last sequence: its index entry and clientIdMap go away too.
                    if (sequencesForSubscriber.size() == 0)
                    {
                        // Remove from secondary index when the sequences it
                        // is subscribed to goes to 0
                        subscriberToSequencesIndex.remove(clientId);
                        disassociateClientIdFromClientIdMap(clientId);
                    }

                    // The sequence is torn down only when no subscribers are left.
                    if (s.getNumSubscribers() == 0)
                    {
                        sequenceRemoved = unsafeRemoveReferencesToSequence(s, s.getSequenceId());
                        if (sequenceRemoved)
                        {
                            // The write lock is taken before the monitor is released, so readers
                            // of the sequence wait until its identities are all removed.
                            s.acquireWriteLockForItemIdentities();
                        }
                    }
                }
                else if (Log.isDebug())
                {
                    Log.getLogger("Service.Data.General")
                            .debug("attempt to unsubscribe client not found in subscribers index: " + clientId + " from sequence: " + s.getSequenceId());
                }
            }
        }
        try
        {
            if (sequenceRemoved)
            {
                unsafeRemoveItemIdentitiesFromSequence(s);
            }
        }
        finally
        {
            if (sequenceRemoved)
            {
                s.releaseWriteLockForItemIdentities();
            }
        }
        return sequenceRemoved;
    }

    /**
     * Unsubscribes the client from all sequences. also removes all sequences &
     * associated cached instances from SequenceManager.
     */
    public void unsubscribeClient(Object clientId)
    {
        // Drops every subscription of a client at once, as on MessageClient destruction. Holds
        // this and then sequences for the whole loop; the nested getSequence and removeSequence
        // calls re-enter both monitors.
        synchronized (this)
        {
            Set sequencesForSubscriber = (Set) subscriberToSequencesIndex.get(clientId);
            if (sequencesForSubscriber == null)
                return;
            // Unlink the sequence from the client, then remove the index.
            subscriberToSequencesIndex.remove(clientId);
            synchronized (sequences)
            {
                // Could use removeSubscriberFromSequence here, but we do the
                // work inline to avoid multiple iterations of the same
                // 'subscribersForSequence' set.
                for (Iterator itr = sequencesForSubscriber.iterator(); itr.hasNext();)
                {
                    Sequence s = (Sequence) itr.next();
                    // Removes the client from the sequence's subscriber entries in a single call.
                    s.removeAllSubscriberReferences(clientId);
                    if (s.getNumSubscribers() == 0)
                    {
                        // The identity comparison guards against a slot that now holds a newer
                        // sequence reusing the same id.
                        if (getSequence(s.getSequenceId()) == s) // the sequence may already have been removed
                        {
                            removeSequence(s);
                        }
                    }
                }
            } // end synchronized (sequences)

            disassociateClientIdFromClientIdMap(clientId);
        }
    }

    /**
     * Handles a client releasing a collection. A DSrange header "start:num" unsubscribes only that
     * page range, for example "40:20" releases positions 40 to 59; without it the whole
     * subscription is removed.
     */
    public void unsubscribeClientFromSequence(DataMessage dmsg, int sequenceId, Object collectionId, boolean releaseItem)
    {
        Sequence seq = getSequence(sequenceId);
        if (seq == null)
        {
            Log.getLogger("Service.Data.General").warn("Warning - attempt to unsubscribe client "
                                                                 + dmsg.getClientId() + " from collectionId: " + collectionId
                                                                 + " for sequence: " + sequenceId + " where sequence is missing.");
            return;
        }
        String range;
        if ((range = (String) dmsg.getHeader("DSrange")) != null)
        {
            // paged pull message
            try
            {
                int colonIx = range.indexOf(':');
                int start = Integer.parseInt(range.substring(0, colonIx));
                int num = Integer.parseInt(range.substring(colonIx + 1));
                synchronized (this)
                {
                    // Range changes are made under this, like every other subscriber change.
                    seq.removeSubscribedRange(dmsg.getClientId(), start, num);
                }
            }
            catch (NumberFormatException exc)
            {
                Log.getLogger("Service.Data.General").error("Invalid range specification: " + range);
            }

        }
        else
        {
            // Normal push message
            removeSubscriberFromSequence(seq, dmsg.getClientId());
        }
    }

    /**
     * Set the id for this component.
     * 
     * @param id The id for this component.
     */
    @Override
    public void setId(String id)
    {
        // Disable explicit renaming.
    }


    /**
     * Removes the sequence under the id it currently reports.
     */
    private void removeSequence(Sequence seq)
    {
        removeSequence(seq, seq.getSequenceId());
    }

    /**
     * Same two-phase removal as removeSubscriberFromSequence, used when the sequence must go
     * regardless of subscribers; a false result from unlinking (already removed or slot reused)
     * skips the identity removal.
     */
    private void removeSequence(Sequence seq, int sequenceId)
    {
        boolean sequenceRemoved;
        synchronized (this)
        {
            sequenceRemoved = unsafeRemoveReferencesToSequence(seq, sequenceId);
            if (sequenceRemoved)
            {
                seq.acquireWriteLockForItemIdentities();
            }
        }

        try
        {
            if (sequenceRemoved)
            {
                unsafeRemoveItemIdentitiesFromSequence(seq);
            }
        }
        finally
        {
            if (sequenceRemoved)
            {
                seq.releaseWriteLockForItemIdentities();
            }
        }
    }


    /**
     * Removes the sequence from the sequence list and all indexes. Returns false if
     * the recorded sequence for the id is missing or differs.
     */
    private boolean unsafeRemoveReferencesToSequence(Sequence seq, int sequenceId)
    {
        // Holds the sequences monitor so the slot check and clearing are atomic with respect to
        // createSequence's slot allocation.
        synchronized (sequences)
        {
            Sequence recordedSeq = getSequence(sequenceId);
            // A null seq means remove whatever is recorded under sequenceId.
            if (seq == null)
            {
                seq = recordedSeq;
            }

            // A second removal, or an id whose slot now holds a newer sequence, is logged and
            // ignored.
            if (recordedSeq == null || recordedSeq != seq)
            {
                // Do nothing, double remove has been accounted for
                Log.getLogger("Service.Data.General").error("Missing sequence in removeSequence call: " + sequenceId);
                return false;
            }

            // Example: [s0, null, s2] removing s2 gives [s0, null, null], which the loop trims to
            // [s0]; removing s0 instead leaves [null, null, s2], so s2 keeps id 2.
            sequences.set(sequenceId, null);
            // Collapse trailing null entries
            for (int i = sequences.size() - 1; i >= 0 && sequences.get(i) == null; i--)
            {
                sequences.remove(i);
            }
        }

        // Which index is cleaned follows the sequence's kind: fill parameters, association index,
        // or neither.
        if (seq.getFillParameters() != null)
        {
            ArrayKey fillKey = new ArrayKey(seq.getFillParameters());
            fillToSequenceIndex.remove(fillKey);
        }
        else if (seq.getAssociatedItemIndex() != null)
        {
            if (aiiToSequenceIndex.remove(seq.getAssociatedItemIndex()) == null)
            {
                if (Log.isError())
                {
                    Log.getLogger("Service.Data.General").error("Unable to find sequence in association index to remove: "
                                                                          + seq.getAssociatedItemIndex() + " for destination: "
                                                                          + destination.getId());
                }
            }
        }
        else // its a SMO sequence
        {
            numSMOSequences--;
        }
        synchronized (this)
        {
            // Strips remaining subscribers so the sequence holds no clients; a subscriber whose
            // index set is missing or already empty also loses its index entry and clientIdMap.
            if (seq.getNumSubscribers() > 0)
            {
                for (Iterator it = seq.getSubscriberIds().iterator(); it.hasNext();)
                {
                    Object clientId = it.next();
                    Set sequencesForSubscriber = (Set) subscriberToSequencesIndex.get(clientId);
                    if (sequencesForSubscriber == null || sequencesForSubscriber.size() == 0)
                    {
                        disassociateClientIdFromClientIdMap(clientId);
                        subscriberToSequencesIndex.remove(clientId);
                    }
                    it.remove();
                }
            }
        }
        return true;
    }

    /**
     * Removes all the item identities from a sequence that is being removed.
     * The caller is expected to hold the write lock on the sequence's item identities.
     */
    private void unsafeRemoveItemIdentitiesFromSequence(Sequence seq)
    {
        // Removes from the end so earlier positions do not shift, until the live list is empty.
        // Each removal passes removeNestedSequences true, so items no longer referenced elsewhere
        // are uncached and their own child sequences removed.
        List itemIds = seq.getInternalItemIdentities();
        while (itemIds.size() > 0)
        {
            int idx = itemIds.size() - 1;
            ItemIdentity itemIdentity = (ItemIdentity) itemIds.get(idx);
            if (itemIdentity != null)
            {
                removeItemIdentityFromSequence(seq, idx, itemIdentity, null, null, true);
            }
            else
            {
                // Avoid infinite loop by removing any null item identities
                seq.removeItemIdentityAt(idx);
            }
        }
    }

    public AcknowledgeMessage manageSequence(DataMessage incomingMessage, Collection outgoingResult)
    {
        return manageSequence(incomingMessage, outgoingResult, null);
    }

    /**
     * Picks the page size: the pageSize header if at least 1, else the destination's configured
     * size if at least 1, else 20. Example: header 0 and configured 0 give 20.
     */
    int getMessagePageSize(DataMessage message)
    {
        int pageSize = -1;

        if (message.getHeader("pageSize") != null)
        {
            pageSize = (Integer) message.getHeader("pageSize");
        }
        if (pageSize < 1)
        {
            DataNetworkSettings dataNetworkSettings = (DataNetworkSettings) destination.getNetworkSettings();
            pageSize = dataNetworkSettings.getPageSize();
        }
        if (pageSize < 1)
        {
            pageSize = 20;
        }

        return (pageSize);
    }


    /**
     * Builds the acknowledgement for a client operation after the adapter ran. Fill,
     * synchronize-fill, fill-ids, get and find-item create or look up a sequence and page it back;
     * with the sync header they bypass sequences. For any other operation outgoingResult is a list
     * of processed change messages that are pushed to interested subscribers and returned as the
     * ack body.
     */
    public AcknowledgeMessage manageSequence(DataMessage incomingMessage, Collection outgoingResult, DataServiceTransaction dtx)
    {
        AcknowledgeMessage ack;

        // Specifier from the request; it limits which properties are wrapped, cached and followed
        // into associations.
        PropertySpecifier ps = destination.getIncomingPropertySpecifier(incomingMessage);

        // outgoingResult is either a list of datamessages, dataservice exceptions, serialized objects
        if (incomingMessage.getOperation() == DataMessage.FILL_OPERATION)
        {
            if (incomingMessage.getHeader(SYNC_HEADER) != null)
            {
                // Session Sync - per subscriber
                // Do NOT subscribe the clientId to the sequence,
                ack = getNoSyncSequencedMessage(incomingMessage, outgoingResult);
            }
            else
            {
                // The existing sequence is consulted only to learn whether it was page-filled;
                // createSequence does its own lookup.
                Object[] fillParams = getFillParameters(incomingMessage);
                ArrayKey fillKey = new ArrayKey(fillParams);
                Sequence sequence = (Sequence) fillToSequenceIndex.get(fillKey);

                //handle paging
                PagedFillInfo pagedFillInfo = null;
                // A page-filled sequence gets a PagedFillInfo starting at 0, so createSequence
                // merges the new results as the first page and flags conflicts instead of
                // rebuilding the whole list.
                if (sequence != null && sequence.isPageFilled())
                {
                    pagedFillInfo = new PagedFillInfo();
                    pagedFillInfo.setStartIndex(0);
                }

                // Subscribes the requesting client; paged subscription follows the destination's
                // paging setting, and the destClientIds header is recorded for nested
                // subscriptions.
                sequence = createSequence(outgoingResult, getFillParameters(incomingMessage), null, dtx
                        , incomingMessage.getClientId(), (Map) incomingMessage.getHeader("destClientIds")
                        , incomingMessage.getHeader("DSEndpoint"), new TreeMap()
                        , false, true, ps
                        , ((DataNetworkSettings) destination.getNetworkSettings()).isPagingEnabled(), false
                        , pagedFillInfo, getMaxFrequency(incomingMessage));

                //check for a pageconflict in our fill and do a bit of refreshing
                if (pagedFillInfo != null && pagedFillInfo.isPageconflict())
                {
                    // The conflicting sequence is refreshed inside the thread's current
                    // transaction, which replaces the dtx passed in.
                    dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
                    dtx.refreshPageFilledSequence(destination, sequence, incomingMessage.getClientId(), ps, true);
                }

                // Marks the sequence page-filled for later page requests, unless managed remoting
                // is doing a fill without paging.
                if (incomingMessage.getHeader("pageFill") != null)
                {
                    sequence.setPageFilled(true);
                    int pageSize = getMessagePageSize(incomingMessage);
                    if (pageSize > 0)
                    {
                        sequence.setPageFillPageSize(pageSize);
                    }
                    // Adjust sequence to reflect that this is NOT page filled
                    // when managed remoting is in use
                    if (ManagedRemotingDataAdapter.isManagedRemotingFillWithoutPagingMessage(incomingMessage))
                    {
                        sequence.setPageFilled(false);
                    }
                }
                ack = getSequencedMessage(incomingMessage, sequence, outgoingResult, ps);
            }
        }
        else if (incomingMessage.getOperation() == DataMessage.SYNCHRONIZE_FILL_OPERATION)
        {
            // create a blank (empty) sequence. If message params are used for a filter,
            // this MAY need to be changed
            Sequence sequence = createSequence(outgoingResult, null, null, null,
                                               incomingMessage.getClientId(), (Map) incomingMessage.getHeader("destClientIds"),
                                               incomingMessage.getHeader("DSEndpoint"), new TreeMap(),
                                               false, true, ps, false, false, null, getMaxFrequency(incomingMessage));
            // No fill parameters and no association: with results, createSequence reuses the
            // single-item sequence of the first result's identity; with none it creates an
            // unindexed sequence.
            ack = getSequencedMessage(incomingMessage, sequence, outgoingResult, ps);
        }
        else if (incomingMessage.getOperation() == DataMessage.FILLIDS_OPERATION)
        {
            if (incomingMessage.getHeader(SYNC_HEADER) != null)
            {
                // Session Sync - per subscriber
                // Do NOT subscribe the clientId to the sequence,
                ack = getNoSyncSequencedMessage(incomingMessage, outgoingResult);
            }
            else
            {
                // Fill-ids looks up the existing sequence from the body; the reply carries
                // identities, not instances.
                Sequence sequence = getSequence(incomingMessage, incomingMessage.getBody());
                ack = getSequencedMessage(incomingMessage, sequence, null, includeDefaultSpecifier);
            }
        }
        else if (incomingMessage.getOperation() == DataMessage.GET_OPERATION ||
                 incomingMessage.getOperation() == DataMessage.FIND_ITEM_OPERATION)
        {
            if (incomingMessage.getHeader(SYNC_HEADER) != null)
            {
                // Session Sync - per subscriber
                ack = getNoSyncSequencedMessage(incomingMessage, outgoingResult);
            }
            else
            {
                // Get and find-item results share the single-item sequence for their identity, so
                // repeated gets of one item reuse one sequence.
                Sequence sequence = createSequence(outgoingResult, null, null, null,
                                                   incomingMessage.getClientId(), (Map) incomingMessage.getHeader("destClientIds"),
                                                   incomingMessage.getHeader("DSEndpoint"), new TreeMap(),
                                                   false, true, ps, false, false, null, getMaxFrequency(incomingMessage));
                ack = getSequencedMessage(incomingMessage, sequence, outgoingResult, ps);
            }
        }
        else
        // message already post processed, transform results into an ACK here
        {
            // Messages here were already processed by the service; this branch only reconciles
            // sequences and notifies subscribers.
            List messagesToPush = (List) outgoingResult;

            // Update-collection messages go first so cached fill sequences reflect them before any
            // item push computes subscribers.
            processUpdateCollectionMessages(dtx, messagesToPush);

            for (Object aMessagesToPush : messagesToPush)
            {
                Message m = (Message) aMessagesToPush;
                if (m instanceof SequencedMessage)
                {
                    // A sequenced wrapper is unwrapped and its inner data message processed again.
                    m = ((SequencedMessage) m).getDataMessage(); // Need to re-process these
                }

                if (m instanceof DataMessage)
                {
                    DataMessage dataMessage = (DataMessage) m;
                    int origOp = dataMessage.getOperation();
                    // syncAndPushSequenceChanges acts on create, update, delete and
                    // update-collection only, so a create-and-sequence message is presented as a
                    // create and restored in the finally block even if the push throws.
                    if (origOp == DataMessage.CREATE_AND_SEQUENCE_OPERATION)
                    {
                        dataMessage.setOperation(DataMessage.CREATE_OPERATION);
                    }
                    try
                    {
                        syncAndPushSequenceChanges(dataMessage, dtx);
                    }
                    finally
                    {
                        if (origOp != dataMessage.getOperation())
                        {
                            dataMessage.setOperation(origOp);
                        }
                    }
                }
            }
            // Return an acknowledgement whose body is the post processing list.
            ack = new AcknowledgeMessage();

            // The body is the processed list as an array, in its original order.
            ack.setBody(outgoingResult.toArray());
        }
        return ack;
    }

    /**
     * DSMaxFrequency header as an int, or 0 when absent.
     */
    private int getMaxFrequency(DataMessage incomingMessage)
    {
        Object maxFrequencyHeader = incomingMessage.getHeader("DSMaxFrequency");
        if (maxFrequencyHeader != null)
        {
            return ((Integer) maxFrequencyHeader).intValue();
        }
        return 0;
    }

    /**
     * Fixes the ids in update collection messages and applies them to the cached sequences
     * of fills that do not need an auto refresh.
     */
    void processUpdateCollectionMessages(DataServiceTransaction dtx, List messagesToPush)
    {
        // Indexed loop over the caller's list; each update-collection message first has its ids
        // rewritten from the transaction's processed batches.
        for (int i = 0; i < messagesToPush.size(); i++)
        {
            Message m = (Message) messagesToPush.get(i);
            if (m instanceof UpdateCollectionMessage)
            {
                UpdateCollectionMessage ucmsg = (UpdateCollectionMessage) m;
                ((DataService) destination.getService()).fixIdsInUpdateCollection(ucmsg, dtx.getProcessedBatches());
                ServiceAdapter adapter = destination.getAdapter();
                if (adapter instanceof JavaAdapter)
                {
                    // Only for Java adapters that report no auto refresh for this collection is
                    // the change applied directly to the cached sequence.
                    if (!((JavaAdapter) adapter).fillNeedsAutoRefresh(ucmsg.getCollectionId()))
                    {

                        // The collection id decides the lookup: an array finds a fill sequence, a
                        // Map an association sequence.
                        Sequence seq = getSequence(null, ucmsg.getCollectionId());
                        if (seq != null)
                        {
                            dtx.applyUpdateCollectionMessage(destination, seq, ucmsg);
                        }
                    }
                }
            }
        }
    }

    /**
     * This method is for push support.
     *
     * @param inMessage {@link flex.data.messages.DataMessage}
     * @return {@link flex.data.messages.SequencedMessage}
     */
    public SequencedMessage getPageFromSequence(DataMessage inMessage)
    {

        // Serves a page request or poll for a sequence. Without a sequenceId header a sequence is
        // built from the collection id in the body and the client subscribed; with one the
        // existing sequence is used. If no sequence results, page-items requests are answered item
        // by item and anything else falls back to a reply without a sequence.
        int sequenceId = -1;
        Integer sequenceHeader = (Integer) inMessage.getHeader(SEQUENCE_POLL_HEADER);
        PropertySpecifier ps = destination.getIncomingPropertySpecifier(inMessage);

        if (sequenceHeader != null)
        {
            sequenceId = (int) sequenceHeader;
        }

        // sync is true when the sync header is absent; only then may a new sequence be created
        // here.
        boolean sync = (inMessage.getHeader(SYNC_HEADER) == null);

        Sequence sequence = null;
        Collection outgoingResult = null;

        if (sequenceId == -1 && sync)
        {
            // create a blank (empty) sequence. If message params are used for a filter, this MAY need to be changed

            outgoingResult = getItemsFromCollectionId(inMessage, null);
            // An array body is a fill; anything else is treated as an association collection id
            // Map.
            Object collectionId = inMessage.getBody();
            Object[] fillParameters;
            AssociatedItemIndex aii;
            if (collectionId instanceof Object[])
            {
                fillParameters = getFillParameters(inMessage);
                aii = null;
            }
            else
            {
                fillParameters = null;
                aii = getAssociatedItemIndex(inMessage);
            }

            PagedFillInfo pagedFillInfo = null;
            if (inMessage.getHeader("pageFill") != null)
            {
                pagedFillInfo = new PagedFillInfo();

                int pageSize = getMessagePageSize(inMessage);
                Integer pageIndex = (Integer) inMessage.getHeader("pageIndex");

                if (pageIndex != null && pageSize > 0)
                {
                    // The page's first position is pageIndex times pageSize; example pageIndex 2
                    // and pageSize 20 give 40, and createSequence pads a new sequence with 40
                    // empty slots first.
                    pagedFillInfo.setStartIndex(pageIndex * pageSize);
                }
            }

            // Uses the default specifier and paged subscription, so the client is subscribed to
            // the range it receives.
            sequence = createSequence(outgoingResult, fillParameters, aii, null,
                                      inMessage.getClientId(), (Map) inMessage.getHeader("destClientIds"),
                                      inMessage.getHeader("DSEndpoint"), new TreeMap(),
                                      false, true, includeDefaultSpecifier, true, false, pagedFillInfo);

            // A sequence not yet page-filled is marked so, with this request's page size.
            if (sequence != null && !sequence.isPageFilled() &&
                inMessage.getHeader("pageFill") != null)
            {
                sequence.setPageFilled(true);
                int pageSize = getMessagePageSize(inMessage);
                if (pageSize > 0)
                {
                    sequence.setPageFillPageSize(pageSize);
                }

            }
        }
        else if (sequenceId != -1)
        {
            // A sequence id the server no longer holds is reported to the client with the code
            // InvalidSequenceId.
            sequence = getSequence(sequenceId);
            if (sequence == null)
            {
                // The sequence is referenced by the client but not on the
                // server
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10154, new Object[]{inMessage.getHeader(SEQUENCE_POLL_HEADER), destination.getId()});
                dse.setCode("InvalidSequenceId");
                throw dse;
            }
        }

        if (sequence != null)
        {
            // Only subscribers may page a sequence; association sequences instead take the client
            // as a paged subscriber on demand, because createSequence does not subscribe clients
            // to non-paged association sequences.
            if (!sequence.getSubscriberIds().contains(inMessage.getClientId()))
            {
                if (sequence.sequenceType() != Sequence.SEQ_ASSOC)
                {
                    // The client is not subscribed to the sequence
                    if (Log.isError())
                    {
                        Log.getLogger("Service.Data.General").error("Could not process: " + inMessage + StringUtils.NEWLINE +
                                                                              "because the client is not subscribed to sequence: " +
                                                                              StringUtils.NEWLINE + sequence.toString());
                    }

                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10172, new Object[]{sequenceHeader, destination.getId()});
                    throw dse;
                }
                else
                {
                    if (Log.isDebug())
                    {
                        Log.getLogger("Service.Data.General").debug("The client is not subscribed to sequence: " +
                                                                              StringUtils.NEWLINE + sequence.toString() +
                                                                              StringUtils.NEWLINE + " Adding subscribeClient=" +
                                                                              inMessage.getClientId() + " since this is an association.");
                    }

                    sequence.addSubscriber(inMessage.getClientId(), true);
                }
            }

            // ps is the request's specifier, not the default used when building the sequence.
            return (getSequencedMessage(inMessage, sequence, outgoingResult, ps));
        }
        else
        {
            // support though non-sequenced paging based approach
            if (inMessage.getOperation() == DataMessage.PAGE_ITEMS_OPERATION)
            {
                // Page-items without a sequence: identities from the DSids header are fetched one
                // by one, and the reply has sequence id and size -1.
                final SequencedMessage sm = new SequencedMessage();
                sm.setSequenceId(-1);
                sm.setSequenceSize(-1);

                final boolean needsReferencedIds = destination.getNeedsReferencedIds();
                List pagedItemIds = getDSidsHeader(inMessage);
                ArrayList itemList = new ArrayList(pagedItemIds.size());
                Object[] referencedIds;
                if (needsReferencedIds)
                {
                    referencedIds = new Object[pagedItemIds.size()];
                }
                else
                {
                    referencedIds = null;
                }

                for (int i = 0; i < pagedItemIds.size(); i++)
                {
                    // With useCache false the adapter is consulted for every identity, and a
                    // missing item throws.
                    Object inst = getItemInstance((ItemIdentity) pagedItemIds.get(i), false, true, ps, null);
                    if (needsReferencedIds)
                    {
                        // referencedIds, when the destination needs them, stays index-aligned with
                        // the body.
                        referencedIds[i] = destination.getReferencedIds(inst, ps);
                    }
                    itemList.add(destination.wrapItem(inst, ps));
                }
                sm.setBody(itemList);
                if (referencedIds != null)
                {
                    sm.setHeader("referencedIds", referencedIds);
                }

                return sm;
            }
        }
        // everything else that should not use sequences
        return (getNoSyncSequencedMessage(inMessage, getItemsFromCollectionId(inMessage, null)));
    }// end getPageFromSequence


    // sending back only IDs for fill optimization
    private List<ItemIdentity> getDSidsHeader(DataMessage inMessage)
    {
        // DSids may be an array or a List of identity Maps; each becomes an ItemIdentity, and
        // anything else throws IllegalArgumentException.
        Object dsIdsObj = inMessage.getHeader("DSids");
        if (dsIdsObj instanceof Object[])
        {
            return toItemIdentities(Arrays.asList((Object[]) dsIdsObj));
        }
        if (dsIdsObj instanceof List)
        {
            return toItemIdentities((List) dsIdsObj);
        }
        throw new IllegalArgumentException("DSids header must be an array or list: " + dsIdsObj);
    }

    /**
     * Loads a collection's current contents from the adapter. For a fill (array or List body) it
     * runs a fill through the service; for an association it asks the parent destination, through
     * a paged collection query when configured and available, otherwise by loading the parent with
     * only that property.
     */
    Collection getItemsFromCollectionId(DataMessage inMessage, AssociatedItemIndex aii)
    {
        Object collectionId = inMessage.getBody();
        if (collectionId instanceof Object[] || collectionId instanceof List)
        {
            // This is a fill sequence
            Object[] fillParams = getFillParameters(inMessage);
            // Implement this by doing a 'serverSideFill'
            DataMessage dmsg = new DataMessage();
            dmsg.setDestination(destination.getId());
            dmsg.setBody(fillParams);
            dmsg.setOperation(DataMessage.FILL_OPERATION);
            // Copy headers from application call
            dmsg.setHeaders(inMessage.getHeaders());
            Collection results = (Collection) ((DataService) destination.getService()).sendMessageToAdapter(dmsg);
            // The caller's headers are handed to the fill message and the fill message's headers
            // put back on inMessage afterwards, so header changes made during the fill reach the
            // caller.
            inMessage.setHeaders(dmsg.getHeaders());
            return results;
        }

        // This is a general property access
        Map parentIdentity;
        DataDestination parentDestination;
        String propName;

        // A passed association index wins over the Map in the body, which lets callers load a
        // collection whose request body is not a collection id.
        if (aii != null)
        {
            parentIdentity = aii.getRelatedItemId();
            parentDestination = aii.getRelatedDestination();
            propName = aii.getRelatedPropertyName();
        }
        else
        {
            Map nestedId = (Map) collectionId;
            parentIdentity = (Map) nestedId.get("id");
            String parentDestinationName = (String) nestedId.get(PARENT);
            propName = (String) nestedId.get(PROP);
            parentDestination = getDestination(parentDestinationName);
        }

        // Look for a configured association first.  If the association is marked as pagedCollection 
        // then try to get the property with paging.
        AssociationSetting assoc = parentDestination.getAssociation(propName);

        Integer pageSize = (Integer) inMessage.getHeader("pageSize");
        Integer pageIndex = (Integer) inMessage.getHeader("pageIndex");
        if (pageIndex == null)
        {
            pageIndex = 0;
        }

        // The paged path is taken only when the association is a paged collection and the request
        // gives a page size.
        if (assoc.isPagedCollection() && pageSize != null)
        {
            // If page size is -1 then we are getting a single page, use association's page size.
            if (pageSize == -1)
            {
                // -1 asks for a single page sized by the association's configuration.
                pageSize = assoc.getPageSize();
            }
            // Example: pageIndex 2 and pageSize 10 give startingRecord 20 and a request for 11
            // rows, one beyond the page.
            int startingRecord = pageIndex * pageSize;
            pageSize = pageSize + 1;

            ServiceAdapter adapter = parentDestination.getAdapter();
            if (adapter instanceof JavaAdapter)
            {
                JavaAdapter ja = (JavaAdapter) adapter;
                PropertySpecifier ps = destination.getIncomingPropertySpecifier(inMessage);
                Collection c = ja.getPagedCollectionProperty(parentIdentity, propName, startingRecord, pageSize, ps);
                if (c != null)
                {
                    // Tells later sizing code the result is one page, not the whole collection.
                    inMessage.setHeader("pageFill", "pagedFill");
                    return c;
                }
            }
        }

        // This is the default path to get a collection property from the adapter.  This code 
        // path should pass a specific property specifier for the collection property so that
        // only the collection property is returned.
        Object item = parentDestination.getItemFromAdapter(parentIdentity, new PropertySpecifier(parentDestination, Collections.singletonList(propName), false));
        // Reached when paging does not apply, the adapter is not a Java adapter, or it returned
        // null. A single-valued association returns a one-element list, which holds null when the
        // property is unset.
        if (item != null)
        {
            Object pval = DataService.getPropertyOnClientObject(item, propName);
            if (assoc.isMulti())
                return (Collection) pval;
            ArrayList l = new ArrayList(1);
            l.add(pval);
            return l;
        }
        else
        {
            // A missing parent item is reported with the parent destination and identity.
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10160, new Object[]{parentDestination.getId(), parentIdentity});
            throw dse;
        }
    }// end getItemsFromCollectionId

    /**
     * Finds fill sequences whose parameters match. An exact ArrayKey hit returns just that
     * sequence. A null entry in fillParams matches anything and a Class entry matches any instance
     * of it; with no such wildcard and no exact hit, null is returned at once. null fillParams
     * returns every fill sequence. Example: [String.class, null] matches ["a", 5] but not [7, 5].
     */
    List getMatchingSequences(Object[] fillParams)
    {
        List matches = null;

        if (fillParams != null)
        {
            Sequence seq = (Sequence) fillToSequenceIndex.get(new ArrayKey(fillParams));
            if (seq != null)
            {
                matches = new ArrayList(1);
                matches.add(seq);
                return matches;
            }

            int i;
            for (i = 0; i < fillParams.length; i++)
            {
                if (fillParams[i] instanceof Class || fillParams[i] == null)
                {
                    break;
                }
            }
            if (i == fillParams.length)
            {
                // There were no class types or null args encountered, but a
                // match could not be found.
                // This fill must be new.
                return null;
            }
        }

        // Use a slower iterative search method if there are null or class
        // parameters
        if (fillParams == null)
        {
            return Arrays.asList(fillToSequenceIndex.values().toArray());
        }

        Iterator sequenceItr = fillToSequenceIndex.values().iterator();
        while (sequenceItr.hasNext())
        {
            Sequence seq = (Sequence) sequenceItr.next();
            Object[] seqFillParams = seq.getFillParameters();

            // Wildcard scan: lengths must agree, then each non-null parameter must match at its
            // position.
            if (seqFillParams.length == fillParams.length)
            {
                int j;
                for (j = 0; j < fillParams.length; j++)
                {
                    Object fillParam = fillParams[j];
                    if (fillParam == null)
                    {
                        continue;
                    }
                    Object seqFillParam = seqFillParams[j];

                    if ((fillParam instanceof Class) ?
                        !((Class) fillParam).isInstance(seqFillParam) :
                        !(fillParam).equals(seqFillParam))
                    {
                        break;
                    }
                }

                if (j == fillParams.length)
                {
                    if (matches == null)
                    {
                        matches = new ArrayList();
                    }
                    matches.add(seq);
                }
            }
        }
        // null, not an empty list, when nothing matched.
        return matches;
    }

    /**
     * An array body is returned as is; a List is copied to an array; anything else is logged and
     * yields null.
     */
    Object[] getFillParameters(DataMessage message)
    {
        Object fillParams = message.getBody();
        if (fillParams instanceof Object[])
        {
            return (Object[]) fillParams;
        }
        else if (fillParams instanceof List)
        {
            return ((List) fillParams).toArray();
        }
        else
        {
            if (Log.isError())
            {
                Log.getLogger("Service.Data.General").error("Incorrect value found in for fill parameters in message: "
                                                                      + message);
            }
            return null;
        }
    }

    AssociatedItemIndex getAssociatedItemIndex(DataMessage message)
    {
        Map collectionId = (Map) message.getBody();
        return getAssociatedItemIndex(collectionId);
    }

    /**
     * Builds the association key from a collection id Map; the parent destination must define the
     * association for the property, and its relation, lazy and cache-referenced-items settings are
     * copied into the key.
     */
    AssociatedItemIndex getAssociatedItemIndex(Map collectionId)
    {
        Map parentIdentity = (Map) collectionId.get("id");
        String parentDestinationName = (String) collectionId.get(PARENT);
        String propName = (String) collectionId.get(PROP);
        DataDestination parentDestination = getDestination(parentDestinationName);

        AssociationSetting assoc = parentDestination.getAssociation(propName);
        if (assoc == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10182, new Object[]{parentDestinationName, propName});
            throw dse;
        }

        return new AssociatedItemIndex(parentDestination, ItemIdentity.toItemIdentity(parentIdentity, parentDestination),
                                       propName, assoc.getRelation(), assoc.getLazy(), assoc.getCacheReferencedItems());
    }

    /**
     * Finds an existing sequence without creating one: array collection id for a fill, Map for an
     * association, otherwise the single-item sequence of the message's identity.
     */
    Sequence getSequence(DataMessage message, Object collectionId)
    {
        if (collectionId != null && collectionId.getClass().isArray())
        {
            // A fill sequence
            return (Sequence) fillToSequenceIndex.get(new ArrayKey((Object[]) collectionId));
        }
        else if (collectionId != null && collectionId instanceof Map)
        {
            // A association collection
            AssociatedItemIndex aii = getAssociatedItemIndex((Map) collectionId);
            return getAssociationSequence(aii);
        }
        // Leave this as Map to allow a full id.
        Map singleItemIdentity = message.getIdentity();
        return this.getSMOSequenceFromId(toItemIdentity(singleItemIdentity));
    }

    Sequence getAssociationSequence(AssociatedItemIndex aii)
    {
        Sequence sequence;
        // Only synchronize when accessing the index.
        synchronized (this)
        {
            // aiiToSequenceIndex is a plain HashMap, so even reads lock this.
            sequence = (Sequence) aiiToSequenceIndex.get(aii);
        }   // end synchronized (this)

        return sequence;
    }

    /**
     * Scans the sequences holding the identity and returns the first with neither fill parameters
     * nor association index.
     */
    private Sequence getSMOSequenceFromId(ItemIdentity singleItemIdentity)
    {
        synchronized (itemIdToSequencesIndex)
        {
            List<Sequence> sequenceList = itemIdToSequencesIndex.get(singleItemIdentity);
            if (sequenceList == null)
            {
                return null;
            }
            // returns a sequence where sequence is SMO
            for (Sequence seq : sequenceList)
            {
                if (seq.getFillParameters() == null && seq.getAssociatedItemIndex() == null)
                {
                    return seq;
                }
            }
        }
        return null;
    }

    /**
     * Computes the total size reported to the client for a page-filled result. Exact counts come
     * from a count query or the Java adapter's collection size; when no exact size is known it
     * sets the dynamicSizing header and estimates from the current page.
     */
    private int getPagedFillSizing(DataMessage incomingDMSG, int assemblerCollSize, Sequence sequence)
    {
        int sizeToReturn;
        Object collectionId = incomingDMSG.getBody();
        boolean bDynamicSize = false;   // we start with the assumption that we can get a static value for total count

        // compute sizeToReturn
        sizeToReturn = 0;

        // default to properties, use message if available
        int pageSize = getMessagePageSize(incomingDMSG);
        // Get the fill parameters from the sequence. Fill parameters in the message, just a Subscribe, may not have any parameters.
        Object fillParams = (sequence == null) ? incomingDMSG.getBody() : sequence.getFillParameters();

        // Fill body: a fill operation counts outright; other operations count only when the page
        // came back short, and otherwise report -1 or switch to dynamic sizing.
        if (collectionId instanceof Object[] || collectionId instanceof List)
        {
            // This is a fill sequence
            if (incomingDMSG.getOperation() == DataMessage.FILL_OPERATION)
            {
                // Simple path for single get
                Integer countResult = executeCount(fillParams);

                // A count of -1 means the adapter cannot count, so the size is estimated.
                if (countResult.intValue() != -1)
                {
                    sizeToReturn = countResult;
                }
                else
                {
                    bDynamicSize = true;
                }

            }
            else
            {
                // We can't get a static size easily, so unless this happens to be the last page
                // we need to take advantage of page filled "dynamic sizing"
                Object pageFillHeader = incomingDMSG.getHeader("dynamicSizing");

                if (pageFillHeader != null)
                {
                    bDynamicSize = true;
                }
                else
                {
                    // A page shorter than pageSize means the end was reached, so the count is
                    // fetched; a full page leaves the size at -1. Example: pageSize 20 with 7
                    // items triggers the count.
                    if (assemblerCollSize < pageSize)
                    {
                        // The assembler has run out of records to return in before a count equals to the size of the pageSize.
                        // So the number of records to be returned is the count of the current query.
                        sizeToReturn = executeCount(fillParams);
                    }
                    else
                    {
                        sizeToReturn = -1;  // Size remains unknown, the client uses dynamic sizing
                    }

                }
            }

        }
        else
        {
            Map parentIdentity;
            DataDestination parentDestination;
            String propName;

            // This is a general property access
            if (sequence != null && sequence.getAssociatedItemIndex() != null)
            {
                // An association sequence supplies its parent directly; otherwise the body Map is
                // decoded, and a missing parent destination name leaves the adapter null.
                AssociatedItemIndex aii = sequence.getAssociatedItemIndex();
                parentIdentity = aii.getRelatedItemId();
                parentDestination = aii.getRelatedDestination();
                propName = aii.getRelatedPropertyName();
            }
            else
            {
                Map nestedId = (Map) collectionId;
                parentIdentity = (Map) nestedId.get("id");
                String parentDestinationName = (String) nestedId.get(PARENT);
                propName = (String) nestedId.get(PROP);
                parentDestination = parentDestinationName != null ? getDestination(parentDestinationName) : null;
            }

            ServiceAdapter adapter = parentDestination != null ? parentDestination.getAdapter() : null;

            // DSfetch requests ask the Java adapter for the collection size, falling back to
            // dynamic sizing when it returns -1 or the adapter is another kind.
            if (incomingDMSG.getHeader("DSfetch") != null)
            {
                if (adapter instanceof JavaAdapter)
                {
                    JavaAdapter ja = (JavaAdapter) adapter;
                    int sizeResult = ja.getPagedCollectionSize(parentIdentity, propName);
                    if (sizeResult == -1)
                    {
                        bDynamicSize = true;
                    }
                    else
                    {
                        sizeToReturn = sizeResult;
                    }
                }
                else
                {
                    bDynamicSize = true;
                }
            }
            else
            {
                //push
                Object pageFillHeader = incomingDMSG.getHeader("dynamicSizing");
                if (pageFillHeader != null)
                {
                    bDynamicSize = true;
                }
                else
                {
                    // Short page on a push: Java adapters report the collection size, other
                    // adapters run a count with the fill parameters.
                    if (assemblerCollSize < pageSize)
                    {
                        // The assembler has run out of records to return before a count equals to the size of the pageSize.
                        // So the number of records to be returned is the count of the current query.
                        if (adapter instanceof JavaAdapter)
                        {
                            JavaAdapter ja = (JavaAdapter) adapter;
                            sizeToReturn = ja.getPagedCollectionSize(parentIdentity, propName);
                        }
                        else
                        {
                            sizeToReturn = executeCount(fillParams);
                        }
                    }
                    else
                    {
                        sizeToReturn = -1;  // Size of the result remains unknown
                    }
                }
            }
        }

        if (bDynamicSize)
        {
            // Compute total length using current page
            Integer pageIndex = (Integer) incomingDMSG.getHeader("pageIndex");

            if (pageIndex == null)
            {
                pageIndex = 0;
            }
            // The estimate covers all earlier pages plus this one; example pageSize 20, pageIndex
            // 3 and 7 items give 67.
            sizeToReturn = pageSize * pageIndex + assemblerCollSize;
            // add dynamic sizing header to indicate that client should do server round trip to determine size. This header will be reinforced later on in getSequencedMessage.
            incomingDMSG.setHeader("dynamicSizing", "true");
        }

        return sizeToReturn;
    }

    // get the total count this fill will return
    private int executeCount(Object fillParams)
    {
        // Perform the count operation to determine number of pages that will be returned
        // and set the information in the message.
        DataMessage dmsg = new DataMessage();
        // Count request with the given fill parameters, sent through the service to this
        // destination's adapter; callers treat -1 as unknown.
        dmsg.setBody(fillParams);
        dmsg.setDestination(destination.getId());
        dmsg.setOperation(DataMessage.COUNT_OPERATION);

        Integer countResult = (Integer) ((DataService) destination.getService()).sendMessageToAdapter(dmsg);
        return countResult.intValue();
    }

    // get the total count this fill will return
    int getCountFromPagedSequence(Sequence seq)
    {
        // Perform the count operation to determine number of pages that will be returned
        // and set the information in the message.
        if (seq.getFillParameters() != null)
        {
            // Fill sequences count with their stored parameters; association sequences ask a Java
            // adapter for the collection size; anything else returns -1.
            DataMessage dmsg = new DataMessage();
            dmsg.setBody(seq.getFillParameters());
            dmsg.setDestination(destination.getId());
            dmsg.setOperation(DataMessage.COUNT_OPERATION);
            return (Integer) ((DataService) destination.getService()).sendMessageToAdapter(dmsg);
        }
        else
        {
            AssociatedItemIndex aii = seq.getAssociatedItemIndex();
            Map parentIdentity = aii.getRelatedItemId();
            DataDestination parentDestination = aii.getRelatedDestination();
            String propName = aii.getRelatedPropertyName();
            ServiceAdapter adapter = parentDestination.getAdapter();
            if (adapter instanceof JavaAdapter)
            {
                JavaAdapter ja = (JavaAdapter) adapter;
                return ja.getPagedCollectionSize(parentIdentity, propName);
            }
        }
        return -1;
    }

    // This method only gets called when there is no sync
    SequencedMessage getNoSyncSequencedMessage(DataMessage dmsg, Collection outgoingResult)
    {
        // Builds a reply without a sequence (sequence id -1). Paging applies to page operations
        // and to fills when the destination enables paging; the items are wrapped and, if needed,
        // their referenced ids collected in the same order.
        SequencedMessage ack;
        // Size is taken before paging, so it counts every result the adapter returned.
        int size = outgoingResult.size();

        PropertySpecifier ps = destination.getIncomingPropertySpecifier(dmsg);

        DataNetworkSettings dataNetworkSettings = (DataNetworkSettings) destination.getNetworkSettings();

        if (dmsg.getOperation() == DataMessage.PAGE_OPERATION ||
            (DataMessage.FILL_OPERATION == dmsg.getOperation() && dataNetworkSettings.isPagingEnabled()))
        {
            boolean usedPagedFill = false;

            if (dmsg.getHeader("pageFill") != null)
            {
                usedPagedFill = true;
            }

            Integer pageIndex = (Integer) dmsg.getHeader("pageIndex");   // save it

            // For a page fill the adapter result is paged from index 0, and the client's pageIndex
            // is put back afterwards.
            if (usedPagedFill)
            {
                // Use the first page for a pagedFill
                dmsg.setHeader("pageIndex", 0);
            }

            try
            {
                ack = pagingManager.getPagedMessage(dmsg, outgoingResult, null);
            }
            catch (PagingException pe)
            {
                // There were not enough records in the result set to page beyond the given pageIndex
                DataServiceException dse = new DataServiceException();
                // Paging errors become a DataServiceException; PagingException gets its own
                // message, and any other failure is logged first.
                dse.setMessage(10187, new Object[]{DataDestination.itemToString(dmsg.getBody(), null, 0), destination.getId()});
                throw dse;
            }
            catch (Throwable e)
            {
                if (Log.isError())
                {
                    Log.getLogger("Service.Data.General").error("Error getting page for destination: " +
                                                                          destination.getId() + " with collection id: " +
                                                                          DataDestination.itemToString(dmsg.getBody(), null, 0) +
                                                                          " exception: " + ExceptionUtil.toString(e));
                }

                DataServiceException dse = new DataServiceException();
                dse.setMessage(10188, new Object[]{DataDestination.itemToString(dmsg.getBody(), null, 0), destination.getId()});
                throw dse;
            }

            // From here on only the page's items are wrapped.
            outgoingResult = (Collection) ack.getBody();

            // Reset the client's incoming message as if the paging operation was never executed.
            dmsg.setHeader("pageIndex", pageIndex);

            if (usedPagedFill)
            {
                // The size passed is the full adapter result count, so the sizing logic can
                // recognise a short last page.
                int resultSize = getPagedFillSizing(dmsg, size, null);
                ack.setSequenceSize(resultSize);
                if (dmsg.getHeader("dynamicSizing") != null)
                {
                    ack.setDynamicSizing(1);
                }
            }
            else
            {
                // Set the result size to equal the result size.
                ack.setSequenceSize(size);
            }
        }
        else
        {
            // Non-paged replies carry every result and the full size.
            ack = new SequencedMessage();
            ack.setSequenceSize(size);
        }

        // set source destination
        ack.setDestination(dmsg.getDestination());
        // Set SequenceId to -1 since the session sync call does not use a sequence or a sequenceId
        ack.setSequenceId(-1);

        // Wrap any adapter-returned objects that need to be wrapped for sync.

        List itemInstances = new ArrayList(outgoingResult.size());

        // Referenced ids are index-aligned with the wrapped items in the body.
        final boolean needsReferencedIds = destination.getNeedsReferencedIds();
        Object[] referencedIds;
        if (needsReferencedIds)
        {
            referencedIds = new Object[outgoingResult.size()];
        }
        else
        {
            referencedIds = null;
        }

        int i = 0;
        for (Iterator it = outgoingResult.iterator(); it.hasNext(); i++)
        {
            Object item = it.next();
            itemInstances.add(i, destination.wrapItem(item, ps));
            if (needsReferencedIds)
            {
                referencedIds[i] = destination.getReferencedIds(item, ps);
            }
        }
        ack.setBody(itemInstances.toArray());

        if (referencedIds != null)
            ack.setHeader("referencedIds", referencedIds);
        return ack;
    }

    /**
     * Turns a sequence into the reply for a request. Under the sequence's read lock it picks the
     * identities to send: those in DSids for page-items, one page for paged operations (loading a
     * missing page into a page-filled sequence), or all identities otherwise. After the lock it
     * resolves each identity to an instance from outgoingResult, an adapter page, the cache or the
     * adapter, and attaches proxies and referenced ids.
     */
    SequencedMessage getSequencedMessage(DataMessage incomingMessage, Sequence sequence, Collection outgoingResult, PropertySpecifier ps)
    {

        SequencedMessage ack = null;
        int op = incomingMessage.getOperation();
        Map clientIdMap = null;
        Iterator instances = null;
        Collection pagedFillResults = null;    // if a pageFill and itemIdentities was not what we want, then this contains the actual results we should use
        Object endpoint = incomingMessage.getHeader("DSEndpoint");

        // Get subscriber specific information from the sequence and destination
        sequence.acquireReadLockForItemIdentities();
        // Assigned on every path that does not throw, and read after the lock is released.
        List pagedItemIds;
        try
        {
            BagList itemIds = sequence.getInternalItemIdentities();

            if (op == DataMessage.PAGE_ITEMS_OPERATION)
            {
                // Page-items replies report the sequence's full size and subscribe the client to a
                // one-item range at each requested identity's current position; identities not in
                // the sequence are skipped.
                pagedItemIds = getDSidsHeader(incomingMessage);
                ack = new SequencedMessage();

                // set source and sequence info
                ack.setDestination(incomingMessage.getDestination());
                ack.setSequenceId(sequence.getSequenceId());
                ack.setSequenceSize(itemIds.size());

                clientIdMap = (Map) incomingMessage.getHeader("destClientIds");

                // Subscribe the page range while holding the lock so that itemIdentities
                // don't change in the meantime.
                for (Object pagedItemId : pagedItemIds)
                {
                    ItemIdentity id = (ItemIdentity) pagedItemId;
                    int itemPosition = sequence.indexOf(id);
                    if (itemPosition != -1)
                    {
                        sequence.addSubscribedRange(incomingMessage.getClientId(), itemPosition, 1);
                    }

                }
            }
            else
            {
                DataNetworkSettings dataNetworkSettings = (DataNetworkSettings) destination.getNetworkSettings();

                // Snapshot taken under the read lock; paging works on it, so later writers cannot
                // shift it.
                List allSequenceIds = itemIds.getUnmodifiableCopy();

                // When the caller already has the adapter results they serve as the instances, in
                // order, instead of fetching by identity.
                instances = (outgoingResult != null) ? outgoingResult.iterator() : null;

                if (incomingMessage.getOperation() == DataMessage.PAGE_OPERATION ||
                    (DataMessage.FILL_OPERATION == incomingMessage.getOperation() && dataNetworkSettings.isPagingEnabled()))
                {
                    // paging added here
                    try
                    {
                        // default to properties, use message if available
                        int msgPageSize = getMessagePageSize(incomingMessage);
                        try
                        {
                            // Did we get the final page
                            if (incomingMessage.getOperation() == DataMessage.FILL_OPERATION && outgoingResult != null && msgPageSize > outgoingResult.size())
                            {
                                // A fill that returned fewer rows than a page is the last page.
                                sequence.setPagedFillLastPageRetrieved(true);
                            }

                            ack = pagingManager.getPagedMessage(incomingMessage, allSequenceIds, sequence);
                            // Page requests on a page-filled sequence without item caching fetch
                            // the page from the adapter in one call instead of one call per
                            // identity; for fills the body is first reset to the stored fill
                            // parameters.
                            if (incomingMessage.getOperation() == DataMessage.PAGE_OPERATION &&
                                sequence.isPageFilled() && !destination.getCacheItems() &&
                                instances == null)
                            {
                                if (sequence.sequenceType() == Sequence.SEQ_FILL)
                                {
                                    incomingMessage.setBody(sequence.getFillParameters());
                                }
                                // fetch the page from the adapter to avoid getting each item
                                Collection pageToAvoidGetItem = getItemsFromCollectionId(incomingMessage
                                        , sequence.getAssociatedItemIndex());
                                if (pageToAvoidGetItem != null && pageToAvoidGetItem.size() > 0)
                                    instances = pageToAvoidGetItem.iterator();
                            }
                        }
                        catch (PagingException pe)
                        {
                            // Try to find a page and insert the page into the sequence
                            // Original message body
                            if (sequence.sequenceType() == Sequence.SEQ_FILL)
                            {
                                // PagingException means the page is not loaded yet; the body is
                                // restored to the fill parameters so the adapter query repeats the
                                // original fill.
                                incomingMessage.setBody(sequence.getFillParameters());
                            }
                            pagedFillResults = getItemsFromCollectionId(incomingMessage, sequence.getAssociatedItemIndex());
                            if (pagedFillResults != null)
                            {
                                synchronized (pagedFillResults)
                                {
                                    if (pagedFillResults.size() > 0)
                                    {
                                        instances = pagedFillResults.iterator();
                                    }
                                }
                            }

                            PagedFillInfo pagedFillInfo = new PagedFillInfo();
                            // The read lock is released because createSequence and the refresh
                            // take the write lock; it is taken again below before paging.
                            sequence.releaseReadLockForItemIdentities();

                            if (pagedFillResults.size() != 0)
                            {
                                // Pads the sequence with empty slots up to the page's start so the
                                // page can be merged there; example start 40 with 25 entries adds
                                // 15 nulls.
                                for (int a = pe.getStartIndex() - sequence.getSequenceSize(); a > 0; a--)
                                {
                                    sequence.addItemIdentity(null, false, null);
                                }

                                pagedFillInfo.setStartIndex(pe.getStartIndex());
                                // Merges the fetched page into this sequence at the start index; a
                                // fresh HashMap as pendingSequences lets the merge run even though
                                // this sequence was already handled in the request.
                                createSequence(pagedFillResults, sequence.getFillParameters(),
                                               sequence.getAssociatedItemIndex(), null, incomingMessage.getClientId(),
                                               null, null, new HashMap(), false, true, includeDefaultSpecifier, true,
                                               false, pagedFillInfo, getMaxFrequency(incomingMessage));
                            }

                            // A conflict (items moved between pages) or an empty page triggers a
                            // full refresh of the page-filled sequence, inside the current
                            // transaction or a new one committed right after, and the merge is
                            // repeated.
                            if (pagedFillInfo.isPageconflict() || pagedFillResults.size() == 0)
                            {
                                boolean createdNewDST = false;

                                DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
                                if (dtx == null)
                                {
                                    dtx = new DataServiceTransaction((DataService) destination.getService());
                                    createdNewDST = true;
                                }
                                try
                                {
                                    dtx.refreshPageFilledSequence(destination, sequence, incomingMessage.getClientId(), includeDefaultSpecifier, true);
                                }
                                finally
                                {
                                    if (createdNewDST)
                                    {
                                        dtx.commit();
                                    }
                                }

                                pagedFillInfo = new PagedFillInfo();
                                pagedFillInfo.setStartIndex(pe.getStartIndex());
                                for (int a = pe.getStartIndex() - sequence.getSequenceSize(); a > 0; a--)
                                {
                                    sequence.addItemIdentity(null, false, null);
                                }
                                createSequence(pagedFillResults, sequence.getFillParameters(),
                                               sequence.getAssociatedItemIndex(), null, incomingMessage.getClientId(),
                                               null, null, new HashMap(), false, true, includeDefaultSpecifier, true,
                                               false, pagedFillInfo, getMaxFrequency(incomingMessage));
                            }

                            sequence.acquireReadLockForItemIdentities();
                            // Did we get the final page
                            if (pagedFillResults.size() < msgPageSize + 1)
                            {
                                // Fewer results than a page plus one means no further page exists.
                                sequence.setPagedFillLastPageRetrieved(true);
                            }

                            allSequenceIds = itemIds.getUnmodifiableCopy();
                            // The snapshot is retaken because the merge changed the sequence.
                            ack = pagingManager.getPagedMessage(incomingMessage, allSequenceIds, sequence);
                        }
                    }
                    catch (PagingException pe)
                    {
                        // A paging failure on the retry is reported with the sequence's debug
                        // info.
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(10166, new Object[]{sequence.getDebugInfo(), destination.getId()});
                        throw dse;
                    }
                    catch (Throwable e)
                    {
                        if (Log.isError())
                        {
                            Log.getLogger("Service.Data.General").error("Error getting page for destination: " +
                                                                                  destination.getId() + " with collection id: " +
                                                                                  DataDestination.itemToString(incomingMessage.getBody(), null, 0) +
                                                                                  " exception: " + ExceptionUtil.toString(e));
                        }

                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(10188, new Object[]{sequence.getDebugInfo(), destination.getId()});
                        throw dse;
                    }

                    // The paging manager's body holds identity maps, converted back to
                    // ItemIdentity.
                    pagedItemIds = toItemIdentities((List) (ack.getBody()));
                }
                else
                {
                    ack = new SequencedMessage();
                    // Unpaged: every identity is sent.
                    pagedItemIds = allSequenceIds;
                }
                // set source and sequence info
                ack.setDestination(incomingMessage.getDestination());
                ack.setSequenceId(sequence.getSequenceId());
                // Default size is the sequence length; page-filled sequences override it below.
                ack.setSequenceSize(itemIds.size());
                int pagedFillSize;

                // Page-filled sizing uses the count that describes this page: the merged page
                // results, the caller's outgoing results, or the paged identities.
                if (sequence.isPageFilled())
                {
                    int msgPageSize = getMessagePageSize(incomingMessage);

                    if (pagedFillResults == null)
                    {
                        if (outgoingResult == null)
                        {
                            // Fewer identities than a page means this is the last page. Otherwise
                            // the sequence length decides: example pageSize 20, pageIndex 1 and 45
                            // stored identities exceed 40, so 21 is passed to signal more data;
                            // with 40 or fewer, 20 is passed.
                            if (pagedItemIds.size() < msgPageSize)
                            {
                                // We already have the entire page. Set the page size.
                                pagedFillSize = getPagedFillSizing(incomingMessage, pagedItemIds.size(), sequence);
                            }
                            else
                            {
                                // Determine if dynamic sizing is warranted.
                                int msgPageIndex = (Integer) (incomingMessage.getHeader("pageIndex"));
                                if (sequence.getSequenceSize() > msgPageSize * (msgPageIndex + 1))
                                {
                                    // There are more records after the current page, set the size to be larger than the page size so that the client knows it can make another request.
                                    pagedFillSize = getPagedFillSizing(incomingMessage, msgPageSize + 1, sequence);
                                }
                                else
                                {
                                    // We are at the end of the sequence, get the exact size to ensure the client can determine this is the end of the paging process.
                                    pagedFillSize = getPagedFillSizing(incomingMessage, msgPageSize, sequence);
                                }
                            }
                        }
                        else
                        {
                            pagedFillSize = getPagedFillSizing(incomingMessage, outgoingResult.size(), sequence);
                        }
                    }
                    else
                    {
                        pagedFillSize = getPagedFillSizing(incomingMessage, pagedFillResults.size(), sequence);
                    }

                    ack.setSequenceSize(pagedFillSize);

                    // setting page fill header so that client will know to deal with dynamic size
                    if (incomingMessage.getOperation() == DataMessage.FILL_OPERATION ||
                        incomingMessage.getHeader("DSfetch") != null)
                    {
                        // Fills and fetches are flagged as page fills so the client handles the
                        // size as dynamic.
                        ack.setHeader("pageFill", 1);      // ack a page fill ,  the results are going to be "paged"
                    }

                    if (incomingMessage.getHeader("dynamicSizing") != null)
                    {
                        // Remembered on the sequence as well as flagged on this reply.
                        sequence.setPageFilledDynamicSize(true);
                        // add dynamic sizing header to indicate that client should do server round trip to determine size.
                        ack.setDynamicSizing(1);
                    }

                }
            }
        }
        finally
        {
            // Released before instances are loaded, since loading can call the adapter and other
            // managers.
            sequence.releaseReadLockForItemIdentities();
        }

        final Object[] itemInstances = new Object[pagedItemIds.size()];
        // Fill-ids replies carry identities only, so referenced ids and proxies are not built.
        final boolean needsReferencedIds = op != DataMessage.FILLIDS_OPERATION && destination.getNeedsReferencedIds();
        final Object[] referencedIds;
        if (needsReferencedIds)
        {
            referencedIds = new Object[pagedItemIds.size()];
        }
        else
        {
            referencedIds = null;
        }

        Object[] sequenceProxies;
        if (op != DataMessage.FILLIDS_OPERATION && destination.getHasSequencedAssociations())
        {
            sequenceProxies = new Object[pagedItemIds.size()];
        }
        else
        {
            sequenceProxies = null;
        }

        if (op == DataMessage.FILLIDS_OPERATION)
        {
            for (int i = 0; i < pagedItemIds.size(); i++)
            {
                ItemIdentity id = (ItemIdentity) pagedItemIds.get(i);
                itemInstances[i] = id;
            }
        }
        else
        {
            // Without item caching and without supplied instances, the Java adapter loads all
            // paged identities in one call.
            if (instances == null && !destination.getCacheItems())
            {
                //have the adaptor get all of the items from the db or cache
                List itemList = getMultipleItemInstances(pagedItemIds, ps);
                if (itemList != null)
                {
                    instances = itemList.iterator();
                }
            }
            for (int i = 0; i < pagedItemIds.size(); i++)
            {
                ItemIdentity id = (ItemIdentity) pagedItemIds.get(i);
                Object instance;
                // Supplied instances are consumed in order, pairing with identities by position;
                // once they run out, each identity is loaded individually. A null identity with no
                // instance is skipped and its slot stays null.
                if (instances != null && instances.hasNext())
                {
                    instance = instances.next();
                }
                else
                {
                    if (id == null)
                    {
                        continue;
                    }

                    // The cached instance is used only if it holds all requested properties, with
                    // its nested items refreshed; otherwise the adapter is asked.
                    instance = getItemInstance(id, true, true, ps, null);
                }

                // Specifier narrowed to the instance's actual sub-type.
                PropertySpecifier subtypePS = ps.getSubTypeSpecifier(instance);

                if (destination.getHasSequencedAssociations())
                {
                    // Creates any missing nested association sequences for the item, then
                    // describes them for the client.
                    int[] proxies = getItemProxies(id, instance, clientIdMap, endpoint, subtypePS);
                    // A fresh pendingProxyInfos map per item, so within one item's description a
                    // nested item seen twice shares one map.
                    sequenceProxies[i] = createProxyInfoMap(id, instance, proxies, clientIdMap, endpoint, new HashMap(4), subtypePS);
                }

                itemInstances[i] = destination.wrapItem(instance, subtypePS);

                if (needsReferencedIds)
                {
                    referencedIds[i] = destination.getReferencedIds(instance, subtypePS);
                }
            }
        }
        ack.setBody(itemInstances);

        // set all sequence proxies for complex type if used
        ack.setSequenceProxies(sequenceProxies);
        if (referencedIds != null)
        {
            ack.setHeader("referencedIds", referencedIds);
        }
        return ack;
    }


    //have the JavaAdapter go to the db and get a collection of objects that correspond to a list of itemIdentities
    private List getMultipleItemInstances(List pagedItemIds, PropertySpecifier ps)
    {
        // The cast requires the destination's adapter to be a JavaAdapter.
        JavaAdapter adapter = (JavaAdapter) destination.getAdapter();
        return adapter.getMultipleItemInstances(pagedItemIds, ps);
    }

    /**
     * Returns an item's instance by identity. With useCache, a cached instance is used only if it
     * was loaded with every property ps needs, and its nested items are refreshed from the cache;
     * otherwise, with useAdapter, the adapter is asked and a null result throws. With both flags
     * false the cached instance, or null, is returned unchecked.
     */
    Object getItemInstance(ItemIdentity id, boolean useCache, boolean useAdapter, PropertySpecifier ps, Map visited)
    {
        Object instance = null;
        Item item = items.get(id);
        if (item != null)
        {
            instance = item.instance;
            if (useCache)
            {
                // Check to make sure we are not slicing any data
                // here
                if (!item.hasAllProperties(ps))
                {
                    instance = null;
                }
            }
        }

        if ((instance != null) && useCache)
        {
            // Update instance nested structure with latest property information
            // from the database.
            if (visited == null)
            {
                // An identity map, so cycle detection follows object identity rather than equals.
                visited = new IdentityHashMap();
            }
            updateNestedItems(instance, ps, visited, null, true);
        }
        else
        {
            if (useAdapter)
            {
                instance = destination.getItemFromAdapter(id, ps);
            }
            if (instance == null && useAdapter)
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10161, new Object[]{id.toString(), destination.getId()});
                throw dse;
            }
        }
        return instance;
    }

    /**
     * Replaces stale nested values in an object graph with the newest cached versions. For each
     * non-lazy association the ps includes, nested instances go to the nested destination's
     * manager, which copies properties from its cached copy. visited, keyed by identity, stops
     * cycles; with a cacheOverlay the transaction's pending instances are preferred.
     */
    void updateNestedItems(Object instance, PropertySpecifier ps, Map visited, Map cacheOverlay, boolean traversePropertyValues)
    {
        if (visited.containsKey(instance))
        {
            return;
        }
        // Marked before recursion so a graph that points back to this instance stops here.
        visited.put(instance, Boolean.TRUE);

        List assocs = destination.getAssociations(instance);
        if (assocs.size() > 0)
        {
            // Loop through all nested objects, updating them to the latest instance value
            // in the sequence manager.
            for (int i = 0; i < assocs.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting) assocs.get(i);
                // Lazy associations and excluded properties are not traversed.
                if (!assoc.getLazy() && ps.includeProperty(assoc.getProperty()))
                {
                    DataDestination nestedDest = getDestination(assoc.getDestination());
                    SequenceManager nestedSeqMgr = nestedDest.getSequenceManager();

                    if (assoc.isMulti())
                    {
                        Collection values = (Collection) DataService.getPropertyOnClientObject(instance, assoc.getProperty());
                        if (values != null)
                        {
                            for (Iterator it = values.iterator(); it.hasNext();)
                            {
                                Object nestedInst = it.next();
                                // A null element is logged and skipped.
                                if (nestedInst == null)
                                {
                                    if (Log.isError())
                                    {
                                        Log.getLogger("Service.Data.General").error("Null value found in collection property: "
                                                                                              + assoc.getProperty() + " on item of type: " + destination.getId() +
                                                                                              " for item id: " + getIdentityForInstance(instance));
                                    }
                                }
                                else
                                {
                                    if (traversePropertyValues)
                                    {
                                        nestedSeqMgr.updatePropertiesOnItem(nestedInst, ps.getSubPropertySpecifier(instance, assoc.getProperty()), visited, cacheOverlay);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Object nestedInst = DataService.getPropertyOnClientObject(instance, assoc.getProperty());
                        // With an overlay, a single-valued reference is swapped for the overlay or
                        // cached instance so equal items share one object in memory; collection
                        // elements are not swapped.
                        if (nestedInst != null && cacheOverlay != null)
                        {
                            // If there is a cache overlay, push cache overlay values down so that
                            // identical items are identical in memory.
                            Map identity = nestedSeqMgr.getIdentityForInstance(nestedInst);
                            Item cachedItem = nestedSeqMgr.getItemWithCacheOverlay(identity, cacheOverlay);
                            if (cachedItem != null && cachedItem.instance != null)
                            {
                                nestedInst = cachedItem.instance;
                                DataService.setPropertyOnClientObject(instance, assoc.getProperty(), nestedInst);
                            }
                        }
                        if (nestedInst != null && traversePropertyValues)
                        {
                            nestedSeqMgr.updatePropertiesOnItem(nestedInst, ps.getSubPropertySpecifier(instance, assoc.getProperty()), visited, cacheOverlay);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies every included property from the cached (or overlay) instance with the same identity
     * onto toItem, after first refreshing toItem's own nested items. Nothing happens when no
     * cached instance exists or toItem already is that instance.
     */
    private void updatePropertiesOnItem(Object toItem, PropertySpecifier ps, Map visited, Map cacheOverlay)
    {
        final Item newerItem;
        final Map identity;

        identity = getIdentityForInstance(toItem);
        newerItem = getItemWithCacheOverlay(identity, cacheOverlay);

        Object fromItem = newerItem == null ? null : newerItem.instance;
        if (fromItem != null && toItem != fromItem)
        {
            updateNestedItems(toItem, ps, visited, cacheOverlay, true);

            // Find all scalar values on the instance
            Collection props = DataService.getPropertiesOnClientObject(toItem);
            for (Iterator it = props.iterator(); it.hasNext();)
            {
                String propName = (String) it.next();
                // Only properties the specifier includes are copied; a failure on one property is
                // logged and the rest continue.
                if (!ps.includeProperty(propName))
                    continue;
                try
                {
                    if (Log.isDebug())
                    {
                        Log.getLogger("Service.Data.General").debug("Updating child property to newer cached version: "
                                                                              + destination.getId() + "(" + identity + ")" + "." + propName);
                    }
                    DataService.setPropertyOnClientObject(toItem, propName, DataService.getPropertyOnClientObject(fromItem, propName));
                }
                catch (Exception exc)
                {
                    if (Log.isWarn())
                    {
                        Log.getLogger("Service.Data.General").warn("Error occurred trying to update stale nested values.  " +
                                                                             "toItem=" + toItem + " fromItem=" + fromItem + " property=" +
                                                                             propName + " exc=" + exc);
                        Log.getLogger("Service.Data.General").warn(ExceptionUtil.toString(exc));
                    }
                }
            }
        }
    }

    /**
     * Completes and stores proxies for an item: defined slots are kept and undefined ones filled
     * by creating nested sequences. An uncached identity gets a new Item in its leaf destination's
     * manager without scheduling cleanup; a cached one has its leaf destination updated.
     */
    private int[] getItemProxies(ItemIdentity id, Object instance, Map clientIdMap, Object endpoint, PropertySpecifier ps)
    {
        Item item = items.get(id);
        // A fresh TreeMap as pendingSequences, so nested sequence work here is not shared with
        // other work in progress.
        int proxies[] = createProxiesForItem(item == null ? null : item.proxies, id, instance, clientIdMap, endpoint, new TreeMap(), ps);
        if (item == null)
        {
            item = new Item(destination, instance, ps);
            item.proxies = proxies;
            item.leafDestination.getSequenceManager().putItem(id, item, false);
        }
        else
        {
            item.proxies = proxies;
            item.setLeafDestination(id, destination.getItemDestination(instance));
        }
        return proxies;
    }

    /**
     * Describes an item's sequenced associations for the client as a Map from property name to
     * sequenceId, sequenceSize and, for non-lazy associations whose nested destination has
     * sequenced associations, a "subs" array with each nested item's own map. Example: {orders:
     * {sequenceId: 4, sequenceSize: 2, subs: [...]}}. Returns null when the item's type has no
     * associations.
     */
    Map createProxyInfoMap(ItemIdentity id, Object instance, int[] proxies, Map clientIdMap, Object endpoint, Map pendingProxyInfos, PropertySpecifier ps)
    {
        List associationSettings = destination.getAssociations(instance);
        if (associationSettings.size() > 0)
        {
            // Used to ensure that only one proxy info map gets created per item identity, the first one is used.
            ProxyInfoKey key = new ProxyInfoKey(id, destination);
            // The map is registered before recursion, so a cyclic graph returns the map in
            // progress instead of looping.
            Map proxyInfoMap = (Map) pendingProxyInfos.get(key);

            // This map has already been created for this identity.
            if (proxyInfoMap != null)
            {
                return proxyInfoMap;
            }

            // This is the first time - add it so 1 same proxyInfoMap is used
            proxyInfoMap = new TreeMap();
            pendingProxyInfos.put(key, proxyInfoMap);

            int size = associationSettings.size();
            for (int i = 0; i < size; i++)
            {
                AssociationSetting assoc = (AssociationSetting) associationSettings.get(i);
                if (assoc.getSequenced() && ps.includeProperty(assoc.getProperty()))
                {
                    int sequenceId;

                    // A proxies array too short for this association's slot is logged and the
                    // association skipped.
                    if (assoc.getProxyIndex() >= proxies.length)
                    {
                        if (Log.isError())
                        {
                            Log.getLogger("Service.Data.General").error("Found wrong sized proxies for: "
                                                                                  + assoc.getProperty() + " on item: " + instance +
                                                                                  " index: " + assoc.getProxyIndex() + " size: " + proxies.length);
                        }
                        continue;
                    }
                    else
                    {
                        sequenceId = proxies[assoc.getProxyIndex()];
                    }

                    DataDestination nestedDestination = getDestination(assoc.getDestination());
                    SequenceManager nestedSeqMgr = nestedDestination.getSequenceManager();
                    Sequence nestedSequence = nestedSeqMgr.getSequence(sequenceId);
                    // A proxy id can point at a removed sequence; the proxies are recomputed once
                    // through getItemProxies, and the association is skipped if the id still
                    // resolves to nothing.
                    if (nestedSequence == null)
                    {
                        // This sequence proxy id is stale since the sequence was removed. 
                        if (Log.isDebug())
                        {
                            Log.getLogger("Service.Data.General").debug("createProxyInfoMap - sequence proxy id is stale seqId: " + sequenceId + " item id: " + id + " property: " + assoc.getProperty());
                        }

                        // To refresh it, we have to re-create the proxies for this item.
                        // Use the original PropertySpecifier to get a specifier for the subType of this instance.
                        Item item = items.get(id);
                        PropertySpecifier itemPS = ps.getSubTypeSpecifier(instance);
                        proxies = getItemProxies(id, instance, clientIdMap, endpoint, itemPS);
                        if (item != null)
                        {
                            item.proxies = proxies;
                        }
                        sequenceId = proxies[assoc.getProxyIndex()];
                        nestedSequence = nestedSeqMgr.getSequence(sequenceId);
                        if (nestedSequence == null)
                        {
                            // We couldn't find it even after refreshing, so continue to next association.
                            if (Log.isDebug())
                            {
                                Log.getLogger("Service.Data.General").debug("createProxyInfoMap - sequence proxy id is still stale after refresh seqId: " + sequenceId + " item id: " + id + " property: " + assoc.getProperty());
                            }
                            continue;
                        }
                    }

                    TreeMap assocInfoMap = new TreeMap();
                    assocInfoMap.put("sequenceId", sequenceId);

                    int sequenceSize;

                    // If the association is non-lazy and the nested destination has sequenced associations, send
                    // down the information for all sub-items, their associations, their sub-item information, and so on.
                    if (!assoc.getLazy() && nestedDestination.getNumSequencedAssociations() > 0)
                    {
                        // Frozen copy, so the nested sequence may change while each sub-item is
                        // described.
                        List itemIdentities = nestedSequence.getItemIdentitiesFrozenCopy();
                        sequenceSize = itemIdentities.size();
                        if (sequenceSize > 0)
                        {
                            Object[] subProxyInfoMaps = new Object[sequenceSize];
                            for (int j = 0; j < sequenceSize; j++)
                            {
                                ItemIdentity nestedId = (ItemIdentity) itemIdentities.get(j);
                                PropertySpecifier nestedPS = ps.getSubPropertySpecifier(instance, assoc.getProperty());
                                // Each nested item is loaded through its manager's cache or
                                // adapter and gets its own proxies before its map is built
                                // recursively.
                                Object nestedInstance = nestedSeqMgr.getItemInstance(nestedId, true, true, nestedPS, null);
                                nestedPS = nestedPS.getSubTypeSpecifier(nestedInstance);
                                int nestedProxies[] = nestedSeqMgr.getItemProxies(nestedId, nestedInstance, clientIdMap, endpoint, nestedPS);
                                subProxyInfoMaps[j] = nestedSeqMgr.createProxyInfoMap(nestedId, nestedInstance, nestedProxies, clientIdMap, endpoint, pendingProxyInfos, nestedPS);
                            }
                            assocInfoMap.put("subs", subProxyInfoMaps);
                        }
                    }
                    else 
                    {
                        // Lazy associations, and those whose nested destination has no sequenced
                        // associations, send only the size.
                        sequenceSize = nestedSequence.getSequenceSize();
                    }

                    assocInfoMap.put("sequenceSize", sequenceSize);
                    proxyInfoMap.put(assoc.getProperty(), assocInfoMap);
                }
            }
            return proxyInfoMap;
        }

        return null;
    }

    /**
     * Overload with no throttling frequency.
     */
    Sequence createSequence(Collection itemInstancesCol, Object[] fillParams, AssociatedItemIndex associateIndex, DataServiceTransaction dtx, Object clientId, Map clientIdMap, Object endpoint, Map pendingSequences, boolean itemsAreJustIds, boolean subscribeClient, PropertySpecifier ps, boolean paged, boolean subscribeToRange, PagedFillInfo pagedFillInfo)
    {
        return createSequence(itemInstancesCol, fillParams, associateIndex, dtx, clientId, clientIdMap, endpoint, pendingSequences, itemsAreJustIds, subscribeClient, ps, paged, subscribeToRange, pagedFillInfo, 0);
    }

    /**
     * Creates or updates the sequence for a result list and optionally subscribes the client. The
     * sequence is found by fill parameters, association index, or the first item's identity; a new
     * one takes the first free id. An existing sequence is merged with the results (whole list, or
     * the window at a page fill's start index): stale entries removed, new ones inserted, order
     * fixed, trailing extras dropped. Items are cached and nested association sequences created
     * through proxies.
     */
    Sequence createSequence(Collection itemInstancesCol, Object[] fillParams, AssociatedItemIndex associateIndex, DataServiceTransaction dtx, Object clientId, Map clientIdMap, Object endpoint, Map pendingSequences, boolean itemsAreJustIds, boolean subscribeClient, PropertySpecifier ps, boolean paged, boolean subscribeToRange, PagedFillInfo pagedFillInfo, int maxFrequency)
    {
        // A non-List collection is copied to a List so entries can be read by index.
        List itemInstances = itemInstancesCol instanceof List ? (List) itemInstancesCol : Arrays.asList(itemInstancesCol.toArray());

        boolean newSequence = false, sequenceChanged = false;
        boolean pagedFill;
        Sequence sequence;
        ArrayKey fillKey = null;

        int fromSize = itemInstances.size();

        List removedIds = null;

        if (pagedFillInfo != null)
        {
            pagedFill = true;
        }
        else
        {
            pagedFill = false;
        }

        // Identities are computed before any lock; a null item keeps a null identity, and
        // itemsAreJustIds means the items are identity Maps already.
        ItemIdentity[] itemIdentities = new ItemIdentity[itemInstances.size()];
        for (int i = 0; i < itemIdentities.length; i++)
        {
            ItemIdentity identity;
            Object itemInstance = itemInstances.get(i);
            if (itemInstance == null)
            {
                // We can handle null entries in a collection.
                identity = null;
                if (Log.isWarn())
                {
                    Log.getLogger("Service.Data.General").warn("Assembler returned a null item in a fill response for fill" +
                                                                         " with the following parameters: " + StringUtils.NEWLINE +
                                                                         DataDestination.itemToString(fillParams, null, 0) + StringUtils.NEWLINE +
                                                                         " for destination, \"" + destination.getId() + "\".");
                }
            }
            else if (itemsAreJustIds)
            {
                identity = toItemIdentity((Map) itemInstance);
            }
            else
            {
                identity = getItemIdentityForInstance(itemInstance);
            }
            itemIdentities[i] = identity;
        }
        synchronized (this)
        {
            // A supplied client id map is recorded for this client and its sub-types; otherwise
            // the one recorded earlier is looked up so nested subscriptions can map ids.
            if (clientIdMap != null)
            {
                associateClientIdToClientIdMap(clientId, clientIdMap);
            }
            else if (clientId != null)
            {
                clientIdMap = (Map) clientIdToClientIdMapIndex.get(clientId);
            }

            if (fillParams != null)
            {
                fillKey = new ArrayKey(fillParams);
                sequence = (Sequence) fillToSequenceIndex.get(fillKey);
            }
            else if (associateIndex != null)
            {
                sequence = (Sequence) aiiToSequenceIndex.get(associateIndex);
            }
            else if (itemIdentities.length > 0)
            {
                // Single-item results look up the sequence of the first identity only.
                sequence = getSMOSequenceFromId(itemIdentities[0]);
            }
            else sequence = null;

            if (sequence == null)
            {
                sequence = new Sequence();
                newSequence = true;
                synchronized (sequences)
                {
                    // Put at first null index, or add to end of array
                    final int firstNull = sequences.indexOf(null);
                    // Example: sequences [s0, null, s2] give the new sequence id 1; [s0, s1] give
                    // id 2.
                    int seqId;
                    if (firstNull != -1)
                    {
                        seqId = firstNull;
                        sequences.set(seqId, sequence);
                    }
                    else
                    {
                        seqId = sequences.size();
                        sequences.add(seqId, sequence);
                    }
                    sequence.setSequenceId(seqId);
                }
                // A new sequence is indexed by its kind; single-item ones are only counted.
                if (fillParams != null)
                {
                    sequence.setFillParameters(fillParams);
                    fillToSequenceIndex.put(fillKey, sequence);
                }
                else if (associateIndex != null)
                {
                    sequence.setAssociatedItemIndex(associateIndex);
                    aiiToSequenceIndex.put(associateIndex, sequence);
                }
                else
                {
                    //store the "regular" (SMO) sequences only to produce stats.
                    numSMOSequences++;
                }
            }

            // Prevent recursive updates of the same sequence (could cycle when client wants to 
            // subscribe to endpoint through 2 paths with circular dependency).
            String seqKey = destination.getId() + ":" + sequence.getSequenceId();
            // pendingSequences is shared through one request's recursion into nested destinations;
            // keyed by destination id and sequence id, it makes a second visit to a sequence
            // return it without merging or subscribing again, which breaks cycles between
            // associations.
            Sequence pendingSequence = (Sequence) pendingSequences.get(seqKey);
            if (pendingSequence != null)
            {
                // A sequence had already been created or modified for this sequence,
                // so we'll bail here.
                return pendingSequence;
            }
            pendingSequences.put(seqKey, sequence);

            if (clientId != null && subscribeClient)
            {
                MessageClient client = null;

                // The subscriber is fetched first so its endpoint can be reset once subscribing is
                // done.
                if (endpoint != null)
                {
                    SubscriptionManager mgr = destination.getSubscriptionManager();
                    client = mgr.getSubscriber(clientId);
                }

                // Here we only want to subscribe the client explicitly if not a
                // non-paged association
                if (associateIndex == null || paged)
                {
                    // Non-paged association sequences do not list the client as subscriber; only
                    // its endpoint subscription is made, and pushes for them are found through
                    // back references to the parent.
                    addSubscriberToSequence(sequence, clientId, endpoint, paged, maxFrequency);
                }
                else // Need to subscribe this client to the endpoint
                {
                    if (endpoint != null)
                    {
                        subscribeToEndpoint(clientId, endpoint, null, null, maxFrequency);
                    }
                }

                if (client != null)
                {
                    client.resetEndpoint((String) endpoint);
                }
            }

            // Taken inside this, so another createSequence on the same sequence waits until this
            // merge is done; released in the finally below.
            sequence.acquireWriteLockForItemIdentities();
        } //end synchronized(this)

        try
        {
            // True when an existing, subscribed sequence's destination has sequenced associations
            // and this is not a lazy association; identities leaving the sequence are then
            // collected so their nested sequences can be cleaned up at the end.
            boolean needsNonLazySubscribe = !newSequence && sequence.getNumSubscribers() > 0 &&
                                            destination.getNumSequencedAssociations() > 0 &&
                                            (associateIndex == null || !associateIndex.getLazy());
            boolean overlap;
            // Add the item identities to the sequence (or verify, if necessary), as well
            // as cache the values
            int i = 0;
            // Maps each new identity to its position within this result list, used to detect
            // duplicates and to compute where each item belongs.
            HashMap newItemsMap = new HashMap(fromSize); //fromSize is the number of items in the current fill
            final int startIndex;
            if (pagedFill)
            {
                startIndex = pagedFillInfo.getStartIndex();
            }
            else
            {
                startIndex = 0;
            }

            overlap = false;
            // Overlap means the sequence already has entries at or beyond the start index, so
            // results must be merged rather than appended.
            if (sequence.getSequenceSize() > startIndex)
            {
                //we look like an overlap
                overlap = true;
            }

            // A new sequence for a later page is padded with startIndex empty slots; example start
            // 40 puts the first result at position 40.
            if (newSequence && startIndex > 0)
            {
                // add in dummy values to pad out creation
                for (int a = startIndex; a > 0; a--)
                {
                    sequence.addItemIdentity(null, false, null);
                }
            }

            for (i = 0; i < fromSize; i++)
            {
                Object itemInstance = itemInstances.get(i);
                // Null results are logged and skipped.
                if (itemInstance == null)
                {
                    if (associateIndex != null)
                    {
                        Log.getLogger("Service.Data.General").error("Null instance encountered in property on destination: " +
                                                                              destination.getId() + " for association: " + associateIndex);
                    }
                    else
                    {
                        Log.getLogger("Service.Data.General").error("Null instance encountered in fill on destination: " +
                                                                              destination.getId() + " with fill params: " + Arrays.asList(fillParams));
                    }
                }
                else
                {
                    ItemIdentity identityMap = itemIdentities[i];

                    // When merging, identities are only recorded here and the sequence is edited
                    // in the steps below; an identity repeated in the results throws.
                    if (!newSequence && overlap)
                    {
                        if (newItemsMap.put(identityMap, i) != null)
                        {
                            String parameterString = DataDestination.itemToString(fillParams, null, 0);
                            String identityString = DataDestination.itemToString(identityMap, null, 0);

                            if (Log.isError())
                            {
                                Log.getLogger("Service.Data.General").error("Assembler returned multiple items with the same id, " + identityString +
                                                                                      ", in a fill response for fill with the following parameters: " +
                                                                                      StringUtils.NEWLINE + parameterString + StringUtils.NEWLINE +
                                                                                      " for destination, \"" + destination.getId() + "\".");
                            }

                            DataServiceException dse = new DataServiceException();
                            dse.setMessage(10190, new Object[]{identityString, parameterString, destination.getId()});
                            throw dse;
                        }
                    }
                    else
                    {
                        // Otherwise each identity is appended in result order.
                        addItemIdentityToSequence(sequence, -1, identityMap, dtx, clientId, false);
                    }

                    // Caching stores a new Item in the leaf destination's manager, replacing any
                    // older instance; association results are cached only when the association
                    // caches referenced items.
                    if (!itemsAreJustIds && destination.getCacheItems())
                    {
                        if (associateIndex == null || associateIndex.getCacheReferencedItems())
                        {
                            Item item = new Item(destination, itemInstance, ps);
                            item.leafDestination.getSequenceManager().putItem(identityMap, item, false);
                        }
                    }

                }// end if else
            }

            // At this point all new results have been added to the proposed sequence
            // Now we need to check to see if we need to remove record from the sequence
            if (!newSequence && overlap)
            {
                // The merge edits the sequence's live identity list, under the write lock taken
                // above.
                List sequenceItemIds = sequence.getInternalItemIdentities();
                int endIndex;
                List sequencePageView;  // how much of the fill do we want to look at

                endIndex = startIndex + itemInstances.size();
                // endIndex is clamped to the sequence length; example start 40, 20 results and 50
                // stored identities give the window 40 to 50.
                if (endIndex > sequenceItemIds.size())
                {
                    //make sure that are end index is ok
                    endIndex = sequenceItemIds.size();
                }

                if (Log.isDebug())
                {
                    Log.getLogger("InternalDataService").debug(
                            "Sequence Merge Step 1" +
                            "\nCurrent Sequence: " + sequence.toString() +
                            "\nStart Index: " + startIndex +
                            "\nEnd Index:" + endIndex +
                            "\nNew View: " + Arrays.toString(itemIdentities));
                }

                // Page fills compare only their window; full fills compare the whole sequence.
                if (pagedFill)
                {
                    sequencePageView = sequenceItemIds.subList(startIndex, endIndex);
                }
                else
                {
                    sequencePageView = sequenceItemIds;
                }

                // A copy of the window, so removals in the live list do not disturb iteration;
                // removedInLoop turns the copy's index into the live position. Example: window [A,
                // B, C] at start 0 with results [A, C, D]: B is removed at live index 1, after
                // which C sits at index 1.
                Object[] existingItems = sequencePageView.toArray();
                int removedInLoop = 0;
                // Step 1: Prune old items
                for (int b = 0; b < existingItems.length; b++)
                {
                    ItemIdentity identity = (ItemIdentity) existingItems[b];
                    // Empty slots in the window are dropped; before the first change the
                    // transaction saves the sequence's identities as they were before this merge.
                    if (identity == null)
                    {
                        // Step 2a: Remove any null references
                        if (!sequenceChanged && dtx != null)
                        {
                            dtx.saveSequenceItemIdentities(destination, sequence);
                        }
                        sequence.removeItemIdentityAt(startIndex + b - removedInLoop);
                        removedInLoop++;
                    }
                    else if (newItemsMap.get(identity) == null)
                    {
                        // entries to remove
                        if (pagedFill)
                        {
                            // An identity absent from the new page means data shifted between
                            // pages; callers that asked to exit on conflict get the sequence back
                            // at once, part-merged.
                            pagedFillInfo.setPageconflict(true);
                            if (pagedFillInfo.isExitOnConflict())
                            {
                                return sequence;
                            }
                        }

                        // Step 2b: Remove any stale references
                        if (!sequenceChanged && dtx != null)
                        {
                            dtx.saveSequenceItemIdentities(destination, sequence);
                        }
                        sequenceChanged = true;

                        if (needsNonLazySubscribe)
                        {
                            if (removedIds == null)
                            {
                                removedIds = new ArrayList();
                            }
                            removedIds.add(identity);
                        }

                        // Nested cleanup is not done per removal; removedIds handles it after the
                        // merge.
                        removeItemIdentityFromSequence(sequence, startIndex + b - removedInLoop, identity, dtx, clientId, false);
                        removedInLoop++;
                    }
                }

                if (Log.isDebug())
                {
                    Log.getLogger("InternalDataService").debug(
                            "Sequence Merge Step 2" +
                            "\nCurrent Sequence: " + sequence.toString());
                }

                // Step 3: Add any new items that the sequence doesn't already contain
                for (int c = 0; c < itemIdentities.length; c++)
                {
                    ItemIdentity newItemIdentity = itemIdentities[c];
                    // Each result missing from the sequence is inserted at its result position
                    // plus the start index.
                    if (!sequence.containsItem(newItemIdentity))
                    {
                        //this is entries to add
                        if (!sequenceChanged && dtx != null)
                        {
                            dtx.saveSequenceItemIdentities(destination, sequence);
                        }
                        sequenceChanged = true;
                        addItemIdentityToSequence(sequence, startIndex + c, newItemIdentity, dtx, clientId, true);
                    }
                    else if (pagedFill)
                    {
                        // A page-fill result found outside this page's window is another page
                        // conflict; it is moved into the window.
                        int newItemPosInCurrent = sequence.indexOf(newItemIdentity);
                        if (newItemPosInCurrent < startIndex || newItemPosInCurrent >= endIndex)
                        {
                            // not in right area; we're missing it between pages
                            pagedFillInfo.setPageconflict(true);
                            if (pagedFillInfo.isExitOnConflict())
                            {
                                return sequence;
                            }

                            if (!sequenceChanged && dtx != null)
                            {
                                dtx.saveSequenceItemIdentities(destination, sequence);
                            }
                            sequenceChanged = true;

                            int currentPosition = sequence.indexOf(newItemIdentity);
                            removeItemIdentityFromSequence(sequence, currentPosition, newItemIdentity, dtx, clientId, false);

                            addItemIdentityToSequence(sequence, startIndex + c, newItemIdentity, dtx, clientId, true);
                        }
                    }
                }

                if (Log.isDebug())
                {
                    Log.getLogger("InternalDataService").debug(
                            "Sequence Merge Step 3" +
                            "\nCurrent Sequence: " + sequence.toString());
                }

                // Step 4: Orderly pass through the sequence, checking to see if any items are out of order.
                // If they are, move them to the correct location
                // IF the sequence is an association that is marked as unordered then skip this process completely
                boolean performSort = true;
                // Association sequences skip reordering when the association is configured as
                // unordered.
                if (sequence.sequenceType() == Sequence.SEQ_ASSOC)
                {
                    AssociatedItemIndex assocIndex = sequence.getAssociatedItemIndex();
                    DataDestination assocDest = assocIndex.getRelatedDestination();
                    AssociationSetting assocSettings = assocDest.getAssociation(assocIndex.getRelatedPropertyName());
                    performSort = assocSettings.isOrdered();
                }

                if (performSort)
                {
                    try
                    {
                        //sequenceItemIds is current state of the sequence we want to update to the new state
                        sequencePageView = sequenceItemIds.subList(startIndex, startIndex + itemInstances.size());
                        // The view over the live list spans exactly the results' positions, and
                        // the search is repeated after every move.
                        int largestDiffPosition = findMostDisplacedItemIndex(sequencePageView, newItemsMap);
                        if (largestDiffPosition != -1)
                        {
                            if (pagedFill)
                            {
                                pagedFillInfo.setPageconflict(true);
                                if (pagedFillInfo.isExitOnConflict())
                                {
                                    return sequence;
                                }
                            }
                        }

                        // Each pass moves the most displaced item to its result position; the same
                        // item chosen three times in a row ends the loop. Example: [C, A, B] with
                        // result order A, B, C moves C from 0 to 2, giving [A, B, C], and the next
                        // search returns -1.
                        ItemIdentity lastMovedItem = null;
                        int repeatCount = 0;
                        while (largestDiffPosition != -1)
                        {
                            ItemIdentity itemToMove = (ItemIdentity) sequencePageView.get(largestDiffPosition);
                            int newPosition = ((Integer) newItemsMap.get(itemToMove)).intValue() + startIndex;

                            // Detect infinite loop in case this new algorithmic approach fails.
                            if (itemToMove.equals(lastMovedItem))
                            {
                                repeatCount++;
                                if (repeatCount == 3)
                                {
                                    if (Log.isDebug())
                                    {
                                        Log.getLogger("InternalDataService").debug("Breaking out of rearrange sequence loop after " + repeatCount +
                                                                                   " repeats of the item: " + itemToMove + ". newItemsMap: " + newItemsMap +
                                                                                   ", startIndex: " + startIndex + ", sequenceItemIds: " + sequenceItemIds +
                                                                                   ", page size: " + itemInstances.size());
                                    }
                                    break;
                                }
                            }
                            else
                            {
                                lastMovedItem = itemToMove;
                                repeatCount = 0;
                            }

                            if (Log.isDebug())
                            {
                                Log.getLogger("InternalDataService").debug(
                                        "Sequence Merge Step 3" +
                                        "\nMoving: " + itemToMove +
                                        " from " + largestDiffPosition +
                                        " to " + newPosition);
                            }

                            if (!sequenceChanged && dtx != null)
                            {
                                dtx.saveSequenceItemIdentities(destination, sequence);
                            }
                            sequenceChanged = true;

                            if (needsNonLazySubscribe)
                            {
                                if (removedIds == null)
                                {
                                    removedIds = new ArrayList();
                                }
                                removedIds.add(itemToMove);
                            }

                            removeItemIdentityFromSequence(sequence, largestDiffPosition, itemToMove, dtx, clientId, false);
                            addItemIdentityToSequence(sequence, newPosition, itemToMove, dtx, clientId, true);
                            largestDiffPosition = findMostDisplacedItemIndex(sequencePageView, newItemsMap);
                        }

                    }
                    catch (Exception e)
                    {
                        // Any error while reordering is logged and the sequence left as far as it
                        // got.
                        if (Log.isError())
                        {
                            Log.getLogger("Service.Data.General").error("Error sorting sequence " +
                                                                                  "\nStart Index: " + startIndex +
                                                                                  "\nEnd Index: " + endIndex +
                                                                                  "\nexception: " + ExceptionUtil.toString(e));
                        }
                    }
                }
            }

            // A full, non-paged refresh drops entries beyond the results; i equals the number of
            // results here, so with 5 stored and 3 results the last 2 are removed, from the end.
            if (!newSequence && !pagedFill)
            {
                // Check for unused entries if not a newSequence and they are not truncated
                List sequenceItemIds = sequence.getInternalItemIdentities();
                while (sequenceItemIds.size() > i)
                {
                    if (!sequenceChanged && dtx != null)
                    {
                        dtx.saveSequenceItemIdentities(destination, sequence);
                    }
                    sequenceChanged = true;

                    ItemIdentity postRemoveId = (ItemIdentity) sequenceItemIds.get(sequenceItemIds.size() - 1);

                    if (needsNonLazySubscribe)
                    {
                        if (removedIds == null)
                        {
                            removedIds = new ArrayList();
                        }
                        removedIds.add(postRemoveId);
                    }

                    removeItemIdentityFromSequence(sequence, sequenceItemIds.size() - 1, postRemoveId, dtx, clientId, false);
                }

                // Confirm that sequence was un-changed for use in de-dupe optimization for refresh with nothing removed
                if (!sequenceChanged && dtx != null)
                {
                    // An unchanged sequence is reported to the transaction, which can then skip
                    // it.
                    dtx.markSequenceItemIdentitiesAsUnchanged(destination, sequence);
                }
            }
        } //end try
        finally
        {
            sequence.releaseWriteLockForItemIdentities();
        }

        //adjust the subscription to track the filled data.
        if (paged && clientId != null && subscribeClient && subscribeToRange)
        {
            // Paged subscriptions cover positions 0 up to the result count.
            sequence.addSubscribedRange(clientId, 0, itemInstances.size());
        }

        // Proxies are created only for real instances and for associations that cache referenced
        // items.
        if (!itemsAreJustIds)
        {
            // Avoid adding proxies to objects that are not going to be referenced
            // (e.g., because they are associated objects that aren't cached)
            if (associateIndex == null || associateIndex.getCacheReferencedItems())
            {
                for (int i = 0; i < itemInstances.size(); i++)
                {
                    Object itemInstance = itemInstances.get(i);
                    if (itemInstance != null)
                    {
                        ItemIdentity identityMap = itemIdentities[i];

                        Item item = items.get(identityMap);
                        if (associateIndex != null && !associateIndex.getCacheReferencedItems())
                        {
                            itemInstance = getItemInstance(identityMap, true, true, ps, null);
                        }

                        boolean newItem = false;
                        if (item == null)
                        {
                            item = new Item(destination, itemInstance, ps);
                            newItem = true;
                        }
                        else
                        {
                            item.setLeafDestination(identityMap, destination.getItemDestination(itemInstance));
                        }

                        // Proxies are built once per Item. Lazy associations get no clientIdMap,
                        // so their nested sequences subscribe no client.
                        if (item.proxies == null)
                        {
                            boolean doNestedSubscribe = associateIndex == null || !associateIndex.getLazy();

                            PropertySpecifier itemPS = ps.getSubTypeSpecifier(itemInstance);
                            item.proxies = createProxiesForItem(null, identityMap, itemInstance, doNestedSubscribe ? clientIdMap : null, endpoint, pendingSequences, itemPS);

                            // A new Item is cached only once its proxies exist.
                            if (newItem)
                            {
                                item.leafDestination.getSequenceManager().putItem(identityMap, item, false);
                            }
                        }
                    }
                }
            }
        }
        // Items that left the sequence are uncached, with their nested sequences, if nothing else
        // references them.
        if (removedIds != null)
            removeNestedSequencesIfNecessary(removedIds);

        return sequence;
    }

    //traverse both collections and find the item that has moved the greatest amount
    private int findMostDisplacedItemIndex(List existingSequence, HashMap newItems)
    {
        // Returns the old position of the item whose result position differs most from where it is
        // now, or -1 when every item is in place. Identities not in newItems are skipped without
        // advancing positionInOld. A difference equal to the size minus one cannot be beaten, so
        // it returns at once.
        int largestDiff = 0;
        int largestDiffPosition = 0;

        Iterator existingItems = existingSequence.iterator();
        int positionInOld = 0;
        while (existingItems.hasNext())
        {
            ItemIdentity thisId = (ItemIdentity) existingItems.next();
            Object newItem = newItems.get(thisId);
            if (newItem == null)
            {
                if (Log.isDebug())
                {
                    Log.getLogger("Service.Data.General").debug("No item found for id=" + thisId);
                }
                continue;   // object no longer in the updated list
            }
            int positionInNew = ((Integer) newItem).intValue();

            int diff = Math.abs(positionInNew - positionInOld);
            if (diff > largestDiff)
            {
                largestDiff = diff;
                largestDiffPosition = positionInOld;
                if (largestDiff == existingSequence.size() - 1)
                {
                    return largestDiffPosition; // we'll never find a bigger diff
                }
            }
            positionInOld++;
        }

        if (largestDiff == 0) return -1;
        else
            return largestDiffPosition;
    }

    /**
     * Runs removeItemIfNecessary for each identity, in list order.
     */
    void removeNestedSequencesIfNecessary(List removedIds)
    {
        for (int o = 0; o < removedIds.size(); o++)
        {
            final ItemIdentity oldId = (ItemIdentity) removedIds.get(o);
            removeItemIfNecessary(oldId);
        }
    }

    // Add a clientIdMap for this destination and all
    // sub type destinations.
    //
    void associateClientIdToClientIdMap(Object parentClientId, Map clientIdMap)
    {
        // Records the map for this client and, for each sub-type destination with an entry in the
        // map, records the same map object under the sub-type's client id in that destination's
        // manager.
        clientIdToClientIdMapIndex.put(parentClientId, clientIdMap);

        // Recursively process subtypes to support typed associations
        List subTypes = destination.getSubTypes();
        if (subTypes != null)
        {
            for (int i = 0; i < subTypes.size(); i++)
            {
                DataDestination dest = (DataDestination) subTypes.get(i);
                Object subClientId = getClientIdForNestedDestination(parentClientId, dest.getId());
                if (subClientId != null)
                {
                    dest.getSequenceManager().associateClientIdToClientIdMap(subClientId, clientIdMap);
                }
            }
        }
    }

    /**
     * Only this manager's entry is removed; sub-type managers keep theirs.
     */
    void disassociateClientIdFromClientIdMap(Object parentClientId)
    {
        // Removes the mapping for this client ID to the entire client ID map
        clientIdToClientIdMapIndex.remove(parentClientId);
    }

    /**
     * null when the client has no map or the map has no entry for the destination.
     */
    Object getClientIdForNestedDestination(Object parentClientId, String nestedDest)
    {
        Map clientIdMap = (Map) clientIdToClientIdMapIndex.get(parentClientId);
        if (clientIdMap == null)
        {
            return null;
        }
        return clientIdMap.get(nestedDest);
    }

    Map getClientIdMap(Object clientId)
    {
        return (Map) clientIdToClientIdMapIndex.get(clientId);
    }

    /**
     * Registers a client with this destination's subscription manager for an endpoint, then
     * follows sequenced associations and sub-types so each related destination registers that
     * client's id there. Nested ids are looked up in the first caller's map, passed down as
     * origSeqMgr and origClientId.
     */
    void subscribeToEndpoint(Object clientId, Object endpoint, SequenceManager origSeqMgr, Object origClientId, int maxFrequency)
    {
        SubscriptionManager mgr = destination.getSubscriptionManager();

        if (origSeqMgr == null)
        {
            origSeqMgr = this;
            origClientId = clientId;
        }

        // Association fan-out happens only on first registration, which also stops cycles between
        // associations; sub-types are visited every time.
        if (mgr.getSubscriber(clientId) == null)
        {
            // A new MessageClient is registered for the endpoint, throttled by maxFrequency, and
            // this manager listens for its destruction so messageClientDestroyed can drop all its
            // subscriptions.
            MessageClient client = mgr.registerMessageClient(clientId, (String) endpoint);
            client.registerSubscriptionWithThrottleManager(new MessageClient.SubscriptionInfo(null, null, maxFrequency));
            // Add myself as a listener so I can clean-up when the client is destroyed.
            client.addMessageClientDestroyedListener(this);

            // Subscribe to all sub destinations with the same endpoint.
            List assocs = destination.getAssociations();
            for (int i = 0; i < assocs.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting) assocs.get(i);
                if (assoc.getSequenced())
                {
                    String nestedDestName = assoc.getDestination();
                    DataDestination nestedDestination = getDestination(nestedDestName);
                    // Associations whose destination has no id in the map are skipped.
                    Object nestedClientId = origSeqMgr.getClientIdForNestedDestination(origClientId, nestedDestName);
                    if (nestedClientId != null)
                    {
                        nestedDestination.getSequenceManager().subscribeToEndpoint(nestedClientId, endpoint, origSeqMgr, origClientId, maxFrequency);
                    }
                }
            }
        }

        // Recursively subscribe sub-types to support typed associations
        List subTypes = destination.getSubTypes();
        if (subTypes != null)
        {
            for (int i = 0; i < subTypes.size(); i++)
            {
                DataDestination dest = (DataDestination) subTypes.get(i);
                Object subClientId = origSeqMgr.getClientIdForNestedDestination(origClientId, dest.getId());
                if (subClientId != null)
                {
                    dest.getSequenceManager().subscribeToEndpoint(subClientId, endpoint, origSeqMgr, origClientId, maxFrequency);
                }
            }
        }
    }

    /**
     * Fills the proxy slots for an item, one per sequenced association of its leaf destination, by
     * creating or finding the nested association sequence for each. Defined slots are kept; new or
     * undefined ones are computed. Returns null when the leaf type has no associations.
     */
    int[] createProxiesForItem(int[] proxiesForItem, ItemIdentity itemIdentity, Object itemInstance, Map clientIdMap, Object endpoint, Map pendingSequences, PropertySpecifier ps)
    {
        // Get the item-specific destination so that proxies are defined with respect to
        // the subtype to which the instance belongs.
        DataDestination leafDest = destination.getItemDestination(itemInstance);
        // Associations come from the instance's leaf destination, so a sub-type's extra
        // associations get slots too.
        List associationSettings = leafDest.getAssociations();

        boolean newProxies = false;

        if (associationSettings.size() > 0)
        {
            if (proxiesForItem == null)
            {
                // Array length is the leaf's number of sequenced associations, each slot starting
                // undefined.
                proxiesForItem = new int[leafDest.getNumSequencedAssociations()];
                for (int i = 0; i < proxiesForItem.length; i++)
                {
                    proxiesForItem[i] = UNDEFINED_PROXY_INDEX;
                }
                newProxies = true;
            }

            for (Iterator nestedIter = associationSettings.iterator(); nestedIter.hasNext();)
            {
                AssociationSetting associationSetting = (AssociationSetting) nestedIter.next();
                // Non-sequenced associations and properties outside the specifier get no proxy;
                // their slot stays undefined.
                if (!associationSetting.getSequenced() ||
                    !ps.includeProperty(associationSetting.getProperty()))
                {
                    continue;
                }


                // Only create a proxy for new proxies or ones that are still undefined
                if (newProxies || (proxiesForItem[associationSetting.getProxyIndex()] == UNDEFINED_PROXY_INDEX))
                {
                    Collection nestedInstances;
                    Object nestedValue = null;
                    String propName = associationSetting.getProperty();
                    String nestedDestName = associationSetting.getDestination();
                    DataDestination nestedDestination = getDestination(nestedDestName);
                    Object nestedClientId;

                    try
                    {
                        JavaAdapter adapter = (JavaAdapter) destination.getAdapter();
                        // Lazy or load-on-demand associations with a managed-remoting
                        // fill-association operation are loaded through the adapter and the result
                        // stored back on the instance; others read the property as it is. The cast
                        // expects a JavaAdapter.
                        if (adapter.hasManagedRemotingFillAssociationOperation(propName) && (associationSetting.getLazy() || associationSetting.isLoadOnDemand()))
                        {
                            DataMessage dmsg = new DataMessage();
                            dmsg.setHeader("DSincludeSpec", propName);
                            dmsg.setBody(ItemIdentity.getIdentityFor(itemInstance, destination));
                            dmsg.setDestination(destination.getId());
                            dmsg.setOperation(DataMessage.FILL_ASSOCIATION_OPERATION);
                            nestedValue = ((DataService) destination.getService()).sendMessageToAdapter(dmsg);

                            DataService.setPropertyOnClientObject(itemInstance, propName, nestedValue);
                        }
                        else
                        {
                            nestedValue = DataService.getPropertyOnClientObject(itemInstance, propName);
                        }
                    }
                    catch (MessageException dse)
                    {
                        // Message exceptions pass through; other failures are reported with the
                        // property and class name.
                        throw(dse);
                    }
                    catch (Exception e)
                    {
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(10155, new Object[]{propName, itemInstance.getClass().getName()});
                        throw dse;
                    }

                    if (nestedValue != null)
                    {
                        // Relation values 1 and 2 are read as collections; any other relation
                        // wraps the single value; a null value becomes an empty list.
                        if (associationSetting.getRelation() == 1 ||
                            associationSetting.getRelation() == 2)
                        {
                            try
                            {
                                nestedInstances = (Collection) nestedValue;
                            }
                            catch (Exception e)
                            {
                                DataServiceException dse = new DataServiceException();
                                dse.setMessage(10156, new Object[]{destination.getId()});
                                throw dse;
                            }
                        }
                        else
                        {
                            nestedInstances = new ArrayList(1);
                            nestedInstances.add(nestedValue);
                        }
                    }
                    else
                    {
                        nestedInstances = new ArrayList(0);
                    }

                    // The association key uses the leaf destination and this item's identity, so
                    // each item's property gets its own nested sequence.
                    AssociatedItemIndex itemIndex = new AssociatedItemIndex(leafDest, itemIdentity, propName, associationSetting.getRelation(), associationSetting.getLazy(), associationSetting.getCacheReferencedItems());


                    nestedClientId = null;
                    // The nested client id comes from the client id map entry for the nested
                    // destination; without a map no client is subscribed.
                    if (clientIdMap != null)
                    {
                        // Look up a nested clientId using the clientIdMap.
                        // This list contains destination-specific id mappings.
                        nestedClientId = clientIdMap.get(nestedDestination.getId());
                    }

                    // Recursive createSequence on the nested manager shares pendingSequences, so a
                    // cycle returns the sequence already started; it is paged when the association
                    // has a non-zero page size.
                    Sequence nestedSequence = nestedDestination.getSequenceManager().createSequence(nestedInstances, null, itemIndex, null, nestedClientId, clientIdMap, endpoint, pendingSequences, false, true, ps.getSubPropertySpecifier(itemInstance, associationSetting.getProperty()), associationSetting.getPageSize() != 0, true, null);

                    proxiesForItem[associationSetting.getProxyIndex()] = nestedSequence.getSequenceId();
                }
            }
            return proxiesForItem;
        }

        return null;
    }

    void addItemIdentityToSequence(Sequence sequence, int position, ItemIdentity itemIdentity,
                                   DataServiceTransaction dtx, Object clientId, boolean addToSubscribers)
    {
        // -1 appends and records the position the sequence returns.
        if (position == -1)
        {
            position = sequence.addItemIdentity(itemIdentity, addToSubscribers, clientId);
        }
        else
        {
            int seqSize = sequence.getSequenceSize();
            // A page-filled sequence shorter than position would leave a gap, so the identity is
            // not added and the index and transaction are untouched. Example: size 40, position
            // 45.
            if (sequence.isPageFilled() && seqSize < position)
            {
                // We won't add the identity since we're page filling and this is sparse.
                return;
            }

            // A position equal to the size inserts at the end; greater positions on sequences not
            // page-filled are appended.
            if (position > seqSize)
            {
                sequence.addItemIdentity(itemIdentity, addToSubscribers, clientId);
            }
            else
            {
                sequence.addItemIdentity(position, itemIdentity, addToSubscribers, clientId);
            }
        }
        // Adds the sequence to the reverse index; a busy list (being iterated without the lock) is
        // replaced by a copy first.
        synchronized (itemIdToSequencesIndex)
        {
            BusyStateList sequenceList = (BusyStateList)
                    itemIdToSequencesIndex.get(itemIdentity);
            if (sequenceList == null)
            {
                sequenceList = new BusyStateList(6);
                itemIdToSequencesIndex.put(itemIdentity, sequenceList);
            }
            else if (sequenceList.busy != 0)
            {
                //copy the list - something may be looking at it now
                sequenceList = new BusyStateList(sequenceList);
                itemIdToSequencesIndex.put(itemIdentity, sequenceList);
            }
            sequenceList.add(sequence);
        }

        // The transaction records the insertion for its update-collection message to clients.
        if (dtx != null)
        {
            dtx.addItemIdentityToUpdateCollection(destination, sequence, position, itemIdentity, clientId);
        }

        // item added to store or has been used so remove any pending entries to remove this.
        synchronized (itemsToClean)
        {
            // The item is in use again, so any pending clean check is cancelled.
            itemsToClean.remove(itemIdentity);
        }
    }

    /**
     * Removes an identity from a sequence: first from the reverse index (copying a busy list),
     * optionally uncaching the item when no other sequence reaches it, then from the sequence list
     * under its write lock, reporting the removal to a transaction if given.
     */
    void removeItemIdentityFromSequence(Sequence sequence, int position, ItemIdentity itemIdentity,
                                        DataServiceTransaction dtx, Object clientId, boolean removeNestedSequences)
    {
        // Remove from secondary index
        boolean removeIfNecessary = false;
        synchronized (itemIdToSequencesIndex)
        {
            BusyStateList sequenceList = (BusyStateList)
                    itemIdToSequencesIndex.get(itemIdentity);
            if (sequenceList == null)
            {
                if (Log.isDebug())
                {
                    Log.getLogger("Service.Data.General").debug("Unable to find id in itemIdToSequences index.  seqId: "
                                                                          + sequence.getSequenceId() + " item id: " + itemIdentity);
                }
            }
            else if (sequenceList.busy == 0)
            {
                sequenceList.remove(sequence);
                if (removeNestedSequences)
                {
                    removeIfNecessary = true;
                }
            }
            else
            {
                //copy the list - something may be looking at it now
                sequenceList = new BusyStateList(sequenceList);
                sequenceList.remove(sequence);
                itemIdToSequencesIndex.put(itemIdentity, sequenceList);
                if (removeNestedSequences)
                {
                    removeIfNecessary = true;
                }
            }
        }

        // Runs after the reverse index update, so this sequence no longer counts as a reference.
        if (removeIfNecessary)
        {
            removeItemIfNecessary(itemIdentity);
        }

        sequence.acquireWriteLockForItemIdentities();
        try
        {
            // Remove from primary index
            List itemIdentities = sequence.getInternalItemIdentities();
            // Out-of-range positions only log, and the transaction is not told.
            if (position < itemIdentities.size())
            {
                // Fast path when position still holds the identity; otherwise it is searched by
                // value, except in a page-filled sequence shorter than position plus one.
                if (itemIdentities.get(position) != null && itemIdentities.get(position).equals(itemIdentity))
                {
                    // Remove from sequence for performance using position
                    sequence.removeItemIdentityAt(position);
                }
                else
                {
                    // In case this is a page filled sequence and the position is beyond the sequence size
                    // we do not want to remove an item identity that is not in range.
                    int seqSize = sequence.getSequenceSize();
                    if (!sequence.isPageFilled() || seqSize >= position + 1)
                    {
                        sequence.removeItemIdentity(itemIdentity);
                    }
                }

                if (dtx != null)
                {
                    dtx.removeItemIdentityFromUpdateCollection(destination, sequence, position, itemIdentity, clientId);
                }
            }
            else
            {
                if (Log.isDebug())
                {
                    Log.getLogger("Service.Data.General").debug("Unable to remove item id: " + itemIdentity + " from sequence: " + sequence + " position: " + position + " is out of range.");
                }
            }
        }
        finally
        {
            sequence.releaseWriteLockForItemIdentities();
        }
    }


    /**
     * Pushes one committed change to clients whose sequences or subscriptions involve the item. It
     * works out the item instance and identity (for an association update-collection, those of the
     * parent item), gathers interested subscribers from the leaf destination up its extends chain,
     * and sends the message.
     */
    void syncAndPushSequenceChanges(DataMessage message, DataServiceTransaction dtx)
    {

        Set interestedSubscribers = new HashSet();
        Object itemInst;
        ItemIdentity itemId;
        DataDestination leafDest;
        if (message.getOperation() == DataMessage.UPDATE_COLLECTION_OPERATION)
        {
            UpdateCollectionMessage ucmsg = (UpdateCollectionMessage) message;
            // Fill collection ids are not Maps; those changes are not pushed here.
            if (!(ucmsg.getCollectionId() instanceof Map)) return; // must be a fill sequence

            Map collectionId = (Map) ucmsg.getCollectionId();

            Map parentIdentity = (Map) collectionId.get("id");
            String parentDestinationName = (String) collectionId.get(PARENT);
            DataDestination parentDestination = destination.getDestination(parentDestinationName);

            String propName = (String) collectionId.get(PROP);
            AssociationSetting assoc = parentDestination.getAssociation(propName);

            PropertySpecifier ps;

            // Paged collections load the parent with its default properties, other associations
            // with just that property.
            if (assoc.isPagedCollection())
            {
                // Paged collections don't send a full collection so we need to get full source item with the appropriate default properties.
                ps = parentDestination.getDefaultPropertySpecifier();
            }
            else
            {
                ps = PropertySpecifier.getPropertySpecifier(parentDestination, Collections.singletonList(propName), true);
            }

            // Loaded through the transaction so its pending changes are visible.
            itemInst = dtx.getItem(parentDestinationName, parentIdentity, ps);
            itemId = parentDestination.getSequenceManager().toItemIdentity(parentIdentity);
            leafDest = parentDestination.getItemDestination(itemInst);
        }
        else
        {
            // Create and delete carry the instance in the body; update takes it from
            // DataService.getUpdateBody; any other operation returns.
            if (message.getOperation() == DataMessage.CREATE_OPERATION ||
                message.getOperation() == DataMessage.DELETE_OPERATION)
            {
                itemInst = message.unwrapBody();
            }
            else
            {
                if (message.getOperation() == DataMessage.UPDATE_OPERATION)
                {
                    itemInst = DataService.getUpdateBody(message, 2);
                }
                else
                {
                    return;
                }
            }
            itemId = toItemIdentity(message.getIdentity());
            leafDest = destination.getItemDestination(itemInst);
        }

        // Subscribers are collected from the instance's leaf destination, which also walks its
        // extends chain.
        leafDest.getSequenceManager().getLeafInterestedSubscribers(itemId, itemInst, message, dtx, interestedSubscribers);
        // The committing client is dropped when the transaction asks for it, so it does not
        // receive its own change.
        if (dtx.isRemoveCommiter())
        {
            interestedSubscribers.remove(message.getClientId());
        }

        if (interestedSubscribers.size() > 0)
        {
            // Wrap for sync
            boolean needsRewrap = destination.wrapOutgoingMessage(message, true);

            // wrapOutgoingMessage(true) runs before the push and, when it reports a rewrap is
            // needed, is called with false afterwards; with no subscribers only the false call is
            // made.
            DataService ds = (DataService) destination.getService();
            ds.pushMessageToClients(destination, interestedSubscribers, message, false);

            if (needsRewrap)
            {
                destination.wrapOutgoingMessage(message, false);
            }
        }
        else
        {
            destination.wrapOutgoingMessage(message, false);
        }
    }

    /**
     * Gathers subscribers in this leaf manager and in each extends manager, then updates the cache
     * for the change and adds manual subscribers.
     */
    void getLeafInterestedSubscribers(ItemIdentity itemId, Object itemInst, DataMessage message, DataServiceTransaction dtx, Set interestedSubscribers)
    {
        // Start on sequence belongs to leaf destination
        getInterestedSubscribers(itemId, itemInst, message, dtx, interestedSubscribers);

        // Then continue up the superclass chain
        DataDestination extDests[];
        if ((extDests = destination.getExtendsDestinations()) != null)
        {
            for (DataDestination ext : extDests)
            {
                ext.getSequenceManager().getInterestedSubscribers(itemId, itemInst, message, dtx, interestedSubscribers);
            }
        }

        // Runs after the scans, because a delete here removes the item's reverse index entry that
        // the scans rely on.
        updateCacheForMessage(itemId, message);

        // Get any manually subscribed clients that are not sequence subscribers
        DataService ds = (DataService) destination.getService();
        // Subscribers from explicit subscriptions are added even if no sequence holds the item.
        Set manualSubscribers = ds.getSubscriberIds(message, true);
        if (manualSubscribers.size() > 0)
        {
            if (Log.isDebug())
            {
                Log.getLogger("Service.Data.General").debug("Found manual subscribers: " + manualSubscribers
                                                                      + " to add to the set of autoSync subscribers: " + interestedSubscribers + " for message: " + message.getMessageId());
            }
            interestedSubscribers.addAll(manualSubscribers);
        }
    }

    private void updateCacheForMessage(ItemIdentity itemId, DataMessage message)
    {
        // Delete: drop the item from every sequence (removing single-item sequences) and uncache
        // it if nothing references it. Update: refresh a cached instance and its specifier in
        // place, only when caching is on.
        if (message.getOperation() == DataMessage.DELETE_OPERATION)
        {
            removeReferencesToItem(itemId);
            removeItemIfNecessary(itemId);
        }
        else if (message.getOperation() == DataMessage.UPDATE_OPERATION)     // update the internal cached value and more importantly PS in the entry
        {
            if (itemId != null)
            {
                Item item = items.get(itemId);  // get item from cache

                if (item != null)                     // Only bother trying to update the item if it's in the cache
                {
                    if (destination.getCacheItems())
                    {
                        item.instance = DataService.getUpdateBody(message, 2);
                        item.propertySpecifier = destination.getOperationPropertySpecifier(message);
                    }
                }
            }
            else
            {
                if (Log.isDebug())
                {
                    Log.getLogger("Service.Data.General").debug("Unable to update cache for item with NULL itemId. This item was not found in the cache.");
                }
            }
        }
    }

    /**
     * Adds every client that should see a change to itemId. For creates, updates and
     * update-collections, each subscribed fill sequence is first rebuilt by the transaction so
     * membership reflects the change; then every sequence holding the item is checked, unpaged
     * association sequences add the subscribers of their ancestors, and deletes remove the item
     * from those sequences.
     */
    void getInterestedSubscribers(ItemIdentity itemId, Object itemInst, DataMessage message, DataServiceTransaction dtx, Set interestedSubscribers)
    {
        boolean processedFills;
        if (message.getOperation() == DataMessage.CREATE_OPERATION ||
            message.getOperation() == DataMessage.UPDATE_OPERATION ||
            message.getOperation() == DataMessage.UPDATE_COLLECTION_OPERATION)
        {
            processedFills = true;
            for (Iterator sequenceItr = fillToSequenceIndex.values().iterator(); sequenceItr.hasNext();)
            {
                Sequence seq = (Sequence) sequenceItr.next();
                // Unsubscribed fills are skipped, so they are not rebuilt here.
                if (seq.getNumSubscribers() == 0)
                {
                    continue;
                }

                Sequence rebuiltSequence = dtx.rebuildSequenceIfNecessary(destination, seq, itemInst, message);
                // Paged sequences notify only clients whose subscribed ranges cover the item's
                // index.
                if (rebuiltSequence.isPaged())
                {
                    //this should be all the subscription ranges that this id should be a part of
                    convertAndAddPagedClientIds(interestedSubscribers, rebuiltSequence.indexOf(itemId), rebuiltSequence, message.getDestination());
                }
                else
                {
                    if (rebuiltSequence.containsItem(itemId))
                    {
                        convertAndAddClientIds(interestedSubscribers, rebuiltSequence.getSubscriberIds(), message.getDestination());
                    }
                }
            }
        }
        else
        {
            processedFills = false;
        }


        Object[] sequenceListArray;
        int i;
        synchronized (itemIdToSequencesIndex)
        {
            List sequenceList = (List) itemIdToSequencesIndex.get(itemId);
            if (sequenceList == null)
            {
                sequenceList = Collections.EMPTY_LIST;
            }

            // Copied to an array under the lock and iterated without it, since deletes below
            // modify the index.
            sequenceListArray = sequenceList.toArray();
            i = 0;
        } //must drop the lock b4 next step
        for (; i < sequenceListArray.length; i++)
        {
            Sequence seq = (Sequence) sequenceListArray[i];
            // Fill sequences were already handled above for creates and updates.
            if (seq.getFillParameters() != null && processedFills)
            {
                // Already processed these above
                continue;
            }

            if (seq.sequenceType() == Sequence.SEQ_ASSOC && !seq.isPaged())
            {
                // Collect the subscribers of the association ancestors of this collection.
                HashMap hm = new HashMap();
                hm.put(itemId, itemId);
                collectBackReferences(seq, itemId, message.getDestination(), hm, interestedSubscribers, false);
            }

            int itemIndex;
            // Unpaged non-deletes only need membership, so a flag 1 or -1 stands in for the index;
            // deletes and paged sequences need the real position.
            if (!seq.isPaged() && message.getOperation() != DataMessage.DELETE_OPERATION)
            {
                itemIndex = seq.containsItem(itemId) ? 1 : -1;
            }
            else
            {
                itemIndex = seq.indexOf(itemId);
            }

            if (itemIndex != -1)
            {
                if (message.getOperation() == DataMessage.DELETE_OPERATION)
                {
                    // The transaction is passed only for fill sequences, so only they record the
                    // deletion for update-collection messages.
                    removeItemIdentityFromSequence(seq, itemIndex, itemId, seq.getFillParameters() != null ? dtx : null, message.getClientId(), true);
                }

                if (seq.isPaged()) // a paged filled seq
                {
                    // add clientids for any subscribers that have the id on a page we sent to them
                    convertAndAddPagedClientIds(interestedSubscribers, itemIndex, seq, message.getDestination());
                }
                else
                {
                    convertAndAddClientIds(interestedSubscribers, seq.getSubscriberIds(),
                                           message.getDestination());
                }
            }
            else if (message.getOperation() == DataMessage.DELETE_OPERATION)
            {
                // A delete of an item not found now still notifies subscribers if the
                // transaction's original copy of the sequence held it.
                if (dtx.hasItemInOriginalSequence(destination, seq, itemId))
                {
                    //this sequence originally contained the id
                    convertAndAddClientIds(interestedSubscribers, seq.getSubscriberIds(),
                                           message.getDestination());
                }
            }
        }
    }

    /**
     * <p>Given an index into a sequence and a sequence, collect all the clientIDs that are subscribed to any
     * range in the sequence that contains the index.</p>
     *
     * @param dst       add the clientIds to the dst collection
     * @param itemIndex index into the sequence in question
     * @param seq       sequence
     */
    void convertAndAddPagedClientIds(Set dst, int itemIndex, Sequence seq, String targetDest)
    {
        // Subscriber entries map a client to a marker string for the whole sequence, a marker for
        // no pages, or a linked list of ranges sorted by start; markers are compared by reference.
        // Example: a range at pos 20 with num 10 covers index 25 (diff 5), while index 15 (diff
        // -5) ends the scan.
        Map subscriberEntries = seq.getSubscriberEntries();
        // Ids are translated when the target destination is not this one.
        boolean convertId = !targetDest.equals(destination.getId());
        for (Iterator it = subscriberEntries.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry ent = (Map.Entry) it.next();
            Object clientId = ent.getKey();
            Object subEntryObj = ent.getValue();
            if (subEntryObj == "subscribedToAll")
            {
                convertAndAddClientId(dst, convertId, clientId, targetDest);
            }
            else if (subEntryObj != "(no pages)")
            {
                for (Sequence.SubscriptionEntry entry = (Sequence.SubscriptionEntry) subEntryObj;
                     entry != null; entry = entry.next)
                {
                    int diff = itemIndex - entry.pos;
                    if (diff < 0)
                    {
                        // List is sorted by position so no point of continuing.
                        break;
                    }

                    if (diff < entry.num)
                    {
                        convertAndAddClientId(dst, convertId, clientId, targetDest);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds clientId to dst, translating it first through its client id map when convert is set; a
     * missing map or entry is logged and nothing added.
     */
    void convertAndAddClientId(Set dst, boolean convert, Object clientId, String targetDest)
    {
        if (convert)
        {
            final Map clientIdMap = (Map) clientIdToClientIdMapIndex.get(clientId);
            if (clientIdMap == null)
            {
                if (Log.isError())
                {
                    Log.getLogger("Service.Data.General").error("Can't find clientIdMap for client: " + clientId +
                                                                          " dest: " + targetDest);
                }
            }
            else
            {
                clientId = clientIdMap.get(targetDest);
                if (clientId == null)
                {
                    if (Log.isError())
                    {
                        Log.getLogger("Service.Data.General").error("Can't find clientId in map for destination: " + targetDest +
                                                                              " map: " + clientIdMap);
                    }
                }
                else
                {
                    dst.add(clientId);
                }
            }
        }
        else
        {
            dst.add(clientId);
        }
    }

    void convertAndAddClientIds(Set dst, Set src, String targetDest)
    {
        // Same destination: every subscriber is added as is; otherwise each one is translated.
        if (targetDest.equals(destination.getId()))
        {
            dst.addAll(src);  // Straight copy from sequence
        }
        else
        {
            // Convert all source clientIds from one destination to the other.
            for (Object clientId : src)
            {
                convertAndAddClientId(dst, true, clientId, targetDest);
            }
        }
    }

    /**
     * Whether some fill or single-item sequence still reaches the item, directly or through a
     * chain of parent items in association sequences. visited, keyed by destination id and
     * identity, stops cycles; a key seen before counts as not referenced on that path. The check
     * covers this manager and each extends manager.
     */
    boolean isItemReferenced(ItemIdentity itemId, Map visited)
    {
        ArrayKey itemKey = getItemIdDestinationKey(itemId);
        if (visited.get(itemKey) != null)
        {
            return false;
        }

        visited.put(itemKey, Boolean.TRUE);

        if (isItemReferencedInternal(itemId, visited))
        {
            return true;
        }

        DataDestination superDests[] = destination.getExtendsDestinations();
        if (superDests != null)
        {
            // Iterate over base sequence managers
            for (DataDestination superDest : superDests)
            {
                if (superDest.getSequenceManager().isItemReferencedInternal(itemId, visited))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the sequences holding the identity in this manager: any non-association sequence is a
     * root reference; an association sequence passes the question to its parent item's manager.
     * The busy count lets the list be read without the lock while writers copy it.
     */
    boolean isItemReferencedInternal(ItemIdentity itemId, Map visited)
    {
        BusyStateList l;
        synchronized (itemIdToSequencesIndex)
        {
            l = (BusyStateList) itemIdToSequencesIndex.get(itemId);
            if (l == null) return false; // not in itemIdToSequencesIndex

            l.busy++; // ensure collection is not updated (copied) while we're in the loop
        }
        try
        {
            // look for sequence referencing parent items
            for (int i = 0; i < l.size(); i++)
            {
                Sequence rs = (Sequence) l.get(i);
                if (rs.getAssociatedItemIndex() == null)
                {
                    return true; // not an association == root sequence
                }

                ItemIdentity parentId = rs.getAssociatedItemIndex().getRelatedItemId();
                if (rs.getAssociatedItemIndex().getRelatedDestination().getSequenceManager().isItemReferenced(parentId, visited))
                {
                    return true;
                }
            }
            return false; // not in referencing sequences
        }
        finally
        {
            synchronized (itemIdToSequencesIndex)
            {
                l.busy--;
            }
        }
    }

    // Only remove the physical CACHED item - leave identity mappings!
    void removeItem(ItemIdentity itemId)
    {
        // Removes only the cached Item, here and in every extends manager; sequences and the
        // reverse index keep the identity.
        Item item = items.remove(itemId);
        if (Log.isDebug())
        {
            if (item != null)
            {
                if (item.instance != null)
                {
                    Log.getLogger("ServiceDetail.Data.General").debug("Removed item from cache: " +
                                                                         destination.getId() + destination.itemToIdString(item.instance));
                }
            }
        }

        DataDestination superDests[] = destination.getExtendsDestinations();
        if (superDests != null)
        {
            // remove from base sequence managers
            for (DataDestination superDest : superDests)
            {
                superDest.getSequenceManager().removeItem(itemId);
            }
        }
    }

    /**
     * Deletes the reverse index entry and removes the identity from each sequence; a single-item
     * sequence is removed outright.
     */
    void removeReferencesToItem(ItemIdentity itemId)
    {
        BusyStateList l;
        synchronized (itemIdToSequencesIndex)
        {
            l = (BusyStateList) itemIdToSequencesIndex.remove(itemId);
            if (l == null) return; // not in itemIdToSequencesIndex

            l.busy++; // ensure collection is not updated (copied) while we're in the loop
        }
        try
        {
            for (int i = 0; i < l.size(); i++)
            {
                Sequence seq = (Sequence) l.get(i);
                seq.removeItemIdentity(itemId);
                // Special case: if the item is singular
                // remove the sequence that it is in, since its only containing itself
                if (seq.sequenceType() == Sequence.SEQ_SMO)
                    removeSequence(seq); // Last reference, remove it
            }
        }
        finally
        {
            synchronized (itemIdToSequencesIndex)
            {
                l.busy--;
            }
        }
    }

    /**
     * This method is called when recursively removing nested sequences.
     */

    void removeItemIfNecessary(ItemIdentity itemId)
    {
        // Null identities stand for empty slots and are ignored.
        if (itemId == null)
        {
            return;
        }

        // we are about to delete this if necessary so remove any pending clean entry.
        synchronized (itemsToClean)
        {
            // Any pending delayed check is cancelled since the check happens now.
            itemsToClean.remove(itemId);
        }

        Item item = items.get(itemId);
        // The reference check runs in the item's leaf manager, which also covers its extends
        // chain.
        if (item != null && !item.leafDestination.getSequenceManager().isItemReferenced(itemId, new HashMap()))
        {
            item.leafDestination.getSequenceManager().removeItem(itemId);

            // An uncached item's nested association sequences are removed too, found through its
            // proxy ids; undefined slots are skipped and a missing child destination is logged and
            // skipped. Removing a child sequence removes its identities, which comes back here for
            // each child item.
            if (item.proxies != null)
            {
                // Association settings come from the leaf destination so proxy indexes line up
                // with how the proxies were built.
                List associationSettings = item.leafDestination.getMetadataSettings().getAssociationSettings();

                for (int i = 0; i < associationSettings.size(); i++)
                {
                    AssociationSetting assoc = (AssociationSetting) associationSettings.get(i);
                    if (assoc.getSequenced())
                    {
                        DataDestination childDestination = getDestination(assoc.getDestination());
                        if (childDestination == null)
                        {
                            Object[] debugArgs = new Object[2];
                            debugArgs[0] = destination.getId();
                            debugArgs[1] = assoc.getDestination();
                            Log.getLogger("Service.Data.General").debug("During removal of items from sequence of destination \"{0}\", skipping removal of associated sequence for destination \"{1}\" because that destination no longer exists", debugArgs);
                            continue;
                        }
                        SequenceManager childSequenceManager = childDestination.getSequenceManager();
                        int childSeqIx = item.proxies[assoc.getProxyIndex()];

                        if (childSeqIx == UNDEFINED_PROXY_INDEX)
                        {
                            continue;
                        }

                        Sequence childSeq = childSequenceManager.getSequence(childSeqIx);
                        if (childSeq != null) // This seq could have already been removed
                        {
                            childSequenceManager.removeSequence(childSeq, childSeqIx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a snapshot list of sequences holding the identity, empty when none.
     */
    List getSequenceReferences(ItemIdentity identity)
    {
        List sequenceList;
        synchronized (itemIdToSequencesIndex)
        {
            sequenceList = (List) itemIdToSequencesIndex.get(identity);
            if (sequenceList == null)
            {
                sequenceList = Collections.EMPTY_LIST;
            }
            sequenceList = Arrays.asList(sequenceList.toArray());
        }
        return sequenceList;
    }

    /**
     * Compares two identity Maps over the configured identity properties. Values equal by == or
     * equals match; values of different Number classes match when their double values are equal,
     * example Integer 5 and Long 5. A null on one side only does not match.
     */
    boolean compareIds(Map id1, Map id2)
    {
        if (id1 == id2)
        {
            return true;
        }
        if (id1 == null || id2 == null)
        {
            return false;
        }
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (Iterator it = idPropNames.iterator(); it.hasNext();)
        {
            Object idPropName = it.next();
            Object idval1 = id1.get(idPropName);
            Object idval2 = id2.get(idPropName);
            if (idval1 == idval2)
                continue;
            else if (idval1 == null || idval2 == null)
                return false;
            if (!idval1.equals(idval2))   // numbers of different types, e.g. an int and a long, may still be equal
            {
                if (idval1.getClass() != idval2.getClass() &&
                    idval1 instanceof Number &&
                    idval2 instanceof Number)
                {
                    if (((Number) idval1).doubleValue() != ((Number) idval2).doubleValue())
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same comparison reading identity properties from two objects; here unequal numbers are
     * compared by double value whatever their classes.
     */
    boolean compareIdsInItems(Object id1, Object id2)
    {
        if (id1 == id2)
        {
            return true;
        }
        if (id1 == null || id2 == null)
        {
            return false;
        }
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (Iterator it = idPropNames.iterator(); it.hasNext();)
        {
            String idPropName = (String) it.next();
            Object idval1 = DataService.getPropertyOnClientObject(id1, idPropName);
            Object idval2 = DataService.getPropertyOnClientObject(id2, idPropName);

            if (idval1 == idval2)
                continue;
            else if (idval1 == null)
                return false;
            else if (idval2 == null)
                return false;

            if (!idval1.equals(idval2))  // numbers of different types, e.g. an int and a long, may still be equal
            {
                if ((idval1 instanceof Number) && (idval2 instanceof Number))
                {
                    if (((Number) idval1).doubleValue() != ((Number) idval2).doubleValue())
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Copies each identity property value from src onto dst.
     */
    void copyIdInItem(Object src, Object dst)
    {
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (Iterator it = idPropNames.iterator(); it.hasNext();)
        {
            String idPropName = (String) it.next();
            Object srcIdVal = DataService.getPropertyOnClientObject(src, idPropName);
            DataService.setPropertyOnClientObject(dst, idPropName, srcIdVal);
        }
    }

    /**
     * Sum of identity property hash codes; nulls add 0, and the sum does not depend on property
     * order.
     */
    int idHashCode(Object item)
    {
        if (item == null)
            return 0;
        int hc = 0;
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (Iterator it = idPropNames.iterator(); it.hasNext();)
        {
            String idPropName = (String) it.next();
            Object idVal = DataService.getPropertyOnClientObject(item, idPropName);
            if (idVal != null)
            {
                hc += idVal.hashCode();
            }
        }
        return hc;
    }

    /**
     * Counts are read under this and the reverse index lock; the sequence total is fills plus
     * associations plus single-item sequences. The detailed listing at the end goes through the
     * logger's debug call.
     */
    void logSequenceInfo(String info)
    {
        int numClients;
        int numItems;
        int numFills;
        int numAssociations;
        int numSeq;
        int numNestedClients;
        synchronized (this)            // numSubscribers
        {
            numClients = subscriberToSequencesIndex.size();
            synchronized (itemIdToSequencesIndex)      // numItems
            {
                numItems = itemIdToSequencesIndex.size();
            }
            numFills = fillToSequenceIndex.size();
            numAssociations = aiiToSequenceIndex.size();
            numSeq = numFills + numAssociations + numSMOSequences;
            numNestedClients = clientIdToClientIdMapIndex.size();
        }
        if (Log.isDebug())
        {
            Log.getLogger("Service.Data.General").debug(info +
                                                                  " sequence info for: " + destination.getId() +
                                                                  " numSequences=" + numSeq +
                                                                  " numClients=" + numClients +
                                                                  " numItems=" + numItems +
                                                                  " numFills=" + numFills +
                                                                  " numAssociations=" + numAssociations +
                                                                  " numSMOSequences=" + numSMOSequences +
                                                                  " numNestedClients=" + numNestedClients);
        }
        Log.getLogger("Service.Data.General").debug(getSequenceInfo());
    }

    /**
     * Total sequences as fills plus associations plus single-item sequences.
     */
    public int getSequenceCount()
    {
        synchronized (this)
        {
            return fillToSequenceIndex.size() + aiiToSequenceIndex.size() + numSMOSequences;
        }
    }

    public int getAssociationCount()
    {
        synchronized (this)
        {
            return aiiToSequenceIndex.size();
        }
    }

    public int getFillCount()
    {
        synchronized (this)
        {
            return fillToSequenceIndex.size();
        }
    }

    public int getClientCount()
    {
        synchronized (this)
        {
            return subscriberToSequencesIndex.size();
        }
    }

    public int getSMOSequenceCount()
    {
        synchronized (this)
        {
            return numSMOSequences;
        }
    }

    /**
     * Counts distinct identities in the reverse index, not cached Items.
     */
    public int getItemCount()
    {
        synchronized (itemIdToSequencesIndex)
        {
            return itemIdToSequencesIndex.size();
        }
    }

    /**
     * Fill sequences only, as a live unmodifiable view of the concurrent index.
     */
    Collection<Sequence> getAllSequences()
    {
        synchronized (this)
        {
            return Collections.unmodifiableCollection(fillToSequenceIndex.values());
        }
    }

    /**
     * @exclude
     */
    static class ProxyInfoKey
    {
        /**
         * Key that lets createProxyInfoMap build one proxy map per identity and destination object
         * within a request.
         */
        ItemIdentity identity;
        DataDestination dest;

        ProxyInfoKey(ItemIdentity id, DataDestination dest)
        {
            identity = id;
            this.dest = dest;
        }

        public boolean equals(Object other)
        {
            if (!(other instanceof ProxyInfoKey))
            {
                return false;
            }
            ProxyInfoKey otherKey = (ProxyInfoKey) other;
            // Destinations compare by reference; identities by equals, allowing null.
            return areEqual(otherKey.identity, identity) && otherKey.dest == dest;
        }

        /**
         * identity must not be null here.
         */
        public int hashCode()
        {
            return identity.hashCode() * 13 + dest.hashCode();
        }
    }

    ItemIdentity toItemIdentity(Map identity)
    {
        return ItemIdentity.toItemIdentity(identity, destination);
    }

    /**
     * null gives null; every element must be a Map, or IllegalArgumentException is thrown.
     */
    private List<ItemIdentity> toItemIdentities(List identities)
    {
        if (identities == null)
        {
            return null;
        }
        ArrayList<ItemIdentity> identityList = new ArrayList<ItemIdentity>(identities.size());
        for (Object itemIdentity : identities.toArray())
        {
            if (!(itemIdentity instanceof Map))
            {
                throw new IllegalArgumentException("itemIdentity entry must be a map: " + itemIdentity);
            }
            identityList.add(toItemIdentity((Map) itemIdentity));
        }
        return identityList;
    }

    private static boolean areEqual(Object o1, Object o2)
    {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Called for clients registered through subscribeToEndpoint when they are destroyed.
     */
    public void messageClientDestroyed(MessageClient client)
    {
        unsubscribeClient(client.getClientId());
    }

    public void messageClientCreated(MessageClient client)
    {
        //We do nothing, but MessageClientListener.messageClientCreated must be implemented
    }

    /**
     * Computed once and stored on the sequence: true only for fill sequences, and with a Java
     * adapter only when it reports the fill needs auto refresh.
     */
    public boolean getAutoRefresh(Sequence seq)
    {
        if (!seq.getAutoRefreshKnown())
        {
            ServiceAdapter adapter = destination.getAdapter();
            seq.setAutoRefresh(seq.getFillParameters() != null && ((!(adapter instanceof JavaAdapter) || ((JavaAdapter) adapter).fillNeedsAutoRefresh(seq.getFillParameters()))));
        }
        return seq.getAutoRefresh();
    }

    /**
     * Returns the sequence state as a string.
     *
     * @return the sequence state as a string.
     */
    public String getSequenceInfo()
    {
        // Lists pending clean entries, then each live sequence from a snapshot taken under the
        // sequences lock.
        StringBuffer sb = new StringBuffer();

        synchronized (itemsToClean)
        {
            if (itemsToClean.size() > 0)
            {
                sb.append(": Items waiting to be released: ");
                sb.append(itemsToClean.keySet().toString());
                sb.append(StringUtils.NEWLINE);
            }
        }

        Object[] sequenceSnapshot;
        synchronized (sequences)
        {
            sequenceSnapshot = sequences.toArray();
        }
        for (Object sequence : sequenceSnapshot)
        {
            Sequence seq = (Sequence) sequence;

            if (seq != null)
            {
                sb.append("    ");
                sb.append(seq.toString());
                sb.append(StringUtils.NEWLINE);
            }
        }

        return sb.toString();
    }

    /**
     * Key pairing destination id and identity, so equal identities in different destinations stay
     * distinct.
     */
    private ArrayKey getItemIdDestinationKey(ItemIdentity itemId)
    {
        Object[] uniqueArray = new Object[2];
        uniqueArray[0] = destination.getId();
        uniqueArray[1] = itemId;

        return new ArrayKey(uniqueArray);
    }

    /**
     * Collects all the clients in which this type of object is referenced.
     *
     * @param visitedItems HashMap used to check for recursive cycles
     */
    void collectBackReferences(Object currentObject, ItemIdentity fromId, String originalDestination, HashMap visitedItems, Set interestedSubscribers, boolean isLeaf)
    {
        // Could be either an ItemIdentity or a Sequence.
        if (currentObject instanceof ItemIdentity)
        {
            // Item case: on leaf visits, stop if this destination and identity were seen; then
            // visit every sequence holding the item, and on leaf visits also the extends managers,
            // which skip the seen check.
            ItemIdentity itemId = (ItemIdentity) currentObject;

            // This is only checked if we are currently processing an item, not a sequence
            if (isLeaf)
            {
                // Do not process this object if we've hit this stack before, this is a recursive
                // reference.
                final ArrayKey arrayKey = getItemIdDestinationKey(itemId);
                if (visitedItems.get(arrayKey) != null)
                {
                    return;
                }
                else
                {
                    visitedItems.put(arrayKey, itemId);
                }
            }
            // Get all the sequences that reference this type.
            Iterator allSeqIter;
            BusyStateList allSequences;

            // acquire a read lock on the arraylist
            synchronized (itemIdToSequencesIndex)
            {
                // The busy count protects the list while it is iterated without the lock.
                allSequences = (BusyStateList) itemIdToSequencesIndex.get(itemId);
                if (allSequences != null)
                    allSequences.busy++;
            }
            try
            {
                if (allSequences != null)
                {
                    allSeqIter = allSequences.iterator();
                    while (allSeqIter.hasNext())
                    {
                        Sequence seq = (Sequence) allSeqIter.next();
                        collectBackReferences(seq, itemId, originalDestination, visitedItems, interestedSubscribers, false);
                    }
                }
            }
            finally
            {
                synchronized (itemIdToSequencesIndex)
                {
                    // remove a read lock on the arraylist
                    if (allSequences != null)
                        allSequences.busy--;
                }
            }

            if (isLeaf)
            {
                // Iterate over all extended destinations
                DataDestination extDsts[] = destination.getExtendsDestinations();
                if (extDsts != null)
                {
                    for (int i = 0; i < extDsts.length; i++)
                    {
                        extDsts[i].getSequenceManager().collectBackReferences(currentObject, null, originalDestination, visitedItems, interestedSubscribers, false);
                    }
                }
            }
        }
        else
        {
            Sequence seq = (Sequence) currentObject;
            // Fill and single-item sequences are roots: their subscribers are translated to the
            // original destination through each subscriber's client id map, skipping those without
            // an entry.
            if (seq.sequenceType() == Sequence.SEQ_FILL || seq.sequenceType() == Sequence.SEQ_SMO)
            {
                // Add the client-ids from the current sequence.
                for (Iterator subsIter = seq.getSubscriberIds().iterator(); subsIter.hasNext();)
                {
                    Object sub = subsIter.next();
                    Object destSub = getClientIdForNestedDestination(sub, originalDestination);
                    if (destSub != null)
                    {
                        interestedSubscribers.add(destSub);
                    }
                }
            }
            else if (seq.sequenceType() == Sequence.SEQ_ASSOC)
            {
                // This is an association sequence.
                if (!seq.isPaged())
                {
                    // Get the ancestor property from the parent item
                    SequenceManager assocSeqMan = seq.getAssociatedItemIndex().getRelatedDestination().getSequenceManager();
                    // Unpaged association: continue from the parent item, in its leaf manager when
                    // the parent is cached, as a leaf visit.
                    ItemIdentity parentItemId = seq.getAssociatedItemIndex().getRelatedItemId();
                    SequenceManager.Item parentItem = assocSeqMan.getItem(parentItemId);
                    if (parentItem != null)
                    {
                        assocSeqMan = parentItem.leafDestination.getSequenceManager();
                    }

                    // Collect the back references for the parent item.
                    assocSeqMan.collectBackReferences(parentItemId, null, originalDestination, visitedItems, interestedSubscribers, true);
                }
                else
                {
                    // Paged sequence - either add all clients or just subscribers to pages containing the fromId.
                    if (fromId == null)
                    {
                        // Add all clients from the sequence.
                        convertAndAddClientIds(interestedSubscribers, seq.getSubscriberIds(), originalDestination);
                    }
                    else
                    {
                        // Paged association: with no originating item every subscriber is added,
                        // otherwise only those whose ranges cover its index.
                        int itemIndex = seq.indexOf(fromId);
                        if (itemIndex != -1)
                        {
                            convertAndAddPagedClientIds(interestedSubscribers, itemIndex, seq, originalDestination);
                        }
                    }
                }
            }
            else
            {
                Log.getLogger("Service.Data.General").error("Attempt to collect back references for a sequence of unknown type: "
                                                                      + seq.sequenceType() + " sequence: " + seq.toString());
            }
        }
    }// end collectBackReferences

    /**
     * Debug listing of every cached identity and its Item.
     */
    public String getItemInfo()
    {
        StringBuilder sb = new StringBuilder(30);
        sb.append("items.size: ").append(items.size()).append('\n');

        for (Map.Entry<ItemIdentity, SequenceManager.Item> ent : items.entrySet())
        {
            ItemIdentity id = ent.getKey();
            SequenceManager.Item item = ent.getValue();

            sb.append("    id: ").append(id).append(" : ").append(item).append('\n');
        }
        return sb.toString();
    }

    protected String getLogCategory()
    {
        return "Service.Data.General";
    }

    /**
     * Creates and registers the management control once, under the destination's control.
     */
    public void setupControl()
    {
        if (!controlIsSetup)
        {
            controller = new SequenceManagerControl(this, destination.getControl());
            controller.register();
            super.setControl(controller);
            controlIsSetup = true;
        }
    }

    public PropertySpecifier getIncludeAllSpecifier()
    {
        return includeAllSpecifier;
    }

    public PropertySpecifier getIncludeDefaultSpecifier()
    {
        return includeDefaultSpecifier;
    }
}
