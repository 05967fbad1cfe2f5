package flex.management.runtime.messaging.endpoints;

import java.io.IOException;
import java.util.Date;

/**
 * Push statistics of an RTMPEndpoint on top of ServerEndpointControlMBean. Every operation may
 * throw IOException.
 */
public interface RTMPEndpointControlMBean extends ServerEndpointControlMBean {

    /**
     * Returns the number of messages pushed to the clients of this endpoint since the last reset.
     *
     * @return The number of pushes.
     */
    Integer getPushCount() throws IOException;

    /**
     * Resets the number of pushes, and with it the push frequency.
     */
    void resetPushCount() throws IOException;

    /**
     * Returns the time of the last push, or null when none was made since the last reset.
     *
     * @return The time of the last push.
     */
    Date getLastPushTimestamp() throws IOException;

    /**
     * Returns the pushes per minute since the last reset.
     *
     * @return The push frequency.
     */
    Double getPushFrequency() throws IOException;
}
