package flex.management.runtime.data;

import flex.data.DataDestination;
import flex.management.BaseControl;
import flex.management.runtime.messaging.MessageDestinationControl;

/**
 * Management control for a data destination. It reports the type DataDestination; every other
 * attribute comes from MessageDestinationControl.
 */
public class DataDestinationControl extends MessageDestinationControl implements DataDestinationControlMBean {

    private static final String TYPE = "DataDestination";

    /**
     * Creates the control of a destination; it is registered by the destination.
     *
     * @param destination The destination to manage.
     * @param parent The control of the destination's parent.
     */
    public DataDestinationControl(DataDestination destination, BaseControl parent) {
        super(destination, parent);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

}
