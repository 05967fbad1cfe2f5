/*
 * Signals an oversized message; the reader sets its text with setMessage after construction.
 */
package flex.messaging.endpoints.websocket.io;

import flex.messaging.MessageException;

public class TooLongFrameException extends MessageException
{
    private static final long serialVersionUID = 1250673321470015342L;
}
