/*
 * Management interface of JavaAdapterControl; it adds nothing to ServiceAdapterControlMBean.
 */
package flex.management.runtime.data.adapters;

import flex.management.runtime.messaging.services.ServiceAdapterControlMBean;

public interface JavaAdapterControlMBean extends ServiceAdapterControlMBean {

}
