/*
 * Builds one data destination per entity class named in the managedEntities list of a
 * @ManagedRemoteService annotation, and checks fill-association page sizes against association
 * settings. For each service, addManagedEntitiesForService records its adapter and the entity
 * classes it lists. createManagedEntityDestinations then builds a config map for each recorded
 * entity. The map holds paging settings, item-class, the service-only assembler as source,
 * application scope, and metadata for identity and association properties read by bean
 * introspection and JPA annotations. It creates each destination in the DataService, sets its
 * channels, initializes it with its internal adapter, and starts all of them at the end. Every
 * service must be registered before creation, because association targets, fill methods and
 * channels are all resolved against the recorded adapters and classes.
 */
package flex.data.config;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.ManagedRemotingDestination;
import flex.data.ManagedRemotingService;
import flex.data.adapters.ManagedRemotingAdapter;
import flex.data.adapters.ManagedRemotingDataAdapter;
import flex.data.annotations.Lazy;
import flex.data.annotations.ManagedEntity;
import flex.data.annotations.ManagedRemoteService;
import flex.data.assemblers.ServiceOnlyAssembler;
import flex.messaging.Destination;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.services.Service;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

/**
 * During initialization of a ManagedRemotingService, will create a data destination for each Managed Entity
 * configured for the service.
 */
public class ManagedEntityDestinationCreator
{
    // Id given to the internal adapter created for each Managed Entity data destination.
    public static final String INTERNAL_MANAGED_REMOTE_JAVA_ADAPTER = "__internal_ManagedRemoting_JavaAdapter";

    /**
     * PROPERTY and TYPE are the keys inside each identity or association entry, and TRUE and FALSE
     * are the string forms in which flags are written into config maps.
     */
    private static final String PROPERTY = "property";
    private static final String TYPE = "type";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String LOG_CATEGORY = "Service.ManagedRemoting.Config";

    /**
     * Set once in the constructor from the LOG_CATEGORY category.
     */
    private Logger log;

    private ManagedRemotingService managedRemotingService;

    private List<ManagedRemotingAdapter> managedRemotingAdapters = new ArrayList<ManagedRemotingAdapter>();
    /**
     * Entity classes keyed by fully qualified class name. A property type counts as an association
     * target only if its name is a key here, so only classes listed by some registered service
     * qualify.
     */
    private Map<String, Class> managedEntityClasses = new HashMap<String, Class>();

    /**
     * Ids of destinations actually created here, so startEntityDestinations starts these and never
     * the pre-existing or deliberately skipped ones.
     */
    private List<String> managedEntityDestinations = new ArrayList<String>();

    public ManagedEntityDestinationCreator(ManagedRemotingService managedRemotingService)
    {
        this.managedRemotingService = managedRemotingService;
        this.log = Log.getLogger(LOG_CATEGORY);
    }

    /**
     * Every destination is created and initialized before any is started. A ConfigurationException
     * thrown while configuring one entity ends the method, so none of the destinations is started.
     */
    @SuppressWarnings("unchecked")
    public void createManagedEntityDestinations()
    {
        // Go through all the managed entities we found for service class annotations and create a data destination
        // for each one.
        for (Class entityClass : managedEntityClasses.values()) {
            // Iteration follows HashMap order, so creation order among entities is not the
            // registration order.
            configureEntityDestination(entityClass);
        }

        // Start every destination created above.
        startEntityDestinations();
    }

    private void startEntityDestinations()
    {
        // The DataService is found through the message broker by its class name, the same lookup
        // configureEntityDestination uses to create the destinations.
        Service dataService = managedRemotingService.getMessageBroker().getServiceByType(
                DataService.class.getName());

        for (String destinationId : managedEntityDestinations) {
            dataService.getDestination(destinationId).start();
        }
    }

    /**
     * Skips entities whose destination exists or is reserved. Otherwise it allows the class for
     * deserialization, builds config and metadata, creates and configures the destination,
     * attaches an internal adapter, and records the id for later starting.
     */
    @SuppressWarnings("unchecked")
    private void configureEntityDestination(Class entityClass)
    {
        // Destination name is (defaults to) the entity name.
        final String entityDestinationName = AnnotationConfigureUtil.getDestinationNameForEntityClass(entityClass);

        // If a destination name exists and that name is already configured, use that existing destination.
        if (destinationAlreadyExists(entityDestinationName, entityClass)) {
            // Destination already exists or will be manually configured.
            return;
        }

        // Reached only for destinations built here, since the early return above skips existing or
        // reserved names.
        managedRemotingService.allowDeSerializationForClass(entityClass.getName());

        final ConfigMap destinationConfig = setupDestinationConfigMap(entityClass.getName());
        final ConfigMap metadata = new ConfigMap();

        // The same metadata map is filled afterwards by the identity and association steps.
        destinationConfig.put("metadata", metadata);

        // Configure identity property information (property names and types) on the destination.
        configureIdentityProperties(entityClass, metadata);

        // Configure association properties on the destination.
        configureAssociationProperties(entityClass, metadata);

        // Create the data destination to hold the entity items.
        log.debug("Creating data destination " + entityDestinationName +
                " for Managed Entity in a Managed Remote Service ");

        final Service dataService = managedRemotingService.getMessageBroker().getServiceByType(
                DataService.class.getName());
        // The cast relies on the DataService returning a DataDestination for the new id.
        final DataDestination dataDestination = (DataDestination) dataService.createDestination(entityDestinationName);

        // Channels are assigned before initialize so the destination is initialized with them
        // already set.
        configureChannelsOnDestination(dataDestination);

        // initialize message destination with config (started later in startEntityDestinations).
        dataDestination.initialize(entityDestinationName, destinationConfig);

        // initialize and set adapter ...
        final ManagedRemotingDataAdapter adapter = new ManagedRemotingDataAdapter();
        // The adapter uses the fixed internal id and receives the same config map as the
        // destination, including item-class, source and metadata.
        adapter.setId(INTERNAL_MANAGED_REMOTE_JAVA_ADAPTER);
        adapter.setDestination(dataDestination);
        adapter.initialize(INTERNAL_MANAGED_REMOTE_JAVA_ADAPTER, destinationConfig);

        // call the factory lookup here to generate a custom static component instance if present for the managed entity.
        dataDestination.getFactoryInstance().lookup();

        // Recorded only after every earlier step succeeded, so a failing entity never reaches
        // startEntityDestinations.
        managedEntityDestinations.add(entityDestinationName);
    }

    private void configureChannelsOnDestination(DataDestination dataDestination)
    {
        ManagedRemoteService rdsAnnotation = null;
        String serviceName = null;
        for (ManagedRemotingAdapter managedRemotingAdapter : managedRemotingAdapters) {
            ManagedRemotingDestination destination = (ManagedRemotingDestination) managedRemotingAdapter.getDestination();
            ManagedRemoteService rdsLocalAnnotation = (ManagedRemoteService) destination.getSourceClass().getAnnotation(ManagedRemoteService.class);
            if (rdsLocalAnnotation != null) {
                Class[] managedEntityClasses = rdsLocalAnnotation.managedEntities();
                for (Class managedEntityClass : managedEntityClasses) {
                    if (AnnotationConfigureUtil.getDestinationNameForEntityClass(managedEntityClass).equals(dataDestination.getId())) {
                        serviceName = destination.getId();
                        rdsAnnotation = rdsLocalAnnotation;
                        break;
                    }
                }
            }
        }

        if ((rdsAnnotation != null) && (rdsAnnotation.channels().length > 0)) {
            dataDestination.setChannels(Arrays.asList(rdsAnnotation.channels()));
            log.debug("Setting channels from service '" + serviceName + "' annotation for data destination " +
                    dataDestination.getId() + ": " + dataDestination.getChannels());
        } else if ((managedRemotingService.getDefaultChannels() != null) && (managedRemotingService.getDefaultChannels().size() > 0)) {
            dataDestination.setChannels(managedRemotingService.getDefaultChannels());
            log.debug("Setting channels from managed-remoting service default for data destination " +
                    dataDestination.getId() + ": " + dataDestination.getChannels());
        }
    }

    /**
     * Introspects the entity up to, but not including, Object. If introspection fails, it only
     * logs and returns, leaving the metadata without identity entries.
     */
    @SuppressWarnings("unchecked")
    private void configureIdentityProperties(Class entityClass, final ConfigMap metadata)
    {
        final String entityClassName = entityClass.getName();
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(entityClass, Object.class);
        }
        catch (IntrospectionException ex) {
            // shouldn't happen.
            log.debug("Error while introspecting Managed Entity type " + entityClassName + ": " + ex.toString(), ex);
            return;
        }

        // An entity without identity properties cannot be managed.
        final Map<String, String> identityMap = AnnotationConfigureUtil.getIdentityProperties(entityClass, beanInfo);
        // An empty identity map throws ConfigurationException 14029 with the class name, which
        // aborts createManagedEntityDestinations for all entities.
        if (identityMap.isEmpty()) {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(14029, new Object[] {entityClassName});
            throw ce;
        } else {
            for (Map.Entry<String, String> idEntry : identityMap.entrySet()) {
                final ConfigMap idMap = new ConfigMap();
                idMap.addProperty(PROPERTY, idEntry.getKey());
                idMap.addProperty(TYPE, idEntry.getValue());
                // One "identity" entry is added per identity property, each holding the property
                // name and its type; a two-part key yields two entries.
                metadata.addProperty("identity", idMap);
            }
        }
    }

    /**
     * Collects association metadata in two passes. Bean properties with a getter come first, then
     * public fields whose name was not already handled. visitedNames ensures each name is
     * processed once. For example, a public field customer with a getCustomer() getter is handled
     * through the getter, so only the getter's annotations count.
     */
    @SuppressWarnings("unchecked")
    private void configureAssociationProperties(Class entityClass, final ConfigMap metadata)
    {
        final String entityClassName = entityClass.getName();
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(entityClass, Object.class);
        }
        catch (IntrospectionException ex) {
            // shouldn't happen.
            log.debug("Error while introspecting Managed Entity type " + entityClassName + ": " + ex.toString(), ex);
            return;
        }

        // association property handling
        final List<String> visitedNames = new ArrayList<String>();

        // 1. Bean property (get accessor, specifically)
        for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
            // Write-only properties have no read method and are skipped here, though a public
            // field of the same name is still picked up in the second pass.
            Method readMethod = pd.getReadMethod();
            if (readMethod != null && !visitedNames.contains(pd.getName())) {
                addConfigForBeanProperty(metadata, readMethod, pd.getName(), pd.getPropertyType(),
                        readMethod.getGenericReturnType(), entityClassName);
                visitedNames.add(pd.getName());
            }
        }

        // 2. public field (not found by any introspector above)
        final Field[] fields = entityClass.getFields();
        for (Field field : fields) {
            if (!visitedNames.contains(field.getName())) {
                addConfigForBeanProperty(metadata, field, field.getName(), field.getType(), field.getGenericType(),
                        entityClassName);
                visitedNames.add(field.getName());
            }
        }
    }

    /**
     * Every generated destination gets the same settings apart from item-class: paging from
     * configureNetworkSettings, the service-only assembler as source, and application scope.
     */
    private ConfigMap setupDestinationConfigMap(String entityName)
    {
        final ConfigMap destinationConfig = new ConfigMap();

        final ConfigMap networkSettings = configureNetworkSettings();
        destinationConfig.addProperty("network", networkSettings);

        // add "itemClass" to the config map so that DHA will configure it.  No need to set it on DataDestination here.
        destinationConfig.addProperty("item-class", entityName);

        // The service-only assembler is used as the source for these destinations.
        destinationConfig.addProperty("source", ServiceOnlyAssembler.class.getName());
        destinationConfig.addProperty("scope", "application");
        return destinationConfig;
    }

    private boolean destinationAlreadyExists(String entityDestinationName, Class entityClass)
    {
        final DataDestination existingDataDestination =  DataDestination.getDataDestination(entityDestinationName);
        if (existingDataDestination != null) {
            // Using already-configured destination for this Managed Entity
            if (Log.isDebug()) {
                log.debug("Using existing DataDestination '" + entityDestinationName + "' ");
            }
            return true;
        }

        if (entityClass.isAnnotationPresent(ManagedEntity.class)) {
            ManagedEntity annotation = (ManagedEntity) entityClass.getAnnotation(ManagedEntity.class);
            // An empty destination attribute means no explicit name, so generation proceeds.
            if (annotation.destination().length() > 0) {
                // using an as-yet-unconfigured destination name for a Managed Entity to hold items of that
                // type.
                if (Log.isDebug()) {
                    log.debug("Managed Entity destination " + entityDestinationName + " is not currently configured but " +
                            "a destination name is defined.  Will NOT configure a destination.");
                }
                return true;
            }
        }

        return false;
    }

    public void addManagedEntitiesForService(Class serviceClass, ManagedRemotingAdapter adapter)
    {
        managedRemotingAdapters.add(adapter);

        final ManagedRemoteService rdsAnnotation = (ManagedRemoteService) serviceClass.getAnnotation(ManagedRemoteService.class);
        final Class[] managedEntities = rdsAnnotation.managedEntities();
        for (Class entityClass : managedEntities) {
            // The first class registered under a given name is kept, so a second service listing
            // the same entity adds nothing.
            if (managedEntityClasses.containsKey(entityClass.getName()) == false) {
                managedEntityClasses.put(entityClass.getName(), entityClass);
            }
        }
    }

    /**
     * Enables paging with a page size of 20 for the destination as a whole; per-association page
     * sizes come from createToManyConfig.
     */
    private static ConfigMap configureNetworkSettings()
    {
        // configure paging.
        final ConfigMap networkSettings = new ConfigMap();
        final ConfigMap paging = new ConfigMap();
        paging.addProperty("enabled", TRUE);
        paging.addProperty("page-size", Integer.toString(20));
        networkSettings.addProperty("paging", paging);

        return networkSettings;
    }

    private void addConfigForBeanProperty(ConfigMap metadata, AnnotatedElement element, String name,
            Class<?> type, Type genericType, String entityName)
    {
        Class annotationType = null;
        // Null unless the declared type, array component or single type argument is a registered
        // entity.
        String targetManagedEntityName = getManagedEntityClassName(type, genericType);

        // -1 means the association is not paged, because createToManyConfig writes page settings
        // only for values above zero.
        int pageSize = -1;
        String fillAssociationMethod = null;

        // Check for @FillAssociation method to populate associations.
        for (ManagedRemotingAdapter adapter : managedRemotingAdapters) {
            final String fillAssociationMethodForAdapter =
                    adapter.lookupFillAssociationMethodByPropertyName(entityName, name);
            if (fillAssociationMethodForAdapter != null) {

                 // A second adapter supplying a fill method for the same entity and property
                 // throws ConfigurationException 14048.
                 if (fillAssociationMethod != null) {
                     final ConfigurationException ce = new ConfigurationException();
                     ce.setMessage(14048, new Object[] {entityName, name});
                     throw ce;
                 }

                // Setup custom source adapter for this association property.
                fillAssociationMethod = fillAssociationMethodForAdapter;
                final ManagedRemotingMethodInfo info = adapter.getMethodInfo(fillAssociationMethod);

                pageSize = info.pageSize;
            }
        }

        final String LAZY_DEBUG_MESSAGE = "No @FillAssociation method found for @Lazy property '{0}' on " +
                "entity {1}. If this entity's persistence is managed by Data Services, the Assembler's getPagedCollection " +
                "method will be called.";

        if (element.isAnnotationPresent(OneToMany.class)) {
            final OneToMany anno = element.getAnnotation(OneToMany.class);
            // JPA leaves targetEntity as void.class when unset, which the validate methods treat
            // as no explicit target.
            annotationType = anno.targetEntity();

            // May replace a null target with the annotation's targetEntity name, for example on a
            // raw List property.
            targetManagedEntityName = validateToManyReturn(type, genericType, annotationType, targetManagedEntityName,
                    name);

            if (managedEntityClasses.get(targetManagedEntityName) != null) {

                final boolean isLazy =  anno.fetch().equals(FetchType.LAZY);
                // A lazy association without a fill method is only logged, not rejected.
                if (isLazy && (fillAssociationMethod == null)) {
                    log.debug(LAZY_DEBUG_MESSAGE,
                            new Object[] {name, entityName});
                }

                final ConfigMap oneToMany = createToManyConfig(name, pageSize, isLazy);
                oneToMany.addProperty("destination", AnnotationConfigureUtil.getDestinationNameForEntityClass(
                                        targetManagedEntityName));

                metadata.addProperty("one-to-many", oneToMany);
            } else {
                // LAZY is the JPA default fetch for @OneToMany and @ManyToMany, so an unregistered
                // target with default fetch throws, while an eager one is skipped silently.
                if (anno.fetch().equals(FetchType.LAZY)) {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(14037, new Object[] {entityName + "." + name});
                    throw ce;
                }
            }
        } else if (element.isAnnotationPresent(ManyToMany.class)) {
            final ManyToMany anno = element.getAnnotation(ManyToMany.class);
            annotationType = anno.targetEntity();

            targetManagedEntityName = validateToManyReturn(type, genericType, annotationType, targetManagedEntityName,
                    name);

            if (managedEntityClasses.get(targetManagedEntityName) != null) {

                final boolean isLazy =  anno.fetch().equals(FetchType.LAZY);
                if (isLazy && (fillAssociationMethod == null)) {
                    log.debug(LAZY_DEBUG_MESSAGE,
                            new Object[] {name, entityName});
                }

                final ConfigMap manyToMany = createToManyConfig(name, pageSize, isLazy);
                manyToMany.addProperty(
                        "destination", AnnotationConfigureUtil.getDestinationNameForEntityClass(targetManagedEntityName));

                metadata.addProperty("many-to-many", manyToMany);
            } else {
                // Same rule as the @OneToMany branch: only a LAZY fetch to an unregistered target
                // is an error.
                if (anno.fetch().equals(FetchType.LAZY)) {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(14037, new Object[] {entityName + "." + name});
                    throw ce;
                }
            }
        } else if (element.isAnnotationPresent(OneToOne.class)) {
            final OneToOne anno = element.getAnnotation(OneToOne.class);
            annotationType = anno.targetEntity();

            targetManagedEntityName =
                    validateToOneReturn(type, annotationType, targetManagedEntityName, name);

            final ConfigMap oneToOne = new ConfigMap();
            oneToOne.addProperty(PROPERTY, name);

            // For to-one associations, laziness comes from either a LAZY fetch or the @Lazy
            // annotation; the to-many JPA branches above consult only fetch.
            boolean isLazy = false;
            if (anno.fetch().equals(FetchType.LAZY)) {
                isLazy = true;
            }
            if ((isLazy == false) && element.isAnnotationPresent(Lazy.class)) {
                isLazy = true;
            }

            if (managedEntityClasses.get(targetManagedEntityName) != null) {

                if ( isLazy && (fillAssociationMethod == null)) {
                    log.debug(LAZY_DEBUG_MESSAGE,
                            new Object[] {name, entityName});
                }

                oneToOne.addProperty("destination",
                        AnnotationConfigureUtil.getDestinationNameForEntityClass(targetManagedEntityName));

                // The laziness flag is written as load-on-demand, while "lazy" is always written
                // as false.
                oneToOne.addProperty("load-on-demand", isLazy ? TRUE : FALSE);
                oneToOne.addProperty("lazy", FALSE);

                metadata.addProperty("one-to-one", oneToOne);
            } else {
                if (isLazy) {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(14037, new Object[] {entityName + "." + name});
                    throw ce;
                }
            }
        } else if (element.isAnnotationPresent(ManyToOne.class)) {
            final ManyToOne anno = element.getAnnotation(ManyToOne.class);
            annotationType = anno.targetEntity();

            targetManagedEntityName =
                    validateToOneReturn(type, annotationType, targetManagedEntityName, name);

            final ConfigMap manyToOne = new ConfigMap();
            manyToOne.addProperty(PROPERTY, name);

            boolean isLazy = false;
            if (anno.fetch().equals(FetchType.LAZY)) {
                isLazy = true;
            }
            if ((isLazy == false) && element.isAnnotationPresent(Lazy.class)) {
                isLazy = true;
            }

            if (managedEntityClasses.get(targetManagedEntityName) != null) {

                if (isLazy && (fillAssociationMethod == null)) {
                    log.debug(LAZY_DEBUG_MESSAGE,
                            new Object[] {name, entityName});
                }

                manyToOne.addProperty("destination",
                        AnnotationConfigureUtil.getDestinationNameForEntityClass(targetManagedEntityName));

                manyToOne.addProperty("load-on-demand", isLazy ? TRUE : FALSE);
                manyToOne.addProperty("lazy", FALSE);
                metadata.addProperty("many-to-one", manyToOne);
            } else {
                if (isLazy) {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(14037, new Object[]{entityName + "." + name});
                    throw ce;
                }
            }
        } else if ((type.isArray()) || ((genericType instanceof ParameterizedType) && (targetManagedEntityName != null))) {
            // Without a JPA annotation, only @Lazy marks the association as loaded on demand.
            final boolean isLazy = element.isAnnotationPresent(Lazy.class);

            if (managedEntityClasses.get(targetManagedEntityName) != null) {

                if (isLazy && (fillAssociationMethod == null)) {
                    log.debug(LAZY_DEBUG_MESSAGE,
                            new Object[] {name, entityName});
                }

                final ConfigMap oneToMany = createToManyConfig(name, pageSize, isLazy);
                oneToMany.addProperty("destination",
                        AnnotationConfigureUtil.getDestinationNameForEntityClass(targetManagedEntityName));

                metadata.addProperty("one-to-many", oneToMany);
            } else {
                if (isLazy) {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(14037, new Object[] {entityName + "." + name});
                    throw ce;
                }
            }
        } else if (targetManagedEntityName != null) {
            final boolean isLazy = element.isAnnotationPresent(Lazy.class);

            if (managedEntityClasses.get(targetManagedEntityName) != null) {
                if (isLazy && (fillAssociationMethod == null)) {
                    log.debug(LAZY_DEBUG_MESSAGE,
                            new Object[] {name, entityName});
                }

                final ConfigMap oneToOne = new ConfigMap();
                oneToOne.addProperty(PROPERTY, name);
                oneToOne.addProperty("destination",
                        AnnotationConfigureUtil.getDestinationNameForEntityClass(targetManagedEntityName));

                oneToOne.addProperty("load-on-demand", isLazy ? TRUE : FALSE);
                oneToOne.addProperty("lazy", FALSE);

                // Don't declare this association if an identical configuration is already in the metadata.
                if (!metadata.containsValue(oneToOne)) {
                    metadata.addProperty("one-to-one", oneToOne);
                }
            } else {
                if (isLazy) {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(14037, new Object[] {entityName + "." + name});
                    throw ce;
                }
            }
        }
    }


    /**
     * The annotation's targetEntity must not itself be an array or collection. An array's
     * component type, or a collection's single type argument, must equal it. A non-collection
     * property must have a registered target whose name equals it. The result is targetEntityName,
     * or the annotation's class name when the property gave none and is not an array or
     * parameterized collection. Example: List<Item> with targetEntity Other throws 14038.
     */
    @SuppressWarnings("unchecked")
    private String validateToManyReturn(Class<?> type,
                                        Type genericType, Class annotationType, String targetEntityName, String name) {
        String targetTypeName = targetEntityName;
            // If explicit non-array/non-collection entity type is present on the annotation, will only accept
        // property types that agree.
        if ((annotationType != null) && (!annotationType.equals(void.class))) {
            if ((annotationType.isArray()) || (Collection.class.isAssignableFrom(annotationType))) {

                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14038, new Object[] {annotationType.getName(), "ToMany", targetEntityName + "." + name});
                throw ce;
            }
        }

        // Skipped entirely when targetEntity is unset, so the property's own type then decides the
        // target.
        if ((annotationType != null) && (!annotationType.equals(void.class))) {
            if (type.isArray()) {
                if (!annotationType.equals(type.getComponentType())) {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(14038, new Object[] {annotationType.getName(), "ToMany", targetEntityName + "." + name});
                    throw ce;
                }
            } else if (Collection.class.isAssignableFrom(type) && (genericType instanceof ParameterizedType)) {
    			final ParameterizedType pt =  (ParameterizedType)genericType;
                final Type[] typeArguments = pt.getActualTypeArguments();
                // Collections with more than one type argument skip the element check.
                if (typeArguments.length == 1) {
                    if (!annotationType.equals(typeArguments[0])) {
                        ConfigurationException ce = new ConfigurationException();
                        ce.setMessage(14038, new Object[] {annotationType.getName(), "ToMany", targetEntityName + "." + name});
                        throw ce;
                    }
                }
            } else {
                // Reached for raw collections and single-valued types, whose target name comes
                // from the property type when that type is a registered entity.
                if (targetEntityName != null) {
            		if (targetEntityName.compareTo(annotationType.getName()) != 0) {
                        ConfigurationException ce = new ConfigurationException();
                        ce.setMessage(14039, new Object[] {annotationType.getName(), targetEntityName + "." + name});
                        throw ce;
            		}
                }

                // Otherwise this property has no Collection type, but the annotationType will do nicely.
                if (targetTypeName == null) {
                    targetTypeName = annotationType.getName();
                }
            }
        }

        return targetTypeName;
    }

    /**
     * Throws 14038 when the declared property type is an array or collection. When targetEntity is
     * set, it must not be a collection, and a registered target must have exactly its name. A null
     * target is replaced by the annotation's class name, so a property typed as an interface can
     * still name a registered entity.
     */
    private String validateToOneReturn(Class<?> type, Class annotationType,  String targetEntityName, String name) {
        String targetTypeName = targetEntityName;

        if (type.isArray() || Collection.class.isAssignableFrom(type)) {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(14038, new Object[] {type.getName(), "ToOne", targetEntityName + "." + name});
            throw ce;
        }

        // If explicit non-array/non-collection entity type is present on the annotation, will only accept
        // property types that agree.
        if ((annotationType != null) && (!annotationType.equals(void.class))) {
            if ((annotationType.isArray()) || (Collection.class.isAssignableFrom(annotationType))) {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14038, new Object[] {annotationType.getName(), "ToOne", targetEntityName + "." + name});
                throw ce;
            }

        		// A registered target must match the annotation's target exactly.
        		if (targetEntityName != null) {
            		if (targetEntityName.compareTo(annotationType.getName()) != 0) {
                        ConfigurationException ce = new ConfigurationException();
                        ce.setMessage(14039, new Object[] {annotationType.getName(), targetEntityName + "." + name});
                        throw ce;
            		}
            }

            // Otherwise this property has no Collection type, but the annotationType will do nicely.
            if (targetTypeName == null) {
                targetTypeName = annotationType.getName();
            }
        }

        return targetTypeName;
    }

    /**
     * Builds a to-many entry holding the property name and load-on-demand flag. For example,
     * pageSize 50 adds page-size "50", lazy false and paged-collection true, while -1 adds only
     * lazy false.
     */
    private ConfigMap createToManyConfig(String name, int pageSize, boolean isLazy) {
        final ConfigMap toMany = new ConfigMap();
        toMany.addProperty(PROPERTY, name);

        toMany.addProperty("load-on-demand", isLazy ? TRUE : FALSE);

        if (pageSize > 0) {
            toMany.addProperty("page-size", Integer.toString(pageSize));
            toMany.addProperty("lazy", FALSE);
            toMany.addProperty("paged-collection", TRUE);
        } else {
            toMany.addProperty("lazy", FALSE);
        }
        return toMany;
    }

    /**
     * Returns the element type for arrays, the single type argument for parameterized collections,
     * or the type itself, provided that name is a registered entity. For example, Order[] or
     * Set<Order> gives the Order class name, and a String property gives null.
     */
    @SuppressWarnings("unchecked")
    private String getManagedEntityClassName(Class<?> type, Type genericType)
    {
        // if we could be a "to many" return type (based on the property),
        // then prepare to validate element type.
        String targetTypeName = type.getName();
        if (type.isArray()) {
        	  targetTypeName = type.getComponentType().getName();
        } else if (Collection.class.isAssignableFrom(type) && (genericType instanceof ParameterizedType)) {
            final ParameterizedType pt = (ParameterizedType) genericType;
            final Type[] typeArguments = pt.getActualTypeArguments();
            if (typeArguments.length == 1) {
                targetTypeName = ((Class) typeArguments[0]).getName();
            }
        }

        return (managedEntityClasses.containsKey(targetTypeName)) ? targetTypeName : null;
    }

    /**
     * For each registered entity that has a destination, walks its association settings and stops
     * at the first one for which some adapter supplies a fill method; a page-size mismatch
     * surfaces as an exception from the static overload.
     */
    @SuppressWarnings("unchecked")
    protected void validateAssociationSettingMatchesFillAssociationProperties(ManagedRemotingService managedRemotingService) {
        for (Class entityClass : managedEntityClasses.values()) {
            final String entityDestinationName = AnnotationConfigureUtil.getDestinationNameForEntityClass(entityClass);

            final DataDestination dataDestination = DataDestination.getDataDestination(entityDestinationName);
            if (dataDestination != null) {
                final List<AssociationSetting> associationSettings = dataDestination.getAssociations();
                for (AssociationSetting associationSetting : associationSettings) {
                    if (validateAssociationSettingMatchesFillAssociationProperties(managedRemotingService, 
                    		dataDestination, associationSetting)) {
                    		break;
                    }
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked") 
    public static boolean validateAssociationSettingMatchesFillAssociationProperties(ManagedRemotingService managedRemotingService, 
    		DataDestination dataDestination, AssociationSetting associationSetting) {
    		boolean foundMatchingAssociationSetting = false;
        if (dataDestination.getItemClass() == null)
            return false;

        final String itemClass = dataDestination.getItemClass().getName();
        final String propertyName = associationSetting.getProperty();
        final Map<String, Destination> destinationMap = managedRemotingService.getDestinations();
        
        for (Destination destination : destinationMap.values()) {
        		// Every destination of the service is assumed to have a ManagedRemotingAdapter;
        		// the first one with a fill method for this property decides the result.
        		final ManagedRemotingAdapter adapter = (ManagedRemotingAdapter) destination.getAdapter();
            final String methodName = adapter.lookupFillAssociationMethodByPropertyName(itemClass, propertyName);
            if (methodName == null)
            		continue;
            final ManagedRemotingMethodInfo methodInfo = adapter.getMethodInfo(methodName);
            // Mismatch means one side is paged and the other is not. Example: a method page size
            // of 25 with a setting of 0 throws 14049. A page size of exactly 1 fails both tests,
            // so it never causes an error on either side.
            if (((methodInfo.pageSize > 1) && (associationSetting.getPageSize() < 1)) ||
                ((methodInfo.pageSize < 1) && (associationSetting.getPageSize() > 1))) {
                 final ConfigurationException ce = new ConfigurationException();
                 ce.setMessage(14049, new Object[] {methodName, methodInfo.pageSize});
                 throw ce;
            }
            foundMatchingAssociationSetting = true;
            break;
        }
        return foundMatchingAssociationSetting;
    }
}
