package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.NIOAMFEndpoint;

/**
 * Management control for a NIOAMFEndpoint. It reports the type NIOAMFEndpoint; the message and byte
 * counts come from EndpointControl.
 */
public class NIOAMFEndpointControl extends ServerEndpointControl implements NIOAMFEndpointControlMBean {

    private static final String TYPE = "NIOAMFEndpoint";

    /**
     * Creates the control of an endpoint; it is registered by the endpoint.
     *
     * @param endpoint The endpoint to manage.
     * @param parent The control of the endpoint's parent.
     */
    public NIOAMFEndpointControl(NIOAMFEndpoint endpoint, BaseControl parent) {
        super(endpoint, parent);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

}
