package flex.data.config;

/**
 * A named SQL statement, such as a fill or count query of a SQL destination.
 */
public class NamedSQLSettings
{
    private String name;
    private String sql;

    /**
     * Creates empty settings.
     */
    public NamedSQLSettings()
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
     * Returns the SQL, with named parameters between '#' characters.
     *
     * @return the SQL, with named parameters between '#' characters
     */
    public String getSQL()
    {
        return sql;
    }

    /**
     * Sets the SQL, with named parameters between '#' characters.
     *
     * @param sql the SQL, with named parameters between '#' characters
     */
    public void setSQL(String sql)
    {
        this.sql = sql;
    }
}
