package flex.data.assemblers;

import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The refreshFill status codes below are distinct small integers.
 * AbstractAssembler.refreshFillStatusToName maps them back to their names.
 */
public interface Assembler
{
    /** Returned from refreshFill to indicate that no fill method should be called. */
    public static final int DO_NOT_EXECUTE_FILL = 0;

    /** Returned from refreshFill to indicate that the default fill method should be called. */
    public static final int EXECUTE_FILL = 1;

    /** Returned from refreshFill to indicate that there is a single datamodel instance that needs to be appended to the current collection. */
    public static final int APPEND_TO_FILL = 2;

    /** Returned from refreshFill to indicate that there is a single datamodel instance that needs to be deleted from the current collection. */
    public static final int REMOVE_FROM_FILL = 3;

    /** Returned from refreshFill to indicate that there is a single datamodel instance that needs to be prepended to the current collection. */
    public static final int PREPEND_TO_FILL = 4;

    public Object getItem(Map id);
    
    public Object getItem(Map id, PropertySpecifier spec);  //subclassers may override this to get efficient evaluation of the property specifiers

    /**
     * AbstractAssembler's version returns one item per id, in the order given.
     */
    public List getItems(List ids);
    
    public List getItems(List ids, PropertySpecifier spec); //subclassers may override this to get efficient evaluation of the property specifiers

    public void createItem(Object dataModel);

    /**
     * The default updateCollectionProperty passes a null original and a list of property names, so
     * implementations should accept both.
     */
    public void updateItem(Object modifiedDataModel, Object originalDataModel, List changes);

    public void updateItem(Object modifiedDataModel, Object originalDataModel, List changes, long clientVersionNumber);

    public void deleteItem(Object dataModel);

    public Collection fill(List fillParameters, PropertySpecifier spec);
    
    /**
     * False asks for pages by offset and row count; true asks for ranges of keys instead.
     */
    public boolean useFillPage(List fillParameters);
    
    /**
     * In AbstractAssembler, -1 for both pageStart and pageSize denotes an unpaged fill, and
     * findItem passes 0 and 1.
     */
    public Collection fill(List fillParameters, PropertySpecifier spec, int pageStart, int pageSize);

    /**
     * Returns null when no item matches.
     */
    public Object findItem(List findParameters, PropertySpecifier spec);

    /**
     * AbstractAssembler's version throws unless overridden.
     */
    public int count(List countParameters);

    /**
      Indicate that a new item should be added to the indicated fill at the given offset.

      @param parentId a key representing the item to add.
    */
    public void addItemToFill(List fillParameters, int appendAtOffset, Map parentId);

    /**
      Indicate that an item should be removed from the indicated fill at the given offset.

      @param parentId a key representing the item to remove.
    */
    public void removeItemFromFill(List fillParameters, int appendAtOffset, Map parentId);


     /**
     * Called prior to fill() to allow Assembler implementations to control
     * the policy for the auto-refresh of their fills. If true, the DataService
     * will call fill() if it believes a refresh is warranted. If false,
     * refreshFill() will be called and asked for advice on whether to execute
     * a fill.
     */
    public boolean autoRefreshFill(List fillParameters);

    /** 
    This method is called if autoRefreshFill() returns false. This method will normally be
    called if the DataService is trying to handle a Trigger or FillRefresh command. 

    The service should determine whether or not to call fill(). Reasons to call fill() include:

        - a single item creation (the one passed in as a parameters), as opposed
            to a batch create in response to a transaction (the list of changed items
            is apparent from the service itself to go asynch), if the created item meets
            the fill-membership requirements

        - a single item update that involves a property in the fill criteria

        Reasons to not refresh:
        - a batch of workflow steps that are guaranteed to touch only items
            that do not meet the fill-membership requirements

    The affectedItem parameter is populated with either a PropertyChangeEvent or a data model instance
    that represents the item as it was updated (same thing sent to createItem)
    or a Map representing identity, depending on the context from which the server is triggered.

    The "isCreate" parameter lets the assembler know if the item represents a new item
    (rather than a deletion or an update).

    The returned value is one of the status constants declared above.

    @param changes list of property update changes
            
    @param commandDestinationId is used only for info purposes on the server (for informational logging purposes)
    */
    public int refreshFill(List fillParameters, Object affectedItem, boolean isCreate, Object modifiedDataModel, List changes, String commandDestinationId);

    /** 
     *  Applies the given changes to the named collection property of the item with the given identity.
     */
    public void updateCollectionProperty(Map desiredParentItem, String childPropName, UpdateCollectionChanges changes);

   /**
    *  This method is called to implement a remote server-side get of PagedCollections
    *
    *  Page-size of 0 should not be possible (i.e. it should not be requested by server or client)
    *
    */
    public Collection getPagedCollectionProperty(Map desiredParentItem, String childPropName, int startIndex, int pageSize, PropertySpecifier spec);

   /**
    *  This method is called to implement a remote server-side get of size on a PagedCollection.  The method
    *  should return a total size if it knows it.  A -1 return indicates that the size is unknown.
    *
    */
    public int getPagedCollectionSize(Map desiredParentItem, String childPropName);

}
