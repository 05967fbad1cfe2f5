/*
 * Records one client change (a create, update or delete) taken from a DataMessage: the object id,
 * its previous, new and server versions, and the names of the changed properties. It also records
 * a processing status set by the code that handles the change. processed, fail and conflict set
 * that status, and createErrorMessage turns it into the fault for the reply, or null on success.
 * changedValues is a cache built lazily from the new version and the changed names; setNewVersion,
 * setChanges and addChangedPropertyName clear it. getConflictingPropertyNames compares the
 * client's previous values with a server version, reading properties through
 * DataService.getPropertyOnClientObject.
 */
package flex.data.adapters;

import flex.data.ChangeObject;
import flex.data.DataService;
import flex.data.messages.DataErrorMessage;
import flex.data.messages.DataMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChangeObjectImpl implements ChangeObject
{
    private static final long serialVersionUID = 3908346300899660363L;
    
    // the key
    private Object objectId;
    // the old server version
    private Object previousVersion;
    // the new client version
    private Object currentVersion;
    // server's version
    private Object serverVersion;
    
    // TODO  we should probably convert all the changes arrays to a set eventually
    //       to prevent duplicates   
    
    // This is a list of the client property names that have changed.
    private String[] changes;
    //  This is a hashmap of the client property names that have changed
    // along with their value on the new version.
    private Map changedValues;

    // The operation of the DataMessage this change came from
    private int operation;

    // Used internally to provide access to the DataMessage for updates
    private transient DataMessage message;
    
    // Used to retain status info that allows us to create the appropriate response
    // message based on the processing of the ChangeObject by the developer    
    private int status;
    
    // Failure description, if set by the developer
    private String failureDescription;

    /**
     * Each object starts UNPROCESSED. Handler code moves it to OK, FAIL or one of the two conflict
     * states, and a locked ChangeObjectList iterator can also move an unprocessed entry to OK.
     */
    static final int STATUS_UNPROCESSED = 0;
    static final int STATUS_OK = 1;
    static final int STATUS_FAIL = 2;
    static final int STATUS_CONFLICT_OBJECT = 3;
    static final int STATUS_CONFLICT_PROPERTY = 4;
    
    /**
     * The operation is copied once here. The message is kept so that createErrorMessage can take
     * its id and destination, and addChangedPropertyName can rewrite its body.
     */
    public ChangeObjectImpl(DataMessage m)
    {
        this.operation = m.getOperation();
        this.message = m;
        this.status = STATUS_UNPROCESSED;
    }
    
    public Object getObjectId()
    {
        return this.objectId;
    }

    public void setObjectId(Object id)
    {
        this.objectId = id;
    }
    
    public Object getPreviousVersion()
    {
        return this.previousVersion;
    }

    public void setPreviousVersion(Object o)
    {
        this.previousVersion = o;
    }
    
    public Object getNewVersion()
    {
        return this.currentVersion;
    }

    public void setNewVersion(Object o)
    {
        this.currentVersion = o;
        // The cached map was built from the old version, so it is dropped and rebuilt on the next
        // getChangedValues.
        this.changedValues = null;
    }
    
    public boolean isCreate()
    {
        // Create-and-sequence messages also count as creates.
        return this.operation == DataMessage.CREATE_OPERATION || this.operation == DataMessage.CREATE_AND_SEQUENCE_OPERATION;
    }

    public boolean isUpdate()
    {
        return this.operation == DataMessage.UPDATE_OPERATION;
    }

    public boolean isDelete()
    {
        return this.operation == DataMessage.DELETE_OPERATION;
    }
    
    
    // Stores the changed property names as a String array
    public void setChanges(Object[] changes)
    {
        // An array that is not already a String[] is copied element by element with a cast, and a
        // non-String element throws ClassCastException. A String[] or null is stored as is,
        // without copying.
        if (changes != null && !(changes instanceof String[]))
        {
            String[] nchanges = new String[changes.length]; 
            for (int i = 0; i < changes.length; ++i)
            {
                nchanges[i] = (String)changes[i]; 
            }
            this.changes = nchanges;
        }
        else
        {
            this.changes = (String[]) changes;
        }   
        this.changedValues = null;     
    }
    
    public Object[] getChanges()
    {
        return this.changes;      
    }
    
    public String[] getChangedPropertyNames()
    {
        return this.changes;
    }
    
    public void addChangedPropertyName(String propertyName)
    {
        // Only updates carry a list of changed names, so any other operation throws
        // IllegalArgumentException.
        if (!this.isUpdate())
        {
            throw new IllegalArgumentException("the addChangedPropertyName only is valid for update operations");
        }
        // if it's null we're going to resync
        if (changes == null)
        {
            return;
        }
        
        // check if it already exists
        for (int i = 0; i < changes.length; i++)
        {
            if (changes[i].equals(propertyName))
                return;
        }
        // The array grows by one, e.g. ["a","b"] plus "c" gives ["a","b","c"]. The new array is
        // also written into the message body at index 0, so the message and this object list the
        // same names.
        String[] nchanges = new String[changes.length + 1];
        for (int i = 0; i < changes.length; ++i)
        {
            nchanges[i] = changes[i];
        }
        nchanges[changes.length] = propertyName;
        this.changes = nchanges;
        this.changedValues = null;
        if (this.message != null)
            DataService.setUpdateBody(this.message, 0, nchanges);
    }
    
    public Map getChangedValues()
    {
        // The map is built on first use, with each changed name mapped to its value on the new
        // version. It is null while the names or the new version are missing. Callers get a
        // read-only view of the cached map.
        if (changedValues == null)
        {
           if (changes == null || currentVersion == null) return null;

           changedValues = new HashMap();
           for (int i = 0; i < changes.length; i++)
           {
                String prop = changes[i];
                changedValues.put(prop, DataService.getPropertyOnClientObject(currentVersion, prop));
           }
        }
        return Collections.unmodifiableMap(changedValues);           
    }
    
    public Object getPreviousValue(String propertyName)
    {
        return DataService.getPropertyOnClientObject(previousVersion, propertyName);
    }
    
    public DataMessage getMessage()
    {
        return this.message;
    }
    
    public void processed()
    {
        this.status = STATUS_OK;
    }
    
    public void fail()
    {
        this.status = STATUS_FAIL;        
    }
    
    public void fail(String description)
    {
        this.fail();
        this.failureDescription = description;
    }
    
    /**
     * With no flag given, the whole object is treated as conflicting, which selects object-level
     * conflict reporting.
     */
    public void conflict(Object serverVersion)
    {
        conflict(serverVersion, false);
    }

    public void conflict(Object serverVersion, boolean conflictOnProperty)
    {
        this.serverVersion = serverVersion;
        this.status = conflictOnProperty ? STATUS_CONFLICT_PROPERTY : STATUS_CONFLICT_OBJECT;
    }

    /**
     * A conflict yields a DataErrorMessage that carries the server object and the conflicting
     * names. A property conflict compares only the changed names, while an object conflict
     * compares every property of the previous version. An unprocessed change yields "Not
     * processed", a failure yields its description (possibly null), and OK yields null.
     */
    public ErrorMessage createErrorMessage()
    {
        ErrorMessage msg = null;
        
        if (this.status == STATUS_CONFLICT_PROPERTY || this.status == STATUS_CONFLICT_OBJECT)
        {            
            DataErrorMessage dmsg = new DataErrorMessage();
            dmsg.cause = this.message;
            dmsg.faultString = this.failureDescription;
            dmsg.serverObject = this.serverVersion;       
                       
            List conflictingPropertyNames = this.getConflictingPropertyNames(this.serverVersion, (this.status == STATUS_CONFLICT_PROPERTY));             
            dmsg.propertyNames = conflictingPropertyNames.toArray();
            msg = dmsg;            
        }
        else if (this.status == STATUS_UNPROCESSED)
        {
            // This is a user error, the developer should set the status of
            // every change object in the list to reflect the processing done
            // by their logic.
            msg = new ErrorMessage();
            msg.faultString = "Not processed";                 
        }
        else if (this.status != STATUS_OK)
        {
            msg = new ErrorMessage();
            msg.faultString = this.failureDescription;            
        }
        
        // Add in destination and correlation info    
        if (msg != null)
        {
            // The correlation id is the id of the originating message, which ties the fault to
            // that message.
            msg.setCorrelationId(this.message.getMessageId());
            msg.setDestination(this.message.getDestination());
        }

        return msg;
    }    
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder(90);
        sb.append("ChangeObject:");
        sb.append("    operation=").append(DataMessage.operationToString(this.operation));
        sb.append(StringUtils.NEWLINE);
        sb.append("   objectId=").append(this.getObjectId());
        sb.append(StringUtils.NEWLINE);
        sb.append("   previousObject=").append(this.getPreviousVersion());
        sb.append(StringUtils.NEWLINE);
        sb.append("   newVersion=").append(this.getNewVersion());
        sb.append(StringUtils.NEWLINE);
        // getChangedValues builds and caches the map as a side effect when it is called from here.
        sb.append("   changedValues=").append(this.getChangedValues());
        return sb.toString();
    }

	/**
	 * When only changed properties are checked: no changed names gives no conflicts, and a null
	 * server version makes every changed name conflict. Otherwise every property of the previous
	 * version is checked. Example: previous {a:1,b:2}, server {a:1,b:3}, changes ["a"] gives [] in
	 * the first mode and ["b"] in the second.
	 */
	@SuppressWarnings("unchecked")
    public List getConflictingPropertyNames(Object serverVersion, boolean checkOnlyChangingProps)
    {
        List conflictingPropertyNames = new ArrayList();
                
        if (checkOnlyChangingProps)
        {
            if (changes == null) return conflictingPropertyNames; // if no props change, there can't be conflicts
            if (serverVersion == null)
            {
                for (int i = 0; i < changes.length; ++i)
                    conflictingPropertyNames.add(changes[i]);                    
            }
            else
            {
                for (int i = 0; i < changes.length; ++i)
                {
                    String propName = changes[i];
                    Object clientOldValue = this.getPreviousValue(propName); 
                    if (serverVersion != null)
                    {
                        try
                        {
                            Object serverValue = DataService.getPropertyOnClientObject(serverVersion, propName);
                            // A null-safe comparison, so null against null is no conflict, while
                            // null against a value, or two unequal values, is a conflict.
                            if (clientOldValue == null && (serverValue != null) ||
                                (clientOldValue != null && !clientOldValue.equals(serverValue)))
                            {
                                conflictingPropertyNames.add(propName);
                            }                    
                        }
                        catch(Exception e1)
                        {
                            // treat an exception like a mismatch
                            conflictingPropertyNames.add(propName);
                        }        
                    }
                }    
            }        
        }
        else
        {
            if (serverVersion == null)
            {
               // With no server version to compare against, every property the client had counts
               // as conflicting.
               conflictingPropertyNames.addAll(getOldValuesCollection());
            }
            else
            {
                for (Iterator iter = getOldValuesCollection().iterator(); iter.hasNext(); )
                {
                    String propName = (String)iter.next();
                    Object clientOldValue = this.getPreviousValue(propName);
                    try
                    {
                        Object serverValue = DataService.getPropertyOnClientObject(serverVersion, propName);
                        if (clientOldValue == null && (serverValue != null) ||
                            (clientOldValue != null && !clientOldValue.equals(serverValue)))
                        {
                            conflictingPropertyNames.add(propName);
                        }                    
                    }
                    catch(Exception e1)
                    {
                        // treat an exception like a mismatch
                        conflictingPropertyNames.add(propName);
                    }        
                }
            }
        }                
       
        return conflictingPropertyNames;        
    }
    
    /**
     * Copies the data and the status but not the operation or the message, so this object keeps
     * its own message for error replies. The status copy carries the processing result across.
     */
    public void copyFrom(ChangeObjectImpl from)
    {
        this.setObjectId(from.getObjectId());
        this.setPreviousVersion(from.getPreviousVersion());
        this.setNewVersion(from.getNewVersion());
        this.setServerVersion(from.getServerVersion());
        this.setChanges(from.getChanges());    
        this.setStatus(from.getStatus());
        this.setFailureDescription(from.getFailureDescription());
    }
    
    void setFailureDescription(String fd) {
        this.failureDescription = fd;
    }
    
    String getFailureDescription() {
        return this.failureDescription;
    }
    
    int getOperation() {
        return this.operation;
    }

    public Object getServerVersion()
    {
        return this.serverVersion;
    }
    
    public void setServerVersion(Object o)
    {
        this.serverVersion = o;
    }
    
    int getStatus() {
        return status;
    }

    void setStatus(int i) {
        status = i;
    }

    /**
     * Lists the property names of the previous version and drives the full-object conflict check.
     */
    Collection getOldValuesCollection() {
        return DataService.getPropertiesOnClientObject(this.previousVersion);
    }
}
