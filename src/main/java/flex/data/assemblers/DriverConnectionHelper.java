/*
 * Opens JDBC connections through DriverManager using the URL, driver class and optional user and
 * password from the database driver settings. Each getConnection call applies any configured login
 * timeout, loads the driver class, then returns a new connection.
 */
package flex.data.assemblers;

import flex.data.config.DatabaseDriverSettings;
import flex.messaging.MessageBroker;
import flex.messaging.util.ClassUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * ConnectionHelper providing connections using <code>java.sql.DriverManager</code>
 * based on the given database driver settings.
 */
public class DriverConnectionHelper extends AbstractConnectionHelper implements SQLAssemblerConstants
{

    public static final int TIMEOUT_DEFAULT = 20;
    
    protected DatabaseDriverSettings ds;


    public DriverConnectionHelper(DatabaseDriverSettings ds) {
        super(ds);
        this.ds = ds;
    }


    @Override
    public Connection getConnection() throws SQLException {
        Connection c = null;
        int loginTimeout = getLoginTimeout();

        // A value of -1 leaves DriverManager's login timeout unchanged. Any other value is set
        // process-wide, because DriverManager's timeout is static and shared by all callers.
        if (loginTimeout != -1)
          DriverManager.setLoginTimeout(loginTimeout);
        
        MessageBroker messageBroker = MessageBroker.getMessageBroker(null);
        // loads the JDBC driver class so that it registers itself with DriverManager
        ClassUtil.createClass(ds.getDriverClass(), messageBroker != null ? messageBroker.getClassLoader() : null);
        if (ds.getUser() != null) {
            c = DriverManager.getConnection(ds.getUrl(), ds.getUser(), ds.getPassword());
        } else {
            c = DriverManager.getConnection(ds.getUrl());
        }
        return c;

    }



}
