package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ThrottleSettings;

/**
 * Destination for the gateway, holding its configuration and outbound throttle policy.
 *
 */
public class GatewayDestination extends Destination
{
	public static final String AdobePatentID_P932 = "AdobePatentID=\"P932\"";
	
	//--------------------------------------------------------------------------
	//
	// Constructor
	//
	//--------------------------------------------------------------------------
	
	/**
	 * Constructs a <code>GatewayDestination</code> instance that is not managed.
	 */
	public GatewayDestination()
	{
		// Unmanaged by default.
		this(false);
	}

	/**
	 * Constructs a <code>GatewayDestination</code> instance that is managed, if
	 * <code>enableManagement</code> is <code>true</code>.
	 * @param enableManagement Indicates whether the instance is managed.
	 */
	public GatewayDestination(boolean enableManagement)
	{
		super(enableManagement);
	}
	
	//--------------------------------------------------------------------------
	//
	// Other Variables
	//
	//--------------------------------------------------------------------------

	private static final long serialVersionUID = -4597970814764238080L;

	//--------------------------------------------------------------------------
	//
	// Public Properties
	//
	//--------------------------------------------------------------------------
	
	//----------------------------------
	// configuration
	//----------------------------------
	
	private ConfigMap configuration;
	
	/**
	 * Returns the configuration information of this destination.
	 *
	 * @return The configuration information of this destination.
	 */
	public ConfigMap getConfiguration()
	{
		// Null until setConfiguration is called.
		return configuration;
	}

	/**
	 * Sets the configuration information of this destination.
	 *
	 * @param  value The configuration information of this destination.
	 */
	public void setConfiguration(ConfigMap value)
	{
		// Stored by reference; later changes to the map are visible through this destination.
		this.configuration = value;
	}
		
	//----------------------------------
	// outboundPolicy
	//----------------------------------
	
	private ThrottleSettings.Policy outboundPolicy;
	
	/**
	 * Returns the throttle policy for outbound messages (to the client).
	 *
	 * @return The throttle policy for outbound messages (to the client).
	 */
	public ThrottleSettings.Policy getOutboundPolicy()
	{
		// Null until setOutboundPolicy is called.
		return outboundPolicy;
	}

	/**
	 * Sets the throttle policy for outbound messages (to the client).
	 *
	 * @param    value <code>Policy</code> to throttle outbound messages.
	 */
	public void setOutboundPolicy(ThrottleSettings.Policy value)
	{
		this.outboundPolicy = value;
	}

	//--------------------------------------------------------------------------
	//
	// Public Methods
	//
	//--------------------------------------------------------------------------
	
	/**
	 * Returns the configuration of this <code>GatewayDestination</code>.
	 *
	 * @return The <code>ConfigMap</code> configuration of this destination.
	 */
	public ConfigMap describeDestination(boolean onlyReliable)
	{
		// Returns the full configuration regardless of onlyReliable, or null if none was set.
		return configuration;
	}
	
	/**
	 * Marks the destination as started.
	 */
	public void start()
	{
		// Only flips the started flag; nothing else is started here.
		this.setStarted(true);
	}

	/**
	 * Marks the destination as stopped.
	 */
	public void stop()
	{
		// Only clears the started flag; nothing else is stopped here.
		this.setStarted(false);
	}
}
