package flex.data;

/**
 * The <code>PagingContext</code> class specifies information about what window of data
 * you are going to be visiting.
 */
public class PagingContext
{

    /**
     * The 0 based startIndex of the current page window.
     */
    public int startIndex = 0;

    /**
     * Number of items per page.
     */
    public int pageSize = -1;
}
