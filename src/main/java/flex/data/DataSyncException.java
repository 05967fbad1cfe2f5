package flex.data;

import flex.data.adapters.ChangeObjectImpl;
import flex.data.messages.DataErrorMessage;
import flex.data.messages.DataMessage;
import flex.messaging.MessageException;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import java.util.List;

/**
 * Thrown by an assembler when a change conflicts with the server's version of the item. The error
 * reply is a DataErrorMessage carrying the conflicting message, the server's version and the
 * names of the conflicting properties.
 */
public class DataSyncException extends MessageException
{
    static final long serialVersionUID = 1416264839286108452L;

    private DataMessage conflictCause;
    private Object serverObject;
    private List propertyNames;
    private ChangeObject changeObject;

    /**
     * Conflict of a change of a sync method with the server version.
     */
    public DataSyncException(ChangeObject co, Object serverVersion)
    {
        super("Conflict detected for the change of message " +
              (co.getMessage() == null ? null : co.getMessage().getMessageId()));
        changeObject = co;
        serverObject = serverVersion;
        Message m = co.getMessage();
        if (m instanceof DataMessage)
            conflictCause = (DataMessage)m;
    }

    /**
     * Conflict with the server version on the given properties (null when unknown).
     */
    public DataSyncException(Object serverVersion, List conflictingProperties)
    {
        super("Conflict detected: the item was changed on the server" +
              (conflictingProperties == null ? "" : " (properties " + conflictingProperties + ")"));
        serverObject = serverVersion;
        propertyNames = conflictingProperties;
    }

    /** The message whose change conflicts. */
    public DataMessage getConflictCause()
    {
        return conflictCause;
    }

    /** Sets the message whose change conflicts. */
    public void setConflictCause(DataMessage conflictCause)
    {
        this.conflictCause = conflictCause;
    }

    /** The server's version of the item. */
    public Object getServerObject()
    {
        return serverObject;
    }

    /** Sets the server's version of the item, for example wrapped for serialization. */
    public void setServerObject(Object serverObject)
    {
        this.serverObject = serverObject;
    }

    /**
     * Builds the DataErrorMessage of the conflict.
     */
    @Override
    public ErrorMessage createErrorMessage()
    {
        ErrorMessage base = super.createErrorMessage();
        DataErrorMessage msg = new DataErrorMessage();
        msg.faultCode = base.faultCode;
        msg.faultString = base.faultString;
        msg.faultDetail = base.faultDetail;
        msg.extendedData = base.extendedData;
        msg.cause = conflictCause;
        msg.serverObject = serverObject;
        msg.propertyNames = getConflictingPropertyNames();
        return msg;
    }

    private Object[] getConflictingPropertyNames()
    {
        if (propertyNames != null)
            return propertyNames.toArray();
        if (changeObject != null)
        {
            // A change object knows whether it conflicts on its changed properties or on the
            // whole item.
            if (changeObject instanceof ChangeObjectImpl)
            {
                ErrorMessage em = ((ChangeObjectImpl)changeObject).createErrorMessage();
                if (em instanceof DataErrorMessage)
                    return ((DataErrorMessage)em).propertyNames;
            }
            return changeObject.getConflictingPropertyNames(changeObject.getServerVersion() != null ?
                    changeObject.getServerVersion() : serverObject, true).toArray();
        }
        return new Object[0];
    }
}
