package flex.management.runtime.data;

import flex.data.DataService;
import flex.management.BaseControl;
import flex.management.runtime.messaging.services.MessageServiceControl;

/**
 * Management control for a data service. It reports the type DataService and otherwise behaves
 * as MessageServiceControl.
 */
public class DataServiceControl extends MessageServiceControl implements DataServiceControlMBean {

    private static final String TYPE = "DataService";

    /**
     * Creates the control of a service; it is registered by the service.
     *
     * @param service The service to manage.
     * @param parent The control of the service's parent.
     */
    public DataServiceControl(DataService service, BaseControl parent) {
        super(service, parent);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

}
