package flex.messaging;

/**
 * A node in the doubly linked pipeline that carries a <code>MessageContext</code> from an endpoint
 * in to the broker and its services, and carries the reply back out. Inbound processing hands the
 * context on to <code>getNext()</code>, outbound processing hands it back to <code>getPrev()</code>.
 */
public interface MessageHandler
{
    /**
     * Returns the handler that receives inbound contexts after this one.
     *
     * @return The next handler, or null if none is linked.
     */
    MessageHandler getNext();

    /**
     * Sets the handler that receives inbound contexts after this one.
     *
     * @param value The next handler.
     */
    void setNext(MessageHandler value);

    /**
     * Returns the handler that receives outbound contexts after this one.
     *
     * @return The previous handler, or null if none is linked.
     */
    MessageHandler getPrev();

    /**
     * Sets the handler that receives outbound contexts after this one.
     *
     * @param value The previous handler.
     */
    void setPrev(MessageHandler value);

    /**
     * Processes an inbound context, normally ending in <code>context.doIn(getNext())</code>.
     *
     * @param context The context of the message being processed.
     */
    void in(MessageContext context);

    /**
     * Processes an outbound context, normally ending in <code>context.doOut(getPrev())</code>.
     *
     * @param context The context of the message being processed.
     */
    void out(MessageContext context);
}
