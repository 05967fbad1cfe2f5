package flex.data;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.Sync;
import EDU.oswego.cs.dl.util.concurrent.SyncList;

import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Sequence is an ordered list of item identities that is managed by the DataService.
 * The list can represent a collection of items obtained by a fill, an association of an item
 * with another set of items, or a single item.
 * <br><br>
 * There are various properties related to subscription, such as
 * whether the sequence is paged and if it is currently subscribed to by a particular client.
 *
 */
public final class Sequence
{
    /** Specifies that a subscriber is subscribed to all items in the sequence. */
    static final String SUBSCRIBED_TO_ALL = "subscribedToAll";

    /** Specifies that the sequence is paged and no range of items have been
        subscribed to yet. */
    static final String SUBSCRIBED_PAGED = "(no pages)";

    // represents whether the sequence is paged.
    private boolean paged = false;

	/** Internal data structure that maintains the order of the item identities. */
    private BagList internalItemIds;

    /**
     * Guards internalItemIds and is shared with the SyncList view. Reentrant, and it prefers
     * waiting writers over new readers.
     */
    private ReadWriteLock itemIdsLock;

    /** Cached synchronized view of the item IDs. */
    private SyncList cachedSyncItemIds = null;

    private int sequenceId;

    // Information about the sequence when it represents an association.
    // If it's null and fillParams is null, then the Sequence represents a single item.
    private AssociatedItemIndex associatedItemIndex;

    // Information about the fill parameters used to obtain the sequence
    // if it represents a collection of items obtained through a fill.
    private Object[] fillParams;

    // Page fill information.
    private boolean pageFilled = false;
    private int pageFillPageSize;
    private boolean pagedFillLastPageRetrieved = false; 
    private boolean pageFilledDynamicSize = false;

    // Key is the client ID.
    // Value maybe one of 3 values:
    // 1) SUBSCRIBED_TO_ALL, indicating all elements subscribed to.
    // 2) SUBSCRIBED_PAGED, indicating that the sequence is paged and nothing has been subscribed yet.
    // 3) a SubscriptionEntry, indicating the currently subscribed ranges. The ranges are stored
    //    in a linked list.
    private ConcurrentHashMap subscriberEntries;

    /**
     * Represents a node in a linked list of items in the sequence that are subscribed to.
     */
    static class SubscriptionEntry
    {
        /**
         * Ranges are half-open, covering [pos, pos+num). The merge and shift logic relies on nodes
         * being sorted by ascending pos.
         */
        int pos; // first position of the range
        int num; // number of positions in the range
        SubscriptionEntry next;
        SubscriptionEntry prev;

        /**
         * Sets only this node's own links; callers must point the neighbours back at it.
         */
        SubscriptionEntry(int p, int n, SubscriptionEntry prevArg, SubscriptionEntry nextArg)
        {
            pos = p;
            num = n;
            prev = prevArg;
            next = nextArg;
        }

        public String toString()
        {
            // The printed end is exclusive: pos 10 with num 5 prints [10-15], followed by the
            // ranges of the next nodes.
            return "[" + pos + "-" + (pos+num) + "]" + ((next == null) ? "" : next.toString());
        }
    }

    // Whether to automatically merge new results when a fill on the Sequence
    // is invoked again.
    private boolean autoRefreshKnown = false;
    /**
     * autoRefresh defaults to true. autoRefreshKnown stays false until setAutoRefresh is called,
     * so callers can tell the default apart from an explicit setting.
     */
    private boolean autoRefresh = true;

    /**
     * Creates a new Sequence with an empty list of item identities.
     */
    public Sequence()
    {
        subscriberEntries = new ConcurrentHashMap();
        internalItemIds = new BagList();
        itemIdsLock = new ReentrantWriterPreferenceReadWriteLock();
    }

    /** The Sequence represents a single item. */
    public static final int SEQ_SMO = 1;
    /** The Sequence represents a list of items obtained via association. */
    public static final int SEQ_ASSOC = 2;
    /** The Sequence represents a list of items obtained via a fill call. */
    public static final int SEQ_FILL = 3;

    /**
     * Returns the type of sequence of this Sequence instance.
     * Determined by the fill parameters and the associatedItemIndex.
     *
     * @return the type of sequence of this Sequence instance.
     */
    public int sequenceType()
    {
        // fillParams will be null for Sequences associated with SMOs,
        // but not null for Sequences associated with FillObjects.
        // They're null also for a single item collection.
        if (fillParams != null)
            return SEQ_FILL;
        else if (associatedItemIndex != null)
            return SEQ_ASSOC;
        else
            return SEQ_SMO;
    }

    /**
     * Returns information about the sequence when it represents an association.
     *
     * @return Information about the sequence when it represents an association.
     */
    public AssociatedItemIndex getAssociatedItemIndex()
    {
        return associatedItemIndex;
    }

    /**
     * Sets information about the sequence when it represents an association.
     *
     * @param index Information about the sequence when it represents an association.
     */
    public void setAssociatedItemIndex(AssociatedItemIndex index)
    {
        associatedItemIndex = index;
    }

    /**
     * Returns information about the fill parameters used to obtain the sequence
     * if it represents a collection of items obtained through a fill.
     *
     * @return Information about the fill parameters used to obtain the sequence
     * if it represents a collection of items obtained through a fill.
     */
    public Object[] getFillParameters()
    {
        return fillParams;
    }

    /**
     * Sets information about the fill parameters used to obtain the sequence
     * if it represents a collection of items obtained through a fill.
     *
     * @param fillParams Information about the fill parameters used to obtain the sequence
     * if it represents a collection of items obtained through a fill.
     */
    public void setFillParameters(Object[] fillParams)
    {
        this.fillParams = fillParams;
    }

    /**
     * Returns the identity of the collection associated with this Sequence.
     * @return The identity of the collection associated with this Sequence:
     *         the fill parameters, the collection id of the associatedItemIndex, or null.
     */
    public Object getCollectionId()
    {
        // When both fill parameters and an association are set, the fill parameters win, matching
        // sequenceType. For a fill, the parameter array itself serves as the id.
        return (fillParams != null) ? fillParams :
            ((associatedItemIndex == null) ? null : associatedItemIndex.getCollectionId());
    }

    /**
     * Adds a item identity to the end of the sequence and returns the position of the
     * item identity in this sequence. If this sequence represents a paged
     * collection of items, then this method will also update this sequence's
     * subscription ranges using some heuristics.
     *
     * @param itemId The item identity to add to the end of this sequence.
     * @param addToSubscribers Only used when the sequence is paged: whether new items added to the
     * end of the collection should be added to the subscribed ranges of each subscriber.
     * @param creatorClientId Only used when the sequence is paged: the id of the client which
     * created the item (i.e., did a createItem operation with it); may be null.
     *
     * @return the position in the sequence that the identity was added.
     */
    public int addItemIdentity(ItemIdentity itemId, boolean addToSubscribers, Object creatorClientId)
    {
        acquireWriteLockForItemIdentities();
        try
        {
            // The size before the add is the index of the appended identity.
            int ret = internalItemIds.size();
            internalItemIds.add(ret,itemId);

            // If the sequence is paged, then the subscription entries of each
            // subscriber must be updated.
            // If page filled, only do this for non-null itemIds.
            if (paged && (!pageFilled || (itemId != null)))
                addToSubscribedRanges(ret, addToSubscribers, creatorClientId);
            
            // In page-filled mode a null identity is appended without touching subscribed ranges.
            // isPageFilledToCompletion treats a sequence holding any null entry as incomplete.
            return ret;
        }
        finally
        {
            releaseWriteLockForItemIdentities();
        }
    }

    /**
     * Adds a item identity at the specified position within the sequence.
     *
     * @param position The position at which to add the item identity.
     * @param itemId The item identity to add to this sequence.
     * @param addToSubscribers Only used when the sequence is paged: whether new items added
     * within this collection should be added to the subscribed ranges of each subscriber.
     * @param creatorClientId Only used when the sequence is paged: the id of the client
     * which created the item (i.e., did a createItem() with it).
     */
    public void addItemIdentity(int position, ItemIdentity itemId,
                                boolean addToSubscribers, Object creatorClientId)
    {
        acquireWriteLockForItemIdentities();
        try
        {
            // Unlike the append, a positional insert updates the ranges even for a null identity
            // in page-filled mode.
            internalItemIds.add(position,itemId);

            // If the sequence is paged, then the subscription entries of each
            // subscriber must be updated.
            if (paged)
                addToSubscribedRanges(position, addToSubscribers, creatorClientId);
        }
        finally
        {
            releaseWriteLockForItemIdentities();
        }
    }

    /**
     * Removes an item identity from this sequence. If this
     * sequence represents a paged collection of items, then this method will
     * also update this sequence's subscription ranges using some heuristics.
     *
     * @param itemId The item identity to remove.
     */
    public void removeItemIdentity(ItemIdentity itemId)
    {
        acquireWriteLockForItemIdentities();
        try
        {
            if (paged)
            {
                // Find the position of the first occurrence of the deleted identity
                // and update each subscription entry.
                int pos = internalItemIds.indexOf(itemId);
                // Ranges are updated only when the identity was found, and only its first
                // occurrence is removed.
                if (pos != -1)
                {
                    // remove the first occurrence of the itemId
                    internalItemIds.remove(pos);
                    removeFromSubscribedRanges(pos);
                }
            }
            else
            {
                // A sequence that is not paged has no ranges to shift.
                internalItemIds.remove(itemId);
            }

        }
        finally
        {
            releaseWriteLockForItemIdentities();
        }
    }

    /**
     * Removes the item identity at the specified index of this sequence. If
     * this sequence represents a paged collection of items, then this method will
     * also update this sequence's subscription ranges using some heuristics.
     *
     * @param index The index in this sequence of the item identity to remove.
     */
    public void removeItemIdentityAt(int index)
    {
        acquireWriteLockForItemIdentities();

        try
        {
            Object oldId = internalItemIds.remove(index);
            // Ranges shift only when the removed entry was non-null; removing a null entry leaves
            // them unchanged.
            if (oldId != null && paged)
                removeFromSubscribedRanges(index);
        }
        finally
        {
            releaseWriteLockForItemIdentities();
        }
    }

    /**
     * Returns a thread-safe view of the ordered list of item ids of this sequence.
     * Note that the list only contains the ids and not the actual values represented by the ids.
     * Thread safety is ensured by the private ReadWriteLock of this sequence; the view is cached.
     */
    public SyncList getItemIdentities()
    {
        SyncList res = cachedSyncItemIds;
        if (res == null)
        {
            // The view shares this sequence's lock, so its reads and writes exclude the locked
            // methods here. Creation is not synchronized, so concurrent first calls may each build
            // a view. Both views wrap the same list and lock.
            res = new SyncList(internalItemIds, itemIdsLock);
            cachedSyncItemIds = res;
        }
        return res;
    }
    /**
     * Returns the number of cached items in this Sequence.
     * Acquires a read lock while reading the size.
     *
     * @return the number of cached items in this Sequence.
     */
    public int getSequenceSize()
    {
        acquireReadLockForItemIdentities();
        try
        {
            return internalItemIds.size();
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }

    /**
     * Returns the server-side identity of the sequence.
     *
     * @return the server-side identity of the sequence.
     */
    public int getSequenceId()
    {
        return sequenceId;
    }

    /**
     * Sets the server-side identity of the sequence.
     *
     * @param sequenceId the server-side identity of the sequence.
     */
    public void setSequenceId(int sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    /**
     * Adds a client as a subscriber of this Sequence.
     *
     * @param clientId The client to add as a subscriber.
     * @param paged Whether the client subscribes to pages of the sequence.
     *
     * @return True if the addition is successful, false otherwise.
     * If the client is aready subscribed, then nothing is done and false is
     * returned.
     */
    public boolean addSubscriber(Object clientId, boolean paged)
    {
        // if the sequence is currently subscribed to by the client,
        // do nothing.
        if (subscriberEntries.containsKey(clientId))
            return false;

        // Since a subscriber has been added and the sequence is not subscribed
        // to by them, the client becomes a subscriber. If they're paged, then
        // they have no subscriptions until a client explicitly specifies them.
        // Otherwise, they subscribe to all items in the Sequence.
        if (paged)
        {
            // The first paged subscriber marks the whole sequence paged; nothing in this method
            // clears the flag again.
            this.paged = true;
            // A paged subscriber starts with no ranges until addSubscribedRange is called.
            subscriberEntries.put(clientId, SUBSCRIBED_PAGED);
        }
        else
        {
            subscriberEntries.put(clientId, SUBSCRIBED_TO_ALL);
        }
        return true;
    }

    /**
     * Checks if a client is a subscriber of this Sequence.
     *
     * @param clientId The client to check whether it is a subscriber.
     *
     * @return True if the client is a subscriber of this Sequence,
     * false otherwise.
     */
    public boolean isSubscriber(Object clientId)
    {
        return subscriberEntries.containsKey(clientId);
    }

    /**
     * Returns the number of subscribers to this sequence.
     * @return the number of subscribers to this sequence.
     */
    public int getNumSubscribers()
    {
        return subscriberEntries.size();
    }

    /**
     * Removes a client as a subscriber of this Sequence.
     *
     * @param clientId The client to remove as a subscriber.
     *
     * @return True if the removal is successful, false otherwise.
     * If the client is not a subscribed, then nothing is done and false is
     * returned. Note that a Sequence may have no subscribers.
     */
    public boolean removeSubscriber(Object clientId)
    {
        // ConcurrentHashMap.remove returns null when the key is absent, which gives false.
        return (subscriberEntries.remove(clientId) != null);
    }

    /**
     * Removes a client as a subscriber of this Sequence.  This differs
     * from removeSubscriber in that it blindly removes any reference to the
     * subscriber from the sequence.  This is OK in the cases where the
     * subscriber entries for the sequence are being cleaned up and this sequence
     * is being done forever.
     *
     * @param clientId The client to remove as a subscriber.
     */
    public void removeAllSubscriberReferences(Object clientId)
    {
        subscriberEntries.remove(clientId);
    }

    /**
     * Returns the set of ids of the subscribers of this Sequence.
     *
     * @return the set of ids of the subscribers of this Sequence.
     */
    public Set getSubscriberIds()
    {
        // A live key view of the map that reflects later adds and removes.
        return subscriberEntries.keySet();
    }


    /**
     * Returns the map of subscriber entries.
     * @return the map of subscriber entries.
     */
    public Map getSubscriberEntries()
    {
        // The live map, not a copy. Values are the two marker strings or the head
        // SubscriptionEntry of a client's ranges.
        return subscriberEntries;
    }

    /**
     * Adds a range to the list of subscribed items of the specified client.
     * If the client is not currently subscribed, then the subscription
     * has no effect.
     *
     * One implicit change that may take place is if the sequence is paged.
     * If there are no current subscriptions to the sequence, then the
     * subscription is set to the specified range. Otherwise, the range is
     * added to the specified clients list of subsribed ranges.
     *
     * @param clientId The client to add the range to.
     * @param pos The beginning index of the subscribed range.
     * @param num The number of items in the range.
     */
    public void addSubscribedRange(Object clientId, int pos, int num)
    {
        // The markers are the shared constant strings, so == identifies them. A null entry means
        // the client is not subscribed, and the call does nothing.
        Object entry = subscriberEntries.get(clientId);

        // If there's no subscription, create a single range entry for the client.
        if (entry == SUBSCRIBED_PAGED)
        {
            // create a new subscription entry list and add it for the client.
            SubscriptionEntry subEntry = new SubscriptionEntry(pos,num,null,null);
            // The first range replaces the marker; later ranges are merged into this list.
            subscriberEntries.put(clientId, subEntry);
        }
        else if (entry == SUBSCRIBED_TO_ALL)
        {
            // do nothing
        }
        else if (entry != null)
        {
            // add the range to the list for the client.
            SubscriptionEntry ent, head;
            head = (SubscriptionEntry)entry;
            // Ends are exclusive. Example: head [10,15) has headLast 15.
            int headLast = head.pos + head.num;
            int last = pos + num;

            // Merge the range with current ranges. Possible interesting cases:
            if (pos < head.pos)
            {
                // subscribed range begins before first range
                if (last >= headLast)
                {
                    // subscribed range completely covers first node.
                    head.pos = pos;

                    // remove all nodes that are encompassed by the new range.
                    expandRange(head, last);
                }
                else if (last < head.pos)
                {
                    // subscribed range is completely before first range.
                    // in this case, swap the ranges and add a new node after the head.
                    int tmpPos = head.pos;
                    int tmpNum = head.num;
                    head.pos = pos;
                    head.num = num;

                    SubscriptionEntry newEntry;
                    // The head node is rewritten in place rather than replaced, so the map entry
                    // for the client keeps pointing at the first node. The old head's range moves
                    // into a new second node. Example: head [10,15), adding pos 2 num 3 gives
                    // [2,5) then [10,15).
                    newEntry = new SubscriptionEntry(tmpPos,tmpNum,head,head.next);

                    if (head.next != null)
                        head.next.prev = newEntry;

                    head.next = newEntry;
                }
                else
                {
                    // subscribed range overlaps the first range.
                    // simply extend the head.
                    head.pos = pos;
                    // Also reached when the new range ends exactly at head.pos, so adding [7,10)
                    // to head [10,15) yields the single range [7,15). A range lying inside the
                    // head, with pos >= head.pos and last <= headLast, reaches no branch and
                    // changes nothing.
                    head.num = headLast - pos;
                }
            }
            else if (last > headLast)
            {
                // Reached only when pos >= head.pos and the new range ends past the head. When pos
                // equals headLast the range touches the head, and the else branch extends the
                // head.
                if (pos > headLast)
                {
                    // find the entry that the range begins at or after
                    ent = head;
                    // Stops at the first node whose end is at or after pos, or at the last node.
                    while (ent.next != null && (pos > (ent.pos + ent.num)))
                    {
                        ent = ent.next;
                    }
                    int entLast = ent.pos + ent.num;

                    // pos can exceed entLast only when the walk ran off the end, so ent is the
                    // tail and the new node needs no successor link.
                    if (pos > entLast)
                    {
                        // the start position is completely outside of all existing ranges.
                        // create a new node after the current entry.
                        ent.next = new SubscriptionEntry(pos, num, ent, null);
                    }
                    else if (pos >= ent.pos)
                    {
                        // range must be a subset or partial subset of ent.
                        if (last > entLast)
                        {
                            // extend the end of ent by merging nodes if necessary.
                            expandRange(ent, last);
                        }
                        else if (last == entLast)
                        {
                            // ent already ends where the range ends; merge following nodes if necessary.
                            expandRange(ent, last);
                        }
                    }
                    else if (last < ent.pos)
                    {
                        // the range lies between ent's predecessor and ent.
                        SubscriptionEntry toAdd = new SubscriptionEntry(pos,num, ent.prev, ent);
                        // ent cannot be the head here. The walk leaves the head only by advancing,
                        // and with pos > headLast a one-node list takes the branch above, so
                        // ent.prev is set. Example: ranges [0,5) and [20,30), adding [8,12) stops
                        // at [20,30) and inserts the new node between them.
                        ent.prev.next = toAdd;
                        ent.prev = toAdd;
                    }
                    else
                    {
                        // the range begins in the gap before ent and reaches into or past ent.
                        ent.pos = pos;
                        expandRange(ent, Math.max(last, entLast));
                    }

                }
                else // pos <= headLast
                {
                    if (last > headLast)
                    {
                        // extend head.
                        expandRange(head,last);
                    }
                }
            }
        }
    }

    /**
     * Sets ent's exclusive end to last, then absorbs every following node that starts at or before
     * that end, keeping the larger end. Requires last >= ent.pos and the nodes to be sorted by
     * pos. Example: ent [0,5), last 12, followers [10,20) and [25,30) give ent [0,20) followed by
     * [25,30).
     */
    void expandRange(SubscriptionEntry ent, int last)
    {
        // extend ent.
        ent.num = last - ent.pos;
        int entLast = ent.pos + ent.num;
        // merge any nodes after ent if necessary.
        SubscriptionEntry next = ent.next;
        // A follower starting exactly at the current end touches ent and is merged too, so
        // touching ranges do not stay split.
        while (next != null && next.pos <= entLast)
        {
            int toMerge = (next.pos + next.num) - ent.pos;
            if (toMerge > ent.num)
                ent.num = toMerge;

            next = next.next;
        }
        if (next == null)
        {   // remove the rest of the list.
            ent.next = null;
        }
        else if (next != ent.next)
        {   // remove the nodes between ent and next (don't forget to remove prev link)
            // Relinks both directions so the nodes between ent and next drop out of the list.
            ent.next = next;
            next.prev = ent;
        }
    }

    /**
     * Removes a range from the list of subscribed items of the specified client.
     * If the client is not currently subscribed, then the unsubscribe has no
     * effect.
     *
     * If the last range of items is unsubscribed, then this client
     * becomes a subscriber which adds no ranges to the sequence.
     *
     * @param clientId The client to remove the range from.
     * @param pos The beginning index of the subscribed range.
     * @param num The number of items in the range.
     */
    public void removeSubscribedRange(Object clientId, int pos, int num)
    {
        Object entry = subscriberEntries.get(clientId);

        // If there's no subscription or full subscription, then do nothing.
        if (entry == SUBSCRIBED_PAGED)
        {
            // do nothing - there is no subscription
        }
        else if (entry == SUBSCRIBED_TO_ALL)
        {
            // do nothing - this should be considered an error
            // because a subscriber can't remove a range when they
            // are already subscribed to the entire object.
        }
        else if (entry != null)
        {
            // get the list for the client.
            // remove the range from the list for the client.
            SubscriptionEntry ent, head;
            head = (SubscriptionEntry)entry;

            // last is exclusive, like the stored range ends.
            int last = pos + num;
            // Walks the nodes that start before the removed range ends; nodes at or after last are
            // untouched. Relies on the ranges being sorted by pos.
            ent = head;

            // Adjust the range in the entry, or remove a range and create two smaller ranges.
            // Operation works on the assumption that the positions of each range is sorted in
            // ascending order.
            while (ent != null && (ent.pos < last))
            {
                if (last < ent.pos)
                {   // we're finished; the range isn't subscribed.
                    break;
                }
                int entLast = ent.pos + ent.num; // incrementally calculated in case entries are being adjusted.
                // A node ending exactly at pos does not overlap it. Such a node falls through to
                // the tail-trim branch with a cut of zero.
                if (entLast < pos)
                {   // pos is right of the end of this range - keep searching for the range.
                    ent = ent.next;
                }
                else if (pos <= ent.pos)
                {
                    // pos is to the left of the node.
                    if (last < entLast)
                    {   // trim the head node.
                        // Example: node [10,20), removing [5,15) cuts 5 and leaves [15,20).
                        int cut = last - ent.pos;
                        ent.pos += cut;
                        ent.num -= cut;
                        // we're finished with removal - the last node in
                        // the range has been trimmed and isn't in the range anymore.
                        break;
                    }
                    else
                    {   // remove the current node.
                        if (ent == head)
                        {
                            if (head.next == null)
                            {   // the list is empty -- handle it
                                // Removing the last range returns the client to the paged marker
                                // with no ranges. The client stays subscribed.
                                subscriberEntries.put(clientId, SUBSCRIBED_PAGED);
                            }
                            else
                            {   // remove the head.
                                head.next.prev = null;
                                // The map holds the head node, so dropping the head means storing
                                // its successor.
                                subscriberEntries.put(clientId, head.next);
                                head = head.next;
                            }
                        }
                        else
                        {
                        	if (ent.next != null)
                        		ent.next.prev = ent.prev;
                        	
                        	ent.prev.next = ent.next;
                        }
                        ent = ent.next;                        
                    }
                }
                else if (last < entLast)
                {   // the range is internal to the node.
                    // trim the current node and create a new one for the left part.
                    SubscriptionEntry newEnt = new SubscriptionEntry(ent.pos, (pos - ent.pos), ent.prev, ent);
					// Example: node [10,20), removing [12,15) keeps [10,12) in newEnt before ent,
					// and ent becomes [15,20).
					int cut = entLast - last;
                    ent.pos = last;
                    ent.num = cut;

                    if (ent != head)
                    {
                        ent.prev.next = newEnt;
                        ent.prev = newEnt;
                        break;
                    }
                    else
                    {   // just split the head node.
                        // newEnt took the head's null prev, so it becomes the new head stored in
                        // the map.
                        subscriberEntries.put(clientId, newEnt);
                        ent.prev = newEnt;
                        ent = ent.next;
                    }
                }
                else
                {   // trim the tail of the current node and continue with the following nodes.
                    // Example: node [10,20), removing [15,30) cuts 5 and leaves [10,15); the walk
                    // then continues with later nodes.
                    int cut = entLast - pos;
                    ent.num -= cut;
                    ent = ent.next;
                }
            }
            // we're done - the client either isn't subscribed to the range
            // or it has been removed.
        }
    }

    /**
     * Determines if the specified position is subscribed by any client.
     */
    public boolean isSubscribedPosition(int position)
    {
        boolean isPositionSubscribed = false;
        Iterator it = subscriberEntries.entrySet().iterator();
        while (!isPositionSubscribed && it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            Object value = e.getValue();
            if (value == SUBSCRIBED_TO_ALL)
            {
                isPositionSubscribed = true;
            }
            else if (value instanceof SubscriptionEntry)
            {
                for (SubscriptionEntry entry = ((SubscriptionEntry) value); entry != null && !isPositionSubscribed; entry = entry.next)
                {
                    // Range ends are exclusive: [10,15) covers positions 10 to 14.
                    if ((position >= entry.pos) && (position < (entry.pos+entry.num)))
                        isPositionSubscribed = true;
                }
            }
        }
        return isPositionSubscribed;
    }

    /**
     * Updates the subscription entries of this sequence when an item is added.
     * If the sequence is not paged, then this method has no effect.
     *
     * For each client with subscribed ranges:
     * # If the id is inserted within a range or just after it, that range grows by one
     *   and all following ranges are shifted by one. Unless addToSubscribers is true or
     *   the client is the creator, the inserted position is then unsubscribed again.
     * # If the id is inserted before a range, that range and all following ranges are
     *   shifted by one.
     * # If the id is inserted after all ranges, the ranges are not changed, except that
     *   the creator subscribes to the inserted position.
     *
     * @param pos The position in the sequence to update the subscription entries according to.
     * @param addToSubscribers Only used when the sequence is paged: whether new items added
     * within this collection should be added to the subscribed ranges of each subscriber.
     * @param creatorClientId Only used when the sequence is paged: the id of the client
     * which created the item (i.e., did a createItem() with it).
     *
     */
    public void addToSubscribedRanges(int pos, boolean addToSubscribers, Object creatorClientId)
    {
        // do nothing if the sequence is not paged.
        if (!paged)
            return;

        // Called after the identity has been inserted at pos, so positions at and after pos have
        // already moved up by one.
        SubscriptionEntry ent,head;

        // For each client.
        Iterator it = subscriberEntries.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();

            Object clientId = e.getKey();
            Object value = e.getValue();

            // If the client has no subscribed ranges, then do nothing.
            if (value == SUBSCRIBED_TO_ALL ||
                value == SUBSCRIBED_PAGED ||
                value == null)
            {
                continue; // no ranges to consider.
            }

            // update the subscription ranges of the node with the specified integer.
            head = (SubscriptionEntry) value;
            // The walk below stops at the first range that contains pos or ends exactly at pos. An
            // insertion right after a range counts as inside it.
            ent = head;

            // first need to find the node in the list just before the position being updated.
            while (ent != null && (pos > ent.pos+ent.num))
                ent = ent.next;

            // pos lies past every range. Only the creator gets a new one-item range; other clients
            // keep their ranges unchanged.
            if (ent == null) // at the end of the list
            {
                // The insertion position is outside all ranges, so there are no
                // ranges for this client to worry about updating.
                if (clientId.equals(creatorClientId)) // the creator always subscribes to the item they create
                    addSubscribedRange(clientId, pos, 1);
                continue;
            }

            // Otherwise pos lies strictly between the previous range's end and ent. Shifting ent
            // and its followers therefore keeps a gap, and no merge is needed.
            if (pos >= ent.pos) // in the range defined by ent or just after it
            {
                // Example: range [10,15) with an insert at 12 becomes [10,16). If the removal
                // below runs, it splits into [10,12) and [13,16). An insert at 15 grows the range
                // to [10,16), and the removal trims it back to [10,15).
                ent.num++; // the range length just increases by one.
                adjustRangePositions(ent.next, 1); // increase all of the positions of the nodes following ent

                // add the inserted position into the client's subscriptions unless it is supposed to not do that
                if (addToSubscribers || clientId.equals(creatorClientId))
                {
                    // if already subscribed to the position the operation will have no effect, so there's no reason to worry about it.
                }
                else
                {
                    // removeSubscribedRange may store a new head for this client. The
                    // ConcurrentHashMap iterator tolerates that put without a
                    // ConcurrentModificationException.
                    removeSubscribedRange(clientId, pos, 1);
                }
            }
            else // pos < ent.pos
            {
                // just before the range ent, so increase the position of the range
                // and all following ranges.
                adjustRangePositions(ent, 1);
                // no other adjustment is necessary, because no ranges becomes adjacent.
            }
        }
    }

    /**
     * Updates the subscription ranges of each client when an occurrence of
     * an identity is removed. If the sequence is not paged, then this method
     * has no effect. The behavior is as follows.
     *
     * # If the id is removed within a range, that range shrinks by one and all
     * following ranges are shifted back by one.
     * # If the id is removed before a range, that range and all following ranges
     * are shifted back by one; the range is merged with its predecessor if they
     * become adjacent.
     * # If the id is removed after all ranges, then the ranges are not changed.
     *
     * @param pos the position of the item removed.
     */
    public void removeFromSubscribedRanges(int pos)
    {
        // do nothing if the sequence is not paged.
        if (!paged)
            return;

        SubscriptionEntry ent,head;

        // For each client subscribed to the sequence.
        Iterator it = subscriberEntries.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();

            Object clientId = e.getKey();
            Object value = e.getValue();

            if (value == SUBSCRIBED_TO_ALL ||
                value == SUBSCRIBED_PAGED)
            {
                continue; // no ranges to consider.
            }

            // update the subscription ranges of the node with the specified integer.
            head = (SubscriptionEntry) value;
            // Called after the item at pos was removed. The walk stops at the first range ending
            // after pos, which either contains pos or lies wholly after it.
            ent = head;

            // first need to find the node in the list just after or adjacent to the position being updated.
            while (ent != null && (pos >= ent.pos + ent.num))
                ent = ent.next;

            if (ent == null)
            {
                // pos is outside of all ranges, so it does not matter.
                continue;
            }
            if (pos >= ent.pos)
            {
                // in the range defined by ent.
                ent.num--;
                // Example: ranges [10,15) and [20,25), removing position 12 gives [10,14) and
                // [19,24).
                adjustRangePositions(ent.next,-1);
            }
            else
            {
                // just adjust the position according to the removed index.
                adjustRangePositions(ent, -1);

                // but, the ranges in each entry might become adjacent.
                if (ent.prev != null && (ent.pos == ent.prev.pos+ent.prev.num))
                {
                    // Example: ranges [10,15) and [16,20), removing position 15 shifts the second
                    // range to [15,19). It then touches the first, and they merge into [10,19).
                    // ent has a prev here, so it is not the head and the map entry needs no
                    // change.
                    ent.prev.num += ent.num;
                    if (ent.next != null)
                        ent.next.prev = ent.prev;

                    ent.prev.next = ent.next;
                }
            }
        }
    }

    /**
     * Adjusts the positions of all of the ranges in the specified range.
     *
     * @param ent The SubscriptionEntry range to adjust.
     * @param incr The amount to adjust the position of each entry and subsequent
     * entries by.
     */
    void adjustRangePositions(SubscriptionEntry ent, int incr)
    {
        // shift all positions from ent to the end of the list
        while (ent != null)
        {
            ent.pos += incr;
            ent = ent.next;
        }
    }

    void invalidSequence(String info)
    {
        // Prints to standard output through toString, which includes every subscriber's ranges.
        System.out.println(info + ": " + this);
    }

    public boolean getAutoRefreshKnown()
    {
        return autoRefreshKnown;
    }

    public boolean getAutoRefresh()
    {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean ar)
    {
        autoRefresh = ar;
        autoRefreshKnown = true;
    }

    public boolean isPaged()
    {
        return paged;
    }

    public void setPaged(boolean p)
    {
        // Sets the flag only; existing subscriber entries are left as they are.
        paged = p;
    }

    /**
     * Determines if the sequence contains a certain item.
     * @param idMap The identity if the item to check.
     * @return true if the sequence contains the item.
     */
    public boolean containsItem(ItemIdentity idMap)
    {
        acquireReadLockForItemIdentities();

        try
        {
            return internalItemIds.contains(idMap);
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }

    /**
     * Returns the first position in the sequence that contains the specified
     * item, or -1.
     * @param idMap The identity of the item to find in the sequence.
     * @return the first position in the sequence that contains the specified
     * item, or -1.
     */
    public int indexOf(ItemIdentity idMap)
    {
        acquireReadLockForItemIdentities();

        try
        {
            return internalItemIds.indexOf(idMap);
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }

    /**
     * Returns a modifiable copy of the list of item identities of this sequence.
     * Should only be used internally by logic that doesn't actually modify the list.
     */
    List getItemIdentitiesCopy()
    {
        acquireReadLockForItemIdentities();

        try
        {
            // A snapshot taken under the read lock; later changes to the sequence are not
            // reflected in it.
            return new ArrayList(internalItemIds);
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }

    /**
     * Returns an unmodifiable copy of the list of item identities of this sequence.
     */
    List getItemIdentitiesFrozenCopy()
    {
        acquireReadLockForItemIdentities();

        try
        {
            return (List)internalItemIds.getUnmodifiableCopy();
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }

    /**
     * Returns the internal representation of the sequence, a list of item ids.
     * This method avoids the copy operation and locking, but is not thread-safe.
     *
     * Use {@link #getItemIdentities()} for thread-safe access to the internal list.
     */
    BagList getInternalItemIdentities()
    {
        // Callers must hold the lock themselves if the list can change concurrently.
        return internalItemIds;
    }


    /**
     * Acquires a read lock on the item identities of this Sequence.
     * The reader must call releaseReadLockForItemIdentities() to
     * release the lock after finished.
     */
    void acquireReadLockForItemIdentities()
    {
        // Every acquire must be paired with a release in a finally block, as the methods here do.
        // Because writers are preferred, new readers wait while a writer is queued.
        acquireLockFor(itemIdsLock.readLock());
    }
    /**
     * Releases a read lock to this Sequence.
     */
    void releaseReadLockForItemIdentities()
    {
        itemIdsLock.readLock().release();
    }

    /**
     * Acquires a write lock for this Sequence to allow an atomic
     * operation to be executed.
     * An item has to acquire a write lock if it wants to temporarily
     * have exclusive access to the Sequence.
     */
    void acquireWriteLockForItemIdentities()
    {
        acquireLockFor(itemIdsLock.writeLock());
    }

    /**
     * Releases a write lock to this Sequence.
     */
    void releaseWriteLockForItemIdentities()
    {
        itemIdsLock.writeLock().release();
    }

    /**
     * Turns an interrupted wait into an unchecked DataServiceException carrying the interrupt's
     * message, so callers need no throws clause.
     */
    private static void acquireLockFor(Sync s)
    {
        try
        {
            s.acquire();
        }
        catch (InterruptedException ie)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(ie.getMessage());
            throw dse;
        }
    }

    /**
     * Returns the brief debug info for the sequence.
     *
     * @return the brief debug info for the sequence.
     */
    public String getDebugInfo()
    {
        StringBuilder sb = new StringBuilder();
        if (getFillParameters() != null)
        {
            sb.append("fill: ").append(Arrays.asList(getFillParameters()));
        }
        else if (getAssociatedItemIndex() != null)
        {
            sb.append("association:").append(getAssociatedItemIndex());
        }
        else
        {
            // Only the single-item branch reads the list, so only this branch takes the read lock.
            acquireReadLockForItemIdentities();
            try
            {
                if (internalItemIds == null)
                    sb.append("single item - no id");
                else
                    sb.append("single item: ").append(internalItemIds.toString());
            }
            finally
            {
                releaseReadLockForItemIdentities();
            }
        }
        return sb.toString();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[seqId=").append(getSequenceId());
        if (getFillParameters() != null)
        {
            sb.append(", fillParams=").append(Arrays.asList(getFillParameters()));
        }
        else if (getAssociatedItemIndex() != null)
        {
            sb.append(", association=").append(getAssociatedItemIndex());
        }
        else
        {
            sb.append(", singleItem");
        }
        sb.append(", ");
        sb.append(StringUtils.NEWLINE);

        sb.append("clients=");
        // Subscriber entries are read without the item-id lock; ranges print through
        // SubscriptionEntry.toString.
        sb.append(getSubscriberEntries());
        sb.append(']');

        return sb.toString();
    }

    /**
     * Returns the position of the item in the collection.
     * @param itemId The item id to search for. 
     * @return The index of the item in the collection or -1 if item not present.
     */
    public int getItemPosition(Object itemId)
    {
        acquireReadLockForItemIdentities();
        try
        {
           return internalItemIds.indexOf(itemId);
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }

    public boolean isPageFilled()
    {
        return pageFilled;
    }

    public void setPageFilled(boolean pageFilled)
    {
        this.pageFilled = pageFilled;
    }

    public int getPageFillPageSize()
    {
        return pageFillPageSize;
    }

    public void setPageFillPageSize(int pageFillPageSize)
    {
        this.pageFillPageSize = pageFillPageSize;
    }

    public boolean isPageFilledDynamicSize()
    {
        return pageFilledDynamicSize;
    }

    public void setPageFilledDynamicSize(boolean pageFilledDynamicSize)
    {
        this.pageFilledDynamicSize = pageFilledDynamicSize;
    }

    public boolean isPagedFillLastPageRetrieved()
    {
        return pagedFillLastPageRetrieved;
    }

    public void setPagedFillLastPageRetrieved(boolean pagedFillLastPageRetrieved)
    {
        this.pagedFillLastPageRetrieved = pagedFillLastPageRetrieved;
    }

    public boolean allowPositionTruncate()
    {
        // Truncation is allowed unless this is a page fill whose last page has not been retrieved
        // yet.
        if (!pageFilled || pagedFillLastPageRetrieved)
            return true;

        return false;
    }

    public boolean isPageFilledToCompletion()
    {
        // containsItem(null) takes the read lock; any null entry counts as incomplete.
        if (pageFilled && pagedFillLastPageRetrieved && !containsItem(null))
            return true;

        return false;
    }

    public boolean isNonDynamicIncompletePF()
    {
        // True only for a page fill without dynamic size that is not yet filled to completion.
        if (pageFilled && !pageFilledDynamicSize)
        {
            if (!isPageFilledToCompletion())
                return true;
        }

        return false;
    }
}
