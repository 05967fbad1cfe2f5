package flex.data.assemblers;

import flex.data.ChangedItems;

import java.util.Date;
import java.util.List;

/**
 * The SynchronizedAssembler interface marks an Assembler implementation
 * that can report the items changed since a given time.
 */
public interface SynchronizedAssembler extends Assembler
{
    /**
     * Places the deleted, moved and added items into the given ChangedItems.
     *
     * @param lastUpdate the last time updates were synchronized
     * @param filterParameters the filters to apply
     * @param changes a ChangedItems object which to place the changes in
     */
    void getChangedItems(Date lastUpdate, List filterParameters, ChangedItems changes);
}
