package flex.messaging.push;

/**
 * Subscription information for a device.
 * 
 */
public class PushSubscriptionInformation
{
    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------
    /**
     * Whether the subscription is current.
     */
	protected boolean current = true;
	
    /**
     * The Apn or GCM assigned DeviceToken for a specific application.
     */
	protected String deviceToken;
	
    /**
     * The user for whom the device is registered.
     */
	protected String principalName;
	
	//--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------
    
    public PushSubscriptionInformation()
    {
    
    }
    
    //--------------------------------------------------------------------------
    //
    // Public Methods - Properties
    //
    //--------------------------------------------------------------------------
    
    public boolean isCurrent()
    {
		// New instances start as current. It stays true until setCurrent(false) is called.
		return current;
	}

	public void setCurrent(boolean current)
	{
		this.current = current;
	}

	public String getDeviceToken()
	{
		return deviceToken;
	}

	/**
	 * The token is stored as given, with no check for null or empty values.
	 */
	public void setDeviceToken(String deviceToken)
	{
		this.deviceToken = deviceToken;
	}

	public String getPrincipalName() {
		return principalName;
	}

	/**
	 * The principal may be left null. It is the value lookupByPrincipal searches on.
	 */
	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}
}
