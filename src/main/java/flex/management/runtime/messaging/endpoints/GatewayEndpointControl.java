package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.GatewayEndpoint;

/**
 * Management control for a GatewayEndpoint. It reports the type GatewayEndpoint; the message and byte
 * counts come from EndpointControl.
 */
public class GatewayEndpointControl extends ServerEndpointControl implements GatewayEndpointControlMBean {

    private static final String TYPE = "GatewayEndpoint";

    /**
     * Creates the control of an endpoint; it is registered by the endpoint.
     *
     * @param endpoint The endpoint to manage.
     * @param parent The control of the endpoint's parent.
     */
    public GatewayEndpointControl(GatewayEndpoint endpoint, BaseControl parent) {
        super(endpoint, parent);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

}
