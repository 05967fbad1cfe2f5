/*
 * Management control that wraps a ManagedRemotingService. It hands the service to the message
 * service control and reports its own type string.
 */
package flex.management.runtime.data;

import flex.data.ManagedRemotingService;
import flex.management.BaseControl;
import flex.management.runtime.messaging.services.MessageServiceControl;

public class ManagedRemotingServiceControl extends MessageServiceControl implements ManagedRemotingServiceControlMBean {

	/**
	 * The same type string is reported for every instance.
	 */
	public static final String TYPE = "ManagedRemotingService";
	
	public ManagedRemotingServiceControl(ManagedRemotingService service, BaseControl parent) {
		super(service, parent);
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

}
