package flex.messaging.io.tcchunk;

/**
 * A source of outbound messages that a <code>TCChunkOutputStream</code> pulls from when it has
 * room to write. It is registered with the output stream through a <code>TCChunkContext</code>.
 */
public interface TCMessageProcessor
{
    /**
     * Returns the next message to chunk, or <code>null</code> when there is none.
     *
     * @param context The callback context registered with the processor.
     * @param qid The queue id the processor was registered under.
     * @param streamID Receives the message stream id of the returned message.
     * @param timeStamp Receives the timestamp of the returned message.
     * @return The message or <code>null</code>.
     */
    TCMessage getMessage(Object context, int qid, int[] streamID, long[] timeStamp);
}
