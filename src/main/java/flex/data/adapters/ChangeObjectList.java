/*
 * Holds ChangeObjectImpl entries in an ArrayList that can be locked with setWriteLock(true). While
 * locked, the mutators throw UnsupportedOperationException and get(int) throws too, so the list
 * can only be walked through its iterator. That iterator marks the previously visited entry as
 * STATUS_OK if it is still unprocessed, both on moving to the next entry and on reaching the end,
 * but only while the write lock is set. toString, equals, hashCode and copyFrom lift the write
 * lock inside try/finally, so any pass over the entries through iterator() during those calls
 * leaves the statuses unchanged.
 */
package flex.data.adapters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ChangeObjectList extends ArrayList
{
   
   static final long serialVersionUID = 5250554460836930141L;

   private boolean writeLock = false;
    /**
     * Starts true while writeLock starts false, so a new list accepts adds but rejects get(int)
     * until setWriteLock(false) is called.
     */
    private boolean readLock = true;
    
    public ChangeObjectList()
    {
        super();
    }

    /**
     * Both flags move together, so after the first call indexed reads are allowed exactly when
     * writes are.
     */
    void setWriteLock(boolean lock)
    {
        this.writeLock = lock;
        this.readLock = lock;
    }
    
    private void assertUnlocked()
    {
        if (this.writeLock)
        {
            throw new UnsupportedOperationException();
        }
    }
    
    public Object get(int index)
    {
        if (this.readLock)
        {
            throw new UnsupportedOperationException();
        }
        return super.get(index);
    }
    
    public boolean add(Object o)
    {
        assertUnlocked();
        return super.add(o);
    }

    public void add(int index, Object element)
    {
        assertUnlocked();        
        super.add(index, element);
    }

    public Object remove(int index)
    {
        assertUnlocked();
        return super.remove(index);
    }
    
    public void clear()
    {
        assertUnlocked();
        super.clear();
    }
    
    public boolean addAll(Collection c)
    {
        assertUnlocked();
        return super.addAll(c);
    }

    public boolean addAll(int index, Collection c)
    {
        assertUnlocked();
        return super.addAll(index, c);
    }

    public Object set(int index, Object element) 
    {
        assertUnlocked();
        return super.set(index, element);
    }
        
    /**
     * Every caller of iterator() gets the status-marking wrapper, including inherited methods that
     * iterate.
     */
    public Iterator iterator()
    {
        return new ChangeObjectListIterator(super.iterator());
    }
    
    public String toString()
    {
        boolean origLock = this.writeLock;
        if (origLock)
        {
            this.writeLock = false;
        }
        try
        {
            return super.toString();
        }
        finally
        {
            if (origLock)
            {
                this.writeLock = true;
            }
        }
    }
    
    public boolean equals(Object o)
    {
        boolean origLock = this.writeLock;
        if (origLock)
        {
            this.writeLock = false;
        }
        try
        {
            return super.equals(o);
        }
        finally
        {
            if (origLock)
            {
                this.writeLock = true;
            }
        }
    }
    
    public int hashCode()
    {
        boolean origLock = this.writeLock;
        if (origLock)
        {
            this.writeLock = false;
        }
        try
        {
            return super.hashCode();
        }
        finally
        {
            if (origLock)
            {
                this.writeLock = true;
            }
        }
    }
    
    public void copyFrom(List fromList)
    {
        boolean origLock = this.writeLock;
        if (origLock)
        {
            this.writeLock = false;
        }
        try
        {
            Iterator fromIt = fromList.iterator();
            // The destination iterator is taken while the write lock is lifted, so stepping it
            // marks nothing. The sizes must match; otherwise a RuntimeException is thrown before
            // any entry is copied.
            Iterator toIt = this.iterator();
            if (fromList.size() != this.size())
            {
                throw new RuntimeException("ChangeObjectList.copyFrom called with mismatching lists: " +
                     fromList.size() + " != " +  this.size());
            }            
            while (fromIt.hasNext() && toIt.hasNext())
            {
                ChangeObjectImpl from = (ChangeObjectImpl)fromIt.next();
                ChangeObjectImpl to = (ChangeObjectImpl)toIt.next();
                // Entries are paired by position, so both lists must hold their changes in the
                // same order.
                to.copyFrom(from);
            }
        }
        finally
        {
            if (origLock)
            {
                this.writeLock = true;
            }
        }
    }
    
    class ChangeObjectListIterator implements Iterator
    {
        private Iterator listIterator;
        private ChangeObjectImpl currentCo;
        
        public ChangeObjectListIterator(Iterator listIterator)
        {
            this.listIterator = listIterator;
        }
        
        public void remove()
        {
            // TODO:  Would like to eventually support this...
            throw new UnsupportedOperationException();
        }
        
        public boolean hasNext()
        {
            boolean notLastCo = listIterator.hasNext();
            if (!notLastCo)
            {
                markSuccess();
            }
            return notLastCo;
        }
        
        public Object next()
        {
            // Example on a locked list [c1, c2]: the first next marks nothing and returns c1, the
            // second marks c1 OK if it is unprocessed and returns c2, and a final hasNext false
            // marks c2. An entry already set to FAIL or a conflict keeps that status.
            markSuccess();
            boolean origReadLock = readLock;
            // The read lock is lifted only around the underlying next, so the element can be read
            // even while get(int) is blocked, and it is then restored.
            readLock = false;
            currentCo = (ChangeObjectImpl)listIterator.next();
            readLock = origReadLock;
            return currentCo;
        }
        
        private void markSuccess()
        {
            // If this is a locked list, the change object visited
            // last is marked as successful unless it was
            // already given another status.
            if (writeLock)
            {
                // Pick up the last one if it's unprocessed
                if (currentCo != null && 
                    currentCo.getStatus() == ChangeObjectImpl.STATUS_UNPROCESSED)
                {
                   currentCo.setStatus(ChangeObjectImpl.STATUS_OK);
                }
            }
        }
    }

}
