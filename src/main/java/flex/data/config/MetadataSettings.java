/*
 * Collects an entity's identity properties, their optional types and undefined-value strings, plus
 * its association settings. Identity names are the keys of one map whose values are the property
 * types, null when no type was given. The typed add path loads a class through a chosen loader. It
 * requires classes other than the four wrappers and String to override equals and hashCode.
 * Association settings sit in a list that refuses a second setting with the same property name.
 * Violations raise ConfigurationException, except a comma in an identity name, which raises
 * DataServiceException.
 */
package flex.data.config;

import flex.data.DataServiceException;
import flex.messaging.FlexContext;
import flex.messaging.config.ConfigurationException;
import flex.messaging.util.ClassUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetadataSettings
{
	/**
	 * Key set is the set of identity property names; a null value means the name was added without
	 * a type. Being a HashMap, its iteration order is unspecified.
	 */
	private Map<String, Class> identityPropertyTypes = new HashMap<String, Class>();
    /**
     * Created on the first setIdentityUndefinedValue call, so it stays null when no undefined
     * value was ever set.
     */
    private Map<String, String> identityUndefinedValues;
    private List<AssociationSetting> associationSettings = new ArrayList<AssociationSetting>();

    private static final int DUPLICATE_ASSOCIATION_PROPERTY = 10539;
    private static final int IDENTITY_CLASS_TYPE_NOT_FOUND = 10548;
    private static final int IDENTITY_CLASS_HAS_NO_EQUALS = 11204;
    private static final int IDENTITY_CLASS_HAS_NO_HASHCODE = 11205;
    private static final int MULTIPLE_IDENTITY_PROPERTY = 10159;

	public MetadataSettings()
	{
		super();
	}

	/**
	 * Returns a fresh list of the names in the map's unspecified order; changing the list does not
	 * affect these settings.
	 */
	public List<String> getIdentityPropertyNames()
	{
		Set<String> nameSet = identityPropertyTypes.keySet();
		List<String> names = new ArrayList<String>(nameSet.size());
		names.addAll(nameSet);
		return names;
	}
	
	public boolean isIdentityProperty(String value)
	{
		return identityPropertyTypes.keySet().contains(value);
	}
	
	public Class getIdentityPropertyType(String propName)
	{
		return identityPropertyTypes.get(propName);
	}
	
	/**
	 * Returns the live map, so a caller's changes alter these settings directly.
	 */
	public Map<String, Class> getIdentityPropertyTypeMap()
	{
		return identityPropertyTypes;
	}
	
	/**
	 * Untyped names contribute null entries, so the returned list can hold nulls.
	 */
	public List<Class> getIdentityPropertyTypes()
	{
		Collection<Class> typeSet = identityPropertyTypes.values();
		List<Class> types = new ArrayList<Class>(typeSet.size());
		types.addAll(typeSet);
		return types;
	}

	/**
	 * Adds an identity property without a type. To give a type, use
	 * @see addIdentityPropertyNameAndType(String, String)
	 */
	public void addIdentityPropertyName(String propName)
	{
        // A comma delimited list of identity properties is not supported.
        if (propName.indexOf(',') != -1)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(MULTIPLE_IDENTITY_PROPERTY, new Object[]{propName});
            throw dse;
        }
        // Re-adding an existing name resets its type to null.
        identityPropertyTypes.put(propName, null);
	}

	/**
	 * Adds an identity property with the given type. The supported types are:
	 * <ul>
	 * <li>the primitives long, int, double and float
	 * <li>a fully qualified class name; apart from the primitive wrappers and String,
	 * the class must override equals and hashCode
	 * </ul>
	 * A fully qualified class name that cannot be loaded or that lacks these overrides
	 * causes a ConfigurationException.
	 */
	public void addIdentityPropertyNameAndType(String propName, String propType)
	{
		// Prefers the message broker's class loader and falls back to the thread's context loader
		// when no broker is available.
		ClassLoader cl = (FlexContext.getMessageBroker() == null) ?
							Thread.currentThread().getContextClassLoader() : FlexContext.getMessageBroker().getClassLoader();
		addIdentityPropertyNameAndType(propName, propType, cl);
	}
	
	public void addIdentityPropertyNameAndType(String propName, String propType, ClassLoader classLoader)
	{  
		// The name is registered before its type is resolved, so if a check below throws, the name
		// remains in the map with a null type.
		addIdentityPropertyName(propName);
		Class c = null;
		// A name without a dot is read as a primitive; any other dotless name (e.g. "short")
		// leaves c null, and the property is stored untyped without error.
		if (propType.indexOf('.') == -1)
		{
			//assume it's a primative
			if (propType.equals("long"))
				c = Long.TYPE;
			else if (propType.equals("int"))
				c = Integer.TYPE;
			else if (propType.equals("double"))
				c = Double.TYPE;
			else if (propType.equals("float"))
				c = Float.TYPE;
		}
		else
		{
			try
			{
				c = ClassUtil.createClass(propType, classLoader);	
			}
			catch (Exception e)
			{
				ConfigurationException ex = new ConfigurationException();
	        	ex.setMessage(IDENTITY_CLASS_TYPE_NOT_FOUND, new Object[]{propType, propName});
	        	// Keeps the load failure as the root cause of the configuration error.
	        	ex.setRootCause(e);
	        	throw ex;
			}
			
			// Primitive wrappers and String need no equals/hashCode check.
			if (c != Long.class && c != Integer.class &&
				c != Double.class && c != Float.class && c != String.class)
			{	
				//make sure the class has an equals & hashcode override
				Method m;
				// getMethod finds public methods including inherited ones, so a declaring class of
				// Object means equals was not overridden; e.g. java.lang.Thread is rejected here.
				try
				{
					Class[] equalsParamTypes = {Object.class};
					m = c.getMethod("equals", equalsParamTypes);
                    if (m == null || 
                       (m.getDeclaringClass() == java.lang.Object.class))
                    {
                        ConfigurationException ex = new ConfigurationException();
                        ex.setMessage(IDENTITY_CLASS_HAS_NO_EQUALS, new Object[]{propType, propName});
                        throw ex;
                    }
				}
				catch (NoSuchMethodException e)
				{
                    ConfigurationException ex = new ConfigurationException();
                    ex.setMessage(IDENTITY_CLASS_HAS_NO_EQUALS, new Object[]{propType, propName});
                    throw ex;
				}
				try
				{
					// A null parameter array is treated as no parameters, so this looks up
					// hashCode() and applies the same Object-declaring-class test.
					m = c.getMethod("hashCode", (Class[])null);
                    if (m == null || 
                       (m.getDeclaringClass() == java.lang.Object.class))
                    {
                   		ConfigurationException ex = new ConfigurationException();
                   		ex.setMessage(IDENTITY_CLASS_HAS_NO_HASHCODE, new Object[]{propType, propName});
                   		throw ex;
                    }
				}
				catch (NoSuchMethodException e)
				{
					ConfigurationException ex = new ConfigurationException();
					ex.setMessage(IDENTITY_CLASS_HAS_NO_HASHCODE, new Object[]{propType, propName});
					throw ex;
				}
			}
		}
		
		// Replaces the null stored by addIdentityPropertyName with the resolved type.
		identityPropertyTypes.put(propName, c);
	}

	// sets the identity type directly, without validation
	public void setIdentityPropertyClass(String propName, Class c)
	{
		// Unlike addIdentityPropertyName, a name containing a comma is accepted here.
		identityPropertyTypes.put(propName, c);
	}

	public void setIdentityUndefinedValue(String propName, String undefinedValue)
	{
		if (identityUndefinedValues == null)
		{
			identityUndefinedValues = new HashMap<String, String>();
		}
		identityUndefinedValues.put(propName, undefinedValue);
	}

	/**
	 * Returns null both when no undefined value was ever set and when propName has none.
	 */
	public String getIdentityUndefinedValue(String propName)
	{
		if (identityUndefinedValues == null)
		{
			return null;
		}
		return identityUndefinedValues.get(propName);
	}

	public List<AssociationSetting> getAssociationSettings()
	{
		// Returns the live list; adding to it directly bypasses the duplicate check.
		return associationSettings;
	}
	
	public void addAssociationSetting(AssociationSetting s)
	{
		// Duplicate detection uses AssociationSetting.equals, which compares property names only,
		// so a second setting for the same property throws even if its destination differs.
		if (!associationSettings.contains(s))
		{
			associationSettings.add(s);
		}
		else
		{
			ConfigurationException ex = new ConfigurationException();
        	ex.setMessage(DUPLICATE_ASSOCIATION_PROPERTY, new Object[]{s.getDestination(), s.getProperty()});
        	throw ex;
		}
	}
	
	/**
	 * Convenience method for debugging.
	 */
	public String toString()
	{
		// Each entry ends with a comma; e.g. a single identity "id" and no associations gives
		// MetadataSettings[identityPropertyName=id,].
		StringBuilder sb = new StringBuilder(80);
		sb.append("MetadataSettings[");
	    for (String identityPropertyName : identityPropertyTypes.keySet())
		{
			sb.append("identityPropertyName=");
			sb.append(identityPropertyName);
			sb.append(',');
		}
		for (AssociationSetting s : associationSettings)
		{
			sb.append("nestedItemName=");
			sb.append(s.getProperty());
			sb.append(" nestedItemDestination=");
			sb.append(s.getDestination());
			sb.append(',');
		}
	    sb.append(']');
		 
	    return sb.toString();
	}
}
