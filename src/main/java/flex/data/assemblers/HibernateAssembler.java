/*
 * Connects a data-service destination to Hibernate for reads, fills, counts, paged collection
 * access, creates, updates and deletes. initialize() reads the destination settings and picks the
 * entity name and a HibernateManager, which is shared through a static map keyed by managerName,
 * and a per-destination HibernateType that holds the conflict and cache settings. Most data
 * operations get a session from the manager, do their Hibernate work, and commit. On a
 * RuntimeException they roll back and pass the error to handleHibernateException, and they close
 * the session in a finally block. Updates and deletes compare a row-locked server copy with the
 * client's copy and throw DataSyncException naming the conflicting properties. start() and stop()
 * keep the manager's reference count, and the manager is removed from the map once that count
 * reaches zero.
 */
package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataServiceTransaction;
import flex.data.DataSyncException;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.adapters.AdapterException;
import flex.data.adapters.ConflictMode;
import flex.data.adapters.JavaAdapterConstants;
import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.BeanProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.log.Log;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StaleStateException;
import org.hibernate.TypeHelper;
import org.hibernate.cfg.Configuration;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.collection.PersistentMap;
import org.hibernate.impl.QueryImpl;
import org.hibernate.impl.TypeLocatorImpl;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.Type;

/**
 * Assembler backed by Hibernate sessions; its constants come from JavaAdapterConstants, and its
 * state is filled by initialize() and start() before any data operation runs.
 */
public class HibernateAssembler extends AbstractAssembler implements JavaAdapterConstants
{
    /**
     * Logger category used for the debug, warn and error messages written by this class.
     */
    public static final String LOG_CATEGORY = "Service.Data.Hibernate";
    public static final String DETAIL_LOG_CATEGORY = "ServiceDetail.Data.Hibernate";

    /**
     * Keys looked up in the destination properties and in the nested "server" map; ITEM_CLASS and
     * HIBERNATE_ENTITY both set the entity name, and the later HIBERNATE_ENTITY lookup wins.
     */
    public static final String ITEM_CLASS = "item-class";
    public static final String HIBERNATE_ENTITY = "hibernate-entity";
    public static final String HIBERNATE_CONFIG_FILE = "hibernate-config-file";
    public static final String FILL_CONFIGURATION = "fill-configuration";
    public static final String USE_QUERY_CACHE = "use-query-cache";
    /**
     * Under fill-configuration this key holds either one boolean for every query or a list of
     * maps, each with a "query" name and an "enabled" flag.
     */
    public static final String PAGE_QUERIES_FROM_DATABASE = "page-queries-from-database";
    public static final String PAGE_QUERIES_FROM_DATABASE_MAP_QUERY = "query";
    public static final String PAGE_QUERIES_FROM_DATABASE_MAP_QUERY_ENABLED = "enabled";
    /**
     * An internal config map whose entries become Hibernate settings; its name entry, plus
     * HIBERNATE_CFG_XML, gives a resource name, for example "sales" becomes
     * "sales.hibernate.cfg.xml".
     */
    public static final String INTERNAL_HIBERNATE_CONFIG = "internal-hibernate-config";
    public static final String INTERNAL_HIBERNATE_CONFIG_NAME = "internal-hibernate-config-name";
    public static final String HIBERNATE_CFG_XML = ".hibernate.cfg.xml";

    public static final String ALLOW_HQL_QUERIES = "allow-hql-queries";
    /**
     * A first fill or count argument equal to this marks an ad hoc HQL query instead of a named
     * query, and it is accepted only when allowHQLQueries is set.
     */
    public static final String HQL_QUERY_NAME = "flex:hql";
    /**
     * Appended to a named query's name to find its count query, for example "byCustomer" becomes
     * "byCustomer.count".
     */
    private static final String COUNT_QUERY_SUFFIX = ".count";

    /**
     * Shared by every instance and keyed by managerName, so destinations with the same config
     * share one manager; setHibernateManager also locks the map so that get, create and put happen
     * as one step.
     */
    protected static final Map<String, HibernateManager> hibernateManagers = Collections.synchronizedMap(new HashMap<String, HibernateManager>());

    protected boolean allowHQLQueries;
    protected boolean pageQueriesFromDatabase;
    /**
     * Non-null only when page-queries-from-database is configured as a list of maps; useFillPage
     * then reads it in place of pageQueriesFromDatabase.
     */
    protected Map<String, Boolean> pageQueriesFromDatabaseQueryMap;
    /**
     * Raw conflict-mode strings from configuration; they are handed to HibernateType, which holds
     * the ConflictMode values that updateItem and deleteItem test.
     */
    protected String deleteConflictModeString;
    protected String hibernateEntity;
    protected String hibernateConfigFile;
    protected String updateConflictModeString;
    protected boolean useQueryCache;
    /**
     * Manager taken from hibernateManagers; it provides the sessions and the commit, rollback and
     * close calls that every data operation uses.
     */
    protected HibernateManager hibernateManager;
    protected HibernateType hibernateType;
    protected boolean useTransactions;
    protected ConfigMap internalHibernateConfig;
    /**
     * Key into hibernateManagers: the internal config name if there is one, otherwise the config
     * file path; it can be null when neither is configured.
     */
    protected String managerName;
    /**
     * Built in start(); getHibernateType uses it to resolve a basic Hibernate type for list-valued
     * query parameters, so binding such parameters needs start() to have run.
     */
    protected TypeHelper hibernateTypeHelper;
    protected DataDestination dataDestination;
    /**
     * When true, fill() refuses every request with a SecurityException.
     */
    protected boolean internal = false;

    /**
     * Reads the settings and builds the HibernateType; with null or empty properties it only
     * records the id and leaves dataDestination and hibernateType null, so start() builds them
     * later.
     */
    public void initialize(String id, ConfigMap properties)
    {
        // Reset first so that a later initialize without a config file does not keep an earlier
        // path.
        hibernateConfigFile = null;
        destinationId = id;

        if (properties == null || properties.size() == 0)
        {
            return;
        }

        // The default entity name is the destination's item class name, or the destination id when
        // no item class is set.
        dataDestination = DataDestination.getDataDestination(destinationId);
        Class<?> itemClass = dataDestination.getItemClass();
        String defaultEntity;
        if (itemClass == null)
        {
            defaultEntity = destinationId;
        }
        else
        {
            defaultEntity = itemClass.getName();
        }

        hibernateEntity = properties.getPropertyAsString(ITEM_CLASS, defaultEntity);

        ConfigMap serverSettings = properties.getPropertyAsMap("server", null);
        if (serverSettings != null)
        {
            hibernateConfigFile = serverSettings.getPropertyAsString(HIBERNATE_CONFIG_FILE, null);
            this.internalHibernateConfig = serverSettings.getPropertyAsMap(INTERNAL_HIBERNATE_CONFIG, null);

            // Manager name example: an internal config with name "sales" gives "sales"; with no
            // internal config, a config file "hib.xml" gives "hib.xml".
            if (internalHibernateConfig == null)
            {
                managerName = hibernateConfigFile;
            }
            else
            {
                managerName = internalHibernateConfig.getProperty(INTERNAL_HIBERNATE_CONFIG_NAME);
                if (managerName == null)
                {
                    managerName = hibernateConfigFile;
                }
            }

            this.hibernateEntity = serverSettings.getPropertyAsString(HIBERNATE_ENTITY, hibernateEntity);

            ConfigMap fillConfig = serverSettings.getPropertyAsMap(FILL_CONFIGURATION, null);
            if (fillConfig != null)
            {
                this.useQueryCache = fillConfig.getPropertyAsBoolean(USE_QUERY_CACHE, false);
                this.allowHQLQueries = fillConfig.getPropertyAsBoolean(ALLOW_HQL_QUERIES, false);

                // Will be null if the property isn't defined, if it's defined as a simple boolean value
                //  it won't be null.
                List<?> pageQueries = fillConfig.getPropertyAsList(PAGE_QUERIES_FROM_DATABASE, null);
                // Reset before parsing, so that the global flag is true only when the value below
                // says so.
                this.pageQueriesFromDatabase = false;
                if (pageQueries != null)
                {
                    // Check if the list contains a simple value or maps.
                    // If the simple value is set, it will affect all queries.
                    if ((pageQueries.size() > 0) && (pageQueries.get(0) instanceof String))
                    {
                        this.pageQueriesFromDatabase = fillConfig.getPropertyAsBoolean(PAGE_QUERIES_FROM_DATABASE, false);
                    }
                    else
                    {
                        // Each list entry is cast to ConfigMap; for example {query: "byCustomer",
                        // enabled: true} stores "byCustomer" -> true for useFillPage.
                        Iterator<?> iter = pageQueries.iterator();
                        ConfigMap cfg;
                        boolean enabled = false;
                        String query;
                        while (iter.hasNext())
                        {
                            cfg = (ConfigMap) iter.next();
                            query = cfg.getPropertyAsString(PAGE_QUERIES_FROM_DATABASE_MAP_QUERY, null);
                            if (query != null)
                            {
                                enabled = cfg.getPropertyAsBoolean(PAGE_QUERIES_FROM_DATABASE_MAP_QUERY_ENABLED, false);
                            }
                            if (this.pageQueriesFromDatabaseQueryMap == null)
                            {
                                this.pageQueriesFromDatabaseQueryMap = new HashMap<String, Boolean>();
                            }

                            this.pageQueriesFromDatabaseQueryMap.put(query, enabled);
                        }

                    }
                }
            }

            this.updateConflictModeString = serverSettings.getPropertyAsString("update-conflict-mode", null);
            this.deleteConflictModeString = serverSettings.getPropertyAsString("delete-conflict-mode", null);
        }

        // Passed into a new HibernateManager in setHibernateManager, so it has to be read before
        // createHibernateType runs.
        useTransactions = dataDestination.isUseTransactions();

        // Inject first pass configuration values that HibernateType needs to function.
        this.setAllowHQLQueries(allowHQLQueries);
        // When hibernateType is still null these setters only store their fields, and
        // createHibernateType copies those fields into the new type.
        this.setDeleteConflictMode(deleteConflictModeString);
        this.setUpdateConflictMode(updateConflictModeString);
        this.setUseQueryCache(useQueryCache);
        this.setHibernateEntity(hibernateEntity);

        // Runs last so that the entity name, conflict modes and flags read above are all in place.
        createHibernateType(dataDestination);
    }

    /**
     * Builds the HibernateType in a fixed order: entity name, then manager, then initialize(),
     * then flags, so that initialize() sees both the entity and the manager.
     */
    protected void createHibernateType(DataDestination dataDestination)
    {
        this.hibernateType = new HibernateType(dataDestination);

        // Inject second pass configuration.
        hibernateType.setEntityName(hibernateEntity);

        // This step is done after we create the HibernateType so
        // that we can inject the correct HibernateManager into the
        // HibernateType.
        this.setHibernateManager();
        // setHibernateManager has just set hibernateType.hibernateManager, because hibernateType
        // is non-null at this point.
        hibernateType.initialize();

        // The flags are copied after initialize(), so their values here are the ones the type
        // keeps.
        hibernateType.allowHQLQueries = allowHQLQueries;
        hibernateType.setDeleteConflictMode(deleteConflictModeString);
        hibernateType.setUpdateConflictMode(updateConflictModeString);
        hibernateType.useQueryCache = useQueryCache;
    }

    /**
     * Calling start() again on a started assembler has no effect; the first call completes any
     * setup that initialize skipped.
     */
    public void start()
    {
        if (isStarted())
        {
            return;
        }

        // A destination id is required, because the DataDestination lookup below uses it.
        if (destinationId == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(11209);
            throw ce;
        }
        // True when initialize received no properties; the destination and type are built here
        // instead.
        if (dataDestination == null)
        {
            dataDestination = DataDestination.getDataDestination(destinationId);
            useTransactions = dataDestination.isUseTransactions();

            if (hibernateType == null)
            {
                createHibernateType(dataDestination);
            }
        }
        // Gives the destination an item class from the entity name when it has none.
        if (dataDestination.getItemClass() == null)
        {
            dataDestination.setItemClass(hibernateEntity);
        }

        super.start();

        hibernateType.start();
        // Each start adds one reference, and stop() removes it; the TypeLocatorImpl built next is
        // what getHibernateType needs.
        hibernateManager.incrementReferenceCount();

        // This loads a special TypeHelper from Hibernate to provide us
        // support for handling their basic object types.
        hibernateTypeHelper = new TypeLocatorImpl(new org.hibernate.type.TypeResolver());
    }

    /**
     * Releases this assembler's reference; once the count is zero or below, the manager is removed
     * so that a later setHibernateManager under the same name builds a new one.
     */
    public void stop()
    {
        if (!isStarted())
        {
            return;
        }

        super.stop();

        hibernateManager.decrementReferenceCount();
        final int refCount = hibernateManager.getReferenceCount();
        if (refCount <= 0)
        {
            hibernateManagers.remove(managerName);
        }
    }

    public void setDestinationId(String id)
    {
        this.destinationId = id;
    }

    public String getDestinationId()
    {
        return this.destinationId;
    }

    public boolean isAllowHQLQueries()
    {
        return allowHQLQueries;
    }

    /**
     * The setters below update hibernateType as well when it exists, so a change takes effect
     * without rebuilding the type.
     */
    public void setAllowHQLQueries(boolean allowHQLQueries)
    {
        if (hibernateType != null)
        {
            hibernateType.allowHQLQueries = allowHQLQueries;
        }

        this.allowHQLQueries = allowHQLQueries;
    }

    public boolean getPageQueriesFromDatabase()
    {
        return this.pageQueriesFromDatabase;
    }

    /**
     * Only the global flag is set; if a per-query map was configured, useFillPage ignores this
     * value.
     */
    public void setPageQueriesFromDatabase(boolean pfdb)
    {
        this.pageQueriesFromDatabase = pfdb;
    }

    public String getDeleteConflictMode()
    {
        return this.deleteConflictModeString;
    }

    public void setDeleteConflictMode(String deleteConflictMode)
    {
        if (hibernateType != null)
        {
            hibernateType.setDeleteConflictMode(deleteConflictMode);
        }

        this.deleteConflictModeString = deleteConflictMode;
    }

    public String getHibernateEntity()
    {
        return this.hibernateEntity;
    }

    /**
     * The entity name is fixed once started; before that, the name is also pushed into the type
     * and the destination's item class.
     */
    public void setHibernateEntity(String hibernateEntity)
    {
        if (isStarted())
        {
            if (Log.isWarn())
            {
                Log.getLogger(LOG_CATEGORY).warn("hibernate-entity property of Hibernate destination: " +
                                                  destinationId + " cannot be changed after startup.");
            }
            return;
        }

        this.hibernateEntity = hibernateEntity;

        if (hibernateType != null)
        {
            hibernateType.setEntityName(hibernateEntity);
            dataDestination.setItemClass(hibernateEntity);
        }
    }

    public String getHibernateConfigFile()
    {
        return hibernateConfigFile;
    }

    /**
     * Only a non-null path that differs from the current one has an effect; it replaces
     * managerName with the path and then looks up or creates the matching manager.
     */
    public void setHibernateConfigFile(String hibernateConfigFile)
    {
        if (isStarted())
        {
            if (Log.isWarn())
            {
                Log.getLogger(LOG_CATEGORY).warn("hibernate-config-file property of Hibernate destination: " +
                                                  destinationId + " cannot be changed after startup.");
            }
            return;
        }

        // Example: passing the same path twice makes the second call do nothing, and passing null
        // never clears an existing path.
        if (hibernateConfigFile != null &&
            (this.hibernateConfigFile == null || !this.hibernateConfigFile.equals(hibernateConfigFile)))
        {
            this.hibernateConfigFile = hibernateConfigFile;
            this.managerName = this.hibernateConfigFile;
            this.setHibernateManager();
        }
    }

    public String getUpdateConflictMode()
    {
        return this.updateConflictModeString;
    }

    public void setUpdateConflictMode(String updateConflictMode)
    {
        if (hibernateType != null)
        {
            this.hibernateType.setUpdateConflictMode(updateConflictMode);
        }

        this.updateConflictModeString = updateConflictMode;
    }

    public boolean isUseQueryCache()
    {
        return useQueryCache;
    }

    public void setUseQueryCache(boolean useQueryCache)
    {
        if (hibernateType != null)
        {
            hibernateType.useQueryCache = useQueryCache;
        }

        this.useQueryCache = useQueryCache;
    }

    public HibernateManager getHibernateManager()
    {
        return this.hibernateManager;
    }

    /**
     * Finds or creates the manager for managerName while holding the map lock, so two destinations
     * with the same name end up with one shared instance.
     */
    private void setHibernateManager()
    {
        synchronized (hibernateManagers)
        {
            // A null managerName is a valid HashMap key, so all destinations with neither a config
            // file nor an internal name share one entry.
            HibernateManager mgr = hibernateManagers.get(managerName);
            if (mgr == null)
            {
                // The configuration comes from hibernateConfigFile or the internal config, not
                // from managerName itself.
                Configuration configuration = createHibernateConfiguration(this.hibernateConfigFile);
                mgr = new HibernateManager(configuration, useTransactions);
                hibernateManagers.put(managerName, mgr);

                // Register the property proxies for Hibernate proxy and collection types.
                PropertyProxyRegistry.getRegistry().register(HibernateProxy.class, new HibernatePropertyProxy());
                // The proxy registrations run only when a new manager is created, not for
                // destinations that reuse one.
                PropertyProxyRegistry.getRegistry().register(PersistentMap.class, new HibernateCollectionProxy());
            }

            this.hibernateManager = mgr;
            if (hibernateType != null)
            {
                // Keeps the type's manager reference the same as the assembler's.
                hibernateType.hibernateManager = this.hibernateManager;
            }
        }
    }

    public static HibernateManager getHibernateManager(String hibernateManagerName)
    {
        return hibernateManagers.get(hibernateManagerName);
    }

    /**
     * Callers get a read-only view, so entries can be added or removed only through the
     * assembler's own paths.
     */
    public static Map<String, HibernateManager> getHibernateManagerMap()
    {
        return Collections.unmodifiableMap(hibernateManagers);
    }

    /**
     * Override point for building the Configuration; the default gives a fresh Configuration to
     * loadConfig.
     */
    protected Configuration createHibernateConfiguration(String hibernateConfigFile)
    {
        return loadConfig(hibernateConfigFile, new Configuration());
    }

    /**
     * Sources in priority order: an explicit config file; else the internal config's properties
     * plus optional resource files; else the default hibernate.cfg.xml on the classpath.
     */
    protected Configuration loadConfig(String hibernateConfigFile, Configuration hibernateConfig)
    {
        if (hibernateConfigFile != null)
        {
            hibernateConfig = hibernateConfig.configure(hibernateConfigFile);
        }
        else if (internalHibernateConfig != null)
        {
            // Every non-null value, including the name entry itself, is set as a Hibernate
            // property.
            for (Object o : internalHibernateConfig.propertyNames())
            {
                String key = (String) o;
                String value = internalHibernateConfig.getPropertyAsString(key, null);
                if (value != null)
                {
                    hibernateConfig.setProperty(key, value);
                }
            }

            String name = internalHibernateConfig.getPropertyAsString(INTERNAL_HIBERNATE_CONFIG_NAME, null);
            if (name != null)
            {
                // If the name contains a dot, we'll try just the first part of it as well.
                int dot = name.indexOf('.');
                // Example: name "crm.orders" first tries "crm.hibernate.cfg.xml" and then
                // "crm.orders.hibernate.cfg.xml"; a failure of either is swallowed, so the
                // properties alone can be enough.
                if (dot != -1)
                {
                    String modelName = name.substring(0, dot);

                    try
                    {
                        hibernateConfig.configure(modelName + HIBERNATE_CFG_XML);
                        if (Log.isDebug())
                        {
                            Log.getLogger(LOG_CATEGORY).debug("Using config file " + modelName + HIBERNATE_CFG_XML);
                        }
                    }
                    catch (HibernateException mnfe)
                    {
                        // The resource is optional.
                    }
                }

                try
                {
                    hibernateConfig.configure(name + HIBERNATE_CFG_XML);
                    if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug("Using config file " + name + HIBERNATE_CFG_XML);
                    }
                }
                catch (HibernateException me)
                {
                    // Don't throw an error here.
                }
            }
        }
        else // ... or fall-back to hibernate.cfg.xml on the classpath
        {
            // configure() with no argument loads hibernate.cfg.xml from the classpath.
            hibernateConfig = hibernateConfig.configure();
        }

        return hibernateConfig;
    }

    /**
     * Three paths: with no arguments it counts every entity row; for a fill that is not paged from
     * the database it uses the base count; otherwise it runs a derived HQL count or a named
     * ".count" query, returning -1 when no count query can be found.
     */
    public int count(List countParams)
    {
        // Prepares the type before entityClass is read for the default count query.
        hibernateType.initialize();

        if (countParams.size() == 0)
        {
            Session session = hibernateManager.getSession(false);
            try
            {
                Query query = session.createQuery("select count(*) from " + hibernateType.entityClass.getName());
                // Hibernate returns the count as a Number, which is narrowed with intValue.
                Number count = (Number) query.uniqueResult();
                hibernateManager.commitSession(session, false);

                if (Log.isDebug())
                {
                    Log.getLogger(LOG_CATEGORY).debug("Executing default hibernate count query for type: " +
                                                       hibernateType.entityClass.getName() + ": count(" + countParams
                                                       + ") -> " + count.intValue());
                }
                return count.intValue();
            }
            catch (RuntimeException hex)
            {
                hibernateManager.rollbackSession(session, false);
                // handleHibernateException rethrows in both of its branches, so the finally closes
                // the session and the error reaches the caller.
                handleHibernateException(hex, "count");
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        else
        {
            // A query that is not paged from the database gets the default count: call super's
            // count().
            if (!useFillPage(countParams))
                return super.count(countParams);

            // Argument forms: [name, params] for a named query; [HQL_QUERY_NAME, hql] or
            // [HQL_QUERY_NAME, hql, params] for HQL.
            String expression = null;
            boolean isNamedQuery = true;
            boolean needsParams = true;
            String queryName = (String) countParams.get(0);
            Object parameters;
            if (queryName != null && queryName.equals(HQL_QUERY_NAME))
            {
                if (!hibernateType.allowHQLQueries)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(11201, new Object[]{destinationId});
                    throw aex;
                }

                if (countParams.size() == 1)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10531, new Object[]{destinationId});
                    throw aex;
                }

                if (!(countParams.get(1) instanceof String))
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10545, new Object[]{destinationId});
                    throw aex;
                }

                expression = (String) countParams.get(1);

                // Example: "from Order o where o.total > :min" becomes "select count(*) from Order
                // o where o.total > :min"; a query that begins "select o ..." cannot be rewritten
                // and returns -1.
                if (expression.toLowerCase().startsWith("from"))
                {
                    expression = "select count(*) " + expression;
                }
                else if (!expression.toLowerCase().startsWith("select count("))
                {
                    if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug("Not able to convert hql query: " + expression +
                                                           " into a count query in HibernateAssembler.count.  Reverting to a dynamic sized query.");
                    }
                    return -1;
                }

                // Any ':' or '?' in the text counts as a placeholder, including characters inside
                // string literals.
                needsParams = (expression.indexOf(':') != -1) || (expression.indexOf('?') != -1);
                // Two arguments are allowed only without placeholders; otherwise exactly three are
                // required.
                if (countParams.size() == 2)
                {
                    if (needsParams)
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10522, new Object[]{destinationId});
                        throw aex;
                    }
                }
                else
                {
                    if (countParams.size() != 3)
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10532, new Object[]{destinationId});
                        throw aex;
                    }
                }

                isNamedQuery = false;
                // When there are three arguments but no placeholders, the third argument is
                // ignored.
                if (needsParams)
                {
                    parameters = countParams.get(2);
                }
                else
                {
                    parameters = null;
                }
            }
            else // named query
            {
                // A named query needs exactly its name and one parameter object.
                if (countParams.size() != 2)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10544, new Object[]{destinationId});
                    throw aex;
                }
                parameters = countParams.get(1);
            }

            // Named queries keep needsParams true, so their parameters must be a Map, a List or an
            // array, and null is rejected.
            if (needsParams && !(parameters instanceof Map) && !(parameters instanceof List) &&
                !(parameters instanceof Object[]))
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10545, new Object[]{destinationId});
                throw aex;
            }

            Session session = hibernateManager.getSession(false);
            try
            {
                Query query;
                if (isNamedQuery)
                {
                    try
                    {
                        // Hibernate throws when the ".count" query is not mapped; that is caught
                        // below and turned into -1.
                        query = session.getNamedQuery(queryName + COUNT_QUERY_SUFFIX);
                    }
                    catch (HibernateException exc)
                    {
                        // The session is committed before returning -1, and the finally still
                        // closes it.
                        hibernateManager.commitSession(session, false);
                        // Query doesn't have a corresponding count query...
                        if (Log.isDebug())
                        {
                            Log.getLogger(LOG_CATEGORY).debug("Query: " + queryName + " does not have a corresponding count query: " +
                                                               queryName + COUNT_QUERY_SUFFIX + " so this query will be dynamically sized");
                        }
                        return -1;
                    }
                }
                else
                {
                    query = session.createQuery(expression);
                }
                // Uses the same binding rules as fill, so a fill and its count accept the same
                // parameter shapes.
                setQueryParameters(query, parameters);
                Number count = (Number) query.uniqueResult();
                hibernateManager.commitSession(session, false);

                if (Log.isDebug())
                {
                    if (isNamedQuery)
                    {
                        Log.getLogger(LOG_CATEGORY).debug("Executing hibernate count query named: " + queryName +
                                                           COUNT_QUERY_SUFFIX + " for type: " + hibernateType.entityClass.getName() + ": count(" + countParams
                                                           + ") -> " + count.intValue());
                    }
                    else
                    {
                        Log.getLogger(LOG_CATEGORY).debug("Executing hibernate hql query: " + expression + " for type: " +
                                                           hibernateType.entityClass.getName() + ": count(" + countParams + ") -> " + count.intValue());
                    }
                }
                return count.intValue();
            }
            catch (RuntimeException ite)
            {
                hibernateManager.rollbackSession(session, false);
                handleHibernateException(ite, "count");
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        return -1;
    }

    public Object getItem(Map identity)
    {
        // Uses the destination's default property specifier to decide which associations to load.
        return this.getItem(identity, dataDestination.getDefaultPropertySpecifier());
    }

    /**
     * Loads one entity by identity and initializes the associations chosen by ps; returns null for
     * an empty identity, a null id or a missing row.
     */
    public Object getItem(Map identity, PropertySpecifier ps)
    {
        hibernateType.initialize();
        Object result = null;

        if (identity == null || identity.isEmpty())
        {
            return result;
        }

        // Example: {id: 42} gives the id 42; an identity with several entries is passed on whole
        // as a composite key.
        Object objectId = identity.size() == 1 ? identity.values().iterator().next() : identity;
        if (objectId == null)
        {
            return result;
        }

        Session session = hibernateManager.getSession(false);
        try
        {
            result = hibernateType.getObjectFromServer(objectId, session);

            // Initialize the associations selected by the property specifier.
            dataDestination.fetchObjectProperties(result, ps);
            hibernateManager.commitSession(session, false);
        }
        catch (RuntimeException ite)
        {
            hibernateManager.rollbackSession(session, false);
            handleHibernateException(ite, "getItem");
        }
        finally
        {
            hibernateManager.closeSession(session, false);
        }

        return result;
    }

    public java.util.Collection fill(List fillParameters, PropertySpecifier ps)
    {
        // A startIndex of -1 makes the main fill return the whole result without paging.
        return this.fill(fillParameters, ps, -1, -1);
    }

    public java.util.Collection fill(List fillArgs, int startIndex, int numItems)
    {
        return this.fill(fillArgs, null, startIndex, numItems);
    }

    /**
     * Runs a named or HQL query, with the same argument rules as count, pages it when startIndex
     * is not -1, and loads the associations chosen by ps.
     */
    public java.util.Collection fill(List fillArgs, PropertySpecifier ps, int startIndex, int numItems)
    {
        if (ps == null)
        {
            ps = dataDestination.getDefaultPropertySpecifier();
        }
        hibernateType.initialize();

        // Checked after the type is initialized, but before any argument is parsed or a session is
        // opened.
        if (internal)
        {
            flex.messaging.security.SecurityException exc = new flex.messaging.security.SecurityException();
            exc.setMessage(11206, new Object[]{destinationId});
            throw exc;
        }

        Collection result = null;
        String expression = null;
        boolean isNamedQuery = true;
        boolean needsParams = true;

        // An empty argument list is rejected; there is no default query that lists every entity.
        if (fillArgs == null || fillArgs.size() == 0)
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(10521, new Object[]{destinationId});
            throw aex;
        }

        String queryName = (String) fillArgs.get(0);
        Object parameters;
        if (queryName != null && queryName.equals(HQL_QUERY_NAME))
        {
            if (!hibernateType.allowHQLQueries)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(11201, new Object[]{destinationId});
                throw aex;
            }

            if (fillArgs.size() == 1)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10531, new Object[]{destinationId});
                throw aex;
            }

            if (!(fillArgs.get(1) instanceof String))
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10545, new Object[]{destinationId});
                throw aex;
            }

            expression = (String) fillArgs.get(1);

            // Same placeholder rule as count: any ':' or '?' in the text means the arguments must
            // include parameters.
            needsParams = (expression.indexOf(':') != -1) || (expression.indexOf('?') != -1);
            if (fillArgs.size() == 2)
            {
                if (needsParams)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10522, new Object[]{destinationId});
                    throw aex;
                }
            }
            else
            {
                if (fillArgs.size() != 3)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10532, new Object[]{destinationId});
                    throw aex;
                }
            }

            isNamedQuery = false;
            if (needsParams)
            {
                parameters = fillArgs.get(2);
            }
            else
            {
                parameters = null;
            }
        }
        else // ---- named query case ----
        {
            if (fillArgs.size() != 2)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10544, new Object[]{destinationId});
                throw aex;
            }
            parameters = fillArgs.get(1);
        }
        if (needsParams && !(parameters instanceof Map) && !(parameters instanceof List) &&
            !(parameters instanceof Object[]))
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(10545, new Object[]{destinationId});
            throw aex;
        }

        Session session = hibernateManager.getSession(false);

        try
        {
            Query query;
            if (isNamedQuery)
            {
                // An unknown query name makes Hibernate throw here; the error goes through
                // handleHibernateException.
                query = session.getNamedQuery(queryName);
            }
            else
            {
                query = session.createQuery(expression);
            }
            setQueryParameters(query, parameters);
            if (this.hibernateType.useQueryCache)
            {
                query.setCacheable(true);
            }

            // Example: startIndex 20 and numItems 10 return rows 20 to 29 of the query.
            if (startIndex != -1)
            {
                query.setFirstResult(startIndex);
                query.setMaxResults(numItems);
            }

            result = query.list();

            // Automatically fetch any associations for the fill call based on the
            // specified PropertySpecifier
            dataDestination.fetchCollectionProperties(result, ps);
            // Commits only after the associations have been loaded, so lazy loading happens inside
            // the open session.
            hibernateManager.commitSession(session, false);
        }
        catch (RuntimeException ite)
        {
            hibernateManager.rollbackSession(session, false);
            handleHibernateException(ite, "fill");
        }
        finally
        {
            hibernateManager.closeSession(session, false);
        }

        return result;
    }

    /*
    * This doesn't use PropertyProxy because there is no need to
    * get the value of any of the properties of the parameters
    */
    public void setQueryParameters(Query query, Object parameters)
    {
        // A Map binds values by parameter name; anything else is treated as an array or List and
        // binds values by zero-based position.
        if (parameters == null)
        {
            return;
        }

        if (parameters instanceof Map)
        {
            Map paramMap = (Map) parameters;
            Map.Entry entry;
            String paramName;
            Object paramValue;
            for (Object o : paramMap.entrySet())
            {
                entry = (Map.Entry) o;
                paramName = (String) entry.getKey();
                paramValue = entry.getValue();
                // The checks run in order: Integer and Long are bound with explicit types, arrays
                // and collections as parameter lists, and Date as a timestamp, which keeps the
                // time; anything else lets Hibernate infer the type.
                if (paramValue instanceof Integer)
                {
                    query.setInteger(paramName, ((Integer) paramValue).intValue());
                }
                else if (paramValue instanceof Long)
                {
                    query.setLong(paramName, ((Long) paramValue).longValue());
                }
                else if (paramValue instanceof Object[])
                {
                    Object[] arrParam = (Object[]) paramValue;
                    // Example: {"ids": [1, 2, 3]} binds the list for "in (:ids)", with its type
                    // taken from the first element's class.
                    query.setParameterList(paramName, arrParam, getHibernateType(arrParam));
                }
                else if (paramValue instanceof Collection)
                {
                    Collection collParam = (Collection) paramValue;
                    query.setParameterList(paramName, collParam, getHibernateType(collParam));
                }
                else if (paramValue instanceof Date)
                {
                    query.setTimestamp(paramName, (Date) paramValue);
                }
                else
                {
                    query.setParameter(paramName, paramValue);

                    /* For Strings of exactly 1 character in length, set the parameter
                       again as a character when the named query expects a character type.
                    */
                    if (paramValue instanceof String)
                    {
                        String stringValue = (String) paramValue;
                        // Example: "Y" bound to a parameter whose expected type is CharacterType
                        // is bound again as the char 'Y'; the expected type is read only from
                        // QueryImpl metadata.
                        if (stringValue.length() == 1)
                        {
                            if (query instanceof QueryImpl)
                            {
                                QueryImpl queryImpl = (QueryImpl) query;
                                Type t = queryImpl.getParameterMetadata().getNamedParameterExpectedType(paramName);
                                if (t.getName().equals(org.hibernate.type.CharacterType.INSTANCE.getName()))
                                {
                                    query.setCharacter(paramName, stringValue.charAt(0));
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if (parameters.getClass().isArray())
            {
                // The cast below requires a List once arrays have been wrapped; count and fill
                // accept only these shapes when parameters are needed.
                parameters = Arrays.asList((Object[]) parameters);
            }

            List paramList = (List) parameters;
            Object paramValue;
            for (int position = 0; position < paramList.size(); position++)
            {
                paramValue = paramList.get(position);
                if (paramValue instanceof Integer)
                {
                    query.setInteger(position, ((Integer) paramValue).intValue());
                }
                else if (paramValue instanceof Long)
                {
                    query.setLong(position, ((Long) paramValue).longValue());
                }
                else if (paramValue instanceof Date)
                {
                    query.setTimestamp(position, (Date) paramValue);
                }
                else
                {
                    query.setParameter(position, paramValue);

                    /* For Strings of exactly 1 character in length, set the parameter
                       again as a character when the query expects a character type
                       at this position.
                    */
                    if (paramValue instanceof String)
                    {
                        String stringValue = (String) paramValue;
                        if (stringValue.length() == 1)
                        {
                            if (query instanceof QueryImpl)
                            {
                                QueryImpl queryImpl = (QueryImpl) query;
                                // The metadata lookup uses position + 1 while binding uses
                                // position, so the first '?' is 0 when bound and 1 when its type
                                // is looked up.
                                Type t = queryImpl.getParameterMetadata().getOrdinalParameterExpectedType(position + 1);
                                if (t.getName().equals(org.hibernate.type.CharacterType.INSTANCE.getName()))
                                {
                                    query.setCharacter(position, stringValue.charAt(0));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the element type from the first element; a null or empty array, or a null first
     * element, gives ObjectType. Example: {"a", "b"} resolves "java.lang.String".
     */
    protected org.hibernate.type.Type getHibernateType(Object[] arr)
    {
        if (arr == null || arr.length == 0)
        {
            return org.hibernate.type.ObjectType.INSTANCE;
        }
        Object val = arr[0];
        if (val == null)
        {
            return org.hibernate.type.ObjectType.INSTANCE;
        }
        return hibernateTypeHelper.basic(val.getClass().getName());
    }

    /**
     * Same rule for a non-null collection: the first element's class decides the type, and an
     * empty collection or a null first element gives ObjectType.
     */
    protected org.hibernate.type.Type getHibernateType(Collection coll)
    {
        if (coll.size() == 0)
        {
            return org.hibernate.type.ObjectType.INSTANCE;
        }
        Object val = coll.iterator().next();
        if (val == null)
        {
            return org.hibernate.type.ObjectType.INSTANCE;
        }
        return hibernateTypeHelper.basic(val.getClass().getName());
    }

    public boolean useFillPage(List fillParameters)
    {
        // Handle the case where possible queries to be paged from the database are defined in a
        // Map: a query that is false or absent there is not paged (nor counted) by the database.
        if (pageQueriesFromDatabaseQueryMap != null && fillParameters.get(0) != null)
            return Boolean.TRUE.equals(pageQueriesFromDatabaseQueryMap.get(fillParameters.get(0).toString()));
        return pageQueriesFromDatabase;
    }

    public boolean autoRefreshFill(List fillParameters)
    {
        // Reports that every fill is refreshed automatically, without looking at its arguments.
        return true;
    }

    public int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List changes)
    {
        // Returns EXECUTE_FILL for every change, without examining the item, the previous item or
        // the change list.
        return EXECUTE_FILL;
    }

    /**
     * Loads the parent entity and returns one page of its collection property, with associations
     * initialized through the associated destination; returns null for a missing identity or
     * parent.
     */
    public Collection getPagedCollectionProperty(Map identity, String propName, int start,
                                                 int count, PropertySpecifier spec)
    {
        Collection subColl = null;
        if (identity == null || identity.isEmpty())
        {
            return subColl;
        }

        Object objectId = identity.size() == 1 ? identity.values().iterator().next() : identity;
        if (objectId == null)
        {
            return subColl;
        }

        Session session = hibernateManager.getSession(false);
        try
        {
            // Query the database for the requested range of items in the collection.
            Object item = hibernateType.getObjectFromServer(objectId, session);
            if (item == null)
            {
                // This early return skips the commit, and the finally still closes the session.
                return null;
            }

            subColl = getPagedCollectionFromHibernate(session, item, propName, start, count);

            // Initialize the properties on the collection items.
            AssociationSetting assoc = dataDestination.getAssociation(propName);
            if (assoc != null)
            {
                // The collection items belong to the associated destination, so its settings
                // decide which properties spec loads.
                DataDestination propDestination = dataDestination.getDestination(assoc.getDestination());
                propDestination.fetchCollectionProperties(subColl, spec);
            }

            hibernateManager.commitSession(session, false);
        }
        catch (RuntimeException ite)
        {
            hibernateManager.rollbackSession(session, false);
            handleHibernateException(ite, "getPagedCollectionCollectionProperty");
        }
        finally
        {
            hibernateManager.closeSession(session, false);
        }

        return subColl;
    }

    protected Collection getPagedCollectionFromHibernate(Session session, Object item, String propName, int start,
                                                         int count)
    {
        Collection coll = (Collection) dataDestination.getProperty(item, propName);
        // An empty filter over the persistent collection selects all of its elements as a query,
        // so the range is applied in the database; for example, start 10 and count 5 give elements
        // 10 to 14.
        return session.createFilter(coll, "").setFirstResult(start).setMaxResults(count).list();
    }

    /**
     * Returns the size of an entity's collection property, or -1 when the identity, the id or the
     * entity is missing.
     */
    public int getPagedCollectionSize(Map identity, String propName)
    {
        int collSize = -1;
        if (identity == null || identity.isEmpty())
        {
            return collSize;
        }

        Object objectId = identity.size() == 1 ? identity.values().iterator().next() : identity;
        if (objectId == null)
        {
            return collSize;
        }

        Session session = hibernateManager.getSession(false);
        try
        {
            // Query the database for the size of the collection.
            Object item = hibernateType.getObjectFromServer(objectId, session);
            if (item == null)
            {
                return -1;
            }

            collSize = getPagedCollectionSizeFromHibernate(session, item, propName);
            hibernateManager.commitSession(session, false);
        }
        catch (RuntimeException ite)
        {
            hibernateManager.rollbackSession(session, false);
            handleHibernateException(ite, "getPagedCollectionSize");
        }
        finally
        {
            hibernateManager.closeSession(session, false);
        }

        return collSize;
    }

    protected int getPagedCollectionSizeFromHibernate(Session session, Object item, String propName)
    {
        Collection coll = (Collection) dataDestination.getProperty(item, propName);
        // The "select count(*)" filter returns a single row holding the element count.
        return ((Number) session.createFilter(coll, "select count(*)").list().get(0)).intValue();
    }

    public void updateCollectionProperty(Map identity, String propName, UpdateCollectionChanges changes)
    {
        AssociationSetting assoc = dataDestination.getAssociation(propName);
        // Changes to a read-only association are dropped without error; other associations are
        // handled by the base class.
        if (assoc.getReadOnly())
        {
            return;
        }

        super.updateCollectionProperty(identity, propName, changes);
    }

    protected void handleHibernateException(RuntimeException ite, String type)
    {
        // A JDBC error is logged and rethrown as a plain RuntimeException naming the operation and
        // the SQL error text, which reads "null" when there is no SQLException; any other
        // exception is rethrown unchanged.
        if (ite instanceof JDBCException)
        {
            String sqlError = null;
            JDBCException hjdbcex = (JDBCException) ite;
            if (hjdbcex.getSQLException() != null)
            {
                sqlError = " from SQLException: " + hjdbcex.getSQLException().toString();
            }

            if (Log.isError())
            {
                Log.getLogger(LOG_CATEGORY).error("Hibernate jdbc exception on operation=" + type + " error=" +
                                                   ExceptionUtil.toString(ite) + StringUtils.NEWLINE + " sqlError= " + sqlError);
            }

            throw new RuntimeException("Hibernate jdbc exception on operation=" + type + " error=" + ite.getMessage()
                                        + " : sqlError = " + sqlError);
        }
        else
        {
            throw ite;
        }
    }

    /**
     * Saves a new entity; write operations pass true to the manager's session calls, while reads
     * pass false.
     */
    public void createItem(Object item)
    {
        hibernateType.initialize();
        dataDestination.validateItemType(item);

        Session session = hibernateManager.getSession(true);

        try
        {
            session.save(item);
            // Flushing inside the try makes database errors on the insert reach the catch, which
            // rolls back.
            session.flush();
            hibernateManager.commitSession(session, true);
        }
        catch (RuntimeException exc)
        {
            hibernateManager.rollbackSession(session, true);
            handleHibernateException(exc, "createItem");
        }
        finally
        {
            hibernateManager.closeSession(session, true);
        }
    }

    /**
     * Phases: optional conflict check against a row-locked server copy; merge of the client item,
     * with the server's values kept for load-on-demand associations; flush, where a version clash
     * becomes DataSyncException; then commit and return of the new version and the merged item to
     * the client.
     */
    public void updateItem(Object newItem, Object prevItem, List changes)
    {
        hibernateType.initialize();

        Object serverVersion = null;
        Object objectId = null;
        BeanProxy serverVersionProxy = null;
        List properties = null;
        boolean propertiesInitialized = false;
        dataDestination.validateItemType(newItem);

        Session session = hibernateManager.getSession(true);
        try
        {
            // The manual check runs only when Hibernate does not version the entity, conflict mode
            // is not NONE, and the client sent its previous copy.
            if (!hibernateType.autoVersioned && hibernateType.updateConflictMode != ConflictMode.NONE && prevItem != null)
            {
                objectId = hibernateType.getIdentityFromItem(newItem);
                List<String> conflictingProperties = null;

                // We fetch the current version of the server now which we'll use for conflict detection and later use to merge/attach to this session.
                serverVersion = hibernateType.getObjectFromServer(objectId, session, LockOptions.UPGRADE);
                if (serverVersion == null)
                {
                    // A row deleted on the server is reported as a sync conflict with no server
                    // version.
                    throw new DataSyncException((Object) null, null);
                }
                serverVersionProxy = getHibernateBeanProxy(serverVersion);
                properties = serverVersionProxy.getPropertyNames(serverVersion);

                if (changes == null)
                {
                    // Treat every property as changed.
                    changes = properties;
                }

                BeanProxy prevVersionProxy = getHibernateBeanProxy(prevItem);
                // OBJECT compares every property; for example, prev name "A" against server name
                // "B" is a conflict even if the client changed only price.
                if (hibernateType.updateConflictMode == ConflictMode.OBJECT)
                {
                    propertiesInitialized = true;
                    for (Object property : properties)
                    {
                        String propName = (String) property;
                        Object serverCurrentValue = serverVersionProxy.getValue(propName);
                        Object clientPreviousValue = prevVersionProxy.getValue(propName);

                        if (propertiesConflict(serverVersion, propName, serverCurrentValue, clientPreviousValue))
                        {
                            if (conflictingProperties == null)
                            {
                                conflictingProperties = new ArrayList<String>();
                            }
                            conflictingProperties.add(propName);
                        }
                    }
                }
                else if (hibernateType.updateConflictMode == ConflictMode.PROPERTY)
                {
                    propertiesInitialized = true;
                    // PROPERTY compares only the changed properties; for example, with changes
                    // ["price"], a different server name is not a conflict.
                    for (Object change : changes)
                    {
                        String changedPropName = (String) change;
                        Object serverCurrentValue = serverVersionProxy.getValue(changedPropName);
                        Object clientPreviousValue = prevVersionProxy.getValue(changedPropName);

                        if (propertiesConflict(serverVersion, changedPropName, serverCurrentValue, clientPreviousValue))
                        {
                            if (conflictingProperties == null)
                            {
                                conflictingProperties = new ArrayList<String>();
                            }
                            conflictingProperties.add(changedPropName);
                        }
                    }
                }
                if (conflictingProperties != null)
                {
                    // Fetch all related objects in case the front end retries the update.
                    dataDestination.fetchObjectProperties(serverVersion,
                                                           PropertySpecifier.getPropertySpecifier(dataDestination, changes, true));
                    // Not a JDBC error, so the outer catch rolls back and handleHibernateException
                    // passes it through unchanged.
                    throw new DataSyncException(serverVersion, conflictingProperties);
                }
            }

            Object newerItem;
            try
            {
                // Load-on-demand associations need the server copy so that values the client never
                // loaded are not lost in the merge.
                if (dataDestination.getNumLoadOnDemandAssociations() > 0 && changes != null)
                {
                    if (serverVersion == null)
                    {
                        objectId = hibernateType.getIdentityFromItem(newItem);
                        serverVersion = hibernateType.getObjectFromServer(objectId, session, LockOptions.UPGRADE);
                        if (serverVersion == null)
                        {
                            throw new DataSyncException((Object) null, null);
                        }
                        serverVersionProxy = getHibernateBeanProxy(serverVersion);
                    }

                    // Set on-demand association values if required from the server's version.
                    BeanProxy newVersionProxy = getHibernateBeanProxy(newItem);

                    List assocs = dataDestination.getAssociations();
                    for (Object assocItem : assocs)
                    {
                        AssociationSetting assoc = (AssociationSetting) assocItem;
                        // On-demand associations that weren't changed explicitly take the server's value.
                        if (assoc.isLoadOnDemand() && !changes.contains(assoc.getProperty()))
                        {
                            // Example: the client never loaded "orders", so the server's
                            // collection is copied onto newItem before the merge.
                            newVersionProxy.setValue(assoc.getProperty(), serverVersionProxy.getValue(assoc.getProperty()));
                        }
                        else if (!propertiesInitialized)
                        {
                            // Touch this property so an uninitialized collection is loaded before merge().
                            Object pval = serverVersionProxy.getValue(assoc.getProperty());
                            // Calling size() loads an uninitialized collection, so merge() sees
                            // its contents.
                            if (pval instanceof PersistentCollection)
                            {
                                PersistentCollection col = (PersistentCollection) pval;
                                if (!col.wasInitialized())
                                {
                                    ((Collection) col).size();
                                }
                            }
                        }
                    }
                    newerItem = session.merge(newItem);
                }
                else
                {
                    // False when the conflict loops did not run, so the server copy is loaded here
                    // to prepare its associations.
                    if (!propertiesInitialized)
                    {
                        // Touch all associations on server version to make sure they're initialized before the merge.
                        List assocs = dataDestination.getAssociations();
                        objectId = hibernateType.getIdentityFromItem(newItem);
                        serverVersion = hibernateType.getObjectFromServer(objectId, session, LockOptions.UPGRADE);
                        if (serverVersion == null)
                        {
                            throw new DataSyncException((Object) null, null);
                        }
                        serverVersionProxy = getHibernateBeanProxy(serverVersion);

                        for (Object assocItem : assocs)
                        {
                            AssociationSetting assoc = (AssociationSetting) assocItem;
                            // With a change list, only the associations named in it are loaded;
                            // with no list, all of them are.
                            if (changes != null && !changes.contains(assoc.getProperty()))
                            {
                                continue;
                            }

                            Object pval = serverVersionProxy.getValue(assoc.getProperty());
                            if (pval instanceof PersistentCollection)
                            {
                                PersistentCollection col = (PersistentCollection) pval;
                                if (!col.wasInitialized())
                                {
                                    ((Collection) col).size();
                                }
                            }
                        }
                    }
                    newerItem = session.merge(newItem);
                }
                // Flushing here sends the SQL inside the inner try, so a version clash arrives as
                // the StaleStateException caught below rather than at commit.
                session.flush();

                // Fetch the associations of the merged object so that their values are sent back to the client.
                dataDestination.fetchObjectProperties(newerItem, PropertySpecifier.getPropertySpecifier(dataDestination,
                                                                                                        changes != null ? changes : new ArrayList(), true));
            }
            catch (StaleStateException sse)
            {
                // Version conflict occurred during flush.
                ArrayList<String> conflictingProperties = null;
                // The id may not have been looked up yet if none of the earlier branches needed
                // it.
                if (objectId == null)
                {
                    objectId = hibernateType.getIdentityFromItem(newItem);
                }
                Object serverCurrentVersion = hibernateType.getObjectFromServer(objectId, session,
                                                                                 LockOptions.UPGRADE);
                BeanProxy serverCurrentVersionProxy = getHibernateBeanProxy(serverCurrentVersion);
                // Conflicting properties are collected only when the client sent its previous
                // copy; otherwise the exception carries a null list.
                if (prevItem != null)
                {
                    BeanProxy prevVersionProxy = getHibernateBeanProxy(prevItem);
                    if (properties == null)
                    {
                        properties = prevVersionProxy.getPropertyNames(prevItem);
                    }
                    if (conflictingProperties == null)
                    {
                        conflictingProperties = new ArrayList<String>();
                    }
                    for (Object property : properties)
                    {
                        String propName = (String) property;
                        Object serverCurrentValue = serverCurrentVersionProxy.getValue(propName);
                        Object prevValue = prevVersionProxy.getValue(propName);
                        // If the previous or current value is null then it isn't considered a version conflict.
                        // A version conflict is when a property in the current version of the item on the
                        // server is different than the previous version that the front end received.
                        if (serverCurrentValue != null && prevValue != null &&
                            (serverCurrentValue == null || !serverCurrentValue.equals(prevValue)))
                        {
                            // Example: prev qty 3 against server qty 5 adds "qty"; a null on
                            // either side is never listed.
                            conflictingProperties.add(propName);
                        }
                    }
                    // The version property is always listed, because the stale version is what
                    // made the flush fail.
                    if (!conflictingProperties.contains(hibernateType.versionPropertyName))
                    {
                        conflictingProperties.add(hibernateType.versionPropertyName);
                    }
                }

                // Fetch all related objects in case the front end retries the update.
                dataDestination.fetchObjectProperties(serverCurrentVersion,
                                                       PropertySpecifier.getPropertySpecifier(dataDestination, changes, true));
                throw new DataSyncException(serverCurrentVersion, conflictingProperties);
            }
            // Commits only after the flush has succeeded and the associations have been fetched.
            hibernateManager.commitSession(session, true);

            // The version was automatically updated by Hibernate's version management
            // so propagate the new version back to the client.
            if (hibernateType.autoVersioned)
            {
                // Include the version in the return properties even if the client hasn't modified it.
                if (changes != null && !changes.contains(hibernateType.versionPropertyName))
                {
                    // Adds the version to the returned properties so the client receives the
                    // version Hibernate increased.
                    changes.add(hibernateType.versionPropertyName);
                }
                // merge() returns the managed copy; for example, newItem at version 4, merged to
                // version 5, has 5 copied back into it.
                if (newerItem != newItem)
                {
                    // Update the version of the new item with the new version created in the managed
                    // merged object.
                    BeanProxy newerItemProxy = getHibernateBeanProxy(newerItem);
                    BeanProxy newItemProxy = getHibernateBeanProxy(newItem);
                    newItemProxy.setValue(hibernateType.versionPropertyName,
                                          newerItemProxy.getValue(hibernateType.versionPropertyName));
                }
            }

            // The newerItem from Hibernate isn't the same as the newItem passed into the update call,
            // so the newerItem is put into the body of the current update message.
            if (newerItem != newItem)
            {
                // Puts the merged item into the current update message, so the client receives the
                // server's state.
                DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
                DataMessage dmsg = dtx.getCurrentMessage();
                // Only messages whose operation is UPDATE_OPERATION are changed; other operations
                // keep their body.
                if (dmsg != null && dmsg.getOperation() == DataMessage.UPDATE_OPERATION)
                {
                    dmsg.modifyUpdateMessageBody(2, newerItem);
                }
            }
        }
        catch (RuntimeException exc)
        {
            hibernateManager.rollbackSession(session, true);
            handleHibernateException(exc, "updateItem");
        }
        finally
        {
            hibernateManager.closeSession(session, true);
        }
    }

    /**
     * Returns true when two values of propName differ for conflict purposes; associations are
     * compared by item identity, and plain values with null-safe equals.
     */
    protected boolean propertiesConflict(Object inst, String propName, Object value1, Object value2)
    {
        // The destination comes from the instance, so the association settings match that item's
        // type.
        DataDestination dest = dataDestination.getItemDestination(inst);
        AssociationSetting assoc = dest.getAssociation(propName);

        if (assoc != null)
        {
            // Read-only and load-on-demand associations never count as conflicts.
            if (assoc.getReadOnly())
            {
                return false;
            }

            if (assoc.isLoadOnDemand())
            {
                return false;
            }

            final String destinationId = assoc.getDestination();
            DataDestination assocDest = DataDestination.getDataDestination(destinationId);
            if (!assoc.isMulti())
            {
                // A single-valued association conflicts only when the two items' identities
                // differ.
                return !assocDest.equalItemIdentities(value1, value2);
            }

            Collection c1 = (Collection) value1;
            Collection c2 = (Collection) value2;

            if (c1 == null && c2 == null)
            {
                return false;
            }

            if (c1 == null || c2 == null)
            {
                return true;
            }

            if (c1.size() != c2.size())
            {
                return true;
            }

            // Ordered collections are compared in order, so [A, B] against [B, A] is a conflict;
            // unordered ones use contains, so it is not.
            if (assoc.isOrdered())
            {
                Iterator iter1 = c1.iterator();
                Iterator iter2 = c2.iterator();
                while (iter1.hasNext())
                {
                    if (!iter2.hasNext())
                    {
                        return true;
                    }

                    Object ent1 = iter1.next();
                    Object ent2 = iter2.next();
                    if (!assocDest.equalItemIdentities(ent1, ent2))
                    {
                        return true;
                    }
                }

                // Sizes already match here, so any extra element left in c2 still marks a
                // conflict.
                return iter2.hasNext();
            }

            for (Object entity : c1)
            {
                if (!c2.contains(entity))
                {
                    return true;
                }
            }

            return false;
        }

        if (value1 == null && value2 == null)
        {
            return false;
        }

        if ((value1 == null) || (value2 == null))
        {
            return true;
        }

        // equals is used as is; for example, two Dates differing only by milliseconds conflict
        // here.
        return !value1.equals(value2);
    }

    /*
    Compare two dates to the second
    */
    public static boolean compareDates(Date value1, Date value2)
    {
        // Returns true when the dates fall in different seconds; for example, 12:00:00.100 and
        // 12:00:00.900 give false. Neither argument may be null.
        long val1 = value1.getTime() / 1000;
        long val2 = value2.getTime() / 1000;
        return val1 != val2;
    }

    /**
     * Deletes an entity after an optional conflict check over all of its properties; a row that is
     * already gone ends the call quietly, and a version clash on flush becomes DataSyncException.
     */
    public void deleteItem(Object clientVersion)
    {
        hibernateType.initialize();
        dataDestination.validateItemType(clientVersion);

        Session session = hibernateManager.getSession(true);
        try
        {
            List<String> conflictingProperties = null;
            // Unless conflict detection is disabled, compare the deleted entity against
            // the server's current version of the entity.
            if (!hibernateType.autoVersioned && hibernateType.deleteConflictMode != ConflictMode.NONE)
            {
                // OBJECT and PROPERTY are treated alike here: every property is compared, not just
                // changed ones.
                Object objectId = hibernateType.getIdentityFromItem(clientVersion);
                Object serverVersion = hibernateType.getObjectFromServer(objectId, session, LockOptions.UPGRADE);
                // The return skips the commit, and the finally closes the session.
                if (serverVersion == null)
                {
                    // If the object doesn't exist anymore on the server, then don't bother doing anything else.
                    return;
                }

                BeanProxy serverVersionProxy = getHibernateBeanProxy(serverVersion);
                BeanProxy clientVersionProxy = getHibernateBeanProxy(clientVersion);

                List properties = serverVersionProxy.getPropertyNames(serverVersion);

                for (Object property : properties)
                {
                    String propName = (String) property;
                    Object serverCurrentValue = serverVersionProxy.getValue(propName);
                    Object clientPreviousValue = clientVersionProxy.getValue(propName);
                    // Uses the client's copy to find the destination, so its association rules
                    // decide each comparison.
                    if (propertiesConflict(clientVersion, propName, serverCurrentValue, clientPreviousValue))
                    {
                        if (conflictingProperties == null)
                        {
                            conflictingProperties = new ArrayList<String>();
                        }
                        conflictingProperties.add(propName);
                    }
                }
                if (conflictingProperties != null)
                {
                    // Loads the default associations of the server copy so the client receives a
                    // complete current item.
                    dataDestination.fetchObjectProperties(serverVersion, dataDestination.getDefaultPropertySpecifier());
                    throw new DataSyncException(serverVersion, conflictingProperties);
                }
            }

            try
            {
                // Merge the client's version of the entity into the Hibernate Session before deleting it.
                Object merged = session.merge(clientVersion);
                // Deletes the managed instance returned by merge rather than the client's detached
                // object.
                session.delete(merged);
                // The flush runs the delete now, so a version clash is caught below, inside this
                // method.
                session.flush();
                hibernateManager.commitSession(session, true);
            }
            catch (StaleStateException sse)
            {
                // Version conflict occurred.
                Object objectId = hibernateType.getIdentityFromItem(clientVersion);
                Object serverCurrentVersion = hibernateType.getObjectFromServer(objectId, session,
                                                                                 LockOptions.UPGRADE);
                BeanProxy serverCurrentVersionProxy = getHibernateBeanProxy(serverCurrentVersion);
                BeanProxy clientVersionProxy = getHibernateBeanProxy(clientVersion);

                if (conflictingProperties == null)
                {
                    conflictingProperties = new ArrayList<String>();
                }
                List properties = clientVersionProxy.getPropertyNames(clientVersion);
                for (Object property : properties)
                {
                    String propName = (String) property;
                    Object serverCurrentValue = serverCurrentVersionProxy.getValue(propName);
                    Object clientValue = clientVersionProxy.getValue(propName);
                    // Unlike updateItem's stale path, this uses propertiesConflict, so the
                    // association rules and the null handling apply.
                    if (propertiesConflict(clientVersion, propName, serverCurrentValue, clientValue))
                    {
                        conflictingProperties.add(propName);
                    }
                }

                // The version property is always listed, because the stale version is what made
                // the flush fail.
                if (!conflictingProperties.contains(hibernateType.versionPropertyName))
                {
                    conflictingProperties.add(hibernateType.versionPropertyName);
                }
                dataDestination.fetchObjectProperties(serverCurrentVersion, dataDestination.getDefaultPropertySpecifier());
                throw new DataSyncException(serverCurrentVersion, conflictingProperties);
            }
        }
        catch (RuntimeException exc)
        {
            hibernateManager.rollbackSession(session, true);
            handleHibernateException(exc, "deleteItem");
        }
        finally
        {
            hibernateManager.closeSession(session, true);
        }
    }

    public boolean getInternal()
    {
        return this.internal;
    }

    /**
     * Set to true to make fill() reject every request.
     */
    public void setInternal(boolean i)
    {
        this.internal = i;
    }

    protected BeanProxy getHibernateBeanProxy(Object inst)
    {
        // Lazy HibernateProxy instances get a HibernatePropertyProxy; any other object gets a
        // plain BeanProxy.
        return (inst instanceof HibernateProxy)
                ? new HibernatePropertyProxy(inst)
                : new BeanProxy(inst);
    }
}
