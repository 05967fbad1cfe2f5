package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.StreamingNIOHTTPEndpoint;

/**
 * Management control for a StreamingNIOHTTPEndpoint. Besides the message and byte counts of EndpointControl
 * it counts the messages the endpoint pushes to its clients (kept by ServerEndpointControl).
 */
public class StreamingNIOHTTPEndpointControl extends ServerEndpointControl implements StreamingNIOHTTPEndpointControlMBean {

    private static final String TYPE = "StreamingNIOHTTPEndpoint";

    /**
     * Creates the control of an endpoint; it is registered by the endpoint.
     *
     * @param endpoint The endpoint to manage.
     * @param parent The control of the endpoint's parent.
     */
    public StreamingNIOHTTPEndpointControl(StreamingNIOHTTPEndpoint endpoint, BaseControl parent) {
        super(endpoint, parent, true);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

}
