package flex.data;

import flex.data.messages.DataMessage;

import java.util.List;

/**
 * The <code>MessageBatch</code> class encapsulates an individual requested operation, and the result to be sent out
 * if the batch is processed without error, or the error message to be sent if not.
 * <p>
 * A batch may represent an internally generated operation or client initiated operation.
 * </p>
 */
class MessageBatch
{
    /**
     * Incoming batched message.  This may be the same as incomingOriginalBatchedMessage unless
     * a batch is generated internally.
     */
    DataMessage incomingBatchedMessage;

    /**
     * The messages to push to clients. This is the list after batch processing.
     */
     List messagesToPush;

    /**
     * The error messages results.
     */
     List errorMessages;

    /**
     * Whether the messages should be sent to peers.
     */
     boolean sendMessagesToPeers = true;

    /**
     * Incoming batched message from a client.
     * This may be the same as incomingBatchedMessage.
     */
    DataMessage incomingOriginalBatchedMessage = null;
}
