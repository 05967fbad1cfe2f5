package flex.data;

import java.util.Arrays;

/**
 * A map key over an array, equal to another key whose array has equal contents (nested arrays
 * compared by content too).
 */
public class ArrayKey
{
    private final Object[] array;
    private final int hash;

    /**
     * Creates a key over the array; the array must not change while the key is in use.
     */
    public ArrayKey(Object[] array)
    {
        this.array = array;
        this.hash = Arrays.deepHashCode(array);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ArrayKey && Arrays.deepEquals(array, ((ArrayKey)o).array);
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    @Override
    public String toString()
    {
        return Arrays.deepToString(array);
    }
}
