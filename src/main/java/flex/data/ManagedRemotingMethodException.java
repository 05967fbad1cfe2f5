package flex.data;

import flex.messaging.config.ConfigurationException;

/**
 * Thrown when a method of a managed remote service carries more than one of the annotations
 * that decide its kind (@Create, @Delete, @Fill or @FillAssociation, @FindItem, @Get, @Update,
 * @RemotingInclude).
 */
public class ManagedRemotingMethodException extends ConfigurationException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception for a method of a service class.
     *
     * @param serviceClass the managed remote service class
     * @param methodName the name of the method
     */
    public ManagedRemotingMethodException(Class serviceClass, String methodName)
    {
        super();
        setMessage("Method '" + methodName + "' of managed remote service '" + serviceClass.getName()
                + "' has more than one of the annotations @Create, @Delete, @Fill/@FillAssociation, @FindItem, @Get, @Update and @RemotingInclude.");
    }
}
