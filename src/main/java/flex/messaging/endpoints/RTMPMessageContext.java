package flex.messaging.endpoints;

import flex.messaging.MessageContext;
import flex.messaging.messages.MessagePerformanceInfo;

/**
 * The message context of a request that arrived over RTMP. Besides the request and reply it
 * carries what <code>RTMPConnection</code> needs to answer: the id of the connection to send the
 * reply on, the transaction id of the command, and for a connect that logs in, the FlexClient id
 * and whether the client asked for the server configuration.
 */
public class RTMPMessageContext extends MessageContext
{
    private String flexClientId;
    private boolean needsConfig;
    private String rtmpConnectionId;
    private Object trxID;
    private MessagePerformanceInfo mpi;

    /**
     * Creates an empty context.
     */
    public RTMPMessageContext()
    {
        super();
    }

    /**
     * Returns the FlexClient id to put in the connect reply.
     *
     * @return The FlexClient id, or null.
     */
    public String getFlexClientId()
    {
        return flexClientId;
    }

    /**
     * Sets the FlexClient id to put in the connect reply.
     *
     * @param value The FlexClient id.
     */
    public void setFlexClientId(String value)
    {
        flexClientId = value;
    }

    /**
     * Returns whether the connect reply carries the server configuration.
     *
     * @return <code>true</code> if the client asked for it.
     */
    public boolean getNeedsConfig()
    {
        return needsConfig;
    }

    /**
     * Sets whether the connect reply carries the server configuration.
     *
     * @param value <code>true</code> if the client asked for it.
     */
    public void setNeedsConfig(boolean value)
    {
        needsConfig = value;
    }

    /**
     * Returns the id of the RTMP connection the reply goes to.
     *
     * @return The connection id.
     */
    public String getRtmpConnectionId()
    {
        return rtmpConnectionId;
    }

    /**
     * Sets the id of the RTMP connection the reply goes to.
     *
     * @param value The connection id.
     */
    public void setRtmpConnectionId(String value)
    {
        rtmpConnectionId = value;
    }

    /**
     * Returns the transaction id of the command being answered.
     *
     * @return The transaction id, normally a Number.
     */
    public Object getTrxID()
    {
        return trxID;
    }

    /**
     * Sets the transaction id of the command being answered.
     *
     * @param value The transaction id.
     */
    public void setTrxID(Object value)
    {
        trxID = value;
    }

    /**
     * Returns the performance info of the incoming message.
     *
     * @return The performance info, or null when none is recorded.
     */
    public MessagePerformanceInfo getMPI()
    {
        return mpi;
    }

    /**
     * Sets the performance info of the incoming message.
     *
     * @param value The performance info.
     */
    public void setMPI(MessagePerformanceInfo value)
    {
        mpi = value;
    }
}
