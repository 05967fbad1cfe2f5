package flex.messaging.messages;

/**
 * A message a client sends to the reliable messaging destination <code>_DSRM</code> to manage its
 * reliable sequence: to create one, to close it, or to have the replies and pushes it has not yet
 * acknowledged sent again. Its <code>operation</code> property says which.
 * <p>
 * The sequence is named by the <code>DSSeqId</code> header, which the create reply carries and
 * every later request of the sequence (ordinary requests to reliable destinations included) must
 * carry. A <code>DSSeqAck</code> header, when present, acknowledges the outbound messages whose
 * message ids it lists; the reliable messaging filters process it before the operation.
 * </p>
 */
public class ReliabilityMessage extends AsyncMessage
{
    /**
     * Creates a reliable sequence for the client; the reply carries its id in the
     * <code>DSSeqId</code> header and as its body.
     */
    public static final int CREATE_SEQUENCE_OPERATION = 0;

    /**
     * Closes the sequence named by the <code>DSSeqId</code> header.
     */
    public static final int CLOSE_SEQUENCE_OPERATION = 1;

    /**
     * Answers with the replies and pushes of the sequence that the client has not acknowledged,
     * in the order they were queued, as the body of the reply.
     */
    public static final int REPLAY_OPERATION = 2;

    /**
     * Header naming the reliable sequence of a request.
     */
    public static final String SEQUENCE_ID_HEADER = "DSSeqId";

    private static final long serialVersionUID = 3624583451392186107L;

    private int operation;

    /**
     * Constructs a message with the create operation.
     */
    public ReliabilityMessage()
    {
        operation = CREATE_SEQUENCE_OPERATION;
    }

    /**
     * Returns the operation of the message.
     *
     * @return One of the operation constants of this class.
     */
    public int getOperation()
    {
        return operation;
    }

    /**
     * Sets the operation of the message.
     *
     * @param operation One of the operation constants of this class.
     */
    public void setOperation(int operation)
    {
        this.operation = operation;
    }
}
