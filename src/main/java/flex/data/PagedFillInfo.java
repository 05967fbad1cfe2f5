package flex.data;

/**
 * State of merging one page of a paged fill into its sequence: where the page starts, whether the
 * page conflicted with the sequence, and whether a conflict ends the merge.
 */
public class PagedFillInfo
{
    private int startIndex;
    private boolean pageconflict;
    private boolean exitOnConflict = true;

    /** Position of the first item of the page. */
    public int getStartIndex()
    {
        return startIndex;
    }

    /** Sets the position of the first item of the page. */
    public void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

    /** True when the page did not match the sequence. */
    public boolean isPageconflict()
    {
        return pageconflict;
    }

    /** Records whether the page did not match the sequence. */
    public void setPageconflict(boolean pageconflict)
    {
        this.pageconflict = pageconflict;
    }

    /** True (the default) when a conflict ends the merge. */
    public boolean isExitOnConflict()
    {
        return exitOnConflict;
    }

    /** Sets whether a conflict ends the merge. */
    public void setExitOnConflict(boolean exitOnConflict)
    {
        this.exitOnConflict = exitOnConflict;
    }
}
