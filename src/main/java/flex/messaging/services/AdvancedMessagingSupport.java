/*
 * Installs reliable-messaging, adaptive-frequency and application-state support into an
 * AsyncMessageBroker as one unmanaged service with a fixed id. initialize fills in client settings
 * the broker lacks and puts reliable-messaging filters at the head of both the async and sync
 * filter chains. It also creates three internal destinations, each bound to every endpoint.
 * serviceMessage then sends each incoming message to one of those destinations by its type. Two
 * concurrent maps hold reliable sequences, one keyed by endpoint id and one by client id; the
 * filters and destinations read and write them through the public methods, and stop clears both.
 */
package flex.messaging.services;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.client.AdvancedOutboundQueueProcessor;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.FlexClientSettings;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ApplicationStateMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;
import flex.messaging.services.messaging.AdvancedThrottleManager;
import flex.messaging.util.ClassUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Configures message queueing and flow control for arrival guarantees, and
 * also provides a few missing pieces of SWF/HTML context usage for devices
 * including status, configuration, and network connectivity.
 */
public class AdvancedMessagingSupport extends AbstractService
{
	//--------------------------------------------------------------------------
	//
	// Private Static Members
	//
	//--------------------------------------------------------------------------

	private static final Logger log = Log.getLogger("Service.General");

	//--------------------------------------------------------------------------
	//
	// Constructor
	//
	//--------------------------------------------------------------------------

	/**
	 * Creates a new service instance.
	 * This is equivalent to <code>AdvancedMessagingSupport(false)</code>.
	 * @see flex.messaging.services.AdvancedMessagingSupport#AdvancedMessagingSupport(boolean)
	 */
	public AdvancedMessagingSupport()
	{
		// Delegates with false, but the flag has no effect in either constructor.
		this(false);
	}

	/**
	 * Creates a new service instance. The service is always unmanaged.
	 * @param enableManagement Ignored.
	 */
	public AdvancedMessagingSupport(boolean enableManagement)
	{
		// Passes false whatever enableManagement is, which is why the service is always unmanaged
		// and setupDestination marks every internal destination unmanaged too.
		super(false);
		// Calls the superclass setter directly because this class overrides setId as a no-op. ID
		// is already assigned here, since instance field initializers run right after super(false)
		// returns.
		super.setId(ID);
	}

	//--------------------------------------------------------------------------
	//
	// Public Constants
	//
	//--------------------------------------------------------------------------

	public final String ID = "AdvancedMessagingSupport";
	/**
	 * Written into the client settings in initialize only when no outbound queue processor class
	 * is configured.
	 */
	public final String ADVANCED_OUTBOUND_QUEUE_CLASS_NAME = AdvancedOutboundQueueProcessor.class.getName();
	/**
	 * Passed to the broker as its throttle manager class on every initialize, whatever the
	 * configuration says.
	 */
	public final Class<AdvancedThrottleManager> ADVANCED_THROTTLE_MANAGER_CLASS = AdvancedThrottleManager.class;

	//--------------------------------------------------------------------------
	//
	// Private Members
	//
	//--------------------------------------------------------------------------

	private final ConcurrentHashMap<String, ReliableSequence> reliableSequenceByClientId = new ConcurrentHashMap<String, ReliableSequence>();
	/**
	 * Keyed by endpoint id through registerReliableSequence; unregisterReliableSequence removes by
	 * whatever key it is given, so it must receive that same endpoint id.
	 */
	private final ConcurrentHashMap<String, ReliableSequence> reliableSequences = new ConcurrentHashMap<String, ReliableSequence>();
	/**
	 * Set by initialize and read by setupDestination, so it is null until initialize runs.
	 */
	private AsyncMessageBroker broker;

	/**
	 * Receives only AcknowledgeMessages addressed to "_DSAF", routed by serviceMessage.
	 */
	private AdaptiveFrequencyDestination adaptiveFrequencyDestination;

	// Reliable messaging support
	private ReliableMessagingDestination reliableDestination;
	private ApplicationStateDestination applicationStateDestination;

	//--------------------------------------------------------------------------
	//
	// Public Properties
	//
	//--------------------------------------------------------------------------

	//----------------------------------
	// reliableSequence
	//----------------------------------

	public ReliableSequence getReliableSequence(String endpointId)
	{
		return reliableSequences.get(endpointId);
	}

	public void registerReliableSequence(String endpointId, ReliableSequence reliableSequence)
	{
		// put replaces any sequence already registered under the endpoint id, so the last
		// registration wins.
		reliableSequences.put(endpointId, reliableSequence);
	}

	public void unregisterReliableSequence(String destination)
	{
		reliableSequences.remove(destination);
	}

	//----------------------------------
	// reliableSequenceByClientId
	//----------------------------------

	public void associateClientIdWithReliableSequence(String clientId, ReliableSequence reliableSequence)
	{
		// Last writer wins per key. The push path in AsyncReliableMessagingFilter looks sequences
		// up by the recipient FlexClient id followed by the message's client id, so that combined
		// string is the key it expects.
		reliableSequenceByClientId.put(clientId, reliableSequence);
	}

	public void disassociateReliableSequenceForClientId(String clientId, ReliableSequence reliableSequence)
	{
		// The two-argument remove deletes the entry only while it still maps to this same
		// sequence, so a newer sequence associated with the client id in the meantime stays in
		// place.
		reliableSequenceByClientId.remove(clientId, reliableSequence);
	}

	public ReliableSequence getReliableSequenceForClientId(String clientId)
	{
		return reliableSequenceByClientId.get(clientId);
	}

	//--------------------------------------------------------------------------
	//
	// Public Methods
	//
	//--------------------------------------------------------------------------

	/**
	 * Setup required to initialize the endpoint and service.
	 */
	public void initialize(String id, ConfigMap properties)
	{
		super.initialize(id, properties);

		// Must run before any setupDestination call, because that method reads the broker's
		// endpoints; the cast throws ClassCastException if the broker is not an
		// AsyncMessageBroker.
		this.broker = (AsyncMessageBroker)getMessageBroker();

		FlexClientSettings flexClientSettings = broker.getFlexClientSettings();
		// Creates and stores default settings when the broker has none, so the processor default
		// below always has an object to write to.
		if (flexClientSettings == null)
		{
			flexClientSettings = new FlexClientSettings();
			broker.setFlexClientSettings(flexClientSettings);
		}

		// Use the advanced outbound queue processor unless one is configured.
		String processorClassName = flexClientSettings.getFlexClientOutboundQueueProcessorClassName();
		if (processorClassName == null)
			flexClientSettings.setFlexClientOutboundQueueProcessorClassName(ADVANCED_OUTBOUND_QUEUE_CLASS_NAME);

		// Rate processing modules
		broker.setThrottleManagerClass(ADVANCED_THROTTLE_MANAGER_CLASS);

		// ReliableMessagingDestination and acknowledgement filter
		reliableDestination = new ReliableMessagingDestination();
		// Each setupDestination call initializes its destination with the service's full
		// properties map under a fixed id.
		setupDestination(reliableDestination, "_DSRM", properties);

		AsyncReliableMessagingFilter asyncReliabilityFilter = new AsyncReliableMessagingFilter(this);
		// addFirst puts the filter ahead of any filters already in the chain, so reliable sequence
		// numbers and acks are handled before later processing; the sync chain gets its own filter
		// the same way.
		broker.getAsyncMessageFilterChain().addFirst(asyncReliabilityFilter);

		SyncReliableMessagingFilter syncReliabilityFilter = new SyncReliableMessagingFilter(this);
		broker.getSyncMessageFilterChain().addFirst(syncReliabilityFilter);

		// AdaptiveFrequencyDestination
		adaptiveFrequencyDestination = new AdaptiveFrequencyDestination();
		setupDestination(adaptiveFrequencyDestination, "_DSAF", properties);

		// ApplicationStateDestination
		applicationStateDestination = new ApplicationStateDestination();
		setupDestination(applicationStateDestination, ApplicationStateDestination.DEFAULT_ID, properties);

		// Set up the application state listeners
		List<String> listenerClasses = properties.getPropertyAsList(APPLICATION_LISTENER_CLASS, null);
		// A missing application-listener-class property yields null, which skips the loop and
		// leaves the listener list as it was.
		if(listenerClasses != null)
		{
			for (String listenerClass : listenerClasses)
			{
				Class<?> listenerType = ClassUtil.createClass(listenerClass, getMessageBroker().getClassLoader());
				Object listener = ClassUtil.createDefaultInstance(listenerType, null);

				// A class that does not implement ApplicationStateListener is logged and skipped
				// rather than stopping initialization; the instance is still created first.
				if (!(listener instanceof ApplicationStateListener))
				{
					String message = MessageFormat.format(
						"Error Listener class {0} does not implement flex.messaging.services.ApplicationStateListener", new Object[]{listenerClass});
					log.error(message);
					continue;
				}
				addApplicationStateListener((ApplicationStateListener)listener);
			}
		}
	}

	/**
	 * Overridden as a no-op so the fixed id set in the constructor cannot be replaced through this
	 * method.
	 */
	@Override
	public void setId(String id)
	{
		// No op -- we hard code our id.
	}

	public ConfigMap describeService(Endpoint endpoint)
	{
		// No additional information.
		return null;
	}

	// Routes the message to the matching internal destination.
	public Object serviceMessage(Message message)
	{
		// Checked first, so a ReliabilityMessage always goes to the reliable destination even if
		// it also matches a later test.
		if (message instanceof ReliabilityMessage)
		{
			return reliableDestination.serviceMessage((ReliabilityMessage)message);
		}
		else if (message instanceof AcknowledgeMessage)
		{
			AcknowledgeMessage ackMessage = (AcknowledgeMessage)message;
			// An AcknowledgeMessage for any other destination is not returned here and falls
			// through to the ApplicationStateMessage check below.
			if ("_DSAF".equals(ackMessage.getDestination()))
			{
				return adaptiveFrequencyDestination.serviceMessage(ackMessage);
			}
		}
		if (message instanceof ApplicationStateMessage)
		{
			return applicationStateDestination.serviceMessage((ApplicationStateMessage)message);
		}
		// A message that matches none of the checks gets null back rather than an error.
		return null; // Unknown message.
	}

	public void stop()
	{
		super.stop();
		// Both sequence maps are cleared after the superclass stops, dropping every endpoint and
		// client association.
		reliableSequences.clear();
		reliableSequenceByClientId.clear();
	}

	//--------------------------------------------------------------------------
	//
	// Protected Methods
	//
	//--------------------------------------------------------------------------

	protected void setupServiceControl(MessageBroker broker)
	{
		// No management for this service.
	}

	protected void setupDestination(Destination destination, String id, ConfigMap properties)
	{
		destination.setId(id);
		// Always false here, since the constructors pass false to super.
		destination.setManaged(isManaged());
		destination.setService(this);
		destination.initialize(id, properties);
 
		// The channels are the endpoint ids the broker knows at this moment; endpoints added later
		// are not included.
		Set<String> idSet = broker.getEndpoints().keySet();
		destination.setChannels(new ArrayList<String>(idSet));
	}

	/**
	 * The list of available listeners
	 */
	protected final CopyOnWriteArrayList<ApplicationStateListener> applicationStateListeners = new CopyOnWriteArrayList<ApplicationStateListener>();

	/**
	 * Adds the specified ApplicationStateListener implementation.
	 * Listeners must implement
	 * <code>flex.messaging.services.ApplicationStateListener</code>.
	 *
	 * @param listener The ApplicationStateListener implementation.
	 */
	public void addApplicationStateListener(ApplicationStateListener listener)
	{
		// Null is ignored, and addIfAbsent compares with equals, so an equal listener is
		// registered only once.
		if (listener != null)
			this.applicationStateListeners.addIfAbsent(listener);
	}


	/**
	 * Removes the specified ApplicationStateListener implementation.
	 * @param listener The ApplicationStateListener implementation.
	 */
	public void removeApplicationStateListener(ApplicationStateListener listener)
	{
		if (listener != null)
			this.applicationStateListeners.remove(listener);
	}

	/**
	 * Obtain the list of application state listeners
	 *
	 * @return the list of application state listeners
	 */
	public List<ApplicationStateListener> getApplicationStateListeners()
	{
		// Returns the live copy-on-write list, not a copy, so callers can change it directly;
		// loops over it, as in ApplicationStateDestination, see a snapshot unaffected by
		// concurrent changes.
		return applicationStateListeners;
	}

	/**
	 * Configuration property listing the application state listener classes.
	 */
	public static final String APPLICATION_LISTENER_CLASS = "application-listener-class";
}
