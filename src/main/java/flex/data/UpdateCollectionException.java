package flex.data;

/**
 * Wraps a failure of an update collection on an association, with the id of the parent
 * destination the error reply is addressed to.
 */
public class UpdateCollectionException extends RuntimeException
{
    static final long serialVersionUID = -1570624388170917262L;

    private String parentDestinationId;

    /**
     * Wraps the failure; getCause() returns it.
     */
    public UpdateCollectionException(RuntimeException cause)
    {
        super(cause);
    }

    /** Id of the parent destination. */
    public String getParentDestinationId()
    {
        return parentDestinationId;
    }

    /** Sets the id of the parent destination. */
    public void setParentDestinationId(String parentDestinationId)
    {
        this.parentDestinationId = parentDestinationId;
    }
}
