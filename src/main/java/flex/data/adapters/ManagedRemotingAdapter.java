/*
 * Adapts managed-remoting messages to calls on a service object. Configuration from annotations
 * and XML becomes per-kind method tables (fill, get, create, update, delete, find-item,
 * fill-association, include, exclude) plus per-method metadata, and invoke looks up the message's
 * method in the table for its operation and calls it by reflection on the instance the
 * destination's factory supplies. Around each call, preProcess records paging for reads and, for
 * writes, builds change objects and pairs arguments with their incoming data messages in the
 * current ManagedRemotingContextImpl. postProcess then raises conflicts, persists registered items
 * and notifies clients. setDestination must run before initialize, start or any invocation, since
 * all of them read managedRemotingDestination.
 */
package flex.data.adapters;

import flex.data.ChangeObject;
import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.DataServiceException;
import flex.data.DataServiceTransaction;
import flex.data.DataSyncException;
import flex.data.ItemIdentity;
import flex.data.ManagedRemotingContextImpl;
import flex.data.ManagedRemotingDestination;
import flex.data.ManagedRemotingService;
import flex.data.PagingContext;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionRange;
import flex.data.config.AnnotationConfigureUtil;
import flex.data.config.ManagedEntityDestinationCreator;
import flex.data.config.ManagedRemotingMethodInfo;
import flex.data.config.ManagedRemotingMethodType;
import flex.data.messages.DataMessage;
import flex.data.messages.ManagedRemotingMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.management.runtime.data.adapters.ManagedRemotingAdapterControl;
import flex.messaging.Destination;
import flex.messaging.FactoryInstance;
import flex.messaging.FlexComponent;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.config.SecurityConstraint;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.Message;
import flex.messaging.security.MessagingSecurity;
import flex.messaging.services.messaging.Subtopic;
import flex.messaging.services.remoting.adapters.RemotingMethod;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.MethodMatcher;
import flex.messaging.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains the common methods for invoking a method on a remote service.
*/
public class ManagedRemotingAdapter extends BaseDataAdapter 
    implements JavaAdapterConstants, MessagingSecurity
{
    /**
     * Instance field, not static; it is assigned before the constructor body runs, so the
     * getLogCategory call in the constructor already sees this value.
     */
    public String LOG_CATEGORY = "Service.ManagedRemoting.Adapter";
    /**
     * Config key whose value is a comma-separated list of identity property names;
     * configureMethodInfo strips spaces and splits it.
     */
    public static final String ID_MAPPING = "id-mapping";

    /**
     * Reference to the security constraint manager defined for this adapter.
     */
    protected SecurityConstraintManager constraintManager; 

    /**
     * Reference to the managed destination for this adapter; made available as an instance var
     * for quicker access throughout this adapter's methods rather than having to call 
     * getDestination().
     */
    protected ManagedRemotingDestination managedRemotingDestination;
    /**
     * The "server" section of the adapter properties given to initialize; validate feeds it to the
     * constraint manager. It stays null when initialize receives no properties.
     */
    protected ConfigMap serverProperties; 

    /**
     * Logger for getLogCategory(), obtained once in the constructor.
     */
    protected Logger log;
    /**
     * Converts the previous and current item versions of an update message into typed objects in
     * buildChangeObjectMap.
     */
    private TypeMarshaller typeMarshaller;

    /**
     * Method tables keyed by method name. The constructor gives each an empty map, and
     * configureMethods replaces all of them, so entries added through the add methods before
     * configuration are dropped.
     */
    private Map<String, RemotingMethod> createMethods;
    private Map<String, RemotingMethod> updateMethods;
    private Map<String, RemotingMethod> deleteMethods;
    private Map<String, RemotingMethod> getMethods;
    private Map<String, RemotingMethod> findItemMethods;
    private Map<String, RemotingMethod> fillMethods;
    private Map<String, RemotingMethod> fillAssociationMethods;
    /**
     * Methods a message may call when its operation is none of the managed kinds;
     * invokeRemoteMethod reads only this table.
     */
    private Map<String, RemotingMethod> invocationMethods;
    private Map<String, RemotingMethod> excludeMethods;
    /**
     * Per-method metadata (return type, page size, managed entity, property name, id properties)
     * keyed by method name; it is null until configureMethods or validate creates it.
     */
    private Map<String, ManagedRemotingMethodInfo> methodInfo;
    /**
     * Reverse index from a get method's configured return type to its name, read by
     * lookupGetMethodByReturnType.
     */
    private Map<String, String> typeToGetMethods;
    /**
     * Index from "entityClass.propertyName" to a fill-association method name, read by
     * lookupFillAssociationMethodByPropertyName.
     */
    private Map<String, String> classPropertyPairToFillAssociationMethods;	
    
    /** Creates a new instance of ManagedRemotingAdapter */
    public ManagedRemotingAdapter() {
        // Delegates with management disabled.
        this(false);
    }
    
    /**
     * Creates empty method tables, so a lookup before configuration finds nothing instead of
     * failing on null. methodInfo and the two reverse indexes stay null here.
     */
    public ManagedRemotingAdapter(boolean enableManagement) {
        super(enableManagement);
        updateMethods = new HashMap<String, RemotingMethod>();
        invocationMethods = new HashMap<String, RemotingMethod>();
        createMethods = new HashMap<String, RemotingMethod>();
        deleteMethods = new HashMap<String, RemotingMethod>();
        getMethods = new HashMap<String, RemotingMethod>();
        findItemMethods = new HashMap<String, RemotingMethod>();
        excludeMethods = new HashMap<String, RemotingMethod>();
        fillMethods = new HashMap<String, RemotingMethod>();
        fillAssociationMethods = new HashMap<String, RemotingMethod>();
        
        log = Log.getLogger(getLogCategory());
        // The marshaller is taken once, at construction, and reused for every update message this
        // adapter handles.
        typeMarshaller = TypeMarshallingContext.getTypeMarshaller();
    }

    /**
     * @exclude
     * <p>Prepares the adapter for use--overridden method in order to perform configuration
     * processing early.</p>
     *
     * @param    id        The id associated with the adapter definition.
     * @param    properties    ConfigMap containing adapter initialization properties.
     */
    public void initialize(String id, ConfigMap properties) {
        // The base class runs first. Everything after it reads managedRemotingDestination, so
        // setDestination must already have been called.
        super.initialize(id, properties);
        
        // With no properties nothing is configured: the method tables stay empty and methodInfo
        // stays null until validate replaces it with an empty map.
        if (properties == null || properties.size() == 0){
            return;
        }

        // The current serverProperties is the default, so a missing "server" section leaves the
        // field unchanged.
        serverProperties = properties.getPropertyAsMap("server", serverProperties);

        // Both XML and annotation configurations are read. configureMethods prefers the annotation
        // section as the source of method lists and consults XML for exclusions and security
        // constraints.
        ConfigMap xmlProperties =  managedRemotingDestination.getXMLConfiguration();
        ConfigMap xmlserverMethods = xmlProperties != null ? xmlProperties.getPropertyAsMap("server", null) : null;

        ConfigMap annoProperties =  managedRemotingDestination.getAnnotationConfiguration();
        ConfigMap serverMethods = annoProperties != null ? annoProperties.getPropertyAsMap("server", null) : null;
        // Configuration runs only if at least one source has a "server" section; otherwise the
        // factory instance is not resolved here either.
        if (serverMethods != null || xmlserverMethods != null)
        {
            // Configure methods at startup.
            configureMethods(serverMethods, xmlserverMethods);
            
            // Entity destinations are created only from annotation configuration, and only when
            // the opt-out key is absent. XML-only setups skip this step.
            if (annoProperties != null && annoProperties.getProperty("do-not-create-managed-entity-destinations") == null)
            {
                // Create a destination for each managed entity creation.
                ManagedEntityDestinationCreator destinationCreator = new ManagedEntityDestinationCreator((ManagedRemotingService)this.managedRemotingDestination.getService());
                
                Class c = managedRemotingDestination.getSourceClass();
                // Runs after configureMethods, so anything the creator adds to this adapter's
                // tables is not replaced by the tables that call built.
                destinationCreator.addManagedEntitiesForService(c, this);

                destinationCreator.createManagedEntityDestinations();
            }

            initializeFactoryInstance();    
        }
    }
    
    /**
     * @exclude
     * Starts the adapter.
     */
    public void start() {
        // A second start does nothing.
        if (isStarted()) {
            return;
        }
        
        super.start();
        
        // If adapter is application-scoped, ensure the singleton instance is initialized now.
        if ("application".equals(managedRemotingDestination.getScope())) {
            // For application scope the shared instance is built now, after super.start, so
            // createInstance sees the adapter as started and also starts an instance that is a
            // FlexComponent.
            getInstanceObject();
        }
    }
    
    /**
     * @exclude
     * Stops the adapter.
     */
    public void stop() {
        // The base stop runs before the service instance is stopped.
        super.stop();
        if ("application".equals(managedRemotingDestination.getScope())) {
            // Any failure while stopping the instance is logged as a warning and swallowed, so
            // stop itself does not fail.
            try {
                Object service = getInstanceObject();
                if (service != null && service instanceof FlexComponent)
                    ((FlexComponent) service).stop();
            }
            catch (Throwable t) {
                if (Log.isWarn())
                    Log.getLogger(LOG_CATEGORY).warn("Destination: " + this.managedRemotingDestination.getId() + " exception stopping managed remote service : " + ExceptionUtil.toString(t));
            }
        }
    }
    
    protected void initializeFactoryInstance() {
        // The return value is ignored; the call only makes the destination resolve its factory
        // instance.
        managedRemotingDestination.getFactoryInstance();
    }
    
    /** 
     * @exclude
     * This method ensures that the adapter
     * has been validated. 
     */
    protected void validate() {
        // Runs once; later calls return as soon as the adapter is marked valid.
        if (isValid()) {
            return;
        }

        super.validate();
        
        // Create a constraint manager if one has not already been created.
        if (constraintManager == null) {
             // Created on first validation only. Constraints come from the "server" properties
             // saved by initialize, if any.
             constraintManager = new SecurityConstraintManager(getDestination().getService().getMessageBroker());
            
             // Create constraints based on server-side configuration properties
             if (serverProperties  != null) {                
                 constraintManager.createConstraints(serverProperties);
             }
        }
        
        validateInstanceSettings();

        // Validate all methods
        if (methodInfo == null) {
            // Reached when initialize had no properties or no server sections, so configureMethods
            // never ran; empty maps keep the lookup methods usable.
            methodInfo = new HashMap<String, ManagedRemotingMethodInfo>();
            typeToGetMethods = new HashMap<String, String>();
            classPropertyPairToFillAssociationMethods = new HashMap<String, String>();
        }

        // Rejects incomplete metadata at validation time. Fill and find-item methods need a return
        // type (14014); fill-association methods need a return type (14015), a managed entity
        // class (14016) and a property name (14017). The first offending entry aborts validation.
        for (Map.Entry<String, ManagedRemotingMethodInfo> fillInfoEntry : methodInfo.entrySet()) {
            ManagedRemotingMethodInfo info = fillInfoEntry.getValue();

            if ((info.type == ManagedRemotingMethodType.FILL || info.type == ManagedRemotingMethodType.FINDITEM) &&
                (info.returnType == null)) {

                AdapterException aex = new AdapterException();
                aex.setMessage(14014, new Object[] {fillInfoEntry.getKey(), managedRemotingDestination.getSourceClass(), managedRemotingDestination.getId()});
                throw aex;
            }
            else if (info.type == ManagedRemotingMethodType.FILL_ASSOCIATION) {
                if (info.returnType == null) {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(14015, new Object[] {fillInfoEntry.getKey(), managedRemotingDestination.getSourceClass(), managedRemotingDestination.getId()});
                    throw aex;
                }

                if (info.managedEntityClassName == null) {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(14016, new Object[] {fillInfoEntry.getKey(), managedRemotingDestination.getSourceClass(), managedRemotingDestination.getId()});
                    throw aex;
                }

                if (info.propertyName == null) {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(14017, new Object[] {fillInfoEntry.getKey(), managedRemotingDestination.getSourceClass(), managedRemotingDestination.getId()});
                    throw aex;
                }
            }
        }
    }

    /**
     * Sets the destination for this adapter instance.
     * 
     * @param destination The destination for this adapter.
     */
    public void setDestination(Destination destination) {
        // Only a ManagedRemotingDestination is accepted, because the rest of the adapter reads the
        // typed field set here.
        if (destination instanceof ManagedRemotingDestination) {
            super.setDestination(destination);
            this.managedRemotingDestination = (ManagedRemotingDestination)destination;
        } else {
            throw new IllegalArgumentException("encountered unexpected destination " + destination.getClass().getName());
        }
    }

    /**
     * Create an instance to invoke remote methods on.
     * @return The newly created instance.
     */
    protected Object createInstance(Class cl) {
       // Use the factory to create the instance
       FactoryInstance factoryInstance = managedRemotingDestination.getFactoryInstance();
       // The class argument plays no part here; the factory's lookup supplies the instance.
       Object instance = factoryInstance.lookup();
       // A FlexComponent is started lazily, only while the adapter itself is started and the
       // component is not yet running.
       if (isStarted() && (instance instanceof FlexComponent) &&
           !((FlexComponent) instance).isStarted()) {
            ((FlexComponent)instance).start();
       }
       return instance;
    }

    private List<Object> getUnwrappedArgs(Object arg) {
        List<Object> unwrappedArgs = new ArrayList<Object>();

        // Object arrays and collections are flattened one level. Anything else, including null and
        // primitive arrays, becomes a single-element list.
        if (arg instanceof Object[]) {
            // Example: an argument Object[]{a, b} yields [a, b]. An element that is itself an
            // array stays a single element, since only one level is flattened.
            Object[] array = (Object[])arg;
            unwrappedArgs.addAll(Arrays.asList(array));
        } else if (arg instanceof Collection) {
            Collection<?> collection = (Collection)arg;
            unwrappedArgs.addAll(collection);
        } else {
            unwrappedArgs.add(arg);
        }

        return unwrappedArgs;
    }
    
    /**
     * Prepares the current ManagedRemotingContextImpl before the service method runs. GET skips
     * this entirely, so a get method sees no destination, operation or paging set by this call.
     */
    protected void preProcess(ManagedRemotingMessage msg)
    {
        if (msg.getOperation() == ManagedRemotingMessage.GET_OPERATION)
            return;

        ManagedRemotingContextImpl mrContext = (ManagedRemotingContextImpl) ManagedRemotingContextImpl.getCurrent();
        mrContext.setManagedRemotingDestination(this.managedRemotingDestination);        
        mrContext.setOperation(msg.getOperation());
        
        // Read preparation also runs for the raw operation codes 8 and 20, which are compared as
        // bare numbers.
        if (msg.getOperation() == ManagedRemotingMessage.FILL_OPERATION || msg.getOperation() == ManagedRemotingMessage.FILL_ASSOCIATION_OPERATION 
                || msg.getOperation() == 8 || msg.getOperation() == 20)
            preProcessForRead(msg);
        
        else if (msg.getOperation() == ManagedRemotingMessage.CREATE_OPERATION || msg.getOperation() == ManagedRemotingMessage.UPDATE_OPERATION || msg.getOperation() == ManagedRemotingMessage.DELETE_OPERATION)
            preProcessForWrite(msg);
    }
    
    /**
     * Builds a PagingContext from the message headers and installs it in the current context,
     * together with the destination derived from the method's return type.
     */
    private void preProcessForRead(ManagedRemotingMessage msg)
    {
        // configureMethods records method info only for fill, find-item, get, fill-association
        // and delete methods. For any other name, method is null here; paging then stays off and
        // no fill destination is set.
        ManagedRemotingMethodInfo method = getMethodInfo(msg.getOperationMethodName());
        ManagedRemotingContextImpl mrContext = (ManagedRemotingContextImpl) ManagedRemotingContextImpl.getCurrent();
        
        PagingContext pagingContext = new PagingContext();
        // Paging is honoured only if the method was configured with a positive page-size. The
        // client's pageSize header then decides the actual size; without an Integer header the
        // context stays as constructed.
        if (method != null && method.pageSize > 0)
        {
            if (msg.getHeader("pageSize") instanceof Integer)
            {                                
                pagingContext.pageSize = (Integer) msg.getHeader("pageSize");

                if (pagingContext.pageSize > 0)
                {
                    // pageIndex takes precedence over startIndex. Example: pageSize 10 and
                    // pageIndex 3 give startIndex 30.
                    if (msg.getHeader("pageIndex") instanceof Integer)
                    {
                        Integer pageIndex = (Integer) msg.getHeader("pageIndex");
                        pagingContext.startIndex = pageIndex * pagingContext.pageSize;
                    }
                    else if (msg.getHeader("startIndex") instanceof Integer)
                        pagingContext.startIndex = (Integer) msg.getHeader("startIndex");
                    
                    // Fill requests one row more than the page, so pageSize 10 becomes 11, and
                    // validateResultSize then accepts up to 11 rows.
                    if (msg.getOperation() == ManagedRemotingMessage.FILL_OPERATION)
                        pagingContext.pageSize++;
                }                               
            }
        }
        // A PagingContext is installed even when paging is off, so validateResultSize finds one
        // for fill and fill-association calls.
        mrContext.setPagingContext(pagingContext);
        
        // The fill destination comes from the configured return type; with no method info it is
        // set to null.
        String destinationId = method != null ? AnnotationConfigureUtil.getDestinationNameForEntityClass(method.returnType) : null;
        mrContext.setFillDestinationId(destinationId);
    }
    
    /**
     * Applies to create and update messages only. Any update-collection entry that refers to an
     * item by a String identity aborts the call with 14052 before any change maps or context
     * entries are built.
     */
    private void verifyNoImplicitCreates(ManagedRemotingMessage msg)
    {
        if (msg.getOperation() != ManagedRemotingMessage.UPDATE_OPERATION && msg.getOperation() != ManagedRemotingMessage.CREATE_OPERATION)
            return;
        
        List<DataMessage> incomingDataMsgs = msg.getDataMessages();
		for (DataMessage dataMessage : incomingDataMsgs)
        {
            if (!(dataMessage instanceof UpdateCollectionMessage))
                continue;
            
            UpdateCollectionMessage ucmsg = (UpdateCollectionMessage) dataMessage;
            
            List<UpdateCollectionRange> ranges = DataService.getRangesFromMessage(ucmsg);
            for (UpdateCollectionRange range : ranges)
            {
                for (Object identity : range.identities)
                {                    
                	// The first String identity in any range raises the error; the collection id
                	// supplies the property name and parent destination for the log line and the
                	// message.
                	if (identity instanceof String)
                    {
                        @SuppressWarnings("rawtypes")
						Map collectionId = (Map) ucmsg.getCollectionId();
                        String propName = (String) collectionId.get("prop");
                        String destinationId = (String) collectionId.get("parent");

                        if (Log.isError())
                            Log.getLogger("Service.Data.General").error("Entries cannot be added to '" + propName + "' on destination '" + destinationId + "' without first being created via a @Create method.");
                                                
                        DataServiceException ex = new DataServiceException();
                        ex.setMessage(14052, new Object[] {propName, destinationId}); 
                        throw ex;
                    }
                }
            }
        }
    }
    
    /**
     * For create messages, pairs each argument managed by a data destination with the next
     * unclaimed non-collection data message, in message order. Example: managed args A and B with
     * messages [m1, uc1, m2] give A→m1 and B→m2. Arguments beyond the available messages get no
     * entry, and other operations return null.
     */
    private Map<Object, DataMessage> buildDataMessageObjectMap(ManagedRemotingMessage msg)
    {
        if (msg.getOperation() != ManagedRemotingMessage.CREATE_OPERATION)
            return null;
        
        Map<Object, DataMessage> result = new HashMap<Object, DataMessage>();
        
        ManagedRemotingContextImpl mrContext = (ManagedRemotingContextImpl) ManagedRemotingContextImpl.getCurrent();
        // Keys are these argument objects. processUnwrappedArg later looks up the arguments it
        // unwraps from the raw client array, so only equal objects find their message.
        List args = getParamsFromClientArray(msg.getClientArray());
        
		List<DataMessage> processedMsg = new ArrayList<DataMessage>();

        for (Object arg : args)
        {                                    
            String destinationId = mrContext.getDestinationForItem(arg);
            if (destinationId == null)
                continue;
         
            DataDestination dataDestination = DataDestination.getDataDestination(destinationId);
            if (dataDestination == null)
                continue;
            
            List<DataMessage> incomingDataMsgs = msg.getDataMessages();
			for (DataMessage dataMessage : incomingDataMsgs)
            {
                if (dataMessage instanceof UpdateCollectionMessage)
                    continue;
                
                // processedMsg stops one message from being paired with two arguments.
                if (processedMsg.contains(dataMessage))
                    continue;

                result.put(arg, dataMessage);
                processedMsg.add(dataMessage);
                break;
            }            
        }
        
        return result;
    }
    
    /**
     * For update messages, groups update-collection messages under the argument whose identity
     * matches the message's parent id. Each message goes to at most one argument, arguments with
     * no matches get no entry, and other operations return null.
     */
    private Map<Object, List<UpdateCollectionMessage>> buildUpdateCollectionMessageObjectMap(ManagedRemotingMessage msg)
    {
        if (msg.getOperation() != ManagedRemotingMessage.UPDATE_OPERATION)
            return null;
        
        Map<Object, List<UpdateCollectionMessage>> result = new HashMap<Object, List<UpdateCollectionMessage>>();
        
        ManagedRemotingContextImpl mrContext = (ManagedRemotingContextImpl) ManagedRemotingContextImpl.getCurrent();
        List args = getParamsFromClientArray(msg.getClientArray());
        
		List<UpdateCollectionMessage> processedMsg = new ArrayList<UpdateCollectionMessage>();

        for (Object arg : args)
        {                                    
            String destinationId = mrContext.getDestinationForItem(arg);
            if (destinationId == null)
                continue;
         
            DataDestination dataDestination = DataDestination.getDataDestination(destinationId);
            if (dataDestination == null)
                continue;
            
            List<DataMessage> incomingDataMsgs = msg.getDataMessages();
            
            List<UpdateCollectionMessage> updateCollectionMessagesForArg = new ArrayList<UpdateCollectionMessage>();
            for (DataMessage dataMessage : incomingDataMsgs)
            {
                if (!(dataMessage instanceof UpdateCollectionMessage))
                    continue;
                
                UpdateCollectionMessage updateCollectionMessage = (UpdateCollectionMessage) dataMessage;
                if (processedMsg.contains(updateCollectionMessage))
                    continue;
                
                @SuppressWarnings("rawtypes")
				Map collectionId = (Map) updateCollectionMessage.getCollectionId();
                String parentDestination = (String) collectionId.get("parent");
                // Only messages whose parent destination equals this argument's destination are
                // compared by identity, and the parent id must be a Map to be converted.
                if (parentDestination.equals(destinationId))
                {
                    ItemIdentity argId = ItemIdentity.getIdentityFor(arg, dataDestination);

                    Object parentIdEntry = collectionId.get("id");
                    if (parentIdEntry instanceof Map)
                    {
                        ItemIdentity parentId = ItemIdentity.toItemIdentity((Map) parentIdEntry, DataDestination.getDataDestination(parentDestination));
                        if (argId.equals(parentId))
                        {
                            updateCollectionMessagesForArg.add(updateCollectionMessage);
                            processedMsg.add(updateCollectionMessage);
                        }
                    }
                }
            }
            
            if (updateCollectionMessagesForArg.size() > 0)
                result.put(arg, updateCollectionMessagesForArg);
        }
        
        return result;
    }
    
    /**
     * Builds one ChangeObjectImpl per item identity for update messages in two passes: plain data
     * messages first, then update-collection messages merged into them. Other operations return
     * null.
     */
    private Map<ItemIdentity, ChangeObjectImpl> buildChangeObjectMap(ManagedRemotingMessage msg)
    {
        if (msg.getOperation() != ManagedRemotingMessage.UPDATE_OPERATION)
            return null;
        
        Map<ItemIdentity, ChangeObjectImpl> result = new HashMap<ItemIdentity, ChangeObjectImpl>();
        
        List<DataMessage> incomingDataMsgs = msg.getDataMessages();
		for (DataMessage dataMessage : incomingDataMsgs)
        {
            if (dataMessage instanceof UpdateCollectionMessage)
                continue;

            String destinationId = dataMessage.getDestination();
            DataDestination dataDestination = DataDestination.getDataDestination(destinationId);

            // Keyed by ItemIdentity, so the later update-collection pass and processUnwrappedArg
            // can find the same change object from the item's id. A second message with the same
            // identity replaces the first.
            ItemIdentity identity = ItemIdentity.toItemIdentity(dataMessage.getIdentity(), dataDestination);
            
            ChangeObjectImpl co = new ChangeObjectImpl(dataMessage);
            result.put(identity, co);
            
            co.setObjectId(dataDestination.getIdentityFromMessage(dataMessage));

            if (co.isUpdate()) 
            {
                // The update body is read as [changes, previous version, current version]; a List
                // of changed property names is turned into an array.
                Object[] updateArtifacts = DataService.getUpdateBody(dataMessage);

                Object changesObj = updateArtifacts[0];
                if (changesObj instanceof List) {
                	changesObj = ((List) changesObj).toArray();
                }
                Object[] changes = (Object[]) changesObj;
                co.setChanges(changes);

                // Both versions are converted to typed items with the adapter's marshaller.
                // processUnwrappedArg later replaces the new version with the actual argument.
                Object clientPreviousVersion = dataDestination.getTypedItem(updateArtifacts[1], typeMarshaller);
                Object clientCurrentVersion = dataDestination.getTypedItem(updateArtifacts[2], typeMarshaller);
                
                co.setPreviousVersion(clientPreviousVersion);
                co.setNewVersion(clientCurrentVersion);
            }
        }
        
        // The second pass runs after all plain messages are in the map, so a collection change to
        // an item that also has a property update joins its existing change object.
        for (DataMessage dataMessage : incomingDataMsgs)
        {
            if (!(dataMessage instanceof UpdateCollectionMessage))
                continue;
            
            UpdateCollectionMessage ucmsg = (UpdateCollectionMessage) dataMessage;
            @SuppressWarnings("rawtypes")
			Map collectionIdMap = (Map) ucmsg.getCollectionId();
            String destinationId = (String) collectionIdMap.get("parent");
            
            DataDestination dataDestination = DataDestination.getDataDestination(destinationId);

            @SuppressWarnings("rawtypes")
			Map itemId = (Map) collectionIdMap.get("id");                        
            ItemIdentity identity = ItemIdentity.toItemIdentity(itemId, dataDestination);
            ChangeObjectImpl co = result.get(identity);
            // A collection change with no matching plain message gets its own change object, whose
            // object id is the raw id map.
            if (co == null)
            {
                co = new ChangeObjectImpl(dataMessage);            
                co.setObjectId(itemId);
                result.put(identity, co);
            }
            
            // The collection property is put in front of any existing changes. Example: existing
            // changes [name] plus a change to lines give [lines, name]; two collection messages on
            // one item each prepend their property.
            String propertyName = (String) collectionIdMap.get("prop");
            List changedPropertyNames = new ArrayList();
            changedPropertyNames.add(propertyName);
            Object[] changes = co.getChanges();
            if (changes != null && changes.length > 0)            
                changedPropertyNames.addAll(Arrays.asList(changes));
            co.setChanges(changedPropertyNames.toArray());
           
            // UC messages effectively results in a synthetic changeset... we'll construct that here
            // and stamp it on the ChangeObjectImpl that results
            
            DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
			// Loads the parent item through the current DataServiceTransaction, asking only for
			// the changed property, and copies the value found there onto the change object's
			// previous version as the before-image of the collection.
			Object parentItem = dtx.getItem(destinationId, identity, PropertySpecifier.getPropertySpecifier(dataDestination, Collections.singletonList(propertyName), false));
            Object propValue = DataService.getPropertyOnClientObject(parentItem, propertyName);

            Object prev = co.getPreviousVersion();            
            DataService.setPropertyOnClientObject(prev, propertyName, propValue);            
        }
        
        
        
        return result;        
    }
    
    /**
     * Order matters: the implicit-create check throws before any map or context state is built,
     * and all three maps are complete before any argument is registered.
     */
    private void preProcessForWrite(ManagedRemotingMessage msg) {
        verifyNoImplicitCreates(msg);
        
        Map<ItemIdentity, ChangeObjectImpl> changeObjectMap = buildChangeObjectMap(msg);
        
        Map<Object, DataMessage> messageObjectMap = buildDataMessageObjectMap(msg);
        
        Map<Object, List<UpdateCollectionMessage>> updateCollectionMessageObjectMap = buildUpdateCollectionMessageObjectMap(msg);

        List<Object> incomingArgs = msg.getClientArray();
        
        for (Object wrappedArg : incomingArgs)
        {
            // Each client argument is flattened one level, so a collection of items registers
            // every item in it.
            List<Object> unwrappedArgs = getUnwrappedArgs(wrappedArg);
            for (Object arg : unwrappedArgs) {
                processUnwrappedArg(arg, changeObjectMap, messageObjectMap, updateCollectionMessageObjectMap);
            }
        }
    }    
    
    /**
     * Registers one argument with the current context. Arguments with no destination, or whose
     * destination is not a data destination, are ignored.
     */
    private void processUnwrappedArg(Object arg, Map<ItemIdentity, ChangeObjectImpl> changeObjectMap,
                                    Map<Object, DataMessage> messageObjectMap,
                                    Map<Object, List<UpdateCollectionMessage>> updateCollectionMessageObjectMap) {
        
        ManagedRemotingContextImpl mrContext = (ManagedRemotingContextImpl) ManagedRemotingContextImpl.getCurrent();

        String destinationId = mrContext.getDestinationForItem(arg);
        if (destinationId == null)
            return;
        DataDestination dataDestination = DataDestination.getDataDestination(destinationId);
        if (dataDestination == null)
            return;

        // The identity computed from the argument is matched against the identity keys built from
        // incoming messages in buildChangeObjectMap.
        ItemIdentity id = ItemIdentity.getIdentityFor(arg, dataDestination); 

        if (changeObjectMap != null)
        {
            ChangeObjectImpl co = changeObjectMap.get(id);
            if (co != null)
            {
                // For updates, the argument the service method receives becomes the change
                // object's new version, replacing the marshalled copy.
                if (co.isUpdate())
                    co.setNewVersion(arg);
                
                mrContext.addChangeObject(arg, co);
            }
        }
        
        // Every managed argument is queued for client notification, with its paired create message
        // when there is one and with null otherwise.
        DataMessage dataMessage = (messageObjectMap != null) ? messageObjectMap.get(arg) : null;
        mrContext.addObjectForClientNotification(arg, dataMessage);
        
        // Update-collection lists are registered only for update operations; an argument without
        // matches registers null.
        if (updateCollectionMessageObjectMap != null)
            mrContext.addUpdateCollectionMessageList(arg, updateCollectionMessageObjectMap.get(arg));
        
        // Items are queued for persistence only when their destination has persistence;
        // postProcess persists them after the call.
        if (ManagedRemotingContextImpl.doesDestinationHavePersistence(dataDestination))
            mrContext.addItemForPersistence(arg);               
    }
    
    /**
     * Finishes an operation after the service method returns. GET and FILL_ASSOCIATION skip it.
     */
    protected void postProcess(ManagedRemotingMessage msg)
    {
        if (msg.getOperation() == ManagedRemotingMessage.GET_OPERATION || msg.getOperation() == ManagedRemotingMessage.FILL_ASSOCIATION_OPERATION)
            return;
        
	ManagedRemotingContextImpl mrContext = (ManagedRemotingContextImpl) ManagedRemotingContextImpl.getCurrent();

        // For updates, the first change object the service marked as an object or property
        // conflict aborts the operation with a DataSyncException before anything is persisted.
        if (msg.getOperation() == ManagedRemotingMessage.UPDATE_OPERATION)
        {
            for (ChangeObject changeObject : mrContext.getChangeObjects())
            {
                ChangeObjectImpl co = (ChangeObjectImpl) changeObject;
                if (co.getStatus() == ChangeObjectImpl.STATUS_CONFLICT_OBJECT || co.getStatus() == ChangeObjectImpl.STATUS_CONFLICT_PROPERTY) 
                    throw new DataSyncException(co, co.getServerVersion());
            }                         
        }
                
        // Iterates a copy, so the loop is unaffected if persist changes the context's item list.
        List objectToPersist = new ArrayList(mrContext.getItemsToPersist());
        for (Object entity : objectToPersist)
        {
            String destinationId = mrContext.getDestinationForItem(entity);
            if (destinationId == null)
                continue;
            DataDestination dataDestination = DataDestination.getDataDestination(destinationId);
            if (dataDestination == null)
                continue;
            
            try {
                if (ManagedRemotingContextImpl.doesDestinationHavePersistence(dataDestination)) {
                    mrContext.persist(entity);
                }    
            }
            catch (RuntimeException e) {
                // Set rollback in case the local transaction isn't a
                // JTA-enabled transaction and thus won't be rolled back
                // implicitly.
                DataServiceTransaction tx = DataServiceTransaction.getCurrentDataServiceTransaction();
                tx.setRollbackOnly();
                throw e;
            }
        }
        
        // Records whether any queued item belonged to a data destination; those items are notified
        // one by one.
        boolean foundDataDestinationInArgs = false;
        List<Object> objectToNotifyClients = new ArrayList(mrContext.getItemsForClientNotification());
        for (Object arg : objectToNotifyClients)
        {
            String destinationId = mrContext.getDestinationForItem(arg);
            if (destinationId == null)
                continue;
            DataDestination dataDestination = DataDestination.getDataDestination(destinationId);
            if (dataDestination == null)
                continue;
            
            foundDataDestinationInArgs = true;
            
            mrContext.notifyClients(arg, destinationId);
        }
        
        // A delete with no managed items still notifies clients of the destination mapped to the
        // method's managed entity class, passing a null item.
        if (!foundDataDestinationInArgs && msg.getOperation() == ManagedRemotingMessage.DELETE_OPERATION)
        {
            ManagedRemotingMethodInfo method = getMethodInfo(msg.getOperationMethodName());
            String destinationId = managedRemotingDestination.getDestinationForEntityClass(method.managedEntityClassName);
            if (destinationId != null)
            {            
                DataDestination dataDestination = DataDestination.getDataDestination(destinationId);
                if (dataDestination != null)
                {
                    mrContext.notifyClients(null, destinationId);
                }
            }
        }
        
    }
    
    /**
     * This method is called by the message service when it receives a message for the adapter.
     * This message can be a create, update, delete, fill etc.
     * 
     * @param message The message to invoke.
     * @return The result of the invocation.
     */
    public Object invoke(Message message) {
        // Steps run in order: preProcess, one dispatch, postProcess. An exception from the
        // dispatched method skips postProcess, so nothing is persisted or notified.
        Object result;
        ManagedRemotingMessage dmsg = (ManagedRemotingMessage) message;
                
        preProcess(dmsg);
        
        // The operation code selects the method table and the message's method name selects the
        // entry; a name missing from that table fails even if another table holds it.
        if (dmsg.getOperation() == ManagedRemotingMessage.UPDATE_OPERATION)
        {            
            result = invokeUpdateOperation(dmsg);
        }                    
        else if (dmsg.getOperation() == ManagedRemotingMessage.CREATE_OPERATION)
        {
            result = invokeCreateOperation(dmsg);
        }
        else if (dmsg.getOperation() == ManagedRemotingMessage.DELETE_OPERATION)
        {
            result = invokeDeleteOperation(dmsg);
        }        
        else if (dmsg.getOperation() == ManagedRemotingMessage.FILL_OPERATION)
        {
            result = invokeFillOperation(dmsg);
        }        
        else if (dmsg.getOperation() == ManagedRemotingMessage.FIND_ITEM_OPERATION)
        {
            result = invokeFindItemOperation(dmsg);
        }        
        else if (dmsg.getOperation() == ManagedRemotingMessage.FILL_ASSOCIATION_OPERATION)
        {
            result = invokeFillAssociationOperation(dmsg);
        }        
        else if (dmsg.getOperation() == ManagedRemotingMessage.GET_OPERATION)
        {
            result = invokeGetOperation(dmsg);
        }
        else {
            if (Log.isDebug())
                log.debug("Did not find a registered method with operation:" + dmsg.getOperation() + " name:" + dmsg.getOperationMethodName());
            // The operation asked for apparently doesn't correspond to known
            // annotated methods; we'll assume it's a ManagedRemotingDestination API
            // call to an actual method on the sourceClass
            result = invokeRemoteMethod(dmsg);
        }
                
        postProcess(dmsg);
        
        return result;
    }
    
    /**
     * Invoke an update operation on the remote service.
     * 
     * @param message The service message
     * @return The object returned from the update operation or null if there was
     * no return value specified.
     */    
    protected Object invokeUpdateOperation(ManagedRemotingMessage message) {
        RemotingMethod updateMethod = lookupMethodAndThrowIfNotFound(updateMethods, 
                message.getOperationMethodName());
        return executeInstanceMethod(message, updateMethod);    
    }
    
    /**
     * Rejects a read result larger than the page size in the current paging context (14047);
     * without a paging context nothing is checked. Example: a page of 10 becomes pageSize 11 for a
     * fill, so 11 rows pass and 12 fail.
     */
    private void validateResultSize(Collection<Object> result, String methodName)
    {
        ManagedRemotingContextImpl mrContext = (ManagedRemotingContextImpl) ManagedRemotingContextImpl.getCurrent();        
        PagingContext pagingContext = mrContext.getPagingContext();
        
        if (pagingContext == null)
            return;
        
        if (pagingContext.pageSize > 0 && result.size() > pagingContext.pageSize)
        {
            AdapterException ae = new AdapterException();                
            ae.setMessage(14047, new Object[] {methodName, result.size(), pagingContext.pageSize});

            log.error(ae.getMessage());
            throw ae;
        }
        
        if (pagingContext.startIndex >= 0 && pagingContext.pageSize > 0 && result.size() > pagingContext.pageSize)
        {
            if (Log.isError())
            {
                AdapterException ae = new AdapterException();                
                ae.setMessage(14044, new Object[] {methodName, result.size(), pagingContext.pageSize});
                log.error(ae.getMessage());
                throw ae;
            }
        }
    }
    
    /**
     * Accepts an Object array or a Collection result; an array is wrapped as a fixed-size list
     * view. Any other result type raises 14006 naming the method, instance class and destination.
     */
    @SuppressWarnings("unchecked")
	protected Collection<Object> invokeFillOperation(ManagedRemotingMessage message) {
        RemotingMethod method = lookupMethodAndThrowIfNotFound(fillMethods, message.getOperationMethodName());
        Object result = executeInstanceMethod(message, method);
        Collection<Object> resultCollection;
        
        if (result.getClass().isArray()) {
            resultCollection = Arrays.asList((Object[])result);
        } else {
            if (result instanceof Collection) {
                resultCollection = (Collection<Object>)result;
            } else {
                AdapterException ae = new AdapterException();
                ae.setMessage(14006, new Object[] {method.getName(), getInstanceObject().getClass().getName(), getDestination().getId()});
                throw ae;
            }
        }
        
        validateResultSize(resultCollection, method.getName());        
        
        return resultCollection;
    }
    
    protected Object invokeCreateOperation(ManagedRemotingMessage message) {
        RemotingMethod method = lookupMethodAndThrowIfNotFound(createMethods, message.getOperationMethodName());
        return executeInstanceMethod(message, method);
    }
    
    protected Object invokeDeleteOperation(ManagedRemotingMessage message) {
        RemotingMethod method = lookupMethodAndThrowIfNotFound(deleteMethods, message.getOperationMethodName());
        return executeInstanceMethod(message, method);
    }
    
    protected Object invokeGetOperation(ManagedRemotingMessage message) {
        RemotingMethod method = lookupMethodAndThrowIfNotFound(getMethods, message.getOperationMethodName());
        return executeInstanceMethod(message, method);
    }
    
    /**
     * Only Collection results are size-checked; any other result is returned untouched.
     */
    protected Object invokeFillAssociationOperation(ManagedRemotingMessage message) {
        RemotingMethod method = lookupMethodAndThrowIfNotFound(fillAssociationMethods, message.getOperationMethodName());
        
        Object result = executeInstanceMethod(message, method);
        if (result instanceof Collection<?>)
        {
            @SuppressWarnings({ "rawtypes", "unchecked" })
			Collection<Object> resultCollection = (Collection) result;
            
            validateResultSize(resultCollection, method.getName());        
        }
        
        return result;
    }

    protected Object invokeFindItemOperation(ManagedRemotingMessage message) {
        RemotingMethod method = lookupMethodAndThrowIfNotFound(findItemMethods, message.getOperationMethodName());
        return executeInstanceMethod(message, method);
    }

    /**
     * Serves operations outside the managed kinds; only include-method entries can be reached this
     * way.
     */
    protected Object invokeRemoteMethod(ManagedRemotingMessage message) {
        RemotingMethod method = lookupMethodAndThrowIfNotFound(invocationMethods, message.getOperationMethodName());
        return executeInstanceMethod(message, method);
    }
    
    /**
     * Checks security constraints first, so the service instance is looked up only after both
     * checks return.
     */
    protected Object executeInstanceMethod(ManagedRemotingMessage message, RemotingMethod operation) {
        Object result = null;
        Object instance = null;
        try {
            checkSecurityConstraint(operation);
            instance = getInstanceObject();

            MethodMatcher methodMatcher = managedRemotingDestination.getMethodMatcher();
            List parameters = getParamsFromClientArray(message.getClientArray());
            
            // The match uses the runtime class of the instance, the method name and the actual
            // parameters.
            Method method = methodMatcher.getMethod(instance.getClass(), operation.getName(), parameters);                
            result = method.invoke(instance, parameters.toArray());
        } catch (DataSyncException dse) {
          // if we have a DSE, let that bubble up as-is without trying to wrap
          // inside an AdapterException
            throw dse;
        } catch (Exception e) {
            // As written here, handleAdapterException throws on every path, so null comes back
            // only when the service method itself returns null or is void.
            handleAdapterException(message, e);
        }

        return result;
    }

    

    /**
     * Asks the factory for the instance on each call; a null instance is rejected with a
     * MessageException coded Server.Processing.
     */
    protected Object getInstanceObject() {
        FactoryInstance factoryInstance = managedRemotingDestination.getFactoryInstance();
        Object instance = createInstance(factoryInstance.getInstanceClass());
        if (instance == null) {
            MessageException me = new MessageException("Null instance returned from: " + factoryInstance);
            me.setCode("Server.Processing");
            throw me;
        }

        return instance;
    }
    
    /**
     * The method-level constraint is checked first, then the destination-level one, and a call
     * must pass both; the login manager's checkConstraint decides each.
     */
    protected void checkSecurityConstraint(RemotingMethod operation) {
        // Check if we need to check a per-method level constraint
        SecurityConstraint constraint = operation.getSecurityConstraint();
        if (constraint != null) {
            getDestination().getService().getMessageBroker().getLoginManager().checkConstraint(constraint);
        }        
     
        // Check if we need to check a destination level constraint.
        constraint = managedRemotingDestination.getSecurityConstraint();
        if (constraint != null) {
            getDestination().getService().getMessageBroker().getLoginManager().checkConstraint(constraint);
        }
    }

    /**
     * A name missing from the given table is reported through MethodMatcher.methodNotFound with an
     * empty match; the method declares MessageException for that case.
     */
    protected RemotingMethod lookupMethodAndThrowIfNotFound(Map<String, RemotingMethod> methodList, String name)
      throws MessageException {
        RemotingMethod method = methodList.get(name);
        if (method == null) {
            MethodMatcher.methodNotFound(name, null, new MethodMatcher.Match(null));
        }
        return method;
    }
    
    /**
     * Unwraps an InvocationTargetException one level to the service's own exception. A
     * MessageException is rethrown as is; anything else is logged and wrapped in an
     * AdapterException 14000 with the root cause attached.
     */
    protected void handleAdapterException(ManagedRemotingMessage message, Exception ex) {

        Throwable th = ex;

        if (th instanceof InvocationTargetException) {
            th = ex.getCause();
        }
        if (th instanceof MessageException) {
            throw (MessageException)th;
        }

        if (Log.isError()) {
            log.error("Exception executing service operation.  incomingMessage: " + message + StringUtils.NEWLINE + 
                        "    exception: " + ExceptionUtil.toString(th));
        }
        
        // wrap all non MessageException in AdapterExceptions.
        AdapterException aex = new AdapterException();

        String errorMsg = null;
        // The text uses the exception class's toString. Example: an IllegalStateException with
        // message bad gives "class java.lang.IllegalStateException:bad". If neither the exception
        // nor its cause has a message, only the cause's class name is used, and with no cause the
        // text is null.
        if (th.getMessage() != null) {
            errorMsg = th.getClass() +":" + th.getMessage();
        } else if (ex.getCause() != null) {
            if (ex.getCause().getMessage() != null) {
                errorMsg = ex.getCause().getClass() + ":" + ex.getCause().getMessage();
            } else {
                errorMsg = ex.getCause().getClass().getName();
            }
        }

        String operationName = message.getOperationMethodName();

        aex.setMessage(14000, new Object[] {
                ManagedRemotingMessage.operationToString(message.getOperation()),
                operationName, message.getDestination(),
                errorMsg});

        aex.setRootCause(th);

        throw aex;
    }
    
    /**
     * Set after the first warning in allowSubscribe, so the missing-interface warning is logged
     * once per adapter.
     */
    private boolean securityWarned = false;

    /**
     * <p>A {@link MessagingSecurity} interface callout that determines whether a {@link flex.messaging.services.messaging.Subtopic} can be subscribed to.
     * The decision is delegated to the service instance if it implements {@link MessagingSecurity};
     * otherwise the subscription is allowed.</p>
     * 
     * @param subtopic - the {@link flex.messaging.services.messaging.Subtopic} that is associated with the subscribe attempt
     * 
     * @return - <code>true</code> if the subtopic can be subscribed to, false if it cannot.
     */
    public boolean allowSubscribe(Subtopic subtopic) {
        // Looks up the instance on every check; a service that does not implement
        // MessagingSecurity allows every subscription.
        Object service = getInstanceObject();
        boolean allowed = true;
        if (service instanceof MessagingSecurity)
            allowed = ((MessagingSecurity)service).allowSubscribe(subtopic);

        if (!(service instanceof MessagingSecurity) && !securityWarned && Log.isWarn()) {
            log.warn("Warning: destination class: " + managedRemotingDestination.getId() + " does not implement " +
                        MessagingSecurity.class.getName() + " but manualSync is being used on destination: " + managedRemotingDestination.getId());
            securityWarned = true;
        }
        if (Log.isDebug())
            log.debug("Destination: " + managedRemotingDestination.getId() + " subscribe for subtopic: " + subtopic + " allowed=" + allowed); 
            
        return allowed;
    }

    /**
     * A {@link MessagingSecurity} interface callout that determines whether a server destination can be sent to the specified subtopic.
     * The decision is delegated to the service instance if it implements {@link MessagingSecurity};
     * otherwise the send is allowed.
     * 
     * @param subtopic - the {@link flex.messaging.services.messaging.Subtopic} that is associated with the send attempt
     * 
     * @return true if the send is allowed to the subtopic, false if it is not
     */
    public boolean allowSend(Subtopic subtopic) {
        // Same delegation as allowSubscribe, but no warning is logged when the service lacks the
        // interface.
        Object service = getInstanceObject();
        boolean allowed = true;
        if (service instanceof MessagingSecurity)
           allowed = ((MessagingSecurity)service).allowSend(subtopic);
        if (Log.isDebug())
            log.debug("Destination: " + managedRemotingDestination.getId() + " send to subtopic: " + subtopic + " allowed=" + allowed);        
            
        return allowed;
    }

    /**
     * Validates the settings passed to the adapter.
     */
    protected void validateInstanceSettings() {
        managedRemotingDestination.getFactoryInstance();
    }

    /**
     * The getters return the live maps, so changes made through them affect later lookups.
     */
    public Map<String, RemotingMethod> getUpdateMethods() {
        return updateMethods;
    }

    /**
     * The add methods key by name; a method with an existing name replaces the earlier entry.
     */
    public void addUpdateMethod(RemotingMethod method) {
        updateMethods.put(method.getName(), method);
    }

    public Map<String, RemotingMethod> getInvocationMethods() {
        return invocationMethods;
    }

    public void addInvocationMethod(RemotingMethod method) {
        invocationMethods.put(method.getName(), method);
    }

    public Map<String, RemotingMethod> getExcludeMethods() {
        return excludeMethods;
    }

    public void addExcludeMethod(RemotingMethod method) {
        excludeMethods.put(method.getName(), method);
    }

    public Map<String, RemotingMethod> getCreateMethods() {
        return createMethods;
    }

    public void addCreateMethod(RemotingMethod method) {
        this.createMethods.put(method.getName(), method);
    }
    public Map<String, RemotingMethod> getDeleteMethods() {
        return deleteMethods;
    }

    public void addDeleteMethod(RemotingMethod method) {
        deleteMethods.put(method.getName(), method);
    }
    public Map<String, RemotingMethod> getGetMethods() {
        return this.getMethods;
    }

    public void addGetMethod(RemotingMethod method) {
        getMethods.put(method.getName(), method);
    }
    public Map<String, RemotingMethod> getFillAssociationMethods() {
        return fillAssociationMethods;
    }

    public void addFillAssociationMethod(RemotingMethod method) {
        fillAssociationMethods.put(method.getName(), method);
    }
    public Map<String, RemotingMethod> getFillMethods() {
        return fillMethods;
    }

    public void addFillMethod(RemotingMethod method) {
        fillMethods.put(method.getName(), method);
    }
    
    public Map<String, RemotingMethod> getFindItemMethods() {
        return findItemMethods;
    }

    public void addFindItemMethod(RemotingMethod method) {
        findItemMethods.put(method.getName(), method);
    }

    /**
     * Overridable category; the constructor reads it once to create the logger.
     */
    protected String getLogCategory() {
        return LOG_CATEGORY;
    }

    /**
     * Builds a management control wrapping this adapter and the destination's control, registers
     * it and keeps it as this adapter's control.
     */
    protected void setupAdapterControl(Destination destination) {
        ManagedRemotingAdapterControl controller = new ManagedRemotingAdapterControl(this, destination.getControl());
        controller.register();
        setControl(controller);
    }

    /**
     * Annotation configuration wins as the source of method lists. XML is the source only when
     * there is no annotation server section, and otherwise supplies exclusions and per-method
     * security constraints. serverMap is non-null because initialize calls this only when one of
     * the two sections exists.
     */
    protected void configureMethods(ConfigMap annoserverMap, ConfigMap xmlserverMap) {
        ConfigMap serverMap = (annoserverMap != null) ? annoserverMap : xmlserverMap;
        
        getMethods = configureMethodsFromConfig("get-method", annoserverMap, xmlserverMap);        
        fillAssociationMethods = configureMethodsFromConfig("fill-association-method", annoserverMap, xmlserverMap);
        updateMethods = configureMethodsFromConfig("update-method", annoserverMap, xmlserverMap);
        createMethods = configureMethodsFromConfig("create-method", annoserverMap, xmlserverMap);
        deleteMethods = configureMethodsFromConfig("delete-method", annoserverMap, xmlserverMap);                
        fillMethods = configureMethodsFromConfig("fill-method", annoserverMap, xmlserverMap);        
        findItemMethods = configureMethodsFromConfig("find-item-method", annoserverMap, xmlserverMap);        
        invocationMethods = configureMethodsFromConfig("include-method", annoserverMap, xmlserverMap);
        excludeMethods = configureMethodsFromConfig("exclude-method", annoserverMap, xmlserverMap);
        
        // Metadata comes from the same preferred map, merged in the order fill, find-item, get,
        // fill-association, delete; a name used by two kinds keeps the later kind's metadata.
        methodInfo = configureMethodInfo(serverMap.getPropertyAsList("fill-method", null), ManagedRemotingMethodType.FILL);               
        methodInfo.putAll(configureMethodInfo(serverMap.getPropertyAsList("find-item-method", null), ManagedRemotingMethodType.FINDITEM));
        methodInfo.putAll(configureMethodInfo(serverMap.getPropertyAsList("get-method", null), ManagedRemotingMethodType.GET));
        methodInfo.putAll(configureMethodInfo(serverMap.getPropertyAsList("fill-association-method", null), ManagedRemotingMethodType.FILL_ASSOCIATION));
        methodInfo.putAll(configureMethodInfo(serverMap.getPropertyAsList("delete-method", null), ManagedRemotingMethodType.DELETE));

        // The reverse indexes read both the get and fill-association tables and methodInfo, so
        // they are built last.
        typeToGetMethods = configureGetMethods();
        classPropertyPairToFillAssociationMethods = configureFillAssociationMethods();
    }    

    /**
     * Returns the XML entry of the given kind whose name equals methodName. With several matches
     * the last one wins, and without an XML section the result is null.
     */
    private ConfigMap getMethodConfigInXmlForNameAndType(String methodName, String type, ConfigMap xmlserverMap)
    {
        if (xmlserverMap == null)
            return null;

        ConfigMap foundMap = null;
        List xmlConfigList = xmlserverMap.getPropertyAsList(type, null);
        if (xmlConfigList != null) {
            for (Object xmlEntry : xmlConfigList) {
                 ConfigMap xmlConfigMap = (ConfigMap)xmlEntry;
                String xmlMethodName = xmlConfigMap.getPropertyAsString("name", null);
                if (methodName.equals(xmlMethodName)) {
                    foundMap = xmlConfigMap;
                }
            }
        }

        return foundMap;
    }

    /**
     * Builds the method table for one configuration kind. Names listed as exclude-method in XML
     * are dropped even when the list comes from annotations, and a matching XML entry of the same
     * kind takes over as the source of the security constraint.
     */
    private Map<String, RemotingMethod> configureMethodsFromConfig(String methodType, ConfigMap annoserverMap, ConfigMap xmlserverMap) {
        ConfigMap serverMap = annoserverMap != null ? annoserverMap : xmlserverMap;
        List configList = serverMap.getPropertyAsList(methodType, null);
        Map<String, RemotingMethod> map = new HashMap<String, RemotingMethod>();

        if (configList != null) {
            for (Object entry : configList) {
                ConfigMap configMap = (ConfigMap)entry;
                RemotingMethod method = new RemotingMethod();
                String methodName = configMap.getPropertyAsString("name", null);
                if (getMethodConfigInXmlForNameAndType(methodName, "exclude-method", xmlserverMap) != null) {
                    // This method is disallowed -- suppress.
                    if (Log.isDebug()) {
                        log.debug("XML configuration adding method " + methodName +
                                    " to exclude list for destination " + managedRemotingDestination.getId());
                    }
                    continue;
                }
                method.setName(methodName);
                ConfigMap xmlConfigMap = getMethodConfigInXmlForNameAndType(methodName, methodType, xmlserverMap);
                if (xmlConfigMap != null) {
                    configMap = xmlConfigMap;
                    if (Log.isDebug()) {
                        log.debug("Using XML config for security constraint (if any) for method " + methodName + " in destination " +
                                    managedRemotingDestination.getId());
                    }
                }
                addSecurityConstraint(configMap, method);
                // A later entry with the same name replaces the earlier one.
                map.put(method.getName(), method);
            }
        }

        return map;
    }

    /**
     * Turns each config entry into a ManagedRemotingMethodInfo keyed by name. Defaults:
     * auto-refresh true, properties empty, page-size -1 so preProcessForRead does not page, and
     * the other fields null.
     */
    private Map<String, ManagedRemotingMethodInfo> configureMethodInfo(List configList, ManagedRemotingMethodType type) {        
        Map<String, ManagedRemotingMethodInfo> map = new HashMap<String, ManagedRemotingMethodInfo>();

        if (configList != null)
        {
            for (Object entry : configList)
            {
                ConfigMap configMap = (ConfigMap)entry;
                ManagedRemotingMethodInfo info = new ManagedRemotingMethodInfo();

                info.autoRefresh = configMap.getPropertyAsBoolean("auto-refresh", true);
                info.properties = configMap.getPropertyAsList("properties", Collections.emptyList());
                info.propertyName = configMap.getPropertyAsString("property-name", null);
                info.managedEntityClassName = configMap.getPropertyAsString("managed-entity", null);
                info.returnType = configMap.getPropertyAsString("type", null);
                info.pageSize = configMap.getPropertyAsInt("page-size", -1);
                
                String idprops = configMap.getPropertyAsString(ID_MAPPING, null);
                // Example: an id-mapping of "id, version" becomes [id, version] once spaces are
                // removed.
                if (idprops != null)
                    info.idProperties = idprops.replaceAll(" ", "").split(",");
                
                info.type = type;
                String name = configMap.getPropertyAsString("name", null);

                map.put(name, info);
            }
        }

        return map;
    }


    /**
     * Maps each get method's configured return type to its name. Two get methods with the same
     * type collide and the one iterated last wins; a method without a type is keyed under null.
     */
    private Map<String, String> configureGetMethods() {
        Map<String, String> map = new HashMap<String, String>();

        if (getMethods != null) {
            for (String name : getMethods.keySet()) {
                // methodInfo is built from the same configuration source as getMethods, so each
                // get method has an entry here.
                ManagedRemotingMethodInfo info = methodInfo.get(name);
                map.put(info.returnType, name);
            }
        }

        return map;
    }

    /**
     * Keys fill-association methods by entity class and property. Example: managed-entity Order
     * and property-name lines give the key Order.lines, which
     * lookupFillAssociationMethodByPropertyName rebuilds from its two arguments.
     */
    private Map<String, String> configureFillAssociationMethods() {
         Map<String, String> map = new HashMap<String, String>();

         if (fillAssociationMethods != null) {
             for (String name : fillAssociationMethods.keySet()) {
                 ManagedRemotingMethodInfo info = methodInfo.get(name);
                 map.put(info.managedEntityClassName + "." + info.propertyName, name);
             }
         }

         return map;
    }

    /**
     * Parses the security constraint attribute from the configMap
     * and sets it on the method.
     */
    private void addSecurityConstraint(ConfigMap configMap, RemotingMethod method) {
        // An unknown constraint reference stops configuration with 14005, naming the method,
        // source class, adapter id and reference. Without a reference the method gets no
        // constraint.
        String constraintRef = configMap.getPropertyAsString("security-constraint", null);
        if (constraintRef != null) {
            try {
                method.setSecurityConstraint(getDestination().getService().
                                             getMessageBroker().
                                             getSecurityConstraint(constraintRef));
            }
            catch (flex.messaging.security.SecurityException se) {
                ConfigurationException ce = new ConfigurationException();
                String name = configMap.getPropertyAsString("name", null);
                String className = managedRemotingDestination.getSourceClass().getName();
                
                ce.setMessage(14005, new Object[] {name, className, getId(), constraintRef});
                throw ce;
            }
        }
    }
    
    /**
     * Returns null for names with no metadata, including include, create and update methods, which
     * configureMethods does not record.
     */
    public ManagedRemotingMethodInfo getMethodInfo(String name)
    {
        return methodInfo.get(name);
    }
    
    /**
     * Returns the get method configured for this return type, or null.
     */
    public String lookupGetMethodByReturnType(String returnType) {
        return typeToGetMethods.get(returnType);
    }
    
    public String lookupFillAssociationMethodByPropertyName(String parentObjClassName, String propertyName) {
        return classPropertyPairToFillAssociationMethods.get(parentObjClassName + "." + propertyName);
    }    
}
