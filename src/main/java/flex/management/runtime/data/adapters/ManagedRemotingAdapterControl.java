/*
 * Management control for a ManagedRemotingAdapter. It passes the adapter and its parent control to
 * the service adapter control and overrides only the reported type.
 */
package flex.management.runtime.data.adapters;

import flex.data.adapters.ManagedRemotingAdapter;
import flex.management.BaseControl;
import flex.management.runtime.messaging.services.ServiceAdapterControl;

public class ManagedRemotingAdapterControl extends ServiceAdapterControl implements ManagedRemotingAdapterControlMBean {

    /**
     * Every instance reports this type string, whatever adapter it wraps.
     */
    private static final String TYPE = "ManagedRemotingAdapter";

    public ManagedRemotingAdapterControl(ManagedRemotingAdapter serviceAdapter, BaseControl parent) {
        super(serviceAdapter, parent);
    }

    @Override
    public String getType() {
        return TYPE;
    }

}
