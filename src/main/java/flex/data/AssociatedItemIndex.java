package flex.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * Names the collection of an association: the parent destination, the parent item's identity and
 * the association property. Two indexes of the same parent destination, item and property are
 * equal.
 */
public class AssociatedItemIndex
{
    private final DataDestination relatedDestination;
    private final ItemIdentity relatedItemId;
    private final String relatedPropertyName;
    private final int relation;
    private final boolean lazy;
    private final boolean cacheReferencedItems;

    /**
     * Creates the index of the association property prop of the parent item parentId.
     */
    public AssociatedItemIndex(DataDestination parentDest, ItemIdentity parentId, String prop, int relation,
                               boolean lazy, boolean cacheReferencedItems)
    {
        this.relatedDestination = parentDest;
        this.relatedItemId = parentId;
        this.relatedPropertyName = prop;
        this.relation = relation;
        this.lazy = lazy;
        this.cacheReferencedItems = cacheReferencedItems;
    }

    /** The parent destination. */
    public DataDestination getRelatedDestination()
    {
        return relatedDestination;
    }

    /** The parent item's identity. */
    public ItemIdentity getRelatedItemId()
    {
        return relatedItemId;
    }

    /** The association property. */
    public String getRelatedPropertyName()
    {
        return relatedPropertyName;
    }

    /** The relation of the association, as AssociationSetting gives it. */
    public int getRelation()
    {
        return relation;
    }

    /** True for a lazy association. */
    public boolean getLazy()
    {
        return lazy;
    }

    /** True when the associated items are kept in the cache. */
    public boolean getCacheReferencedItems()
    {
        return cacheReferencedItems;
    }

    /**
     * The collection id clients use for this association: a map of "parent" (destination id),
     * "id" (parent identity) and "prop" (property).
     */
    public Object getCollectionId()
    {
        Map m = new TreeMap();
        m.put("parent", relatedDestination.getId());
        m.put("id", relatedItemId);
        m.put("prop", relatedPropertyName);
        return m;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AssociatedItemIndex))
            return false;
        AssociatedItemIndex other = (AssociatedItemIndex)o;
        return relatedDestination == other.relatedDestination &&
               relatedPropertyName.equals(other.relatedPropertyName) &&
               (relatedItemId == null ? other.relatedItemId == null : relatedItemId.equals(other.relatedItemId));
    }

    @Override
    public int hashCode()
    {
        return relatedDestination.getId().hashCode() * 31 + relatedPropertyName.hashCode() * 7 +
               (relatedItemId == null ? 0 : relatedItemId.hashCode());
    }

    @Override
    public String toString()
    {
        return relatedDestination.getId() + ":" + relatedItemId + "." + relatedPropertyName;
    }
}
