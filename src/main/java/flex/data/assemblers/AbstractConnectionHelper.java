package flex.data.assemblers;

import flex.data.config.DatabaseDriverSettings;
import flex.data.config.DatasourceSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Hands out the JDBC connections of a SQL destination, from a driver or from a data source.
 */
public abstract class AbstractConnectionHelper
{
    private final DatabaseDriverSettings driverSettings;
    private final DatasourceSettings datasourceSettings;

    /**
     * Creates a helper for connections opened through a JDBC driver.
     *
     * @param settings the driver settings
     */
    protected AbstractConnectionHelper(DatabaseDriverSettings settings)
    {
        this.driverSettings = settings;
        this.datasourceSettings = null;
    }

    /**
     * Creates a helper for connections taken from a data source.
     *
     * @param settings the data source settings
     */
    protected AbstractConnectionHelper(DatasourceSettings settings)
    {
        this.driverSettings = null;
        this.datasourceSettings = settings;
    }

    /**
     * Returns a new connection; the caller closes it.
     *
     * @return a connection
     * @throws SQLException when no connection can be had
     */
    public abstract Connection getConnection() throws SQLException;

    /**
     * Returns the login timeout of the settings in seconds.
     *
     * @return the login timeout, -1 to leave the current one unchanged
     */
    public int getLoginTimeout()
    {
        return driverSettings != null ? driverSettings.getLoginTimeout() : datasourceSettings.getLoginTimeout();
    }

    /**
     * Closes a statement and then a connection, either of which may be null; errors are ignored.
     *
     * @param ps the statement
     * @param c the connection
     */
    public static void closeConnection(PreparedStatement ps, Connection c)
    {
        if (ps != null)
        {
            try
            {
                ps.close();
            }
            catch (Exception e)
            {
                // Closing is best effort.
            }
        }
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (Exception e)
            {
                // Closing is best effort.
            }
        }
    }
}
