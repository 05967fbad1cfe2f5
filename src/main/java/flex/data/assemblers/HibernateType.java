/*
 * Binds a data management destination to one Hibernate entity and keeps what the adapter needs
 * about it: conflict modes, identity type and name, version property and class metadata. The
 * expected order is construction, setEntityName, assignment of hibernateManager, initialize, then
 * start. initialize registers the instance in two static registries and decides whether the
 * destination is auto-configured. start reads Hibernate metadata and, for auto-configured
 * destinations, creates and starts destinations for associated entities and adds association
 * settings. getObjectFromServer converts a client-supplied id into Hibernate's identifier class
 * and then loads the entity through the given Session.
 */
package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.adapters.AdapterException;
import flex.data.adapters.ConflictMode;
import flex.data.adapters.JavaAdapterConstants;
import flex.data.config.AssociationSetting;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.services.Service;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.LockOptions;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.engine.CascadeStyle;
import org.hibernate.engine.CascadingAction;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.event.LoadEvent;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.AssociationType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.IdentifierType;
import org.hibernate.type.Type;

/**
 * Instances are shared per destination through the static registries, so the same object is
 * reached by destination id and by Hibernate entity name.
 */
public class HibernateType implements JavaAdapterConstants
{
    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------

    /**
     * Indicates whether to use the Hibernate query cache.
     */
    public boolean useQueryCache;

    /**
     * Indicates whether HQL queries should be supported.
     */
    public boolean allowHQLQueries;

    /**
     * Indicates the conflict mode to use for update operations.
     */
    public int updateConflictMode = ConflictMode.getConflictMode("NONE");

    /**
     * Indicates the conflict mode to use for delete operations.
     */
    public int deleteConflictMode = ConflictMode.getConflictMode("NONE");

    /**
     * The id of the destination this HibernateType is associated with.
     */
    public String destinationId;

    /**
     * May be null when set through the constructor; setEntityName handles that, but initialize,
     * start and the conflict-mode warnings dereference it without a check.
     */
    public DataDestination destination;

    /**
     * The class that is being managed
     */
    public Class entityClass;

    /**
     * The hibernate entity name
     */
    String entityName;

    /**
     * The type of the identifier property
     */
    public Type idType;

    /**
     * The name of the identifier property
     */
    public String idPropertyName;

    /**
     * Indicates whether this class needs to be automatically optimistically versioned
     */
    public boolean autoVersioned;

    /**
     * The name of the version field to compare version in cache for all items.
     */
    public String versionPropertyName;

    /**
     * The metadata for this class
     */
    ClassMetadata clazzMeta;

    /**
     * Set only at the end of initialize; it also tells setEntityName whether a rename must be
     * written into the registries.
     */
    boolean initialized = false;

    /**
     * Set only after every step of start succeeds, so a start that throws can be run again.
     */
    boolean started = false;

    /**
     * True when the destination had no identity properties and no extends names; start then
     * derives identity and associations from Hibernate metadata.
     */
    boolean autoConfig = false;

    /**
     * Keyed by destination id and shared by every instance; a second registration under the same
     * id replaces the first.
     */
    protected static final Map<String, HibernateType> hibernateTypes =
            Collections.synchronizedMap(new HashMap<String, HibernateType>());

    /**
     * Keyed by Hibernate entity name. start also synchronizes on this map, which is the same lock
     * the synchronized wrapper uses, so the check-then-create of associated destinations is
     * atomic.
     */
    protected static final Map<String, HibernateType> typesByEntityName =
        Collections.synchronizedMap(new HashMap<String, HibernateType>());

    /**
     * start reads its session factory, so this field must be assigned before start is called.
     */
    HibernateManager hibernateManager;

    public HibernateType(DataDestination destination)
    {
        this.destination = destination;
    }

    /**
     * Destination id falls back to the entity name when there is no destination; for example,
     * entity "Order" with no destination is registered under "Order" in both maps.
     */
    public synchronized void setEntityName(String entityName)
    {
        this.entityName = entityName;
        if (destination != null)
        {
            destinationId = destination.getId();
        }
        else
        {
            destinationId = entityName;
        }
        // Before initialize nothing is registered yet; after it, the new keys are added but
        // entries under any earlier keys are left in place.
        if (initialized)
        {
            hibernateTypes.put(destinationId, this);
            typesByEntityName.put(entityName, this);
        }
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    public String getDeleteConflictMode()
    {
        // Turns the stored int mode back into its configuration name.
        return ConflictMode.getConflictMode(deleteConflictMode);
    }

    /**
     * autoVersioned is set only in start, so calling this earlier always takes the non-versioned
     * branch.
     */
    public void setDeleteConflictMode(String deleteConflictModeString)
    {
        // With Hibernate versioning active, a non-null mode is ignored and only a warning is
        // logged; the field keeps its current value.
        if (autoVersioned && (deleteConflictModeString != null))
        {
            if (Log.isWarn())
            {
                Log.getLogger("Service.Data.Hibernate")
                .warn("Hibernate destination '" + destination.getId() + "' has been configured to use a delete " +
                      "conflict mode but the underlying Hibernate entity class " +
                      "is configured to use Hibernate's automatic version/timestamp concurrent conflict detection." +
                      " This setting has been disabled to allow Hibernate to perform automatic conflict detection.");
            }
        }
        else if (!autoVersioned)
        {
            // A null string means "NONE"; the PROPERTY mode is then rejected with error 10524
            // because it is not accepted for deletes.
            deleteConflictMode = ConflictMode.getConflictMode((deleteConflictModeString != null) ? deleteConflictModeString : "NONE");
            if (deleteConflictMode == ConflictMode.PROPERTY)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10524, new Object[] {destinationId});
                throw aex;
            }
        }
    }

    public String getUpdateConflictMode()
    {
        return ConflictMode.getConflictMode(updateConflictMode);
    }

    /**
     * Same rules as the delete setter, except that every mode, PROPERTY included, is accepted for
     * updates.
     */
    public void setUpdateConflictMode(String updateConflictModeString)
    {
        if (autoVersioned && (updateConflictModeString != null))
        {
            if (Log.isWarn())
            {
                Log.getLogger("Service.Data.Hibernate")
                .warn("Hibernate destination '" + destination.getId() + "' has been configured to use an update conflict " +
                      "mode but the underlying Hibernate entity class is configured to use Hibernate's automatic " +
                      "version/timestamp concurrent conflict detection. " +
                      "This setting has been disabled to allow Hibernate to perform automatic conflict detection.");
            }
        }
        else if (!autoVersioned)
        {
            // null maps to "NONE", so a missing setting clears any earlier mode.
            updateConflictMode = ConflictMode.getConflictMode((updateConflictModeString != null) ? updateConflictModeString : "NONE");
        }
    }

    /**
     * Needs destinationId and entityName from setEntityName; a second call returns at once.
     */
    synchronized void initialize()
    {
        if (initialized)
            return;

        hibernateTypes.put(destinationId, this);
        typesByEntityName.put(entityName, this);

        // - If there are no datamanagement attributes, then we need to auto configure the destination from this point forward
        if (destination.getMetadataSettings().getIdentityPropertyNames().size() == 0 && destination.getExtendsNames() == null)
        {
            autoConfig = true;
            // setup this destination to automatically inherit associations from the reference data service
            destination.setBuildExtendsFromItemClass(true);
        }

        initialized = true;
    }

    /**
     * Runs under this instance's lock and returns at once once started, so metadata is read only
     * once per instance.
     */
    synchronized void start()
    {
        if (started)
            return;

        // Looks the metadata up by entity name, not by class, so entity names that map to the same
        // class stay separate.
        clazzMeta = hibernateManager.getSessionFactory().getClassMetadata(entityName);
        // An entity name unknown to the session factory stops startup with error 10523.
        if (clazzMeta == null)
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(10523, new Object[] {entityName, destinationId});
            throw aex;
        }
        // The POJO mapped class is what session.get later receives in getObjectFromServer.
        entityClass = clazzMeta.getMappedClass(EntityMode.POJO);
        idType = clazzMeta.getIdentifierType();
        // This is null for composite keys; the check below allows that only when the id type is a
        // ComponentType.
        idPropertyName = clazzMeta.getIdentifierPropertyName();
        // Make sure there is a id property defined when auto configuring.  If the idType is a component type,
        // then we don't need an id property name.
        if (idPropertyName == null && ((idType == null || !(idType instanceof ComponentType)) && autoConfig))
            throw new HibernateException("Destination: " + destinationId + " does not have an identity property name" +
                                         " in hibernate or in the data-management-configuration.  You must configure" +
                                         " identity property names for the destination in your data management configuration.");

        // determine if this object is supposed to be managed optimistically by hibernate
        autoVersioned = clazzMeta.isVersioned();
        // Hibernate's own optimistic versioning makes both conflict-mode setters ignore any mode
        // they are given.
        if (autoVersioned)
        {
            String[] propNames = clazzMeta.getPropertyNames();
            // getVersionProperty returns an index into the property-name array, e.g. index 2 of
            // [name, total, version] gives "version".
            versionPropertyName = propNames[clazzMeta.getVersionProperty()];
        }
        // if this is an auto-configured destination, let the destination know about the id properties.
        if (autoConfig)
        {
            // A simple id is registered with the Java class name of its type, e.g. java.lang.Long.
            if (idPropertyName != null)
            {
                destination.getMetadataSettings().addIdentityPropertyNameAndType(idPropertyName, idType.getReturnedClass().getName());
            }
            // if id type is a ComponentType (compound key)
            else if (idType instanceof ComponentType)
            {
                // A composite key is registered as one identity property per component property
                // name, with no type given.
                ComponentType ctype = (ComponentType)idType;
                String[] propertyNames = ctype.getPropertyNames();
                for (String propertyName : propertyNames)
                {
                    destination.getMetadataSettings().addIdentityPropertyName(propertyName);
                }
            }
        }
        // If cascade is turned on for merge, disable item cache for updates.
        if (clazzMeta instanceof AbstractEntityPersister)
        {
            // Only entity persisters expose cascade styles; other ClassMetadata implementations
            // skip this check.
            AbstractEntityPersister aep = (AbstractEntityPersister)clazzMeta;
            EntityMetamodel emm = aep.getEntityMetamodel();
            CascadeStyle[] styles;
            if (emm != null && (styles = emm.getCascadeStyles()) != null)
            {
                for (CascadeStyle style : styles)
                {
                    // One property cascading merge is enough to turn off item caching for updates
                    // for the whole destination.
                    if (style != null && style.doCascade(CascadingAction.MERGE))
                    {
                        destination.setCacheItemsForUpdates(false);
                        break;
                    }
                }
            }
        }
        // check for associations that need to exist.
        if (autoConfig)
        {
            // Only auto-configured destinations get associations derived here; configured ones
            // keep their declared associations.
            String [] propertyNames = clazzMeta.getPropertyNames();
            for (String propName : propertyNames)
            {
                Type type = clazzMeta.getPropertyType(propName);
                // Only association types get a setting; plain values and components are skipped.
                if (type.isAssociationType())
                {
                    AssociationSetting setting = destination.getAssociation(propName);
                    AssociationType assocType = (AssociationType)type;
                    // Hibernate names a collection role as entity plus property, e.g.
                    // "Order.items", which is the key for collection metadata below.
                    String roleName = entityName + "." + propName;
                    HibernateType assocHibernateType;
                    // Holding the registry lock makes sure only one thread creates the destination
                    // for a given associated entity.
                    synchronized (typesByEntityName)
                    {
                        String assocEntityName;
                        try
                        {
                            // The cast assumes the session factory is Hibernate's
                            // SessionFactoryImplementor, which getAssociatedEntityName requires.
                            assocEntityName = assocType.getAssociatedEntityName((SessionFactoryImplementor)hibernateManager.getSessionFactory());
                        }
                        catch (MappingException exc)
                        {
                            // No associated entity for this property; skip it.
                            continue;
                        }
                        // Reuses the HibernateType of an associated entity that is already
                        // registered, whether it was configured or created earlier.
                        assocHibernateType = typesByEntityName.get(assocEntityName);
                        if (assocHibernateType == null)
                        {
                            if (Log.isDebug())
                                Log.getLogger("ServiceDetail.Data.Hibernate")
                                .debug("HibernateAssembler: creating destination for: " + assocEntityName +
                                       " from reference: " + destination.getId() + "." + propName);
                            // A destination with the entity's name that has no registered
                            // HibernateType must belong to another adapter, so startup fails
                            // instead of reusing it.
                            DataDestination assocDestination = (DataDestination)destination.getService().getDestination(assocEntityName);
                            if (assocDestination != null)
                            {
                                throw new HibernateException("Found non-hibernate destination named: " + assocEntityName +
                                        " This class is referenced by an association from a hibernate destination of the same name.");
                            }
                            // The new destination is named after the entity, and its adapter id is
                            // looked up by class name among the service's registered adapters.
                            assocDestination = (DataDestination)destination.getService().createDestination(assocEntityName);
                            assocDestination.createAdapter(findJavaAdapterId(destination.getService()));
                            // The assembler of this destination supplies the source class and the
                            // Hibernate config file, so both destinations use the same Hibernate
                            // setup.
                            HibernateAssembler assembler = (HibernateAssembler)destination.getFactoryInstance().lookup();
                            assocDestination.setSource(assembler.getClass().getName());
                            assocDestination.setScope("application");
                            assocDestination.setItemClass(assocEntityName);
                            assocDestination.setUseTransactions(destination.isUseTransactions());
                            assocDestination.setAutoSyncEnabled(destination.isAutoSyncEnabled());
                            ConfigMap destProperties = new ConfigMap();
                            ConfigMap serverProperties = new ConfigMap();
                            destProperties.put("server", serverProperties);
                            destProperties.put("item-class", assocEntityName);
                            serverProperties.put("hibernate-config-file", assembler.getHibernateConfigFile());
                            // Initialization must come before start; the properties carry the item
                            // class and config file that the new assembler reads.
                            assocDestination.initialize(assocEntityName, destProperties);
                            // Mark the assembler of the auto-created destination as internal.
                            HibernateAssembler assocAssembler = (HibernateAssembler)assocDestination.getFactoryInstance().lookup();
                            // Marked before start so the created assembler starts already flagged
                            // as internal.
                            assocAssembler.setInternal(true);
                            // Starting the new destination is expected to register its
                            // HibernateType; with the same lock held by this thread, that
                            // registration re-enters the lock instead of blocking.
                            assocDestination.start();
                            // Reads back the type registered while the new destination started;
                            // the debug log and setting below use its destinationId.
                            assocHibernateType = typesByEntityName.get(assocEntityName);
                        }
                    }
                    String relationType;
                    boolean isLazy;
                    boolean isInverse;
                    // Collections become one-to-many, with laziness and inverse flag taken from
                    // the collection persister.
                    if (type.isCollectionType())
                    {
                        CollectionPersister collType = (CollectionPersister)hibernateManager.getSessionFactory().getCollectionMetadata(roleName);
                        relationType = "one-to-many";
                        isLazy = collType.isLazy();
                        isInverse = collType.isInverse();
                    }
                    else
                    {
                        // Single-valued associations are always treated as lazy and not inverse,
                        // whatever the Hibernate mapping says.
                        relationType = "one-to-one";
                        isLazy = true; // LAZY ASSOCIATIONS BY DEFAULT.
                        isInverse = false;
                    }
                    if (Log.isDebug())
                        Log.getLogger("ServiceDetail.Data.Hibernate")
                        .debug("Creating association for destination: " + destination.getId() + "." + propName +
                               " of type: " + relationType + " destination: " + assocHibernateType.destinationId +
                               " lazy: " + isLazy + " read-only: " + isInverse);
                    // An association already declared for this property is kept; only missing ones
                    // are added.
                    if (setting == null)
                    {
                        setting = new AssociationSetting(relationType, propName, assocHibernateType.destinationId, isLazy, true, isInverse);
                        destination.addAssociation(setting);
                    }
                }
            }
        }
        // Reached only when every step above succeeded.
        started = true;
    }

    /**
     * Returns the first registered adapter id whose class is flex.data.adapters.JavaAdapter, so
     * with several matches the result depends on the map's iteration order.
     */
    private String findJavaAdapterId(Service svc)
    {
        Map<String, String> map = svc.getRegisteredAdapters();
        for (Map.Entry<String, String> ent : map.entrySet())
            if (ent.getValue().equals("flex.data.adapters.JavaAdapter"))
                return ent.getKey();
        throw new HibernateException("Unable to find flex.data.adapters.JavaAdapter in the list of adapters registered for this destination for the HibernateAssembler");
    }

    /**
     * Keyed by destination id, not entity name; returns null if no such destination has been
     * initialized.
     */
    public static HibernateType getHibernateType(String destinationName)
    {
        return hibernateTypes.get(destinationName);
    }

    /**
     * Needs clazzMeta, so it works only after start.
     */
    public Object getIdentityFromItem(Object item)
    {
        return clazzMeta.getIdentifier(item, EntityMode.POJO);
    }

    /**
     * Loads with Hibernate's default lock mode for load events.
     */
    public Object getObjectFromServer(Object id, Session session)
        throws HibernateException
    {
        return getObjectFromServer(id, session, new LockOptions(LoadEvent.DEFAULT_LOCK_MODE));
    }

    /**
     * The id is converted only when both idType and id are non-null and its class differs from the
     * identifier class; a null id goes straight to session.get.
     */
    public Object getObjectFromServer(Object id, Session session, LockOptions lockOptions)
        throws HibernateException
    {
        if (idType != null && id != null)
        {
            Class idClass = idType.getReturnedClass();
            // The class must match exactly, so a subclass instance still goes through conversion.
            if (idClass != id.getClass()) // Not already the coerced type...
            {
                if (idType instanceof IdentifierType)
                {
                    IdentifierType identifierType =
                        (IdentifierType)idType;

                    // convert the id through its string form
                    String idImage =
                        id.toString();

                    try
                    {
                        // Conversion goes through the string form, e.g. an Integer 42 from the
                        // client becomes "42" and then Long 42 for a Long identifier.
                        id = identifierType.stringToObject(idImage);
                    }
                    catch (Exception exception)
                    {
                        // A HibernateException is rethrown as is; any other failure is wrapped so
                        // that callers only see HibernateException.
                        if (exception instanceof HibernateException)
                        {
                            // Don't need extra wrapping if it's already a HibernateException...
                            throw (HibernateException)exception;
                        }
                        else
                        {
                            throw new HibernateException(exception);
                        }
                    }
                }
                else if (idType instanceof ComponentType)
                {
                    try
                    {
                        // Needs an accessible no-argument constructor on the key class; otherwise
                        // the catch blocks below only log.
                        Object idInstance = idClass.newInstance(); // Create instance of key/pk...
                        // Only Map ids are copied, one component property at a time by name, into
                        // the new key instance.
                        if (id instanceof Map)
                        {
                            ComponentType ctype = (ComponentType)idType;
                            String[] propertyNames = ctype.getPropertyNames();
                            for (String propertyName : propertyNames)
                            {
                                Object value = DataService.getPropertyOnClientObject(id, propertyName);
                                DataService.setPropertyOnClientObject(idInstance, propertyName, value);
                            }
                            id = idInstance;
                        }
                        else
                        {
                            // Any other id is only logged and passed on unchanged to session.get.
                            if (Log.isError())
                            {
                                Log.getLogger("Service.Data.Hibernate")
                                    .error("Mismatching id types for destination: " + destination +
                                        " entityClass: " + entityClass + " idType in hibernate is: " +
                                        idClass + " idType received from client is: " + id.getClass() +
                                        "(" + id + ")");
                            }
                        }
                    }
                    catch (InstantiationException exc)
                    {
                        // The failure is logged and the original id is used for the load.
                        if (Log.isError())
                        {
                            Log.getLogger("Service.Data.Hibernate")
                                .error("Can't create identity type: " + idClass + " for manual coercion of anonymous id values: " + id);
                        }
                    }
                    catch (IllegalAccessException exc)
                    {
                        if (Log.isError())
                        {
                            Log.getLogger("Service.Data.Hibernate")
                                .error("Can't construct identity instance: " + idClass + " for manual coercion of anonymous id values: " + id);
                        }
                    }
                }
            }
        }
        // The cast requires the final id to be Serializable; a value that is not fails here with
        // ClassCastException.
        return session.get(entityClass, (Serializable)id, lockOptions);
    }
}
