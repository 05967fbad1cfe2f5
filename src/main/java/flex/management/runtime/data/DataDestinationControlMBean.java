/*
 * Management interface of DataDestinationControl; it adds nothing to
 * MessageDestinationControlMBean.
 */
package flex.management.runtime.data;

import flex.management.runtime.messaging.MessageDestinationControlMBean;

public interface DataDestinationControlMBean extends MessageDestinationControlMBean {

}
