package flex.data;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One range of an update collection message. Types: 0 items inserted at position, 1 items removed
 * at position, 2 and 3 the size of a paged fill grew or shrank, 4 the size of the collection.
 * identities holds identity maps, or, for items created in the same batch, the message id of their
 * create.
 */
public class UpdateCollectionRange implements Serializable
{
    static final long serialVersionUID = -2926123507226893547L;

    /** Insert of items. */
    public static final int INSERT_INTO_COLLECTION = 0;
    /** Removal of items. */
    public static final int DELETE_FROM_COLLECTION = 1;
    /** Growth of a paged fill. */
    public static final int INCREMENT_COLLECTION_SIZE = 2;
    /** Shrinking of a paged fill. */
    public static final int DECREMENT_COLLECTION_SIZE = 3;
    /** Size of the collection. */
    public static final int UPDATE_COLLECTION_SIZE = 4;

    /** Type of the range. */
    public int updateType;

    /** Position of the first item. */
    public int position;

    /** For size ranges, the size or the number of merged changes. */
    public int size;

    /** Identities of the items inserted or removed. */
    public Object[] identities;

    /**
     * True for the types that insert or remove items (0 and 1).
     */
    public static boolean isCollectionModification(int updateType)
    {
        return updateType == INSERT_INTO_COLLECTION || updateType == DELETE_FROM_COLLECTION;
    }

    @Override
    public String toString()
    {
        return "UpdateCollectionRange(type=" + updateType + ", position=" + position + ", size=" + size +
               ", identities=" + (identities == null ? "null" : Arrays.asList(identities).toString()) + ")";
    }
}
