package flex.data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The changes of a fill since a date, the reply to a synchronize fill request: items created,
 * updated and deleted (by identity) between sinceTimestamp and resultTimestamp.
 */
public class ChangedItems implements Serializable
{
    static final long serialVersionUID = 3108416512271394012L;

    /** Parameters of the fill. */
    public List fillParameters;

    /** Items created since the date. */
    public List createdItems;

    /** Items updated since the date (the whole fill when no date was given). */
    public List updatedItems;

    /** Identities of the items deleted since the date. */
    public List deletedItemIds;

    /** Time the changes were read. */
    public Date resultTimestamp;

    /** Start of the interval, null when the whole fill was returned. */
    public Date sinceTimestamp;
}
