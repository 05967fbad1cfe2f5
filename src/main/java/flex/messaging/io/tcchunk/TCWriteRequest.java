package flex.messaging.io.tcchunk;

/**
 * Lets the chunk output stream ask its owner to schedule a write on the transport, for example
 * after a handshake reply or a control answer was queued.
 */
public interface TCWriteRequest
{
    /**
     * Returns whether a write should be scheduled.
     *
     * @return <code>true</code> if a write was asked for.
     */
    boolean isShouldScheduleWrite();

    /**
     * Records whether a write should be scheduled.
     *
     * @param value <code>true</code> to ask for a write.
     */
    void setShouldScheduleWrite(boolean value);

    /**
     * Schedules the write on the transport.
     */
    void scheduleWrite();
}
