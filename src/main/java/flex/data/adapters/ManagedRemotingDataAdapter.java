package flex.data.adapters;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.DataServiceException;
import flex.data.ItemIdentity;
import flex.data.ManagedRemotingContextImpl;
import flex.data.ManagedRemotingDestination;
import flex.data.ManagedRemotingService;
import flex.data.PropertySpecifier;
import flex.data.config.AssociationSetting;
import flex.data.config.ManagedEntityDestinationCreator;
import flex.data.config.ManagedRemotingMethodInfo;
import flex.data.messages.DataMessage;
import flex.data.messages.ManagedRemotingMessage;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a specialized JavaAdapter made available for a data service destination, <code>dataDestination</code>, that 
 * is managing a Java class that is also managed by another destination, <code>ManagedRemotingDestination</code>.
 * It intercepts some, but not all, Data Management operations to determine:
 * <ul>
 * <li>Does this operation specify a Data Management operation that needs to be delegated to the Managed Remoting
 * Destination as a Managed Remoting fill, findItem or getItem operation?
 * <li>Or does this operation specify a Data Management operation that needs to be performed on the <code>dataDestination</code> itself?
 * </ul>
 * For messages that are meant to be handled by the Managed Remoting Destination, the adapter will construct a new
 * ManagedRemotingMessage and send it to the ManagedRemotingService to process.
 *
 * @exclude
 */
public class ManagedRemotingDataAdapter extends JavaAdapter
{

    public String MR_LOG_CATEGORY = "Service.ManagedRemoting.Adapter";

    private static final String RIGHT_ARROW = ") -> ";
    private static final String DESTINATION = "dest:";
    private static final String REMOTE_METHOD_NAME = "method:";

    public ManagedRemotingDataAdapter()
    {
        // Management is disabled when no flag is given.
        super(false);
    }

    public ManagedRemotingDataAdapter(boolean enableManagement)
    {
        super(enableManagement);
    }

    public Object invoke(Message message)
    {
        DataMessage dmsg = (DataMessage)message;
                
        int operation = dmsg.getOperation();
        // Get and fill association are routed before the body is parsed, so they never depend on
        // the body carrying a descriptor string.
        if(operation == DataMessage.GET_OPERATION ||
           operation == DataMessage.FILL_ASSOCIATION_OPERATION)
        {
            return handleGetOrFillAssociation(message);           
        }
        else
        {
            List params = getParamsFromClientArray(message.getBody());
            String managedRemotingDestination = extractManagedRemotingDestination(params);
            // A body without a "dest:" descriptor is an ordinary Data Management request and stays
            // with the JavaAdapter.
            if(managedRemotingDestination == null)
            {   // No destination, so delegate to JavaAdapter
                return super.invoke(message);
            }
            else
            {
                Object result;

                if(operation == DataMessage.FILL_OPERATION || 
                   operation == DataMessage.PAGE_OPERATION ||
                   operation == DataMessage.PAGE_ITEMS_OPERATION)
                {   // fill operations returning a collection
                    result = this.invokeRemoteServiceFillOperation(dmsg, false);
                }
                else if(operation == DataMessage.FIND_ITEM_OPERATION)
                {   // singleFill AKA findItem
                    result = this.invokeRemoteServiceFillOperation(dmsg, true);
                }
                else if(operation == DataMessage.COUNT_OPERATION)
                {   // count is reported as unknown
                    result = -1;
                }
                else
                {   // delegate to JavaAdapter so we can handle DS operations
                    result = super.invoke(message);
                }
                return result;
            }
        }
    }

    // Handles get and fill association operations, with or without a persistence destination.
    private Object handleGetOrFillAssociation(Message message)
    {
        DataMessage dmsg = (DataMessage)message;
        // Without persistence there is nothing local to fall back on, so both get and fill
        // association always go to a remoting destination.
        if (!ManagedRemotingContextImpl.doesDestinationHavePersistence(dataDestination))
        {
            Object result = null;
            if (dmsg.getOperation() == DataMessage.GET_OPERATION)
            {
                result = invokeRemoteServiceGetOperation(dmsg);
            }
            else if (dmsg.getOperation() == DataMessage.FILL_ASSOCIATION_OPERATION)
            {
                result = invokeFillAssociationOperation(dmsg);
            }
            return result;
        }
        // With persistence, a get falls back to the persistent destination only when no remoting
        // destination offers a get method for the item class. A fill association still goes
        // remote.
        if (dmsg.getOperation() == DataMessage.GET_OPERATION && !hasRemoteServiceGetOperation())
        {   // No remote get method, let the persistent destination handle it.
            return super.invoke(message);
        }
        else
        {
            Object result = null;
            if (dmsg.getOperation() == DataMessage.GET_OPERATION)
            {
                result = invokeRemoteServiceGetOperation(dmsg);
            }
            else if (dmsg.getOperation() == DataMessage.FILL_ASSOCIATION_OPERATION)
            {
                result = invokeFillAssociationOperation(dmsg);
            }
            return result;

        }
    }

    public boolean fillNeedsAutoRefresh(Object operation)
    {
        // A Map operation is not a remoting descriptor list, so it never triggers auto refresh.
        if(operation instanceof Map)
            return false;

        List params = getParamsFromClientArray(operation);

        String managedRemotingDestination = extractManagedRemotingDestination(params);
        String method = extractMethodName(params);

        // Both a destination and a method must be named in the descriptor; otherwise the
        // JavaAdapter decides.
        if(managedRemotingDestination != null && method != null)
        {
            ManagedRemotingDestination mrd = ManagedRemotingDestination.getManagedRemotingDestination(managedRemotingDestination);
            ManagedRemotingMethodInfo info = (mrd == null) ? null : ((ManagedRemotingAdapter)mrd.getAdapter()).getMethodInfo(method);
            return info != null && info.autoRefresh;
        }
        else
        {
            return super.fillNeedsAutoRefresh(operation);
        }
    }

    /**
     * Invoke a Managed Remoting fill, fillCount or findItem operation on a ManagedRemotingDestination that manages the same Java
     * object type as this Data Management destination does. Returns the result of the operation.
     * @param message The DataMessage that contains the request to invoke a Managed Remoting method.
     * @param findItem Whether a fill (false) or findItem (true) fill operation is being done.
     * @return Depending on which operation is being done, this value is a collection for fills, Integer for fillCounts
     * and a single object for findItem.
     */
    protected Object invokeRemoteServiceFillOperation(DataMessage message, boolean findItem)
    {
        constraintManager.assertReadAuthorization(message);

        Object result = null;

        PropertySpecifier ps = dataDestination.getIncomingPropertySpecifier(message);
        List params;

        try
        {
            // The first item in the list should be a String, identifying the Remote Method Name.
            params = getParamsFromClientArray(message.getBody());

            String method = extractMethodName(params);
            if(method != null)
            {
                // findItem and collection fills differ only in the operation code sent to the
                // remoting destination.
                result = this.invokeRemoteFillMethod(message,
                                                           params,
                                                           findItem ? ManagedRemotingMessage.FIND_ITEM_OPERATION :
                                                           ManagedRemotingMessage.FILL_OPERATION);

                // The pageFill header is set on the original message after the remote call, so it
                // is not forwarded in this request.
                if(message.getHeader("pageSize") != null)
                {
                    message.setHeader("pageFill", "pagedFill");
                }

                if(Log.isDebug())
                {
                    String resultAsString = findItem ? "<FindItemResult>" : "<FillResult>";
                    // If the result is neither a Collection nor a String, the failed cast is
                    // swallowed and the placeholder text is logged instead.
                    try {
                        resultAsString = (result instanceof Collection) ?
                            DataDestination.collectionToString((Collection)result, dataDestination, 0, ps) :
                            (String)result;
                    } catch (Exception de) {}

                    Log.getLogger(MR_LOG_CATEGORY).debug(getDestination().getId() + "." + (findItem ? "findItem (" : "fill (") +
                        DataDestination.itemToString(params, null, 0) + RIGHT_ARROW +
                        (findItem ? DataDestination.itemToString(result, dataDestination, 0, ps) : resultAsString));
                }
            }
            else
            {
                result = super.invoke(message);
            }
        }
        catch(Exception e)
        {
            handleAdapterException(message, e, 10511);
        }

        return result;
    }

    protected Object invokeRemoteFillMethod(DataMessage message, List params, int op)
    {
        assert(params.size() >= 1);

        String methodName = extractMethodName(params);
        String managedRemotingDestination = extractManagedRemotingDestination(params);
        // The sub-list drops the leading descriptor string, so the remoting method receives only
        // its own arguments. It is a view backed by params, not a copy.
        List filteredParams = params.subList(1, params.size());
        Object result = null;

        // With no destination in the descriptor, nothing is sent and null is returned.
        if(managedRemotingDestination != null)
        {
            ManagedRemotingMessage remoteDataMessage = new ManagedRemotingMessage();
            remoteDataMessage.setDestination(managedRemotingDestination);
            remoteDataMessage.setOperation(op);
            remoteDataMessage.setOperationMethodName(methodName);
            // Paging headers are copied one by one and only when present, so the remoting message
            // carries no null paging headers.
            if (message.getHeader("pageFill") != null)
            {
                remoteDataMessage.setHeader("pageFill", message.getHeader("pageFill"));
            }
            if (message.getHeader("pageSize") != null)
            {
                remoteDataMessage.setHeader("pageSize", message.getHeader("pageSize"));
            }
            if (message.getHeader("pageIndex") != null)
            {
                remoteDataMessage.setHeader("pageIndex", message.getHeader("pageIndex"));
            }
            remoteDataMessage.setBody(filteredParams);

            try
            {
                // The remoting service is looked up per call through the current message broker.
                ManagedRemotingService rds = ManagedRemotingService.getManagedRemotingService(FlexContext.getMessageBroker().getId());
                result = rds.sendMessageToAdapter(remoteDataMessage);
            }
            catch(Exception exc)
            {
                handleAdapterException(remoteDataMessage, exc, 10511);
            }

            // A remoting method that returns an array is rejected with an error naming the method
            // and destination, rather than being passed back as a fill result.
            if((result != null) && result.getClass().isArray())
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(14019, new Object[] { methodName, managedRemotingDestination });
                throw dse;
            }
        }
        return result;
    }

    /**
     * Decides whether a fill must be re-run after the changed property names in changes. Fills
     * that are not managed remoting fills always re-run; remoting fills without autoRefresh never
     * do. For example, with fill properties ["author","title"], changes ["price"] skips the fill,
     * while changes ["title"] re-runs it.
     */
    public static int refreshFill(List fillParameters, List changes)
    {
        ManagedRemotingMethodInfo info = getFillMethodInfoFromParameters(fillParameters);
        if (info == null) return EXECUTE_FILL;

        if(info.autoRefresh)
        {
            if(changes == null || changes.isEmpty())
            {   // No list of changes, so assume the fill needs to be refreshed
                return EXECUTE_FILL;
            }

            List<String>fillProperties = info.properties;
            if(fillProperties == null ||
               fillProperties.isEmpty())
            {   // This fill has no properties, so we can not determine if we need to refresh the fill, so assume that we do need to refresh it
                return EXECUTE_FILL;
            }

            // See if any of the fill properties have changed, if so, need to refresh the fill
            for(String fillProperty : fillProperties)
            {
                if(changes.contains(fillProperty))
                    return EXECUTE_FILL;
            }
        }

        return DO_NOT_EXECUTE_FILL;
    }

    /**
     * Look up the Managed Remoting method info for the method and destination named in the fill parameters.
     */
    private static ManagedRemotingMethodInfo getFillMethodInfoFromParameters(List fillParameters)
    {
        String fillMethod = extractMethodName(fillParameters);
        if (fillMethod == null) return null;

        String destinationId = extractManagedRemotingDestination(fillParameters);
        if (destinationId == null) return null;

        ManagedRemotingDestination destination = ManagedRemotingDestination.getManagedRemotingDestination(destinationId);
        if(destination == null) return null;

        ManagedRemotingAdapter adapter = (ManagedRemotingAdapter)destination.getAdapter();
        return adapter.getMethodInfo(fillMethod);
    }

    public static String extractMethodName(List params)
    {
        return extractValue(REMOTE_METHOD_NAME, params);
    }

    public static String extractManagedRemotingDestination(List params)
    {
        return extractValue(DESTINATION, params);
    }

    /**
     * Only plain fills qualify. A method pageSize of zero or less means the fill is not paged.
     */
    public static boolean isManagedRemotingFillWithoutPagingMessage(DataMessage message)
    {
        if(message.getOperation() != DataMessage.FILL_OPERATION)
            return false;

        List fillParams = getParamsFromClientArray(message.getBody());
        ManagedRemotingMethodInfo info = getFillMethodInfoFromParameters(fillParams);
        return (info != null) && (info.pageSize < 1);
    }

    /**
     * Parses the descriptor that clients put first in the parameter list. For a first parameter
     * "dest:books;method:byAuthor", the DESTINATION key yields "books" and the REMOTE_METHOD_NAME
     * key yields "byAuthor". A value with no following ';' runs to the end of the string. An empty
     * list, a non-String first parameter or a missing key all yield null.
     */
    private static String extractValue(String id, List params)
    {
        if(params.size() == 0) return null;

        Object firstParam = params.get(0);

        if(!(firstParam instanceof String)) return null;

        String first = (String)firstParam;

        int idIndex = first.indexOf(id);
        if(idIndex == -1) return null;

        String valueString = first.substring(idIndex + id.length());
        int end = valueString.indexOf(';');
        if(end == -1)
            return valueString;

        return valueString.substring(0, end);
    }

    /**
     * Returns on the first remoting destination whose adapter has a get method returning the item
     * class. Every destination's adapter is cast to ManagedRemotingAdapter.
     */
    private boolean hasRemoteServiceGetOperation()
    {
        boolean hasGetMethod = false;
        Class itemClassType = dataDestination.getItemClass();
        if (itemClassType == null) return hasGetMethod;
        String itemClass = itemClassType.getName();

        ManagedRemotingService managedRemotingService = ManagedRemotingService.getManagedRemotingService(FlexContext.getMessageBroker().getId());
        Map<String, Destination> destinationMap = managedRemotingService.getDestinations();
        for (Destination destination: destinationMap.values())
        {
            ManagedRemotingAdapter adapter = (ManagedRemotingAdapter) destination.getAdapter();

            String methodName = adapter.lookupGetMethodByReturnType(itemClass);
            if (methodName != null)
            {
                hasGetMethod = true;
                break;
            }
        }

        return hasGetMethod;
    }

    protected Object invokeRemoteServiceGetOperation(DataMessage message)
    {
        //
        // first thing we need to do is figure out which destination is used for this class.
        //

        Class dataDestinationItemClass = dataDestination.getItemClass();
        // A get method is matched by the item class name, so a destination without an item class
        // cannot be served.
        if (dataDestinationItemClass == null)
        {
            AdapterException ae = new AdapterException();
            ae.setMessage("Error: No item class is defined for a Managed Remoting Data Management destination.");
            throw ae;
        }
        String itemClass = dataDestinationItemClass.getName();

        String managedRemotingDestination = null;
        String methodName = null;
        ManagedRemotingService managedRemotingService = ManagedRemotingService.getManagedRemotingService(FlexContext.getMessageBroker().getId());
        Map<String, Destination> destinationMap = managedRemotingService.getDestinations();
        // When several destinations can return this class, the one used depends on the map's
        // iteration order.
        for (Destination destination: destinationMap.values())
        {

            ManagedRemotingAdapter adapter = (ManagedRemotingAdapter) destination.getAdapter();

            methodName = adapter.lookupGetMethodByReturnType(itemClass);
            if (methodName != null)
            {
                managedRemotingDestination = destination.getId();
                break;
            }
        }

        if (managedRemotingDestination == null)
        {
            AdapterException ae = new AdapterException();
            ae.setMessage(14035, new Object[] { itemClass });
            throw ae;
        }

        ManagedRemotingMessage remoteDataMessage = new ManagedRemotingMessage();
        remoteDataMessage.setDestination(managedRemotingDestination);
        remoteDataMessage.setOperation(ManagedRemotingMessage.GET_OPERATION);
        // Headers are passed on with the request, and the body becomes the converted item
        // identity.
        remoteDataMessage.setHeaders(message.getHeaders());
        remoteDataMessage.setOperationMethodName(methodName);

        Map identity = convertAndValidateIdentity(message.getIdentity());

        remoteDataMessage.setBody(identity);
        Object result = null;
        try
        {
            result = managedRemotingService.sendMessageToAdapter(remoteDataMessage);
        }
        catch(Exception exc)
        {
            handleAdapterException(remoteDataMessage, exc, 10513);
        }

        return result;
    }

    /**
     * Iterate through all Managed Remoting destinations checking for a method that can be used to fetch a property for
     * an object that is associated with this dataDestination.
     * @param propertyName The property to match a fill association invoked against.
     * @return Whether a fill association is available for the included property.
     */
    @Override
    public boolean hasManagedRemotingFillAssociationOperation(String propertyName)
    {
        boolean hasFillAssociationMethod = false;

        Class dataDestinationItemClass = dataDestination.getItemClass();
        // No item class means no association method can be matched.
        if (dataDestinationItemClass == null) return false;

        String fillAssociationMethodName = propertyToFillAssociationMethodMap.get(propertyName);

        // The cache holds either a method name or the NO_FILL_ASSOCIATION_METHOD marker, because
        // ConcurrentHashMap does not accept null values. A negative answer is cached too, so a
        // property found to have no method is never rescanned.
        if(fillAssociationMethodName != null /* method found or no method found cached value (null not allowed for map)*/)
        {
            return !fillAssociationMethodName.equals(NO_FILL_ASSOCIATION_METHOD); // If true, a fill association method was found earlier, otherwise none exists for this property
        }
        else
        {   // No cached value has been looked up for this property name, so have to iterate through destinations looking for an associated method for this propName
            String itemClass = dataDestinationItemClass.getName();

            ManagedRemotingService managedRemotingService = ManagedRemotingService.getManagedRemotingService(FlexContext.getMessageBroker().getId());
            Map<String, Destination> destinationMap = managedRemotingService.getDestinations();
            for (Destination destination : destinationMap.values())
            {
                ManagedRemotingAdapter adapter = (ManagedRemotingAdapter) destination.getAdapter();
                String methodName = adapter.lookupFillAssociationMethodByPropertyName(itemClass, propertyName);
                if (methodName != null)
                {
                    hasFillAssociationMethod = true;
                    // The first matching destination's method is cached for this property.
                    propertyToFillAssociationMethodMap.put(propertyName, methodName);
                    break;
                }
            }
            if (!hasFillAssociationMethod)
            {
                propertyToFillAssociationMethodMap.put(propertyName, NO_FILL_ASSOCIATION_METHOD);
            }
        }

        return hasFillAssociationMethod;
    }

    private Map<String, String> propertyToFillAssociationMethodMap = new ConcurrentHashMap<String, String>();
    private static final String NO_FILL_ASSOCIATION_METHOD = "NoFillAssociationFound";

    /**
     * The property to fill comes from the DSincludeSpec header, and the body (the parent identity)
     * is forwarded unchanged. This rescans all remoting destinations on every call instead of
     * using the cache kept by hasManagedRemotingFillAssociationOperation.
     */
    protected Object invokeFillAssociationOperation(DataMessage message)
    {
        String itemClass = dataDestination.getItemClassName();
        String propertyName = (String) message.getHeader("DSincludeSpec");

        String managedRemotingDestination = null;
        String methodName = null;
        ManagedRemotingService managedRemotingService = ManagedRemotingService.getManagedRemotingService(FlexContext.getMessageBroker().getId());
        Map<String, Destination> destinationMap = managedRemotingService.getDestinations();
        for(Destination destination: destinationMap.values())
        {

            ManagedRemotingAdapter adapter = (ManagedRemotingAdapter)destination.getAdapter();

            methodName = adapter.lookupFillAssociationMethodByPropertyName(itemClass, propertyName);
            if (methodName != null)
            {
                managedRemotingDestination = destination.getId();
                break;
            }
        }

        if (managedRemotingDestination == null)
        {
            AdapterException ae = new AdapterException();
            ae.setMessage(14036, new Object[]{ propertyName, itemClass });
            throw ae;
        }

        ManagedRemotingMessage remoteDataMessage = new ManagedRemotingMessage();
        remoteDataMessage.setDestination(managedRemotingDestination);
        remoteDataMessage.setHeaders(message.getHeaders());
        remoteDataMessage.setOperationMethodName(methodName);
        remoteDataMessage.setOperation(ManagedRemotingMessage.FILL_ASSOCIATION_OPERATION);
        remoteDataMessage.setBody(message.getBody());
        Object result = null;

        try
        {
            result = managedRemotingService.sendMessageToAdapter(remoteDataMessage);
        }
        catch(Exception exc)
        {
            handleAdapterException(remoteDataMessage, exc, 14031);
        }

        return result;
    }

    @Override
    public Collection getPagedCollectionProperty(Map parentIdentity, String propName, int startIndex, int pageSize, PropertySpecifier ps)
    {
        // If we have a persistent destination without a fill association method for this property, handle it natively.
        // Otherwise send a fill association operation through this destination.
        if (ManagedRemotingContextImpl.doesDestinationHavePersistence(dataDestination) && !hasManagedRemotingFillAssociationOperation(propName))
        {
            return super.getPagedCollectionProperty(parentIdentity, propName, startIndex, pageSize, ps);
        }
        Object result = null;

        // The request goes back through the data service as a fill association message, so it
        // re-enters invoke and reaches invokeFillAssociationOperation with this header and body.
        DataMessage dataMessage = new DataMessage();
        dataMessage.setHeader("DSincludeSpec", propName);
        dataMessage.setHeader("pageSize", pageSize);
        dataMessage.setHeader("startIndex", startIndex);
        dataMessage.setBody(parentIdentity);
        dataMessage.setDestination(dataDestination.getId());

        dataMessage.setOperation(DataMessage.FILL_ASSOCIATION_OPERATION);

        try
        {
            result = ((flex.data.DataService)dataDestination.getService()).sendMessageToAdapter(dataMessage);
        }
        catch(Exception exc)
        {
            handleAdapterException(dataMessage, exc, 14031);
        }

        // Any non-Collection result, including null after a handled exception, is reported as
        // null.
        return (result instanceof Collection) ?  (Collection) result : null;
    }

    @Override
    public int getPagedCollectionSize(Map parentIdentity, String propName)
    {
        // in the case that the destination has persistence we can just use the getPagedCollectionSize.
        // otherwise, the size is reported as unknown.
        if (ManagedRemotingContextImpl.doesDestinationHavePersistence(dataDestination))
            return super.getPagedCollectionSize(parentIdentity, propName);
        return -1;
    }

    @Override
    /**
     * Load-on-demand associations that have a Managed Remoting fill association method are left out of the
     * get items operation and filled in afterwards through the remoting destination.
     */
    protected List invokeGetItemsOperation(List identityList, PropertySpecifier ps)
    {
        List loadOnDemandNames = new ArrayList();
        List otherNames = new ArrayList();
        if (ps.getExtraProperties() != null)
        {
            for (Object propName : ps.getExtraProperties())
            {
                String propertyName = (String)propName;
                AssociationSetting assoc = dataDestination.getAssociation(propertyName);
                if (assoc != null && assoc.isLoadOnDemand() && hasManagedRemotingFillAssociationOperation(propertyName))
                {
                    ManagedRemotingService managedRemotingService = ManagedRemotingService.getManagedRemotingService(FlexContext.getMessageBroker().getId());
                    // Configuration is validated for every qualifying property before any items
                    // are loaded, so a mismatch fails the whole request.
                    ManagedEntityDestinationCreator.validateAssociationSettingMatchesFillAssociationProperties(managedRemotingService, dataDestination, assoc);
                    loadOnDemandNames.add(propertyName);
                }
                else
                {
                    otherNames.add(propertyName);
                }
            }
        }
        // Load-on-demand properties served by a remoting fill association are left out of the
        // specifier, so the persistent get does not load them. With no extra properties, the
        // specifier lists none.
        List items = super.invokeGetItemsOperation(identityList, PropertySpecifier.getPropertySpecifier(dataDestination, otherNames, true));
        // for every item that we received, retrieve the load-on-demand property data.
        for (String name: (List<String>)loadOnDemandNames)
        {
            for (Object item: items)
            {
                Map identity = ItemIdentity.getIdentityFor(item, dataDestination);
                Collection pc = getPagedCollectionProperty(identity, name, -1, 10, PropertySpecifier.DEFAULT);
                DataService.setPropertyOnClientObject(item, name, pc);
            }
        }
        return items;
    }
}
