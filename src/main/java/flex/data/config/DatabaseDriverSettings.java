package flex.data.config;

/**
 * Connection settings of a SQL destination that opens its connections through <code>java.sql.DriverManager</code>.
 */
public class DatabaseDriverSettings
{
    private String driverClass;
    private String url;
    private String user;
    private String password;
    private int loginTimeout = -1;

    /**
     * Creates empty settings.
     */
    public DatabaseDriverSettings()
    {
    }

    /**
     * Returns the JDBC driver class name.
     *
     * @return the JDBC driver class name
     */
    public String getDriverClass()
    {
        return driverClass;
    }

    /**
     * Sets the JDBC driver class name.
     *
     * @param driverClass the JDBC driver class name
     */
    public void setDriverClass(String driverClass)
    {
        this.driverClass = driverClass;
    }

    /**
     * Returns the JDBC URL.
     *
     * @return the JDBC URL
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Sets the JDBC URL.
     *
     * @param url the JDBC URL
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Returns the database user, or null to connect without one.
     *
     * @return the database user, or null to connect without one
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Sets the database user, or null to connect without one.
     *
     * @param user the database user, or null to connect without one
     */
    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * Returns the password of the database user.
     *
     * @return the password of the database user
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Sets the password of the database user.
     *
     * @param password the password of the database user
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Returns the login timeout in seconds, -1 to leave the driver manager's as it is.
     *
     * @return the login timeout in seconds, -1 to leave the driver manager's as it is
     */
    public int getLoginTimeout()
    {
        return loginTimeout;
    }

    /**
     * Sets the login timeout in seconds, -1 to leave the driver manager's as it is.
     *
     * @param loginTimeout the login timeout in seconds, -1 to leave the driver manager's as it is
     */
    public void setLoginTimeout(int loginTimeout)
    {
        this.loginTimeout = loginTimeout;
    }
}
