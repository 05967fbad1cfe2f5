/*
 * Management interface of DataServiceControl; it adds nothing to MessageServiceControlMBean.
 */
package flex.management.runtime.data;

import flex.management.runtime.messaging.services.MessageServiceControlMBean;

public interface DataServiceControlMBean extends MessageServiceControlMBean {

}
