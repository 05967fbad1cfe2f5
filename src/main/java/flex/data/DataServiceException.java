package flex.data;

import flex.messaging.MessageException;

/**
 * Raised by the data service for a failed data management request; its code and message come
 * from the error resource bundles.
 */
public class DataServiceException extends MessageException
{
    static final long serialVersionUID = -2736424373624458862L;

    /**
     * Creates an exception whose message is set afterwards through setMessage.
     */
    public DataServiceException()
    {
    }
}
