package samples.data;

import flex.data.ChangedItems;
import flex.data.DataSyncException;
import flex.data.assemblers.AbstractAssembler;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * An assembler that keeps the items of its data destination in memory, as maps keyed by their
 * integer "id" property, which a create assigns when missing. A fill without parameters returns
 * every item in id order; a fill [property, value] returns the items whose property has that
 * value. An update whose previous version differs from the server's on a changed property fails
 * with a conflict. The destination property &lt;owned-collection&gt; (with &lt;property&gt;,
 * &lt;destination&gt; and &lt;key&gt;) makes a get fill a collection property with the items of
 * another destination whose key property holds this item's id; an update of that property sets
 * the key of the items listed and clears it on those no longer listed. The times of creates,
 * updates and deletes are kept, so that a fill can be synchronized since a date.
 */
public class MemoryAssembler extends AbstractAssembler
{
    private static final String ID = "id";

    /** Items per destination id, shared by the assemblers of all destinations. */
    private static final Map<String, ConcurrentSkipListMap<Integer, Map>> STORES =
            new ConcurrentHashMap<String, ConcurrentSkipListMap<Integer, Map>>();

    /** Per destination id: item id to {created, last changed, deleted (0 while it exists)} in ms. */
    private static final Map<String, ConcurrentSkipListMap<Integer, long[]>> TIMES =
            new ConcurrentHashMap<String, ConcurrentSkipListMap<Integer, long[]>>();

    private String ownedProperty;
    private String ownedDestination;
    private String ownedKey;

    /**
     * Reads the optional &lt;owned-collection&gt; of the destination properties.
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        ConfigMap owned = properties == null ? null : properties.getPropertyAsMap("owned-collection", null);
        if (owned != null)
        {
            ownedProperty = owned.getPropertyAsString("property", null);
            ownedDestination = owned.getPropertyAsString("destination", null);
            ownedKey = owned.getPropertyAsString("key", null);
        }
    }

    private static ConcurrentSkipListMap<Integer, Map> store(String destinationId)
    {
        ConcurrentSkipListMap<Integer, Map> store = STORES.get(destinationId);
        if (store == null)
        {
            STORES.putIfAbsent(destinationId, new ConcurrentSkipListMap<Integer, Map>());
            store = STORES.get(destinationId);
        }
        return store;
    }

    /** Records the create (0), update (1) or delete (2) of an item, at the index of its time. */
    private static void touch(String destinationId, Integer id, int change)
    {
        TIMES.putIfAbsent(destinationId, new ConcurrentSkipListMap<Integer, long[]>());
        long now = System.currentTimeMillis();
        long[] times = change == 0 ? new long[] {now, now, 0} : TIMES.get(destinationId).get(id);
        times[change] = now;
        TIMES.get(destinationId).put(id, times);
    }

    private static boolean matches(List fillParameters, Map item)
    {
        return fillParameters == null || fillParameters.size() < 2 ||
               same(item.get(fillParameters.get(0)), fillParameters.get(1));
    }

    private static Integer key(Object id)
    {
        return id == null ? null : ((Number)id).intValue();
    }

    private static boolean same(Object a, Object b)
    {
        if (a instanceof Number && b instanceof Number)
            return ((Number)a).doubleValue() == ((Number)b).doubleValue();
        return a == null ? b == null : a.equals(b);
    }

    private static Map copy(Map item)
    {
        ASObject c = new ASObject();
        c.putAll(item);
        return c;
    }

    /**
     * Returns a copy of the item, with its owned collection when one is configured; null when
     * there is none.
     */
    @Override
    public Object getItem(Map identity)
    {
        Map item = store(destinationId).get(key(identity.get(ID)));
        if (item == null)
            return null;
        Map result = copy(item);
        if (ownedProperty != null)
        {
            List children = new ArrayList();
            for (Map child : store(ownedDestination).values())
            {
                if (same(child.get(ownedKey), result.get(ID)))
                    children.add(copy(child));
            }
            result.put(ownedProperty, children);
        }
        return result;
    }

    /**
     * Returns copies of the matching items in id order; a start of -1 returns them all, else the
     * given rows.
     */
    @Override
    public Collection fill(List fillParameters, int startIndex, int numberOfRows)
    {
        List result = new ArrayList();
        for (Map item : store(destinationId).values())
        {
            if (matches(fillParameters, item))
                result.add(copy(item));
        }
        if (startIndex < 0)
            return result;
        int from = Math.min(startIndex, result.size());
        return new ArrayList(result.subList(from, Math.min(from + numberOfRows, result.size())));
    }

    /**
     * Returns the number of matching items.
     */
    @Override
    public int count(List fillParameters)
    {
        return fill(fillParameters, -1, -1).size();
    }

    /**
     * Adds the items of the fill created or updated since the date, and the identities of all
     * items deleted since then that existed before it.
     */
    @Override
    public void getChangedItems(Date since, List fillParameters, ChangedItems changes)
    {
        Map<Integer, long[]> times = TIMES.get(destinationId);
        if (times == null)
            return;
        for (Map.Entry<Integer, long[]> entry : times.entrySet())
        {
            long[] t = entry.getValue();
            Map item = store(destinationId).get(entry.getKey());
            if (t[2] >= since.getTime() && t[0] < since.getTime())
                changes.deletedItemIds.add(Collections.singletonMap(ID, entry.getKey()));
            else if (item == null || !matches(fillParameters, item))
                continue;
            else if (t[0] >= since.getTime())
                changes.createdItems.add(copy(item));
            else if (t[1] >= since.getTime())
                changes.updatedItems.add(copy(item));
        }
    }

    /**
     * Stores a copy of the item, assigning the next id when it has none (or 0).
     */
    @Override
    public void createItem(Object newItem)
    {
        Map item = (Map)newItem;
        ConcurrentSkipListMap<Integer, Map> store = store(destinationId);
        synchronized (store)
        {
            Integer id = key(item.get(ID));
            if (id == null || id == 0)
            {
                ConcurrentSkipListMap<Integer, long[]> times = TIMES.get(destinationId);
                id = Math.max(store.isEmpty() ? 0 : store.lastKey(),
                              times == null || times.isEmpty() ? 0 : times.lastKey()) + 1;
                item.put(ID, id);
            }
            store.put(id, copy(item));
            touch(destinationId, id, 0);
        }
    }

    /**
     * Stores the changed properties (all when no list is given) unless a changed property of the
     * previous version differs from the stored item, which fails with a DataSyncException.
     */
    @Override
    public void updateItem(Object newVersion, Object previousVersion, List changes)
    {
        Map newItem = (Map)newVersion;
        Map prevItem = (Map)previousVersion;
        ConcurrentSkipListMap<Integer, Map> store = store(destinationId);
        synchronized (store)
        {
            Integer id = key(newItem.get(ID));
            Map server = store.get(id);
            if (server == null)
                throw new DataSyncException((Object)null, null);
            Collection names = changes != null ? changes : newItem.keySet();
            if (prevItem != null)
            {
                List<String> conflicts = new ArrayList<String>();
                for (Object name : names)
                {
                    if (!same(name, ownedProperty) && !same(server.get(name), prevItem.get(name)))
                        conflicts.add(name.toString());
                }
                if (!conflicts.isEmpty())
                    throw new DataSyncException(copy(server), conflicts);
            }
            Map updated = copy(server);
            for (Object name : names)
                updated.put(name, newItem.get(name));
            if (ownedProperty != null && updated.remove(ownedProperty) != null)
                own(id, (Collection)newItem.get(ownedProperty));
            store.put(id, updated);
            touch(destinationId, id, 1);
        }
    }

    /**
     * Gives the listed items of the owned destination the owner's id as key, and null to the
     * others that had it.
     */
    private void own(Integer ownerId, Collection children)
    {
        List<Integer> listed = new ArrayList<Integer>();
        for (Object child : children)
            listed.add(key(((Map)child).get(ID)));
        ConcurrentSkipListMap<Integer, Map> store = store(ownedDestination);
        synchronized (store)
        {
            for (Map.Entry<Integer, Map> child : store.entrySet())
            {
                boolean owned = listed.contains(child.getKey());
                if (owned != same(child.getValue().get(ownedKey), ownerId))
                {
                    Map changed = copy(child.getValue());
                    changed.put(ownedKey, owned ? ownerId : null);
                    store.put(child.getKey(), changed);
                    touch(ownedDestination, child.getKey(), 1);
                }
            }
        }
    }

    /**
     * Removes the item.
     */
    @Override
    public void deleteItem(Object item)
    {
        Integer id = key(((Map)item).get(ID));
        ConcurrentSkipListMap<Integer, Map> store = store(destinationId);
        synchronized (store)
        {
            if (store.remove(id) != null)
                touch(destinationId, id, 2);
        }
    }
}
