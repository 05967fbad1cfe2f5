package flex.messaging.push;

import flex.messaging.MessageException;
import flex.messaging.util.ResourceLoader;

/**
 * Push exception. The exception corresponds to the MessageException but gives the
 * Push namespace.
 *
 */
public class PushException extends MessageException
{
    //--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a PushException.
     */
    public PushException()
    {
    }

    /**
     * Required constructor for localization.
     *
     * @param loader The resource loader for this class.
     */
    public PushException(ResourceLoader loader)
    {
        // Delegates to the matching MessageException constructor, which takes its text from the
        // given loader.
        super(loader);
    }
    
    /**
     * Creates a PushException with an explicit detail string.
     *
     * @param detail The detail string.
     */
    public PushException(String detail)
    {
        // The detail string becomes the exception's detail text.
        super(detail);
    }

    /**
     * Creates a PushException with an explicit detail string.
     * Also includes the wrapped exception.
     * 
     * @param detail The detail string.
     * @param wrap An instance of a wrapped instance that caused this exception.
     */
    public PushException(String detail, Throwable wrap)
    {
        // The wrapped throwable is kept as the cause alongside the detail.
        super(detail, wrap);
    }
    
    /**
     * Same behavior as the MessageException's constructor.
     * 
     * @param e A wrapped instance that caused this exception.
     */
    public PushException(Throwable e)
    {
        // Wraps the given throwable with no explicit detail string.
        super(e);
    }

    //--------------------------------------------------------------------------
    //
    // Private Constants
    //
    //--------------------------------------------------------------------------
    
    private static final long serialVersionUID = -1026432458687586155L;
}
