package flex.management.runtime.messaging.services;

/**
 * Adds the gateway's connection count to the base service attributes.
 */
public interface GatewayServiceControlMBean extends ServiceControlMBean {

    /**
     * @return An <code>int</code> representing the number of connections
     * reported by the Gateway service.
     */
    public int getNumberOfConnections();
}
