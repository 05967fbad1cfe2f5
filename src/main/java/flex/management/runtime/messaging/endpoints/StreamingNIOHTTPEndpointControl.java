package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.StreamingNIOHTTPEndpoint;

import java.util.Date;

/**
 * Management control for a StreamingNIOHTTPEndpoint. Besides the message and byte counts of EndpointControl
 * it counts the messages the endpoint pushes to its clients.
 */
public class StreamingNIOHTTPEndpointControl extends ServerEndpointControl implements StreamingNIOHTTPEndpointControlMBean {

    private static final String TYPE = "StreamingNIOHTTPEndpoint";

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
     * Creates the control of an endpoint; it is registered by the endpoint.
     *
     * @param endpoint The endpoint to manage.
     * @param parent The control of the endpoint's parent.
     */
    public StreamingNIOHTTPEndpointControl(StreamingNIOHTTPEndpoint endpoint, BaseControl parent) {
        super(endpoint, parent);
        pushStart = System.currentTimeMillis();
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public Integer getPushCount() {
        return pushCount;
    }

    /** {@inheritDoc} */
    @Override
    public void resetPushCount() {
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
    public Double getPushFrequency() {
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
        String name = getObjectName().getCanonicalName();

        // Each name must match a getter here without its "get" prefix.
        String[] generalPollables = {"LastPushTimestamp", "PushCount", "PushFrequency"};
        getRegistrar().registerObjects(101, name, generalPollables);
    }
}
