/*
 * Wraps a ManagedRemotingMessage so it is written under the short class alias "MRM": when built
 * around a message, serialization writes that message's fields instead of this object's own.
 */
package flex.data.messages;

import flex.messaging.io.ClassAlias;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;

public class ManagedRemotingMessageExt extends ManagedRemotingMessage implements Externalizable, ClassAlias
{
    private static final long serialVersionUID = 1L;

    public static final String CLASS_ALIAS = "MRM";

    // wrapped message, written in place of this one when set
    private ManagedRemotingMessage _message;

    public ManagedRemotingMessageExt()
    {

    }

    public ManagedRemotingMessageExt(ManagedRemotingMessage message)
    {
        _message = message;
    }

    public String getAlias()
    {
        return CLASS_ALIAS;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // With the no-argument constructor _message stays null, so this object's inherited fields
        // are written.
        if (_message != null)
        {
            _message.writeExternal(output);
        }
        else
        {
            super.writeExternal(output);
        }
    }
}
