package flex.data.assemblers;

/**
 * One parameter of a configured SQL statement or stored procedure call: the name of the item
 * property it takes its value from (or writes an output value to), its direction, and whether it
 * stands inside an IN (...) list, where an array value expands to one marker per element.
 */
public class SQLParam
{
    /**
     * The property name; a name starting with "_PREV_" reads the property after the prefix from the
     * previous version of the item.
     */
    String name;

    /**
     * Whether the parameter's marker stands inside an IN (...) list.
     */
    boolean inClause;

    private final boolean inputParam;
    private final boolean outputParam;

    /**
     * Creates an input parameter.
     *
     * @param name the property name
     */
    public SQLParam(String name)
    {
        this(name, true, false);
    }

    /**
     * Creates a parameter with the given direction; an INOUT parameter is both.
     *
     * @param name the property name
     * @param inputParam whether a value is bound to the parameter
     * @param outputParam whether the parameter returns a value
     */
    public SQLParam(String name, boolean inputParam, boolean outputParam)
    {
        this.name = name;
        this.inputParam = inputParam;
        this.outputParam = outputParam;
    }

    /**
     * Returns the property name.
     *
     * @return the property name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns whether a value is bound to this parameter.
     *
     * @return true for IN and INOUT parameters
     */
    public boolean isInputParam()
    {
        return inputParam;
    }

    /**
     * Returns whether this parameter returns a value.
     *
     * @return true for OUT and INOUT parameters
     */
    public boolean isOutputParam()
    {
        return outputParam;
    }

    /**
     * Returns the name with its direction, for logging.
     *
     * @return a description of the parameter
     */
    public String toString()
    {
        return name + (inputParam ? (outputParam ? " INOUT" : " IN") : " OUT") + (inClause ? " (IN list)" : "");
    }
}
