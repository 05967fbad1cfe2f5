package flex.data.config;

import flex.data.ManagedRemotingMethodException;
import flex.data.annotations.Create;
import flex.data.annotations.Delete;
import flex.data.annotations.Fill;
import flex.data.annotations.FillAssociation;
import flex.data.annotations.FindItem;
import flex.data.annotations.Get;
import flex.data.annotations.ManagedEntity;
import flex.data.annotations.ManagedRemoteService;
import flex.data.annotations.RemotingExclude;
import flex.data.annotations.RemotingInclude;
import flex.data.annotations.SecurityConstraint;
import flex.data.annotations.Update;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.util.ClassUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Id;

/**
 * Utility class to deal with the internals of RDS annotations
 *
 */
public class AnnotationConfigureUtil
{
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String FACTORY = "factory";

    /**
     * Gets the ConfigMap for a single RDS annotated service.
     *
     * @param serviceClass the annotated class
     * @return the generated {@link ConfigMap}, could be null if this RDS annotation is not present
     */
    public static ConfigMap getConfigurationFromAnnotations(Class serviceClass)
    {
        // Returns null rather than throwing when the class lacks @ManagedRemoteService, so callers
        // can pass any scanned class and skip the ones that yield null.
        ManagedRemoteService managedRemoteService = (ManagedRemoteService)serviceClass.getAnnotation(ManagedRemoteService.class);

        if (managedRemoteService == null)
            return null;

        ConfigMap config = new ConfigMap();
        // Uses the canonical name, so a nested service class is written with dots rather than the
        // binary '$' form.
        config.put("source", serviceClass.getCanonicalName()); // source attribute
        config.put("scope", managedRemoteService.scope());

        // An empty factory string means the attribute was left unset, so no factory key is written
        // and the default applies.
        if (managedRemoteService.factory().length() > 0)
            config.put(FACTORY, managedRemoteService.factory());

        // Sections are written in the order metadata, server, network. The server step can throw
        // for badly annotated methods, and then no config is returned at all.
        addMetaDataConfiguration(managedRemoteService, config);
        addServerMethodConfiguration(serviceClass, config);
        addClusterConfiguration(managedRemoteService, config);

        return config;
    }

    /**
     * Get a Map that indicates the Identity fields on an entity class.
     * Identity fields are either specified in a name list using id attribute
     * of {@link flex.data.annotations.ManagedEntity} or by using
     * a field level annotation of {@link javax.persistence.Id}.
     *
     * @param entityClass the Managed entity that owns the identity properties
     * @param bi the BeanInfo for the entity
     * @return a map of Property names to Type names (Type classes)
     */
    public static Map<String, String> getIdentityProperties(Class entityClass, BeanInfo bi)
    {
        /**
         * handle ManagedEntity class-level annotation
         */
        List<String> idProperties = Collections.emptyList();

        ManagedEntity meAnnotation = (ManagedEntity)entityClass.getAnnotation(ManagedEntity.class);

        if (meAnnotation != null)
        {
            // An empty id list leaves idProperties empty, so only @Id annotations can mark
            // identity fields.
            if (meAnnotation.id().length > 0)
                idProperties = Arrays.asList(meAnnotation.id());
        }

        if (bi == null)
        {
            try
            {
                // Introspection stops at Object so that getClass is not reported as a bean
                // property.
                bi = Introspector.getBeanInfo(entityClass, Object.class);
            }
            catch (IntrospectionException e)
            {
                // Wraps the introspection failure so that callers only need to handle
                // ConfigurationException, with the original exception kept as the root cause.
                String msg = "Error while introspecting Managed Entity type " + entityClass.getName() + ": " + e.toString();
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(msg);
                ce.setRootCause(e);
                throw ce;
            }
        }

        // Keyed by property name. Fields are added first, so a getter-based property with the same
        // name replaces the field's type entry.
        Map<String, String> identityMap = new HashMap<String, String>();

        /*
         * Handle field-level annotations.
         */
        findIdentityFields(identityMap, entityClass, idProperties);

        /*
         * Handle method-level annotations
         */
        for (PropertyDescriptor pd : bi.getPropertyDescriptors())
        {
            Method read = pd.getReadMethod();

            // A property counts as identity if its getter carries @Id or its name appears in
            // ManagedEntity.id.
            if ((read != null && read.isAnnotationPresent(Id.class)) || (idProperties.contains(pd.getName())))
            {
                identityMap.put(pd.getName(), pd.getPropertyType().getName());
            }
        }

        // An entity with no identity is rejected here, so this method never returns an empty map.
        if (identityMap.size() == 0)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(14045, new Object[]{entityClass.getName()});
            throw ce;
        }

        return identityMap;
    }

    /**
     * Gets the destination name for a managed entity,
     * based on given entity class name.
     *
     * @param entityName the entity name.
     * @return the destination name to use for this entity.
     */
    public static String getDestinationNameForEntityClass(String entityName)
    {
        Class entityClass = ClassUtil.createClass(entityName);

        return getDestinationNameForEntityClass(entityClass);
    }

    /**
     * Gets the destination name for a managed entity,
     * based on given entity class.
     *
     * @param entityClass the entity class.
     * @return the destination name to use for this entity.
     */
    public static String getDestinationNameForEntityClass(Class entityClass)
    {
        String destinationId = entityClass.getName();

        if (entityClass.isAnnotationPresent(ManagedEntity.class))
        {
            ManagedEntity me = (ManagedEntity)entityClass.getAnnotation(ManagedEntity.class);
            String id = me.destination();

            if (id.length() > 0)
            {
                destinationId = id;
            }
        }

        return destinationId;
    }

    /**
     * Recursive search of fields to find identity properties.
     *
     * @param identityMap the Map of identity properties to find types
     * @param entityClass the bean type to introspect
     * @param idProperties names of identity properties
     * @see #getIdentityProperties
     */
    private static void findIdentityFields(Map<String, String> identityMap, Class entityClass, List<String> idProperties)
    {
        if (idProperties.size() > 0)
        {
            // getFields returns public fields, including inherited ones, so listed names are
            // matched against each level's public fields as the search recurses. Repeated hits
            // overwrite the same key.
            for (Field field : entityClass.getFields())
            {
                if (idProperties.contains(field.getName()))
                {
                    identityMap.put(field.getName(), field.getType().getName());
                }
            }
        }

        // Only fields declared on this level are checked for @Id. The recursion below covers
        // superclasses, including non-public fields.
        for (Field field : entityClass.getDeclaredFields())
        {
            if (field.isAnnotationPresent(Id.class))
            {
                identityMap.put(field.getName(), field.getType().getName());
            }
        }

        // The walk stops once the next superclass would be Object.
        if (entityClass.getSuperclass() != Object.class)
        {
            findIdentityFields(identityMap, entityClass.getSuperclass(), idProperties);
        }
    }    

    /**
     * Gets the destination ID for a ManagedRemoteService annotated class.
     * @param serviceClass
     * @return a string destination ID
     */
    public static String getDestinationIdFromClass(Class serviceClass)
    {
        // Expects serviceClass to carry @ManagedRemoteService. The annotation is read without a
        // null check.
        ManagedRemoteService rdsAnnotation = (ManagedRemoteService)serviceClass.getAnnotation(ManagedRemoteService.class);

        if (rdsAnnotation.destinationId().length() > 0)
            return rdsAnnotation.destinationId();

        return serviceClass.getCanonicalName();
    }

    /**
     * Adds the cluster attribute if defined on the RDS annotation, it nests the cluster under
     * the network.
     * @param rdsAnnotation
     * @param config
     */
    private static void addClusterConfiguration(ManagedRemoteService rdsAnnotation, ConfigMap config)
    {
        if (rdsAnnotation.cluster().length() > 0)
        {
            // Produces the nesting network -> cluster -> ref = cluster name. It is written only
            // when a cluster name is given.
            ConfigMap network = new ConfigMap();
            ConfigMap cluster = new ConfigMap();
            cluster.put("ref", rdsAnnotation.cluster());
            network.put("cluster", cluster);
            config.put("network", network);
        }
    }

    /**
     * Creates the metadata section of destination configuration.
     * @param rdsAnnotation
     * @param config
     */
    private static void addMetaDataConfiguration(ManagedRemoteService rdsAnnotation, ConfigMap config)
    {
        // The metadata section is omitted entirely when no managed entities are listed.
        if (rdsAnnotation.managedEntities().length > 0)
        {
            ConfigMap metadata = new ConfigMap();

            for (Class entityClass : rdsAnnotation.managedEntities())
            {
                ConfigMap definitions = new ConfigMap();
                definitions.addProperty("class", entityClass.getName());

                String destinationId = AnnotationConfigureUtil.getDestinationNameForEntityClass(entityClass);

                definitions.addProperty("destination", destinationId);

                // Adds one managed-entity entry under the same key for each listed entity class.
                metadata.addProperty("managed-entity", definitions);
            }

            config.put("metadata", metadata);
        }
    }

    /**
     * Returns an annotated method to work with.  In the normal case this
     * is the method as defined on the subclass.  However, if that subclass
     * method does not have annotations it returns the superclass method
     * of the same name instead.
     * @return the super method
     */
    public static Method getAnnotatedMethod(Method childMethod, Class serviceClass)
    {
        Method method = childMethod;
        Method inheritedMethod = getInheritedMethod(childMethod, serviceClass);
        if (inheritedMethod != null)
        {
            Annotation[] localAnnotations = childMethod.getDeclaredAnnotations();
            // Local annotations win. An unannotated override inherits the superclass method's
            // annotations instead.
            if (localAnnotations == null || localAnnotations.length == 0)
            {
                method = inheritedMethod;
            }

        }
        return method;
    }

    /**
     * Returns the inherited method if one is defined on the service class
     * @param method the child method to find the inherited method for
     * @param serviceClass the RDS configured class
     * @return null, or the detected inherited method.
     */
    private static Method getInheritedMethod(Method method, Class serviceClass)
    {
        if (serviceClass.getSuperclass() != null)
        {
            Method[] inheritedMethods = serviceClass.getSuperclass().getMethods();
            for (Method inheritedMethod : inheritedMethods)
            {
                // Matches by name only, so with overloads the first same-named public method of
                // the superclass is used, whatever its parameters. getMethods also includes
                // methods inherited from further up, including Object's.
                if (method.getName().equals(inheritedMethod.getName()))
                    return inheritedMethod;
            }
        }
        return null;
    }

    /**
     * Generates the "server" configuration section.
     */
    private static void addServerMethodConfiguration(Class serviceClass, ConfigMap config)
    {
        ConfigMap serverConfig = new ConfigMap();

        for (Method currentMethod : serviceClass.getMethods())
        {
          // Object's own methods are never exposed as remoting methods.
          if (currentMethod.getDeclaringClass().equals(Object.class))
            continue;

          Method method = getAnnotatedMethod(currentMethod, serviceClass);

            ConfigMap methodMap = new ConfigMap();
            // The map is filled before the exclude check, so excluded methods also carry their
            // security-constraint.
            methodMap.addProperty("name", method.getName());

            //security-constraint an optional attribute
            if (method.isAnnotationPresent(SecurityConstraint.class))
            {
                SecurityConstraint s = method.getAnnotation(SecurityConstraint.class);

                if (s.value().length() > 0)
                {
                    methodMap.addProperty("security-constraint", s.value());
                }                
            }

            // @RemotingExclude takes precedence, and the duplicate-annotation check is not applied
            // to excluded methods.
            if (method.isAnnotationPresent(RemotingExclude.class))
            {
                serverConfig.addProperty("exclude-method", methodMap);
            }
            else
            {
                // @Create, @Delete, @Fill/@FillAssociation, @FindItem, @Get, @Update and
                // @RemotingInclude are mutually exclusive. For example, @Create with
                // @RemotingInclude throws.
                if (getNumberOfUniqueAnnotations(method) > 1)
                {
                    throw new ManagedRemotingMethodException(serviceClass, method.getName());
                }

                if (method.isAnnotationPresent(Create.class))
                {
                     serverConfig.addProperty("create-method", methodMap);
                }
                else if (method.isAnnotationPresent(Delete.class))
                {
                    configureDeleteMethod(serviceClass, method, methodMap);
                    serverConfig.addProperty("delete-method", methodMap);
                }
                else if ((method.isAnnotationPresent(Fill.class)) || (method.isAnnotationPresent(FillAssociation.class)))
                {
                    // @Fill and @FillAssociation count as one annotation and may appear together.
                    // The same methodMap is then registered under both keys, so properties added
                    // by either configure step appear in both entries.
                    if (method.isAnnotationPresent(Fill.class))
                    {
                        configureFillMethod(serviceClass, method, methodMap);
                        serverConfig.addProperty("fill-method", methodMap);
                    }
                    if (method.isAnnotationPresent(FillAssociation.class))
                    {
                        configureFillAssociationMethod(serviceClass, method, methodMap);
                        serverConfig.addProperty("fill-association-method", methodMap);
                    }
                }
                else if (method.isAnnotationPresent(FindItem.class))
                {
                    // Uses the raw declared return type, with no array or generic unwrapping.
                    Class returnType = method.getReturnType();
                    methodMap.addProperty("type", returnType.getName());
                    serverConfig.addProperty("find-item-method", methodMap);

                }
                else if (method.isAnnotationPresent(Get.class))
                {
                    configureGetMethod(serviceClass, method, methodMap);
                    serverConfig.addProperty("get-method", methodMap);
                }
                else if (method.isAnnotationPresent(Update.class))
                {
                    serverConfig.addProperty("update-method", methodMap);
                }
                else
                {
                    // @RemotingInclude
                    if (method.isAnnotationPresent(RemotingInclude.class))
                    {
                        serverConfig.addProperty("include-method", methodMap);
                    }
                    else
                    {
                        // unannotated methods are included by default
                        serverConfig.addProperty("include-method", methodMap);
                    }
                }
            }
        }
        config.put("server", serverConfig);
    }

    private static int getNumberOfUniqueAnnotations(Method method)
    {
        int result = 0;
        // Fill and FillAssociation share one count so that their combination is allowed by the
        // check above.
        if (method.isAnnotationPresent(Create.class)) result++;
        if (method.isAnnotationPresent(Delete.class)) result++;
        if ((method.isAnnotationPresent(Fill.class)) || (method.isAnnotationPresent(FillAssociation.class))) result++;
        if (method.isAnnotationPresent(FindItem.class)) result++;
        if (method.isAnnotationPresent(Get.class)) result++;
        if (method.isAnnotationPresent(Update.class)) result++;
        if (method.isAnnotationPresent(RemotingInclude.class)) result++;

        return result;
    }

    /**
     * Generates the "get" method configuration section.
     * The return type for a @Get method is the managedEntity type.
     * Also, if no id-mapping is set, the id properties for the return type are checked.
     * @see Get
     */
    private static void configureGetMethod(Class serviceClass, Method method, ConfigMap methodMap)
    {
        Class returnType = method.getReturnType();
        // The type is written even for void. Only non-void methods get an id-mapping.
        methodMap.addProperty("type", returnType.getName());

        if (returnType.equals(void.class))
            return;

        Get getAnnotation = method.getAnnotation(Get.class);

        String[] ids = getAnnotation.idMapping();

        // Without an explicit idMapping, the id is derived from the returned entity. Composite
        // identities are rejected because a single id cannot be chosen automatically.
        if (ids.length == 0)
        {
            Set<String> idProperties = getIdentityProperties(returnType, null).keySet();

            if (idProperties.size() > 1)
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14018,
                              new Object[]{"@Get", method.getName(), serviceClass.getName()});
                throw ce;
            }

            if (idProperties.size() == 0)
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14029,
                              new Object[]{returnType.getName(), serviceClass.getName()});
                throw ce;
            }

            // only one id-mapping
            ids = new String[1];
            // Exactly one element remains after the size checks above.
            ids[0] = idProperties.iterator().next(); // only one in set - first()
        }

        // Joins the ids with commas, e.g. {"a","b"} becomes "a,b".
        methodMap.addProperty("id-mapping", stringUtilJoin(ids, ","));
    }

    /**
     * Configures the "fill-association-method" section.
     * If no managed-entity attribute is defined it attempts to extract the generics type from the return type.
     * @see FillAssociation
     */
    private static void configureFillAssociationMethod(Class serviceClass, Method method, ConfigMap methodMap)
    {
        FillAssociation fillAssociationAnnotation = method.getAnnotation(FillAssociation.class);

        // Managed Entity - Required
        Class managedEntityClass = fillAssociationAnnotation.parentManagedEntity();
        String managedEntityName = managedEntityClass.getName();
        methodMap.addProperty("managed-entity", managedEntityName);
        methodMap.addProperty("property-name", fillAssociationAnnotation.propertyName()); // Required

        // page-size - optional
        if (fillAssociationAnnotation.pageSize() > 0)
        {
            methodMap.addProperty("page-size", Integer.toString(fillAssociationAnnotation.pageSize()));
        }

        // id-mapping - optional
        String[] ids = fillAssociationAnnotation.idMapping();

        // Falls back to the parent entity's identity. getIdentityProperties throws when none is
        // found, and a composite identity is rejected below.
        if ((ids.length == 0) && (managedEntityName != null))
        {
            Set<String> idProperties = getIdentityProperties(managedEntityClass, null).keySet();

            if (idProperties.size() > 1)
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14018,
                              new Object[]{"@FillAssociation", method.getName(), serviceClass.getName()});
                throw ce;
            }

            // only one id-mapping
            ids = new String[1];
            ids[0] = idProperties.iterator().next(); // only one in set - first()
        }

        if (ids.length > 0)
        {
            methodMap.addProperty("id-mapping", stringUtilJoin(ids, ","));
        }

        // type attribute
        String elementReturnType = getElementReturnType(method);
        
        // Provide a backup mechanism in case the generic return type was
        // not successful in providing a return element type
        if (elementReturnType == null)
        {
            // Use the managedEntity entry as a last resort for the elementReturnType
            Class managedClass = fillAssociationAnnotation.managedEntity();
            if (isClassAttributeSet(managedClass))
            {
                elementReturnType = managedClass.getName();
            }

            // If managedEntity is not set, then try using Introspector on the
            // managed entity to obtain the return type for the propertyName attribute
            if (elementReturnType == null)
            {
                // Introspect the entity class to find the read method
                BeanInfo beanInfo = null;
                try
                {
                    beanInfo = Introspector.getBeanInfo(managedEntityClass, Object.class);
                }
                catch (IntrospectionException e)
                {
                    Log.getLogger("Service.ManagedRemoting.Config").debug("Error while introspecting Managed Entity type " 
                        + managedEntityName + ": " + e.toString(), e);
                }

                // Now attempt to get the return type of the read method
                Class returnClass = null;
                if (beanInfo != null)
                {
                    
                    for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors())
                    {                       
                        if (pd.getName().equals(fillAssociationAnnotation.propertyName()))
                        {
                            Method readMethod = pd.getReadMethod();
                            // For an array or a single-argument Collection property, this reports
                            // the element type rather than the container type.
                            returnClass = getCollectionType(pd.getPropertyType(), readMethod.getGenericReturnType());
                            break;
                        }                        
                    }
                }
                
                // If returnClass has not been set, do a last resort attempt to get the return type
                // from the entity's member fields
                if (returnClass == null)
                {
                    Field[] fields = managedEntityClass.getFields();
                    for (Field field : fields)
                    {
                        if (field.getName().compareTo(fillAssociationAnnotation.propertyName()) == 0)
                        {
                            // The field's declared type is used as is, with no array or generic
                            // unwrapping.
                            returnClass = field.getType();
                            break;
                        }
                    }
                }

                // If the return type is now set, then use it to get the returnClass name
                if (returnClass != null)
                {
                    elementReturnType = returnClass.getName();
                }
            }
        }

        String returnType = null;
        if (elementReturnType != null)
        {
            // check if this entity type is available in the service
            ManagedRemoteService rdsAnnotation = (ManagedRemoteService)serviceClass.getAnnotation(ManagedRemoteService.class);
            Class managedEntities[] = rdsAnnotation.managedEntities();

            // The derived element type must be one of the service's managed entities. Otherwise
            // error 14027 names it.
            for (Class entityClass : managedEntities)
            {
                if (entityClass.getName().equals(elementReturnType))
                    returnType = elementReturnType;
            }

            if (returnType == null)
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14027,
                              new Object[]{method.getName(), elementReturnType, fillAssociationAnnotation.propertyName()});
                throw ce;
            }
        }

        // No element type could be found by any of the fallbacks above.
        if (returnType == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(14024,
                    new Object[]{method.getName(),
                                 fillAssociationAnnotation.propertyName(),
                                 managedEntityName});
            throw ce;
        }

        methodMap.addProperty("type", returnType);
    }

    /**
     * Introspects the return class and generic type to identify
     * the contained element type of the collection.
     * 
     * @param returnClass The actual return type of the method.
     * @param genericReturnType The generic return type of the method.
     * @return The element type of the collection.
     */
    private static Class getCollectionType(Class<?> returnClass, Type genericReturnType)
    {
        // Anything that is neither an array nor a parameterized Collection is returned unchanged.
        Class targetType = returnClass;
       
        // Report arrays as their component type...
        if (returnClass.isArray())
        {
            targetType = returnClass.getComponentType();
        }
        // Report collections as their parameterized type...
        else if (Collection.class.isAssignableFrom(returnClass) && genericReturnType instanceof ParameterizedType)
        {
            ParameterizedType pt = (ParameterizedType)genericReturnType;
            Type[] typeArguments = pt.getActualTypeArguments();
            // Only a single type argument is unwrapped. Other cases keep the raw collection class.
            if (typeArguments.length == 1)
            {
                targetType = (Class)typeArguments[0];
            }
        }
        return targetType;
    }
    
    /**
     * Generates the "fill-method" configuration.
     *
     * @see flex.data.annotations.Fill
     */
    private static void configureFillMethod(Class serviceClass, Method method, ConfigMap methodMap)
    {
        // properties attribute
        Fill fillAnnotation = method.getAnnotation(Fill.class);

        String[] properties = fillAnnotation.properties();
        for (String property : properties)
        {
            // Empty strings are skipped. Each non-empty entry is added under the repeated
            // "properties" key.
            if (property.length() > 0)
            {
                methodMap.addProperty("properties", property);
            }
        }

        // auto-refresh attribute
        methodMap.addProperty("auto-refresh", fillAnnotation.autoRefresh() ? "true" : "false");

        // managedEntity - Optional
        Class managedEntityClass = fillAnnotation.managedEntity();
        // An explicit managedEntity overrides the return type. Without one, a return type whose
        // element type cannot be determined is rejected with error 14019.
        if (isClassAttributeSet(managedEntityClass))
        {
            methodMap.addProperty("type", managedEntityClass.getName());
        }
        else
        {
            // derive from return type
            String returnType = getElementReturnType(method);

            if (returnType == null)
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(14019,
                              new Object[]{method.getName(), serviceClass.getName()});
                throw ce;
            }

            methodMap.addProperty("type", returnType);
        }

        // page-size - optional
        if (fillAnnotation.pageSize() > 0)
        {
            methodMap.addProperty("page-size", Integer.toString(fillAnnotation.pageSize()));
        }
    }

    /**
     * Configures the "delete-method" section.
     *
     * @see Delete
     */
    private static void configureDeleteMethod(Class serviceClass, Method method, ConfigMap methodMap)
    {
        Delete deleteAnnotation = method.getAnnotation(Delete.class);

        // managed entity - optional
        Class managedEntityClass = deleteAnnotation.managedEntity();
        String[] ids = deleteAnnotation.idMapping();

        // The id-mapping is derived only when managedEntity is given. Otherwise only explicit ids
        // are written, and with none the key is omitted.
        if (isClassAttributeSet(managedEntityClass))
        {
            methodMap.addProperty("managed-entity", managedEntityClass.getName());

            if (ids.length == 0)
            {
                Set<String> idProperties = getIdentityProperties(managedEntityClass, null).keySet();

                if (idProperties.size() > 1)
                {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(14018,
                                  new Object[]{"@Delete", method.getName(), serviceClass.getName()});
                    throw ce;
                }

                // only one id-mapping
                ids = new String[1];
                ids[0] = idProperties.iterator().next(); // only one in set - first()
            }
        }

        if (ids.length > 0)
        {
            methodMap.addProperty("id-mapping", stringUtilJoin(ids, ","));
        }
    }

    /**
     * Simple implementation of stringutil.join
     * @param array
     * @param separator
     * @return the resulting string
     */
    private static String stringUtilJoin(String[] array, String separator)
    {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < array.length; i++)
        {
            // The separator goes only between elements, so a one-element array has none.
            if (i > 0)
                buf.append(separator);

            // A null element contributes nothing, e.g. {"a",null,"b"} becomes "a,,b".
            if (array[i] != null)
                buf.append(array[i]);
        }

        return buf.toString();
    }

    /**
     * Returns the fully qualified instance for a generic collection type.
     * If not using a generic collection, but instead an array - returns that array.
     * Returns the instanceof scalar, otherwise.
     * @param method the method to inspect
     * @return the generic element type
     */
    private static String getElementReturnType(Method method)
    {
        String result = null;

        // read generic for return type
        Type returnType = method.getGenericReturnType();

        // A return type with exactly one type argument yields that argument, e.g. List<Foo> gives
        // Foo. A Map<K,V> has two arguments and yields null.
        if (returnType instanceof ParameterizedType)
        {
            ParameterizedType t = (ParameterizedType) returnType;
            Type[] typeArguments = t.getActualTypeArguments();

            if (typeArguments.length == 1)
            {
                result = ((Class)typeArguments[0]).getName();
            }
        }
        else if (method.getReturnType().isArray())
        {
            result = method.getReturnType().getComponentType().getName();
        }
        else
        {
            Class<?> c = method.getReturnType();
            // A raw Collection has no recoverable element type and yields null. Any other
            // non-generic class is its own element type.
            if (!java.util.Collection.class.isAssignableFrom(c))
                result = method.getReturnType().getName();
        }

        return result;
    }

    /**
     * Returns whether the Class attribute is set.
     *
     * @param value
     * @return true if set, otherwise false
     */
    public static boolean isClassAttributeSet(Class value)
    {
        // An unset class attribute has the value void.class
        return !void.class.equals(value);
    }
}
