package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.NIOHTTPEndpoint;

/**
 * Management control for a NIOHTTPEndpoint. It reports the type NIOHTTPEndpoint; the message and byte
 * counts come from EndpointControl.
 */
public class NIOHTTPEndpointControl extends ServerEndpointControl implements NIOHTTPEndpointControlMBean {

    private static final String TYPE = "NIOHTTPEndpoint";

    /**
     * Creates the control of an endpoint; it is registered by the endpoint.
     *
     * @param endpoint The endpoint to manage.
     * @param parent The control of the endpoint's parent.
     */
    public NIOHTTPEndpointControl(NIOHTTPEndpoint endpoint, BaseControl parent) {
        super(endpoint, parent);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

}
