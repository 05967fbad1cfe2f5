package flex.data;

/**
 * Thrown when a requested page is not in a sequence yet; the start index is where that page
 * begins.
 */
public class PagingException extends Exception
{
    static final long serialVersionUID = 6619836041172519447L;

    private final int startIndex;

    /**
     * Creates the exception for the page starting at startIndex.
     */
    public PagingException(int startIndex)
    {
        super("Page starting at " + startIndex + " is not loaded");
        this.startIndex = startIndex;
    }

    /**
     * Position of the first item of the missing page.
     */
    public int getStartIndex()
    {
        return startIndex;
    }
}
