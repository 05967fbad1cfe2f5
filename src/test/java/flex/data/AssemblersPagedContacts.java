package flex.data;

import flex.data.annotations.Fill;
import flex.data.annotations.ManagedRemoteService;

import java.util.ArrayList;
import java.util.List;

import samples.data.Contact;

/**
 * A managed remote service for the paging test: its fill returns the page window the paging
 * headers asked for, as contacts numbered by position.
 */
@ManagedRemoteService(destinationId = "pagedContacts", managedEntities = Contact.class, scope = "request")
public class AssemblersPagedContacts
{
    @Fill(pageSize = 2)
    public List<Contact> page()
    {
        PagingContext paging = ((ManagedRemotingContextImpl)ManagedRemotingContextImpl.getCurrent()).getPagingContext();
        List<Contact> page = new ArrayList<Contact>();
        for (int i = paging.startIndex; i < paging.startIndex + paging.pageSize; i++)
        {
            Contact c = new Contact();
            c.setId(i);
            page.add(c);
        }
        return page;
    }
}
