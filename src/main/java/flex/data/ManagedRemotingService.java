package flex.data;

import flex.data.adapters.ManagedRemotingAdapter;
import flex.data.annotations.ManagedRemoteService;
import flex.data.config.AnnotationReader;
import flex.data.config.ManagedRemotingDestinationManager;
import flex.data.messages.DataMessage;
import flex.data.messages.ManagedRemotingMessage;
import flex.data.messages.ManagedRemotingMessageExt;
import flex.data.messages.UpdateCollectionMessage;
import flex.management.runtime.data.ManagedRemotingServiceControl;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.ServiceException;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.MethodMatcher;
import flex.messaging.util.StringUtils;
import flex.messaging.validators.ClassDeserializationValidator;
import flex.messaging.validators.DeserializationValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The <code>ManagedRemotingService</code> class extends the DataService
 * to provide annotation based configuration of managed remoting destinations.
 */
public class ManagedRemotingService extends DataService
{
    // Log category for the ManagedRemoting service related information.
    public static final String SERVICE_MANAGED_REMOTING_GENERAL = "Service.ManagedRemoting.General";

    // Log category for the ManagedRemoting service adapter related information.
    public static final String SERVICE_MANAGED_REMOTING_ADAPTER = "Service.ManagedRemoting.Adapter";

    /** Log category for the ManagedRemoting service configuration related information. */
    public static final String SERVICE_MANAGED_REMOTING_CONFIG = "Service.ManagedRemoting.Config";

    // Property name for tag with annotation scanner related settings.
    private static final String ANNOTATION_READER = "annotation-reader";

    // Property name for annotation scanner enable/disable.
    private static final String ENABLED = "enabled";

    // Property name for annotation scanner packages to ignore.
    private static final String IGNORED_PACKAGES = "ignore-packages";

    // Property name for annotation scanner packages to scan.
    private static final String SCAN_PACKAGES = "scan-packages";

    // Method matcher used to narrow down master method for an method call with multiple overloaded versions.
    private MethodMatcher methodMatcher;

    // Managed Remoting destination manager
    private ManagedRemotingDestinationManager destinationManager;

    // Are we going to execute a annotation scan?
    private boolean performAnnotationScan = true;

    // Packages to scan for annotation-based configuration.
    private String[] toScan = new String[0];

    // Packages to keep out of annotation scanning.
    private String[] toIgnore = new String[0];

    /**
     * The error code for exceptions thrown when a server-side exception without a conflict
     * cause should have been wrapped with that cause. It should be reported back to the client.
     */
    protected static final int BAD_DATASYNC_EXCEPTION = 14046;

    /**
     * The error code for exceptions thrown when a service class is not annotated
     * with ManagedRemoteService.
     */
    private static final int NO_RDS_ANNOTATION = 14010;

    /**
     * Instantiates a new <code>ManagedRemotingService</code> that will not
     * automatically create Mbeans for its destinations.
     */
    public ManagedRemotingService()
    {
        this(false);
    }

    /**
     * Instantiates a new <code>ManagedRemotingService</code> specifying whether or
     * not it will create MBeans for its destinations.
     *
     * @param enableManagement <code>true</code> to create MBeans for destinations.
     */
    public ManagedRemotingService(boolean enableManagement)
    {
        super(enableManagement);
    }

    /* (non-Javadoc)
     * @see flex.messaging.services.ServiceAdapter#initialize(java.lang.String, flex.messaging.config.ConfigMap)
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        // Settings are read only when a non-empty map is given. Otherwise scanning stays enabled,
        // with no packages to scan or ignore.
        if (properties != null && properties.size() != 0)
        {
            ConfigMap annotationReaderConfig = properties.getPropertyAsMap(ANNOTATION_READER, new ConfigMap());
            performAnnotationScan = annotationReaderConfig.getPropertyAsBoolean(ENABLED, true);

            String ignorePackages = annotationReaderConfig.getPropertyAsString(IGNORED_PACKAGES, null);
            // Package lists are split on commas only; whitespace around each name is kept as
            // written.
            if (ignorePackages != null)
                toIgnore = ignorePackages.split(",");

            String scanPackages = annotationReaderConfig.getPropertyAsString(SCAN_PACKAGES, null);
            if (scanPackages != null)
                toScan = scanPackages.split(",");
        }
    }

    /* (non-Javadoc)
     * @see flex.messaging.services.ServiceAdapter#start()
     */
    @Override
    public void start()
    {
        // The "MRM" alias is registered before any destination is created.
        registerClassAliases();
        // we're ready to go as far we know so initialize the Managed Remoting Service
        this.destinationManager = new ManagedRemotingDestinationManager(this);

        // look for Managed Remoting Services (RDS) and add destinations
        if (performAnnotationScan)
        {
            // automated annotation scan
            Logger log = Log.getLogger(SERVICE_MANAGED_REMOTING_CONFIG);

            log.info("Managed Remoting Annotation scan: starting...");

            AnnotationReader reader = new AnnotationReader(
                    FlexContext.getServletContext(), toScan, toIgnore);

            // configure destinations for all Managed Remoting Services found
            this.destinationManager.createManagedRemotingServiceDestinations(
                    reader.getManagedRemoteServiceClasses());

            // completed annotation scan
            log.info("Managed Remoting Annotation scan: completed.");
        }

        // The base start runs after the annotation scan, so destinations created by the scan have
        // already been added when it runs.
        super.start();
    }

    /**
     * Register a simple alias for the ManagedRemotingMessage interface name to the concrete class.
     */
    public static void registerClassAliases()
    {
        // Register messages with a short name
        ClassAliasRegistry registry = ClassAliasRegistry.getRegistry();
        registry.registerAlias("MRM", ManagedRemotingMessageExt.class.getName());
    }

    /**
     * Retrieve the destination manager.
     * The destination manager is created following component initiation, therefore
     * will not be available prior to calling start on this component.
     */
    public ManagedRemotingDestinationManager getDestinationManager()
    {
        // Null until start() has run.
        return this.destinationManager;
    }

    /* (non-javadoc)
     * @see flex.messaging.services.ServiceAdapter#createDestination(java.lang.String)
     */
    @Override
    public Destination createDestination(String destId)
    {
        // check if this destination is valid and registered
        getMessageBroker().isDestinationRegistered(destId, getId(), true);
        ManagedRemotingDestination destination = new ManagedRemotingDestination();

        destination.setId(destId);
        // New destinations take the service's managed flag.
        destination.setManaged(isManaged());
        destination.setService(this);

        return destination;
    }

    @Override
    public void addDestination(Destination destination)
    {
        // Any destination type other than ManagedRemotingDestination is rejected with
        // IllegalArgumentException.
        if (destination instanceof ManagedRemotingDestination)
        {
            ManagedRemotingDestination dataDestination =
                    (ManagedRemotingDestination)destination;
            super.addDestination(dataDestination);
        }
        else
            throw new IllegalArgumentException("encountered unexpected destination " + destination.getClass().getName());
    }

    /**
     * Retrieve the method matcher for this service.
     *
     * @return MethodMatcher Instance of a method matcher object.
     */
    public MethodMatcher getMethodMatcher()
    {
        // Created on first request and reused afterwards.
        if (methodMatcher == null)
            methodMatcher = new MethodMatcher();

        return methodMatcher;
    }

    /* (non-Javadoc)
     * @see flex.messaging.services.ServiceAdapter#peerSyncAndPush(java.util.List)
     */
    @Override
    public void peerSyncAndPush(List messages)
    {
        // distribute metadata across cluster.
        if (messages.size() > 0 && messages.get(0) instanceof DataMessage)
            super.peerSyncAndPush(messages);

        // A service that has not started drops peer messages after logging. A list starting with a
        // DataMessage has already been passed to the base class above.
        if (!isStarted())
        {
            if (Log.isDebug())
                Log.getLogger("Service.Data.General")
                   .debug("Received message from clustered peer server before service is started.  messages: " + messages);
            return;
        }

        // Flags the current context so later processing can tell these messages came from a peer,
        // not a client.
        FlexContext.setMessageFromPeer(true);
        Iterator i = messages.iterator();
        while (i.hasNext())
        {
            Object message = i.next();
            // Every element must be a Message. A non-Message element throws after the earlier
            // elements have already been serviced.
            if (message instanceof Message)
                serviceMessage((Message)message);
            else
                throw new MessageException("Must have a Message to service");
        }
    }

    /** @exclude */
    public Object serviceMessage(Message message, boolean skipProxy, MessageDestination messageDestination)
    {
        // skipProxy and messageDestination are ignored.
        return serviceMessage(message);
    }

    /**
     * Services a ManagedRemotingMessage by passing it to its destination's adapter.
     * Data messages are handled by the data service.
     */
    @Override
    public Object serviceMessage(Message message)
    {
        if (message instanceof DataMessage)
            return super.serviceMessage(message);

        // All else must either be an ManagedRemotingMessage
        if (!(message instanceof ManagedRemotingMessage))
        {
            ServiceException e = new ServiceException();
            // Error 10454 names the service and the message type it expects.
            e.setMessage(10454, new Object[]{ "ManagedRemoting", "ManagedRemotingMessage" });
            throw e;
        }

        // Only ManagedRemotingMessages are counted here; DataMessages have already returned above.
        incrementMessageCount(false, message);

        // Only update, create and delete go through the transactional path. Every other operation
        // is invoked directly, with no transaction and no data message handling.
        ManagedRemotingMessage mrsMessage = (ManagedRemotingMessage)message;

        // For create, update and delete, we use the regular updateOperation
        if (mrsMessage.getOperation() == DataMessage.UPDATE_OPERATION ||
            mrsMessage.getOperation() == DataMessage.CREATE_OPERATION ||
            mrsMessage.getOperation() == DataMessage.DELETE_OPERATION)
            return serviceMessageForCUD(mrsMessage);
        else
        {
            // For all the others, we don't want to have any handling of the dataMessages for now.
            try
            {
                // Each direct invocation gets its own context, released in finally even when the
                // lookup or the adapter throws.
                ManagedRemotingContextImpl.create();

                // The destination must be a ManagedRemotingDestination. A DataDestination found
                // through the fallback in getDestination fails this cast with ClassCastException.
                ManagedRemotingDestination destination =
                        (ManagedRemotingDestination)getDestination(mrsMessage.getDestination());
                ManagedRemotingAdapter adapter =
                        (ManagedRemotingAdapter)destination.getAdapter();

                return adapter.invoke(message);
            }
            finally
            {
                ManagedRemotingContextImpl.release();
            }
        }
    }

    /**
     * Processes message for a create, update or delete operation
     * @param message The Message object containing the service call data, from the endpoint.
     * @return The results of the call, which will be sent to the endpoint.
     * @throws DataServiceException
     */
    private Object serviceMessageForCUD(ManagedRemotingMessage message)
    {
        ManagedRemotingDestination destination =
                (ManagedRemotingDestination)getDestination(message.getDestination());

        // The acknowledgement body is a two-element array. Index 0 holds the invocation result, or
        // the ErrorMessage on a sync conflict. Index 1 holds the completed messages to push, or
        // null when there are none.
        AsyncMessage response = new AcknowledgeMessage();
        response.setCorrelationId(message.getMessageId());

        // Body is the invocation result and the list of data messages to push.
        Object[] resultToReturnToClient = new Object[2];
        response.setBody(resultToReturnToClient);

        // Always wrap the processing in a transaction.
        boolean useTransaction = true;

        List<DataMessage> dataMessages = message.getDataMessages();

        // The transaction begins before the context is created and is completed in the finally
        // block on every path, including exceptions from the context or the adapter.
        DataServiceTransaction dtx = DataServiceTransaction.begin(useTransaction);
        try
        {
            try
            {
                ManagedRemotingContextImpl.create();

                // Use the messages batch to bootstrap transaction data.
                if (dataMessages.size() > 0)
                    dtx.setIncomingMessages(dataMessages.toArray());

                // Ends as the client id of the last data message in the batch. It stays the outer
                // message's client id only when the batch is empty, and it is applied only when
                // non-null.
                Object clientId = message.getClientId();
                for (DataMessage incomingMessage : dataMessages)
                {
                    clientId = incomingMessage.getClientId();
                    // Lazy associations are resolved only for updates.
                    if (incomingMessage.getOperation() == DataMessage.UPDATE_OPERATION)
                    {
                        // process the lazy property loading on the previous and new item
                        populateLazyAssociations(dtx, incomingMessage);
                    }
                    // Collection updates are registered with the transaction whatever their
                    // operation.
                    if (incomingMessage instanceof UpdateCollectionMessage)
                        dtx.addClientUpdateCollection((UpdateCollectionMessage)incomingMessage);

                }
                if (clientId != null)
                    dtx.setCurrentClientId(clientId);

                ManagedRemotingAdapter adapter =
                        (ManagedRemotingAdapter)destination.getAdapter();

                // Delegate to the associated managed remoting service instance to invoke the message
                Object result = adapter.invoke(message);
                // Messages that arrived from a peer are not pushed again, which keeps a cluster
                // from echoing a change back and forth.
                if (destination.isClustered() && !dtx.isPushFromPeer())
                {
                    // push the message from this transaction to the group
                    ArrayList<Message> peerMessages = new ArrayList<Message>();
                    peerMessages.add(message);
                    sendPeerSyncAndPush(peerMessages);
                }

                // The result is stored only after the peer push returns, so an exception from the
                // adapter or the push leaves index 0 empty.
                resultToReturnToClient[0] = result;
            }
            catch (DataSyncException dse)
            {
                Object objectWithConflict = dse.getServerObject();
                // The current context is still available here because it is released only in the
                // outer finally block.
                ManagedRemotingContextImpl mr = (ManagedRemotingContextImpl)ManagedRemotingContextImpl.getCurrent();
                String destinationId = mr.getDestinationForItem(objectWithConflict);
                DataDestination conflictDestination = DataDestination.getDataDestination(destinationId);
                boolean needSerializationDescriptor = conflictDestination.getNeedsSerializationDescriptor();
                boolean needsReferencedIds = conflictDestination.getNeedsReferencedIds();

                // If we don't have a conflict cause, we only want to propagate the exception to a message that
                // is going to the _same_ destination to which the exception is associated.
                // If the cause of conflict is known, use the associated message.
                if (dse.getConflictCause() == null)
                {
                    // Takes the first data message whose destination equals the conflicting item's
                    // destination; later matches are ignored.
                    for (DataMessage dm : dataMessages)
                    {
                        if (dm.getDestination().equals(destinationId))
                        {
                            // Since it's the same destination, use this one as the cause of conflict
                            dse.setConflictCause(dm);
                            break;
                        }
                    }
                }

                // If we still don't know what caused the exception, we cannot really propagate the exception back to
                // the client. Report an exception instead.
                if (dse.getConflictCause() == null)
                {
                    Log.getLogger("Service.Data.General").error(
                        "DataSyncException thrown must have client originated change: " + message + StringUtils.NEWLINE +
                        "   exception: " + ExceptionUtil.toString(dse));
                    DataServiceException exc = new DataServiceException();
                    exc.setRootCause(dse);
                    exc.setCode("Server.Processing.BadDataSyncException");
                    exc.setMessage(BAD_DATASYNC_EXCEPTION);
                    // Thrown from inside a catch clause, so the sibling MessageException and
                    // RuntimeException handlers below never see it. It leaves the method, and the
                    // finally block still completes the transaction and releases the context.
                    throw exc;
                }

                PropertySpecifier ps = dse.getConflictCause() != null
                    ? conflictDestination.getOperationPropertySpecifier(dse.getConflictCause()) : new PropertySpecifier();

                // The server object is wrapped only when the conflict destination asks for a
                // serialization descriptor and the object is non-null.
                if (needSerializationDescriptor && objectWithConflict != null)
                    dse.setServerObject(conflictDestination.wrapItem(objectWithConflict, ps));

                // We should send back the error and not reply with a result, since that is the
                // way the data connection checks to see if it needs to fire the result or fault handler
                ErrorMessage errMsg = dse.createErrorMessage();
                errMsg.setCorrelationId(message.getMessageId());
                errMsg.setDestination(destinationId);
                if (needsReferencedIds && objectWithConflict != null)
                    errMsg.setHeader("referencedIds", conflictDestination.getReferencedIds(objectWithConflict, ps));
                // The conflict travels in the result slot, while the response itself stays an
                // AcknowledgeMessage.
                resultToReturnToClient[0] = errMsg;

                // Marks the transaction for rollback only; it is still completed in the finally
                // block.
                dtx.setRollbackOnly();

                if (Log.isWarn())
                    Log.getLogger("Service.Data.General").warn(
                        "DataSyncException processing message: " + message + StringUtils.NEWLINE +
                        "   exception: " + ExceptionUtil.toString(dse));
            }
            catch (MessageException mex)
            {
                if (Log.isWarn())
                    Log.getLogger("Service.Data.General").warn(
                        "Exception occurred processing transaction - rolling back transaction. " +
                         ExceptionUtil.toString(mex.getRootCause() != null ? mex.getRootCause() : mex));

                dtx.setRollbackOnly();
                ErrorMessage errMsg = createErrorMessageFromException(mex);
                HashMap<String, String> clientBatchDefinition = new HashMap<String, String>();
                // Only the first data message describes the batch. With an empty batch the body is
                // an empty map.
                if (dataMessages.size() > 0)
                {
                    // Set correlationId and destination of first data message.
                    // These are used upon processing the error on the client
                    // because the actual message array is not sent back.
                    clientBatchDefinition.put("DataDestination", dataMessages.get(0).getDestination());
                    clientBatchDefinition.put("CorrelationId", dataMessages.get(0).getCorrelationId());
                }
                errMsg.setBody(clientBatchDefinition);
                // Replacing the response drops the two-element array. The pushed messages that the
                // finally block still collects into it are not returned to the client on this
                // path.
                response = errMsg;
            }
            catch (RuntimeException rtexc)
            {
                if (Log.isWarn())
                    Log.getLogger("Service.Data.General").warn(
                        "Runtime exception occurred processing transaction: " + ExceptionUtil.toString(rtexc));

                dtx.setRollbackOnly();
                ErrorMessage errMsg = createErrorMessageFromException(rtexc);

                HashMap<String, String> clientBatchDefinition = new HashMap<String, String>();
                // See comments above
                if (dataMessages.size() > 0)
                {
                    // Set correlationId and destination of first data message.
                    // These are used upon processing the error on the client
                    // because the actual message array is not sent back.
                    clientBatchDefinition.put("DataDestination", dataMessages.get(0).getDestination());
                    clientBatchDefinition.put("CorrelationId", dataMessages.get(0).getCorrelationId());
                }
                errMsg.setBody(clientBatchDefinition);
                response = errMsg;
            }
        }
        finally
        {
            // Runs on every path, including the DataServiceException thrown above, so the
            // transaction is always completed and the context always released. Every element
            // returned by complete() must be a DataMessage, or the cast below throws
            // ClassCastException.
            List msgList = dtx.complete();
            Iterator messageIterator = msgList.iterator();
            while (messageIterator.hasNext())
            {
                Object completedObject = messageIterator.next();
                DataMessage completedMessage = (DataMessage)completedObject;
                // Completed messages take the incoming message's correlation id, while the
                // acknowledgement is correlated to its message id.
                completedMessage.setCorrelationId(message.getCorrelationId());
                if (completedMessage instanceof UpdateCollectionMessage)
                {
                    Iterator destinationIterator = dataMessages.iterator();
                    while (destinationIterator.hasNext())
                    {
                        DataMessage batchMessage = (DataMessage)destinationIterator.next();
                        // Every batch message with the same destination overwrites the client id,
                        // so the last match in batch order wins.
                        if (batchMessage.getDestination().equals(completedMessage.getDestination()))
                        {
                           completedMessage.setClientId(batchMessage.getClientId());
                        }
                    }
                }
            }

            // Null rather than an empty array when nothing was completed.
            resultToReturnToClient[1] = msgList.size() > 0 ? msgList.toArray() : null;

            ManagedRemotingContextImpl.release();
        }

        return response;
    }

    private void populateLazyAssociations(DataServiceTransaction dtx, DataMessage dmsg)
    {
        DataDestination dest = (DataDestination) getDestination(dmsg);
        // Body index 1 holds the previous item and index 2 the new item. Both are rewrapped with
        // the same property specifier.
        Object[] messageBody = getUpdateBody(dmsg);
        List changes = getUpdateChanges(dmsg);
        PropertySpecifier ps;
        // Without a change list, every property is included.
        if (changes == null)
            ps = dest.getSequenceManager().includeAllSpecifier;
        else
            ps = new PropertySpecifier(dest, changes, true);

        // Clean up lazy properties on objectPrev
        Object prevItem = DataDestination.unwrapItem(messageBody[1]);
        messageBody[1] = dest.wrapItem(prevItem, ps);
        // The previous item is processed with the flag false and the new item with true. Each
        // reads its referenced ids from its own header.
        setLazyProperties( dtx, dest, DataDestination.unwrapItem(prevItem),
                (Map)DataDestination.unwrapItem(dmsg.getHeader("prevReferencedIds")),
                ps, false, null );


        // Clean up lazy properties on objectNew
        Object newItem = DataDestination.unwrapItem(messageBody[2]);
        messageBody[2] = dest.wrapItem(newItem, ps);
        setLazyProperties(dtx, dest, newItem,
            (Map)DataDestination.unwrapItem(dmsg.getHeader("newReferencedIds")),
            ps, true, null );
    }

    /**
     * For a MessageException, the error message comes from the exception itself, with its code,
     * details, extended data and root cause. A DSStatusCode header is added only for a non-zero
     * status code. Any other exception gets fault code "Server.Processing" and its own message.
     */
    protected ErrorMessage createErrorMessageFromException(Exception e)
    {
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.faultString = e.getMessage();

        if (e instanceof MessageException)
        {
            MessageException me = (MessageException)e;
            errorMessage = me.createErrorMessage();
            errorMessage.faultCode = me.getCode();
            errorMessage.faultString = me.getMessage();
            errorMessage.faultDetail = me.getDetails();
            errorMessage.extendedData = me.getExtendedData();

            if (me.getRootCause() != null)
                errorMessage.rootCause = me.getRootCauseErrorMessage();
            if (me.getStatusCode() != 0)
                errorMessage.setHeader("DSStatusCode", me.getStatusCode());
        }
        else
        {
            errorMessage.faultCode = "Server.Processing";
            errorMessage.faultString = e.getMessage();
        }
        return errorMessage;
    }

    /**
     * Registers the management control of this service, of the type ManagedRemotingService.
     *
     * @param broker The broker whose control is the parent of this service's control.
     */
    @Override
    protected void setupServiceControl(MessageBroker broker)
    {
        ManagedRemotingServiceControl control = new ManagedRemotingServiceControl(this, broker.getControl());
        control.register();
        setControl(control);
    }

    /**
     * Sends a message to this service for processing; equivalent to
     * calling <code>serviceMessage</code>.
     *
     * @param message The message that represents an remote method invocation.
     * @return The result of servicing the message.
     */
    @Override
    public Object sendMessageToAdapter(Message message)
    {
        return serviceMessage(message);
    }

    /* (non-Javadoc)
     * @see flex.messaging.services.ServiceAdapter#getDestination(java.lang.String)
     */
    @Override
    public Destination getDestination(String id)
    {
        Destination destination = super.getDestination(id);
        // The global data destination lookup is a fallback used only when a message broker is
        // bound to the current context.
        if (destination == null && FlexContext.getMessageBroker() != null)
            destination = DataDestination.getDataDestination(id);

        return destination;
    }

    /**
     * Returns the Managed Remoting Service of the Message Broker with the
     * given server id.
     *
     * @param serverId id of the Message Broker.
     *
     * @return the Managed Remoting Service.
     *
     * @throws DataServiceException No Message Broker or no service found for server id.
     */
    public static ManagedRemotingService getManagedRemotingService(String serverId)
    {
        MessageBroker broker = MessageBroker.getMessageBroker(serverId);
        // Error 10163 is raised when no broker exists for the server id, and 14013 when the broker
        // has no service of this class.
        if (broker == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(DataDestination.NO_MESSAGE_BROKER, new Object[] {serverId});
            throw dse; // No Message Broker for active context.
        }

        ManagedRemotingService service = (ManagedRemotingService)
            broker.getServiceByType(ManagedRemotingService.class.getName());
        if (service == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(14013, new Object[] {serverId, ManagedRemotingService.class.getName()});
            throw dse; // Data Service not found for server id '{0}'.
        }

        return service;
    }


    public Class createAndValidateServiceClass( String className )
    {
        Class serviceClass = ClassUtil.createClass(className);
        // Service classes must carry the ManagedRemoteService annotation. The class is loaded
        // before the check, so a missing class fails inside ClassUtil.
        if ( ! serviceClass.isAnnotationPresent( ManagedRemoteService.class ))
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(NO_RDS_ANNOTATION, new Object[] { className });
            throw ce;
        }
        return serviceClass;
    }

    public void allowDeSerializationForClass( String className )
    {
        DeserializationValidator validator = getMessageBroker().getDeserializationValidator();
        // Only a ClassDeserializationValidator gets the class name as an allow pattern; any other
        // validator, or none, is left unchanged.
        if( validator instanceof ClassDeserializationValidator )
        {
            ( ( ClassDeserializationValidator )validator ).addAllowClassPattern( className );
        }
    }
}
