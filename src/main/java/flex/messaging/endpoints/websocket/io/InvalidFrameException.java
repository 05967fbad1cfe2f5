/*
 * Signals a malformed frame; its text is set through the inherited setMessage rather than a
 * superclass constructor.
 */
package flex.messaging.endpoints.websocket.io;

import flex.messaging.MessageException;

public class InvalidFrameException extends MessageException
{
	static final long serialVersionUID = -4394832245076487349L;
    
    public InvalidFrameException(String message)
    {
        setMessage(message);
    }
}
