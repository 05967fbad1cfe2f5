package flex.data.assemblers;

import flex.data.config.DatasourceSettings;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * ConnectionHelper providing connections from a <code>javax.sql.DataSource</code> looked up in
 * JNDI under the name the settings give.
 */
public class DataSourceConnectionHelper extends AbstractConnectionHelper
{
    protected DatasourceSettings ds;

    private DataSource dataSource;

    /**
     * Creates the helper; the data source is looked up on the first connection.
     *
     * @param ds the data source settings
     */
    public DataSourceConnectionHelper(DatasourceSettings ds)
    {
        super(ds);
        this.ds = ds;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        DataSource source = lookupDataSource();
        int loginTimeout = getLoginTimeout();
        // -1 leaves the data source's login timeout as it is.
        if (loginTimeout != -1)
            source.setLoginTimeout(loginTimeout);
        return source.getConnection();
    }

    private synchronized DataSource lookupDataSource() throws SQLException
    {
        if (dataSource == null)
        {
            try
            {
                dataSource = (DataSource)new InitialContext().lookup(ds.getDatasource());
            }
            catch (NamingException ne)
            {
                throw new SQLException("Unable to look up the data source '" + ds.getDatasource() + "': " + ne.getMessage(), ne);
            }
        }
        return dataSource;
    }
}
