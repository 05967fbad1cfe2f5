package flex.management.runtime.messaging.endpoints;

/**
 * Adds no attributes; all of them come from ServerEndpointControlMBean.
 */
public interface NIOAMFEndpointControlMBean extends ServerEndpointControlMBean {

}
