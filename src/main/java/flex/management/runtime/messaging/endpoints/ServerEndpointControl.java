package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.BaseSocketServerEndpoint;

/**
 * Base control for the endpoints served by this project's socket servers. It is an
 * EndpointControl, so BaseSocketServerEndpoint counts each message it services on it and the
 * byte counts are kept there; getType() is left to the concrete subclass.
 */
public abstract class ServerEndpointControl extends EndpointControl implements ServerEndpointControlMBean {

    /**
     * Creates the control of an endpoint; it is registered by the endpoint.
     *
     * @param endpoint The endpoint to manage.
     * @param parent The control of the endpoint's parent.
     */
    public ServerEndpointControl(BaseSocketServerEndpoint endpoint, BaseControl parent) {
        super(endpoint, parent);
    }

}
