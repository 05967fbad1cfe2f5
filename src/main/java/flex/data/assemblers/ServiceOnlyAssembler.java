package flex.data.assemblers;

import flex.data.adapters.ManagedRemotingDataAdapter;

import java.util.Collection;
import java.util.List;

/**
 * The ServiceOnlyAssembler class is used with managed remoting. It provides
 * a minimal implementation of the Assembler interface: create, update and
 * delete do nothing and fill is not supported.
 */
public class ServiceOnlyAssembler extends AbstractAssembler
{
    /**
     * Writes are accepted and ignored; this assembler stores nothing itself.
     */
    public void createItem(Object item)
    {  
    }
    
    public void updateItem(Object newVersion, Object previousVersion, List changes)
    {  
    }
    
    public void deleteItem(Object previousVersion)
    {  
    }
    
    /**
     * The fill method is not supported with the service only assembler.
     * <p>     
     * Throws an UnsupportedOperationException as fill is not supported 
     * using this assembler.
     */
    public Collection fill(List fillParameters, int startIndex, int numberOfRows)
    {
        // Always throws, so this assembler cannot serve a destination that needs fills.
        throw new UnsupportedOperationException("Service only assembler should not be used for read operations");
    }
    
    /**
     * Returns the refresh fill result. The behavior depends upon whether
     * this is a create or an update/delete operation; the latter is
     * delegated to ManagedRemotingDataAdapter.
     */
    public int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List changes)
    {
        // A create always returns 1. For updates and deletes, ManagedRemotingDataAdapter decides
        // from the change list.
        if (isCreate)
            return 1; // add and return the item as-is
        else // update or delete case
        {
            return ManagedRemotingDataAdapter.refreshFill(fillParameters, changes);
        }    
    }
}
