package flex.data.messages;

import flex.messaging.io.ClassAlias;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Compact form of a DataMessage, sent under the short alias "DSD". When built around a message, it
 * writes that message's fields instead of its own.
 */
public class DataMessageExt extends DataMessage implements Externalizable, ClassAlias
{
    private static final long serialVersionUID = 1L;

    /** The short alias this form is sent under. */
    public static final String CLASS_ALIAS = "DSD";

    // wrapped message, written in place of this one when set
    private DataMessage _message;

    /**
     * Creates an empty instance, which a received message is read into.
     */
    public DataMessageExt()
    {
    }

    /**
     * Creates the compact form of a message, written with that message's fields.
     */
    public DataMessageExt(DataMessage message)
    {
        _message = message;
    }

    /**
     * Returns the short alias "DSD".
     */
    public String getAlias()
    {
        return CLASS_ALIAS;
    }

    /**
     * Only writing is redirected; a received instance is read through the inherited readExternal.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        if (_message != null)
            _message.writeExternal(output);
        else
            super.writeExternal(output);
    }
}
