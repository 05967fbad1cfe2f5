package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.BaseSocketServerEndpoint;

import java.util.Date;

/**
 * Base control for the endpoints served by this project's socket servers. It is an
 * EndpointControl, so BaseSocketServerEndpoint counts each message it services on it and the
 * byte counts are kept there; getType() is left to the concrete subclass.
 * <p>
 * It also keeps the push statistics of the endpoints that push to their clients. A control
 * created to count pushes registers them for polling; its MBean interface exposes them.
 * </p>
 */
public abstract class ServerEndpointControl extends EndpointControl implements ServerEndpointControlMBean {

    /**
     * Whether this control counts pushes and registers them for polling.
     */
    private final boolean countsPushes;

    /**
     * The time the counting of pushes started.
     */
    private long pushStart;

    /**
     * Pushes since the last reset.
     */
    private int pushCount;

    /**
     * The timestamp when the last push occurred.
     */
    private Date lastPushTimeStamp;

    /**
     * Creates the control of an endpoint that does not push; it is registered by the endpoint.
     *
     * @param endpoint The endpoint to manage.
     * @param parent The control of the endpoint's parent.
     */
    public ServerEndpointControl(BaseSocketServerEndpoint endpoint, BaseControl parent) {
        this(endpoint, parent, false);
    }

    /**
     * Creates the control of an endpoint; it is registered by the endpoint.
     *
     * @param endpoint The endpoint to manage.
     * @param parent The control of the endpoint's parent.
     * @param countsPushes Whether the endpoint pushes to its clients and the control counts the pushes.
     */
    protected ServerEndpointControl(BaseSocketServerEndpoint endpoint, BaseControl parent, boolean countsPushes) {
        super(endpoint, parent);
        this.countsPushes = countsPushes;
        pushStart = System.currentTimeMillis();
    }

    /**
     * Returns the number of messages pushed to the clients of this endpoint since the last reset.
     *
     * @return The number of pushes.
     */
    public Integer getPushCount() {
        return pushCount;
    }

    /**
     * Resets the number of pushes, and with it the push frequency.
     */
    public synchronized void resetPushCount() {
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

    /**
     * Returns the time of the last push, or null when none was made since the last reset.
     *
     * @return The time of the last push.
     */
    public Date getLastPushTimestamp() {
        return lastPushTimeStamp;
    }

    /**
     * Returns the pushes per minute since the last reset.
     *
     * @return The push frequency.
     */
    public synchronized Double getPushFrequency() {
        if (pushCount == 0) {
            return 0.0d;
        }
        double runtime = differenceInMinutes(pushStart, System.currentTimeMillis());
        return pushCount / runtime;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRegistrationComplete() {
        super.onRegistrationComplete();
        if (countsPushes) {
            String name = getObjectName().getCanonicalName();

            // Each name must match a getter here without its "get" prefix.
            String[] generalPollables = {"LastPushTimestamp", "PushCount", "PushFrequency"};
            getRegistrar().registerObjects(101, name, generalPollables);
        }
    }

}
