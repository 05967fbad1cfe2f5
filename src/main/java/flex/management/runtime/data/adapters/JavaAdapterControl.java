package flex.management.runtime.data.adapters;

import flex.data.adapters.JavaAdapter;
import flex.management.BaseControl;
import flex.management.runtime.messaging.services.ServiceAdapterControl;

/**
 * Management control for a Java data adapter. Only the reported type differs from
 * ServiceAdapterControl.
 */
public class JavaAdapterControl extends ServiceAdapterControl implements JavaAdapterControlMBean {

    private static final String TYPE = "JavaAdapter";

    /**
     * Creates the control of an adapter; it is registered by the adapter.
     *
     * @param serviceAdapter The adapter to manage.
     * @param parent The control of the adapter's parent.
     */
    public JavaAdapterControl(JavaAdapter serviceAdapter, BaseControl parent) {
        super(serviceAdapter, parent);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

}
