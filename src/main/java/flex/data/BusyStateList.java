package flex.data;

import java.util.ArrayList;

/**
 * The sequences that hold one item. While busy is above zero a reader walks the list outside the
 * lock of its index, so writers change a copy instead.
 */
public class BusyStateList extends ArrayList<Sequence>
{
    static final long serialVersionUID = 2301756310557201943L;

    /** Number of readers walking the list. */
    public int busy;

    /**
     * Creates an empty list with the given capacity.
     */
    public BusyStateList(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Copies the sequences of another list; the copy is not busy.
     */
    public BusyStateList(BusyStateList other)
    {
        super(other);
    }
}
