package flex.messaging.io.tcchunk;

/**
 * Receives flow-control events from the chunk input stream: the handshake steps and the protocol
 * control messages that need an answer or change what the output side may send. The listener
 * normally passes them to <code>TCChunkOutputStream.handleFlowControlEvent</code>.
 */
public interface TCChunkFlowControlListener
{
    /** C0 and C1 were read; arg1 is the C1 block, which S2 echoes. */
    int EVENT_HANDSHAKE_REQUEST = 1;

    /** C2 was read; the handshake is done and chunks may be sent. */
    int EVENT_HANDSHAKE_DONE = 2;

    /** The received bytes passed the window; arg1 is the sequence number (Integer) to acknowledge. */
    int EVENT_SEND_ACK = 3;

    /** The peer acknowledged bytes; arg1 is its sequence number (Integer). */
    int EVENT_ACK_RECEIVED = 4;

    /** The peer sent Set Peer Bandwidth; arg1 is the window (Integer), arg2 the limit type (Integer). */
    int EVENT_PEER_BANDWIDTH = 5;

    /** The peer sent a User Control ping request; arg1 is its timestamp (Integer). */
    int EVENT_PING_REQUEST = 6;

    /**
     * Called for each flow-control event.
     *
     * @param context The callback context registered with the stream.
     * @param event One of the EVENT_ constants.
     * @param arg1 The first event argument, or null.
     * @param arg2 The second event argument, or null.
     */
    void onAck(Object context, int event, Object arg1, Object arg2);
}
