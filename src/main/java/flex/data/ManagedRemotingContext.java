package flex.data;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The server-side API of a managed remoting request. A service method obtains it through
 * {@link ManagedRemotingContextImpl#getCurrent()} to read, fill and change managed entities inside
 * the request and to have the changes pushed to the clients of the entity destinations. Reads and
 * saves go through the assembler of the entity's data destination, so that destination must have
 * one of its own (a generated destination's ServiceOnlyAssembler gives 14033 or 14040); saves also
 * need the transaction of a create, update or delete method (14041 otherwise).
 */
public interface ManagedRemotingContext
{
    /**
     * The change an item is announced to clients with.
     */
    enum Operation
    {
        create, update, delete
    }

    /**
     * Reads an item from the store of the entity's destination.
     *
     * @param managedEntityClass the managed entity class
     * @param idmap the identity of the item
     * @return the item, or null when there is none
     */
    Object getItem(Class managedEntityClass, Map idmap);

    /**
     * Fills a collection from the entity's destination, paged when the request carries paging.
     *
     * @param managedEntityClass the managed entity class
     * @param fillParameters the fill parameters
     * @return the items
     */
    Collection<?> fill(Class managedEntityClass, List fillParameters);

    /**
     * Runs a fill and returns its only item.
     *
     * @param managedEntityClass the managed entity class
     * @param fillParameters the fill parameters
     * @return the item when the fill returned exactly one, otherwise null
     */
    Object findItem(Class managedEntityClass, List fillParameters);

    /**
     * Returns a page of the collection property of a parent item.
     *
     * @param parentManagedEntityClass the class of the parent
     * @param parentIdentity the identity of the parent
     * @param propertyName the collection property
     * @return the associated items
     */
    Collection<?> fillAssociation(Class parentManagedEntityClass, Map parentIdentity, String propertyName);

    /**
     * Persists a new item and announces its creation to clients.
     *
     * @param item the new item
     */
    void createItem(Object item);

    /**
     * Persists a changed item and announces the update to clients.
     *
     * @param item the changed item
     */
    void updateItem(Object item);

    /**
     * Persists a changed item against its previous version and announces the update to clients.
     *
     * @param item the changed item
     * @param previousItem the previous version of the item
     * @param changes the names of the changed properties
     */
    void updateItem(Object item, Object previousItem, List<String> changes);

    /**
     * Deletes an item from the store and announces the deletion to clients.
     *
     * @param item the item to delete
     */
    void deleteItem(Object item);

    /**
     * Saves an item registered for persistence to the store of its destination.
     *
     * @param itemToPersist the item
     */
    void persist(Object itemToPersist);

    /**
     * Announces the change of an item to the clients of its destination.
     *
     * @param updatedItem the changed item
     */
    void notifyClients(Object updatedItem);

    /**
     * Announces the change of an item to the clients of the given destination.
     *
     * @param updatedItem the changed item
     * @param destination the destination id, or null to look it up from the item's class
     */
    void notifyClients(Object updatedItem, String destination);
}
