package flex.messaging.messages;

import flex.messaging.util.UUIDUtils;

/**
 * Control message exchanged between a <code>GatewayService</code> on an edge server and the
 * <code>GatewayEndpoint</code> of a back-end server. Its operation tells the receiver what to do:
 * <ul>
 * <li>0 connect: the reply is an acknowledgement whose body is the back end's services
 * configuration;</li>
 * <li>1 the FlexClient of the connection was destroyed;</li>
 * <li>2 a MessageClient was created, the body is a <code>GatewayMessageClient</code>;</li>
 * <li>3 a MessageClient was destroyed, the body is a <code>GatewayMessageClient</code>;</li>
 * <li>4 load probe: the reply is an acknowledgement whose body is the back end's load, a Double;</li>
 * <li>5 authentication sync: the <code>DSId</code> header names the FlexClient and the body is
 * [username, credentials], or null for a logout.</li>
 * </ul>
 */
public class GatewayMessage extends AsyncMessage
{
    private static final long serialVersionUID = 3170454618329617347L;

    /**
     * Constructs a <code>GatewayMessage</code> with a new unique message id, so that a reply can
     * be matched to it by its correlation id.
     */
    public GatewayMessage()
    {
        messageId = UUIDUtils.createUUID();
        timestamp = System.currentTimeMillis();
    }

    private int operation;

    /**
     * Returns the operation of this message.
     *
     * @return The operation code, 0 to 5.
     */
    public int getOperation()
    {
        return operation;
    }

    /**
     * Sets the operation of this message.
     *
     * @param value The operation code, 0 to 5.
     */
    public void setOperation(int value)
    {
        operation = value;
    }
}
