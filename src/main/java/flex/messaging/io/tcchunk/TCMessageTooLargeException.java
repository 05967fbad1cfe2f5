package flex.messaging.io.tcchunk;

import flex.messaging.MessageException;

/**
 * Thrown when a message reaches the 10 MB RTMP limit, inbound while reassembling chunks or
 * outbound while serializing a reply. The connection that sees it is closed.
 */
public class TCMessageTooLargeException extends MessageException
{
    private static final long serialVersionUID = 1L;

    private int size;
    private boolean inboundMessage;

    /**
     * Creates the exception; the size and direction are set afterwards.
     */
    public TCMessageTooLargeException()
    {
        super();
    }

    /**
     * Returns the size of the message in bytes.
     *
     * @return The size.
     */
    public int getSize()
    {
        return size;
    }

    /**
     * Sets the size of the message in bytes.
     *
     * @param value The size.
     */
    public void setSize(int value)
    {
        size = value;
    }

    /**
     * Returns whether the message was inbound (from the client).
     *
     * @return <code>true</code> for an inbound message, <code>false</code> for an outbound one.
     */
    public boolean isInboundMessage()
    {
        return inboundMessage;
    }

    /**
     * Sets whether the message was inbound (from the client).
     *
     * @param value <code>true</code> for an inbound message.
     */
    public void setInboundMessage(boolean value)
    {
        inboundMessage = value;
    }

    /**
     * Describes the size and direction of the message.
     *
     * @return The message text.
     */
    @Override
    public String getMessage()
    {
        return (inboundMessage ? "Inbound" : "Outbound") + " RTMP message of " + size
                + " bytes reaches the 10485760 byte limit.";
    }
}
