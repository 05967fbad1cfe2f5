package flex.data;

import flex.data.messages.DataMessage;
import flex.data.messages.PagedMessage;
import flex.data.messages.SequencedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Cuts the page a message asks for out of a collection. The page index comes from the header
 * "pageIndex" (0 when absent) and the page size from the sequence manager (the header "pageSize",
 * then the destination's configured size).
 */
public class PagingManager
{
    private final SequenceManager sequenceManager;

    /**
     * Creates the paging manager of a sequence manager.
     */
    public PagingManager(SequenceManager sequenceManager)
    {
        this.sequenceManager = sequenceManager;
    }

    /**
     * Returns a PagedMessage whose body is the requested page of idsOrItems: the item identities of
     * the sequence when one is given, else the items themselves.
     *
     * @throws PagingException when the page is not loaded yet: for a sequence filled page by page,
     * the page holds positions not fetched, or lies past the end before the last page was fetched;
     * without a sequence, the page starts past the end.
     */
    public SequencedMessage getPagedMessage(DataMessage message, Collection idsOrItems, Sequence sequence) throws PagingException
    {
        int pageSize = sequenceManager.getMessagePageSize(message);
        Object pi = message.getHeader("pageIndex");
        int pageIndex = pi instanceof Number ? ((Number)pi).intValue() : 0;
        if (pageIndex < 0)
            pageIndex = 0;

        List all = idsOrItems instanceof List ? (List)idsOrItems : new ArrayList(idsOrItems);
        int size = all.size();
        int start = pageIndex * pageSize;
        int end = Math.min(start + pageSize, size);

        if (sequence == null)
        {
            if (start > size)
                throw new PagingException(start);
        }
        else if (sequence.isPageFilled() && !sequence.isPagedFillLastPageRetrieved() && start + pageSize > size)
        {
            throw new PagingException(start);
        }

        List page = new ArrayList(Math.max(end - start, 0));
        for (int i = start; i < end; i++)
        {
            Object element = all.get(i);
            if (element == null && sequence != null)
                throw new PagingException(start);
            page.add(element);
        }

        PagedMessage reply = new PagedMessage();
        reply.setPageIndex(pageIndex);
        reply.setPageCount((size + pageSize - 1) / pageSize);
        reply.setBody(page);
        return reply;
    }
}
