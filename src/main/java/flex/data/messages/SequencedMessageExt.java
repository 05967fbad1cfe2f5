package flex.data.messages;

import flex.messaging.io.ClassAlias;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Compact form of a SequencedMessage, sent under the short alias "DSQ". When built around a
 * message, it writes that message's fields instead of its own.
 */
public class SequencedMessageExt extends SequencedMessage implements Externalizable, ClassAlias
{
    private static final long serialVersionUID = 1L;

    /** The short alias this form is sent under. */
    public static final String CLASS_ALIAS = "DSQ";

    // wrapped message, written in place of this one when set
    private SequencedMessage _message;

    /**
     * Creates an empty instance, which a received message is read into.
     */
    public SequencedMessageExt()
    {
    }

    /**
     * Creates the compact form of a message, written with that message's fields.
     */
    public SequencedMessageExt(SequencedMessage message)
    {
        _message = message;
    }

    /**
     * Returns the short alias "DSQ".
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
