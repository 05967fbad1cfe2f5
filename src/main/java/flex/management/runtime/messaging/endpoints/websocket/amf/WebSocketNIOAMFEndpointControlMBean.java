/*
 * Management interface for the WebSocket NIO AMF endpoint control; it adds nothing beyond the push
 * attributes it inherits.
 */
package flex.management.runtime.messaging.endpoints.websocket.amf;

import flex.management.runtime.messaging.endpoints.websocket.WebSocketNIOEndpointControlMBean;

public interface WebSocketNIOAMFEndpointControlMBean extends WebSocketNIOEndpointControlMBean {

}
