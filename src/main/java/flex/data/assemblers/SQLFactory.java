package flex.data.assemblers;

import flex.data.adapters.AdapterException;
import flex.data.config.SQLParamSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.BeanProxy;

import java.lang.reflect.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Creates SQL structures. Structures are either
 * instances of PreparedStatementHandler or CallableStatementHandler.
 */
public class SQLFactory implements SQLAssemblerConstants
{    
    // Object to hold destination info
    private String destinationId;
    
    /**
     * Initialize the destination id for this destination.
     * @param destinationId the string for the destination. 
     */
    public void setDestinationId(String destinationId)
    {
        // Set this before generating any structure. It is passed to parameter replacement and
        // quoted in every error raised here and by the statement handlers.
        this.destinationId = destinationId;
    }
    
    /**
     * Generates fill structures for the given SQL params. 
     * @param serverSettings - settings read from the config file for this destination.
     * @return a map of generated structures.
     */
    public Map generateFillSqlStructures(ConfigMap serverSettings)
    {
        // Stays null when the destination has no fill element, so callers get null rather than an
        // empty map.
        Map fillQueries = null;
        
        // Get fill SQL
        List fillSettings = serverSettings.getPropertyAsList("fill", null);
        if (fillSettings != null)
        {
            fillQueries = new HashMap();

            SQL fillSqlStructure;
            ConfigMap sqlDetail;
            String namedQuery;
            boolean pageQuery;
            for (int i = 0; i < fillSettings.size(); i++)        
            {
                sqlDetail = (ConfigMap)fillSettings.get(i);
                namedQuery = sqlDetail.getPropertyAsString("name", null); 
                // Each fill entry needs a name because the name is the map key. A nameless entry
                // aborts the whole build with error 11263, and a repeated name keeps only the
                // later entry.
                if (namedQuery == null)
                {
                    AdapterException ae = new AdapterException();
                    ae.setMessage(11263, new Object[]{"fill", destinationId});
                    throw ae;
                }
                    
                // page-query defaults to false. It is copied onto the structure after generation,
                // because generateSQLStructure does not read it.
                pageQuery = sqlDetail.getPropertyAsBoolean("page-query", false);
                // Throws 11259 when one entry configures both sql and procedure.
                fillSqlStructure = generateSQLStructure(sqlDetail, "fill");
                fillSqlStructure.pageQuery = pageQuery;
                fillQueries.put(namedQuery, fillSqlStructure);
            }
        }
        return fillQueries;    
    }

    /**
     * Generates a fill structure for the passed in SQL string.  
     * @param sql - the string to transform into a structure.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateFillSqlStructure(String sql)
    {
        return parseSQL(sql, "fill");
    }
    
    /**
     * Generates a fill structure for the passed in stored procedure name
     * and params.  
     * @param procedureName - the name of the stored procedure
     * @param paramList contains the list of parameters. Contains a list of 
     * {@link flex.data.config.SQLParamSettings} 
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateFillSqlStructureForProcedure(String procedureName, List paramList)
    {
        return parseSQLProcedure(procedureName, paramList, "fill");
    }
    
    /**
     * Generates count structures for the given SQL params.
     * @param serverSettings - settings read from the config file for this destination.
     * @return a map of generated count structures.
     */
    public Map generateCountSqlStructures(ConfigMap serverSettings)
    {
        // Null, not an empty map, when no count element exists.
        Map countQueries = null;
        
        List countSettings = serverSettings.getPropertyAsList("count", null);
        if (countSettings != null)
        {
            countQueries = new HashMap();
            
            SQL countSqlStructure;
            ConfigMap sqlDetail;
            String namedQuery;
            for (int i = 0; i < countSettings.size(); i++)
            {
                sqlDetail = (ConfigMap)countSettings.get(i);
                namedQuery = sqlDetail.getPropertyAsString("name", null); 
                // Same naming rule as fill: a missing name throws 11263, and a repeated name keeps
                // the last entry.
                if (namedQuery == null)
                {
                    AdapterException ae = new AdapterException();
                    ae.setMessage(11263, new Object[]{"count", destinationId});
                    throw ae;
                }
                        
                countSqlStructure = generateSQLStructure(sqlDetail, "count");
                countQueries.put(namedQuery, countSqlStructure);
            }
        }
        return countQueries;    
    }

    /**
     * Generates a count structure for the passed in SQL string.
     * @param sql - the string to transform into a structure.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateCountSqlStructure(String sql)
    {
        return parseSQL(sql, "count");
    }
    
    /**
     * Generates a count structure for the passed in stored procedure name and params.
     * @param procedureName - the name of the stored procedure
     * @param paramList contains the list of parameters. Contains a list of 
     * {@link flex.data.config.SQLParamSettings} 
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateCountSqlStructureForProcedure(String procedureName, List paramList)
    {
        return parseSQLProcedure(procedureName, paramList, "count");
    }
    
    /**
     * Generates a get-item structure for the given SQL param.
     * @param serverSettings - settings read from the config file for this destination.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateGetSqlStructure(ConfigMap serverSettings)
    {
        SQL getSqlStructure = null;
        
        // get-item is read as a single element, not a list. When it is absent the method returns
        // null.
        ConfigMap sqlDetail = serverSettings.getPropertyAsMap("get-item", null);
        if (sqlDetail != null)
        {
            getSqlStructure = generateSQLStructure(sqlDetail, "get-item");
        }
        return getSqlStructure;
    }

    /**
     * Generates a get-item structure for the passed in SQL string.
     * @param sql - the string to transform into a structure.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateGetSqlStructure(String sql)
    {
        return parseSQL(sql, "get-item");
    }
    
    /**
     * Generates a get-item structure for the passed in stored procedure name and params.
     * @param procedureName - the name of the stored procedure
     * @param paramList contains the list of parameters. Contains a list of 
     * {@link flex.data.config.SQLParamSettings} 
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateGetSqlStructureForProcedure(String procedureName, List paramList)
    {
        return parseSQLProcedure(procedureName, paramList, "get-item");
    }
    
    /**
     * Generates a delete-item structure for the given SQL param.
     * @param serverSettings - settings read from the config file for this destination.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateDeleteSqlStructure(ConfigMap serverSettings)
    {
        SQL deleteSqlStructure = null;
        
        ConfigMap sqlDetail = serverSettings.getPropertyAsMap("delete-item", null);
        if (sqlDetail != null)
        {
            deleteSqlStructure = generateSQLStructure(sqlDetail, "delete-item");
        }
        return deleteSqlStructure;
    }

    /**
     * Generates a delete-item structure for the passed in SQL string.
     * @param sql - the string to transform into a structure.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateDeleteSqlStructure(String sql)
    {
        return parseSQL(sql, "delete-item");
    }
    
    /**
     * Generates a delete-item structure for the passed in stored procedure name
     * and params.
     * @param procedureName - the name of the stored procedure
     * @param paramList contains the list of parameters. Contains a list of 
     * {@link flex.data.config.SQLParamSettings} 
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateDeleteSqlStructureForProcedure(String procedureName, List paramList)
    {
        return parseSQLProcedure(procedureName, paramList, "delete-item");
    }
    
    /**
     * Generates create-item structures for the given SQL params.
     * @param serverSettings - settings read from the config file for this destination.
     * @return a list of generated structures.
     *         One for create-item, one for id-query. 
     */
    public List generateCreateSqlStructure(ConfigMap serverSettings)
    {
        // Unlike the other generators this always returns a list, which is empty when create-item
        // is absent.
        List sqlStatements = new ArrayList(); // for the generated SQL structures
        List additionalSqlStatements = new ArrayList(); // storage for extra structures created from multiple sql statements
        SQL createStatement = null;
        
        // Get create SQL
        ConfigMap sqlDetail = serverSettings.getPropertyAsMap("create-item", null);
        if (sqlDetail != null)
        {
            // The client might use a stored procedure or a query. It will use either 
            // <procedure> or <sql> or <id-query> or 1 or more of each. 
            String key;
            // The first sql statement, any procedure and the id-query are added in the order the
            // keys come back from the map. Any further sql statements are held back.
            for (Iterator keys = sqlDetail.keySet().iterator(); keys.hasNext();)
            {
                key = (String)keys.next();
                if (key.equals("procedure"))
                {
                    // The procedure path reads the whole create-item element, so the conflict rule
                    // in generateSQLStructure applies here too.
                    createStatement = generateSQLStructure(sqlDetail, "create-item");
                    sqlStatements.add(createStatement);
                }
                else if (key.equals("sql"))
                {
                    List rawSqlList = sqlDetail.getPropertyAsList("sql", null);
                    
                    if (rawSqlList != null) 
                    {
                        for (int i = 0; i < rawSqlList.size(); i++)
                        {
                            createStatement = parseSQL((String)rawSqlList.get(i), "create-item");
                            // Only the first sql statement keeps its slot. For sql [A, B] read
                            // before id-query Q the result is [A, Q, B], so Q stays directly after
                            // A.
                            if (i == 0)
                            {
                                sqlStatements.add(createStatement);
                            }
                            else // leaves idSql statement in the correct place
                            {
                                // Push any additional SQL statements to new structures to additionalSqlStatements
                                additionalSqlStatements.add(createStatement);
                            }
                        }
                    }
                }
                else if (key.equals("id-query"))
                {
                    SQL idQueryStatement = null;
                    idQueryStatement = parseSQLIdQuery(sqlDetail);

                    // The flag is what lets isIdQuery() pick this statement out of the returned
                    // list.
                    idQueryStatement.setIdQuery(true);

                    sqlStatements.add(idQueryStatement); // leave idSql statement in correct order
                }
            } // end for each key on element
            // Deferred sql statements go last, after every key has been handled.
            if (additionalSqlStatements.size() > 0)
            {
                for (int i = 0; i < additionalSqlStatements.size(); i++)
                {
                    sqlStatements.add(additionalSqlStatements.get(i));
                }
            }
        }
        return sqlStatements;
    }

    /**
     * Generates a create structure for the passed in SQL string.
     * @param sql - the string to transform into a structure.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateCreateSqlStructure(String sql)
    {
        return parseSQL(sql, "create-item");
    }
    
    /**
     * Generates a create structure for the passed in stored procedure name and params.
     * @param procedureName - the name of the stored procedure
     * @param paramList contains the list of parameters. Contains a list of 
     * {@link flex.data.config.SQLParamSettings} 
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateCreateSqlStructureForProcedure(String procedureName, List paramList)
    {
        return parseSQLProcedure(procedureName, paramList, "create-item");
    }
    
    /**
     * Generates an id-query structure for the passed in SQL string.
     * @param sql - the string to transform into a structure.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateIdQuerySqlStructure(String sql)
    {
        // Parsed like any other statement; only the flag marks it as an id query.
        SQL sqlStructure = parseSQL(sql, "id-query");
        sqlStructure.setIdQuery(true);
        return sqlStructure;
        
    }

    /**
     * Generates an update-item structure for the given SQL param.
     * @param serverSettings - settings read from the config file for this destination.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateUpdateSqlStructure(ConfigMap serverSettings)
    {
        SQL updateStatement = null;
        
        ConfigMap sqlDetail = serverSettings.getPropertyAsMap("update-item", null);
        if (sqlDetail != null)
        {
            updateStatement = generateSQLStructure(sqlDetail, "update-item"); 
        }
        return updateStatement;
    }

    /**
     * Generates an update-item structure for the passed in SQL string.
     * @param sql - the string to transform into a structure.
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateUpdateSqlStructure(String sql)
    {
        return parseSQL(sql, "update-item");
    }
    
    /**
     * Generates an update-item structure for the passed in stored procedure name
     * and params.
     * @param procedureName - the name of the stored procedure.
     * @param paramList contains the list of parameters. Contains a list of 
     * {@link flex.data.config.SQLParamSettings} 
     * @return the structure generated for the passed in SQL.
     */
    public SQL generateUpdateSqlStructureForProcedure(String procedureName, List paramList)
    {
        return parseSQLProcedure(procedureName, paramList, "update-item");
    }
    
    /**
     * Generates a structure for the passed in settings.
     * @param sqlDetail - the SQL to transform into a structure. 
     * @param operation - the type of the SQL to use in error messages. 
     * @return the structure generated for the passed in SQL.
     */
    protected SQL generateSQLStructure(ConfigMap sqlDetail, String operation) 
    {
        // Both forms are parsed before the check, so a malformed procedure raises its own error
        // before the 11259 conflict is tested. Returns null when neither sql nor procedure is
        // configured.
        SQL sqlStructure = null;
        SQL simpleSqlStructure = parseSimpleSQL(sqlDetail, operation);
        SQL procedureSqlStructure = parseSQLProcedure(sqlDetail, operation);
        
        // Throw an exception if both a sql query exists and a sql procedure exists for the same operation type
        if (simpleSqlStructure != null && procedureSqlStructure != null)
        {
            AdapterException ae = new AdapterException();
            ae.setMessage(11259, new Object[]{operation, destinationId});
            throw ae;
        }
        
        // Set SQL structure to the SQL structure that is not null
        if (simpleSqlStructure != null)
        {
            sqlStructure = simpleSqlStructure;
        }
        else
        {
            sqlStructure = procedureSqlStructure;
        }
        return sqlStructure;
    }
    
    /**
     * Generates a structure for the passed in ID settings.
     * @param sqlDetail - the SQL to transform into a structure.
     * @return the structure generated for the passed in SQL. 
     */
    public SQL parseSQLIdQuery(ConfigMap sqlDetail)
    {
        SQL sqlStructure = null;
        // Null when no id-query string is present.
        String idQuery = sqlDetail.getPropertyAsString("id-query", null);
        if (idQuery != null)
        {
            sqlStructure = parseSQL(idQuery, "id-query");
        }
        return sqlStructure;    
    }
    
    /**
     * Generates a structure for the passed in SQL string.
     * @param sqlDetail - the SQL to transform into a structure.
     * @param operation - the type of the SQL to use in error messages. 
     * @return the structure generated for the passed in SQL.
     */
    protected SQL parseSimpleSQL(ConfigMap sqlDetail, String operation)
    {
        SQL sqlStructure = null;
        String sqlQuery = sqlDetail.getPropertyAsString("sql", null);
        if (sqlQuery != null)
        {
            sqlStructure = parseSQL(sqlQuery, operation);
        }
        return sqlStructure;    
    }
    
    /**
     * Generates a structure for the passed in SQL string.
     * @param initialSql - the string to transform into a structure. 
     * @param operation - the type of the SQL to use in error messages. 
     * @return the structure generated for the passed in SQL.
     */
    protected SQL parseSQL(String initialSql, String operation)
    {
        // Plain SQL always becomes a prepared statement, never a callable one.
        SQL sqlStructure = new PreparedStatementHandler();
        List paramList = new ArrayList();
        
        // Replace params in SQL string with question mark values
        sqlStructure.sql = SQLParamReplacementUtil.replaceAllParamsInSQL(destinationId, operation, initialSql, paramList);
        
        // params stays null, not an empty list, when the SQL has no parameters. Code reading
        // params must allow for null.
        if (paramList.size() > 0)
        {
            sqlStructure.params = paramList;
        }
        
        return sqlStructure;
    }
    
    /**
     * Generates a structure for the passed in stored procedure.
     * @param sqlDetail - the SQL to transform into a structure.
     * @param operation - the type of the SQL to use in error messages. 
     * @return the structure generated for the passed in SQL.
     */
    protected SQL parseSQLProcedure(ConfigMap sqlDetail, String operation)
    {
        SQL sqlStructure = null;
        // Returns null when the element has no procedure child.
        ConfigMap sqlProcedure = sqlDetail.getPropertyAsMap("procedure", null);
        if (sqlProcedure != null)
        {
            List paramList = new ArrayList();
            String procedureName = sqlProcedure.getPropertyAsString("name", null);
            List paramListConfig = sqlProcedure.getPropertyAsList("procedure-param", null);
            
            if (paramListConfig != null)
            {
                for (int i = 0; i < paramListConfig.size(); i++)
                {  
                    // check that string was not within procedure.
                    if (paramListConfig.get(i) instanceof String)
                    {
                        AdapterException ae = new AdapterException();
                        ae.setMessage(11266, new Object[]{operation, procedureName});
                        throw ae;
                    }
                    else
                    {
                        // procedure param was not a string, so handle it as a ConfigMap
                        ConfigMap paramConfigMap = (ConfigMap)paramListConfig.get(i); 
                        String propertyValue = paramConfigMap.getPropertyAsString("property-value", null);
                        
                        // Test for invalid configurations within nested procedure elements
                        if (propertyValue == null)
                        {
                            AdapterException ae = new AdapterException();
                            ae.setMessage(11266, new Object[]{operation, procedureName});
                            throw ae;
                        }
                        
                        // Read the parameter type
                        String procedureType = paramConfigMap.getPropertyAsString("type", null);
                        
                        // Create an SQLParamSettings object to hold the parameter settings
                        SQLParamSettings paramSettings = new SQLParamSettings();
                        paramSettings.setPropertyValue(propertyValue);
                        paramSettings.setType(procedureType);
                        
                        // Add paramSettings structures to paramList
                        paramList.add(paramSettings);
                    }
                    
                }
            }
            
            // Use common parsing method
            sqlStructure = parseSQLProcedure(procedureName, paramList, operation);
        }
        return sqlStructure;
    }
    
    /**
     * Generates a structure for the passed in stored procedure.
     * @param procedureName - the name of the stored procedure
     * @param paramList The stored procedure param list to use for the given operation.
     *                  A list of flex.data.config.SQLParamSettings objects for the
     *                  input and output parameters.
     * @param operation - the type of the SQL to use in error messages. 
     * @return the structure generated for the passed in SQL.
     * 
     */
    protected SQL parseSQLProcedure(String procedureName, List paramList, String operation)
    {
        // The structure is created before the name check, but a null name always throws 11264
        // before anything is returned.
        SQL sqlStructure = new CallableStatementHandler();
        
        // Check that name is non-null
        if (procedureName == null)
        {
            AdapterException ae = new AdapterException();
            ae.setMessage(11264, new Object[]{operation, destinationId});
            throw ae;
        }
        
        // Builds JDBC call escape syntax with one marker per parameter. Name p with three params
        // gives "{call p(?,?,?)}", and no params gives "{call p()}".
        StringBuffer sql = new StringBuffer("{call ");
        sql.append(procedureName);
        sql.append('(');
        
        // paramList must not be null; pass an empty list for a procedure without parameters.
        for (int i = 0; i < paramList.size(); i++)
        {  
            if (i != 0)
            {
                sql.append(',');
            }
            sql.append('?');
        }
        
        sql.append(")}");
        sqlStructure.sql = sql.toString();
        
        // Check input and output parameters if the procedure parameter list is not empty
        if (paramList.size() > 0)
        {
            // Params are processed in list order, the same order as the markers above. Output
            // values are later read back by that position.
            List processedParams = new ArrayList();
            for (int i = 0; i < paramList.size(); i++)
            {
                SQLParamSettings settings = (SQLParamSettings)paramList.get(i);
                SQLParamReplacementUtil.replaceParam(processedParams, settings.getPropertyValue(), settings.getType(), procedureName, destinationId);
            }
            // Left null when the procedure has no parameters.
            sqlStructure.params = processedParams;
        }
        
        return sqlStructure;
    }

    /**
     * Represents and generates an executable SQL statement.
     */
    public abstract class SQL
    {
        /**
         * The SQL string.
         */
        protected String sql;
        /**
         * A list of parameters for the SQL string.
         */
        protected List params;
        /**
         * Whether or not this structure is an ID query.
         */
        protected boolean idQuery;
        
        // Whether or not paging on the query is requested. 
        // This is copied over from the settings object.
        /**
         * Whether or not this is a paged query request.
         */
        protected boolean pageQuery;
        
        /**
         * Returns a statement for the given Connection.
         * @param connection a database connection.
         * @return an executable statement.
         * @throws SQLException if there is a problem executing a SQL statement.
         */
        public abstract PreparedStatement getStatement(Connection connection) throws SQLException;
        
        /**
         * Use this method only for callable statements to retrieve
         * any output parameters produced by their execution.    
         *        
         * @param statement to extract output parameters from.
         * @param proxy a map of name-value pairs for out parameters.
         * @throws SQLException if there is a problem executing a SQL statement.
         */
        public void processOutputParameters(Statement statement, BeanProxy proxy)
                throws SQLException
        {
        }
        
        /**
         * Determines whether a statement is an ID query.
         * @return true if the statement is an ID query, false otherwise.
         */
        public boolean isIdQuery()
        {
            return idQuery;
        }
        
        /**
         * Sets whether or not this statement is an ID query.
         * @param isIdQuery if true this statement is an ID query.
         */
        public void setIdQuery(boolean isIdQuery)
        {
            this.idQuery = isIdQuery;
        }
        
        /**
         * Determines whether this statement contains an IN clause.
         * @return true if the statement contains an IN clause, false otherwise.
         */
        public boolean containsInClause()
        {
            // Base default. Only the prepared handler inspects its parameters for an IN clause.
            return false;
        }
    }

    /**
     * A {@link PreparedStatement} handler.
     */
    public class PreparedStatementHandler extends SQL
    {
        public PreparedStatementHandler()
        {
            super();
        }
        
        /**
         * Retrieves the statement for this PreparedStatementHandler.
         * @param connection the database connection to use.
         * @return a PreparedStatement representing this SQL.
         * @throws SQLException if there is a problem executing a SQL statement.
         */
        public PreparedStatement getStatement(Connection connection) throws SQLException
        {
            PreparedStatement ps = null;
            
            // A structure without SQL text cannot be prepared, so error 11258 is thrown instead of
            // returning a null statement.
            if (sql != null)
            {
               ps = connection.prepareStatement(sql);
            }
            else
            {
                AdapterException ae = new AdapterException();
                ae.setMessage(11258, new Object[]{"fill", destinationId});
                throw ae;
            }
            return ps;       
        }
        
        /**
         * Determines whether an IN clause is used.
         * @return true if the statement contains an IN clause, false otherwise.
         */
        public boolean containsInClause()
        {
            boolean inClause = false;
            // Null or empty params mean no IN clause. Otherwise the scan stops at the first
            // parameter flagged inClause.
            if (params != null && !params.isEmpty()) {
                Iterator iter = params.iterator();
                SQLParam param = null;
                while (!inClause && iter.hasNext()) {
                    param = (SQLParam)iter.next();
                    if (param.inClause)
                        inClause = true;
                }
            }
            return inClause;
        }
        
        /**
         * Get a PreparedStatement for in clause operations. 
         * @param connection
         * @param name The name of the SQLParam to search for.
         * @param value Parameter value.
         * @return PreparedStatement
         * @throws SQLException
         */
        public PreparedStatement getStatement(Connection connection,
                String name,
                Object value)
            throws SQLException
        {
            // Setup the SQL string, if the field matches, and if we know that
            // an IN clause is in use, get the statement, otherwise, use 
            // the default behavior and get a simple PreparedStatement
            StringBuffer newSql = null;
            boolean found = false;
            boolean updated = false;
            // Only the first inClause parameter whose name matches is handled, and the loop ends
            // once updated is set. If none matches, newSql stays null and the original SQL is
            // prepared unchanged.
            for (int i = 0; i < params.size() && !updated; i++)
            {
                SQLParam currentParam = (SQLParam)params.get(i);
                if ((!currentParam.inClause) || !currentParam.getName().equals(name))
                    continue;
                newSql = new StringBuffer();
                int currentIndex = 0;
                // Splitting on "?" with delimiters returned yields each marker as its own token.
                // "select * from t where id in (?)" gives "select * from t where id in (", "?" and
                // ")".
                StringTokenizer tokenizer = new StringTokenizer(sql, "?", true);
                do 
                {
                    if (!tokenizer.hasMoreTokens())
                        break;
                    String token = tokenizer.nextToken();
                    // The IN test is case-sensitive and needs a space on each side, so "IN(" or
                    // "In" is not recognised.
                    if (token.contains(" IN ") || token.contains(" in "))
                    {
                        found = true;
                        newSql.append(token);
                    } 
                    else if (token.equals("?") && !updated)
                    {
                        if (currentIndex != i || !found)  // Not the index we want to change
                        {
                            newSql.append(token);
                            currentIndex++;
                        } 
                        else if (currentIndex == i && found)  // Token in question
                        {
                            // value must be a Java array, or Array.getLength throws
                            // IllegalArgumentException. A length of 3 writes "?,?,?" in place of
                            // the single marker.
                            int length = Array.getLength(value);
                            for (int parmIdx = 0; parmIdx < length; parmIdx++)
                            {
                                if (parmIdx != 0)
                                    newSql.append(',');
                                newSql.append('?');
                            }
                            updated = true;
                        }
                        // updated is set only once the marker in question is widened. Later
                        // markers fall through to the plain append below.
                    } 
                    else 
                    {
                        newSql.append(token);
                    }
                } while (true);
            }
            if (newSql == null)
                newSql = new StringBuffer(sql);
            return connection.prepareStatement(newSql.toString());
        }
    }
    
    /**
     * Handler for a CallableStatment.
     */
    public class CallableStatementHandler extends SQL
    {
        public CallableStatementHandler()
        {
            super();
        }

        /**
         * Retrieves the statement for this CallableStatementHandler.
         * @param connection the database connection to use.
         * @return a CallableStatement representing this SQL.
         * @throws SQLException if there is a problem executing a SQL statement.
         */
        public PreparedStatement getStatement(Connection connection) throws SQLException
        {
            // prepareCall returns a CallableStatement, which is a PreparedStatement, so it fits
            // the abstract signature. Callers cast it back to read output parameters.
            CallableStatement cs = null;
                        
            if (sql != null)
            {
                cs = connection.prepareCall(sql);
                // Output parameters are registered here, before execution, so that
                // processOutputParameters can read them afterwards.
                for (int i = 0; params != null && i < params.size(); i++)
                {
                    if (((SQLParam)params.get(i)).isOutputParam())
                        cs.registerOutParameter(i + 1, java.sql.Types.OTHER);
                }
            }
            else
            {
                // Same 11258 error as the prepared handler when the SQL text is missing.
                AdapterException ae = new AdapterException();
                ae.setMessage(11258, new Object[]{"fill", destinationId});
                throw ae;
            }
            return cs;
        }
        
        /**
         * A callable statement uses out parameters to return items back to the
         * user.
         * @return true if the SQL statement contains output parameters,
         * false otherwise.
         */
        public boolean hasOutputParameters()
        {
            boolean hasOutputParameters = false;
            // Null params mean the call has no parameters and so no outputs.
            if (params != null) {
                for (int i = 0; i < params.size() && !hasOutputParameters; i++)
                {
                   SQLParam param = (SQLParam)params.get(i);
                   if (param.isOutputParam())
                   {
                       hasOutputParameters = true;
                   }
                }
            }
            return hasOutputParameters;
        }
        
        /**
         * Gets output parameters from a callable statement.
         * getStatement registers them before the statement runs.
         * @param statement a statement representing this callable statment.
         * @param proxy a bean proxy used to extract data.
         * @throws SQLException if there is a problem executing a SQL statement.
         */
        public void processOutputParameters(Statement statement, BeanProxy proxy)
                throws SQLException
        {
            // The statement must come from getStatement on this handler, or the cast fails.
            CallableStatement cs = (CallableStatement)statement;
            
            // Call this only after the statement has executed. List entry i maps to JDBC index i +
            // 1, since JDBC numbers parameters from 1, so the list must stay in marker order.
            for (int i = 0; i < params.size(); i++)
            {
                SQLParam param = (SQLParam)params.get(i);
                                
                if (param.isOutputParam())
                {
                    String name = param.getName();
                    Object value = cs.getObject(i + 1);
                    // Each output value is written to the bean property named after its parameter.
                    proxy.setValue(name, value);
                }
            }
        }
    }
}
