package samples.data;

import flex.data.annotations.Create;
import flex.data.annotations.Delete;
import flex.data.annotations.Fill;
import flex.data.annotations.FindItem;
import flex.data.annotations.Get;
import flex.data.annotations.ManagedRemoteService;
import flex.data.annotations.SecurityConstraint;
import flex.data.annotations.Update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A managed remote service keeping contacts in memory. Its destination, and the data destination
 * of {@link Contact}, are created from the annotations.
 */
@ManagedRemoteService(destinationId = "contactService", managedEntities = Contact.class)
public class ContactService
{
    private final Map<Integer, Contact> contacts = new LinkedHashMap<Integer, Contact>();
    private int lastId;

    /**
     * Creates the service with two contacts.
     */
    public ContactService()
    {
        store("Ann", "ann@example.com");
        store("Bob", "bob@example.com");
    }

    /**
     * Returns all contacts in the order they were created.
     *
     * @return the contacts
     */
    @Fill
    public synchronized List<Contact> all()
    {
        return new ArrayList<Contact>(contacts.values());
    }

    /**
     * Returns a contact by id.
     *
     * @param id the id
     * @return the contact, or null
     */
    @Get
    public synchronized Contact get(Integer id)
    {
        return contacts.get(id);
    }

    /**
     * Finds the contact with a name.
     *
     * @param name the name
     * @return the contact, or null
     */
    @FindItem
    public synchronized Contact byName(String name)
    {
        for (Contact contact : contacts.values())
        {
            if (name == null ? contact.getName() == null : name.equals(contact.getName()))
                return contact;
        }
        return null;
    }

    /**
     * Stores a new contact under a new id.
     *
     * @param contact the contact
     * @return the contact with its id
     */
    @Create
    public synchronized Contact create(Contact contact)
    {
        contact.setId(++lastId);
        contacts.put(contact.getId(), contact);
        return contact;
    }

    /**
     * Replaces a stored contact.
     *
     * @param contact the changed contact
     */
    @Update
    public synchronized void update(Contact contact)
    {
        contacts.put(contact.getId(), contact);
    }

    /**
     * Removes a contact.
     *
     * @param contact the contact
     */
    @Delete
    public synchronized void delete(Contact contact)
    {
        contacts.remove(contact.getId());
    }

    /**
     * Returns the number of contacts; open to the users of the sample-users constraint only.
     *
     * @return the number of contacts
     */
    @SecurityConstraint("sample-users")
    public synchronized int size()
    {
        return contacts.size();
    }

    private void store(String name, String email)
    {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setEmail(email);
        create(contact);
    }
}
