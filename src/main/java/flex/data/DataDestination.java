/*
 * Holds the item metadata for one data-service destination: identity properties, association
 * settings, item class, paging and transaction flags. Configuration goes in through initialize.
 * The start call then validates the metadata, resolves any parent destination, inherits its
 * identity and associations, and registers the sequence manager with the service's cache cleaner.
 * Several lazily built caches share a set of "Set" flags, which invalidateAssociations clears
 * together whenever the association list changes. Outgoing messages are wrapped with serialization
 * descriptors and referenced-id maps chosen by property specifiers. Static helpers walk item
 * graphs to force-load properties or to render items as log text, tracking visited instances so
 * that cycles end.
 */
package flex.data;

import flex.data.adapters.AdapterException;
import flex.data.assemblers.AbstractAssembler;
import flex.data.assemblers.Assembler;
import flex.data.config.AssociationSetting;
import flex.data.config.DataNetworkSettings;
import flex.data.config.MetadataSettings;
import flex.data.messages.DataMessage;
import flex.management.runtime.data.DataDestinationControl;
import flex.messaging.FactoryInstance;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.NetworkSettings;
import flex.messaging.io.BeanProxy;
import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationDescriptor;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.log.Log;
import flex.messaging.services.Service;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a destination primarily interfacing with a persistence service. Since this
 * destination is aware of the database identity attributes and associations in a DAO, it
 * is able to ensure that access points to the DAO properly expose or hide relationships
 * if they are defined as lazy upon this destination. Changes pushed by a producing client
 * which take place upon this destination are sent to the configured persistence service
 * within the context of a transaction. In this way, the DAO layer code may proceed without
 * regard to transactions and such work is eventually managed upon this destination instead.
 */
public class DataDestination extends MessageDestination
{
    /**
     * Service id used by both static getDataDestination overloads to find the DataService on a
     * broker.
     */
    private static final String DATA_SERVICE_SERVICE_NAME = "data-service";
    static final long serialVersionUID = 8372464577453530045L;

    /** Category for data-service-specific log messages. */
    public static final String LOG_CATEGORY = "Service.Data.General";

    /** Property prefix for toplevel configuration. */
    public static final String AUTO_SYNC_ENABLED = "auto-sync-enabled";

    /** Property prefix for toplevel configuration. */
    public static final String CACHE_ITEMS = "cache-items";

    /** Property prefix for toplevel configuration. */
    public static final String ITEM_CLASS = "item-class";

    /** Property prefix for toplevel configuration. */
    public static final String REMOTE_DESTINATION = "remote-destination";

    /** Property prefix for toplevel configuration. */
    public static final String USE_TRANSACTIONS = "use-transactions";
    /**
     * initialize only marks this key as allowed so the configuration parser accepts it; its value
     * is not read here.
     */
    public static final String CONFLICT_DETECTION_ENABLED = "conflict-detection-enabled";

    /** Property prefix for metadata configuration. */
    public static final String METADATA = "metadata";

    /** Property prefix for metadata configuration. */
    public static final String EXTENDS = "extends";

    /** Property prefix for metadata configuration. */
    public static final String IDENTITY = "identity";

    /** Property prefix for metadata configuration. */
    public static final String PROPERTY = "property";

    /** Property prefix for metadata configuration. */
    public static final String UNDEFINED_VALUE = "undefined-value";

    /** Property prefix for metadata configuration. */
    public static final String TYPE = "type";

    /** Property prefix for metadata configuration. */
    public static final String ONE_TO_MANY = "one-to-many";

    /** Property prefix for metadata configuration. */
    public static final String MANY_TO_MANY = "many-to-many";

    /** Property prefix for metadata configuration. */
    public static final String ONE_TO_ONE = "one-to-one";

    /** Property prefix for metadata configuration. */
    public static final String MANY_TO_ONE = "many-to-one";

    /**
     * Keys inside each association entry of the metadata section. configureAssociation reads them
     * all, and describeDestination writes back the destination, lazy, read-only, load-on-demand,
     * hierarchical-events, paged-updates and page-size values.
     */
    public static final String DESTINATION = "destination";
    public static final String LAZY = "lazy";
    public static final String SEQUENCED = "sequenced";
    public static final String READ_ONLY = "read-only";
    public static final String CACHE_REFERENCED_ITEMS = "cache-referenced-items";
    public static final String LOAD_ON_DEMAND = "load-on-demand";
    public static final String HIERARCHICAL_EVENTS = "hierarchical-events";
    public static final String PAGED_UPDATES = "paged-updates";
    public static final String PAGED_COLLECTION = "paged-collection";
    public static final String PAGE_SIZE = "page-size";
    public static final String ORDERED = "ordered";
    public static final String CASCADE = "cascade";


    /**
     * PUSH_CHANGES_ONLY is read in initialize; FACTORY, together with the plain "source" key,
     * decides whether factoryDefined becomes true.
     */
    public static final String PUSH_CHANGES_ONLY = "push-changes-only";
    public static final String FACTORY = "factory";

    /**
     * Page size used by configurePaging when paging is enabled but neither page-size nor pageSize
     * is given.
     */
    public static final int DESTINATION_PAGE_SIZE_DEFAULT = 20;
    /**
     * Association page size when none is configured; zero means no paging, while any non-zero
     * value also turns on load-on-demand and, unless set explicitly, paged updates.
     */
    private static final int ASSOC_PAGE_SIZE_DEFAULT = 0;

    /**
     * Message codes passed to DataServiceException.setMessage; the text for each is resolved
     * outside this class.
     */
    private static final int NO_IDENTITY_PROPERTY = 10157;
    protected static final int NO_MESSAGE_BROKER = 10163;
    protected static final int NO_DATA_SERVICE = 10164;
    private static final int NO_MESSAGE_BROKER_TO_RETURN = 10168;
    private static final int EXTENDS_DEST_NOT_FOUND = 10173;
    private static final int CLASS_HIERARCHY_HAS_ID_PROP_MISMATCH = 10174;
    private static final int MISSING_ITEM_CLASS_WITH_EXTENDS = 10175;
    private static final int INVALID_EXTENDS_VALUE = 10176;
    private static final int WRONG_TYPE_FOR_DESTINATION = 10177; 
    private static final int SUB_TYPES_MUST_NOT_INHERIT_FROM_EACH_OTHER_WITHOUT_EXTENDS = 10178;
    private static final int CYCLE_IN_EXTENDS = 10179;
    private static final int INVALID_DESTINATION_FOR_ASSOCIATION = 10180;
    private static final int SINGLE_INHERITANCE_ONLY = 10185;
    private static final int NO_PAGING_OF_SINGLE_VALUED_ASSOCIATIONS  = 10186;

    /** Indicates whether auto-sync is enabled. */
    private boolean autoSyncEnabled;

    /** Whether to send push changes as whole item or only the differences vs. the original item */
    private boolean pushChangesOnly = false;

    /** Indicates whether items should be cached. */
    private boolean cacheItems = true;

    /**
     * Only stored and returned here; no code in this class reads it for its own decisions.
     */
    private boolean cacheItemsForUpdates = true;
    
    /** The actual class associated with the item being managed. */
    private Class itemClass;
    
    /** The name of the class associated with the item being managed. */
    private String itemClassName;

    /**
     * Created in the constructor; validateMetadataSettings creates a fresh empty instance if it
     * has been set to null.
     */
    private transient MetadataSettings metadataSettings;

    /** Indicates whether a transaction should be used when executing destination operations. */
    private boolean useTransactions;

    /** The sequence manager of this destination. */
    private final transient SequenceManager sequenceManager;

    /** a cache of the serialization descriptor for the default include specifier. Not saved. */
    private boolean serializationDescriptorSet = false;
    /**
     * Descriptor cached for the default include mode once serializationDescriptorSet is true; it
     * stays null when no association is excluded or nested.
     */
    private SerializationDescriptor serializationDescriptor;

    /**
     * Guards the results of getLazyAssociations: lazyAssociations, numNonLazyAssociations, the
     * three property-name lists and hasSelfAssociations.
     */
    private boolean lazyAssociationsSet = false;
    private List lazyAssociations;
    private int numNonLazyAssociations;

    /**
     * Guards readOnlyProperties, which stays null when no association is read-only.
     */
    private boolean readOnlyPropertiesSet = false;
    private List readOnlyProperties;

    /**
     * Guards allProperties, the property names taken from a sample item's proxy; when itemClass is
     * null the guard is reset on every getAllProperties call.
     */
    private boolean allPropertiesSet = false;
    private List<String> allProperties;
    /**
     * Count of sequenced associations, which also serves as the next proxy index handed to a
     * sequenced association in addAssociation and setMetadataSettings.
     */
    private int numSequencedAssociations;
    private int numLoadOnDemandAssociations;
    /**
     * Package-private so the service can read it; set to true only by spreadNeedsReferenceIdsFlag,
     * and its validity is tracked by the service-wide computed flag.
     */
    boolean needsReferencedIds;
    /**
     * Becomes true in getLazyAssociations when an association points back at this destination's
     * own id; nothing here sets it back to false.
     */
    private boolean hasSelfAssociations;
    /**
     * Names from the metadata "dependency" list; getDependentDestinations creates an empty list if
     * none was configured.
     */
    private List<String> dependentDestinations;

    /** Controller for this destination. */
    private transient DataDestinationControl controller;

    /**
     * extendsNames holds only explicitly configured parents; internalExtendsNames also receives a
     * parent inferred from the item class and is what describeDestination reports;
     * extendsDestinations is filled during validation.
     */
    private String[] extendsNames = null;
    private String[] internalExtendsNames = null;
    private DataDestination[] extendsDestinations = null;
    /**
     * metadataValidated skips repeated validation; metadataValidationPending is true only while
     * validation runs and is used to detect a parent chain that leads back here.
     */
    private boolean metadataValidated = false;
    private boolean metadataValidationPending = false;

    /** items to sub-Destination classes hash map */
    private Map classToSubDest = null;
    /** sub-Destination classes list */
    private ArrayList subTypes = null;
    /** The direct subDestination members only */
    private List<DataDestination> subDests = null;

    /**
     * Memoized result of getHasSequencedAssociations, computed once and not cleared by
     * invalidateAssociations.
     */
    private boolean hasSequencedAssociations;
    private boolean hasSequencedAssociationsSet = false;

    /**
     * Built by getLazyAssociations: default excludes are lazy plus load-on-demand properties (a
     * name appears twice if it is both), and the other two lists hold each kind separately.
     */
    private List defaultExcludePropertyNames;
    private List lazyPropertyNames;
    private List onDemandPropertyNames;

    /**
     * Three shared specifiers bound to this destination; they are transient, so they exist only on
     * instances built through the constructor.
     */
    private transient PropertySpecifier includeAllSpecifier;
    private transient PropertySpecifier includeDefaultSpecifier;
    private transient PropertySpecifier includeDefaultUpdateSpecifier;

    /**
     * When true and no explicit extends is configured, validation looks for a parent destination
     * through the item class's superclass chain.
     */
    private boolean buildExtendsFromItemClass = false;
    
    /**
     * Indicates that the factory property or {source} has been specified on this destination
     */
    private boolean factoryDefined = false;

    private static final String NULL = "null";

    /**
     * Creates a new <code>DataDestination</code> instance.
     *
     */
    public DataDestination()
    {
        // Delegates with management disabled, so no JMX control is set up for the sequence
        // manager.
        this(false);
    }

    /**
     * Creates a new <code>DataDestination</code> instance. This constructor also initializes JMX 
     * if the enableManagement parameter is true. 
     *
     */
    public DataDestination(boolean enableManagement)
    {
        // The superclass constructor runs first; the fields below then overwrite its defaults with
        // data-service defaults.
        super(enableManagement);
        cacheItems = true; // by default
        // Replaces the inherited network settings so configurePaging and describeDestination can
        // cast them to DataNetworkSettings.
        networkSettings = new DataNetworkSettings();
        metadataSettings = new MetadataSettings();
        // The sequence manager is given this destination and shares its management flag; the field
        // is final, so it must be assigned here.
        sequenceManager = new SequenceManager(enableManagement, this);
        useTransactions = true; // by default.
        autoSyncEnabled = true;

        // Only the all and default-update specifiers get an explicit mode; the default specifier
        // keeps whatever mode PropertySpecifier starts with.
        includeAllSpecifier = new PropertySpecifier(this);
        includeAllSpecifier.setIncludeMode(PropertySpecifier.INCLUDE_ALL);
        includeDefaultSpecifier = new PropertySpecifier(this);
        includeDefaultUpdateSpecifier = new PropertySpecifier(this);
        includeDefaultUpdateSpecifier.setIncludeMode(PropertySpecifier.INCLUDE_DEFAULT_UPDATE);
    }

    /**
     * Gets the data destination instance associated with the specified serverId
     * and destination name.
     *
     * @param serverId The unique id of the server that contains the destination
     * @param destinationName The name of the destination
     * @return The data destination instance associated with the specified
     * includeName and name or null if no such object exists
     */
    public static DataDestination getDataDestination(String serverId, String destinationName)
    {
        // Resolves the broker by server id; a missing broker or a missing data service each raise
        // a DataServiceException carrying the server id.
        MessageBroker broker = MessageBroker.getMessageBroker(serverId);

        if (broker == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(NO_MESSAGE_BROKER, new Object[]{serverId});
            throw dse;
        }

        DataService ds = (DataService)broker.getService(DATA_SERVICE_SERVICE_NAME);
        if (ds == null) {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(NO_DATA_SERVICE, new Object[] {serverId});
            throw dse;
        }

        // The cast assumes every destination of the data service is a DataDestination.
        return (DataDestination)ds.getDestination(destinationName);
    }
    
    /**
     * Returns the factory's object only when it extends AbstractAssembler; an object that only
     * implements Assembler yields null, just as a non-assembler does.
     */
    protected Assembler getAssemblerObject()
    {
        //Look up the factory's object.
        FactoryInstance factoryInstance = getFactoryInstance();
        Object destinationFactoryObj = factoryInstance.lookup();
        //Use it only if it is an assembler.
        Assembler assemblerObj = null;
        if (destinationFactoryObj instanceof AbstractAssembler)
        {
            assemblerObj = (AbstractAssembler) destinationFactoryObj;
        }
        
        return assemblerObj;
    }

    /**
     * Gets the data destination instance associated with the specified name
     * for this message broker instance.
     * This method can only be called if there is a message broker available.
     *
     * @param destinationName The name of the destination
     * @return The data destination instance associated with the specified
     * includeName and name or null if no such object exists
     */
    public static DataDestination getDataDestination(String destinationName)
    {
        // Prefers the broker bound to the current FlexContext and falls back to the broker
        // registered under a null id.
        MessageBroker broker = FlexContext.getMessageBroker();
        if (broker == null)
            broker = MessageBroker.getMessageBroker(null);

        if (broker == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(NO_MESSAGE_BROKER_TO_RETURN);
            throw dse;
        }

        DataService ds = (DataService)broker.getService(DATA_SERVICE_SERVICE_NAME);
        if (ds == null) {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(NO_DATA_SERVICE, new Object[] {"(current)"});
            throw dse;
        }

        // A null name returns null, but only after the broker and service checks pass, so a
        // missing broker still throws.
        return (destinationName != null)
                ? (DataDestination) ds.getDestination(destinationName)
                : null;
    }

    /**
     * Initialize the destination with the properties specified.
     *
     * @param id The id of the destination
     * @param properties The properties of the destination
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        // Properties must be read after super.initialize; with no properties all the defaults set
        // in the constructor stay in place.
        super.initialize(id, properties);

        if ((properties == null) || (properties.size() == 0))
            return;

        // Metadata is read after the item class, and each association found there goes through
        // addAssociation, which also clears any cached association data.
        configurePaging(properties);
        configureItemClass(properties);
        configureMetadata(properties);
        configurePropertySettings(properties);
        properties.allowProperty(CONFLICT_DETECTION_ENABLED);

        // Each current field value is the default, so a value set earlier through a setter
        // survives when the key is absent.
        useTransactions = properties.getPropertyAsBoolean(USE_TRANSACTIONS, useTransactions);
        autoSyncEnabled = properties.getPropertyAsBoolean(AUTO_SYNC_ENABLED, autoSyncEnabled);
        pushChangesOnly = properties.getPropertyAsBoolean(PUSH_CHANGES_ONLY, pushChangesOnly);
        
        // Resetting both flags makes the next start validate the new metadata again.
        metadataValidated = false;
        metadataValidationPending = false;
        // Once true, factoryDefined stays true across later initialize calls.
        if (!factoryDefined)
            factoryDefined = properties.getPropertyAsString(FACTORY, null) != null || properties.getPropertyAsString("source", null) != null;
    }
    
    /**
     * With no factory or source of its own and a resolved parent, the first parent's factory is
     * used, recursively up the chain; before validation resolves parents this falls through to the
     * inherited behaviour.
     */
    @Override
    public FactoryInstance getFactoryInstance()
    {        
        //Check if factory or source is defined on this DataDestination
        if (!factoryDefined && extendsDestinations != null)
        {            
            //Factory or {source} was not specified on this DataDestination. If the 
            //DataDestination is extending, then use the factory/source from its extended parent
            //in order to load the extended Assembler.            
            return extendsDestinations[0].getFactoryInstance();
        }
        
        return super.getFactoryInstance();
    }


    /**
     * Starts the destination.
     */
    @Override
    public void start()
    {
        // Validation runs after the superclass start and may itself start parent destinations; the
        // sequence manager is registered with the cache cleaner only if validation succeeds.
        super.start();
        validateMetadataSettings();
        ((DataService)getService()).getSmItemCacheCleaner().registerSMForCleaning(sequenceManager);
    }

    /**
     * Stops the destination.
     */
    @Override
    public void stop()
    {
        ((DataService)getService()).getSmItemCacheCleaner().unregisterSMForCleaning(sequenceManager);
        // Removing the class mapping stops findExtendsDestination from choosing this destination
        // as a parent.
        if (itemClass != null)
            itemClassToDestination.remove(itemClass);
        // super.stop runs while holding the sequence manager's monitor, so it cannot overlap other
        // code synchronized on that object.
        synchronized(sequenceManager)
        {
            super.stop();    
        }
    }
    
    /**
     * Validates and completes the metadata once per start cycle: it resolves parents, inherits
     * identity and associations, renumbers proxy indexes and checks association targets and
     * paging.
     */
    private void validateMetadataSettings() {

        if (metadataValidated) return;

        // Seeing the pending flag means this call re-entered while already validating, which
        // happens when starting a parent leads back to this destination, so the chain of parents
        // is a cycle.
        if (metadataValidationPending) {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(CYCLE_IN_EXTENDS, new Object[] {getId(),
                            Arrays.asList(extendsNames) });
            throw dse;
        }

        metadataValidationPending = true;
        try {
            if (metadataSettings == null) {
                metadataSettings = new MetadataSettings();
            }
            // Every named parent must exist; extendsDestinations is assigned only after all names
            // resolve, so a failure leaves it unchanged.
            if (extendsNames != null && extendsNames.length > 0) {
                // Check for non-existant extend destinations.
                DataDestination[] extendsDests = new DataDestination[extendsNames.length];
                for (int i = 0; i < extendsNames.length; i++) {
                    extendsDests[i] = (DataDestination) getDestination(extendsNames[i]);
                    if (extendsDests[i] == null) {

                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(EXTENDS_DEST_NOT_FOUND, new Object[]{getId(), extendsNames[i]});
                        throw dse;
                    }
                }
                extendsDestinations = extendsDests;
            }
            else {
                // Build the extends from the itemClass, if necessary.
                if (buildExtendsFromItemClass && itemClass != null) {
                    DataDestination extendsDest = findExtendsDestination(itemClass);
                    if (extendsDest != null) {
                        extendsDestinations = new DataDestination[1];
                        extendsDestinations[0] = extendsDest;
                        internalExtendsNames = new String[1];
                        internalExtendsNames[0] = extendsDest.getId();
                    }
                }
            }

            // Without a parent, missing identity properties are fatal now; with a parent they may
            // still be inherited, and the check is repeated after inheritance.
            if (metadataSettings.getIdentityPropertyNames().size() < 1 && extendsDestinations == null) {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(NO_IDENTITY_PROPERTY, new Object[]{getId()});
                throw dse;
            }

            // Every association must refer to an existing destination.
            List<AssociationSetting> associations = getMetadataSettings().getAssociationSettings();
            for (AssociationSetting assoc:associations) {
                DataDestination nestedDest = getDestination(assoc.getDestination());
                if (nestedDest == null) {
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(INVALID_DESTINATION_FOR_ASSOCIATION, new Object[]{ getId(),
                                    assoc.getProperty(), assoc.getDestination() });
                    throw dse;
                }
            }


            // An extends setting requires an item class.
            if (extendsNames != null && itemClassName == null) {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(MISSING_ITEM_CLASS_WITH_EXTENDS, new Object[]{getId()});
                throw dse;
            }

            // Inherit destination stuff

            if (extendsDestinations != null) {
                // Add ourselves to the inheritance graph of the parent destinations.
                for (DataDestination extendsDestination:extendsDestinations) {
                    if (!extendsDestination.isStarted())
                        extendsDestination.start();
                    extendsDestination.addSubType(this);
                }
                // The first parent's identity properties define the hierarchy; for example, a
                // parent with ["id"] accepts a child declaring ["id"] or nothing, but rejects a
                // child declaring ["key"].
                List<String> idProperties = extendsDestinations[0].metadataSettings.getIdentityPropertyNames();

                // If we don't specify any identity fields,
                // force them to use that of the destination we extend;
                // otherwise they must match.
                List curIdProps = metadataSettings.getIdentityPropertyNames();
                if (curIdProps != null && curIdProps.size() != 0) {
                    if (!curIdProps.equals(idProperties)) {
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(CLASS_HIERARCHY_HAS_ID_PROP_MISMATCH, new Object[]{getId(), idProperties, curIdProps});
                        throw dse;
                    }
                }
                else {
                    // With no identity properties of its own, the child copies each parent
                    // identity name together with its type and undefined value when those are set.
                    for (String idName:idProperties) {
                        metadataSettings.addIdentityPropertyName(idName);
                        Class type = extendsDestinations[0].metadataSettings.getIdentityPropertyType(idName);
                        if (type != null)
                            metadataSettings.setIdentityPropertyClass(idName, type);
                        String undefValue = extendsDestinations[0].metadataSettings.getIdentityUndefinedValue(idName);
                        if (undefValue != null)
                            metadataSettings.setIdentityUndefinedValue(idName, undefValue);
                    }
                }
                //Validation
                for (int i = 1; i < extendsDestinations.length; i++) {
                    List otherIdProps = extendsDestinations[i].metadataSettings.getIdentityPropertyNames();
                    if (!otherIdProps.equals(idProperties)) {
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(CLASS_HIERARCHY_HAS_ID_PROP_MISMATCH, new Object[]{getId(), idProperties, otherIdProps});
                        throw dse;
                    }
                }
                // toInsert collects parent associations with no local override; allInherited
                // records every parent association seen so that one inherited through two parents
                // can be checked for a matching proxy index.
                List toInsert = null;
                List allInherited = new ArrayList();
                //Inherit association setting
                for (DataDestination extendsDestination:extendsDestinations) {
                    List<AssociationSetting> superAssocs = extendsDestination.metadataSettings.getAssociationSettings();
                    for (AssociationSetting assoc:superAssocs) {
                        AssociationSetting override = getAssociation(assoc.getProperty());
                        int inheritedIndex = allInherited.indexOf(assoc);
                        AssociationSetting inheritedAssoc =
                            (inheritedIndex == -1) ? null : (AssociationSetting) allInherited.get(inheritedIndex);

                        // All proxy indexes must be relative to us, so we must adjust them after adding the
                        // inserted associations below. However, if it was overriden and it wasn't inherited
                        // from another parent, then preserve the inherited ordering.
                        if (override != null && inheritedAssoc == null)
                            override.setProxyIndex(assoc.getProxyIndex());

                        if (override == null && (toInsert == null || !toInsert.contains(assoc))) {
                            // We get different objects reference of same assocs from different parent
                            if (toInsert == null)
                                toInsert = new ArrayList();
                            toInsert.add(assoc);
                        }

                        // If it was previously inherited, it should be the same assoc so same proxy index!
                        if (inheritedAssoc == null)
                            allInherited.add(assoc);
                        else {
                            if (assoc.getProxyIndex() != inheritedAssoc.getProxyIndex()) {
                                if (Log.isError()) {
                                    Log.getLogger(LOG_CATEGORY).error("Inherited same property from two types with different proxy indexes: " + assoc.getProperty() + ": " + assoc.getProxyIndex() + " != " + inheritedAssoc.getProxyIndex());
                                }
                            }
                        }
                    }
                }

                // All non-inherited associations must come after inherited ones on the wire.
                int maxProxyIndex = allInherited.size();
                int ct = 0;
                for (int i = 0; i < metadataSettings.getAssociationSettings().size(); i++) {
                    AssociationSetting assoc = (AssociationSetting) metadataSettings.getAssociationSettings().get(i);
                    if (!allInherited.contains(assoc)) {
                        assoc.setProxyIndex(ct++ + maxProxyIndex);
                    }
                }

                // Inherited associations are inserted at the front in parent order, after clearing
                // the caches built from the old list, and they keep the proxy indexes they had in
                // the parent.
                if (toInsert != null) {
                    invalidateAssociations();
                    for (int i = 0; i < toInsert.size(); i++) {
                        AssociationSetting assoc = (AssociationSetting) toInsert.get(i);
                        getMetadataSettings().getAssociationSettings().add(i, assoc);
                        if (assoc.getSequenced()) {
                            numSequencedAssociations++;
                        }

                        if (assoc.isLoadOnDemand()) {
                            numLoadOnDemandAssociations++;
                        }
                    }
                }
            }

            // Final identity check after inheritance; a parent with no identity properties makes
            // the child fail here.
            if (metadataSettings.getIdentityPropertyNames().size() < 1) {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(NO_IDENTITY_PROPERTY, new Object[]{getId()});
                throw dse;
            }

            associations = getMetadataSettings().getAssociationSettings();
            // Page sizes are only allowed on multi-valued associations.
            for (AssociationSetting assoc : associations) {
                if (!assoc.isMulti() && assoc.getPageSize() != 0) {
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(NO_PAGING_OF_SINGLE_VALUED_ASSOCIATIONS, new Object[]{ getId(), assoc.getProperty()});
                    throw dse;
                }
            }
        }
        finally
        {
            // Clearing the pending flag even on failure means a later start retries validation
            // instead of reporting a cycle; metadataValidated is set only when everything passed.
            metadataValidationPending = false;
        }

        metadataValidated = true;
    }

    /**
     * Walks the superclass chain and returns the first class registered in itemClassToDestination,
     * or null once the chain ends.
     */
    private DataDestination findExtendsDestination(Class itemClass) {
        Class superClass = itemClass.getSuperclass();
        if (superClass != null) {
            DataDestination dest = (DataDestination) itemClassToDestination.get(superClass);
            if (dest != null) {
                return dest;
            }
            else
                return findExtendsDestination(superClass);
        }
        else
            return null;
    }

    /**
     * Registers a child destination for class routing; from the second child on it rejects a pair
     * whose item classes are related by assignability unless one explicitly extends the other, for
     * example children for Animal and Dog where Dog's destination does not extend Animal's.
     */
    private void addSubType(DataDestination newDest) {
        // Check that we haven't already got a parent that inherits
        // from each other - if neither parent is explicit for such a case.
        if (subTypes == null) {
            subTypes = new ArrayList();
        }
        else {
            Class newClass = newDest.itemClass;
            if (newClass != null) {
                for (int i = 0; i < subTypes.size(); i++) {
                    DataDestination prevDest = (DataDestination) subTypes.get(i);
                    Class prevClass = prevDest.itemClass;
                    if ((prevClass.isAssignableFrom(newClass) && !newDest.extendsDestination(prevDest)) ||
                            (newClass.isAssignableFrom(prevClass) && !prevDest.extendsDestination(newDest))) {

                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(SUB_TYPES_MUST_NOT_INHERIT_FROM_EACH_OTHER_WITHOUT_EXTENDS,
                            new Object[]{getId(), prevDest.getId(), prevClass.getName(), newDest.getId(), newClass.getName()});
                        throw dse;
                    }
                }
            }
        }
        // The same child goes into subTypes, used for scanning, and subDests, used for the
        // sequenced-association check; classToSubDest gets a direct entry for its exact class.
        subTypes.add(newDest);

        if (classToSubDest == null)
            classToSubDest = new HashMap();
        if (newDest.itemClass != null)
            classToSubDest.put(newDest.itemClass, newDest);

        if (subDests == null)
            subDests = new ArrayList();
        subDests.add(newDest);
    }

    /**
     * Returns the internal list itself, which is null until the first child registers.
     */
    public List getSubTypes() {
        return subTypes;
    }

    /**
     * Find the most derived destination of the parameter item.
     */
    public DataDestination getItemDestination(Object inst) {
        // A null item maps to this destination; otherwise routing depends only on the item's
        // runtime class.
        if (inst == null)
            return this;
        return getClassDestination(inst.getClass());
    }

    /**
     * Find the most derived destination of the parameter item,
     * with memoized result. The destination must have the item's class set.
     */
    public DataDestination getClassDestination(Class aClass) {
        // Without children or an item class every item belongs here; otherwise the class must be
        // assignable to the item class or a WRONG_TYPE_FOR_DESTINATION error is thrown.
        if (classToSubDest == null || itemClass == null) {
            return this;
        }

        if (!itemClass.isAssignableFrom(aClass)) {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(WRONG_TYPE_FOR_DESTINATION,
                new Object[]{getId(), aClass.getName(), itemClass.getName()});
            throw dse;
        }

        DataDestination subType;
        if ((subType = (DataDestination) classToSubDest.get(aClass)) != null)
            return subType;

        // Children are scanned in registration order and the first whose class is a supertype
        // wins; the search recurses into it, so a Poodle under Animal goes to Dog's destination
        // and then to any deeper child, and the result is cached under Poodle here and in Dog's
        // map.
        for (int i = 0; i < subTypes.size(); i++) {
            DataDestination subDest = (DataDestination) subTypes.get(i);
            Class subItemClass = subDest.itemClass;
            if (subItemClass.isAssignableFrom(aClass)) {
                // Memoize in all reachable classes.
                DataDestination subSubDest = (DataDestination) subDest.getClassDestination(aClass);
                classToSubDest.put(aClass, subSubDest);
                return subSubDest;
            }
        }

        // Classes with no matching child are cached as belonging here, so later lookups skip the
        // scan.
        classToSubDest.put(aClass, this);
        return this;
    }

    public boolean isAutoSyncEnabled()
    {
        return autoSyncEnabled;
    }

    public void setAutoSyncEnabled(boolean autoSyncEnabled)
    {
        this.autoSyncEnabled = autoSyncEnabled;
    }

    /**
     * Returns whether items should be cached for this destination.
     *
     * @return True if the items will be cached, otherwise false.
     */
    public boolean getCacheItems()
    {
        return cacheItems;
    }

    /**
     * Sets whether or not items will be cached for this destination.
     *
     * @param cacheItems True if the items should be cached, otherwise false.
     */
    public void setCacheItems(boolean cacheItems)
    {
        this.cacheItems = cacheItems;
    }

    public boolean getCacheItemsForUpdates() {
        return cacheItemsForUpdates;
    }

    public void setCacheItemsForUpdates(boolean cacheItemsForUpdates) {
        this.cacheItemsForUpdates = cacheItemsForUpdates;
    }

    /**
     * Returns the item class for this destination.
     *
     * @return  the item class for this destination.
     */
    public Class getItemClass()
    {
        return itemClass;
    }

    /**
     * Sets the item class for this destination.
     *
     * @param  itemClassName the name of the item class for this destination.
     */
    public void setItemClass(String itemClassName)
    {
        setItemClass(itemClassName, null);
    }

    /**
     * Sets the item class for this destination.
     *
     * @param  itemClassName the name of the item class for this destination.
     * @param  classLoader the class loader to load the class with, or null for the default one.
     */
    public void setItemClass(String itemClassName, ClassLoader classLoader)
    {
        try
        {
            // The class loader comes from the argument, else from the broker bound to the current
            // FlexContext, else from the thread's context class loader.
            if (classLoader == null)
            {
                if (FlexContext.getMessageBroker() == null)
                    classLoader = Thread.currentThread().getContextClassLoader();
                else
                    classLoader = FlexContext.getMessageBroker().getClassLoader();
            }

            // The name is stored even if loading fails; a null name leaves itemClass at its
            // previous value, which is then registered again.
            this.itemClassName = itemClassName;
            if (itemClassName != null) {
                this.itemClass = ClassUtil.createClass(itemClassName, classLoader);
            }

            // Registration overwrites any other destination mapped to the same class in the static
            // map shared by all instances.
            if (this.itemClass != null)
                itemClassToDestination.put(this.itemClass, this);
        }
        catch (RuntimeException ex)
        {
            // A RuntimeException from class loading is only logged, so itemClass keeps its
            // previous value.
            if (Log.isError())
            {
                Log.getLogger(DataDestination.LOG_CATEGORY).error("Unable to find item-class: " + itemClassName + " for destination: " + getId());
            }
        }
    }

    // Maps item classes to the destination that manages them.
    static Map itemClassToDestination = new HashMap();

    /**
     * Returns the item class name for this destination.
     *
     * @return  the item class name for this destination.
     */
    public String getItemClassName()
    {
        return itemClassName;
    }

    /**
     * Sets the item class name for this destination.
     *
     * @param  itemClassName the item class name for this destination.
     */
    public void setItemClassName(String itemClassName)
    {
        // Sets only the name; unlike setItemClass it neither loads the class nor registers it.
        this.itemClassName = itemClassName;
    }


    /**
     * Sets whether to send changes only
     * @param val
     */
    public void setPushChangesOnly(boolean val)
    {
        pushChangesOnly = val;
    }


    /**
     * Returns whether to send changes only
     * @return val
     */
    public boolean getPushChangesOnly()
    {
        return pushChangesOnly;
    }
    
    
    /**
     * Sets the build extends from item class flag
     * @param buildExtendsFromItemClass
     */
    public void setBuildExtendsFromItemClass(boolean buildExtendsFromItemClass)
    {
        this.buildExtendsFromItemClass = buildExtendsFromItemClass;
    }
    
    /**
     * Gets the build extends from item class flag
     * @return buildExtendsFromItemClass
     */
    public boolean getBuildExtendsFromItemClass()
    {
        return buildExtendsFromItemClass;
    }

    /**
     * Returns the metadata settings for this destination.
     *
     * @return  the metadata settings for this destination.
     */
    public MetadataSettings getMetadataSettings()
    {
        return metadataSettings;
    }

    /**
     * Sets the metadata settings for this destination.
     *
     * @param  metadataSettings the metadata settings for this destination.
     */
    public void setMetadataSettings(MetadataSettings metadataSettings)
    {
        // When started, the new settings are validated at once, before proxy indexes are assigned
        // below; otherwise validation waits for start.
        this.metadataSettings = metadataSettings;
        if (isStarted())
            validateMetadataSettings();
        // Sequenced associations get proxy indexes continuing from the current counter, and the
        // counters are added to, not reset.
        if (metadataSettings != null && metadataSettings.getAssociationSettings().size() != 0) {
            for (int i = 0; i < metadataSettings.getAssociationSettings().size(); i++) {
                AssociationSetting assoc = (AssociationSetting) metadataSettings.getAssociationSettings().get(i);
                if (assoc.getSequenced()) {
                    assoc.setProxyIndex(numSequencedAssociations);
                    numSequencedAssociations++;
                }
                if (assoc.isLoadOnDemand()) {
                    numLoadOnDemandAssociations++;
                }
            }
        }
    }

    /**
     * Set the network settings associated with the destination.
     * 
     * @param networkSettings properties to set via the <network></network> tag
     */
    @Override
    public void setNetworkSettings(NetworkSettings networkSettings)
    {
        // Any settings object that is not a DataNetworkSettings throws ClassCastException here,
        // which keeps the casts in configurePaging and describeDestination valid.
        DataNetworkSettings dns = (DataNetworkSettings) networkSettings;
        super.setNetworkSettings(dns);
    }

    @Override
    public void setService(Service service) {
        // Same guarantee for the service: the casts to DataService elsewhere in this class rely on
        // it.
        DataService dataService = (DataService) service;
        super.setService(dataService);
    }

    public boolean isUseTransactions()
    {
        return useTransactions;
    }

    public void setUseTransactions(boolean useTransactions)
    {
        this.useTransactions = useTransactions;
    }

    /**
     * Linear scan by property name that returns the first match, or null when the property is not
     * an association.
     */
    public AssociationSetting getAssociation(String propertyName) {
        // Lookup the association setting.
        List associations = getMetadataSettings().getAssociationSettings();
        for (int i = 0; i < associations.size(); i++) {
            AssociationSetting assoc = (AssociationSetting) associations.get(i);
            if (assoc.getProperty().equals(propertyName)) {
                return assoc;
            }
        }
        return null;
    }

    public List<AssociationSetting> getAssociations() {
        return getMetadataSettings().getAssociationSettings();
    }

    /**
     * True when this destination or any direct child, checked recursively, has a sequenced
     * association; the answer is computed once and then reused.
     */
    boolean getHasSequencedAssociations()
    {
        if (!hasSequencedAssociationsSet) {
            hasSequencedAssociations = getNumSequencedAssociations() > 0;
            if (!hasSequencedAssociations) {
                // A derived type may add sequenced associations not present here.
                if (subDests != null) {
                    for (int i = 0; i < subDests.size(); i++) {
                        if (subDests.get(i).getHasSequencedAssociations()) {
                            hasSequencedAssociations = true;
                            break;
                        }
                    }
                }
            }
            hasSequencedAssociationsSet = true;
        }

        return hasSequencedAssociations;
    }

    /**
     * Clears all association-derived caches when any of them is set; the referenced-ids flag
     * belongs to the service, so clearing it makes every destination recompute.
     */
    private void invalidateAssociations() {
        if (serializationDescriptorSet ||
            lazyAssociationsSet ||
            readOnlyPropertiesSet ||
            getNeedsReferencedIdsSet() ||
            allPropertiesSet) {
            allPropertiesSet = false;
            readOnlyPropertiesSet = false;
            lazyAssociationsSet = false;
            serializationDescriptorSet = false;
            setNeedsReferencedIdsSet(false);
            excludedPropertiesCache.clear();
        }
    }

    /**
     * Add an association specification to this destination metadata.
     */
    public void addAssociation(AssociationSetting setting) {
        // Caches are cleared before the list changes; a sequenced association gets the current
        // count as its proxy index, so the first gets 0 and the second 1.
        invalidateAssociations();
        getMetadataSettings().addAssociationSetting(setting);
        if (setting.getSequenced()) {
            setting.setProxyIndex(numSequencedAssociations);
            numSequencedAssociations++;
        }
        if (setting.isLoadOnDemand()) {
            numLoadOnDemandAssociations++;
        }
    }

    /**
     * Builds all lazy-related lists in one pass; for associations a (lazy), b (load-on-demand) and
     * c (both), lazy is [a,c], on-demand is [b,c], default excludes are [a,b,c,c] and the non-lazy
     * count is 1.
     */
    public List getLazyAssociations() {
        if (!lazyAssociationsSet) {
            List lazyAssocs = null;
            List associations = getMetadataSettings().getAssociationSettings();
            int nonlazy = 0;
            defaultExcludePropertyNames = new ArrayList();
            onDemandPropertyNames = new ArrayList();
            lazyPropertyNames = new ArrayList();
            for (int i = 0; i < associations.size(); i++) {
                AssociationSetting assoc = (AssociationSetting) associations.get(i);
                String propName = assoc.getProperty();

                if (assoc.getLazy()) {
                    if (lazyAssocs == null) {
                        lazyAssocs = new ArrayList();
                    }
                    lazyAssocs.add(assoc);
                    lazyPropertyNames.add(propName);
                    defaultExcludePropertyNames.add(propName);
                }
                else
                    nonlazy++;

                if (assoc.isLoadOnDemand()) {
                    defaultExcludePropertyNames.add(propName);
                    onDemandPropertyNames.add(propName);
                }

                if (assoc.getDestination().equals(getId())) {
                    hasSelfAssociations = true;
                }
            }
            // lazyAssociations stays null rather than empty when no association is lazy.
            lazyAssociations = lazyAssocs;
            lazyAssociationsSet = true;
            numNonLazyAssociations = nonlazy;
        }
        return lazyAssociations;
    }

    public int getNumSequencedAssociations()
    {
        return numSequencedAssociations;
    }

    public int getNumLoadOnDemandAssociations()
    {
        return numLoadOnDemandAssociations;
    }

    /**
     * Makes sure the lazy lists exist first and reports 0 when the lazy list is null.
     */
    public int getNumLazyAssociations()
    {
        if (!lazyAssociationsSet)
            getLazyAssociations();
        return (lazyAssociations != null) ? lazyAssociations.size() : 0;
    }
    
    public int getNumNonLazyAssociations()
    {
        if (!lazyAssociationsSet)
            getLazyAssociations();
        return numNonLazyAssociations;
    }

    /**
     * Returns the names of the dependent destinations, creating an empty list
     * on first use.
     * 
     * @return never <code>null</code>.
     */
    public List<String> getDependentDestinations() {
        if (dependentDestinations == null)
            dependentDestinations = new ArrayList<String>();
        return dependentDestinations;
    }

    /**
     * Non-association properties and associations that are not load-on-demand are part of the
     * default include set.
     */
    public boolean isDefaultProperty(String propName) {
    	AssociationSetting assoc = getAssociation(propName);
    	return assoc == null || !assoc.isLoadOnDemand();
    }

    /**
     * For updates, paged-updates associations are also left out of the default set.
     */
    public boolean isDefaultUpdateProperty(String propName) {
    	AssociationSetting assoc = getAssociation(propName);
    	return assoc == null || (!assoc.isLoadOnDemand() && !assoc.isPagedUpdates());
    }


    /**
     * Result is cached and is null when no association is read-only.
     */
    public List getReadOnlyProperties() {
        if (!readOnlyPropertiesSet) {
            List readOnlyProps = null;
            List associations = getMetadataSettings().getAssociationSettings();
            for (int i = 0; i < associations.size(); i++) {
                AssociationSetting assoc = (AssociationSetting) associations.get(i);
                if (assoc.getReadOnly()) {
                    if (readOnlyProps == null)
                        readOnlyProps = new ArrayList();
                    readOnlyProps.add(assoc.getProperty());
                }
            }
            readOnlyProperties = readOnlyProps;
            readOnlyPropertiesSet = true;
        }
        return readOnlyProperties;
    }

    /**
     * With an item class the names from the first non-null item are cached for all later calls;
     * without one each call uses its own item, and a null item returns whatever list was last
     * stored.
     */
    public List<String> getAllProperties(Object item) {
        if (!allPropertiesSet || itemClass == null) {
            allPropertiesSet = false;
            if (item != null) {
                PropertyProxy itemProxy = PropertyProxyRegistry.getProxy(item);
                allProperties = itemProxy.getPropertyNames();
                allPropertiesSet = true;
            }
        }
        return allProperties;
    }


    /**
     * The flag is computed as a side effect of building the lazy association lists.
     */
    public boolean hasSelfAssociations() {
        if (!lazyAssociationsSet) {
            getLazyAssociations();
        }
        return hasSelfAssociations;
    }

    @Override
    public ConfigMap describeDestination(boolean onlyReliable)
    {
        // The superclass description is always requested with false, whatever onlyReliable is.
        ConfigMap destinationConfig = super.describeDestination(false);

        // add the metadata, the item class name, and the networkSettings

        ConfigMap properties = destinationConfig.getPropertyAsMap("properties", null);

        // An existing properties section is extended in place; a new one is added to the result
        // only at the end.
        boolean addProperties = false;
        if (properties == null)
        {
            properties = new ConfigMap();
            addProperties = true; // the properties section did not exist
        }

        if (metadataSettings != null)
        {
            ConfigMap metadata = new ConfigMap();

            // list of identity property names
            List identities = metadataSettings.getIdentityPropertyNames();
            // One identity entry per identity name, each carrying the property and its undefined
            // value, which may be null.
            Iterator<String> iter = identities.iterator();
            while (iter.hasNext())
            {
                String property = iter.next();
                ConfigMap identity = new ConfigMap();
                identity.addProperty(PROPERTY, property);
                String undefinedValue = metadataSettings.getIdentityUndefinedValue(property);
                identity.addProperty(UNDEFINED_VALUE, undefinedValue);
                metadata.addProperty(IDENTITY, identity);
            }

            // Parents are joined with commas from internalExtendsNames, so a parent inferred from
            // the item class is reported too; for example ["Base"] gives "Base".
            if (internalExtendsNames != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < internalExtendsNames.length; i++) {
                    if (i != 0) 
                        sb.append(',');
                    sb.append(internalExtendsNames[i]);
                }
                metadata.addProperty(EXTENDS, sb.toString());
            }

            // list of associations (one-to-many, many-to-many, ...)
            List assocs = metadataSettings.getAssociationSettings();
            // Each association is keyed by its relation string; lazy is always written, the other
            // flags only when true, and page-size only when non-zero.
            Iterator<AssociationSetting> iter1 = assocs.iterator();
            while (iter1.hasNext())
            {
                AssociationSetting assoc = iter1.next();
                if (assoc != null)
                {
                    ConfigMap someAssoc = new ConfigMap();

                    someAssoc.addProperty(LAZY, String.valueOf(assoc.getLazy()));
                    someAssoc.addProperty(PROPERTY, assoc.getProperty());
                    someAssoc.addProperty(DESTINATION, assoc.getDestination());
                    if (assoc.getReadOnly())
                        someAssoc.addProperty(READ_ONLY, "true");
                    if (assoc.isLoadOnDemand())
                        someAssoc.addProperty(LOAD_ON_DEMAND, "true");
                    if (assoc.getHierarchicalEvents())
                        someAssoc.addProperty(HIERARCHICAL_EVENTS, "true");
                    if (assoc.isPagedUpdates())
                        someAssoc.addProperty(PAGED_UPDATES, "true");
                    if (assoc.getPageSize() != 0)
                        someAssoc.addProperty(PAGE_SIZE, String.valueOf(assoc.getPageSize()));

                    metadata.addProperty(assoc.getRelationString(), someAssoc);
                }
            }

            properties.addProperty(METADATA, metadata);

        }

        // if the destination has an item class defined
        if (itemClassName != null)
        {
            // A registered alias for the item class is reported in place of the Java class name.
            ClassAliasRegistry registry = ClassAliasRegistry.getRegistry();
            String aliasedClass = registry.getClassName(itemClassName);
            if (aliasedClass == null)
                properties.addProperty(ITEM_CLASS, itemClassName);
            else
                properties.addProperty(ITEM_CLASS, aliasedClass);    
        }

        // network settings
        
        if (getNetworkSettings() != null)
        {
            DataNetworkSettings dns = (DataNetworkSettings) getNetworkSettings();

            // An existing network section is reused; paging size is written under both pageSize
            // and page-size.
            ConfigMap network = properties.getPropertyAsMap("network", null);
            boolean addNetwork = false;
            if (network == null)
            {
                network = new ConfigMap();
                addNetwork = true;
            }

            ConfigMap pagingInfo = new ConfigMap();
            String enabled = String.valueOf(dns.isPagingEnabled());
            String size = String.valueOf(dns.getPageSize());

            pagingInfo.addProperty("enabled", enabled);
            pagingInfo.addProperty("pageSize", size);
            pagingInfo.addProperty("page-size", size);
            network.addProperty("paging", pagingInfo);

            ConfigMap reconnectInfo = new ConfigMap();
            String fetchOption = dns.getReconnectFetch();
            reconnectInfo.addProperty("fetch", fetchOption.toUpperCase());
            network.addProperty("reconnect", reconnectInfo);

            if (dns.getClusterId() != null)
            {
                ConfigMap clusterInfo = new ConfigMap();
                clusterInfo.addProperty("ref", dns.getClusterId());
                network.addProperty("cluster", clusterInfo);
            }

            if (addNetwork) // the network section did not exist, but now it does
            {
                properties.addProperty("network", network);
            }
        }

        // use-transactions is always written, while auto-sync is written only when it is off.
        ConfigMap useTransactions = new ConfigMap();
        useTransactions.addProperty("", String.valueOf(isUseTransactions()));
        properties.addProperty(DataDestination.USE_TRANSACTIONS, useTransactions);

        if (!isAutoSyncEnabled())
        {
            ConfigMap autoSyncEnabled = new ConfigMap();
            autoSyncEnabled.addProperty("", "false");
            properties.addProperty(DataDestination.AUTO_SYNC_ENABLED, autoSyncEnabled);
        }

        if (properties.size() > 0 && addProperties) // only add a non-empty properties section created here.
            destinationConfig.addProperty("properties", properties);

        return destinationConfig;
    }

    public Object getIdentityFromMessage(DataMessage message) {
        // A message with no identity map fails with an error listing the configured identity names
        // joined by commas.
        Map identityMap = message.getIdentity();
        if (identityMap == null) {
            StringBuilder idNamesStr = new StringBuilder();
            for (String idName : getMetadataSettings().getIdentityPropertyNames()) {
                if (idNamesStr.length() > 0) idNamesStr.append(',');
                idNamesStr.append(idName);
            }
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10193, new Object[]{ getId(), idNamesStr.toString() });
            throw dse;
        }
        Object uid;
        // A single-entry map yields the value stored under the first identity name, so {id:5}
        // gives 5; a map with several entries is returned as the identity itself.
        if (identityMap.size() > 1)
            uid = identityMap;
        else
            uid = identityMap.get(getMetadataSettings().getIdentityPropertyNames().get(0));
        return uid;
    }

    public Object getItemFromAdapter(Map identity, PropertySpecifier ps)
    {
        // A transaction is created only when none is current and is committed in the finally
        // block, so it is committed even if the adapter call throws.
        DataServiceTransaction dtx = null;
        if (DataServiceTransaction.getCurrentDataServiceTransaction() == null) {
            dtx = new DataServiceTransaction((DataService)getService());
        }
        DataMessage dmsg = new DataMessage();
        dmsg.setDestination(getId());
        dmsg.setOperation(DataMessage.GET_OPERATION);
        dmsg.setIdentity(identity);
        // The include header is sent only for non-default modes; the adapter side reads the same
        // DSincludeSpec header name.
        if (ps.getIncludeMode() != PropertySpecifier.INCLUDE_DEFAULT) {
            dmsg.setHeader("DSincludeSpec", ps.getIncludeSpecifierString());
        }
        try
        {
            return ((DataService)getService()).sendMessageToAdapter(dmsg);
        }
        finally
        {
            if (dtx != null) 
                dtx.commit();
        }
    }

    public Object getTypedItem(Object item, TypeMarshaller marshaller) {
        // Proxies are unwrapped first; only ASObject values are converted when an item class is
        // set, and anything else is returned as is.
        item = unwrapItem(item);
        if (itemClass != null && item != null && item instanceof ASObject) {
            ((ASObject)item).setType(itemClass.getName());
            // The marshalling context's class loader is switched to the item class's loader for
            // the conversion and restored in the finally block.
            TypeMarshallingContext context = TypeMarshallingContext.getTypeMarshallingContext();
            ClassLoader save = context.getClassLoader();
            try {
                context.setClassLoader(itemClass.getClassLoader());
                item = marshaller.convert(item, itemClass);
            }
            finally {
                context.setClassLoader(save);
            }
        }
        return item;
    }

    /**
     * Identical references match and a single null does not; otherwise both items are reduced to
     * ItemIdentity values under this destination's metadata.
     */
    public boolean equalItemIdentities(Object item1, Object item2) {
        if (item1 == item2) return true;
        if (item1 == null || item2 == null) return false;
        ItemIdentity id1 = ItemIdentity.getIdentityFor(item1, this);
        ItemIdentity id2 = ItemIdentity.getIdentityFor(item2, this);
        return id1.equals(id2);
    }

    public String[] getExtendsNames() {
        return extendsNames;
    }

    /**
     * Both the configured and reported parent names are replaced; resolution happens at the next
     * validation.
     */
    public void setExtendsNames(String[] extendsNames) {
        this.extendsNames = extendsNames;
        this.internalExtendsNames = extendsNames;
    }

    public DataDestination[] getExtendsDestinations() {
        return extendsDestinations;
    }

    /**
     * Checks only direct parents, comparing by reference.
     */
    boolean extendsDestination(DataDestination dest) {
        if (extendsDestinations == null) return false;
        for (int i = 0; i < extendsDestinations.length; i++)
            if (extendsDestinations[i] == dest)
                return true;
        return false;
    }

    public Object getProperty(Object item, String propName) {
        return DataService.getPropertyOnClientObject(item, propName);
    }

    public void setProperty(Object item, String propName, Object value) {
        DataService.setPropertyOnClientObject(item, propName, value);
    }

    /**
     * A PropertyProxy is replaced by its default instance; other values pass through unchanged.
     */
    public static Object unwrapItem(Object item) {
        if (item instanceof PropertyProxy) {
            item = ((PropertyProxy) item).getDefaultInstance();
        }
        return item;
    }

    /**
     * The descriptor comes from the most derived destination for the item; with no descriptor the
     * plain unwrapped item is returned.
     */
    public Object wrapItem(Object item, PropertySpecifier ps) {
        if (item == null) return null;
        item = unwrapItem(item);
        SerializationDescriptor desc = getItemDestination(item).getSerializationDescriptor(item, ps);
        if (desc != null) {
            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(item);
            // The proxy from the registry is cloned so that binding this instance and descriptor
            // does not alter the proxy the registry returns.
            proxy = (PropertyProxy) proxy.clone();
            proxy.setDefaultInstance(item);
            proxy.setDescriptor(desc);
            return proxy;
        }
        return item;
    }
    


    /**
     * Needs a no-argument constructor and copies only properties included by the specifier; any
     * exception is logged and null returned.
     */
    public static Object copyItem(Object src, PropertySpecifier ps) {
        Class srcClass = src.getClass();
        try {
            Object dst = srcClass.newInstance();
            PropertyProxy instProxy = PropertyProxyRegistry.getProxy(src);
            List properties = instProxy.getPropertyNames(src);
            for (int i = 0; i < properties.size(); i++) {
                String propName = (String) properties.get(i);
                if (ps.includeProperty(propName)) {
                    Object propValue = DataService.getPropertyOnClientObject(src, propName);
                    DataService.setPropertyOnClientObject(dst, propName, propValue);
                }
            }
            return dst;
        }
        catch (Exception ie) {
            if (Log.isError()) {
                Log.getLogger(DataDestination.LOG_CATEGORY).error("Error copying item: " +
                    itemToString(src, ps.getDestination(), 0) + " exception: " + ExceptionUtil.toString(ie));
            }
            return null;
        }
    }

    /**
     * If the service has not computed the flags since the last invalidation, it is asked to
     * compute them before this destination's value is read.
     */
    public boolean getNeedsReferencedIds() {
        if (!getNeedsReferencedIdsSet()) {
            ((DataService) getService()).computeNeedsReferenceIds();
        }
        return needsReferencedIds;
    }

    /**
     * A descriptor is needed when referenced ids are sent or any association is load-on-demand.
     */
    public boolean getNeedsSerializationDescriptor() {
        return getNeedsReferencedIds() || numLoadOnDemandAssociations > 0;        
    }

    public Map getReferencedIds(Object item, PropertySpecifier ps) {
        // Starts a fresh map of items already visited for this call.
        return getReferencedIds(item, ps, new HashMap(13));
    }

    public List getAssociations(Object item) {
        // Uses the association list of the item's most derived destination, so subtype
        // associations are included.
        DataDestination dest = getItemDestination(item);
        return dest.getAssociations();
    }

    /**
     * Builds a map from association property to referenced ids for one item, recursing into nested
     * items whose destinations also need referenced ids.
     */
    public Map getReferencedIds(Object item, PropertySpecifier ps, Map pendingReferencedIds) {

        List assocs = getAssociations(item);

        // This type has no assoc settings.
        if (assocs == null)
            return null;

        // If the same item was already visited (i.e. there are circular references)
        // then return the map already built for it.
        ReferencedIdsKey key = new ReferencedIdsKey(this, item);
        Map result = (Map) pendingReferencedIds.get(key);
        if (result != null) return result;

        // TreeMap keeps the referenced ids in a canonical order.
        result = new TreeMap();
        pendingReferencedIds.put(key, result);

        for (int i = 0; i < assocs.size(); i++) {
            AssociationSetting assoc = (AssociationSetting) assocs.get(i);
            String propName = assoc.getProperty();

            Object propValue = DataService.getPropertyOnClientObject(item, propName);
            DataDestination nestedDest = (DataDestination) getDestination(assoc.getDestination());

            // Properties excluded by the specifier are left out of the map entirely.
            if (ps.includeProperty(propName)) {
                if (assoc.getLazy()) {
                    // Don't fetch lazy values, just get their corresponding identities.

                    if (assoc.isMulti()) {
                        // A null lazy collection gives an empty id array, and a null element gives
                        // a null id; for two orders the entry is {orders:[id1,id2]}.
                        if (propValue == null)
                            propValue = new ArrayList();
                        Collection c = (Collection) propValue;

                        Object[] ids = new Object[c.size()];
                        int j = 0;
                        for (Iterator it = c.iterator(); it.hasNext();)  {
                            Object nestedValue = it.next();
                            if (nestedValue != null)
                                ids[j] = nestedDest.getSequenceManager().getIdentityForInstance(nestedValue);
                            else
                                ids[j] = null;
                            j++;
                        }
                        result.put(assoc.getProperty(), ids);
                    }
                    else {
                        // A null single-valued lazy reference is omitted rather than stored as
                        // null.
                        if (propValue != null)
                            result.put(assoc.getProperty(), nestedDest.getSequenceManager().getIdentityForInstance(propValue));
                    }
                }
                else if (nestedDest.getNeedsReferencedIds()) {
                    // Check if the nested type requires referenced Ids,
                    // and if it does, get them and store them for deeper nesting.
                    if (assoc.isMulti()) {

                        // Non-lazy collections hold one nested referenced-id map per element, with
                        // null for null elements, which are also logged.
                        if (propValue == null) propValue = new ArrayList();
                        Collection c = (Collection) propValue;

                        Object[] subRefIds = new Object[c.size()];
                        int j = 0;
                        for (Iterator it = c.iterator(); it.hasNext();) {
                            Object celem = it.next();
                            if (celem == null) {
                                if (Log.isError()) {
                                    Log.getLogger(DataDestination.LOG_CATEGORY).error(
                                        "Found null element in collection for property: " +
                                        assoc.getProperty() + " on item: " + item);
                                }
                                subRefIds[j] = null;
                            }
                            else {
                                subRefIds[j] = nestedDest.getReferencedIds(celem,
                                    ps.getSubPropertySpecifier(item, propName),
                                    pendingReferencedIds);
                            }
                            j++;
                        }
                        result.put(assoc.getProperty(), subRefIds);
                    } else {
                        if (propValue != null) {
                            result.put(assoc.getProperty(),
                                nestedDest.getReferencedIds(propValue,
                                        ps.getSubPropertySpecifier(item, propName),
                                        pendingReferencedIds));
                        }
                    }
                }
            }
        }

        return result;
    }

    public SequenceManager getSequenceManager() {
        return sequenceManager;
    }

    public PropertySpecifier getDefaultPropertySpecifier() {
        return includeDefaultSpecifier;
    }

    public PropertySpecifier getAllPropertySpecifier() {
        return includeAllSpecifier;
    }

    public PropertySpecifier getDefaultUpdatePropertySpecifier() {
        return includeDefaultUpdateSpecifier;
    }

    public PropertySpecifier getIncomingPropertySpecifier(DataMessage inMessage) {
        // The incoming DSincludeSpec header is parsed into a specifier, and a missing header gives
        // the default specifier.
        return getPropertySpecifier((String) inMessage.getHeader("DSincludeSpec"));
    }

    PropertySpecifier getUpdatePropertySpecifier(List changes) {
        PropertySpecifier ps;
        // No change list means the default update specifier; otherwise a specifier is built over
        // the changed property names.
        if (changes == null) {
            ps = getDefaultUpdatePropertySpecifier();
        }
        else {
            ps = new PropertySpecifier(this, changes, true, true);
        }
        return ps;
    }

    /**
     * Parses an include string: null gives the default specifier and "*" gives all; a leading '+'
     * is stripped and flagged, so "+orders,items" becomes ["orders","items"] with true.
     */
    PropertySpecifier getPropertySpecifier(String includeSpec) {
        if (includeSpec == null)
            return includeDefaultSpecifier;

        if (includeSpec.equals("*"))
            return includeAllSpecifier;

        if (includeSpec.charAt(0) == '+') {
            List props = Arrays.asList(includeSpec.split(",",0));
            // Arrays.asList is backed by the split array, so set works here while adding or
            // removing would not.
            props.set(0, ((String) props.get(0)).substring(1));
            return PropertySpecifier.getPropertySpecifier(this, props, true);
        }
        else {
            List props = Arrays.asList(includeSpec.split(",",0));
            return PropertySpecifier.getPropertySpecifier(this, props, false);
        }
    }

    public PropertySpecifier getOperationPropertySpecifier(DataMessage msg) {
        PropertySpecifier ps;
        // Creates use the include-all specifier, deletes and other operations the default one, and
        // updates are handled the same way as in getUpdatePropertySpecifier.
        if (msg.isCreate()) {
            ps = getAllPropertySpecifier();
        }
        else if (msg.getOperation() == DataMessage.DELETE_OPERATION) {
            ps = getDefaultPropertySpecifier();
        }
        else if (msg.getOperation() == DataMessage.UPDATE_OPERATION) {
            List changes = DataService.getUpdateChanges(msg);
            if (changes == null) {
                ps = getDefaultUpdatePropertySpecifier();
            }
            else {
                ps = new PropertySpecifier(this, changes, true, true);
            }
        }
        else {
            ps = getDefaultPropertySpecifier();
        }
        return ps;
    }

    private List getServerReturnProperties() {
        // Returns null, so wrapOutgoingMessage always takes the branch that uses the default
        // specifier and reports needsRewrap as false.
        return null;
    }

    /**
     * Wraps the bodies of create, delete and update messages for sending and adds referenced-id
     * headers when this destination needs them.
     */
    boolean wrapOutgoingMessage(DataMessage message, boolean pushToClients) {
        boolean needsRewrap = false;
        if (message.isCreate()) {
            Object item = message.unwrapBody();
            PropertySpecifier ps;
            if (getServerReturnProperties() != null && !pushToClients) {
                if (getServerReturnProperties().size() == 0 && !pushToClients) {
                    item = null; // minimal information
                    ps = null;
                }
                else {
                    ps = PropertySpecifier.getPropertySpecifier(this, getServerReturnProperties(), false);
                    String includeSpec = ps.getIncludeSpecifierString();
                    if (includeSpec != null)
                        message.setHeader("DSincludeSpec", includeSpec);
                }
            }
            else {
                ps = getDefaultPropertySpecifier();
                needsRewrap = getServerReturnProperties() != null;
            }
            if (item == null)
                message.setBody(null);
            else
                message.setBody(wrapItem(item, ps));

            if (getNeedsReferencedIds() && item != null) {
                message.setHeader("referencedIds", getReferencedIds(item, ps));
            }
        }
        else if (message.getOperation() == DataMessage.DELETE_OPERATION) {
            PropertySpecifier ps = getDefaultPropertySpecifier();
            Object item = message.unwrapBody();
            message.setBody(wrapItem(item, ps));
        }
        else if (message.getOperation() == DataMessage.UPDATE_OPERATION) {
            // Unwrap and wrap outgoing items with a serialization descriptor if needed.
            List changes = DataService.getUpdateChanges(message);
            // Update bodies hold the new item at index 2 and the previous item at index 1.
            Object newItem = DataService.getUpdateBody(message, 2);
            Object prevItem = DataService.getUpdateBody(message, 1);
            PropertySpecifier ps;
            // Without a change list everything is sent; with one, the third argument is the
            // opposite of pushChangesOnly, and in push-changes-only mode the include string goes
            // in a header so the receiver knows which properties are present.
            if (changes == null) {
                ps = getSequenceManager().getIncludeAllSpecifier();
            }
            else {
                ps = new PropertySpecifier(this, changes, !getPushChangesOnly());
                if (getPushChangesOnly())
                    message.setHeader("DSincludeSpec", ps.getIncludeSpecifierString());
            }
            DataService.setUpdateBody(message, 2, wrapItem(newItem, ps));
            DataService.setUpdateBody(message, 1, wrapItem(prevItem, ps));

            if (getNeedsReferencedIds()) {
                message.setHeader("newReferencedIds", getReferencedIds(newItem, ps));
                // Previous referenced ids are sent only when a previous item exists.
                if (prevItem != null)
                    message.setHeader("prevReferencedIds", getReferencedIds(prevItem, ps));
            }
        }
        return needsRewrap;
    }

    /**
     * Each non-null element must match the item class, or an AdapterException is thrown, before
     * its properties are loaded; a null collection does nothing.
     */
    public void fetchCollectionProperties(Collection coll, PropertySpecifier ps) {
        if (coll == null) return;
        Object elem;
        for (Iterator it = coll.iterator(); it.hasNext(); ) {
            elem = it.next();
            if (elem != null) {
                validateItemType(elem);
                fetchObjectProperties(elem, ps);
            }
        }
    }

    /**
     * Reads every included property so that it is loaded, descending depth-first through nested
     * values; the visited set compares by equals and hashCode, so equal instances are visited
     * once.
     */
    private static void fetchObjectProperties(DataDestination dest, Object inst, PropertySpecifier ps, Set visitedInstances, int indent) {
        if (inst == null || visitedInstances.contains(inst))
            return;

        visitedInstances.add(inst);
        StringBuilder indentStr = new StringBuilder();
        if (Log.isDebug()) {
            indent(indentStr, indent);
            if (dest != null) {
                Log.getLogger("ServiceDetail.Data.General").debug(
                    indentStr + "fetching properties for: (" +
                    inst.getClass().getName() + ") " +
                    dest.itemToIdString(inst) + " destination: " + dest.getId());
            } else {
                Log.getLogger("ServiceDetail.Data.General").debug(
                        indentStr + "fetching properties for: (" +
                        inst.getClass().getName() + ") " +
                        System.identityHashCode(inst));
            }
        }

        BeanProxy instProxy = new BeanProxy(inst);
        List properties = instProxy.getPropertyNames(inst);
        for (int i = 0; i < properties.size(); i++) {
            AssociationSetting assoc = null;
            String propName = (String) properties.get(i);
            if (ps.includeProperty(propName)) {
                if (dest != null) {
                    assoc = (AssociationSetting) dest.getAssociation(propName);
                    // A single-valued association that does not cache referenced items is not read
                    // at all; a multi-valued one is read, but its elements are not descended
                    // below.
                    if (assoc != null && !assoc.isMulti() && !assoc.getCacheReferencedItems()) {
                        if (Log.isDebug())
                            Log.getLogger("ServiceDetail.Data.General").debug(indentStr + " skipping fetch of lazy association: " + propName);
                        continue;
                    }
                }
                try {
                    Object propValue = instProxy.getValue(propName);
                    if (propValue != null) {
                        Collection values;
                        // Arrays, collections and map values are descended element by element,
                        // plain numbers, strings and dates are not, and any other object is
                        // treated as one nested value.
                        if (propValue instanceof Collection) 
                            values = (Collection) propValue;
                        else if (propValue instanceof Object[]) 
                            values = Arrays.asList((Object[]) propValue);
                        else if (propValue instanceof Map) 
                            values = ((Map) propValue).values();
                        else if (propValue instanceof Number || 
                                 propValue instanceof String  ||
                                 propValue instanceof Date) {
                            // Don't go deeper into simple values.
                            continue;
                        }
                        else
                            values = Collections.singletonList(propValue);

                        DataDestination assocDest = null;
                        if (assoc != null) {
                            // The nested destination is found through the static lookup, which
                            // needs a reachable message broker; each element then uses its most
                            // derived destination.
                            assocDest = getDataDestination(assoc.getDestination());
                        }
                        for (Object nestedInst:values)  {
                            if (assoc != null && !assoc.getCacheReferencedItems()) 
                                continue;
                            fetchObjectProperties(assocDest == null ? null :
                                                  assocDest.getItemDestination(nestedInst),
                                                  nestedInst, 
                                                  ps.getSubPropertySpecifier(inst, propName),
                                                  visitedInstances, indent + 1);
                        }
                    } else {
                        if (Log.isDebug()) {
                            Log.getLogger("ServiceDetail.Data.General").debug(indentStr + " null value for property: " + propName);
                        }
                    }
                }
                catch (RuntimeException exc) {
                    if (Log.isError()) {
                        Log.getLogger(DataDestination.LOG_CATEGORY).error(indentStr +
                            " Runtime exception while trying to fetch a property from hibernate: " +
                                                                          ExceptionUtil.toString(exc) +
                            " trying to fetch property: " + propName + " for item: " +
                            (dest != null ? dest.itemToIdString(inst) : String.valueOf(System.identityHashCode(inst))));
                    }
                }
            }
        }
    }

    public void fetchObjectProperties(Object inst, PropertySpecifier ps) {
        if (inst != null) {
            // Starts from the most derived destination of the instance with a fresh visited set at
            // depth zero.
            DataDestination dest = getItemDestination(inst);
            fetchObjectProperties(dest, inst, ps, new HashSet(), 0);
        }
    }

    public void fetchObjectProperties(Object inst) {
        fetchObjectProperties(inst, getDefaultPropertySpecifier());
    }

    public void validateItemType(Object item) {
        // With no item class any item is accepted; otherwise the item's class must be assignable
        // to it.
        if (getItemClass() == null) {
            return;
        }

        if (!getItemClass().isAssignableFrom(item.getClass())) {
            AdapterException aex = new AdapterException();
            aex.setMessage(11200,
                        new Object[] {item.getClass().getName(),
                                      getItemClass().getName(),
                                     });
            throw aex;
        }
    }

    @Override
    public String toString()
    {
        // Concatenates the metadata, network settings and superclass text with no separators.
        StringBuilder sb = new StringBuilder("DataDestination: ");
        sb.append(metadataSettings.toString());
        sb.append(networkSettings.toString());
        sb.append(super.toString());
        return sb.toString();
    }

    public static String itemToString(Object item, DataDestination dest, int indent) {
        // With a destination the include-all specifier is used, so every property is shown; the
        // IdentityHashMap tracks visited items by reference, not equals.
        return internalItemToString(item, dest, indent, new IdentityHashMap(), dest == null ? null : dest.getAllPropertySpecifier());
    }

    public static String itemToString(Object item, DataDestination dest, int indent, PropertySpecifier ps) {
        return internalItemToString(item, dest, indent, new IdentityHashMap(), ps);
    }

    public static String collectionToString(Collection coll, DataDestination dest, int indent) {
        // A null specifier means no property is marked as not included.
        return internalCollectionToString(coll, dest, indent, new IdentityHashMap(), null);
    }

    public static String collectionToString(Collection coll, DataDestination dest, int indent, PropertySpecifier ps) {
        return internalCollectionToString(coll, dest, indent, new IdentityHashMap(), ps);
    }

    /**
     * Renders elements as a bracketed comma list, for example "[a,b] (class:
     * java.util.ArrayList)"; once any element string exceeds 16 characters or contains a newline,
     * that and every later element start on a new indented line.
     */
    private static String internalCollectionToString(Collection coll, DataDestination dest, int indent, Map visited, PropertySpecifier ps) {
        if (coll == null)
            return "NULL Collection";
        StringBuilder sb = new StringBuilder();
        try {
            sb.append('[');
            boolean newlines = false;
            boolean first = true;
            for (Object collVal : coll) {
                String sval = internalItemToString(collVal, dest, indent + 1, visited, ps);
                if (!newlines && sval != null) {
                    if (sval.length() > 16 || sval.indexOf('\n') != -1) newlines = true;
                }
                if (!first) sb.append(',');
                else first = false;
                if (newlines) {
                    sb.append(StringUtils.NEWLINE);
                    indent(sb, indent);
                }
                sb.append(sval);
            }
            sb.append(']');
        }
        catch (Exception e) {
            return "[uninitialized lazy-loaded collection]";
        }

        sb.append(" (class: ").append(coll.getClass().getName()).append(')');
        return sb.toString();
    }

    private static String internalItemToString(Object item, DataDestination dest, int indent, Map visited, 
            PropertySpecifier ps) {
        if (item == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        indent(sb, indent);
        // Arrays are shown as lists, and collections are rendered with no destination, so their
        // elements are not resolved through association metadata.
        if (item instanceof Object[]) {
            item = Arrays.asList((Object[]) item);
        }
        if (item instanceof Collection) {
            return internalCollectionToString((Collection) item, null, indent, visited, ps);
        }
        if (!(item instanceof Map)) {
            sb.append('(');
            sb.append(item.getClass().getName());
            sb.append(")");                
        }
        // With a destination the id string is added and rendering switches to the item's most
        // derived destination; without one, strings, numbers and dates return their plain text
        // with no indentation.
        if (dest != null) {
            sb.append(dest.itemToIdString(item));
            dest = dest.getItemDestination(item);
        }
        else if (item instanceof String || item instanceof Number || item instanceof Date)
            return item.toString();
        
        // An item already rendered stops after its class and id header, which ends cycles in the
        // graph.
        if (visited.get(item) != null)
            return sb.toString();
        visited.put(item, Boolean.TRUE);
        sb.append(" {");

        PropertyProxy instProxy = PropertyProxyRegistry.getProxy(item);
        List properties = instProxy.getPropertyNames(item);
        for (int i = 0; i < properties.size(); i++) {
            String propName = (String) properties.get(i);
            Object propValue;
            try {
                // A getter that throws is shown with a placeholder instead of failing the whole
                // rendering.
                propValue = instProxy.getValue(propName);
            }
            catch (Exception e) {
                propValue = "[uninitialized lazy-loaded value]";
            }
            sb.append(StringUtils.NEWLINE);
            indent(sb, indent + 1);
            sb.append(propName);
            sb.append(" = ");
            // Excluded properties, suppressed log names and nulls are handled first; lazy
            // associations then show only ids, while non-lazy ones recurse with the sub-specifier.
            if (ps != null && !ps.includeProperty(propName)) {
                sb.append("[not included]");
            }
            else if (Log.isExcludedProperty(propName)) {
                sb.append("** [Value Suppressed] **");
            }
            else if (propValue == null) {
                sb.append("null");
            }
            else if (dest != null) {
                AssociationSetting assoc = (AssociationSetting) dest.getAssociation(propName);
                if (assoc != null) {
                    if (assoc.getLazy()) {
                        DataDestination nestedDest = dest.getDestination(assoc.getDestination());
                        if (assoc.isMulti())
                            sb.append(nestedDest.collectionToIdString((Collection) propValue));
                        else
                            sb.append(nestedDest.itemToIdString(propValue));
                    }
                    else {
                        DataDestination nestedDest = dest.getDestination(assoc.getDestination());
                        if (assoc.isMulti())
                            sb.append(internalCollectionToString((Collection) propValue, nestedDest, indent + 1, visited, ps == null ? null : ps.getSubPropertySpecifier(item, propName)));
                        else
                            sb.append(internalItemToString(propValue, nestedDest, indent + 1, visited, ps == null ? null : ps.getSubPropertySpecifier(item, propName)));
                    }
                }
                else {
                    try {
                        sb.append(propValue.toString());
                    }
                    catch (Exception e) {
                        sb.append("[not available]");
                    }
                }
            }
            else {
                // Without a destination nested objects are not recursed into; only their toString
                // text is shown.
                sb.append(propValue.toString());
            }
        }
        sb.append(StringUtils.NEWLINE);
        indent(sb, indent);
        sb.append('}');

        return sb.toString();
    }

    /**
     * Lists only the ids of the elements, separated by comma and space; an exception during
     * iteration gives a placeholder.
     */
    private String collectionToIdString(Collection col)
    {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        try {
            for (Object val : col) {
                if (!first) sb.append(", ");
                else first = false;
                if (val == null) {
                    sb.append("null");
                    continue;
                }
                sb.append(itemToIdString(val));
            }
            sb.append(']');

            sb.append(" (class: ").append(col.getClass().getName()).append(')');
            return sb.toString();
        }
        catch (Exception e) {
        	return "[uninitialized lazy-loaded collection]";
        }
    }

    /**
     * Identity text followed by the JVM identity hash in parentheses, so distinct instances of the
     * same id can be told apart in logs.
     */
    public String itemToIdString(Object item)
    {
        if (item == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        sb.append(ItemIdentity.getIdentityFor(item, this).toString());
        sb.append(" (");
        sb.append(System.identityHashCode(item));
        sb.append(')');
        return sb.toString();
    }

    /*
     * Appends four spaces per indent level to the buffer.
     */
    private static void indent(StringBuilder sb, int indent)
    {
        for (int i = 0; i < indent; i++)
        {
            sb.append("    ");
        }
    }

    /**
     * Reads network.paging only when both sections exist; paging defaults to off, and page-size
     * takes precedence over pageSize, so {enabled:true, pageSize:50} gives 50 while omitting both
     * gives 20.
     */
    protected void configurePaging(ConfigMap properties)
    {
        ConfigMap network = properties.getPropertyAsMap("network", null);

        // if network settings are specified at this level
        if (network != null)
        {
            // get properties specific to paging
            ConfigMap paging = network.getPropertyAsMap("paging", null);
            if (paging != null)
            {
                DataNetworkSettings dataNetworkSettings = (DataNetworkSettings) networkSettings;

                // paging is off by default
                boolean pagingEnabled = paging.getPropertyAsBoolean("enabled", false);
                dataNetworkSettings.setPagingEnabled(pagingEnabled);

                if (pagingEnabled)
                {
                    // default for paging size is 20
                    int pageSize = paging.getPropertyAsInt("page-size", paging.getPropertyAsInt("pageSize", DESTINATION_PAGE_SIZE_DEFAULT));
                    dataNetworkSettings.setPageSize(pageSize);

                    // "custom" marks paged fills as custom
                    boolean customPagedFills = paging.getPropertyAsBoolean("custom", false);
                    dataNetworkSettings.setCustomPagedFills(customPagedFills);
                }
                else
                {
                    // With paging off the size and custom keys are not read, so they are marked
                    // allowed to be accepted anyway.
                    paging.allowProperty("page-size");
                    paging.allowProperty("pageSize");
                    paging.allowProperty("custom");
                }

                // Sets back the same settings object, which passes the DataNetworkSettings check
                // in setNetworkSettings.
                setNetworkSettings(dataNetworkSettings);
            }
        }
    }

    /**
     * Splits on commas and trims each name, so " Base " becomes ["Base"]; a string of only commas
     * gives no names and fails, and more than one name fails with SINGLE_INHERITANCE_ONLY.
     */
    private String[] parseExtends(String extendsStr) {
        if (extendsStr == null) return null;
        String [] extNames = extendsStr.split(",");
        if (extNames == null || extNames.length == 0) {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(INVALID_EXTENDS_VALUE, new Object[]{ getId(), extendsStr });
            throw dse;
        }
        for (int i = 0; i < extNames.length; i++)
            extNames[i] = extNames[i].trim();
        if (extNames.length > 1) {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(SINGLE_INHERITANCE_ONLY, new Object[]{ getId(), extendsStr });
            throw dse;
        }
        return extNames;
    }

    /**
     * Reads the metadata section of the destination properties.
     *
     * @param properties The properties of the destination.
     */
    protected void configureMetadata(ConfigMap properties)
    {
        ConfigMap metadata = properties.getPropertyAsMap(METADATA, null);
        if (metadata != null)
        {
            String extendsStr = metadata.getPropertyAsString(EXTENDS, null);
            if (extendsStr != null) {
                // Both the configured and reported parent names come from the same parsed array.
                internalExtendsNames = extendsNames = parseExtends(extendsStr);
            }

            List identities = metadata.getPropertyAsList(IDENTITY, null);

            if (identities != null)
            {
                // Identity entries may be plain strings or maps with property, type and
                // undefined-value; entries with no property name are ignored.
                for (Object identitiesValue : identities) {

                    String identityName = null;
                    String identityType = null;
                    String undefinedValue = null;

                    if (identitiesValue instanceof String) {
                        // support previous format
                        identityName = (String) identitiesValue;
                    }
                    else if (identitiesValue instanceof ConfigMap) {
                        identityName = ((ConfigMap)identitiesValue).getPropertyAsString(PROPERTY, null);
                        identityType = ((ConfigMap)identitiesValue).getPropertyAsString(TYPE, null);
                        undefinedValue = ((ConfigMap)identitiesValue).getPropertyAsString(UNDEFINED_VALUE, null);
                    }

                    if (identityName != null) {
                        if (identityType == null) {
                            
                            // support older format w/o type
                            metadataSettings.addIdentityPropertyName(identityName);
                        } else {
                            metadataSettings.addIdentityPropertyNameAndType(identityName, identityType);
                        }
                        // Add the undefined-value, if specified
                        if (undefinedValue != null) {
                           metadataSettings.setIdentityUndefinedValue(identityName, undefinedValue);
                        }
                    }
                }
            }

            // Relation types are read in this fixed order, which sets the order of the association
            // list and so the proxy indexes given to sequenced associations.
            configureAssociation(metadata, ONE_TO_MANY);

            configureAssociation(metadata, MANY_TO_MANY);

            configureAssociation(metadata, ONE_TO_ONE);

            configureAssociation(metadata, MANY_TO_ONE);

            // The dependency list replaces any earlier value, with an empty list when the key is
            // absent.
            dependentDestinations = metadata.getPropertyAsList("dependency", new ArrayList());
        }
    }

    protected void configurePropertySettings(ConfigMap properties)
    {
        String cacheItemsStr = properties.getPropertyAsString(CACHE_ITEMS, null);
        if (cacheItemsStr != null)
        {
            // Any value other than "true", ignoring case, turns caching off, so "yes" gives false.
            setCacheItems(cacheItemsStr.equalsIgnoreCase("true"));
        }
    }

    protected void configureItemClass(ConfigMap properties)
    {
        // A missing key passes null, which clears the stored name but leaves any previously loaded
        // class in place.
        String itemClassName = properties.getProperty(ITEM_CLASS);
        setItemClass(itemClassName);
    }

    /**
     * Builds one AssociationSetting per map entry under the relation key; non-map entries are
     * ignored, sequenced and ordered default to true, and cache-referenced-items defaults to the
     * opposite of lazy.
     */
    protected void configureAssociation(ConfigMap metadata, String relationType)
    {
        List references = metadata.getPropertyAsList(relationType, null);
        if (references != null)
        {
            for (Object ref : references) {
                if (ref instanceof ConfigMap) {
                    ConfigMap refMap = (ConfigMap) ref;
                    String name = refMap.getPropertyAsString(PROPERTY, null);
                    String assocDest = refMap.getPropertyAsString(DESTINATION, null);
                    boolean lazy = refMap.getPropertyAsBoolean(LAZY, false);
                    boolean sequenced = refMap.getPropertyAsBoolean(SEQUENCED, true);
                    boolean readOnly = refMap.getPropertyAsBoolean(READ_ONLY, false);
                    boolean cacheReferencedItems = refMap.getPropertyAsBoolean(CACHE_REFERENCED_ITEMS, !lazy);
                    boolean loadOnDemand = refMap.getPropertyAsBoolean(LOAD_ON_DEMAND, false);
                    boolean hierarchicalEvents = refMap.getPropertyAsBoolean(HIERARCHICAL_EVENTS, false);
                    boolean pagedUpdates = refMap.getPropertyAsBoolean(PAGED_UPDATES, false);
                    String pagedUpdatesSet = refMap.getPropertyAsString(PAGED_UPDATES, null);                    
                    boolean pagedCollection = refMap.getPropertyAsBoolean(PAGED_COLLECTION, false);
                    boolean ordered = refMap.getPropertyAsBoolean(ORDERED, true);
                    // read so the property is accepted; the value is not used
                    refMap.getPropertyAsString(CASCADE, null);

                    // page-size takes precedence over pageSize; for {property:"orders",
                    // page-size:10} the association becomes load-on-demand with paged updates and
                    // a page size of 10.
                    int pageSize = refMap.getPropertyAsInt(PAGE_SIZE, refMap.getPropertyAsInt("pageSize", ASSOC_PAGE_SIZE_DEFAULT));

                    AssociationSetting as = new AssociationSetting(relationType, name, assocDest, lazy, sequenced, readOnly, cacheReferencedItems);
                    // Any non-zero page size forces load-on-demand even if load-on-demand was set
                    // to false.
                    as.setLoadOnDemand(loadOnDemand || pageSize != 0);
                    as.setHierarchicalEvents(hierarchicalEvents);
                    as.setOrdered(ordered);

                    // paged-updates follows an explicit setting; otherwise it is on only when a page-size is set.
                    if (pagedUpdatesSet != null)
                        as.setPagedUpdates(pagedUpdates);
                    else
                        as.setPagedUpdates(pageSize != 0);

                    as.setPageSize(pageSize);
                    as.setPagedCollection(pagedCollection);
                    addAssociation(as);
                }
            }
        }
    }

    public DataDestination getDestination(String destName)
    {
        // Looks up through the owning service; a destination of another type makes the cast fail.
        return (DataDestination) getService().getDestination(destName);
    }

    private SerializationDescriptor getSerializationDescriptor(Object item, PropertySpecifier ps)
    {
        // Starts a fresh pending map keyed by specifier id.
        return getSerializationDescriptor(item, ps, new HashMap());
    }

    /**
     * For the default mode the descriptor is built once and cached; other modes build a new one on
     * every call, and the pending map returns a descriptor still being built, which ends recursion
     * through cyclic associations.
     */
    private SerializationDescriptor getSerializationDescriptor(Object item, PropertySpecifier ps, Map pending)
    {
        boolean isDefault = ps.getIncludeMode() == PropertySpecifier.INCLUDE_DEFAULT;
        if (!isDefault || !serializationDescriptorSet) {
            boolean hasExcludes = false;
            Object hashKey = ps.getId();
            SerializationDescriptor pdesc;
            if ((pdesc = (SerializationDescriptor) pending.get(hashKey)) != null) {
                return pdesc;
            }

            DataServiceSerializationDescriptor desc = new DataServiceSerializationDescriptor();
            desc.specifier = ps;
            pending.put(hashKey, desc);
            List associations = getMetadataSettings().getAssociationSettings();
            List excludes = new ArrayList();
            for (Object association:associations)  {
                AssociationSetting assoc = (AssociationSetting) association;
                // Included non-lazy associations get a nested descriptor from their destination;
                // lazy or excluded ones are listed as excludes, and either case marks the
                // descriptor as needed.
                if (!assoc.getLazy() && ps.includeProperty(assoc.getProperty())) {
                    String nestedDestName = assoc.getDestination();
                    Object propValue = item == null ? null :
                                        DataService.getPropertyOnClientObject(item, assoc.getProperty());

                    DataDestination nestedDestination = getDestination(nestedDestName);

                    SerializationDescriptor nestedDesc = 
                        nestedDestination.getSerializationDescriptor(propValue, 
                                                                     ps.getSubPropertySpecifier(null,
                                                                                                assoc.getProperty()),
                                                                     pending);
                    if (nestedDesc != null) {
                        hasExcludes = true;
                        desc.put(assoc.getProperty(), nestedDesc);
                    }
                }
                else {
                    hasExcludes = true;
                    excludes.add(assoc.getProperty());
                }
            }
            // A default-mode descriptor with nothing excluded or nested is not kept, so the cached
            // value stays null and wrapItem sends the plain item; non-default modes return their
            // descriptor even when it is empty.
            if (hasExcludes) {
                desc.setExcludes(excludes);
                if (isDefault)
                    serializationDescriptor = desc;
            }

            if (!isDefault) {
                return desc;
            }

            serializationDescriptorSet = true;
        }
        return serializationDescriptor;
    }

    /**
     * Returns the Category for Logging
     */
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    /**
     * Registers the JMX control for this destination, then wires the throttle manager and sequence
     * manager controls to it.
     */
    protected void setupDestinationControl(Service service)
    {
        // Create destination control.
        controller = new DataDestinationControl(this, service.getControl());
        controller.register();
        setControl(controller);

        setupThrottleManagerControl(controller);
        sequenceManager.setupControl();
    }

    /**
     * Default mode excludes lazy and load-on-demand properties, include-all excludes only lazy
     * ones, and the other two modes compute their lists per specifier and cache them.
     */
    List getExcludedProperties(PropertySpecifier ps, Object instance)
    {
        if (!lazyAssociationsSet) {
            getLazyAssociations();
        }
        if (ps.getIncludeMode() == PropertySpecifier.INCLUDE_DEFAULT) {
            return defaultExcludePropertyNames;
        }
        else if (ps.getIncludeMode() == PropertySpecifier.INCLUDE_ALL)
            return lazyPropertyNames;
        else if (ps.getIncludeMode() == PropertySpecifier.INCLUDE_DEFAULT_PLUS_LIST) {
            // For default-plus-list, on-demand names the specifier asks for are removed and lazy
            // names appended; on-demand [b,c], extras [c] and lazy [a] give [b,a].
            List<String> excluded = excludedPropertiesCache.get(ps);
            if (excluded == null) {
                List<String> newExcludes = new ArrayList<String>(onDemandPropertyNames);
                newExcludes.removeAll(ps.getExtraProperties());
                newExcludes.addAll(lazyPropertyNames);
                // putIfAbsent keeps the first list stored by concurrent callers, and every caller
                // returns that same list.
                excluded = excludedPropertiesCache.putIfAbsent(ps, newExcludes);
                if (excluded == null)
                    excluded = newExcludes;
            }
            return excluded;
        }
        else {
            List<String> excluded = excludedPropertiesCache.get(ps);
            // For explicit lists every non-identity property is excluded if it is a lazy
            // association or not requested; with properties [id,name,orders], identity [id],
            // extras [name] and orders lazy, the result is [orders].
            if (excluded == null || itemClass == null) {
                getAllProperties(instance);
                List<String> newExcluded = new ArrayList<String>();
                List<String> extra = ps.getExtraProperties();

                // Now we need all properties defined in the item itself otherwise
                // we will not send back non-relational values. We will send back explicitly
                // requested relational properties, but we will never send back lazy
                // association property values.
                for (String propName:allProperties) {
                    AssociationSetting assoc = getAssociation(propName);

                    if (!metadataSettings.getIdentityPropertyNames().contains(propName) &&
                        ((assoc != null && assoc.getLazy()) || (extra != null && !extra.contains(propName))))
                        newExcluded.add(propName);
                }
                excluded = excludedPropertiesCache.putIfAbsent(ps, newExcluded);
                // Without an item class the freshly built list is returned, since the property
                // names depend on this instance.
                if (excluded == null || itemClass == null)
                    excluded = newExcluded;
            }
            return excluded;
        }
    }

    /**
     * Compares properties listed by the old instance's proxy, skipping excluded ones; associations
     * compare referenced identities, and other values use equals, with a null on one side counting
     * as a change.
     */
    String[] getChangedProperties(Object oldInst, Object newInst, PropertySpecifier ps) {
        PropertyProxy oldProxy = PropertyProxyRegistry.getProxy(oldInst);
        List properties = oldProxy.getPropertyNames(oldInst);
        PropertyProxy newProxy = PropertyProxyRegistry.getProxy(newInst);
        List changes = null;

        for (Object property:properties) {
            String propName = (String) property;

            if (!ps.includeProperty(propName)) continue;

            Object oldValue = oldProxy.getValue(propName);
            Object newValue = newProxy.getValue(propName);

            if (oldValue == newValue) {
                // Same reference, nothing changed.
                continue;
            }

            AssociationSetting assoc = getAssociation(propName);
            if (assoc != null) {
                DataDestination nestedDest = (DataDestination) getDestination(assoc.getDestination());
                if (!nestedDest.equalAssociations(assoc.isMulti(), oldValue, newValue)) {
                    if (changes == null)
                        changes = new ArrayList();
                    changes.add(propName);
                }
            }
            else {
                if (!(oldValue != null && newValue != null && oldValue.equals(newValue))) {
                    if (changes == null)
                        changes = new ArrayList();
                    changes.add(propName);
                }
            }
        }

        // Returns null rather than an empty array when nothing changed; otherwise names in
        // property order, for example ["name"] when only the name differs.
        if (changes == null)
            return null;
        return (String[]) changes.toArray(new String[changes.size()]);
    }

    /**
     * Multi-valued associations match only with equal sizes and matching identities in iteration
     * order, so [A,B] against [B,A] is a change; single values compare identities directly.
     */
    boolean equalAssociations(boolean multi, Object oldValue, Object newValue) {
        if (multi) {
            Collection oldColl = (Collection) oldValue;
            Collection newColl = (Collection) newValue;
            if (newColl == oldColl) return true;
            if (newColl == null || oldColl == null) return false;
            if (newColl.size() != oldColl.size()) return false;
            Iterator oit = oldColl.iterator();
            for (Object newInst:newColl) {
                if (!oit.hasNext()) return false;
                Object oldInst = oit.next();
                if (!equalItemIdentities(oldInst, newInst))
                    return false;
            }
            return true;
        }
        else {
            return equalItemIdentities(oldValue, newValue);
        }
    }


    /**
     * Cache of the excluded property names per property specifier.
     */
   private ConcurrentHashMap<PropertySpecifier, List<String>> excludedPropertiesCache = new ConcurrentHashMap<PropertySpecifier, List<String>>();

    /**
     * Map key for getReferencedIds: equal when the destination is the same object and the sequence
     * manager finds the same ids, so two instances of one stored item share a key.
     */
    static class ReferencedIdsKey {

        Object item;
        DataDestination dest;

        ReferencedIdsKey(DataDestination dest, Object item) {
            this.item = item;
            this.dest = dest;
        }

        public boolean equals(Object other) {
            if (!(other instanceof ReferencedIdsKey)) return false;
            ReferencedIdsKey otherKey = (ReferencedIdsKey) other;

            return (dest.getSequenceManager().compareIdsInItems(otherKey.item, item) && otherKey.dest == dest);
        }

        public int hashCode() {

            // Hash combines the id hash from the sequence manager with the destination's hash,
            // matching the equality rule above.
            return dest.getSequenceManager().idHashCode(item) * 13 + dest.hashCode();
        }
    }

    /**
     * The DataServiceSerializationDescriptor differs from the standard one
     * in that in addition to specifying which fields to exclude it specifies
     * the PropertySpecifier that provides the excludes for each instance
     * based on its most derived destination.
     */
    static class DataServiceSerializationDescriptor extends SerializationDescriptor {

        private static final long serialVersionUID = -1428843578402909331L;
        /**
         * Not serialized; when it is null, getExcludesForInstance falls back to
         * PropertySpecifier.DEFAULT.
         */
        transient PropertySpecifier specifier;

        /**
         * Excludes are chosen by the instance's most derived destination, so subtype instances get
         * their own lists.
         */
        public List getExcludesForInstance(Object instance) {
            if (specifier == null)
                specifier = PropertySpecifier.DEFAULT;
            DataDestination dest = specifier.getDestination().getItemDestination(instance);
            return dest.getExcludedProperties(specifier, instance);
        }
    }

    /**
     * Sets the flag on this destination and spreads it through the reverse association graph entry
     * for this id and through the parent destinations; an already-set flag returns early, which
     * ends cycles.
     */
    void spreadNeedsReferenceIdsFlag(Map<String, LinkedHashSet<DataDestination>> reverseAssociationsGraph) {

        if (needsReferencedIds)
            return;
        needsReferencedIds = true;
        Set<DataDestination> reachableDestinations = reverseAssociationsGraph.get(getId());
        if (reachableDestinations != null) {
            for (DataDestination reachableDestination : reachableDestinations) {
                reachableDestination.spreadNeedsReferenceIdsFlag(reverseAssociationsGraph);
            }
        }
        DataDestination[] extDsts = getExtendsDestinations();
        if (extDsts != null) {
            for (DataDestination extDst : extDsts) {
                extDst.spreadNeedsReferenceIdsFlag(reverseAssociationsGraph);
            }
        }
    }

    /**
     * The computed flag is kept on the service and shared by all of its destinations.
     */
    boolean getNeedsReferencedIdsSet() {
        return ((DataService)getService()).getNeedsReferenceIdsComputed();
    }

    void setNeedsReferencedIdsSet(boolean value) {
        ((DataService)getService()).setNeedsReferenceIdsComputed(value);
    }
}
