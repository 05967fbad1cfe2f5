package flex.data.adapters;

import flex.messaging.FlexContext;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.util.ClassUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Implementation class used to create the various custom assembler methods.
 * The method factory is a member of the <code>JavaAdapter</code>.
 */
public class JavaAdapterMethodFactory implements JavaAdapterConstants
{
	private JavaAdapter adapter;
	
	/**
	 * Constructs a new instance associated with the specified adapter
	 */
	public JavaAdapterMethodFactory(JavaAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	/**
	 * This is the class used to create the Assembler method definitions.
	 */
	private Class assemblerClass;

	/**
	 * Returns the class that was specified in the configuration file for
	 * this adapter
	 */
	public Class getAssemblerClass() { return assemblerClass; }

	/**
	 * Sets the class to use for construction of the adapter's methods.
	 */
	public void setAssemblerClass(Class assemblerClass)
	{
		this.assemblerClass = assemblerClass;
	}

	/**
	 * @exclude
	 * Method used to instantiate the class specified
	 * in the &lt;fill-class&gt; or &lt;fill-method&gt; child element
	 * of &lt;fill-method&gt;.
	 * If the specified fill class could not be found, null is returned.
	 *
	 * @param fillClassName The name specified in the &lt;fill-class&gt; or &lt;fill-method&gt; element.
	 */
	public Class instantiateFillClass(String fillClassName, ClassLoader classLoader)
	{
		Class fillClass = null;

		try
		{
			// When no loader is passed, the same loader is used as for parameter type lookup.
			if (classLoader == null)
				classLoader = getClassLoader();

			if (fillClassName != null)
				fillClass = ClassUtil.createClass(fillClassName, classLoader);
			
			// The class is registered against this factory. If another factory registers the same
			// class later, it replaces this entry.
			if (fillClass != null)
				fillClassToDestination.put(fillClass, this);
		}
		catch (java.lang.RuntimeException exc)
		{
			if (Log.isError())
				Log.getLogger("Service.Data.General").error("Unable to find fill-class: " + fillClassName);

		}

		return fillClass;
	}

	/**
	 * This map is static, so it is shared by every factory instance.
	 */
	static Map fillClassToDestination = new HashMap();

	/**
	 * Creates DataServiceMethod definitions for the
	 * count-method entries in the configuration.
	 */
	public List generateCountMethods(ConfigMap server)
	{
		List countMethods = null;

		// This returns null when no count-method entry exists, and an empty list when the property
		// is present but has no entries.
		List countSettings = server.getPropertyAsList("count-method", null);
		if (countSettings != null)
		{
			countMethods = new ArrayList();
			for (int i = 0; i < countSettings.size(); i++)
			{
				ConfigMap countProperties = (ConfigMap)countSettings.get(i);
				BaseDataAdapter.DataServiceMethod countMethod =
					generateQueryMethod(countProperties);

				// Count method signatures must not conflict
				// with already generated ones.
				Iterator iter = countMethods.iterator();
				while (iter.hasNext())
				{
					BaseDataAdapter.DataServiceMethod qm = (BaseDataAdapter.DataServiceMethod)iter.next();
					if (qm.getArgTypes().equals(countMethod.getArgTypes()))
					{
						AdapterException aex = new AdapterException();
						aex.setMessage(10514, new Object[] {"count", adapter.getDestination().getId()});
						throw aex;
					}
				}
				countMethods.add(countMethod);
			}
		}
		return countMethods;
	}

	public BaseDataAdapter.DataServiceMethod generateCountMethod(String name, String typeNames)
	{
		return generateQueryMethod(name, typeNames);
	}

	/**
	 * Creates <code>FillMethod</code> definitions for the new
	 * DestinationDefinition based on the destination properties.
	 */
	List generateFillMethods(ConfigMap server)
	{
		List fillMethods = null;

		List fillSettings = server.getPropertyAsList("fill-method", null);
		if (fillSettings != null)
		{
			fillMethods = new ArrayList();
			for (int i = 0; i < fillSettings.size(); i++)
			{
				ConfigMap fillProperties = (ConfigMap)fillSettings.get(i);
				BaseDataAdapter.FillMethod fillMethod = generateFillMethod(fillProperties, false);

				// Fill method signatures must not conflict
				// with already generated ones.
				Iterator iter = fillMethods.iterator();
				while (iter.hasNext())
				{
					BaseDataAdapter.FillMethod fm = (BaseDataAdapter.FillMethod)iter.next();
					if (fm.getArgTypes().equals(fillMethod.getArgTypes()))
					{
						AdapterException aex = new AdapterException();
						aex.setMessage(10514, new Object[] {"fill", adapter.getDestination().getId()});
						throw aex;
					}
				}

				fillMethods.add(fillMethod);
			}
		}
		return fillMethods;
	}

	/**
	 * Creates <code>FillMethod</code> definitions for paged fill methods, if any exist,
	 * which fit the paged fill convention.
	 */
	List generatePagedFillMethods(ConfigMap server)
	{
		List pagedFillMethods = null;

		List fillSettings = server.getPropertyAsList("fill-method", null);
		if (fillSettings != null)
		{
			pagedFillMethods = new ArrayList();
			for (int i = 0; i < fillSettings.size(); i++)
			{
				ConfigMap fillProperties = (ConfigMap)fillSettings.get(i);

				// we create a new params parameter that appends two Integer parameters to the existing ones
				String params = fillProperties.getPropertyAsString("params", null);
				StringBuffer newParams;
				if (params == null)
				{
					newParams = new StringBuffer();
				}
				else
				{
					newParams = new StringBuffer(params);
					newParams.append(", ");
				}
				newParams.append(Integer.class.getName());
				newParams.append(", ");
				newParams.append(Integer.class.getName());
				params = newParams.toString();
				newParams = null;

				// overwrite existing params parameter
				fillProperties.remove("params");
				fillProperties.addProperty("params", params);

				// allowNonExist is true here, so a fill entry with no paged overload in the
				// assembler only logs a warning and is still added to the list.
				pagedFillMethods.add(generateFillMethod(fillProperties, true));
			}
		}

		return pagedFillMethods;
	}

	/**
	 * Creates <code>GetMethod</code> objects for the new DestinationDefinition
	 * based on the destination properties.
	 */
	public BaseDataAdapter.GetMethod generateGetMethod(ConfigMap server)
	{
		BaseDataAdapter.GetMethod getMethod = null;
		ConfigMap getProperties = server.getPropertyAsMap("get-method", null);

		if (getProperties != null)
		{
			// Any params configured for get-method are replaced, because the get method must
			// always take exactly one java.util.Map. The configuration map itself is changed.
			getProperties.put("params", "java.util.Map");

			getMethod = adapter.new GetMethod();
			generateAssemblerMethod(getMethod, getProperties, false);
		}
		return getMethod;
	}

	public BaseDataAdapter.GetMethod generateGetMethod(String name)
	{
		BaseDataAdapter.GetMethod getMethod = adapter.new GetMethod();

		generateAssemblerMethod(getMethod, name, "java.util.Map");
		return getMethod;
	}

	/**
	 * Creates <code>DataServiceMethod</code> objects for the new DestinationDefinition
	 * based on the destination properties.
	 */
	private BaseDataAdapter.DataServiceMethod generateQueryMethod(ConfigMap methodProperties)
	{
		BaseDataAdapter.DataServiceMethod fm = adapter.new DataServiceMethod();
		return generateAssemblerMethod(fm, methodProperties, false);
	}

	private BaseDataAdapter.DataServiceMethod generateQueryMethod(String name, String typeNames)
	{
		BaseDataAdapter.DataServiceMethod qm = adapter.new DataServiceMethod();
		return generateAssemblerMethod(qm, name, typeNames);
	}

	/**
	 * Creates <code>FillMethod</code> objects for the new DestinationDefinition
	 * based on the destination properties.
	 */
	private BaseDataAdapter.FillMethod generateFillMethod(ConfigMap methodProperties, boolean allowNonExist)
	{
		BaseDataAdapter.FillMethod fm = adapter.new FillMethod();

		Class classOfFill = assemblerClass;

		String sourceClassName = methodProperties.getPropertyAsString("source", "");

		// A non-empty "source" binds the fill method to that class instead of the assembler class.
		// The fill-contains lookup below also uses that class.
		if (sourceClassName.length() > 0)
		{
			classOfFill = instantiateFillClass(sourceClassName, null);
		}

		generateAssemblerMethod(fm, methodProperties, allowNonExist, classOfFill);

		fm.setAutoRefresh(methodProperties.getPropertyAsBoolean("auto-refresh", true));
		fm.setOrdered(methodProperties.getPropertyAsBoolean("ordered", true));

		ConfigMap fillContainsMap = methodProperties.getPropertyAsMap("fill-contains-method", null);
		if (fillContainsMap != null)
		{
			String fillContainsName = fillContainsMap.getPropertyAsString("name", null);
			if (fillContainsName == null) // throw out of here...
			{
				AdapterException aex = new AdapterException();
				aex.setMessage(10534, new Object[] {fm.getName(), classOfFill.getName()});
				throw aex;
			}

			try
			{
				fm.setFillContains(classOfFill.getMethod(fillContainsName, FILL_CONTAINS_ARGS));
			}
			catch (NoSuchMethodException exc) // throw an exception stating that and quit
			{
				AdapterException aex = new AdapterException();
				aex.setMessage(10533, new Object[] {fillContainsName, classOfFill.getName()});
				throw aex;
			}
		}
		else if (methodProperties.getPropertyAsString("fill-contains-method", null) != null)
		{
			// throw new exception stating that there must be a name specified if using a fill-contains-method element
			AdapterException aex = new AdapterException();
			aex.setMessage(10537, new Object[] {fm.getName(), classOfFill.getName()});
			throw aex;
		}

		// A fill-contains method is only accepted on fills with auto-refresh enabled, the default.
		if ((fm.getFillContains() != null) && !fm.isAutoRefresh())
		{
			AdapterException exception = new AdapterException();

			Object[] args = { fm.getName(), classOfFill.getName() };
			exception.setMessage(10543, args);

			throw exception;
		}

		return fm;
	}

	public BaseDataAdapter.FillMethod generateFillMethod(
		String name,
		String typeNames,
		boolean autoRefresh,
		boolean ordered,
		String fillContainsName)
	{
		BaseDataAdapter.FillMethod fm = adapter.new FillMethod();

		generateAssemblerMethod(fm, name, typeNames);
		fm.setAutoRefresh(autoRefresh);
		fm.setOrdered(ordered);
		if (fillContainsName != null)
		{
			try
			{
				fm.setFillContains(assemblerClass.getMethod(fillContainsName, FILL_CONTAINS_ARGS));
			}
			catch (NoSuchMethodException exc) // throw an exception stating that and quit
			{
				AdapterException aex = new AdapterException();
				aex.setMessage(10533, new Object[] {fillContainsName, assemblerClass.getName()});
				throw aex;
			}
		}
		if ((fm.getFillContains() != null) && !fm.isAutoRefresh())
		{
			AdapterException exception = new AdapterException();

			Object[] args = { fm.getName(), assemblerClass.getName() };
			exception.setMessage(10543, args);

			throw exception;
		}
		return fm;
	}

	/**
	 * Populate the method definition object with information extracted
	 * from the destination properties.
	 */
	private BaseDataAdapter.DataServiceMethod generateAssemblerMethod(
		BaseDataAdapter.DataServiceMethod fm,
		ConfigMap methodProperties,
		boolean allowNonExist)
	{
		return generateAssemblerMethod(fm, methodProperties, allowNonExist, assemblerClass);
	}

	/**
	 * Populate the method definition object with information extracted
	 * from the destination properties.
	 */
	private BaseDataAdapter.DataServiceMethod generateAssemblerMethod(
		BaseDataAdapter.DataServiceMethod fm,
		ConfigMap methodProperties,
		boolean allowNonExist,
		Class implementingClass)
	{
		fm.setName(methodProperties.getPropertyAsString("name", null));

		String params = methodProperties.getPropertyAsString("params", null);
		if (params != null)
		{
			StringTokenizer st = new StringTokenizer(params, ",");
			while (st.hasMoreTokens())
			{
				String typeName = st.nextToken().trim();
				try
				{
					// Each comma-separated token is resolved on its own and appended, in order, to
					// the method's argument type list.
					fm.getArgTypes().add(getClassForType(typeName));
				}
				catch (MessageException cnf)
				{
					AdapterException aex = new AdapterException();
					aex.setMessage(10515, new Object[] {typeName});
					throw aex;
				}
			}
		}

		try
		{
            int argCount = fm.getArgTypes().size();
			Class[] args = (Class[])fm.getArgTypes().toArray(new Class[argCount]);
			fm.setMethod(implementingClass.getMethod(fm.getName(), args));
		}
		catch (java.lang.NoSuchMethodException nsm)
		{
			// Only paged fill generation passes allowNonExist. In that case the definition is
			// returned without a bound Method.
			if(!allowNonExist)
			{
				AdapterException aex = new AdapterException();
				aex.setMessage(10516, new Object[] {fm.getName(), params, implementingClass.getName()});
				throw aex;
			}
			else
			{
				if (Log.isWarn())
					Log.getLogger("Service.Data.General").warn("Custom paged-fill method " + fm.getName() + " with parameters " + params + " specified in configuration but does not exist in Assembler");
			}
		}

		return fm;
	}

	/**
	 * Populates the method definition object with information extracted
	 * from the destination properties.
	 */
	private BaseDataAdapter.DataServiceMethod generateAssemblerMethod(
		BaseDataAdapter.DataServiceMethod fm,
		String name,
		String typeNames)
	{
		fm.setName(name);

		if (typeNames != null)
		{
			StringTokenizer st = new StringTokenizer(typeNames, ",");
			while (st.hasMoreTokens())
			{
				String typeName = st.nextToken();
				try
				{
					fm.getArgTypes().add(getClassForType(typeName));
				}
				catch (MessageException cnf)
				{
					AdapterException aex = new AdapterException();
					aex.setMessage(10515, new Object[] {typeName});
					throw aex;
				}
			}
		}

		// Definitions built from explicit names always bind to the assembler class and never
		// tolerate a missing method.
		try
		{
			// This is the part that binds the defn of the method
			// to the declared method signatures of the Assembler
			// class.
            int argCount = fm.getArgTypes().size();
            Class[] args = (Class[])fm.getArgTypes().toArray(new Class[argCount]);
			fm.setMethod(assemblerClass.getMethod(fm.getName(), args));
		}
		catch (java.lang.NoSuchMethodException nsm)
		{
			AdapterException aex = new AdapterException();
			aex.setMessage(10516, new Object[] {fm.getName(), typeNames, assemblerClass.getName()});
			throw aex;
		}

		return fm;
	}

	/**
	 * Creates a <code>java.lang.reflect.Method</code> for the <code>sync-method</code>
	 * of the adapter.
	 */
	public Method generateSyncMethod(ConfigMap server)
	{
		return getSingleMethod("sync-method", new Class[] { List.class }, server, 10517, 10538);
	}

	/**
	 * Creates a <code>java.lang.reflect.Method</code> for the <code>sync-method</code>
	 * of the adapter.
	 */
	public Method generateSyncMethod(String name)
	{
		Method result = null;
		Class[] paramTypes = new Class[]
		{
			List.class
		};
		int errNotFound = 10517;

		// Any failure, including a null name, is reported as method not found.
		try
		{
			result = assemblerClass.getMethod(name, paramTypes);
		}
		catch (Exception e)
		{
			AdapterException aex = new AdapterException();
			aex.setMessage(errNotFound, new Object[] {name, assemblerClass.getName()});
			throw aex;
		}
		return result;
	}

	/**
	 * Create a <code>java.lang.reflect.Method</code> based on the
	 * Properties declared in the <code>server</code> data service configuration.
	 */
	private Method getSingleMethod(String elementName, Class[] paramTypes, ConfigMap server, int errNotFound, int errMultipleFound)
	{
		Method result = null;
		ConfigMap info = server.getPropertyAsMap(elementName, null);
		// A single sync-method element gives a map, which is resolved against the assembler class.
		// If the element is absent, null is returned.
		if (info != null)
		{
			try
			{
				String methodName = info.getProperty("name");
				result = assemblerClass.getMethod(methodName, paramTypes);
			}
			catch (Exception e)
			{
				AdapterException aex = new AdapterException();
				aex.setMessage(errNotFound, new Object[] {info.getProperty("name"), assemblerClass.getName()});
				throw aex;
			}
		}
		else
		{
			// If the element cannot be read as a single map but reads as a list, several
			// definitions were given. That is always an error, and its message lists their names.
			List syncPropertiesList = server.getPropertyAsList(elementName, null);
			if (syncPropertiesList != null)
			{
				StringBuffer methodList = null;
				for (int i = 0; i < syncPropertiesList.size(); i++)
				{
					String methodName = ((ConfigMap)syncPropertiesList.get(i)).getProperty("name");

					if (methodList == null)
						methodList = new StringBuffer();
					else
						methodList.append(", ");
					methodList.append(methodName);
				}
				AdapterException aex = new AdapterException();
				// "(empty)" is shown when the list has no entries.
				aex.setMessage(errMultipleFound, new Object[] {methodList == null ? "(empty)" : methodList.toString()});
				throw aex;
			}
		}
		return result;
	}

	/**
	 * Resolves a type name to its class, mapping primitive type names
	 * to their primitive classes.
	 */
	private Class getClassForType(String typeName)
	{
		// Primitive names map to their primitive classes so they match primitive parameters in
		// getMethod. Every other name is loaded as a class.
		Class c = null;
		if (typeName.equals("int"))
			c = Integer.TYPE;
		else if (typeName.equals("float"))
			c = Float.TYPE;
		else if (typeName.equals("double"))
			c = Double.TYPE;
		else if (typeName.equals("byte"))
			c = Byte.TYPE;
		else if (typeName.equals("short"))
			c = Short.TYPE;
		else if (typeName.equals("long"))
			c = Long.TYPE;
		else if (typeName.equals("char"))
			c = Character.TYPE;
		else if (typeName.equals("boolean"))
			c = Boolean.TYPE;
		else
			c = ClassUtil.createClass(typeName, getClassLoader());
		return c;
	}

	private ClassLoader getClassLoader()
	{
		// The message broker's class loader is preferred. The thread context loader is used only
		// when no broker is available.
		return (FlexContext.getMessageBroker() == null) ? Thread.currentThread().getContextClassLoader() : FlexContext.getMessageBroker().getClassLoader();
	}
	
	/**
	 * fill-contains methods must take an Object[] followed by an Object.
	 */
	private static final Class[] FILL_CONTAINS_ARGS = {(new Object[0]).getClass(), Object.class};
}
