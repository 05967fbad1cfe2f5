package flex.management.runtime.messaging.endpoints.websocket;

import flex.management.runtime.messaging.endpoints.ServerEndpointControlMBean;

import java.io.IOException;
import java.util.Date;

/**
 * Push statistics that WebSocketNIOEndpointControl registers for polling as LastPushTimestamp,
 * PushCount and PushFrequency. Every operation may throw IOException.
 */
public interface WebSocketNIOEndpointControlMBean extends ServerEndpointControlMBean {

    /**
     * Returns the number of times a push was sent to any client for any
     * channel this endpoint services.
     *
     * @return The number of times a push was sent to any client for any
     *         channel this endpoint services.
     */
    Integer getPushCount() throws IOException;

    /**
     * Resets the number of pushes, effectively resetting the push frequency.
     */
    void resetPushCount() throws IOException;

    /**
     * Returns the time a push of a message across this channel last occurred.
     *
     * @return The time a push of a message across this channel last occurred.
     */
    Date getLastPushTimestamp() throws IOException;

    /**
     * Returns the push frequency since the last reset.
     *
     * @return The push frequency since the last reset.
     */
    Double getPushFrequency() throws IOException;

}
