/*
 * Maps data operations (fill, count, get, create, update and delete) onto configured SQL
 * statements and stored procedures run over JDBC, and returns rows as ASObject maps. initialize
 * reads the server settings into a connection helper and one SQLFactory.SQL structure per
 * operation. start then resolves the DataDestination and derives the return type, so both must run
 * before any operation. Each operation takes a connection from the helper, binds values from the
 * client object through setSQLParameters, executes, converts rows with convertResultSetToObject,
 * and closes the statement and connection in a finally block. JDBC failures are logged and
 * rethrown as AdapterException, and updates or deletes that touch zero rows become
 * DataSyncException carrying the server's current item.
 */
package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataSyncException;
import flex.data.adapters.AdapterException;
import flex.data.config.DatabaseDriverSettings;
import flex.data.config.DatasourceSettings;
import flex.data.config.NamedSQLProcedureSettings;
import flex.data.config.NamedSQLSettings;
import flex.data.config.SQLProcedureSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.BeanProxy;
import flex.messaging.io.MapProxy;
import flex.messaging.io.amf.ASObject;
import flex.messaging.log.Log;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An assembler that runs configured SQL statements and stored procedures
 * over JDBC.
 */
@SuppressWarnings("deprecation")
public class SQLAssembler extends AbstractAssembler implements SQLAssemblerConstants
{
    //--------------------------------------------------------------------------
    //
    // Static Constants
    //
    //--------------------------------------------------------------------------

    public static final String LOG_CATEGORY = "Service.Data.SQL";

    //--------------------------------------------------------------------------
    //
    // Protected Member Variables
    //
    //--------------------------------------------------------------------------

    protected DataDestination dataDestination;
    /**
     * Source of every JDBC connection. It is replaced whenever datasource or driver settings are
     * set, so only the most recently set kind of settings is in effect.
     */
    protected AbstractConnectionHelper connectionHelper;
    /**
     * At most one of databaseDriverSettings and datasourceSettings is non-null, because each
     * setter clears the other.
     */
    protected DatabaseDriverSettings databaseDriverSettings;
    protected DatasourceSettings datasourceSettings;
    protected SQLFactory sqlFactory;
    /**
     * Fill queries keyed by the query name that a client passes as the first fill parameter. The
     * map is created lazily by addFillSQL or addFillProcedure, or replaced as a whole by
     * initSQLQueryFactory.
     */
    protected Map fillSqlStructures;
    /**
     * Count queries keyed like the fill map. While this map is null, count falls back to the fill
     * map and answers -1 for a known name.
     */
    protected Map countSqlStructures;
    /**
     * Structures for single-item operations. Each stays null until configured, and the matching
     * operation then raises an AdapterException before running any SQL.
     */
    protected SQLFactory.SQL getSqlStructure;
    protected SQLFactory.SQL deleteSqlStructure;
    /**
     * Statements that createItem runs in list order. The list may hold the insert together with an
     * id query placed before or after it.
     */
    protected List createSqlStructure;
    protected SQLFactory.SQL updateSqlStructure;
    /**
     * Type stamped on every ASObject built from a row. Only setJavaClass sets it (the bare class
     * name) or setActionscriptClass (the name prefixed with '>'); it stays null when neither is
     * called.
     */
    protected String returnType;
    protected String actionscriptClass;
    protected String javaClass;

    private static final String FROM_SQL_EXC = " from SQLException: ";
    private static final String ERR_STR = " error=";
    private static final String SQL_ASSEMBLER_JDBC_EXC =
        "SQL Assembler jdbc exception on operation=";
    private static final String SQL_EXC_MSG = " sqlError= ";
    /**
     * Marks a parameter bound from the previous version of the object. The prefix plus one
     * following character is stripped to get the property name, so _PREV_ID reads property ID.
     */
    private static final String PREV_PREFIX = "_PREV";

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a new <code>SQLAssembler</code> instance and initializes the
     * SQL factory.
     */
    public SQLAssembler()
    {
        // The factory is created here rather than in initialize, so setDestinationId and the
        // add/set SQL methods can be used before initialization.
        sqlFactory = new SQLFactory();
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    // --- Initialize, start and stop methods

    @Override
    public void initialize(String id, ConfigMap properties)
    {
        // Set defaults.
        super.destinationId = id;
        // The factory keeps its own copy of the destination id, so every change of id must be
        // pushed to it, as setDestinationId also does.
        sqlFactory.setDestinationId(super.destinationId);
        // Set properties.
        if ((properties != null) && (properties.size() != 0))
        {
            // A null or empty properties map leaves the connection helper and every statement
            // structure unset.
            ConfigMap serverSettings = properties.getPropertyAsMap("server", null);

            if (serverSettings != null)
            {
                // Get connection (datasource) settings from server tag.
                generateConnectionHelper(serverSettings);
                // This replaces every statement structure wholesale, discarding any added earlier
                // through addFillSQL and the other setters.
                initSQLQueryFactory(serverSettings);

                // Get the type for return objects.
                String javaReturnClass = serverSettings.getPropertyAsString("java-class", null);
                String actionscriptReturnClass = serverSettings.getPropertyAsString("actionscript-class", null);

                // Only one return class can be specified.
                if ((javaReturnClass != null) && (actionscriptReturnClass != null))
                {
                    AdapterException ae = new AdapterException();
                    ae.setMessage(11262, new Object[] {destinationId});
                    throw ae;
                }

                if (javaReturnClass != null)
                {
                    // Only the field is stored here. returnType is derived later, when start
                    // passes this value to setJavaClass.
                    javaClass = javaReturnClass;
                }
                else if (actionscriptReturnClass != null)
                {
                    actionscriptClass = actionscriptReturnClass;
                }
            }

            ConfigMap metadata = properties.getPropertyAsMap("metadata", null);
            if (metadata != null)
            {
                StringBuffer associations = new StringBuffer();
                // Association mappings are refused. Each declared kind is collected so that one
                // error names them all; for example, one-to-many plus many-to-one gives
                // 'one-to-many many-to-one '.
                List unsupportedTags = metadata.getPropertyAsList("one-to-many", null);
                if (unsupportedTags != null)
                    associations.append("one-to-many").append(' ');
                unsupportedTags = metadata.getPropertyAsList("many-to-many", null);
                if (unsupportedTags != null)
                    associations.append("many-to-many").append(' ');
                unsupportedTags = metadata.getPropertyAsList("one-to-one", null);
                if (unsupportedTags != null)
                    associations.append("one-to-one").append(' ');
                unsupportedTags = metadata.getPropertyAsList("many-to-one", null);
                if (unsupportedTags != null)
                    associations.append("many-to-one").append(' ');
                if (associations.length() != 0)
                {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(11268, new Object[] {destinationId, associations.toString()});
                    throw ce;
                }
            }
        }
    }

    @Override
    public void start()
    {
        // Repeated calls are ignored once the assembler has started.
        if (!isStarted())
        { 
            super.start();
            // The destination id is needed to look up the DataDestination whose metadata supplies
            // identity property names for create, update and delete.
            if (destinationId == null)
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(11209);
                throw ce;
            }
            this.dataDestination = DataDestination.getDataDestination(destinationId);
            // Passing the configured class through its setter computes returnType and, now that
            // the destination is known, can warn about a conflicting item-class.
            if (javaClass != null)
                setJavaClass(javaClass);
            if (actionscriptClass != null)
                setActionscriptClass(actionscriptClass);
        }
    }

    @Override
    public void stop()
    {
        // Only a started assembler is stopped. The connection helper and statement structures are
        // kept, so a later start can reuse them.
        if (isStarted())
        {
            super.stop();
        }
    }

    // --- Getter/setter methods

    public void setDestinationId(String id)
    {
        super.destinationId = id;
        if (sqlFactory != null)
        {
            sqlFactory.setDestinationId(super.destinationId);
        }
    }

    public String getDestinationId()
    {
        return super.destinationId;
    }

    public DatasourceSettings getDatasourceSettings()
    {
        return datasourceSettings;
    }

    public void setDatasourceSettings(DatasourceSettings ds)
    {
        // Clearing the driver settings keeps the two kinds of connection exclusive.
        databaseDriverSettings = null;
        datasourceSettings = ds;
        connectionHelper = new DataSourceConnectionHelper(ds);
    }

    public DatabaseDriverSettings getDatabaseDriverSettings()
    {
        return databaseDriverSettings;
    }

    public void setDatabaseDriverSettings(DatabaseDriverSettings ds)
    {
        datasourceSettings = null;
        databaseDriverSettings = ds;
        connectionHelper = new DriverConnectionHelper(ds);
    }

    public String getActionscriptClass()
    {
        return actionscriptClass;
    }

    public void setActionscriptClass(String actionscriptClass)
    {
        // The Java and ActionScript return classes are exclusive, so setting one clears the other.
        if (javaClass != null)
            javaClass = null;
        // dataDestination is assigned only in start, so the item-class check runs only once the
        // assembler has started.
        if (isStarted() && Log.isWarn() && (dataDestination.getItemClass() != null))
            Log.getLogger(LOG_CATEGORY).warn(
                destinationId + " specifies both item-class and actionscript-class which means you're mixing strong and anonymous types." +
                " Please restrict anonymous types to server using item-class or client using actionscript-class." +
                " If strong types are used on both client and server, you must use RemoteClass[alias=('server.Object')] on the ActionScript class and remove item-class from the destination.");
        this.actionscriptClass = actionscriptClass;
        // The leading '>' sets this form apart from the bare Java class name that setJavaClass
        // stores in returnType.
        returnType = ">" + actionscriptClass;
    }

    public String getJavaClass()
    {
        return javaClass;
    }

    public void setJavaClass(String javaClass)
    {
        if (actionscriptClass != null)
            actionscriptClass = null;
        if (isStarted() && Log.isWarn() && (dataDestination.getItemClass() != null))
            Log.getLogger(LOG_CATEGORY).warn(
                destinationId + " specifies both item-class and java-class which means you're mixing strong and anonymous types." +
                " Please restrict anonymous types to server using item-class or client using java-class." +
                " If strong types are used on both client and server, you must use RemoteClass[alias=('server.Object')] on the ActionScript class and remove item-class from the destination.");
        this.javaClass = javaClass;
        returnType = javaClass;
    }

    // --- Fill SQL methods

    public Map getFillSQLStructure()
    {
        return fillSqlStructures;
    }

    public void addFillSQL(NamedSQLSettings sqlSettings)
    {
        // The map is created even when the settings are null, so later lookups find an empty map.
        // A duplicate name replaces the earlier query.
        if (fillSqlStructures == null)
        {
            fillSqlStructures = new HashMap();
        }
        if (sqlSettings != null)
        {
            fillSqlStructures.put(sqlSettings.getName(), sqlFactory.generateFillSqlStructure(sqlSettings.getSQL()));
        }
    }

    public void addFillProcedure(NamedSQLProcedureSettings sqlSettings)
    {
        if (fillSqlStructures == null)
        {
            fillSqlStructures = new HashMap();
        }
        // There is no null check here, so the settings must be non-null. A duplicate name replaces
        // the earlier entry.
        SQLProcedureSettings procedureSettings = sqlSettings.getProcedureSettings();
        fillSqlStructures.put(sqlSettings.getName(), sqlFactory.generateFillSqlStructureForProcedure(procedureSettings.getName(), procedureSettings.getProcedureParamsSettings()));
    }

    public void removeFillSQL(String name)
    {
        // Assumes the fill map already exists, that is, a fill query was added or initialized
        // earlier.
        if (fillSqlStructures.containsKey(name))
            fillSqlStructures.remove(name);
    }

    // --- Count SQL methods

    public void addCountSQL(NamedSQLSettings sqlSettings)
    {
        if (countSqlStructures == null)
        {
            countSqlStructures = new HashMap();
        }
        if (sqlSettings != null)
        {
            // As with fills, a duplicate name replaces the earlier count query, and null settings
            // still leave an empty map behind.
            countSqlStructures.put(sqlSettings.getName(), sqlFactory.generateCountSqlStructure(sqlSettings.getSQL()));
        }
    }

    public Map getCountSQLStructure()
    {
        return countSqlStructures;
    }

    public void addCountProcedure(NamedSQLProcedureSettings sqlSettings)
    {
        if (countSqlStructures == null)
        {
            countSqlStructures = new HashMap();
        }
        SQLProcedureSettings procedureSettings = sqlSettings.getProcedureSettings();
        countSqlStructures.put(sqlSettings.getName(), sqlFactory.generateCountSqlStructureForProcedure(procedureSettings.getName(), procedureSettings.getProcedureParamsSettings()));
    }

    public void removeCountSQL(String name)
    {
        if (countSqlStructures.containsKey(name))
            countSqlStructures.remove(name);
    }

    public SQLFactory.SQL getGetItemSQLStructure()
    {
        return getSqlStructure;
    }

    public void setGetItemSQL(String sql)
    {
        if (sql != null)
        {
            // A null SQL leaves the existing get-item structure in place instead of clearing it.
            getSqlStructure = sqlFactory.generateGetSqlStructure(sql);
        }
    }

    public List getCreateItemSQL()
    {
        return createSqlStructure;
    }

    public void setGetItemProcedure(SQLProcedureSettings sqlSettings)
    {
        getSqlStructure = sqlFactory.generateGetSqlStructureForProcedure(sqlSettings.getName(), sqlSettings.getProcedureParamsSettings());
    }

    public void setCreateItemSQL(String sql, String idQuery, boolean processIdQueryFirst)
    {
        // Each call discards earlier create statements, including one set by
        // setCreateItemProcedure.
        this.createSqlStructure = new ArrayList();

        // When processIdQueryFirst is true, the id query runs before the insert, so the fetched
        // identity is on the object when the insert binds its values. For example, (sql, idQuery,
        // true) yields [idQuery, create] and (sql, idQuery, false) yields [create, idQuery].
        if (processIdQueryFirst && (idQuery != null))
            this.createSqlStructure.add(sqlFactory.generateIdQuerySqlStructure(idQuery));

        if (sql != null)
            this.createSqlStructure.add(sqlFactory.generateCreateSqlStructure(sql));

        if (!processIdQueryFirst && (idQuery != null))
            this.createSqlStructure.add(sqlFactory.generateIdQuerySqlStructure(idQuery));
    }

    public void setCreateItemProcedure(SQLProcedureSettings sqlSettings)
    {
        this.createSqlStructure = new ArrayList();

        // A procedure create is a single callable statement. createItem copies the identity from
        // its output parameters instead of running an id query.
        this.createSqlStructure.add(sqlFactory.generateCreateSqlStructureForProcedure(sqlSettings.getName(), sqlSettings.getProcedureParamsSettings()));
    }

    public SQLFactory.SQL getDeleteItemSQLStructure()
    {
        return deleteSqlStructure;
    }

    public void setDeleteItemSQL(String sql)
    {
        if (sql != null)
        {
            deleteSqlStructure = sqlFactory.generateDeleteSqlStructure(sql);
        }
    }

    public void setDeleteItemProcedure(SQLProcedureSettings sqlSettings)
    {
        deleteSqlStructure = sqlFactory.generateDeleteSqlStructureForProcedure(sqlSettings.getName(), sqlSettings.getProcedureParamsSettings());
    }

    public void setUpdateItemSQL(String sql)
    {
        if (sql != null)
        {
            updateSqlStructure = sqlFactory.generateUpdateSqlStructure(sql);
        }
    }

    public void setUpdateItemProcedure(SQLProcedureSettings sqlSettings)
    {
        updateSqlStructure = sqlFactory.generateUpdateSqlStructureForProcedure(sqlSettings.getName(), sqlSettings.getProcedureParamsSettings());
    }

    // --- Other public methods

    /**
     * This method is called from initialize to get the connection (datasource) settings
     * from the server tag.
     */
    private void generateConnectionHelper(ConfigMap serverSettings)
    {
        // The database tag must name exactly one of datasource and driver-class. Each missing or
        // conflicting combination raises its own ConfigurationException.
        ConfigMap database = serverSettings.getPropertyAsMap("database", null);
        // Validate the database tag.
        if (database == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(11252, new Object[] {destinationId});
            throw ce;
        }

        // Validate the db attributes.
        String datasource = database.getPropertyAsString("datasource", null);
        String driverClass = database.getPropertyAsString("driver-class", null);
        if (datasource != null && driverClass != null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(11253, new Object[] {destinationId});
            throw ce;
        }
        if (datasource == null && driverClass == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(11254, new Object[] {destinationId});
            throw ce;
        }

        if (datasource != null)
        {
            DatasourceSettings ds = new DatasourceSettings();
            ds.setDatasource(datasource);
            // Validate login-timeout.
            int loginTimeout = database.getPropertyAsInt("login-timeout", -1);
            ds.setLoginTimeout(loginTimeout);
            // Set datasource settings and connection helper.
            setDatasourceSettings(ds);
        }
        else
        {
            // Get the url info.
            String url = database.getPropertyAsString("url", null);
            // A url is required only for driver connections. Username and password may be absent
            // and are passed on as null.
            if (url == null)
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(11255, new Object[] {destinationId});
                throw ce;
            }
            String user = database.getPropertyAsString("username", null);
            String password = database.getPropertyAsString("password", null);
            int loginTimeout = database.getPropertyAsInt("login-timeout", DriverConnectionHelper.TIMEOUT_DEFAULT);

            DatabaseDriverSettings ds = new DatabaseDriverSettings();
            ds.setUrl(url);
            ds.setDriverClass(driverClass);
            ds.setUser(user);
            ds.setPassword(password);
            ds.setLoginTimeout(loginTimeout);
            // Set database driver settings and connection helper.
            setDatabaseDriverSettings(ds);
        }
    }

    /**
     * Initialize the SQL query factory structures from the server settings.
     * @param serverSettings server settings from the message broker
     */
    protected void initSQLQueryFactory(ConfigMap serverSettings)
    {
        if (serverSettings != null)
        {
            // Every structure is reassigned, even for operations the settings do not mention, so
            // these fields take whatever the factory returns in that case.
            fillSqlStructures = sqlFactory.generateFillSqlStructures(serverSettings);
            countSqlStructures = sqlFactory.generateCountSqlStructures(serverSettings);
            getSqlStructure = sqlFactory.generateGetSqlStructure(serverSettings);
            deleteSqlStructure = sqlFactory.generateDeleteSqlStructure(serverSettings);
            createSqlStructure = sqlFactory.generateCreateSqlStructure(serverSettings);
            updateSqlStructure = sqlFactory.generateUpdateSqlStructure(serverSettings);
        }
    }

    // --- AssemblerAdapter overridden methods

    /**
     * Checks the SQL of the first query of the ones passed in to see if it is a page
     * query.
     */
    @Override
    public boolean useFillPage(List params)
    {
        boolean pageQuery = false;
        // Only the first parameter, the query name, is looked at. An empty list or an unknown name
        // gives false.
        if ((params != null) && (params.size() != 0))
        {
            SQLFactory.SQL fillSqlStructure = (SQLFactory.SQL) fillSqlStructures.get(params.get(0));
            if (Log.isDebug())
            {
                Log.getLogger(LOG_CATEGORY).debug("SQL Assembler useFillPage(" + params.get(0) + ") -> " +
                    ((fillSqlStructure != null && fillSqlStructure.pageQuery)? "true" : "false"));
            }
            if (fillSqlStructure != null)
            {
                pageQuery = fillSqlStructure.pageQuery;
            }
        }
        return pageQuery;
    }

    /**
     * Returns a count from a ResultSet.
     */
    @Override
    public int count(List countParameters)
    {
        int count = 0;

        Connection c = null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        // The first count parameter must be the query name. An optional second one supplies the
        // values for its SQL parameters.
        if ((countParameters == null) || (countParameters.size() == 0))
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(11267, new Object[] {"count", destinationId});
            throw aex;
        }
        try
        {
            // The connection is taken before the query name is checked, so the finally block
            // closes it on every path.
            c = connectionHelper.getConnection();
            String queryName = (String) countParameters.get(0);

            // Once a count map exists it decides alone: a name missing from it fails even if a
            // fill query of that name exists.
            if (countSqlStructures != null)
            {
                SQLFactory.SQL countSqlStructure = (SQLFactory.SQL)countSqlStructures.get(queryName);
                if (countSqlStructure != null)
                {
                    warnOnOutputParameters(countSqlStructure, "count", queryName);

                    ps = countSqlStructure.getStatement(c);

                    // Without a second parameter, the statement runs with no values bound.
                    if (countParameters.size() > 1)
                    {
                        ps = setSQLParameters(
                                countSqlStructure,
                                countParameters.get(1),
                                null, ps, "count");
                    }

                    rs = ps.executeQuery();
                    // The result must be exactly one row, and its first column is read as the
                    // count. Zero rows or a second row both raise an AdapterException.
                    boolean hasResult = rs.next();
                    if (hasResult)
                    {
                        count = rs.getInt(1);
                        if (rs.next())
                        {
                            if (Log.isDebug())
                                Log.getLogger(LOG_CATEGORY).debug("count must return a single integer representing the count in the ResultSet");
                            AdapterException ae = new AdapterException();
                            ae.setMessage(11256);
                            throw ae;
                        }
                    }
                    else
                    {
                        if (Log.isDebug())
                            Log.getLogger(LOG_CATEGORY).debug("count must return a single integer representing the count in the ResultSet");
                        AdapterException ae = new AdapterException();
                        ae.setMessage(11256);
                        throw ae;
                    }
                }
                else
                {
                    AdapterException ae = new AdapterException();
                    ae.setMessage(11257,
                                  new Object[] {queryName, "count", destinationId});
                    throw ae;
                }
            }
            else
                if (fillSqlStructures != null)
                {
                    SQLFactory.SQL fillSqlStructure = (SQLFactory.SQL)fillSqlStructures.get(queryName);
                    if (fillSqlStructure != null)
                    {
                        // no count query, only a matching fill query: count is unknown
                        count = -1;
                    }
                    else
                    {
                        AdapterException ae = new AdapterException();
                        ae.setMessage(11257,
                                      new Object[] {queryName, "count", destinationId});
                        throw ae;
                    }
                }
                else
                {
                    AdapterException ae = new AdapterException();
                    ae.setMessage(11257,
                                  new Object[] {queryName, "count", destinationId});
                    throw ae;
                }
        }
        catch (SQLException sqe)
        {
            // Only SQLException is caught and turned into an AdapterException. AdapterExceptions
            // thrown inside the try pass through unchanged.
            if (Log.isError())
            {
                String sqlError = FROM_SQL_EXC + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).error(
                    SQL_ASSEMBLER_JDBC_EXC + "count" + ERR_STR +
                                       ExceptionUtil.toString(sqe) +
                                       StringUtils.NEWLINE + SQL_EXC_MSG + sqlError);
            }
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                }
            }
            // The result set is closed first, then the statement and connection together.
            AbstractConnectionHelper.closeConnection(ps, c);
        }

        return count;
    }

    /**
     * Creates a new item.
     */
    @Override
    public void createItem(Object createItem)
    {
        // One proxy is shared by every statement in the create list, so identity values written by
        // an id query or by output parameters are seen by the statements that follow.
        BeanProxy proxy = new MapProxy(createItem);

        Connection c = null;
        PreparedStatement ps = null;

        try
        {
            c = connectionHelper.getConnection();

            // At least one non-id statement is required. An empty list, or a list holding only an
            // id query, is rejected before any SQL runs.
            if (createSqlStructure == null || createSqlStructure.size() <= 0)
            {
                AdapterException ae = new AdapterException();
                ae.setMessage(11258,
                              new Object[] {"create-item", destinationId});
                throw ae;
            }
            else if (createSqlStructure.size() == 1)
            {
                SQLFactory.SQL sqlStructure = (SQLFactory.SQL) createSqlStructure.get(0);
                if (sqlStructure.isIdQuery())
                {
                    AdapterException ae = new AdapterException();
                    ae.setMessage(11258,
                                  new Object[] {"create-item", destinationId});
                    throw ae;
                }
            }

            for (int i = 0; i < createSqlStructure.size(); i++)
            {
                SQLFactory.SQL sqlStructure = (SQLFactory.SQL) createSqlStructure.get(i);

                // Null entries in the list are skipped.
                if (sqlStructure != null && !sqlStructure.isIdQuery())
                {
                    warnOnOutputParameterForCreate(sqlStructure);
                    try
                    {
                        // Each statement gets its own PreparedStatement, which the inner finally
                        // closes before the next one is prepared.
                        ps = sqlStructure.getStatement(c);
                        ps = setSQLParameters(sqlStructure,
                                proxy,
                                null, ps, "create-item");
                        int countUpdated = ps.executeUpdate();
                        // Zero updated rows is an error only for plain prepared statements. A
                        // procedure is not checked this way; its output parameters are copied into
                        // the proxy whatever count it returned.
                        if (countUpdated == 0 && sqlStructure instanceof SQLFactory.PreparedStatementHandler)
                        {
                            if (Log.isWarn())
                                Log.getLogger(LOG_CATEGORY).warn("SQL Assembler createItem failed to update any item.");
                            AdapterException ae = new AdapterException();
                            ae.setMessage(11256);
                            throw ae;
                        }
                        else if (sqlStructure instanceof SQLFactory.CallableStatementHandler)
                        {
                            // For procedure calls that update/insert the object,
                            // set the identity on the object based on the output params.
                            sqlStructure.processOutputParameters(ps, proxy);
                        }
                    }
                    finally
                    {
                        if (ps != null)
                        {
                            try
                            {
                                ps.close();
                            }
                            catch (SQLException t)
                            {
                            }
                        }
                    }
                }
                else if (sqlStructure != null && sqlStructure.isIdQuery())
                {
                    // An id query held by a callable structure is skipped, and only plain id
                    // queries are run to fetch the identity.
                    if (!(sqlStructure instanceof SQLFactory.CallableStatementHandler))
                        processIdQuery(c, sqlStructure, proxy);
                }
            }
        }
        catch (SQLException sqe)
        {
            if (Log.isError())
            {
                String sqlError = FROM_SQL_EXC + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).error(
                    SQL_ASSEMBLER_JDBC_EXC + "create-item" + ERR_STR +
                                       ExceptionUtil.toString(sqe) +
                                       StringUtils.NEWLINE + SQL_EXC_MSG + sqlError);
            }
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        }
        finally
        {
            AbstractConnectionHelper.closeConnection(ps, c);
        }
    }

    /**
     * Binds values from the object, runs the id query, and copies the first row's columns into the
     * object's identity properties. No row is an error, and rows after the first are ignored.
     */
    protected void processIdQuery(Connection c, SQLFactory.SQL idQueryStatement, BeanProxy proxy) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The statement is prepared from the structure's SQL text on the caller's connection,
            // which stays open for the caller.
            ps = c.prepareStatement(idQueryStatement.sql);
            ps = setSQLParameters(idQueryStatement, proxy, null, ps, "id-query");

            rs = ps.executeQuery();

            if (rs.next())
            {
                setIdentityPropertiesFromResult(proxy, rs);
            }
            else
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("id-query must return a single result.");
                AdapterException ae = new AdapterException();
                ae.setMessage(11256);
                throw ae;
            }
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException t)
                {
                }
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (SQLException t)
                {
                }
            }
        }
    }

    /**
     * Deletes existing item.
     */
    @Override
    public void deleteItem(Object deleteItem)
    {
        Connection c = null;
        PreparedStatement ps = null;

        try
        {
            c = connectionHelper.getConnection();

            if (deleteSqlStructure == null)
            {
                AdapterException ae = new AdapterException();
                ae.setMessage(11258,
                              new Object[] {"delete-item", destinationId});
                throw ae;
            }

            // Delete binds its values straight from the item, with no previous version.
            warnOnOutputParameters(deleteSqlStructure, "delete-item", null);

            ps = deleteSqlStructure.getStatement(c);

            ps = setSQLParameters(deleteSqlStructure, deleteItem,
                    null, ps, "delete-item"); // no previous version

            BeanProxy deleteProxy = new MapProxy(deleteItem);
            int countUpdated = ps.executeUpdate();
            // Zero deleted rows is treated as a conflict. The server copy is fetched by identity
            // so the client can reconcile, and if that fetch fails the copy is sent as null rather
            // than hiding the conflict.
            if (countUpdated == 0)
            {
                Object serverVersion = null;
                try
                {
                    serverVersion = getItem(getIdentityPropertiesFromObject(deleteProxy));
                }
                catch (Exception t)
                {
                }

                // DataSyncException is not a SQLException, so it passes the catch below and
                // reaches the caller.
                throw new DataSyncException(serverVersion, null);
            }

        }
        catch (SQLException sqe)
        {
            if (Log.isError())
            {
                String sqlError = FROM_SQL_EXC + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).error(
                    SQL_ASSEMBLER_JDBC_EXC + "delete-item" + ERR_STR +
                                       ExceptionUtil.toString(sqe) +
                                       StringUtils.NEWLINE + SQL_EXC_MSG + sqlError);
            }
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        }
        finally
        {
            AbstractConnectionHelper.closeConnection(ps, c);
        }
    }

    /**
     * Fills a paged list with data.
     */
    @Override
    public Collection fill(List fillParameters, int startIndex, int numRows)
    {
        ArrayList results = new ArrayList();
        Connection c = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        int count = 0;

        // The first fill parameter must be the query name. An optional second one holds the values
        // for its SQL parameters.
        if ((fillParameters == null) || (fillParameters.size() == 0))
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(11267, new Object[] {"fill", destinationId});
            throw aex;
        }
        try
        {
            c = connectionHelper.getConnection();
            String queryName = (String)fillParameters.get(0);
            // A missing fill map and an unknown query name raise the same error, before anything
            // is executed.
            if (fillSqlStructures != null)
            {
                SQLFactory.SQL fillSqlStructure = (SQLFactory.SQL)fillSqlStructures.get(queryName);
                if (fillSqlStructure != null)
                {
                    warnOnOutputParameters(fillSqlStructure, "fill", queryName);

                    ps = fillSqlStructure.getStatement(c);

                    if (fillParameters.size() > 1)
                    {
                        ps = setSQLParameters(
                                fillSqlStructure,
                                fillParameters.get(1),
                                null,
                                ps, "fill"); // no previous version
                    }
                }
                else
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(11257, new Object[] {queryName, "fill", destinationId});
                    throw aex;
                }
            }
            else
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(11257, new Object[] {queryName, "fill", destinationId});
                throw aex;
            }

            // Execute the query. A procedure may answer with an update count ahead of its result
            // set (HSQLDB does), so a first result that is no result set is stepped over.
            boolean query = ps.execute() || ps.getMoreResults();

            // process results
            if (query)
            {
                // numResults counts the rows added, while count counts every row seen across all
                // result sets and so gives each row its zero-based position for the startIndex
                // window.
                int numResults = 0; // number of objects added to the requested range
                rs = ps.getResultSet();
                while (rs != null)
                {
                    while (rs.next())
                    {
                        // only add the rows within this requested range
                        if (startIndex == -1 || (count >= startIndex && numRows > 0))
                        {
                            // A startIndex of -1 adds every row. Otherwise rows are added from
                            // position startIndex on; for example, startIndex 10 and numRows 5
                            // skip rows 0-9 and add rows 10-14.
                            results.add(convertResultSetToObject(rs, returnType));
                            ++numResults; // inc number of rows/objects added
                        }

                        ++count; // increase count of previous rows

                        // short circuit if we are not computing anything else
                        if (startIndex == -1 || numResults < numRows)
                            continue;

                        // Reached once numRows rows have been added, or at the first row when
                        // numRows is 0. The current result set is closed and its remaining rows
                        // are left unread.
                        try
                        {
                            rs.close();
                        }
                        catch (java.sql.SQLException exc)
                        {
                        }
                        // Nulling rs keeps the finally block from closing it a second time.
                        rs = null;
                        break;
                    }

                    // move on to the next result set, if any
                    if (ps.getMoreResults())
                    {
                        // By JDBC rules, getMoreResults closes the previous result set before the
                        // next one is read.
                        rs = ps.getResultSet();
                    }
                    else if (rs != null)
                    {
                        // With no further result set, closing and nulling rs ends the outer loop.
                        try
                        {
                            rs.close();
                        }
                        catch (java.sql.SQLException exc)
                        {
                        }
                        rs = null;
                    }
                }
            }
        }
        catch (SQLException sqe)
        {
            if (Log.isError())
            {
                String sqlError = FROM_SQL_EXC + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).error(
                    SQL_ASSEMBLER_JDBC_EXC + "fill" + ERR_STR +
                                       ExceptionUtil.toString(sqe) +
                                       StringUtils.NEWLINE + SQL_EXC_MSG + sqlError);
            }
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                }
            }
            AbstractConnectionHelper.closeConnection(ps, c);
        }
        // An empty list is returned when the statement produced no result set or no rows fell in
        // the window.
        return results;
    }

    /**
     * Retrieves the by Map of identities.
     */
    @Override
    public Object getItem(java.util.Map m)
    {
        Connection c = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        Object item = null;

        try
        {
            c = connectionHelper.getConnection();

            if (getSqlStructure == null)
            {
                AdapterException ae = new AdapterException();
                ae.setMessage(11258,
                              new Object[]{"get-item", destinationId});
                throw ae;
            }

            warnOnOutputParameters(getSqlStructure, "get-item", null);

            ps = getSqlStructure.getStatement(c);

            // getItem receives a plain identity Map, which setSQLParameters wraps in a MapProxy so
            // that SQL parameters are looked up by identity property name.
            ps = setSQLParameters(getSqlStructure, m, null, ps, "get-item");

            // Execute the query. A procedure may answer with an update count ahead of its result
            // set (HSQLDB does), so a first result that is no result set is stepped over.
            boolean query = ps.execute() || ps.getMoreResults();

            // process results
            if (query)
            {
                rs = ps.getResultSet();
                // No row leaves item null, so an unknown identity returns null rather than
                // failing.
                if (rs != null && rs.next())
                {
                    item = convertResultSetToObject(rs, returnType);
                    // Is there another result?
                    if (rs.next() || ps.getMoreResults())
                    {
                        if (Log.isDebug())
                            Log.getLogger(LOG_CATEGORY).debug("get-item should only return a single result.");
                        AdapterException ae = new AdapterException();
                        ae.setMessage(11256);
                        throw ae;
                    }
                }
            }
        }
        catch (SQLException sqe)
        {
            if (Log.isError())
            {
                String sqlError = FROM_SQL_EXC + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).error(
                    SQL_ASSEMBLER_JDBC_EXC + "get-item" + ERR_STR +
                                       ExceptionUtil.toString(sqe) +
                                       StringUtils.NEWLINE + SQL_EXC_MSG + sqlError);
            }
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                }
            }
            AbstractConnectionHelper.closeConnection(ps, c);
        }

        return item;
    }

    /**
     * Updates existing item.
     */
    @Override
    public void updateItem(Object newVersion, Object prevVersion, List changes)
    {
        Connection c = null;
        PreparedStatement ps = null;

        try
        {
            c = connectionHelper.getConnection();

            if (updateSqlStructure == null)
            {
                AdapterException ae = new AdapterException();
                ae.setMessage(11258,
                              new Object[]{"update-item", destinationId});
                throw ae;
            }

            warnOnOutputParameters(updateSqlStructure, "update-item", null);

            ps = updateSqlStructure.getStatement(c);

            // Current values come from the new version and _PREV parameters from prevVersion, so
            // the SQL can compare against the values the client last saw.
            BeanProxy newProxy = new MapProxy(newVersion);
            ps = setSQLParameters(updateSqlStructure, newProxy, prevVersion,
                    ps, "update-item");

            int countUpdated = ps.executeUpdate();
            // Zero updated rows is treated as a conflict, and the server copy fetched by identity
            // is sent back in a DataSyncException. Unlike deleteItem, an error while fetching it
            // is not suppressed.
            if (countUpdated == 0)
            {
                Object serverVersion;

                serverVersion = getItem(getIdentityPropertiesFromObject(newProxy));

                throw new DataSyncException(serverVersion, null);
            }
        }
        catch (SQLException sqe)
        {
            if (Log.isError())
            {
                String sqlError = FROM_SQL_EXC + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).error(
                    SQL_ASSEMBLER_JDBC_EXC + "update-item" + ERR_STR +
                                       ExceptionUtil.toString(sqe) +
                                       StringUtils.NEWLINE + SQL_EXC_MSG + sqlError);
            }
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        }
        finally
        {
            AbstractConnectionHelper.closeConnection(ps, c);
        }

    }

    // Always returns true.
    @Override
    public boolean autoRefreshFill(List fillParams)
    {
        return true;
    }

    public AbstractConnectionHelper getConnectionHelper()
    {
        return connectionHelper;
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    // --- Assembler helpers

    protected PreparedStatement setSQLParameters(SQLFactory.SQL sqlStructure,
                                                 Object current,
                                                 Object previous,
                                                 PreparedStatement ps, String methodName) throws SQLException
    {
        // The statement's parameters are bound in list order, and the list includes parameters
        // that are not inputs.
        List requiredParams = sqlStructure.params;

        int sqlIndex = 0;
        Object value;
        // With no parameter list, nothing is bound and ps is returned unchanged.
        if (requiredParams != null)
        {
            BeanProxy currentProxy;
            // Callers pass either a ready BeanProxy or a raw object or Map, which is wrapped.
            // previous is wrapped even when it is null.
            if (current instanceof BeanProxy)
                currentProxy = (BeanProxy)current;
            else
                currentProxy = new MapProxy(current);
            BeanProxy previousProxy;
            if (previous instanceof BeanProxy)
                previousProxy = (BeanProxy)previous;
            else
                previousProxy = new MapProxy(previous);

            // Determine if the sql contains an IN clause and
            // replace the current Prepared statement if needed
            if (sqlStructure.containsInClause())
            {
                // First pass: find the first IN-clause parameter whose value is an array, close
                // ps, and build a new statement on the same connection for that parameter and
                // array. Only the first such parameter triggers a rebuild, and the cast requires
                // the structure to be a PreparedStatementHandler.
                for (int i = 0; i < requiredParams.size(); i++)
                {
                    SQLParam sqlParam = (SQLParam) requiredParams.get(i);
                    if (sqlParam.inClause)
                    {
                        String paramName = sqlParam.getName();
                        value = null;
                        if (paramName.startsWith(PREV_PREFIX))
                        {
                            paramName = paramName.substring(PREV_PREFIX.length() + 1);
                            value = previousProxy.getValue(paramName);
                        }
                        else
                        {
                            value = currentProxy.getValue(paramName);
                        }
                        if (value != null && value.getClass().isArray())
                        {
                            Connection c = ps.getConnection();
                            try
                            {
                                ps.close();
                            }
                            catch (Exception e)
                            {
                            }
                            ps = ((SQLFactory.PreparedStatementHandler) sqlStructure).getStatement(c, paramName, value);
                            break;
                        }
                    }
                }
            }

            // Second pass, which binds the values. sqlIndex is the JDBC placeholder position and
            // can run ahead of originalIndex: for params [ids, an IN clause holding 3 values, then
            // status], ids fills 1-3 and status fills 4.
            for (int originalIndex = 0; originalIndex < requiredParams.size(); originalIndex++)
            {
                SQLParam sqlParam = (SQLParam) requiredParams.get(originalIndex);

                // A parameter that is not an input still takes a placeholder, so the else branch
                // below only advances sqlIndex.
                if (sqlParam.isInputParam()) {

	                String paramName = sqlParam.getName();
	                value = null;
	                if (paramName.startsWith(PREV_PREFIX))
	                {
	                    // For example, _PREV_NAME reads property NAME of the previous version.
	                    paramName = paramName.substring(PREV_PREFIX.length() + 1);
	                    // Substitute the previous value.
	                    if (previousProxy != null)
	                    {
	                        value = (previousProxy != null) ? previousProxy.getValue(paramName) : null;
	                        // A previous property that holds null is bound as null, but a property
	                        // absent from the previous version fails the operation.
	                        if (!previousProxy.getPropertyNames().contains(paramName))
	                        {
	                            if (Log.isDebug())
	                                Log.getLogger(LOG_CATEGORY).debug("The " 
	                                	+ methodName
	                                    + " operation cannot be executed on the '"
	                                    + destinationId
	                                    + "' destination because the required SQL parameter, "
	                                    + paramName
	                                    + ", was not available"
	                                    + " on the previous version of the client object.");
	    
	                            AdapterException aex = new AdapterException();
	                            aex.setMessage(11256);
	                            throw aex;
	                        }
	                        ps.setObject(sqlIndex + 1, value);
	                        sqlIndex++;
	                    }
	                }
	                else
	                {
	                    // Substitute a value from the object.
	                    value = currentProxy.getValue(paramName);
	                    // A null value is told apart from a missing property by checking the
	                    // proxy's property names.
	                    if (value == null)
	                    {
	                        if (!currentProxy.getPropertyNames().contains(paramName))
	                        {
	                            if (Log.isDebug())
	                                Log.getLogger(LOG_CATEGORY).debug("The "
	                                	+ methodName
	                                    + " operation cannot be executed on the '"
	                                    + destinationId
	                                    + "' destination because the required SQL parameter, "
	                                    + paramName
	                                    + ", was not available"
	                                    + " on the client object.");
	                            AdapterException aex = new AdapterException();
	                            aex.setMessage(11256);
	                            throw aex;
	                        }
	                        // A property that exists but holds null is bound as SQL NULL. Only an
	                        // absent property fails.
	                        ps.setNull(sqlIndex + 1, java.sql.Types.NULL);
	                        sqlIndex++;
	                    }
	                    else
	                    {
	                    	// Handle the IN (?) clause when the value is an array. 
	                        if (sqlParam.inClause && value.getClass().isArray())
	                        {
	                            // Each array element takes its own placeholder, matching the
	                            // expanded statement built in the first pass.
	                            int length = Array.getLength(value);
	                            for (int index = 0; index < length; index++)
	                            {
	                                ps.setObject(sqlIndex + 1, Array.get(value, index));
	                                sqlIndex++;
	                            }
	                        }
	                        else
	                        {
	                            // A non-array IN-clause value, or any plain value, binds to a
	                            // single placeholder.
	                            ps.setObject(sqlIndex + 1, value);
	                            sqlIndex++;
	                        }
	                    }
	                }
                }
                else
                    sqlIndex++;
            }

        }
        // The returned statement may be a new one from the first pass, so callers must use the
        // result and not the statement they passed in.
        return ps;
    }

    /**
     * Builds the identity map that delete and update pass to getItem to fetch the server copy.
     * Each identity name maps to the object's value, and with no identity names the map is empty.
     */
    protected Map getIdentityPropertiesFromObject(BeanProxy proxy)
    {
        Map m = new HashMap();
        List names = dataDestination.getMetadataSettings().getIdentityPropertyNames();
        if (names != null)
        {
            for (int i = 0; i < names.size(); i++)
            {
                String name = (String)names.get(i);
                m.put(name, proxy.getValue(name));
            }
        }
        return m;
    }

    protected void setIdentityPropertiesFromResult(BeanProxy proxy, ResultSet rs)
    {
        // Columns are matched to identity names by position, not by column label; for example,
        // names [orderId, lineNo] take columns 1 and 2.
        List names = dataDestination.getMetadataSettings().getIdentityPropertyNames();
        if (names != null)
        {
            int i = 0;
            while (i < names.size())
            {
                String name = (String)names.get(i);
                try
                {
                    proxy.setValue(name, rs.getObject (i + 1));
                    i++;
                }
                catch (SQLException sqe)
                {
                    // A SQLException while reading a column, such as an index beyond the row's
                    // columns, aborts the create with an AdapterException.
                    if (Log.isWarn())
                        Log.getLogger(LOG_CATEGORY).warn("The create operation cannot be executed on the '"
                            + destinationId
                            + "' destination because the required SQL parameter, "
                            + name
                            + ", was not available"
                            + " on the object.");
                    AdapterException aex = new AdapterException();
                    aex.setMessage(11256);
                    throw aex;
                }
            }
        }
    }

    /**
     * Column labels, which reflect SQL aliases, become the property names of the returned
     * ASObject, and each value comes from getObject.
     */
    protected static ASObject convertResultSetToObject(ResultSet rs, String returnType)
        throws SQLException
    {
        ASObject object = new ASObject();

        if (returnType != null)
            object.setType(returnType);

        ResultSetMetaData metadata = rs.getMetaData();

        // Because the object is keyed by label, a later column with a duplicate label overwrites
        // an earlier one.
        for (int i = 1; i <= metadata.getColumnCount(); i++)
        {
            String columnName = metadata.getColumnLabel(i);
            Object columnObject = rs.getObject(i);
            object.put(columnName, columnObject);
        }

        return object;
    }

    /**
     * Warns when a create procedure has output parameters even though an identity property is
     * already an input. The loop stops at the first identity input parameter, so at most one
     * warning is logged.
     */
    protected void warnOnOutputParameterForCreate(SQLFactory.SQL sqlStructure)
    {
        assert(sqlStructure != null) : "coding error: please test for null before calling this method";

        if(sqlStructure instanceof SQLFactory.CallableStatementHandler)
        {
            List names = dataDestination.getMetadataSettings().getIdentityPropertyNames();
            if (sqlStructure.params != null && names != null)
            {
                for (int i = 0; i < sqlStructure.params.size(); i++)
                {
                    SQLParam sqlParam = (SQLParam) sqlStructure.params.get(i);
                    if (names.contains(sqlParam.name) && sqlParam.isInputParam())
                    {
                        if (((SQLFactory.CallableStatementHandler) sqlStructure).hasOutputParameters())
                        {

                            if (Log.isWarn())
                            {
                                StringBuilder warning = new StringBuilder(64);
                                warning.append("Ignoring OUTPUT parameters when executing '");
                                warning.append("create-item");
                                warning.append("' on destination, ");
                                warning.append(destinationId);
                                warning.append(". The identity is already provided as an INPUT parameter.");
                                Log.getLogger(LOG_CATEGORY).warn(warning.toString());
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Used by the operations other than create, none of which read output parameters. The warning
     * names the operation and, for fill and count, the query.
     */
    protected void warnOnOutputParameters(SQLFactory.SQL sqlStructure, String operation, String queryName)
    {
        assert(sqlStructure != null) : "coding error: please test for null before calling this method";

        if(sqlStructure instanceof SQLFactory.CallableStatementHandler
           && ((SQLFactory.CallableStatementHandler)sqlStructure).hasOutputParameters()
           && Log.isWarn())
        {
            StringBuffer warning = new StringBuffer("Ignoring OUTPUT parameters when executing '");
            warning.append(operation);
            warning.append("' on destination, ");
            warning.append(destinationId);

            if(queryName != null)
            {
                warning.append(", for query, ");
                warning.append(queryName);
            }
            warning.append('.');
            Log.getLogger(LOG_CATEGORY).warn(warning.toString());
        }
    }
}
