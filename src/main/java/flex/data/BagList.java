/*
 * Keeps the elements in order in an ArrayList and, beside it, a HashMap that counts how often each
 * element occurs. Every mutator updates both, so contains answers from the map alone, and indexOf
 * and lastIndexOf scan only when the element is present. Null is counted like any other element,
 * since HashMap accepts a null key.
 */
package flex.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

/**
 * The ordered item identities of a sequence: a list that allows nulls and duplicates and keeps a
 * count per element, so contains() of an element that is not there costs no scan.
 */
public class BagList extends AbstractList<Object> implements RandomAccess
{
    private final ArrayList<Object> elements = new ArrayList<Object>();
    private final Map<Object, Integer> counts = new HashMap<Object, Integer>();

    /**
     * Creates an empty list.
     */
    public BagList()
    {
    }

    @Override
    public Object get(int index)
    {
        return elements.get(index);
    }

    @Override
    public int size()
    {
        return elements.size();
    }

    @Override
    public Object set(int index, Object element)
    {
        Object old = elements.set(index, element);
        // The old element loses one count and the new one gains one, so setting an element to
        // itself leaves its count unchanged.
        uncount(old);
        count(element);
        return old;
    }

    @Override
    public void add(int index, Object element)
    {
        elements.add(index, element);
        count(element);
        // modCount makes AbstractList iterators fail fast after a change of size; set leaves it
        // alone because the size stays the same.
        modCount++;
    }

    @Override
    public Object remove(int index)
    {
        Object old = elements.remove(index);
        uncount(old);
        modCount++;
        return old;
    }

    @Override
    public void clear()
    {
        elements.clear();
        counts.clear();
        modCount++;
    }

    @Override
    public boolean contains(Object o)
    {
        return counts.containsKey(o);
    }

    @Override
    public int indexOf(Object o)
    {
        if (!counts.containsKey(o))
            return -1;
        return elements.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o)
    {
        if (!counts.containsKey(o))
            return -1;
        return elements.lastIndexOf(o);
    }

    /**
     * Returns an unmodifiable snapshot of the elements.
     */
    public List getUnmodifiableCopy()
    {
        // The copy keeps later changes to this list out of the snapshot.
        return Collections.unmodifiableList(new ArrayList<Object>(elements));
    }

    private void count(Object o)
    {
        Integer n = counts.get(o);
        counts.put(o, n == null ? 1 : n + 1);
    }

    private void uncount(Object o)
    {
        Integer n = counts.get(o);
        if (n == null)
            return;
        // At one the key is removed rather than kept at zero, because contains only checks for the
        // key. For [a, a], removing one a leaves a count of 1, and removing the other deletes the
        // key.
        if (n <= 1)
            counts.remove(o);
        else
            counts.put(o, n - 1);
    }
}
