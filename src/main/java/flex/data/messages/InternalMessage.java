package flex.data.messages;

import flex.messaging.util.UUIDUtils;

/**
 * Data messages the server makes for its own calls to an adapter (refresh fill queries, fills run
 * by server code); never sent to clients.
 */
public final class InternalMessage
{
    private InternalMessage()
    {
    }

    /**
     * Creates a data message with a fresh message id and the current time.
     */
    public static DataMessage createMessage()
    {
        DataMessage msg = new DataMessage();
        msg.setMessageId(UUIDUtils.createUUID());
        msg.setTimestamp(System.currentTimeMillis());
        return msg;
    }
}
