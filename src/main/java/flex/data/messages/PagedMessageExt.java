package flex.data.messages;

import flex.messaging.io.ClassAlias;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Compact form of a PagedMessage, sent under the short alias "DSP". When built around a
 * message, it writes that message's fields instead of its own.
 */
public class PagedMessageExt extends PagedMessage implements Externalizable, ClassAlias
{
    private static final long serialVersionUID = 1L;

    /** The short alias this form is sent under. */
    public static final String CLASS_ALIAS = "DSP";

    // wrapped message, written in place of this one when set
    private PagedMessage _message;

    /**
     * Creates an empty instance, which a received message is read into.
     */
    public PagedMessageExt()
    {
    }

    /**
     * Creates the compact form of a message, written with that message's fields.
     */
    public PagedMessageExt(PagedMessage message)
    {
        _message = message;
    }

    /**
     * Returns the short alias "DSP".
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
