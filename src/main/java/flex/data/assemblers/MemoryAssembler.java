package flex.data.assemblers;

import flex.data.DataSyncException;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;
import java.util.Collection;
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
 * another destination whose key property holds this item's id.
 */
public class MemoryAssembler extends AbstractAssembler
{
    private static final String ID = "id";

    /** Items per destination id, shared by the assemblers of all destinations. */
    private static final Map<String, ConcurrentSkipListMap<Integer, Map>> STORES =
            new ConcurrentHashMap<String, ConcurrentSkipListMap<Integer, Map>>();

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
            if (fillParameters == null || fillParameters.size() < 2 ||
                same(item.get(fillParameters.get(0)), fillParameters.get(1)))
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
                id = store.isEmpty() ? 1 : store.lastKey() + 1;
                item.put(ID, id);
            }
            store.put(id, copy(item));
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
                    if (!same(server.get(name), prevItem.get(name)))
                        conflicts.add(name.toString());
                }
                if (!conflicts.isEmpty())
                    throw new DataSyncException(copy(server), conflicts);
            }
            Map updated = copy(server);
            for (Object name : names)
                updated.put(name, newItem.get(name));
            if (ownedProperty != null)
                updated.remove(ownedProperty);
            store.put(id, updated);
        }
    }

    /**
     * Removes the item.
     */
    @Override
    public void deleteItem(Object item)
    {
        store(destinationId).remove(key(((Map)item).get(ID)));
    }
}
