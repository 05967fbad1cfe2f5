package flex.data;

/**
 * Key of a collection of a destination: the destination id and the collection id (fill
 * parameters or an association map).
 */
public class FillKey
{
    /** Destination id. */
    public String dest;

    /** Collection id. */
    public Object collectionId;

    /**
     * Creates a key.
     */
    public FillKey(String dest, Object collectionId)
    {
        this.dest = dest;
        this.collectionId = collectionId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof FillKey))
            return false;
        FillKey other = (FillKey)o;
        return eq(dest, other.dest) && eq(collectionIdKey(), other.collectionIdKey());
    }

    /**
     * The value compared for the collection id.
     */
    protected Object collectionIdKey()
    {
        return collectionId;
    }

    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        Object cid = collectionIdKey();
        return (dest == null ? 0 : dest.hashCode()) * 31 + (cid == null ? 0 : cid.hashCode());
    }

    @Override
    public String toString()
    {
        return dest + ":" + collectionIdKey();
    }
}
