package flex.data.messages;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Body of a synchronize fill request (operation 13): the fill parameters and the date since which
 * changes are wanted (null for the whole fill).
 */
public class SyncFillRequest implements Serializable
{
    static final long serialVersionUID = -5310928470962153291L;

    /** Parameters of the fill. */
    public List fillParameters;

    /** Date since which changes are wanted. */
    public Date sinceTimestamp;
}
