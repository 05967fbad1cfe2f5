package flex.data;

/**
 * Key of a fill of a destination, whose fill parameters compare by content.
 */
public class FillArrayKey extends FillKey
{
    private final ArrayKey arrayKey;

    /**
     * Creates a key over the destination id and the fill parameters.
     */
    public FillArrayKey(String dest, Object[] fillParameters)
    {
        super(dest, fillParameters);
        arrayKey = new ArrayKey(fillParameters);
    }

    @Override
    protected Object collectionIdKey()
    {
        return arrayKey;
    }
}
