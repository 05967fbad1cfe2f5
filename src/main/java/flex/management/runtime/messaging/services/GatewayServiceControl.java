/*
 * Management control for a GatewayService. It reports the type string and the service's connection
 * count.
 */
package flex.management.runtime.messaging.services;

import flex.management.BaseControl;
import flex.messaging.services.GatewayService;

public class GatewayServiceControl extends ServiceControl implements GatewayServiceControlMBean {

	private static final String TYPE = "GatewayService";

    public GatewayServiceControl(GatewayService service, BaseControl parent) {
    	super(service, parent);
    }

    @Override
    public int getNumberOfConnections() {
        // The cast relies on the constructor accepting only a GatewayService. The count is read
        // from the service on each call.
        return ((GatewayService)service).getNumberOfConnections();
    }

    @Override
    public String getType() {
    	return TYPE;
    }
}
