package flex.management.runtime.messaging.endpoints;

/**
 * Adds no attributes; all of them come from EndpointControlMBean.
 */
public interface ServerEndpointControlMBean extends EndpointControlMBean {

}
