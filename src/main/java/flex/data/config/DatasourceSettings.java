package flex.data.config;

/**
 * Connection settings of a SQL destination that takes its connections from a JNDI data source.
 */
public class DatasourceSettings
{
    private String datasource;
    private int loginTimeout = -1;

    /**
     * Creates empty settings.
     */
    public DatasourceSettings()
    {
    }

    /**
     * Returns the JNDI name of the data source.
     *
     * @return the JNDI name of the data source
     */
    public String getDatasource()
    {
        return datasource;
    }

    /**
     * Sets the JNDI name of the data source.
     *
     * @param datasource the JNDI name of the data source
     */
    public void setDatasource(String datasource)
    {
        this.datasource = datasource;
    }

    /**
     * Returns the login timeout in seconds, -1 to leave the data source's as it is.
     *
     * @return the login timeout in seconds, -1 to leave the data source's as it is
     */
    public int getLoginTimeout()
    {
        return loginTimeout;
    }

    /**
     * Sets the login timeout in seconds, -1 to leave the data source's as it is.
     *
     * @param loginTimeout the login timeout in seconds, -1 to leave the data source's as it is
     */
    public void setLoginTimeout(int loginTimeout)
    {
        this.loginTimeout = loginTimeout;
    }
}
