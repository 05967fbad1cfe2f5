package flex.data.messages;

import flex.messaging.messages.ErrorMessage;

/**
 * Reply to a change that conflicts with the server: the conflicting message, the server's version
 * of the item and the names of the conflicting properties.
 */
public class DataErrorMessage extends ErrorMessage
{
    static final long serialVersionUID = -3620458164729117382L;

    /** The message whose change conflicts. */
    public DataMessage cause;

    /** The server's version of the item. */
    public Object serverObject;

    /** Names of the conflicting properties. */
    public Object[] propertyNames;

    @Override
    protected String toStringFields(int indentLevel)
    {
        String sep = getFieldSeparator(indentLevel);
        return super.toStringFields(indentLevel) +
               sep + "serverObject = " + bodyToString(serverObject, indentLevel + 1) +
               sep + "propertyNames = " + bodyToString(propertyNames, indentLevel + 1) +
               sep + "cause = " + (cause == null ? "null" : cause.getMessageId());
    }
}
