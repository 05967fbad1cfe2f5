package flex.data.adapters;

import flex.messaging.MessageException;

/**
 * Raised by a data adapter, its method factory or an assembler when a configured method, its
 * parameters or the call itself fail.
 */
public class AdapterException extends MessageException
{
    static final long serialVersionUID = 4716529034726470263L;

    /**
     * Creates an exception whose message is set afterwards through setMessage.
     */
    public AdapterException()
    {
    }
}
