package flex.data.assemblers;

import flex.data.ChangedItems;
import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.DataServiceTransaction;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.adapters.AdapterException;
import flex.messaging.FlexComponent;
import flex.messaging.config.ConfigMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This abstract implementation of the Assembler interface provides default
 * implementations making it easier to implement an Assembler as it allows
 * implementations to extend this base class and only override specific
 * functionality. For example, the default implementations for getItem, createItem
 * ... all throw UnsupportedOperationExceptions.
 *
 */
public class AbstractAssembler implements Assembler, SynchronizedAssembler, FlexComponent
{
    //--------------------------------------------------------------------------
    //
    // Protected Properties
    //
    //--------------------------------------------------------------------------

    protected String destinationId;
    /**
     * Both this and destinationId stay null until initialize runs. updateCollectionProperty builds
     * its property specifier from this field.
     */
    protected DataDestination destination;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructor.
     */
    public AbstractAssembler()
    {
        super();
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods - FlexComponent
    //
    //--------------------------------------------------------------------------

    public void initialize(String id, ConfigMap configMap)
    {
        // The id must be stored before the lookup, which reads the field. The config map is not
        // read at this level.
        this.destinationId = id;
        this.destination = DataDestination.getDataDestination(this.destinationId);
    }

    public void start()
    {
        started = true;
    }

    public void stop()
    {
        started = false;
    }

    public boolean isStarted()
    {
        return started;
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods - Assembler
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the item with the given identity. The default implementation
     * throws an UnsupportedOperationException.
     *
     * @param objectID the object model id.
     * @return the data model object.
     */
    public Object getItem(Map objectID)
    {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not implement the getItem(Map) method");
    }


    /**
     * Returns the item with the given identity. The default implementation
     * ignores the property specifier and delegates to getItem(Map).
     *
     * @param objectID the object model id.
     * @return the data model object.
     */
    public Object getItem(Map objectID, PropertySpecifier propSpecifier)
    {
        // Because of this delegation, overriding getItem(Map) alone is enough for both getItem
        // overloads and both getItems overloads.
        return getItem(objectID);
    }

    /**
     * For a given set of object model ids create and return the data model objects.
     *
     * @param objectIDs the list of object model ids.
     * @return the set of data model objects corresponding to this set of ids.
     */
    public List getItems(List objectIDs)
    {
        // Routes through the two-argument version, so overriding that one also covers this one.
        return getItems(objectIDs, PropertySpecifier.DEFAULT);
    }

    /**
     * For a given set of object model ids create and return the data model objects.
     *
     * @param objectIDs the list of object model ids.
     * @return the set of data model objects corresponding to this set of ids.
     */
    public List getItems(List objectIDs, PropertySpecifier propSpecifier)
    {
        // Makes one getItem call per id, so the result has the same size and order as objectIDs.
        // Each element must be a Map or the cast fails. An empty list yields an empty list.
        ArrayList result = new ArrayList(objectIDs.size());

        for (Object objectID : objectIDs)
            result.add(getItem((Map)objectID, propSpecifier));

        return result;
    }

    /**
     * This operation is responsible for creating and adding the new object model
     * represented by the supplied data model to a pre-existing, logical collection of
     * objects or to whatever logical entity within the application to which the insert
     * operation is being directed (for example, a  domain specific object by adding it
     * to a shared wide collection). Some dependencies declared between the new data
     * model and pre-existing data model objects may need to be resolved first. These
     * dependencies can be resolved as part of this operation or by invoking the
     * separate synchronize operation. The default implementation throws an
     * UnsupportedOperationException.
     *
     * @param dataModel the new data model.
     */
    public void createItem(Object dataModel)
    {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not implement the createItem(Object) method");
    }

    /**
     * This operation is responsible for finding the object model corresponding to the
     * old data model and updating properties on the object model that have changed
     * in the data model. Some of the dependencies declared in the data model may
     * need to be resolved before the object model is updated. The default
     * implementation throws an UnsupportedOperationException.
     *
     * @param modifiedDataModel the new data model.
     * @param originalDataModel a copy of the original data model.
     * @param changes the list of property changes to be applied.
     */
    public void updateItem(Object modifiedDataModel, Object originalDataModel, List changes)
    {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not implement the updateItem(Object, Object, List) method");
    }

    /**
     * This operation is responsible for finding the object model corresponding to the
     * old data model and updating properties on the object model that have changed
     * in the data model. Some of the dependencies declared in the data model may
     * need to be resolved before the object model is updated. The default
     * implementation throws an UnsupportedOperationException.
     *
     * @param modifiedDataModel the new data model.
     * @param originalDataModel a copy of the original data model.
     * @param changes the list of property changes to be applied.
     * @param clientVersionNumber the version number supplied by the client.
     */
    public void updateItem(Object modifiedDataModel, Object originalDataModel, List changes, long clientVersionNumber)
    {
        // This versioned update does not fall back to the three-argument version; each must be
        // overridden separately.
        throw new UnsupportedOperationException(this.getClass().getName() + " does not implement the updateItem(Object, Object, List, long) method");        
    }

    /**
     * This operation is responsible for finding the object model corresponding to the
     * data model and removing the object model from the collection or set of
     * dependencies the object model may have with pre-existing object models other
     * than its parent/child dependencies. Some dependencies declared within the data
     * model may need to be resolved across the affected domain specific objects. The
     * default implementation throws an UnsupportedOperationException.
     *
     * @param deletedDataModel the data model to be deleted.
     */
    public void deleteItem(Object deletedDataModel)
    {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not implement the deleteItem(Object) method");
    }
    
    
    /**
     * This operation will execute the fill operation implied by 
     * the paramters, without paging.
     * 
     * @param fillParameters The fill paramters for the operation
     * @return A list of data models filled by the operation
     */
    public Collection fill(List fillParameters)
    {
        // -1 for both start and row count marks an unpaged request. The three-int fill keys its
        // error code on a start of -1.
        return fill(fillParameters, -1, -1);
    }
    
    /**
     * This operation is responsible for finding object models that meet the
     * parameters indicated and converting them to a list of data models. The
     * default implementation ignores the property specifier.
     *
     * @param fillParameters the fill parameters.
     * @return a set of equivalent data models that correspond to the object models
     * selected by the parameters.
     */
    public Collection fill(List fillParameters, PropertySpecifier propertySpecifier, int startIndex, int numberOfRows)
    {
        // The property specifier is dropped here, so a subclass that wants to apply it must
        // override this overload.
        return fill(fillParameters, startIndex, numberOfRows);
    }

    /**
     * This operation is responsible for finding object models that meet the
     * parameters indicated and converting them to a list of data models. The
     * default implementation ignores the property specifier.
     *
     * @param fillParameters the fill parameters.
     * @return a set of equivalent data models that correspond to the object models
     * selected by the parameters.
     */
    public Collection fill(List fillParameters, PropertySpecifier propertySpecifier)
    {
        // The chain runs fill(params, spec) to fill(params) to fill(params, -1, -1). Overriding
        // only fill(List, int, int) therefore serves every fill overload.
        return fill(fillParameters);
    }


    /**
     * This operation is responsible for finding/finding and filling a single item based
     * on the parameters indicated and converting the resulting item to a data model.

     * @param findParameters the find parameters.
     * @param propertySpecifier a PropertySpecifier for filtering the result set.
     * @return the filled data model value object, or null if the item cannot be found.
     */
    public Object findItem(List findParameters, PropertySpecifier propertySpecifier)
    {
        // Asks for a one-row page starting at 0, so an assembler that implements only paged fill
        // also gets findItem. Any further matches are ignored. If no fill is implemented, the
        // paged-fill error 11203 propagates, because the start index here is 0 rather than -1.
        Collection result = fill(findParameters, propertySpecifier, 0, 1);
        if (result.size() > 0)
        {
            return result.iterator().next();
        }
        else
        {
            return null;
        }
    }

    /**
     * This operation is responsible for finding object models that meet the
     * parameters indicated and converting them to a page list of data models.
     * The default implementation throws an AdapterException.
     *
     * @param fillParameters the fill parameters.
     * @param startIndex the start index of the requested page.
     * @param numberOfRows the maximum number of items in a requested page.
     * @return a set of equivalent data models that correspond to the object models
     * selected by the parameters.
     */
    public Collection fill(List fillParameters, int startIndex, int numberOfRows)
    {
        AdapterException aex = new AdapterException();
        // 11202: no fill method, 11203: no paged fill method
        int msgCode = startIndex == -1 ? 11202 : 11203;
        aex.setMessage(msgCode, new Object[]{destinationId, DataDestination.collectionToString(fillParameters, null, 0)});
        throw aex;
    }


    /**
     * Returns the items that have changed on the server since the indicated
     * Date for all members of the collection. Deleted items are indicated by
     * by setting the timestamps for these items to null in the result (since
     * they by definition can have no meaningful timestamp). Only a single call
     * will be made to the Assembler implementation per set of fill parameters
     * components, even if the selection is being done per-id. Applications should be
     * fully aware that the result may contain large numbers of items.
     * The default implementation throws an AdapterException.
     * @param timestampBase  - the beginning of the interval for changed items
     * @param fillParameters - the fill parameters, which may contain an ids field
     *                             representing the subset of items to check for changes
     * @param result - receives the changed items
     */

    public void getChangedItems(Date timestampBase, List fillParameters, ChangedItems result)
    {
        AdapterException aex = new AdapterException();
        // Changed-item queries are unsupported by default. Assemblers that support them must
        // override this method.
        aex.setMessage(11210, new Object[]{destinationId,
            DataDestination.collectionToString(fillParameters, null, 0)});
        throw aex;
    }

    /**
     * This operation is responsible for detecting if the Assembler wants to create
     * pages of row-data for a fill operation from ranges of keys (as opposed to an
     * offset/rowCount range).  If the service wants to fill by offset/rowCount ranges,
     * it will implement the SynchronizedAssembler.fill&#42;&#42; methods.  Otherwise,
     * it will return false here and receive ranges of keys when paging to fulfill DS
     * paged-fill requests.  Nevertheless, DS will ask the service for a row-count
     * when it needs to page in order to optionally issue low-impact count or order-by
     * queries depending on whether the implementing service needs random-access row
     * ranges.  For a tree-service, this method should probably return true.
     *
     * The default implementation is to defer to the SynchronizedAssembler.fill&#42;&#42;
     * methods, giving DS permission to do an order-by query and only read the output
     * rows between a range of offsets.
     */
    public boolean useFillPage(List fillParameters)
    {
      // False means paging goes through the offset/row-count fill overloads.
      return false;
    }

    public int count(List fillParameters)
    {
        // Counting is unsupported by default. The message carries the raw parameter list.
        AdapterException aex = new AdapterException();
        aex.setMessage(10508, new Object[]{destinationId, fillParameters});
        throw aex;
    }


    /**
     * Tells the assembler to add the data model corresponding to the parameter to the
     * collection defined by the fillParameters. The default implementation does
     * nothing.
     *
     * @param fillParameters the fill parameters.
     * @param position the position within collection to add the new element.
     * @param id the id.
     */
    public void addItemToFill(List fillParameters, int position, Map id)
    {

    }

    /**
     * Tells the assembler to remove the data model corresponding to the parameter
     * from the collection defined by the fillParameters. The default implementation
     * does nothing.
     *
     * @param fillParameters the fill parameters.
     * @param position the position within collection to remove element from.
     * @param id the id.
     */
    public void removeItemFromFill(List fillParameters, int position, Map id)
    {

    }


     /**
     * Called prior to fill() to allow Assembler implementations to control
     * the policy for the auto-refresh of their fills. If true, the DataService
     * will call fill() if it believes a refresh is warranted. If false,
     * refreshFill() will be called and asked for advice on whether to execute
     * a fill.
     */
    public boolean autoRefreshFill(List fillParameters)
    {
        // True leaves the refresh decision to the DataService, so refreshFill is consulted only
        // when a subclass returns false.
        return true;
    }

    /*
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

        The default implementation delegates to the five-argument version.

        @param changes list of property update changes

        @param commandDestinationId is used only for info purposes on the server (for informational logging purposes)
    */
    public int refreshFill(List fillParameters, Object affectedItem, boolean isCreate, Object modifiedDataModel, List changes, String commandDestinationId)
    {
      // The destination id is dropped. The six-argument version calls the five-argument one, which
      // calls the three-argument one, so overriding the three-argument version is enough.
      return refreshFill(fillParameters, affectedItem, isCreate,  modifiedDataModel,  changes);
    }

    /*
        Delegates to the three-argument version by default.

        @param changes list of property update changes
    */
    public int refreshFill(List fillParameters, Object affectedItem, boolean isCreate,  Object modifiedDataModel, List changes)
    {
       // modifiedDataModel and changes are dropped at this step.
       return refreshFill(fillParameters, affectedItem, isCreate);
    }

     /**
        Returns EXECUTE_FILL by default.

        @param isCreate true if changedItem refers to a newly created item.  False in other cases, for instance, when changedItem is an identity (i.e. a trigger from the outside) or when changedItem refers to an object that was deleted.
    */
    public int refreshFill(List fillParameters, Object changedItem, boolean isCreate)
    {
        // Always asks for a full re-run of the fill, whatever item changed.
        return EXECUTE_FILL;
    }



    /**
     *  UPDATE a OTM updateCollection command.
     *  @param changes the list of collection prop changes to be applied.
     */
    public void updateCollectionProperty(Map desiredParentItem, String childPropName, UpdateCollectionChanges changes)
    {
        // default implementation -- loads the parent item, applies the changes to its collection property and updates the parent.
        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
        // Must run inside a current DataServiceTransaction. The parent is loaded through it with a
        // property specifier naming childPropName, so the collection property is included in the
        // loaded item.
        Object parentItem = dtx.getItem(destinationId, desiredParentItem, PropertySpecifier.getPropertySpecifier(destination, Collections.singletonList(childPropName), false));

        Object propValue = DataService.getPropertyOnClientObject(parentItem, childPropName);

        // A null property value also fails this test and ends in error 10183.
        if (propValue instanceof Collection)
        {
          List propsChanged = new ArrayList(1);
          propsChanged.add(childPropName);
          // The changes are applied in place to the loaded collection before updateItem runs, so
          // the update sees the new contents. The original model is passed as null, and the change
          // list holds only the property name. Subclasses using this default must therefore
          // override the three-argument updateItem, which otherwise throws.
          changes.applyChanges((Collection)propValue);
          updateItem(parentItem, null, propsChanged);
        }
        else
        {
          AdapterException aex = new AdapterException();
          aex.setMessage(10183, new Object[] {destinationId, childPropName, propValue});
          throw aex;
        }
    }

   /**
    *  This method is called to implement a remote server-side get of PagedCollections.  Implementers should
    *  return a Collection of children, a PagedCollection (just the page inside), an Iterator, or null.
    *  The default implementation returns null.
    *
    *  Page-size of 0 should not be possible (i.e. it should not be requested by server or client)
    *
    *  @param propertySpecifier determines the property-filter for the parents returned in the page.
    *
    */
    public Collection getPagedCollectionProperty(Map desiredParentItem, String childPropName, int startIndex, int pageSize, PropertySpecifier propertySpecifier)
    {
      return null;
    }

   /**
    *  This method is called to implement a remote server-side get of size on a PagedCollection.  The method
    *  should return a total size if it knows it.  A -1 return indicates that the size is unknown.
    *  The default implementation returns -1.
    *
    */
    public int getPagedCollectionSize(Map desiredParentItem, String childPropName)
    {
      // -1 means the size is unknown.
      return -1;
    }


    /**
     * Unknown codes produce a descriptive string rather than an exception, so this is usable on
     * any value refreshFill returns.
     */
    public static String refreshFillStatusToName(int refreshFillReturnValue)
    {
        if ( refreshFillReturnValue == DO_NOT_EXECUTE_FILL)
        {
            return "DO_NOT_EXECUTE_FILL";
        }
        else if ( refreshFillReturnValue == EXECUTE_FILL)
        {
            return "EXECUTE_FILL";
        }
        else if ( refreshFillReturnValue == REMOVE_FROM_FILL)
        {
            return "REMOVE_FROM_FILL";
        }
        else if ( refreshFillReturnValue == APPEND_TO_FILL)
        {
            return "APPEND_TO_FILL";
        }
        else if ( refreshFillReturnValue == PREPEND_TO_FILL)
        {
            return "PREPEND_TO_FILL";
        }
        else
        {
            return "Unrecognized refreshFill status code: " + refreshFillReturnValue;
        }
    }

      /**
       * Volatile so that start or stop on one thread is seen by isStarted on another without
       * locking. The component is not started until start() is called.
       */
      private volatile boolean started = false;
}
