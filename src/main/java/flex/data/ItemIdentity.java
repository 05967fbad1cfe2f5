package flex.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The identity of a managed item: a map from each identity property of its destination to the
 * item's value. Equality and hash code are by value, and numbers of different classes with the same
 * value are equal (an Integer 5 from a client equals the Long 5 of the server's item), so identities
 * can be used as keys whatever number type they arrived with.
 */
public class ItemIdentity extends HashMap<String, Object>
{
    static final long serialVersionUID = -4217465130129327418L;

    /** Destination whose identity properties this identity holds; not serialized. */
    private transient DataDestination destination;

    /**
     * Creates an empty identity.
     */
    public ItemIdentity()
    {
    }

    /**
     * Reads the identity of an item, or of an identity map, under the identity properties of the
     * destination. An ItemIdentity is returned as is.
     */
    public static ItemIdentity getIdentityFor(Object itemOrIdentity, DataDestination destination)
    {
        if (itemOrIdentity instanceof ItemIdentity)
            return (ItemIdentity)itemOrIdentity;
        Object item = DataDestination.unwrapItem(itemOrIdentity);
        ItemIdentity id = new ItemIdentity();
        id.destination = destination;
        List<String> names = destination.getMetadataSettings().getIdentityPropertyNames();
        for (String name : names)
        {
            Object value;
            if (item instanceof Map)
                value = ((Map)item).get(name);
            else
                value = DataService.getPropertyOnClientObject(item, name);
            id.put(name, value);
        }
        return id;
    }

    /**
     * Converts an identity map to an ItemIdentity of the destination; null gives null.
     */
    public static ItemIdentity toItemIdentity(Map identity, DataDestination destination)
    {
        if (identity == null)
            return null;
        return getIdentityFor(identity, destination);
    }

    /**
     * True when the map holds a value for every identity property of the destination and no value
     * is the configured undefined value.
     */
    public static boolean isValidIdentityMap(Map identity, DataDestination destination)
    {
        if (identity == null)
            return false;
        for (String name : destination.getMetadataSettings().getIdentityPropertyNames())
        {
            Object value = identity.get(name);
            if (value == null)
                return false;
            String undefined = destination.getMetadataSettings().getIdentityUndefinedValue(name);
            if (undefined != null && undefinedMatches(value, undefined))
                return false;
        }
        return true;
    }

    /**
     * True when every identity value is set and none is the destination's undefined value.
     */
    public boolean isValid()
    {
        if (destination != null)
            return isValidIdentityMap(this, destination);
        if (isEmpty())
            return false;
        for (Object value : values())
        {
            if (value == null)
                return false;
        }
        return true;
    }

    private static boolean undefinedMatches(Object value, String undefined)
    {
        if (value instanceof Number)
        {
            try
            {
                return ((Number)value).doubleValue() == Double.parseDouble(undefined);
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return undefined.equals(value.toString());
    }

    private static boolean valuesEqual(Object v1, Object v2)
    {
        if (v1 == v2)
            return true;
        if (v1 == null || v2 == null)
            return false;
        if (v1.equals(v2))
            return true;
        if (v1 instanceof Number && v2 instanceof Number)
            return ((Number)v1).doubleValue() == ((Number)v2).doubleValue();
        return false;
    }

    private static int valueHash(Object v)
    {
        if (v == null)
            return 0;
        if (v instanceof Number)
        {
            double d = ((Number)v).doubleValue();
            long l = (long)d;
            if (l == d)
                return Long.valueOf(l).hashCode();
            return Double.valueOf(d).hashCode();
        }
        return v.hashCode();
    }

    /**
     * Equal to another map with the same keys and values, numbers compared by value.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof Map))
            return false;
        Map other = (Map)o;
        if (other.size() != size())
            return false;
        for (Iterator<Map.Entry<String, Object>> it = entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, Object> e = it.next();
            if (!other.containsKey(e.getKey()) || !valuesEqual(e.getValue(), other.get(e.getKey())))
                return false;
        }
        return true;
    }

    /**
     * Sum over the entries of key hash xor value hash, numbers hashed by value.
     */
    @Override
    public int hashCode()
    {
        int h = 0;
        for (Map.Entry<String, Object> e : entrySet())
            h += (e.getKey() == null ? 0 : e.getKey().hashCode()) ^ valueHash(e.getValue());
        return h;
    }
}
