/*
 * Management control for a ManagedRemotingDestination. It passes the destination and its parent
 * control to the message destination control and changes only the reported type.
 */
package flex.management.runtime.data;

import flex.data.ManagedRemotingDestination;
import flex.management.BaseControl;
import flex.management.runtime.messaging.MessageDestinationControl;

public class ManagedRemotingDestinationControl extends MessageDestinationControl
        implements ManagedRemotingDestinationControlMBean {

    /**
     * Every instance reports this type string, whatever destination it wraps.
     */
    private static final String TYPE = "ManagedRemotingDestination";

    public ManagedRemotingDestinationControl(ManagedRemotingDestination destination, BaseControl parent) {
        super(destination, parent);
    }
    
    @Override
    public String getType() {
        return TYPE;
    }

}
