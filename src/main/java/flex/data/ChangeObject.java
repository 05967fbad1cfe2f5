package flex.data;

import flex.messaging.messages.Message;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One create, update or delete handed to a sync method. The method applies the change and reports
 * the outcome through processed(), fail() or conflict().
 */
public interface ChangeObject extends Serializable
{
    /** Identity of the changed item. */
    Object getObjectId();

    /** Sets the identity of the changed item, for example after a create assigned it. */
    void setObjectId(Object id);

    /** The item as the client saw it before the change (null for creates). */
    Object getPreviousVersion();

    /** Sets the previous version. */
    void setPreviousVersion(Object o);

    /** The item after the change (null for deletes). */
    Object getNewVersion();

    /** Sets the new version, for example with values assigned by the server. */
    void setNewVersion(Object o);

    /** True for a create. */
    boolean isCreate();

    /** True for an update. */
    boolean isUpdate();

    /** True for a delete. */
    boolean isDelete();

    /** Sets the names of the changed properties. */
    void setChanges(Object[] changes);

    /** Names of the changed properties. */
    Object[] getChanges();

    /** Names of the changed properties as strings. */
    String[] getChangedPropertyNames();

    /** Adds a property to the changed ones of an update. */
    void addChangedPropertyName(String propertyName);

    /** Map of changed property name to new value. */
    Map getChangedValues();

    /** Value of a property in the previous version. */
    Object getPreviousValue(String propertyName);

    /** The message the change came in. */
    Message getMessage();

    /** Marks the change as applied. */
    void processed();

    /** Marks the change as failed. */
    void fail();

    /** Marks the change as failed with a description. */
    void fail(String description);

    /** Marks the change as in conflict with the given server version. */
    void conflict(Object serverVersion);

    /** Marks the change as in conflict, on changed properties only or on the whole object. */
    void conflict(Object serverVersion, boolean conflictOnProperty);

    /** Names of the properties whose server value differs from the previous version. */
    List getConflictingPropertyNames(Object serverVersion, boolean checkOnlyChangingProps);

    /** The server version given with a conflict. */
    Object getServerVersion();

    /** Sets the server version. */
    void setServerVersion(Object o);
}
