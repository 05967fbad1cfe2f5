/*
 * Concrete management control for a WebSocketNIOAMFEndpoint. It takes the push counting and
 * polling from its abstract parent and only supplies the type string.
 */
package flex.management.runtime.messaging.endpoints.websocket.amf;

import flex.management.BaseControl;
import flex.management.runtime.messaging.endpoints.websocket.WebSocketNIOEndpointControl;
import flex.messaging.endpoints.websocket.WebSocketNIOAMFEndpoint;

public class WebSocketNIOAMFEndpointControl extends WebSocketNIOEndpointControl implements WebSocketNIOAMFEndpointControlMBean {

    private static final String TYPE = "WebSocketNIOAMFEndpoint";

    public WebSocketNIOAMFEndpointControl(WebSocketNIOAMFEndpoint endpoint, BaseControl parent) {
        super(endpoint, parent);
    }

    @Override
    public String getType() {
        return TYPE;
    }

}
