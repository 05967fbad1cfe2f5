/*
 * Exposes the public methods of a source class as get, fill, findItem, create, update and delete
 * operations on managed entity classes, then checks those methods before the destination starts.
 * Two configuration maps are merged. One is the XML properties passed to initialize. The other is
 * a map built from the source class's annotations, which wins over XML except for the scope,
 * factory and network keys that XML supplies. configure reads the source class, the
 * use-transactions flag, the managed-entity to destination map and a cluster reference from the
 * merged map. start then checks the adapter's registered method names against that map and against
 * the identity properties of the target data destinations, throwing ConfigurationException at the
 * first mismatch, and describeDestination turns the same state back into a ConfigMap snapshot.
 */
package flex.data;

import flex.data.adapters.ManagedRemotingAdapter;
import flex.data.annotations.Create;
import flex.data.annotations.Delete;
import flex.data.annotations.Fill;
import flex.data.annotations.FillAssociation;
import flex.data.annotations.FindItem;
import flex.data.annotations.Get;
import flex.data.annotations.Update;
import flex.data.config.AnnotationConfigureUtil;
import flex.data.config.DataNetworkSettings;
import flex.data.config.ManagedRemotingMethodInfo;
import flex.management.runtime.data.ManagedRemotingDestinationControl;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.services.Service;
import flex.messaging.services.remoting.adapters.RemotingMethod;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.MethodMatcher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Destination subclass which allows for RDS (Remote Data Service) onto an
 * underlying source class. This is done using annotations or configuration.
 * 
 */
public class ManagedRemotingDestination extends MessageDestination
{
    private static final long serialVersionUID = 7903479262453928848L;
    /** The log category to log errors under */
    public static final String LOG_CATEGORY = "Service.ManagedRemoting.Config";
    /** The source, which is the class to be exposed when using annotations */
    public static final String SOURCE_CLASS = "source";
    /** The use-transactions xml attribute */
    public static final String USE_TRANSACTIONS = "use-transactions";
    /** metadata section */
    public static final String METADATA = "metadata";
    /** class of normal, managed-entity and slot-class elements */
    public static final String CLASS = "class";
    /** type of slot-class element */
    public static final String TYPE = "type";
    /** managed-entity section */
    public static final String MANAGED_ENTITY = "managed-entity";
    /** property-name of slot class */
    public static final String PROPERTY_NAME = "property-name";
    /** destination of managed-entity section */
    public static final String DESTINATION = "destination";
    /** get method section */
    public static final String GET_METHODS = "get";
    /** update method section */
    public static final String UPDATE_METHODS = "update";
    /** create method section */
    public static final String CREATE_METHODS = "create";
    /** delete method section */
    public static final String DELETE_METHODS = "deleteMethod";
    /** fill method section */
    public static final String FILL_METHODS = "fill";
    /** findItem method section */
    public static final String FINDITEM_METHODS = "findItem";
    /** Server ID not found. */
    private static final int NO_MESSAGE_BROKER = 10163;
    /** The Data Service is not already registered. */
    private static final int NO_DATA_SERVICE = 10164;
    /** No Message Broker to Return */
    private static final int NO_MESSAGE_BROKER_TO_RETURN = 10168;
    /** The source class to be exposed */
    private Class sourceClass;
    /** The source class name to be exposed */
    private String sourceClassName;
    /** Use transactions on the server */
    private boolean useTransactions;
    /**
     * The controller for this destination. This is only non-null if manageable
     * is true.
     */
    private transient ManagedRemotingDestinationControl controller;
    /** Map from managed-entity to destination */
    private Map<String, String> managedEntityToDestination = 
        new HashMap<String, String>();
    /** Config from annotations */
    private ConfigMap annotationConfiguration;
    /** Config from XML */
    private ConfigMap xmlConfiguration;

    // Internal state
    private transient MethodMatcher methodMatcher;

    /**
     * Logger for LOG_CATEGORY, fetched once in the constructor and used for debug traces and the
     * missing-source warning; setSourceClass logs its load failure under a different category.
     */
    private transient Logger log;

    /**
     * Constructor.
     */
    public ManagedRemotingDestination()
    {
        this(false);
    }

    /**
     * Constructor.
     * 
     * @param enableManagement
     *            <code>true</code> if the components is manageable.
     */
    public ManagedRemotingDestination(boolean enableManagement)
    {
        super(enableManagement);
        // Installs the data-specific network settings, because describeDestination casts the value
        // of getNetworkSettings() to DataNetworkSettings.
        networkSettings = new DataNetworkSettings();
        // Transactions default to on; configure changes this only when use-transactions is present
        // in the effective configuration.
        useTransactions = true;
        log = Log.getLogger(LOG_CATEGORY);
    }

    /**
     * Utility method to get to a Managed Remoting for a specific Message
     * Broker.
     *
     * @param serverId The unique id of the Message Broker.
     * @param destinationName The name of the destination.
     * @return The Managed Remoting destination instance.
     */    
    public static ManagedRemotingDestination getManagedRemotingDestination(String serverId, String destinationName)
    {
        // A broker that is not registered under serverId is reported as a DataServiceException
        // carrying the id, rather than returned as null.
        MessageBroker broker = MessageBroker.getMessageBroker(serverId);
        if (broker == null)
        {
            DataServiceException dse =  new DataServiceException();
            dse.setMessage(NO_MESSAGE_BROKER, new Object[] { serverId });
            throw dse;
        }

        // The service is looked up with its class name as the type key; the cast requires the
        // registered service to be a ManagedRemotingService.
        ManagedRemotingService ds = (ManagedRemotingService) broker.getServiceByType(ManagedRemotingService.class.getName());
        if (ds == null)
        {
            DataServiceException dse =  new DataServiceException();
            dse.setMessage(NO_DATA_SERVICE, new Object[] { serverId });
            throw dse;
        }

        // Unlike the broker and service, the destination name is not checked; whatever
        // getDestination returns is cast and handed back.
        ManagedRemotingDestination destination = (ManagedRemotingDestination) ds.getDestination(destinationName);

        return destination;
    }

    /**
     * Utility method to get to a Managed Remoting for the current Message
     * Broker.
     * 
     * @param destinationName
     *            The name of the destination.
     * 
     * @return The Managed Remoting destination instance.
     */
    public static ManagedRemotingDestination getManagedRemotingDestination(String destinationName)
    {
        // Passing null asks MessageBroker for its default broker; the service lookup that follows
        // matches the two-argument form, with "(current)" standing in for the server id in the
        // error.
        MessageBroker broker = MessageBroker.getMessageBroker(null);
        if (broker == null)
        {
            DataServiceException dse =  new DataServiceException();
            dse.setMessage(NO_MESSAGE_BROKER_TO_RETURN);
            throw dse;
        }

        ManagedRemotingService ds = (ManagedRemotingService) broker.getServiceByType(ManagedRemotingService.class.getName());
        if (ds == null)
        {
            DataServiceException dse =  new DataServiceException();
            dse.setMessage(NO_DATA_SERVICE, new Object[] { "(current)" });
            throw dse;
        }

        ManagedRemotingDestination destination =  (ManagedRemotingDestination) ds.getDestination(destinationName);

        return destination;
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(String id, ConfigMap xmlProperties)
    {
        // getBaseConfiguration stores xmlProperties and may swap in the annotation-derived map, so
        // the base class is initialized with whichever map is effective; configure runs afterwards
        // because it rereads that stored state.
        super.initialize(id, getBaseConfiguration(xmlProperties));
        configure();
    }

    /**
     * Configure
     */
    public void configure()
    {
        // Passing null reuses the stored XML map instead of replacing it; an absent or empty
        // effective map leaves every setting as it is.
        ConfigMap properties = getBaseConfiguration(null);
        if (properties == null || properties.size() == 0)
        {
            return;
        }

        // Source must be configured before properties that use annotations.
        configureSourceClass(properties);

        // Covers a source class that configureSourceClass loaded after the lookup above. A map
        // built here skips the scope, factory and network overrides that getBaseConfiguration
        // applies, and it replaces properties for the use-transactions read.
        if ((sourceClass != null) && (annotationConfiguration == null))
        {
            annotationConfiguration = AnnotationConfigureUtil.getConfigurationFromAnnotations(sourceClass);
            if (annotationConfiguration != null)
            {
                properties = annotationConfiguration;
            }
        }

        // Keeps the current flag, true from the constructor unless set, when the key is missing.
        useTransactions = properties.getPropertyAsBoolean(USE_TRANSACTIONS,
            useTransactions);
        // Metadata and network come from a fresh getBaseConfiguration call, so they also see an
        // annotation map built just above.
        configureMetadata(getBaseConfiguration(null));
        configureNetwork(getBaseConfiguration(null));
    }

    /** {@inheritDoc} */
    @Override
    public void start()
    {
        // Checks run only after the base start. Any failing check throws out of start.
        super.start();
        validateMethods();

        // describeDestination is built only when debug logging is on, since it walks the adapter's
        // method maps.
        if (Log.isDebug())
        {
            log.debug("Configuration for ManagedRemoting destination: "
                + describeDestination());
        }
    }

    /**
     * Resolves the effective configuration. A non-null argument replaces the stored XML map, the
     * source class is loaded from the XML source property only while none is known, and the
     * annotation map is built only while none is stored. For example, once a source class whose
     * annotations yield a map is loaded, every later call returns that map, and the XML map is
     * returned only while no annotation map exists.
     */
    private ConfigMap getBaseConfiguration(ConfigMap xmlProperties)
    {
        if (xmlProperties != null)
        {
            xmlConfiguration = xmlProperties;
        }

        // Runs only until a source class is known, so this method does not reload it when the XML
        // source property changes.
        if ((xmlConfiguration != null) && (sourceClass == null))
        {
            String sourceClassName = xmlConfiguration.getPropertyAsString(SOURCE_CLASS, null);
            if (sourceClassName != null)
            {
                // Loading goes through the service, so getService() must be a
                // ManagedRemotingService, which setService enforces.
                sourceClass = ((ManagedRemotingService) getService())
                    .createAndValidateServiceClass(sourceClassName);
            }
        }

        if ((sourceClass != null) && (annotationConfiguration == null))
        {
            annotationConfiguration = AnnotationConfigureUtil
                .getConfigurationFromAnnotations(sourceClass);

            // Replace annotation config values with <properties>
            // values from XML
            replaceAnnotationWithXmlConfig("scope");
            replaceAnnotationWithXmlConfig("factory");
            replaceAnnotationWithXmlConfig("network");
        }

        // Annotation settings take precedence for every key except the three replaced above.
        return annotationConfiguration != null ? annotationConfiguration
            : xmlConfiguration;
    }

    /**
     * Replace the annotation config for the specified item with the XML
     * value, if the XML configuration has one.
     * 
     * @param setting
     *            The name of the setting to replace (scope/factory/network)
     */
    private void replaceAnnotationWithXmlConfig(String setting)
    {
        // Callers invoke this only right after building a non-null annotation map. Settings absent
        // from the XML keep their annotation values.
        if (xmlConfiguration != null)
        {
            Object xmlValue = xmlConfiguration.get(setting);
            if (xmlValue != null)
            {
                // The XML entry for the setting takes the place of the annotation entry rather
                // than being added beside it.
                annotationConfiguration.remove(setting);
                annotationConfiguration.put(setting, xmlValue);

                if (Log.isDebug())
                {
                    log.debug("Using XML configuration for: " + setting + "=" + xmlValue
                        + " on destination " + getId());
                }
            }
        }
    }

    /**
     * Without a source class there is nothing to check against, so start only warns. Otherwise the
     * checks run in this fixed order, and the first failure throws before the later ones run.
     */
    private void validateMethods()
    {
        if (sourceClass == null)
        {
            log.warn("No source class defined for destination " + getId());
            return;
        }

        validateFillMethods();
        validateGetMethods();
        validateFindItemMethods();
        validateCUDMethods();
        validateOverloadedMethods();
    }

    private void validateFillMethods()
    {
        // The cast requires the destination's adapter to be a ManagedRemotingAdapter; the keys of
        // its fill map are method names.
        ManagedRemotingAdapter rdsAdapter = (ManagedRemotingAdapter) adapter;
        Method[] methodArray = sourceClass.getMethods();
        for (String methodName : rdsAdapter.getFillMethods().keySet())
        {
            // findConfiguredMethod throws for a name with no public method on the source class, so
            // the return-type check never receives null.
            Method method = findConfiguredMethod(methodArray, methodName);
            validateFillReturnType(method);
        }
    }

    private void validateFillReturnType(Method method)
    {
        // A parameterized return type must have a managed entity as its type argument, while a raw
        // return type only has to be a Collection. For example, List<Customer> passes only if
        // Customer is a key of the managed-entity map, a raw ArrayList passes, and Customer[]
        // throws.
        Type returnType = method.getGenericReturnType();
        String collectionType = getReturnCollectionItemType(returnType);
        if (collectionType != null)
        {
            if (!isManagedClassName(collectionType))
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14007,
                        new Object[] {method.getName(), sourceClassName,
                        getId(), collectionType });
                throw ce;
            }
        }
        else
        {
            Class rt = (Class) returnType;
            if (!Collection.class.isAssignableFrom(rt))
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14006,
                    new Object[] { method.getName(), sourceClassName, getId() });
                throw ce;
            }
        }
    }

    private void validateGetMethods()
    {
        ManagedRemotingAdapter rdsAdapter = (ManagedRemotingAdapter) adapter;
        Method[] methodArray = sourceClass.getMethods();
        // The keys of the adapter's get map are method names; each is checked for its return type
        // and then its parameters.
        for (String methodName : rdsAdapter.getGetMethods().keySet())
        {
            // Verify that the return types is part of the metadata section
            Method method = findConfiguredMethod(methodArray, methodName);
            // Each get method must return exactly a managed entity class, compared by fully
            // qualified name.
            validateInstanceReturnType(method);

            // Validate that the parameters match what type of object is
            // being brought back from the get method
            validateGetParameters(findMethod(methodArray, methodName));
        }
        // Runs after every get method has passed its own checks, since it compares return types
        // across all of them.
        validateOnlyOneGetPerManagedEntity(rdsAdapter.getGetMethods());
    }


    private void validateOnlyOneGetPerManagedEntity(Map<String, RemotingMethod> getMethods)
    {
        // Collects return-type names so that a second get method returning a class already seen
        // throws. For example, getA and getB both returning Customer fail on whichever of the two
        // the map iterates second.
        Set<String> returnSet = new HashSet<String>();

        for (String name : getMethods.keySet())
        {
            // Looks the method up again by name; with overloads, findMethod takes the first public
            // method of that name that getMethods lists.
            Method m = findMethod(sourceClass.getMethods(), name);
            String returnType = m.getReturnType().getName();

            if (returnSet.contains(returnType))
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14012, new Object[] { m.getName(), sourceClassName, getId(), returnType });
                throw ce;
            }
            else
            {
                returnSet.add(returnType);
            }
        }
    }

    private void validateGetParameters(Method method)
    {
        Class<?>[] parameterTypes = method.getParameterTypes();
        String typeName = method.getReturnType().getName();
        // The return class is mapped to its destination name. The check applies only when the
        // broker has that destination registered as a DataDestination; otherwise the method passes
        // unchecked.
        String destinationName = managedEntityToDestination.get(typeName);
        Destination destination = getService().getMessageBroker().getRegisteredDestination(destinationName);

        if (destination != null && destination instanceof DataDestination)
        {
            DataDestination dd = (DataDestination) destination;
            List<String> idProperties = dd.getMetadataSettings().getIdentityPropertyNames();
            // The parameter count must match the number of identity properties. For example,
            // get(int id) passes against a destination with one identity property and throws
            // against one with two.
            if (idProperties.size() > 1 &&
                    parameterTypes.length == 1 &&
                    !parameterTypes[0].isInstance(Map.class) ||
                    parameterTypes.length != idProperties.size())
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14009,
                        new Object[] {method.getName(), sourceClassName, getId(), parameterTypes.length, idProperties.size()});
                throw ce;
            }
        }
    }

    private void validateInstanceReturnType(Method method)
    {
        Class<?> returnType = method.getReturnType();
        // Names are compared exactly with the managed-entity keys, so a subclass or interface of a
        // managed entity does not count.
        if (!isManagedClassName(returnType.getName()))
        {
            // Throw error, return type of this method does not match
            // a Managed Entity
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(14008,
                    new Object[] { method.getName(), sourceClassName, getId(), returnType });
            throw ce;
        }
    }

    private void validateFindItemMethods()
    {
        ManagedRemotingAdapter rdsAdapter = (ManagedRemotingAdapter) adapter;
        Method[] methodArray = sourceClass.getMethods();
        // findItem methods follow the same single-entity return rule as get methods, without the
        // parameter and uniqueness checks.
        for (String methodName : rdsAdapter.getFindItemMethods().keySet())
        {
            // Verify that the return types is part of the metadata section
            Method method = findConfiguredMethod(methodArray, methodName);
            validateInstanceReturnType(method);
        }
    }

    private void validateCUDMethods()
    {
        // Create methods need a managed entity among their arguments, and delete methods need
        // either an entity argument or matching identity arguments; update methods are not checked
        // here. Names are resolved with findMethod, so a name with no matching method is skipped
        // instead of reported.
        ManagedRemotingAdapter rdsAdapter = (ManagedRemotingAdapter) adapter;
        Method[] methodArray = sourceClass.getMethods();
        for (String methodName : rdsAdapter.getCreateMethods().keySet())
        {
            Method method = findMethod(methodArray, methodName);
            validateInstanceArgument(method);
        }
        for (String methodName : rdsAdapter.getDeleteMethods().keySet())
        {
            Method method = findMethod(methodArray, methodName);
            validateDeleteArguments(method);
        }
    }

    /**
     * Reduces a parameter type to a class name the managed-entity map can match: the element type
     * of a Collection with one type argument, the component type of an array, or the class itself.
     * For example, List<Order> and Order[] both give Order's class name, while a raw List gives
     * null.
     */
    private String getCollectionOrObjectType(Class<?> objectClass, Type genericType)
    {
        String className = null;
        if (Collection.class.isAssignableFrom(objectClass))
        {
            if (genericType instanceof ParameterizedType)
            {
                ParameterizedType type = (ParameterizedType) genericType;
                Type[] typeArguments = type.getActualTypeArguments();
                if (typeArguments.length == 1)
                {
                    className = ((Class) typeArguments[0]).getName();
                }
            }
        }
        else
        {
            if (objectClass.isArray())
            {
                className = objectClass.getComponentType().getName();
            }
            else
            {
                className = objectClass.getName();
            }
        }
        return className;
    }

    private void validateInstanceArgument(Method method)
    {
        if (method == null) return;

        // Scans parameters in order and stops at the first whose type or element type is a managed
        // entity. A create method with no such parameter throws, and so does one with no
        // parameters at all.
        boolean managedTypeInArguments = false;

        Class<?>[] parameterTypes = method.getParameterTypes();
        Type[] genericTypes = method.getGenericParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++)
        {
            Class<?> type = parameterTypes[i];
            Type genericType = genericTypes[i];
            String className = getCollectionOrObjectType(type, genericType);
            if (isManagedClassName(className))
            {
                managedTypeInArguments = true;
                break;
            }
        }

        if (!managedTypeInArguments)
        {
            // Throw error, Create methods need to receive
            // at least one valid managed entity
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(14011,
                    new Object[] { method.getName(), sourceClassName, getId()});
            throw ce;
        }
    }

    private void validateDeleteArguments(Method method)
    {
        if (method == null) return;

        // The managedEntity attribute of @Delete narrows which entity must appear among the
        // arguments; void.class lets any managed entity match.
        Delete deleteAnnotation = method.getAnnotation(Delete.class);
        boolean managedTypeInArguments = findManagedEntityInArgument(method, deleteAnnotation.managedEntity());

        // With no entity argument, the method is treated as deleting by identity values, so it
        // must name its entity class and match that entity's identity property count.
        if (!managedTypeInArguments)
        {
            verifyEntityNameAndIdsForDelete(method);
        }
    }

    private boolean findManagedEntityInArgument(Method method, Class managedEntityClass)
    {
        // Returns true at the first parameter whose type or element type is a managed entity and,
        // unless managedEntityClass is void.class, is exactly that class. For example, with
        // managedEntity set to Order, a List<Customer> parameter is skipped and an Order[]
        // parameter matches.
        Class<?>[] parameterTypes = method.getParameterTypes();
        Type[] genericTypes = method.getGenericParameterTypes();
        boolean managedTypeInArguments = false;

        for (int i = 0; i < parameterTypes.length; i++)
        {
            Class<?> type = parameterTypes[i];
            Type genericType = genericTypes[i];
            String className = getCollectionOrObjectType(type, genericType);
            if (isManagedClassName(className))
            {
                if (managedEntityClass.equals(void.class))
                {
                    managedTypeInArguments = true;
                    break;
                }
                else if (className.equals(managedEntityClass.getName()))
                {
                    managedTypeInArguments = true;
                    break;
                }
            }
        }

        return managedTypeInArguments;
    }

    private void verifyEntityNameAndIdsForDelete(Method method)
    {
        // The entity class must be checked first, because verifyIdProperties looks up its
        // destination by that class name.
        Delete deleteAnnotation = method.getAnnotation(Delete.class);

        throwErrorIfManagedEntityClassNotSet(method, deleteAnnotation.managedEntity());

        verifyIdProperties(method);
    }

    private void throwErrorIfManagedEntityClassNotSet(Method method, Class managedEntityClass)
    {
        // The code treats void.class as the unset value of managedEntity.
        if (managedEntityClass.equals(void.class))
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(14021,
                    new Object[] {method.getName(), sourceClassName, getId()});
            throw ce;
        }
    }

    private void verifyIdProperties(Method method)
    {
        Delete deleteAnnotation = method.getAnnotation(Delete.class);
        Class managedEntityClass = deleteAnnotation.managedEntity();
        // Resolved like a get method, from entity class name to destination name to a registered
        // DataDestination; any other destination skips the check.
        String destinationName = managedEntityToDestination.get(managedEntityClass.getName());
        Destination destination = getService().getMessageBroker().getRegisteredDestination(destinationName);

        if (destination != null && destination instanceof DataDestination)
        {
            DataDestination dd = (DataDestination) destination;
            List<String> idProperties = dd.getMetadataSettings().getIdentityPropertyNames();
            Class<?>[] parameterTypes = method.getParameterTypes();
            // Each identity property needs one parameter, and with several identity properties
            // idMapping must also be non-empty. For example, two identity properties and
            // delete(String a, String b) without idMapping throw, while the same method with an
            // idMapping passes.
            if (parameterTypes.length != idProperties.size())
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14022,
                        new Object[] {method.getName(), sourceClassName, getId(), parameterTypes.length, idProperties.size()});
                throw ce;
            }
            else if (idProperties.size() > 1 && deleteAnnotation.idMapping().length == 0)
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14023, new Object[] {method.getName(), sourceClassName, getId()});
                throw ce;
            }
        }
    }

    private void validateOverloadedMethods()
    {
        // Groups every public method of the source class by name, inherited ones included, since
        // getMethods returns them; each group is then checked.
        Method[] methods = sourceClass.getMethods();
        Map<String, List<Method>> overloadMap = new HashMap<String, List<Method>>();

        for (Method method : methods)
        {
            List<Method> l = overloadMap.get(method.getName());
            if (l == null)
            {
                l = new ArrayList<Method>();
                overloadMap.put(method.getName(), l);
            }
            l.add(method);
        }

        for (List<Method> entry : overloadMap.values())
        {
            verifyOverloadedMethodConfig(entry);
        }
    }

    private void verifyOverloadedMethodConfig(List<Method> methodList)
    {
        // A single method of a name has nothing to compare against.
        if (methodList.size() < 2) return;

        // previous is set only once, so every later overload is compared with the first. Overloads
        // pass when none is annotated, or when all carry annotations whose runtime class equals
        // the first one's; a mix of annotated and unannotated methods, or of different
        // annotations, throws and names the method that failed the comparison.
        Annotation previous = null;
        boolean first = true;
        for (Method method : methodList)
        {
            boolean error = false;
            Annotation current = getManagedRemotingAnnotation(method);

            if (first)
            {
                previous = current;
                first = false;
            }
            else if (current == null && previous == null)
                error = false;
            else if (current != null && previous == null)
                error = true;
            else if (current == null)
                error = true;
            else if (!current.getClass().equals(previous.getClass()))
                error = true;

            if (error)
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14042,
                        new Object[] { method.getName(), sourceClassName, getId()});
                throw ce;
            }
        }
    }

    private Annotation getManagedRemotingAnnotation(Method currentMethod)
    {
        // The annotations are read from the method that AnnotationConfigureUtil.getAnnotatedMethod
        // returns rather than from the method itself. The first match wins in the fixed order
        // Create, Delete, Fill, FillAssociation, FindItem, Get, Update, and null means none is
        // present.
        Method method = AnnotationConfigureUtil.getAnnotatedMethod(currentMethod, sourceClass);
        Annotation result = null;

        if (method.isAnnotationPresent(Create.class))
        {
            result = method.getAnnotation(Create.class);
        }
        else if (method.isAnnotationPresent(Delete.class))
        {
            result = method.getAnnotation(Delete.class);
        }
        else if (method.isAnnotationPresent(Fill.class))
        {
            result = method.getAnnotation(Fill.class);
        }
        else if (method.isAnnotationPresent(FillAssociation.class))
        {
            result = method.getAnnotation(FillAssociation.class);
        }
        else if (method.isAnnotationPresent(FindItem.class))
        {
            result = method.getAnnotation(FindItem.class);
        }
        else if (method.isAnnotationPresent(Get.class))
        {
            result = method.getAnnotation(Get.class);
        }
        else if (method.isAnnotationPresent(Update.class))
        {
            result = method.getAnnotation(Update.class);
        }

        return result;
    }

    private Method findMethod(Method[] methods, String name)
    {
        // Takes the first method whose name matches in getMethods order and passes it through
        // AnnotationConfigureUtil.getAnnotatedMethod; later overloads are not considered.
        for (Method m : methods)
        {
            if (m.getName().equals(name))
            {
                return AnnotationConfigureUtil.getAnnotatedMethod(m, sourceClass);
            }
        }

        // A miss is only logged at debug level and returns null; callers that need the method use
        // findConfiguredMethod instead.
        if (Log.isDebug())
        {
            log.debug("Unable to register method '" + name + "' of the target service class");
        }
        return null;
    }

    private Method findConfiguredMethod(Method[] methods, String name)
    {
        // Strict form of findMethod used for fill, get and findItem names, where a configured name
        // missing from the source class is a configuration error.
        Method method = findMethod(methods, name);
        if (method == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage("Method '" + name + "' configured on destination " + getId()
                + " was not found on source class " + sourceClass.getName());
            throw ce;
        }
        return method;
    }

    private String getReturnCollectionItemType(Type returnType)
    {
        // Gives the class name of the single type argument of a parameterized type, and null for
        // raw classes or for types with several arguments, such as Map<K,V>.
        if (returnType instanceof ParameterizedType)
        {
            ParameterizedType type = (ParameterizedType) returnType;
            Type[] typeArguments = type.getActualTypeArguments();
            if (typeArguments.length == 1)
            {
                return ((Class) typeArguments[0]).getName();
            }
        }

        return null;
    }

    private boolean isManagedClassName(String name)
    {
        // Exact string comparison on fully qualified class names against the managed-entity keys.
        for (String className : managedEntityToDestination.keySet())
        {
            if (className.equals(name))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Method for getting the internal {@link flex.messaging.util.MethodMatcher}.
     * 
     * @return The internal {@link flex.messaging.util.MethodMatcher}.
     */
    public MethodMatcher getMethodMatcher()
    {
        return methodMatcher;
    }

    /**
     * Method for setting the internal {@link flex.messaging.util.MethodMatcher}.
     * 
     * @param matcher
     *            The internal MethodMatcher.
     */
    public void setMethodMatcher(MethodMatcher matcher)
    {
        // setService calls this with the service's matcher.
        methodMatcher = matcher;
    }

    /**
     * Method for getting the internal {@link Class}.
     * 
     * @return The {@link Class} that the data service is bound to.
     */
    public Class getSourceClass()
    {
        return sourceClass;
    }

    /**
     * Method to set the internal {@link Class} that the data service is bound
     * to.
     * 
     * @param sourceClassName
     *            The fully qualified {@link Class} name to be bound to the data
     *            service.
     */
    public void setSourceClass(String sourceClassName)
    {
        // Passes no loader, so the two-argument form picks the broker's class loader, or the
        // thread context loader when no broker is set.
        setSourceClass(sourceClassName, null);
    }

    /**
     * Method to set the internal {@link Class} that the data service is bound
     * to.
     * 
     * @param sourceClassName
     *            The fully qualified {@link Class} name to be bound to the data
     *            service.
     * @param classLoader
     *            The {@link ClassLoader} to use.
     */
    public void setSourceClass(String sourceClassName, ClassLoader classLoader)
    {
        try
        {
            // A null loader is taken from the broker in FlexContext, falling back to the thread
            // context class loader when there is no broker.
            if (classLoader == null)
            {
                if (FlexContext.getMessageBroker() == null)
                {
                    classLoader = Thread.currentThread().getContextClassLoader();
                }
                else
                {
                    classLoader = FlexContext.getMessageBroker().getClassLoader();
                }
            }

            // The name is stored before loading, so toString shows it even when loading fails; a
            // null name clears the stored name but keeps any class already loaded.
            this.sourceClassName = sourceClassName;
            if (sourceClassName != null)
            {
                sourceClass = ClassUtil.createClass(sourceClassName,
                        classLoader);
            }
        }
        catch (RuntimeException exc)
        {
            // A RuntimeException from loading is logged, not thrown, and sourceClass keeps its
            // previous value; if that is null, start later only warns and skips the method checks.
            if (Log.isError())
            {
                Log.getLogger("Service.Data.General").error("Unable to find source: "
                    + sourceClassName + " for destination: " + this.getId());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setService(Service service)
    {
        // Only a ManagedRemotingService is accepted, because source class loading and destination
        // lookups cast getService() to it.
        if (!(service instanceof ManagedRemotingService))
        {
            throw new IllegalArgumentException(
                    "encountered unexpected service "
                    + service.getClass().getName());
        }

        ManagedRemotingService remoteDataService = (ManagedRemotingService) service;
        super.setService(remoteDataService);
        // The destination shares the service's method matcher rather than creating its own.
        setMethodMatcher(remoteDataService.getMethodMatcher());
    }

    /**
     * Getter for the use transactions on the server.
     * 
     * @return <code>true</code> if transactions are used on the server.
     */
    public boolean isUseTransactions()
    {
        return useTransactions;
    }

    /**
     * The setter for using transactions on the server.
     * 
     * @param useTransactions
     *            <code>true</code> if transactions should be used on the
     *            server.
     */
    public void setUseTransactions(boolean useTransactions)
    {
        this.useTransactions = useTransactions;
    }

    /**
     * @return The annotation configuration properties.
     */
    public ConfigMap getAnnotationConfiguration()
    {
        return this.annotationConfiguration;
    }

    /**
     * Set the annotation configuration.
     */
    public void setAnnotationConfiguration(ConfigMap properties)
    {
        // A non-null map set before configuration stops getBaseConfiguration and configure from
        // deriving one from annotations, and the XML scope, factory and network overrides are then
        // not applied to it.
        this.annotationConfiguration = properties;
    }

    /**
     * The raw XML configuration map for the destination if it was configured in
     * XML.
     * 
     * @return The raw XML destination properties.
     */
    public ConfigMap getXMLConfiguration()
    {
        return xmlConfiguration;
    }

    /**
     * @return Get the destination for the class
     */
    public String getDestinationForEntityClass(String className)
    {
        // Returns null for a class name that is not a managed entity.
        return managedEntityToDestination.get(className);
    }

    /**
     * @return Managed entity classes
     */
    public Collection<String> getManagedEntityClasses()
    {
        // Read-only view over the live key set, so it reflects entries that configureMetadata adds
        // later.
        return Collections.unmodifiableCollection(managedEntityToDestination.keySet());
    }

    /**
     * Override of the super class describeDestination with ManagedRemoting specific attributes.
     *
     * @param onlyReliable Return only reliable info, ignored.
     * @return ConfigMap destination snapshot.
     */
    @Override
    public ConfigMap describeDestination(boolean onlyReliable)
    {
        // Starts from the base snapshot and adds to its properties section; onlyReliable is not
        // passed on, so the base is always asked for the full description.
        ConfigMap destinationConfig = super.describeDestination(false);
        ConfigMap properties = destinationConfig.getPropertyAsMap("properties", null);
        boolean addProperties = false;
        // A properties section that already exists is modified in place; a new one is added to the
        // snapshot at the end.
        if (properties == null)
        {
            properties = new ConfigMap();
            addProperties = true;
        }
        properties.addProperty("ManagedRemotingDestination", "true");

        ConfigMap metadata = new ConfigMap();
        // Each managed-entity mapping becomes one managed-entity entry under metadata, holding the
        // class and the destination name.
        for (Map.Entry<String, String> entry : managedEntityToDestination.entrySet())
        {
            ConfigMap entity = new ConfigMap();
            entity.addProperty(CLASS, entry.getKey());
            entity.addProperty(DESTINATION, entry.getValue());
            metadata.addProperty(MANAGED_ENTITY, entity);
        }
        properties.addProperty(METADATA, metadata);
        // Update and create entries carry only the method name, while delete, get, fill and
        // findItem entries carry the adapter's extended method info.
        ManagedRemotingAdapter remotingAdapter = (ManagedRemotingAdapter) adapter;
        addMethods(remotingAdapter.getUpdateMethods(), UPDATE_METHODS, properties);
        addMethods(remotingAdapter.getCreateMethods(), CREATE_METHODS, properties);
        addMethodsWithExtendedInfo(remotingAdapter.getDeleteMethods(), DELETE_METHODS, properties);
        addMethodsWithExtendedInfo(remotingAdapter.getGetMethods(), GET_METHODS, properties);
        addMethodsWithExtendedInfo(remotingAdapter.getFillMethods(), FILL_METHODS, properties);
        addMethodsWithExtendedInfo(remotingAdapter.getFindItemMethods(), FINDITEM_METHODS, properties);

        // Paging, reconnect and cluster details go into the existing network map when properties
        // has one, or into a new map that is added afterwards.
        if (getNetworkSettings() != null)
        {
            DataNetworkSettings dns = (DataNetworkSettings) getNetworkSettings();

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
            pagingInfo.addProperty("page-size", size);
            network.addProperty("paging", pagingInfo);

            ConfigMap reconnectInfo = new ConfigMap();
            String fetchOption = dns.getReconnectFetch();
            // The reconnect fetch option is written upper-cased.
            reconnectInfo.addProperty("fetch", fetchOption.toUpperCase());
            network.addProperty("reconnect", reconnectInfo);

            // A cluster entry appears only when a cluster id was configured, for example through
            // configureNetwork.
            if (dns.getClusterId() != null)
            {
                ConfigMap clusterInfo = new ConfigMap();
                clusterInfo.addProperty("ref", dns.getClusterId());
                network.addProperty("cluster", clusterInfo);
            }

            if (addNetwork)
            {
                properties.addProperty("network", network);
            }
        }

        // use-transactions is written as a nested map holding the flag as text.
        ConfigMap useTransactions = new ConfigMap();
        useTransactions.addProperty("", String.valueOf(isUseTransactions()));
        properties.addProperty(USE_TRANSACTIONS, useTransactions);

        // The size check always passes here, since the flag above was added; only a newly created
        // map needs attaching, because an existing one was changed in place.
        if (properties.size() > 0 && addProperties)
        {
            destinationConfig.addProperty("properties", properties);
        }

        return destinationConfig;
    }

    private void addMethods(Map<String, RemotingMethod> methodMap, String type, ConfigMap properties)
    {
        // Writes one entry per method name, in the map's iteration order, with the name as its
        // only property.
        for (String methodName : methodMap.keySet())
        {
            assert methodName != null;

            ConfigMap entry = new ConfigMap();
            entry.addProperty("name", methodName);
            properties.addProperty(type, entry);
        }
    }

    private void addMethodsWithExtendedInfo(Map<String, RemotingMethod> methodMap, String type, ConfigMap properties)
    {
        // Same as addMethods, except that each entry comes from getExtendedInfo.
        for (String methodName : methodMap.keySet())
        {
            ConfigMap fillEntry = getExtendedInfo(methodName);
            properties.addProperty(type, fillEntry);
        }
    }

    private ConfigMap getExtendedInfo(String name)
    {
        // The entry always has the name. Return type, page size (only when positive), idmap and
        // managed-entity are added only when the adapter's info has them; for example, info with
        // pageSize 0 and idProperties {" a", "b "} gives the name plus idmap "a,b".
        assert name != null;

        ConfigMap entry = new ConfigMap();
        entry.addProperty("name", name);
        ManagedRemotingMethodInfo info = ((ManagedRemotingAdapter) adapter).getMethodInfo(name);
        if (info != null)
        {
            if (info.returnType != null)
                entry.addProperty("returnType", info.returnType);
            if (info.pageSize > 0)
                entry.addProperty("pageSize", Integer.toString(info.pageSize));
            if (info.idProperties != null)
                entry.addProperty("idmap", convertToCommaList(info.idProperties));
            if (info.managedEntityClassName != null)
                entry.addProperty("managed-entity", info.managedEntityClassName);
        }

        return entry;
    }

    private String convertToCommaList(String[] strings)
    {
        // Joins the trimmed elements with commas and no spaces, keeping their order.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.length; i++)
        {
            if (i > 0) sb.append(',');
            sb.append(strings[i].trim());
        }

        return sb.toString();
    }

    /**
     * A debugging method that prints basic information about this destination.
     * @return a string describing the destination
     */
    @Override
    public String toString()
    {
        // Uses the stored source name, which can be set even when the class failed to load.
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString()).append('\n');
        sb.append("source=").append(sourceClassName).append('\n');
        sb.append("managed entities=").append(getManagedEntityClasses().toString()).append('\n');
        sb.append("network=").append(networkSettings.toString()).append('\n');
        return sb.toString();
    }

    protected void configureMetadata(ConfigMap properties)
    {
        // Fills the managed-entity map only while it is empty, so a second configure keeps the
        // first mapping.
        if (!managedEntityToDestination.isEmpty()) return;

        ConfigMap metadata = properties.getPropertyAsMap(METADATA, null);
        if (metadata != null)
        {
            List managedEntities = metadata.getPropertyAsList(MANAGED_ENTITY, null);
            if (managedEntities != null)
            {
                // Each list element must be a ConfigMap; it contributes its class and destination
                // strings, and a repeated class keeps the last destination listed.
                for (Object entry : managedEntities)
                {
                    ConfigMap managedEntity = (ConfigMap) entry;
                    String managedEntityName = managedEntity.getPropertyAsString(CLASS, null);
                    String managedEntityDestination = managedEntity.getPropertyAsString(DESTINATION, null);
                    managedEntityToDestination.put(managedEntityName, managedEntityDestination);
                }
            }
        }
        if (Log.isDebug())
        {
            log.debug("ManagedRemotingDestination.configureMetadata : " + this);
        }
    }

    protected void configureSourceClass(ConfigMap properties)
    {
        // properties may be the annotation map, so the source name is also written into the stored
        // XML map to keep the XML copy complete.
        String sourceClassName = properties.getProperty(SOURCE_CLASS);
        if (sourceClassName != null)
        {
            // Reloads the class even when one is already loaded.
            setSourceClass(sourceClassName);
            if (this.xmlConfiguration != null)
            {
                this.xmlConfiguration.addProperty(SOURCE_CLASS, sourceClassName);
            }
        }
    }

    protected void configureNetwork(ConfigMap properties)
    {
        // Only network.cluster.ref is read here; a missing map or key leaves the cluster id
        // unchanged.
        ConfigMap network = properties.getPropertyAsMap("network", null);
        if (network != null)
        {
            ConfigMap cluster = network.getPropertyAsMap("cluster", null);
            if (cluster != null)
            {
                String clusterRef = cluster.getPropertyAsString("ref", null);
                if (clusterRef != null)
                {
                    networkSettings.setClusterId(clusterRef);
                }
            }
        }
    }

    /**
     * Looks up another destination of this destination's service.
     */
    public ManagedRemotingDestination getDestination(String destName)
    {
        // The casts require the service to be a ManagedRemotingService and the named destination
        // to be of this class.
        return (ManagedRemotingDestination) ((ManagedRemotingService) getService()).getDestination(destName);
    }

    /**
     * @return The log category of this destination.
     */
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    protected void setupDestinationControl(Service service)
    {
        // Builds the management control from this destination and the service's control, registers
        // it, and installs it as this destination's control before the throttle manager control is
        // set up from it.
        controller = new ManagedRemotingDestinationControl(this, service
            .getControl());
        controller.register();
        setControl(controller);
        setupThrottleManagerControl(controller);
    }
}
