package flex.data.config;

/**
 * A named stored procedure call, such as a fill or count query of a SQL destination.
 */
public class NamedSQLProcedureSettings
{
    private String name;
    private SQLProcedureSettings procedureSettings;

    /**
     * Creates empty settings.
     */
    public NamedSQLProcedureSettings()
    {
    }

    /**
     * Returns the query name.
     *
     * @return the query name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the query name.
     *
     * @param name the query name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the procedure call.
     *
     * @return the procedure call
     */
    public SQLProcedureSettings getProcedureSettings()
    {
        return procedureSettings;
    }

    /**
     * Sets the procedure call.
     *
     * @param procedureSettings the procedure call
     */
    public void setProcedureSettings(SQLProcedureSettings procedureSettings)
    {
        this.procedureSettings = procedureSettings;
    }
}
