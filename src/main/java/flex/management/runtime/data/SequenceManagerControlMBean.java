package flex.management.runtime.data;

import flex.management.BaseControlMBean;

import java.io.IOException;

/**
 * Counters of a data destination's SequenceManager, registered for polling by
 * SequenceManagerControl. Every operation may throw IOException.
 */
public interface SequenceManagerControlMBean extends BaseControlMBean {

    /**
     * Returns the number of association sequences the manager holds.
     *
     * @return The number of association sequences.
     */
    Integer getAssociationCount() throws IOException;

    /**
     * Returns the number of clients subscribed to the manager's sequences.
     *
     * @return The number of clients.
     */
    Integer getClientCount() throws IOException;

    /**
     * Returns the number of fill sequences the manager holds.
     *
     * @return The number of fill sequences.
     */
    Integer getFillCount() throws IOException;

    /**
     * Returns the number of items the manager holds.
     *
     * @return The number of items.
     */
    Integer getItemCount() throws IOException;

    /**
     * Returns the number of single-item sequences the manager holds.
     *
     * @return The number of single-item sequences.
     */
    Integer getSMOSequenceCount() throws IOException;
}
