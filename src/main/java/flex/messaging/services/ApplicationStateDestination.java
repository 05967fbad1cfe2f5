package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.ApplicationStateMessage;
import flex.messaging.messages.Message;

import java.util.Map;

/**
 * <p>Services destination that responds to changes to the
 * application state.</p>
 */
public class ApplicationStateDestination extends Destination
{
	private static final long serialVersionUID = -7718131826098495084L;

	//--------------------------------------------------------------------------
	//
	// Public Constants
	//
	//--------------------------------------------------------------------------
	/**
	 * Identifier for the Destination.
	 */
	public static final String DEFAULT_ID = "_DSAppState";

	//--------------------------------------------------------------------------
	//
	// Constructor
	//
	//--------------------------------------------------------------------------

	/**
	 * Constructs an unmanaged message destination.
	 */
	public ApplicationStateDestination()
	{
		// Unmanaged by default.
		this(false);
	}

	/**
	 * Constructs an unmanaged message destination that will enable management if
	 * specified.
	 * @param enableManagement Indicates whether this destination should be managed.
	 */
	public ApplicationStateDestination(boolean enableManagement)
	{
		super(enableManagement);
	}

	/**
	 * Initializes the properties of the <code>ApplicationStateDestination</code> using
	 * the specified configuration properties.
	 *
	 * @param id The id of the <code>ApplicationStateDestination</code>.
	 * @param properties Properties used by the <code>ApplicationStateDestination</code> that are
	 * not first-class properties of the class.
	 */
	public void initialize(String id, ConfigMap properties)
	{
		super.initialize(id, properties);
		// Use a ServiceAdapter stub when no adapter is configured.
		if (getAdapter() == null)
		{
			// The stub answers every message with null; after initialize the destination always
			// has an adapter.
			ServiceAdapter stubAdapter = new ServiceAdapter(){
				public Object invoke(Message message)
				{
					return null;
				}
			};

			stubAdapter.setId("");
			setAdapter(stubAdapter);
		}
	}

	public ConfigMap describeDestination(boolean onlyReliable)
	{
		// No additional information.
		return null;
	}

	public Object serviceMessage(ApplicationStateMessage stateMessage)
	{
		// The client of the request currently being processed; all state below is stored on it.
		FlexClient client = FlexContext.getFlexClient();
		// Only works when owned by AdvancedMessagingSupport or a subclass, because the listener
		// list lives there.
		if(!AdvancedMessagingSupport.class.isAssignableFrom(getService().getClass()))
		{
			MessageException me = new MessageException();
			me.setMessage(13851);
			throw me;
		}

		final AdvancedMessagingSupport ams = (AdvancedMessagingSupport)getService();

		// Set/broadcast application state change.
		if(stateMessage.getApplicationState() != null)
		{
			// Matched by upper-casing the value, e.g. "background" becomes BACKGROUND. An unknown
			// value throws IllegalArgumentException before the attribute is set or any listener is
			// called.
			final ApplicationStateListener.ApplicationState updatedState = ApplicationStateListener.ApplicationState.valueOf(stateMessage.getApplicationState().toUpperCase());
			client.setAttribute(ApplicationStateListener.DS_APPLICATION_STATUS, updatedState);
			for(ApplicationStateListener listener : ams.getApplicationStateListeners())
			{
				listener.stateChanged(client, updatedState);
			}
		}

		// Set/broadcast application configuration change.
		if(stateMessage.getApplicationConfiguration() != null)
		{
			// State, configuration and connectivity are handled independently and in this order; a
			// message may carry any of them, and a failure in a later section leaves the earlier
			// ones applied.
			final Map<String, String> updatedConfiguration = stateMessage.getApplicationConfiguration();
			client.setAttribute(ApplicationStateListener.DS_APPLICATION_CONFIGURATION, updatedConfiguration);
			for(ApplicationStateListener listener : ams.getApplicationStateListeners())
			{
				listener.configurationChanged(client, updatedConfiguration);
			}
		}

		// Set/broadcast device connectivity change.
		if(stateMessage.getDeviceConnectivity() != null)
		{
			// Case-insensitive short form lookup; an unknown value throws before either attribute
			// is set.
			final ApplicationStateListener.DeviceConnectivity updatedConnectivity = ApplicationStateListener.DeviceConnectivity.getByShortForm(stateMessage.getDeviceConnectivity());
			client.setAttribute(ApplicationStateListener.DS_DEVICE_CONNECTIVITY, updatedConnectivity);
			final String deviceReportedConnectivity = stateMessage.getDeviceReportedConnectivityStatus();
			// Stored as sent, which may be null.
			client.setAttribute(ApplicationStateListener.DS_DEVICE_REPORTED_CONNECTIVITY, deviceReportedConnectivity);
			for(ApplicationStateListener listener : ams.getApplicationStateListeners())
			{
				listener.connectivityChanged(client, updatedConnectivity, deviceReportedConnectivity);
			}
		}

		// Always null; results reach the application only through attributes and listeners.
		return null;
	}
}
