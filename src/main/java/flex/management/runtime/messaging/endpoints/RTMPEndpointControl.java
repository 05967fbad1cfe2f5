package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.RTMPEndpoint;

/**
 * Management control for an RTMPEndpoint. Besides the message and byte counts of EndpointControl
 * it counts the messages the endpoint pushes to its clients (kept by ServerEndpointControl).
 */
public class RTMPEndpointControl extends ServerEndpointControl implements RTMPEndpointControlMBean {

    private static final String TYPE = "RTMPEndpoint";

    /**
     * Creates the control of an endpoint; it is registered by the endpoint.
     *
     * @param endpoint The endpoint to manage.
     * @param parent The control of the endpoint's parent.
     */
    public RTMPEndpointControl(RTMPEndpoint endpoint, BaseControl parent) {
        super(endpoint, parent, true);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

}
