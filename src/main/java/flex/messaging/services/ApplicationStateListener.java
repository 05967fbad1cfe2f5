package flex.messaging.services;

import flex.messaging.client.FlexClient;

import java.util.Map;

/**
 * Listeners that implement this interface can monitor client application changes to
 * configuration, state, and connectivity.
 */
public interface ApplicationStateListener
{
	public static enum DeviceConnectivity
	{
		CONNECTIVITY_3G("3g"), CONNECTIVITY_WIFI("wifi"), CONNECTIVITY_EDGE("edge"), CONNECTIVITY_OTHER("other");
		/**
		 * Case-insensitive match on the short form, e.g. "WiFi" gives CONNECTIVITY_WIFI.
		 */
		public static DeviceConnectivity getByShortForm(String shortForm)
		{
			for (DeviceConnectivity connectivity : values())
			{
				if (connectivity.shortForm.equalsIgnoreCase(shortForm))
					return connectivity;
			}
			// Reached for any unknown form, including null, since equalsIgnoreCase(null) is false.
			throw new IllegalArgumentException("Unable to resolve connectivity value from short form: ["+shortForm+"]");
		}
		/**
		 * Package-private; getShortForm is the public accessor.
		 */
		final String shortForm;
		private DeviceConnectivity(String shortForm)
		{
			this.shortForm = shortForm;
		}
		/**
		 * @return the shortForm
		 */
		public String getShortForm()
		{
			return shortForm;
		}
	}

	/**
	 * Constant names are matched against upper-cased state strings, so a new constant must be all
	 * upper case.
	 */
	public static enum ApplicationState
	{
		FOREGROUND, BACKGROUND
	}

	/**
	 * {@link FlexClient} attribute name for the
	 * {@link ApplicationState} value of this client instance.
	 */
	public static final String DS_APPLICATION_STATUS = "flex.messaging.application.status";

	/**
	 * {@link FlexClient} attribute name for the
	 * {@link Map} of configuration information defined for this device.
	 * <ul>
	 * <li>Map&lt;String, String&gt;</li>
	 * </ul>
	 */
	public static final String DS_APPLICATION_CONFIGURATION = "flex.messaging.application.configuration";

	/**
	 * {@link FlexClient} attribute name for the
	 * {@link DeviceConnectivity} value of this client instance.
	 */
	public static final String DS_DEVICE_CONNECTIVITY = "flex.messaging.device.connectivity";

	/**
	 * {@link FlexClient} attribute name for the
	 * {@link String} of connectivity information reported by the device.
	 */
	public static final String DS_DEVICE_REPORTED_CONNECTIVITY = "flex.messaging.device.reported.connectivity";

	/**
	 * Invoked whenever the application state value for this client is set or changed.
	 * @param fxClient
	 */
	public void stateChanged(FlexClient fxClient, ApplicationState state);

	/**
	 * Invoked whenever the application configuration for this client is set or changed.
	 * @param fxClient
	 */
	public void configurationChanged(FlexClient fxClient, Map<String, String> configuration);

	/**
	 * Invoked whenever the network connectivity value for this client is set or changed.
	 * @param fxClient
	 */
	public void connectivityChanged(FlexClient fxClient, DeviceConnectivity connectivity, String deviceReportedInformation);
}
