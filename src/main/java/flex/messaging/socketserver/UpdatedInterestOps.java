package flex.messaging.socketserver;

import java.nio.channels.SelectionKey;

/**
 * A change of the interest set of a selection key, queued by any thread and applied by the reactor
 * thread before its next select.
 */
public class UpdatedInterestOps
{
    /**
     * The key whose interest set changes.
     */
    public final SelectionKey key;

    /**
     * The ops to set, or to combine with the current interest set.
     */
    public final int ops;

    /**
     * When true the interest set is replaced by <code>ops</code>.
     */
    public final boolean overwrite;

    /**
     * How <code>ops</code> combines with the current set when not overwriting: 1 ORs, 0 ANDs.
     */
    public final int bitwiseOp;

    /**
     * Creates an update.
     *
     * @param key The key whose interest set changes.
     * @param ops The ops to apply.
     * @param overwrite Whether the ops replace the current set.
     * @param bitwiseOp 1 to OR the ops in, 0 to AND them.
     */
    public UpdatedInterestOps(SelectionKey key, int ops, boolean overwrite, int bitwiseOp)
    {
        this.key = key;
        this.ops = ops;
        this.overwrite = overwrite;
        this.bitwiseOp = bitwiseOp;
    }
}
