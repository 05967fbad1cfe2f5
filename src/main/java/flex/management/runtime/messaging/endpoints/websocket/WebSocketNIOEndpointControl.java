/*
 * Keeps push statistics for a WebSocket NIO AMF endpoint control. Callers report each push through
 * incrementPushCount, which raises the counter and stamps the time. The getters expose the count,
 * the last push time and the push rate since construction or the last reset. Updates and the rate
 * calculation are synchronized on the control. After registration, the three push attributes are
 * registered for polling.
 */
package flex.management.runtime.messaging.endpoints.websocket;

import flex.management.BaseControl;
import flex.management.runtime.messaging.endpoints.ServerEndpointControl;
import flex.messaging.endpoints.websocket.WebSocketNIOAMFEndpoint;

import java.util.Date;

public abstract class WebSocketNIOEndpointControl extends ServerEndpointControl implements WebSocketNIOEndpointControlMBean {

    /**
     * The time the counting of pushes started.
     */
    private long pushStart = System.currentTimeMillis();

    /**
     * Pushes since the last reset.
     */
    private int pushCount;

    /**
     * The timestamp when the last push occurred.
     */
    private Date lastPushTimeStamp;

    public WebSocketNIOEndpointControl(WebSocketNIOAMFEndpoint endpoint, BaseControl parent) {
        super(endpoint, parent);
    }

    /** {@inheritDoc} */
    @Override
    public Integer getPushCount() {
        return pushCount;
    }

    @Override
    public synchronized void resetPushCount() {
        // Restarting the start time together with the count begins a new rate window, so earlier
        // pushes no longer affect the frequency.
        pushStart = System.currentTimeMillis();
        pushCount = 0;
        lastPushTimeStamp = null;
    }

    /**
     * Counts a push and records its time.
     */
    public synchronized void incrementPushCount() {
        pushCount++;
        lastPushTimeStamp = new Date();
    }

    /** {@inheritDoc} */
    @Override
    public Date getLastPushTimestamp() {
        return lastPushTimeStamp;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized Double getPushFrequency() {
        // Returns 0 before any push is counted, with no division.
        if (pushCount == 0) {
            return 0.0d;
        }

        // For example, 30 pushes with a runtime of 2 gives 15.0.
        double runtime = differenceInMinutes(pushStart, System.currentTimeMillis());
        return pushCount / runtime;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRegistrationComplete() {
        // The parent's attributes are registered first; the push attributes are then added under
        // the same object name.
        super.onRegistrationComplete();
        String name = getObjectName().getCanonicalName();

        String[] generalPollables = {"LastPushTimestamp", "PushCount", "PushFrequency"};
        // The value 101 is passed unchanged to the registrar. The names match the getters without
        // their get prefix.
        getRegistrar().registerObjects(101, name, generalPollables);
    }
}
