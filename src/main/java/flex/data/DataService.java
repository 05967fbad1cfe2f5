package flex.data;

import flex.data.adapters.JavaAdapter;
import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.data.messages.DataMessageExt;
import flex.data.messages.PagedMessageExt;
import flex.data.messages.SequencedMessageExt;
import flex.data.messages.UpdateCollectionMessage;
import flex.data.messages.UpdateCollectionMessageExt;
import flex.management.runtime.data.DataServiceControl;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.MessageException;
import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.config.ServerSettings;
import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.log.Log;
import flex.messaging.messages.AbstractMessage;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.services.MessageService;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.ServiceException;
import flex.messaging.services.messaging.RemoteSubscriptionManager;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;
import flex.messaging.util.UUIDUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class handles the data management messages for a set of data destinations.
 * It processes incoming requests from clients, runs batched changes inside data service transactions
 * and forwards messages to peer servers when a destination is clustered.
 *
 * The sequence management for each data destination is done by the service (in the SequenceManager) and not by the adapter.
 * Batched messages are unbatched so that each individual message can be processed by the service.
 */
public class DataService extends MessageService
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////  STATIC CONSTANTS         ///////////////////////////////////////////////////////////////////////

	public static final String LOG_CATEGORY = "Service.Data.General";
	public static final String DETAIL_LOG_CATEGORY = "ServiceDetail.Data.General";

    /** Message header holding a client id map that gets associated with the client id of the message. */
    public static final String DEST_CLIENT_IDS_HEADER = "destClientIds";
    /** @exclude */
    public static final String USE_CLUSTER_BROADCAST = "use-cluster-broadcast";
    /** Property that lets the server know how frequently to attempt to eliminate stale items from the internal mapping caches. */
    public static final String CACHE_CLEAN_INTERVAL = "cache-clean-interval";
    /** Header set on fill results with the time the fill was started. */
    public static final String FILL_TIMESTAMP = "fillTimestamp";
    /** Header that makes a resubscribe look up a single item instead of running a fill. */
    public static final String FINDITEM_HEADER = "finditem";

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////    MEMBERS     ///////////////////////////////////////////////////////////////////////////
	private DataServiceControl controller; // management

	boolean useClusterBroadcast = true; // when true messages are broadcast to peers in one batch, otherwise each destination's routing mode is used

	private SMItemCacheCleaner smItemCacheCleaner = new SMItemCacheCleaner();   // handles cleaning tuple and instance cache entries.
	/**
	 * Guards needsReferenceIdsComputed. computeNeedsReferenceIds also holds it for the whole
	 * recomputation, so a reader never sees the flag as true while the per-destination flags are
	 * still being rebuilt.
	 */
	private final Object needsReferenceIdsLock  = new Object();
	private boolean needsReferenceIdsComputed = false;

	// key of the message batch to roll back in the extended data of a MessageException
	protected static final String ROLL_BCK_BTCH = "rollbackBatch";

    /** @exclude
     * Time between clean-up attempts for the internal weak hash mapping caches */
	private long cacheCleanInterval = SequenceManager.DEFAULT_CLEAN_CACHE_DELAY;


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////  CONSTRUCTOR ///////////////////////////////////////////////////////////////////////////
	public DataService()
	{
		this(false); // non-managed
	}

    /** @exclude
     * Manages instances of data destinations and delegates the interaction with a back-end
     * to instances of adapters.
     * @param enableManagement true if management is enabled, otherwise false
     */
    public DataService(boolean enableManagement)
    {
    	super(enableManagement);
    }

    /** @exclude
     * Initializes the service.  This configures properties shared by all destinations of this service.
     * @param id Id for service.
     * @param properties Properties for the service.
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
    	super.initialize(id, properties);

    	// With no properties, the defaults stay in effect: cluster broadcast on and an interval of
    	// 120.
    	if (properties == null || properties.size() == 0)
            return;

        setUseClusterBroadcast(properties.getPropertyAsBoolean(USE_CLUSTER_BROADCAST, true));
        // The current interval is the default, so an absent key keeps it. The value is still
        // passed on to the cache cleaner.
        setCacheCleanInterval(properties.getPropertyAsLong(CACHE_CLEAN_INTERVAL, cacheCleanInterval));
    }

    public static void registerClassAliases()
    {
    	ClassAliasRegistry registry = ClassAliasRegistry.getRegistry();

        registry.registerAlias("DSD", DataMessageExt.class.getName());
        registry.registerAlias("DSP", PagedMessageExt.class.getName());
        registry.registerAlias("DSQ", SequencedMessageExt.class.getName());
        registry.registerAlias("DSU", UpdateCollectionMessageExt.class.getName());
    }

    @Override
    public void start()
    {
    	// The aliases are registered before super.start(), so they exist before any message of
    	// this service is handled.
    	registerClassAliases();
    	super.start();
    }

    @Override
    public void stop()
    {
    	// The cache cleaner is stopped before the rest of the service.
    	smItemCacheCleaner.stop();
    	super.stop();
    }

    /** @exclude
     * Factory method that creates a new instance of a DataDestination.  Called internally by the messaging framework when creating a destination
     * specified using the services-config.xml file.
     *
     * @see flex.messaging.services.MessageService#createDestination(java.lang.String)
     */
    public Destination createDestination(String id)
    {
        // A null id is rejected before any registration check.
        if (id == null)
        {
            ConfigurationException ex = new ConfigurationException();
            ex.setMessage(11111, new Object[] { "Destination", "Service" });
            throw ex;
        }

        // Validate against other destinations.
        getMessageBroker().isDestinationRegistered(id, getId(), true);
        DataDestination destination = new DataDestination();

        destination.setId(id);
        // A new destination inherits the service's managed setting.
        destination.setManaged(isManaged());
        destination.setService(this);

        return destination;
    }

    /** @exclude
     * Adds a <tt>Destination</tt> to the <tt>Service</tt>.
     *
     * @param destination the <tt>Destination</tt> to add.
     */
    @Override
    public void addDestination(Destination destination)
    {
    	if (destination instanceof DataDestination ||
    		destination instanceof ManagedRemotingDestination)
    		super.addDestination(destination);
    	else {
	        DataDestination dataDestination = (DataDestination)destination;
	    	super.addDestination(dataDestination);
       }
    }

    // WHETHER TO USE cluster-broadcast OR cluster-routing.
    /** @exclude */
    public void setUseClusterBroadcast(boolean ucb)
    {
    	useClusterBroadcast = ucb;
    }

    /** @exclude */
	public boolean getUseClusterBroadcast()
	{
		return useClusterBroadcast;
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////    CLUSTER PEER-TO-PEER METHODS        ////////////////////////////////////////////////////
    //////////////////////////    AND REFS/SETTERS THAT CONSUME FROM PEERS     ///////////////////////////////////////

    /** @exclude
     * Sends the messages to the peers in the cluster using the <tt>ClusterManager</tt>.
     * With cluster broadcast all messages are broadcast in one batch; otherwise each message is
     * broadcast or sent to the subscribed peers according to the routing mode of its destination.
     */
    public void sendPeerSyncAndPush(List messages)
	{
        ClusterManager clm = getMessageBroker().getClusterManager();

        if (getUseClusterBroadcast())
        {
	        if (Log.isDebug())
	        	Log.getLogger(LOG_CATEGORY).debug("Broadcasting messages by batch to peer servers: "+messages);

	        // The whole batch is sent under the first message's destination, so the list must not
	        // be empty. On the receiving peer each message is looked up by its own destination.
	        AbstractMessage m = (AbstractMessage)messages.get(0);
			clm.invokeServiceOperation(this.getClass().getName(), m.getDestination(), "peerSyncAndPush", new Object[]{messages});
        }
        else
        {
        	for (int i = 0; i < messages.size(); i++)
        	{
        		AbstractMessage m = (AbstractMessage)messages.get(i);

        		MessageDestination d = (MessageDestination)getDestination(m);
        		// With routing mode NONE the message is not forwarded at all.
        		if (d.getServerSettings().getRoutingMode() != ServerSettings.RoutingMode.NONE)
        		{
        			// The peer operation takes a list, so even a single message is wrapped.
        			ArrayList ml = new ArrayList(1);
        			ml.add(m);
	        		if (d.getServerSettings().isBroadcastRoutingMode())
	        		{
	        			if (Log.isDebug())
	        				Log.getLogger(LOG_CATEGORY).debug("Broadcasting individual message to peer servers: "+m);

	        			clm.invokeServiceOperation(this.getClass().getName(), m.getDestination(), "peerSyncAndPush", new Object[]{ml});
	        		}
	        		else
	        		{
	        			// Get subscribed addresses and use peer-to-peer addressing
	        			RemoteSubscriptionManager rmgr = d.getRemoteSubscriptionManager();
	        			Set serverAddresses = rmgr.getSubscriberIds(m, true);

	        			if (Log.isDebug())
	        				Log.getLogger(LOG_CATEGORY).debug("Sending individual message to subscribed peer servers: "+serverAddresses+" message: "+m);

	        			// One peer-to-peer call is made per subscribed server. An empty set sends
	        			// nothing.
	        			for (Iterator it = serverAddresses.iterator(); it.hasNext(); )
	        			{
	        				Object remoteAddress = it.next();
	        				clm.invokePeerToPeerOperation(this.getClass().getName(), m.getDestination(), "peerSyncAndPushOneToPeer", new Object[]{m}, remoteAddress);
	        			}
	        		}
        		}
        	}
        }
	}

    /** @exclude */
	public void peerSyncAndPushOneToPeer(Message message, Object remoteAddress)
	{
		// Messages that arrive before start are dropped after a debug log.
		if (!isStarted())
		{
			if (Log.isDebug())
				Log.getLogger(LOG_CATEGORY).debug("Received message from clustered peer server before service is started (server-to-server mode).  message: "+message);
			return;
		}

		ArrayList l = new ArrayList(1);
		l.add(message);
		peerSyncAndPush(l);
	}

    /** @exclude
     * Processes messages pushed by a peer server.
	 * If the destination does not have a shared backend, the messages are sent to the local adapter;
	 * otherwise they are only added to the transaction so they are pushed to the local clients.
     */
	public void peerSyncAndPush(List messages)
	{
		// Messages that arrive before start are dropped, and no transaction is created.
		if (!isStarted())
		{
			if (Log.isDebug())
				Log.getLogger(LOG_CATEGORY).debug("Received message from clustered peer server before service is started.  messages: "+messages);
			return;
		}

		// The flag is cleared only after commit in the finally block, so commit still runs with
		// the message marked as coming from a peer.
		FlexContext.setMessageFromPeer(true); // mark the messages being processed as coming from a peer

        // Wrap incoming messages in a transaction.
        DataServiceTransaction dtx = new DataServiceTransaction(this);
        dtx.setPushFromPeer(true);

        try
		{
			for (int i = 0; i < messages.size(); i++)
			{
				DataMessage message = (DataMessage)messages.get(i);
				DataDestination destination  = (DataDestination)getDestination(message);

				if (Log.isDebug())
					Log.getLogger(LOG_CATEGORY).debug("Received message from clustered peer server."
						+ "  shared-backend="+destination.isBackendShared()
						+ " message="+message);

				// A destination without a shared backend must apply the peer's change to its own
				// adapter. The call is not transactional, so adapter errors stay in the batch
				// instead of throwing.
				if (!destination.isBackendShared())
				{
	            	List messagesForAdapter = new ArrayList();
	            	messagesForAdapter.add(message);

	                MessageBatch batch = sendBatchToAdapter(messagesForAdapter, message.getHeaders(), message.getClientId(), false, dtx);
	                dtx.addProcessedBatch(batch); // add message batch to the transaction
				}
				else
				{
					// With a shared backend the change is already stored, so it is only pushed to
					// local clients.
					if (message.getOperation() == DataMessage.UPDATE_COLLECTION_OPERATION)
						dtx.addClientUpdateCollection((UpdateCollectionMessage)message);
					else
						dtx.addProcessedMessage(message);
				}
			}
		}
		finally
		{
			// Commit runs even if a message fails, so the messages handled before the failure are
			// still committed.
			dtx.commit();
			FlexContext.setMessageFromPeer(false);
		}
	}

    /** @exclude
     * Obtains the state of the adapter of a <tt>DataDestination</tt> and sends it back to the
     * requesting cluster member.
     *
     * @param destinationId The <tt>DataDestination</tt> id that was specified by the peer
     * requesting the service state.
     * @param requestingAddress The address of the peer that is requesting the state.
     */
    public void requestAdapterState(String destinationId, Object requestingAddress)
    {
        Destination destination = getDestination(destinationId);
        ServiceAdapter adapter = destination.getAdapter();
        Object adapterState = adapter.getAdapterState();

        ClusterManager clm = getMessageBroker().getClusterManager();
        // The state is sent only to the requesting peer, not broadcast.
        clm.invokePeerToPeerOperation(this.getClass().getName(),
                            destinationId,
                            "receiveAdapterState",
                            new Object[]{destinationId, adapterState},
                            requestingAddress);
    }

    /** @exclude
     * Called when adapter state data sent by a peer member of the cluster is received.
     * The state is passed to the underlying adapter of the <tt>Destination</tt>.
     *
     * @param destinationId The id of the <tt>Destination</tt> whose state is received.
     * @param adapterState The state of the underlying adapter, sent by
     * a peer member of the cluster.
     * @param senderAddress The address of the peer who sent the response.
     * @exclude */
    public void receiveAdapterState(String destinationId, Object adapterState, Object senderAddress)
    {
        Destination destination = getDestination(destinationId);
        ServiceAdapter adapter = destination.getAdapter();

        // The state is handed to the adapter exactly as the peer sent it.
        adapter.setAdapterState(adapterState);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////// END CLUSTER METHODS //////////////////////////////////////////////////////////////

    @Override
    public Object serviceMessage(Message message)
    {
        AsyncMessage result = null;

        if (!(message instanceof DataMessage))
        {
            ServiceException e = new ServiceException();
            e.setMessage(10454, new Object[]{"Data", "DataMessage"});
            throw e;
        }

        DataMessage dmsg = (DataMessage)message;

        if (dmsg.getOperation() == DataMessage.PAGE_OPERATION
            || dmsg.getOperation() == DataMessage.PAGE_ITEMS_OPERATION)
        {
        	incrementMessageCount(false, message);
        	DataDestination dest = (DataDestination)getDestination(dmsg);
        	ServiceAdapter adapter = dest.getAdapter();

        	// Read authorization is checked here only for JavaAdapter destinations.
        	if (adapter instanceof JavaAdapter)
        	{
        		JavaAdapter ja = (JavaAdapter)adapter;
        		ja.getSecurityConstraintManager().assertReadAuthorization(dmsg);
        	}

            result = dest.getSequenceManager().getPageFromSequence(dmsg);
        }
        else if (dmsg.getOperation() == DataMessage.BATCHED_OPERATION ||
                 dmsg.getOperation() == DataMessage.TRANSACTED_OPERATION)
        {
            // batched and transacted operations
            incrementMessageCount(false, message);
            result = serviceTransactedMessage(dmsg);
        }
        else if (dmsg.getOperation() == DataMessage.GET_OPERATION)
        {
            // The transaction is committed in the finally block even if the adapter call throws.
            DataServiceTransaction dtx = new DataServiceTransaction(this);

            try
            {
                this.registerClientIdMap(dmsg);

                List resultList = new ArrayList(1);

                Object getResult = super.serviceMessage(dmsg);

                // A null item gives a plain acknowledgement with no body, and no sequence is
                // managed.
                if (getResult != null)
                {
                    resultList.add(getResult);

                    // handle sequence
                    DataDestination dest = (DataDestination)getDestination(dmsg);
                    result = dest.getSequenceManager().manageSequence(dmsg, resultList);
                }
                else
                {
                    result = new AcknowledgeMessage();
                }
            }
            finally
            {
                dtx.commit();
            }
        }
        else if (dmsg.getOperation() == DataMessage.GET_OR_CREATE_OPERATION)
        {
            DataServiceTransaction dtx = new DataServiceTransaction(this);

            try
            {
                this.registerClientIdMap(dmsg);

                boolean createFailed = false;

                List itemList = null;

                // The message's operation is switched to 2 and 0 along the way and set back to 10
                // after the finally block. If an exception escapes, the message keeps the switched
                // value.
                DataDestination dest = (DataDestination)getDestination(dmsg);

                // try to get getItem result before create
                dmsg.setOperation(DataMessage.GET_OPERATION);
                Object adapterResult = super.serviceMessage(dmsg);

                if (adapterResult != null)
                {
                    itemList = new ArrayList();
                    itemList.add(adapterResult);
                }
                else
                {
                    // no existing getItem result, try create
                    dmsg.setOperation(DataMessage.CREATE_OPERATION);

                    dtx.setRemoveCommiter(false);
                    fixIncomingDataMessage(dtx, dmsg, false, null);

                    List syncMessageList = (List) super.serviceMessage(dmsg, false);

                    // The first ErrorMessage stops the scan and becomes the result. Sequence
                    // handling is then skipped.
                    for (int i = 0; i < syncMessageList.size() && !createFailed; i++)
                    {
                        Object syncMessage = syncMessageList.get(i);

                        if (syncMessage instanceof ErrorMessage)
                        {
                            createFailed = true;
                            result = (ErrorMessage)syncMessage;
                        }
                    }

                    if (!createFailed)
                    {
                        // manage sequence so that pending messages are processed
                        result = dest.getSequenceManager().manageSequence(dmsg, syncMessageList, dtx);

                        // The create is forwarded to peers before the operation is switched to 2.
                        if (dest.isClustered())
                        {
                            ArrayList peerMessages = new ArrayList();
                            peerMessages.add(dmsg);
                            this.sendPeerSyncAndPush(peerMessages);
                        }

                        // ok create success, so now move along to send the item
                        dmsg.setOperation(DataMessage.GET_OPERATION);
                        // The sequence call above lets pending messages be processed. Its result
                        // is then replaced by the one computed below for the item as a get.
                        itemList = new ArrayList();
                        itemList.add(dmsg.unwrapBody());
                    }
                }

                if (!createFailed)
                {
                    // handle sequence
                    result = dest.getSequenceManager().manageSequence(dmsg, itemList);
                }
            }
            finally
            {
                dtx.commit();
            }

            // switch back to the original operation
            dmsg.setOperation(DataMessage.GET_OR_CREATE_OPERATION);
        }
        else if (dmsg.getOperation() == DataMessage.FILL_OPERATION)
        {
            DataServiceTransaction dtx = new DataServiceTransaction(this);

            try
            {
                this.registerClientIdMap(dmsg);
                dtx.setCurrentMessage(dmsg);

                // The timestamp is taken before the fill runs, so changes made while the fill is
                // running come after it.
                long fillTimestamp = System.currentTimeMillis();

                Collection resultCollection = (Collection)super.serviceMessage(dmsg);

                // A null fill result is an error, not an empty result.
                if (resultCollection == null)
                {
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10520,
                    			   new Object[]{ DataDestination.itemToString(dmsg.unwrapBody(), null, 0), dmsg.getDestination() });
                    throw dse;
                }

                DataDestination dest = (DataDestination)getDestination(dmsg);
                result = dest.getSequenceManager().manageSequence(dmsg, resultCollection);

                ((AcknowledgeMessage)result).setHeader(FILL_TIMESTAMP, fillTimestamp);
            }
            finally
            {
                dtx.setCurrentMessage(null);
                dtx.commit();
            }
        }
        else if (dmsg.getOperation() == DataMessage.SYNCHRONIZE_FILL_OPERATION)
        {
            DataServiceTransaction dtx = new DataServiceTransaction(this);

            try
            {
                ChangedItems changes = (ChangedItems) super.serviceMessage(dmsg);

                result = new AcknowledgeMessage();
                result.setBody(changes);
            }
            finally
            {
            	dtx.setCurrentMessage(null);
                dtx.commit();
            }
        }
        else if (dmsg.getOperation() == DataMessage.FIND_ITEM_OPERATION)
        {
            DataServiceTransaction dtx = new DataServiceTransaction(this);

            try
            {
                this.registerClientIdMap(dmsg);
                Object res = super.serviceMessage(dmsg);
                Collection resultCollection;

                // A null result still goes through sequence handling, as an empty collection.
                if (res == null)
                    resultCollection = Collections.EMPTY_LIST;
                else
                    resultCollection = Collections.singletonList(res);

                DataDestination dest = (DataDestination)getDestination(dmsg);
                result = dest.getSequenceManager().manageSequence(dmsg, resultCollection);
            }
            finally
            {
                dtx.commit();
            }
        }
        else if (dmsg.getOperation() == DataMessage.RESUBSCRIBE_OPERATION)
        {
            DataServiceTransaction dtx = new DataServiceTransaction(this);

            try
            {
                this.registerClientIdMap(dmsg);

                DataDestination dest = (DataDestination)getDestination(dmsg);

                Object body = dmsg.getBody();

                if (body == null || body instanceof Map)
                {
                    // A null or Map body is a single item identity, fetched as a get. For any
                    // other body, a FINDITEM header runs a single find and otherwise a fill runs.
                    dmsg.setOperation(DataMessage.GET_OPERATION);

                    List resultList = new ArrayList(1);

                    Object getResult = super.serviceMessage(dmsg);

                    if (getResult != null)
                    {
                        resultList.add(getResult);

                        // handle sequence
                        result = dest.getSequenceManager().manageSequence(dmsg, resultList);

                        dmsg.setOperation(DataMessage.RESUBSCRIBE_OPERATION);
                    }
                    else
                    {
                        dmsg.setOperation(DataMessage.RESUBSCRIBE_OPERATION);

                        MessageException exc = new MessageException("Unable to get item with id: "+dmsg.getIdentity()
                                                                    +" for destination: "+dest.getId() +" as part of resubscribe");

                        throw exc;
                    }
                }
                else
                {
                	// Only the type is checked here; the converted array is not used.
                	getArrayValue(body); // rejects bodies that are neither a collection nor an array
                    Collection col;

                    if (dmsg.getHeader(FINDITEM_HEADER) != null)
                    {
                        dmsg.setOperation(DataMessage.FIND_ITEM_OPERATION);

                        col = new ArrayList(1);
                        Object findItemResult = super.serviceMessage(dmsg);

                        if (findItemResult != null)
                            col.add(findItemResult);
                    }
                    else
                    {
                        dmsg.setOperation(DataMessage.FILL_OPERATION);
                        col = (Collection)super.serviceMessage(dmsg);
                    }

                    // The resubscribe answer carries no items, because the body is cleared after
                    // sequence handling.
                    result = dest.getSequenceManager().manageSequence(dmsg, col);

                    dmsg.setOperation(DataMessage.RESUBSCRIBE_OPERATION);
                }

                ((AcknowledgeMessage)result).setBody(null);
            }
            finally
            {
                dtx.commit();
            }
        }
        else if (dmsg.getOperation() == DataMessage.CREATE_AND_SEQUENCE_OPERATION)
        {
            // The adapter and the push of the create need a transaction, as in a batch.
            DataServiceTransaction dtx = new DataServiceTransaction(this);
            try
            {
                boolean createFailed = false;

                dmsg.setOperation(DataMessage.CREATE_OPERATION);

                List syncMessageList = (List) super.serviceMessage(dmsg);

                for (int i = 0; i < syncMessageList.size() && !createFailed; i++)
                {
                    Object syncMessage = syncMessageList.get(i);

                    if (syncMessage instanceof ErrorMessage)
                    {
                        createFailed = true;
                        result = (ErrorMessage)syncMessage;
                    }
                }

                if (!createFailed)
                {
                    DataDestination dest = (DataDestination)getDestination(dmsg);
                    // The sequence result for the create is not used. The result returned is the one
                    // for the item handled as a get.
                    dest.getSequenceManager().manageSequence(dmsg, syncMessageList, dtx);

                    // push the create message back to all peer servers
                    if (dest.isClustered())
                    {
                        ArrayList peerMessages = new ArrayList();
                        peerMessages.add(dmsg);
                        this.sendPeerSyncAndPush(peerMessages);
                    }

                    // ok create success, so now move along to send the item
                    dmsg.setOperation(DataMessage.GET_OPERATION);
                    List itemList = new ArrayList();
                    // Unlike operation 10, the message body is passed as it is, without unwrapping.
                    itemList.add(dmsg.getBody());

                    // handle sequence
                    result = dest.getSequenceManager().manageSequence(dmsg, itemList);

                    dmsg.setOperation(DataMessage.CREATE_AND_SEQUENCE_OPERATION);
                }
            }
            finally
            {
                dtx.commit();
            }
        }
        else if (dmsg.getOperation() == DataMessage.DELETE_OPERATION)
        {
            // The adapter and the push of the delete need a transaction, as in a batch.
            DataServiceTransaction dtx = new DataServiceTransaction(this);
            try
            {
                List syncMessageList = (List) super.serviceMessage(dmsg);
                DataDestination dest = (DataDestination)getDestination(dmsg);
                result = dest.getSequenceManager().manageSequence(dmsg, syncMessageList, dtx);

                // forward the message to the peer servers
                if (dest.isClustered())
                {
                    ArrayList peerMessages = new ArrayList();
                    peerMessages.add(dmsg);
                    this.sendPeerSyncAndPush(peerMessages);
                }
            }
            finally
            {
                dtx.commit();
            }
        }
        else if (dmsg.getOperation() == DataMessage.COUNT_OPERATION)
        {
            DataServiceTransaction dtx = new DataServiceTransaction(this);

            try
            {
                dtx.setCurrentMessage(dmsg);
                result = new AcknowledgeMessage();
                result.setBody(super.serviceMessage(dmsg));
            }
            finally
            {
                dtx.setCurrentMessage(null);
                dtx.commit();
            }
        }
        else if (dmsg.getOperation() == DataMessage.RELEASE_COLLECTION_OPERATION)
        {
            DataDestination dest = (DataDestination)getDestination(dmsg);
            Integer sequenceId = (Integer)dmsg.getHeader("sequenceId");

            // Without a sequenceId header nothing is unsubscribed, but the call is still
            // acknowledged.
            if (sequenceId != null)
                dest.getSequenceManager().unsubscribeClientFromSequence(dmsg, sequenceId, dmsg.unwrapBody(), false);

            result = new AcknowledgeMessage();
        }
        else if (dmsg.getOperation() == DataMessage.RELEASE_ITEM_OPERATION)
        {
            DataDestination dest = (DataDestination)getDestination(dmsg);
            Integer sequenceId = (Integer)dmsg.getHeader("sequenceId");

            if (sequenceId != null)
                dest.getSequenceManager().unsubscribeClientFromSequence(dmsg, sequenceId, (Map)dmsg.getBody(), true);

            result = new AcknowledgeMessage();
        }
        else
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10504, new Object[]{Integer.valueOf(dmsg.getOperation())});
            throw dse;
        }

        // Always return an array from the service.
        if (((AcknowledgeMessage)result).getBody() != null && ((AcknowledgeMessage)result).getBody() instanceof List)
            ((AcknowledgeMessage)result).setBody(((List)((AcknowledgeMessage)result).getBody()).toArray());

        // Every branch leaves result as an AcknowledgeMessage or subclass, as the cast above
        // requires. A List body has just been turned into an array.
        return result;
    }

    /**
     * Nothing is associated unless both the header map and the message client id are present.
     */
    private void registerClientIdMap(DataMessage dmsg)
    {
        Map clientIdMap = (Map)dmsg.getHeader(DEST_CLIENT_IDS_HEADER);

        if (clientIdMap != null)
        {
            DataDestination dest = (DataDestination)getDestination(dmsg);
            Object clientId = dmsg.getClientId();

            if (clientId != null)
                dest.getSequenceManager().associateClientIdToClientIdMap(clientId, clientIdMap);
        }
    }

    /**
     * Passes the message straight to the adapter, bypassing the operation handling of this service.
     * @exclude
     */
    public Object sendMessageToAdapter(Message message)
    {
    	return super.serviceMessage(message, false);
    }

    /**
     * Handles writing batched messages under transaction context.
     * @exclude
     */
    private AcknowledgeMessage serviceTransactedMessage(DataMessage dmsg)
    {
        List messagesForAdapter;
        List currentMessagesForBatch = new ArrayList();

        // Operation 7 begins the transaction with the flag set to true, operation 5 with it false.
        // The incoming message id becomes the batch id.
        DataServiceTransaction dtx = DataServiceTransaction.begin(this, dmsg.getOperation() == DataMessage.TRANSACTED_OPERATION);
        dtx.setBatchId(dmsg.getMessageId());
        dtx.setMpii(MessagePerformanceUtils.getMPII(dmsg));

        try
        {
            Map commonHeaders = dmsg.getHeaders();

            Object body = dmsg.getBody();
            Object[] batchedMessages;

            // The body must be a List or an Object[]; any other type fails the cast. A List is
            // copied to an array, so the array handed to setIncomingMessages is not the message
            // body itself.
            if (body instanceof List)
                batchedMessages = ((List)body).toArray();
            else
                batchedMessages = (Object[])body;

            dtx.setIncomingMessages(batchedMessages);

            HashMap identityMap = new HashMap();

            // First pass: every created or updated item of the whole batch goes into identityMap
            // before anything reaches the adapter. A reference to an item that appears later in
            // the same batch can then be resolved from the map instead of from the backend.
            for (int i = 0; i < batchedMessages.length; i++)
            {
                DataMessage incomingMessage = (DataMessage)batchedMessages[i];
                this.fixIncomingDataMessage(dtx, incomingMessage, true, identityMap);
            }

            String lastDestName = null;
            boolean pendingCreate = false;

            // The loop runs one step past the last index so the final partial batch is flushed in
            // the same place. With 3 messages, batchIndex takes 0, 1 and 2 for the messages and 3
            // for the flush.
            for (int batchIndex = 0; batchIndex <= batchedMessages.length; batchIndex++)
            {
                // The outer loop iterates to i == length so it can complete processing for the last batch
                if (batchIndex == batchedMessages.length)
                {
                    // just send the remaining batch
                    if (currentMessagesForBatch.size() > 0)
                    {
                        // Adapter errors are thrown as a rollback MessageException only when a
                        // user transaction is active. Otherwise they stay inside the returned
                        // batch.
                        MessageBatch msgBatch = sendBatchToAdapter(currentMessagesForBatch, commonHeaders, dmsg.getClientId(), DataServiceTransaction.getCurrentUserTransaction() != null, dtx);
                        dtx.addProcessedBatch(msgBatch);
                        pendingCreate = false;
                    }
                }
                else
                {
                    DataMessage incomingMessage = (DataMessage)batchedMessages[batchIndex];

                    int op = incomingMessage.getOperation();
                    String msgDestName = incomingMessage.getDestination();

                    // The current batch goes to the adapter before this message when either of two
                    // things holds. The first is that the destination changed, since
                    // sendBatchToAdapter addresses the whole batch to its first message's
                    // destination. The second is that a create is pending and this message is an
                    // op 3, 4, 0 or 11 on a destination with self-associations. In that case the
                    // create reaches the adapter first and its identity can be resolved when this
                    // message refers to it. A destination change always triggers the flush,
                    // whether or not self-associations exist.
                    DataDestination dest = (DataDestination)getDestination(msgDestName);

                    // we are here to see if we need to call the adapter yet with the current batch because
                    if (currentMessagesForBatch.size() > 0 &&

                        // we reached a new destination or
                        (((lastDestName != null && !msgDestName.equals(lastDestName)) ||

                          // we reached a change to a destination that has self-associations after a create
                          (pendingCreate && (op == DataMessage.UPDATE_OPERATION || op == DataMessage.DELETE_OPERATION || op == DataMessage.CREATE_OPERATION || op == DataMessage.CREATE_AND_SEQUENCE_OPERATION)) && dest.hasSelfAssociations())))

                    {
                        // time to send the batched messages
                        MessageBatch msgBatch = sendBatchToAdapter(currentMessagesForBatch, commonHeaders, dmsg.getClientId(), DataServiceTransaction.getCurrentUserTransaction() != null, dtx);
                        dtx.addProcessedBatch(msgBatch);

                        currentMessagesForBatch = new ArrayList();
                        pendingCreate = false;
                    }

                    // this is a message part of the current batch - fix the identities and id references, tally any update collection changes
                    this.fixIncomingDataMessage(dtx, incomingMessage, false, null);

                    if (incomingMessage instanceof UpdateCollectionMessage)
                        dtx.addClientUpdateCollection((UpdateCollectionMessage)incomingMessage);
                    else if (op == DataMessage.CREATE_OPERATION || op == DataMessage.CREATE_AND_SEQUENCE_OPERATION)
                        pendingCreate = true;

                    currentMessagesForBatch.add(incomingMessage);
                    lastDestName = incomingMessage.getDestination();
                }
            }

        }
        catch (MessageException mex)
        {
            if (Log.isError())
            {
                if (mex.getExtendedData() != null && mex.getExtendedData().get(ROLL_BCK_BTCH) != null)
                	Log.getLogger(LOG_CATEGORY).error("Errors reported in handling transaction - rolling back transaction." );
                else
                	Log.getLogger(LOG_CATEGORY).error("Exception occurred processing transaction - rolling back transaction. " + ExceptionUtil.toString((mex.getRootCause() != null) ? mex.getRootCause() : mex) );
            }

            // rollback and add messages to the complete batch.
            dtx.setRollbackOnly();

            // A MessageException carrying a batch under ROLL_BCK_BTCH comes from
            // sendBatchToAdapter. Its batch, errors included, is recorded and the method returns
            // normally. Any other MessageException is rethrown after the transaction is marked
            // rollback-only.
            if (mex.getExtendedData() != null && mex.getExtendedData().containsKey(ROLL_BCK_BTCH))
            {
           		dtx.addProcessedBatch((MessageBatch)mex.getExtendedData().get(ROLL_BCK_BTCH));
            }
            else
            	throw mex;
        }
        catch (RuntimeException rtexc)
        {
            if (Log.isWarn())
            	Log.getLogger(LOG_CATEGORY).warn("Runtime exception occurred processing transaction: " + ExceptionUtil.toString(rtexc) );

            throw rtexc;
        }
        finally
        {
            // complete() returns all messages to push out to the client independent of any exceptions generated.
            messagesForAdapter = dtx.complete();
        }

        // complete() in the finally block always runs, including when an exception is rethrown.
        // Its result only reaches the client on normal return.
        AcknowledgeMessage ack = new AcknowledgeMessage();
        ack.setBody(messagesForAdapter.toArray());
        return ack;
    }

    /**
     * Wraps the items of create, delete and update messages and resolves their lazy association references.
     * On the first pass the items are only recorded in the identity map.
     */
    private void fixIncomingDataMessage(DataServiceTransaction dtx, DataMessage dmsg, boolean firstPass, Map identityMap)
    {
        PropertySpecifier ps;

        // Only create-like operations (0, 4, 11) and updates (3) carry items and references. Every
        // other operation passes through unchanged.
        switch (dmsg.getOperation())
        {
            case DataMessage.CREATE_OPERATION:
            case DataMessage.DELETE_OPERATION:
            case DataMessage.CREATE_AND_SEQUENCE_OPERATION:
            {
                DataDestination dest =(DataDestination)getDestination(dmsg);
                Object unwrappedBody = dmsg.unwrapBody();

                // Operation 4 wraps with the destination's default specifier, operations 0 and 11
                // with all properties.
                if (dmsg.getOperation() == DataMessage.DELETE_OPERATION)
                    ps = dest.getSequenceManager().includeDefaultSpecifier;
                else
                    ps = dest.getSequenceManager().includeAllSpecifier;

                // On the first pass the body is left unwrapped, and a null body is not recorded in
                // identityMap.
                if (!firstPass)
                {
                    // set item even if null
                    dmsg.setBody(dest.wrapItem(unwrappedBody, ps));
                }
                else if (unwrappedBody != null)
                {
                    identityMap.put(new SequenceManager.ProxyInfoKey(ItemIdentity.getIdentityFor(
                                                                unwrappedBody, dest), dest),
                                                                unwrappedBody);
                }

                this.setLazyProperties(dtx, dest,
                                       unwrappedBody,
                                       (Map)DataDestination.unwrapItem(dmsg.getHeader("referencedIds")),
                                       ps,
                                       firstPass,
                                       identityMap);

                // The client id map is registered on both passes.
                this.registerClientIdMap(dmsg);
                break;
            }

            case DataMessage.UPDATE_OPERATION:
            {
            	DataDestination dest =(DataDestination)getDestination(dmsg);
            	// An update body is [changes, previous item, new item].
            	Object[] messageBody = getUpdateBody(dmsg);

            	Object newItem = DataDestination.unwrapItem(messageBody[2]);

            	List changes = getUpdateChanges(dmsg);

            	// A null change list means all properties take part. Otherwise only the changed
            	// properties are wrapped and have their references resolved.
            	if (changes == null)
            		ps = dest.getSequenceManager().includeAllSpecifier;
            	else
            		ps = new PropertySpecifier(dest, changes, true);

            	// The previous item's references are resolved only on the second pass, and without
            	// identityMap.
            	if (!firstPass)
            	{
            		messageBody[1] = dest.wrapItem(messageBody[1], ps);
                    messageBody[2] = dest.wrapItem(newItem, ps);

                    this.setLazyProperties(dtx, dest,
                            DataDestination.unwrapItem(messageBody[1]),
                            (Map)DataDestination.unwrapItem(dmsg.getHeader("prevReferencedIds")),
                            ps,
                            firstPass,
                            null);
            	}
            	else
            	{
                    identityMap.put(new SequenceManager.ProxyInfoKey(ItemIdentity.getIdentityFor(
                                                                newItem, dest),dest),
                                                                newItem);
                }

            	this.setLazyProperties(dtx, dest,
            			newItem,
                        (Map)DataDestination.unwrapItem(dmsg.getHeader("newReferencedIds")),
                        ps,
                        firstPass,
                        identityMap);

            	// update messages have prevMessageId headers that supply this info.
                if (!firstPass)
                {
                    // The identity is replaced only on the second pass, once earlier batches have
                    // been processed and hold the assigned identities.
                    String messageId = (String)dmsg.getHeader("DSprevMessageId");

                    if (messageId != null)
                        this.replaceIdentity(dmsg, messageId, dtx.getProcessedBatches());
                }

            	break;
            }

            default:
                break;
        }
    }

    void replaceIdentity(DataMessage updateMessage, String prevMessageId, MessageBatches processedBatches)
    {
        DataMessage prevMessage = processedBatches.findMessageInBatch(prevMessageId);

        if (prevMessage != null)
        {
            Object inst;

            // A create supplies its body, and an earlier update supplies its new item. That
            // instance carries the identity the backend assigned.
            if (prevMessage.isCreate())
                inst = prevMessage.unwrapBody();
            else
                inst = getUpdateBody(prevMessage, 2);

            // The new identity for the item may have changed so we have to set it here
            DataDestination dest = (DataDestination)getDestination(updateMessage);
            SequenceManager seqMgr = dest.getSequenceManager();
            // The new identity is applied to the message and to both its previous and new items,
            // so later lookups by instance agree.
            ItemIdentity newId = seqMgr.getItemIdentityForInstance(inst);

            updateMessage.setIdentity(newId);

            // Set the new identity on the new and previous objects of the update
            inst = getUpdateBody(updateMessage, 2);
            seqMgr.setIdentityForInstance(inst, newId);

            inst = getUpdateBody(updateMessage, 1);
            seqMgr.setIdentityForInstance(inst, newId);
        }
        else
        {
            // When the earlier message isn't found, the update keeps the identity it arrived with.
            if (Log.isError())
            	Log.getLogger(LOG_CATEGORY).error("Unable to find message for DSprevMessageId header in batch: "+prevMessageId);
        }
    }

    /**
     * A null body gives an empty list. Every element must be an UpdateCollectionRange, or the cast
     * fails.
     */
    public static List<UpdateCollectionRange> getRangesFromMessage(UpdateCollectionMessage ucmsg)
    {
    	List<UpdateCollectionRange> rangeList = new ArrayList<UpdateCollectionRange>();

    	Object body = ucmsg.getBody();

        if (body instanceof List)
        	body = ((List)body).toArray();

        Object[] ranges = (Object[])body;

        if (ranges != null)
        {
            for (int i = 0; i < ranges.length; i++)
            {
                UpdateCollectionRange range = (UpdateCollectionRange)ranges[i];

                rangeList.add(range);
            }
        }

        return rangeList;
    }

    /**
     * Each String entry of a range's identities is the id of a message in a processed batch. It is
     * replaced in place by that item's identity, and the range objects are shared with the
     * message.
     */
    void fixIdsInUpdateCollection(UpdateCollectionMessage ucmsg, MessageBatches processedBatches)
    {
    	// rather than manipulate the UCRange object, just manipulate its identity array.
    	List<UpdateCollectionRange> ranges = getRangesFromMessage(ucmsg);

    	DataDestination dest = (DataDestination)getDestination(ucmsg);

        for (UpdateCollectionRange range : ranges)
		{
        	Object[] ids = range.identities;

        	for (int j = 0; j < ids.length; j++)
        	{
	            if (ids[j] instanceof String) // if value is a String, index is pointing to item in the batch.
	            {
	                DataMessage msg = processedBatches.findMessageInBatch((String)ids[j]);

	                if (msg != null)
	                {
	                    Object item = msg.unwrapBody();
	                    ids[j] = dest.getSequenceManager().getIdentityForInstance(item);
	                }
	                else
	                {
	                    // An unmatched String entry is logged and left as it is.
	                    if (Log.isError())
	                    	Log.getLogger(LOG_CATEGORY).error("Update collection message refers to items which were created in a previous batch: "+ucmsg);
	                }
	            }
        	}
		}
    }

    /**
     * Fetches the referenced ids from the message and stores the referenced items on the association properties of the item.
     * A String id refers to a message in the current batch; other ids are looked up in the identity map or fetched through the transaction.
     * The property specifier determines which properties are filled in.
     */
    protected void setLazyProperties(DataServiceTransaction dtx,
                                     DataDestination parentDest,
                                     Object item,
                                     Map referencedIds,
                                     PropertySpecifier ps,
                                     boolean firstPass,
                                     Map identityMap)
    {
    	// Associations are read from the destination resolved for this particular item, which can
    	// differ from the destination passed in.
    	parentDest = parentDest.getItemDestination(item);
        List lazyAssocs = parentDest.getAssociations();

        if (lazyAssocs == null)
            return;

        if (referencedIds == null)
            return;

        // loop over the associations of the item's destination
        for (int i = 0; i < lazyAssocs.size(); i++)
        {
            AssociationSetting assoc = (AssociationSetting)lazyAssocs.get(i);
            // An association whose property is excluded by the specifier is skipped entirely, even
            // if ids were sent for it.
            Object idval = referencedIds.get(assoc.getProperty());

            String prop = assoc.getProperty();

            if (!ps.includeProperty(prop))
            {
                continue;
            }

            DataDestination childDest = (DataDestination)getDestination(assoc.getDestination());

            // With no ids sent, a multi-valued property still gets an empty collection if it was
            // null. A single-valued property is left untouched.
            if (idval == null)
            {
                if (assoc.isMulti())
                	initCollectionProperty(parentDest, item, prop);
            }
            else
            {
                if (assoc.isMulti())
                {
                	// A List of ids is copied to an array. The writes to ids[j] below then change
                	// only the copy, and referencedIds gets the array back only when an entry is
                	// dropped. An Object[] is edited in place.
                	if (idval instanceof List)
                		idval = ((List)idval).toArray();

                	Object[] ids = (Object[])idval;

                    boolean setProperty = false;
                    Collection c = (Collection)getPropertyOnClientObject(item, prop);

                    // When the property is null, a collection is created and set at the end. When
                    // it exists, it is cleared and refilled in place, so any holder of that
                    // collection sees the new contents and it is not set again.
                    if (c == null)
                    {
                    	setProperty = true;

                        if (item instanceof Map)
                            c = new ArrayList();
                        else
                        {
                        	// The collection type follows the declared property type. List or
                        	// unknown gives ArrayList, while Set or Collection gives
                        	// LinkedHashSet, which keeps client order and drops duplicates. Any
                        	// other type is created through its no-argument constructor.
                        	PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(item);
                            Class cl = proxy.getType(item, prop);

                            // If we can't find the type, just use a list.
                        	if (cl == List.class || cl == null)
                        		cl = ArrayList.class;
                        	else if (cl == Set.class || cl == Collection.class)
                        		cl = LinkedHashSet.class;

                            try
                            {
                            	c = (Collection)cl.newInstance();
                            }
                            catch (Exception exc)
                            {
                                if (Log.isError())
                                	Log.getLogger(LOG_CATEGORY).error("Failed to create collection property: "+parentDest.getId()+":"+prop+" class: "+cl + StringUtils.NEWLINE + "stack="+ExceptionUtil.toString(exc));

                                // When the collection can't be created, this association is
                                // skipped and the property stays null.
                                continue;
                            }
                        }
                    }
                    else
                    {
                        // If it's not a new collection, clear it before adding the referenced items.
                    	c.clear();
                    }

                	for (int j = 0; j < ids.length; j++)
                	{
                        // A String id is the message id of an item created in the current batch.
                        if (ids[j] instanceof String)
                        {
                            DataMessage msg = dtx.findMessageInBatch((String)ids[j]);

                            // When no such message exists, the entry is dropped and the loop steps
                            // back to recheck the same index. For example, [a, "m1", b] with "m1"
                            // unknown becomes [a, b], and index 1 is checked again against b.
                            if (msg == null)
                            {
                            	// compact array
                            	ArrayList newList = new ArrayList(Arrays.asList(ids));
                            	newList.remove(j);
                            	ids = newList.toArray();
                            	j--; // we just removed an index, so backtrack.

                                 referencedIds.put(assoc.getProperty(), ids);
                            }
                            else
                            {
                                Object refObj = msg.unwrapBody();

                                // Identities are only assigned after the adapter has run, so the
                                // id is rewritten on the second pass only.
                                if (!firstPass)
                                {
                                    ids[j] = childDest.getSequenceManager().getIdentityForInstance(refObj);
                                }

                            	c.add(refObj);
                            }
                        }
                        else if (ids[j] == null)
                        {
                            // A null entry is logged and skipped; nothing is added for it.
                            if (Log.isDebug())
                                Log.getLogger(LOG_CATEGORY).debug("Found null id in referenced ids map for parent item: " + parentDest.getSequenceManager().getIdentityForInstance(item) + " at index: " + j + " for referencedIds: " + referencedIds);
                        }
                        else
                		{
                            Object childInst = null;

                            // identityMap is non-null only on the first pass and for the new item
                            // of an update. It lets items sent in the same batch win over a
                            // backend lookup.
                            if (identityMap != null)
                                childInst = identityMap.get(new SequenceManager.ProxyInfoKey(ItemIdentity.getIdentityFor(ids[j], childDest),childDest));

                            // Any non-String, non-null id must be a Map identity, or the cast
                            // fails. The item is cached only when both the parent and the child
                            // destination cache items for updates.
                            if (childInst == null)
                			     childInst = dtx.getItemInstance(childDest, (Map)ids[j], childDest.getSequenceManager().includeDefaultSpecifier, true, parentDest.getCacheItemsForUpdates() && childDest.getCacheItemsForUpdates());

                			if (childInst == null && Log.isDebug())
                			{
                				Log.getLogger(LOG_CATEGORY).debug("getItem method returns null for id: "+ids[j]+" on destination: "+childDest.getId()
                					+" to populate lazy reference on property: "
                					+parentDest.getId()+"."+prop+".  This item exists on the client and is expected to exist on the server.");
                			}

                			if (childInst != null)
                			    c.add(childInst);
                		}
                	}

                    if (setProperty)
                    	setPropertyOnClientObject(item, prop, c);

                }
                else
                {
                    Object refObj;

                    if (idval instanceof String)
                    {
                        DataMessage msg = dtx.findMessageInBatch((String)idval);

                        // An unknown message id clears the reference. On the second pass null is
                        // written back to referencedIds, and the property is then not set at all.
                        if (msg == null)
                        {
                            idval = null;
                            refObj = null;
                        }
                        else
                        {
                            refObj = msg.unwrapBody();
                            idval = childDest.getSequenceManager().getIdentityForInstance(refObj);
                        }

                        // Set new identity back onto referenced ids.
                        if (!firstPass)
                            referencedIds.put(assoc.getProperty(), idval);

                        if (idval == null)
                            continue;
                    }
                    else
                	{
                        // An identity id is looked up the same way as in the multi-valued case
                        // above.
                        refObj = null;

                        if (identityMap != null)
                            refObj = identityMap.get(new SequenceManager.ProxyInfoKey(ItemIdentity.getIdentityFor(idval, childDest),childDest));

                        if (refObj == null)
                            refObj = dtx.getItemInstance(childDest, (Map)idval, childDest.getSequenceManager().includeDefaultSpecifier, true, parentDest.getCacheItemsForUpdates() && childDest.getCacheItemsForUpdates());

                    	if (refObj == null && Log.isDebug())
                    	{
                    		Log.getLogger(LOG_CATEGORY).debug("getItem method returns null for id: "+idval+" on destination: "+childDest.getId()+" to populate lazy reference on property: "+parentDest.getId()+"."+prop+".  This item exists on the client and is expected to exist on the server.");
            			}
                	}

                    // Note that we always set the property even if null.
                    setPropertyOnClientObject(item, prop, refObj);
                }
            }
        }
    }


    /**
     * Makes sure the collection property of the item is set, creating an empty collection if it is null.
     */
    private void initCollectionProperty(DataDestination parentDest, Object item, String prop)
    {
    	Collection c = (Collection)getPropertyOnClientObject(item, prop);

        if (c == null)
        {
            if (item instanceof Map)
                c = new ArrayList();
            else
            {
            	PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(item);
                Class cl = proxy.getType(item, prop);

                // If we can't find the type, just use a list.
            	if (cl == List.class || cl == null)
            		cl = ArrayList.class;
            	else if (cl == Set.class || cl == Collection.class)
            		cl = LinkedHashSet.class;

                try
                {
                	c = (Collection)cl.newInstance();
                }
                catch (Exception exc)
                {
                    if (Log.isError())
                    	Log.getLogger(LOG_CATEGORY).error("Failed to init collection property: "+parentDest.getId()+":"+prop+" class: "+cl + StringUtils.NEWLINE + "stack="+ExceptionUtil.toString(exc));
                }
            }

            if (c != null)
            	setPropertyOnClientObject(item, prop, c);
        }
    }


    /**
     * The index selects 0 for the changes, 1 for the previous item or 2 for the new item.
     */
    public static Object getUpdateBody(DataMessage toUpdate, int which)
    {
    	return DataDestination.unwrapItem(getUpdateBody(toUpdate)[which]);
    }

    public static Object[] getUpdateBody(DataMessage toUpdate)
    {
    	Object body = toUpdate.getBody();
    	Object[] messageBody;

        // For a List body the returned array is a copy, so writes to it don't reach the message.
        // For an Object[] body it is the body itself.
        if (body instanceof List)
            messageBody = ((List)body).toArray();
        else
            messageBody = (Object[])body;

        return messageBody;
    }

	public static List getUpdateChanges(DataMessage update)
	{
		Object changes = getUpdateBody(update)[0];

		// Null means no change list was sent, and callers then include all properties.
		if (changes == null)
			return null;

		// An array is returned as a fixed-size list view.
		if (changes instanceof List)
		    return (List)changes;
		else
            return Arrays.asList((Object[])changes);
	}

    /**
     * Null gives null. Anything that is neither a Collection nor an Object[] throws
     * IllegalArgumentException.
     */
    Object[] getArrayValue(Object value)
    {
        if (value == null)
            return null;

        if (value instanceof Collection)
            return ((Collection)value).toArray();

        if (value instanceof Object[])
            return (Object[])value;

        throw new IllegalArgumentException("encountered unexpected value in message - looking for a collection or array and found: " + value);
    }

	/**
	 * Unlike getUpdateBody, this writes through for both List and array bodies.
	 */
	public static void setUpdateBody(DataMessage msg, int which, Object item)
	{
        if (msg.getBody() instanceof List)
            ((List)msg.getBody()).set(which, item);
        else
            ((Object[])msg.getBody())[which] = item;
	}

	/**
     * Looks up a message by id in the batches processed by the current data service transaction.
	 */
	public static DataMessage findCurrentCreateDataMessage(String messageId)
	{
        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();

        if (dtx == null)
        {
            // We are not in a tx, so there is no previous message to lookup.
            return null;
        }

        return dtx.getProcessedBatches().findMessageInBatch(messageId);
    }

	/**
	 * @exclude
	 */
	public static Object getPropertyOnClientObject(Object clientObj, String propertyName)
	{
        Object value;

        // The cause inside an InvocationTargetException is reported and rethrown if it is a
        // RuntimeException. Other throwables, including Errors, are logged and give null.
        try
        {
            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(clientObj);
            value = proxy.getValue(clientObj, propertyName);
        }
        catch (Throwable th)
        {
            if (th instanceof InvocationTargetException)
                th = (((InvocationTargetException)th).getCause());

            if (Log.isError())
            	Log.getLogger(LOG_CATEGORY).error("Can't get property on client object: " + clientObj + StringUtils.NEWLINE
            			 + " property=" + propertyName + StringUtils.NEWLINE + " exception=" + ExceptionUtil.toString(th));

            if (th instanceof RuntimeException)
            	throw ((RuntimeException) th);

            value = null;
        }

        return value;
    }

	/**
	 * @exclude
	 */
	public static void setPropertyOnClientObject(Object clientObj, String propertyName, Object value)
	{
        try
        {
            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(clientObj);
            proxy.setValue(clientObj, propertyName, value);
        }
        catch (Throwable th)
        {
            // Every failure is logged and swallowed; the caller is never told the property was not
            // set.
            if (th instanceof InvocationTargetException)
                th = (((InvocationTargetException)th).getCause());

            if (Log.isError())
            	Log.getLogger(LOG_CATEGORY).error("Can't set property on client object: " + clientObj + StringUtils.NEWLINE
            			 + " property=" + propertyName + StringUtils.NEWLINE + " exception=" + ExceptionUtil.toString(th));
        }
    }

	/**
	 * @exclude
	 */
	public static Collection getPropertiesOnClientObject(Object clientObj)
	{
        PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(clientObj);
        List props = proxy.getPropertyNames(clientObj);

        return props;
    }

    /**
     * Sends a message list to the adapter as a batch message, or sends the message itself if the list holds a single batch message.
     * The caller has to fix the identities and references of the messages beforehand.
     * @param transactional When true, errors reported by the adapter are thrown as a MessageException carrying the message batch
     * @return The message batch holding the messages sent to the adapter, the messages to push and the error messages
     */
	MessageBatch sendBatchToAdapter(List messages, Map headers, Object clientId, boolean transactional, DataServiceTransaction dtx)
	{
	    MessageBatch messageBatch = new MessageBatch();

        DataMessage batchForAdapter = null;
	    // The list must not be empty, because its first element supplies the destination.
	    DataMessage firstMessage = (DataMessage)messages.get(0);

	    // A single message that is already an op 5 batch is sent as it is, so a batch never gets
	    // nested inside another batch. Its headers and client id are still overwritten below.
	    if (messages.size() == 1 && firstMessage.getOperation() == DataMessage.BATCHED_OPERATION)
	    {
	        batchForAdapter = firstMessage;
	    }
	    else
	    {
	        // Every message in the list is assumed to share the first message's destination.
	        // serviceTransactedMessage keeps to this by flushing on every destination change.
	        batchForAdapter = new DataMessage();
	        batchForAdapter.setDestination(firstMessage.getDestination());
	        batchForAdapter.setOperation(DataMessage.BATCHED_OPERATION);
	        batchForAdapter.setBody(messages);
	    }

	    // common headers
	    batchForAdapter.setHeaders(headers);
	    batchForAdapter.setClientId(clientId);

        DataDestination batchForAdapterDest = (DataDestination)getDestination(batchForAdapter);

        // The copy is made before the adapter call, so it keeps the batch as the client sent it.
        // It is only needed when peers must replay the batch against their own backend.
        if (dtx.getSendMessagesToPeers() && batchForAdapterDest.isClustered() && !batchForAdapterDest.isBackendShared())
        {
            DataMessage deepCopyOriginalBatch = null;

            // The copy round-trips through Java serialization, so every object reachable from the
            // message must be Serializable. On any failure incomingOriginalBatchedMessage is left
            // null and processing goes on.
            try
            {
	            // keep a deep copy of the original batch message, made by serializing and deserializing it.
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            ObjectOutputStream out = new ObjectOutputStream(bos);
	            out.writeObject(batchForAdapter);
	            out.flush();out.close();

	            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
	            deepCopyOriginalBatch = (DataMessage)in.readObject();
            }
            catch (Exception e)
            {
            	// the copy stays null if it can't be made
            }

            messageBatch.incomingOriginalBatchedMessage = deepCopyOriginalBatch;
        }

	    List adapterResult = (List)super.serviceMessage(batchForAdapter, false);

	    List nonErrorMessages = new ArrayList();
        List errorMessages = new ArrayList();

	    if (adapterResult != null)
	    {
            // separate the error messages from the other messages.
            Iterator outIter = adapterResult.iterator();
            while (outIter.hasNext())
            {
                Message outMessage = (Message)outIter.next();

                if (outMessage instanceof ErrorMessage)
                {
                	errorMessages.add(outMessage);
                }
                else
                    nonErrorMessages.add(outMessage);
            }
	    }

        messageBatch.incomingBatchedMessage = batchForAdapter;
        messageBatch.messagesToPush = nonErrorMessages;
        messageBatch.errorMessages = errorMessages;
        messageBatch.sendMessagesToPeers = dtx.getSendMessagesToPeers();

		// Any error message marks the transaction as having errors, transactional or not.
		if (errorMessages.size() > 0)
		{
		    dtx.hasErrors = true;

			// The batch travels both as extended data and as the code ROLL_BCK_BTCH.
			// serviceTransactedMessage tests for the extended data key to tell this case apart
			// from other failures.
			if (transactional)
			{
	            // tx situation - throw exc and send the batch as data in the exception
		        MessageException mex = new MessageException("");
	            Map errorMap = new HashMap();
	            errorMap.put(ROLL_BCK_BTCH, messageBatch);
	            mex.setExtendedData(errorMap);
	            mex.setCode(ROLL_BCK_BTCH);
	            throw mex;
			}
		}

        // record the modified items and collect the destinations depending on them.
		Set<String> affectedDestinations = new HashSet<String>();

        // Operation 10 triggers a fill refresh below but is not recorded as a modified item.
        // Dependent destinations are collected in a set, so each one is refreshed once per batch
        // however many messages touched it.
        for (int i = 0; i < nonErrorMessages.size(); i++)
        {
            Message msg = (Message)nonErrorMessages.get(i);

            if (msg instanceof DataMessage)
            {
                DataMessage dmsg = (DataMessage)msg;
                DataDestination dest = (DataDestination)getDestination(dmsg);

                // Creates record the full item. Updates record only the properties listed in the
                // change list of the update body; when that list is null, getPropertySpecifier
                // receives null.
                if (dmsg.getOperation() == DataMessage.CREATE_OPERATION || dmsg.getOperation() == DataMessage.CREATE_AND_SEQUENCE_OPERATION)
                    dtx.addModifiedItem(dest, dmsg.getIdentity(), dmsg.unwrapBody(), null, dest.getAllPropertySpecifier());
                else if (dmsg.getOperation() == DataMessage.UPDATE_OPERATION)
                	dtx.addModifiedItem(dest, dmsg.getIdentity(), getUpdateBody(dmsg, 2), null, PropertySpecifier.getPropertySpecifier(dest,getUpdateChanges(dmsg), true));

            	// refresh the fills of the destinations depending on the changed items.
            	if (dmsg.getOperation() == DataMessage.CREATE_OPERATION || dmsg.getOperation() == DataMessage.CREATE_AND_SEQUENCE_OPERATION ||
        			dmsg.getOperation() == DataMessage.GET_OR_CREATE_OPERATION ||
        			dmsg.getOperation() == DataMessage.UPDATE_OPERATION || dmsg.getOperation() == DataMessage.DELETE_OPERATION)
            	{
                    affectedDestinations.addAll(dest.getDependentDestinations());
            	}
            }
        }

        for (String affectedName : affectedDestinations)
		{
        	DataDestination depDest = (DataDestination)getDestination(affectedName);
        	dtx.refreshFill(affectedName, null, depDest.getAllPropertySpecifier());
		}

        return messageBatch;
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // LOGGING
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    protected void setupServiceControl(MessageBroker broker)
    {
        controller = new DataServiceControl(this, broker.getControl());
        controller.register();
        setControl(controller);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// MESSAGE ID STUFF ///////////////////////////////////////////////////////////////////////////////////////
    String serverClientId = null;

    /**
     * The id is created once per service, for example "srv:" followed by a UUID.
     */
    String getServerClientId()
    {
        synchronized (messageIdSync)
        {
            if (serverClientId == null)
                serverClientId = "srv:" + UUIDUtils.createUUID();

            return serverClientId;
        }
    }

    int messageIdCounter = 0;
    Object messageIdSync = new Object();

    /**
     * The counter is shared under messageIdSync, so each call returns a distinct value until the
     * int wraps past Integer.MAX_VALUE.
     */
    int getMessageIdCounter()
    {
        synchronized (messageIdSync)
        {
            return messageIdCounter++;
        }
    }

    /**
     * Ids take the form "srv:<uuid>:0", "srv:<uuid>:1" and so on.
     */
    String getNewMessageId()
    {
        return getServerClientId() + ":" + getMessageIdCounter();
    }

    public String getSequenceInfo()
    {
        Map dests = this.getDestinations();

        StringBuilder sb = new StringBuilder(24);

        Iterator it = dests.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry ent = (Map.Entry)it.next();

            String destName = (String)ent.getKey();
            // Every destination of this service is assumed to be a DataDestination.
            DataDestination dest = (DataDestination)ent.getValue();
            SequenceManager seq = dest.getSequenceManager();


            sb.append("Destination: "+ destName+":\n");
            sb.append(seq.getSequenceInfo());
            sb.append("\n\n");
        }

        return sb.toString();
    }

    SMItemCacheCleaner getSmItemCacheCleaner()
    {
        return smItemCacheCleaner;
    }

    void computeNeedsReferenceIds()
    {
        synchronized (needsReferenceIdsLock)
        {
            Set<DataDestination> rootDestinationsNeedingRefIds = new LinkedHashSet<DataDestination>();
            Map<String, LinkedHashSet<DataDestination>> reverseAssociationsGraph = new HashMap<String, LinkedHashSet<DataDestination>>();

            // Find roots of the graph of destinations needing referenced ids
            for (Destination destination : getDestinations().values())
            {
                DataDestination dataDestination = (DataDestination)destination;
                // Every flag is reset first, so destinations no longer reachable from a root end
                // up false.
                dataDestination.needsReferencedIds = false;

                // Destinations with lazy associations are the roots the flag spreads from.
                if (dataDestination.getLazyAssociations() != null)
                    rootDestinationsNeedingRefIds.add(dataDestination);

                // The reverse graph maps an associated destination's name to the destinations that
                // point to it.
                for (AssociationSetting associationSetting : dataDestination.getAssociations())
                {
                    LinkedHashSet<DataDestination> associatedDestsReverseAssocs =
                            reverseAssociationsGraph.get(associationSetting.getDestination());

                    if (associatedDestsReverseAssocs == null)
                    {
                        associatedDestsReverseAssocs = new LinkedHashSet<DataDestination>();
                        reverseAssociationsGraph.put(associationSetting.getDestination(), associatedDestsReverseAssocs);
                    }

                    associatedDestsReverseAssocs.add(dataDestination);
                }
            }

            // Spreading starts only after the full reverse graph is built.
            for (DataDestination rootDestination : rootDestinationsNeedingRefIds)
            {
                rootDestination.spreadNeedsReferenceIdsFlag(reverseAssociationsGraph);
            }

            needsReferenceIdsComputed = true;
        }
    }

    boolean getNeedsReferenceIdsComputed()
    {
        synchronized (needsReferenceIdsLock)
        {
            return needsReferenceIdsComputed;
        }
    }

    void setNeedsReferenceIdsComputed(boolean value)
    {
        synchronized (needsReferenceIdsLock)
        {
            needsReferenceIdsComputed = value;
        }
    }

    /**
     * Returns the cache clean interval value.
     *
     * @return The service's cache clean interval value.
     * @exclude
     */
    public long getCacheCleanInterval()
    {
        return cacheCleanInterval;
    }

    /**
     * Sets the service's cache clean interval. A <tt>SMItemCacheCleaner</tt> will use it to remove stale entries from the
     * service's caches.
     *
     * @param cacheCleanInterval The cache clean interval to be used by the service.
     * @exclude
     */
    public void setCacheCleanInterval(long cacheCleanInterval)
    {
        this.cacheCleanInterval = cacheCleanInterval;
        // The new interval goes to the cache cleaner at once.
        this.smItemCacheCleaner.setCleanInterval(this.cacheCleanInterval);
    }
}
