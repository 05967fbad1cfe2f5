package flex.data.config;

/**
 * One parameter of a stored procedure call: the item property it reads or writes and its direction.
 */
public class SQLParamSettings
{
    private String propertyValue;
    private String type;

    /**
     * Creates empty settings.
     */
    public SQLParamSettings()
    {
    }

    /**
     * Returns the name of the item property the parameter reads or writes.
     *
     * @return the name of the item property the parameter reads or writes
     */
    public String getPropertyValue()
    {
        return propertyValue;
    }

    /**
     * Sets the name of the item property the parameter reads or writes.
     *
     * @param propertyValue the name of the item property the parameter reads or writes
     */
    public void setPropertyValue(String propertyValue)
    {
        this.propertyValue = propertyValue;
    }

    /**
     * Returns the direction, IN, OUT or INOUT; null means IN.
     *
     * @return the direction, IN, OUT or INOUT; null means IN
     */
    public String getType()
    {
        return type;
    }

    /**
     * Sets the direction, IN, OUT or INOUT; null means IN.
     *
     * @param type the direction, IN, OUT or INOUT; null means IN
     */
    public void setType(String type)
    {
        this.type = type;
    }
}
