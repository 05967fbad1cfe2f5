/*
 * Holds one configured association between a property and the destination it points to, along with
 * its relation kind and loading flags. The constructors turn a relation name into one of four int
 * codes and reject a missing property or destination. They also fix lazy, sequenced, readOnly and
 * cacheReferencedItems; the remaining flags keep their field defaults until a setter changes them.
 * Equality and hashing use the property name alone, so a collection treats two settings with the
 * same property as duplicates, whatever their destinations.
 */
package flex.data.config;

import flex.messaging.config.ConfigurationException;

public class AssociationSetting
{
	/**
	 * Codes stored in relation; parseRelationType maps names to them and getRelationString maps
	 * them back.
	 */
	public static final int ONE_TO_MANY = 1;
	public static final int MANY_TO_MANY = 2;
	public static final int ONE_TO_ONE = 3;
	public static final int MANY_TO_ONE = 4;

	private String destination;
	private String property;
	private int relation;
	private boolean lazy;
	private boolean sequenced;
	private boolean readOnly;
	private boolean cacheReferencedItems;
	
	private boolean loadOnDemand = false;
	private boolean hierarchicalEvents = false;
	private int pageSize = 0;
	private boolean pagedUpdates = false;
	private boolean pagedCollection = false;
	private boolean ordered = true;
	/**
	 * Starts at -1 and changes only through setProxyIndex.
	 */
	private int proxyIndex = -1;

	/**
	 * Message number set on the exception the main constructor throws when property or destination
	 * is null.
	 */
	private static final int PROPERTY_OR_DESTINATION_MISSING = 10518;

	public AssociationSetting(String relationString, String property, String destination)
	{
		// Defaults: not lazy, sequenced, not read-only, and caching referenced items.
		this(relationString, property, destination, false, true, false, true);
	}
	
	public AssociationSetting(String relationString, String property, String destination, boolean lazy, boolean sequenced, boolean readOnly)
	{
		// cacheReferencedItems is the inverse of lazy: lazy=true gives false, lazy=false gives
		// true.
		this(relationString, property, destination, lazy, sequenced, readOnly, (lazy == true) ? false : true);
	}

	public AssociationSetting(String relationString, String property, String destination, boolean lazy, boolean sequenced, boolean readOnly, boolean cacheReferencedItems)
	{
		// The relation is parsed first, so an unknown relation name fails before property and
		// destination are checked.
		this.relation = parseRelationType(relationString);

		if ((property == null) || (destination == null))
		{
			ConfigurationException ex = new ConfigurationException();
			ex.setMessage(PROPERTY_OR_DESTINATION_MISSING, new Object[]{property, destination});
			throw ex;
		}
		this.property = property;
		this.destination = destination;
		this.lazy = lazy;
		this.sequenced = sequenced;
		this.readOnly = readOnly;
		this.cacheReferencedItems = cacheReferencedItems;

	}
	
	/**
	 * Matches the four names without regard to case, e.g. "One-To-Many" gives ONE_TO_MANY; any
	 * other string throws a ConfigurationException that carries no message number.
	 */
	private int parseRelationType(String relationString)
	{
	  if(relationString.equalsIgnoreCase("one-to-many"))
	  {
	    return ONE_TO_MANY;
	  }
	  else if(relationString.equalsIgnoreCase("many-to-many"))
	  {
	    return MANY_TO_MANY;
	  }
	  else if(relationString.equalsIgnoreCase("one-to-one"))
	  {
	    return ONE_TO_ONE;
	  }
	  else if(relationString.equalsIgnoreCase("many-to-one"))
	  {
	    return MANY_TO_ONE;
	  }
	  else
	  //none of the valid values were chosen, throw Configuration Exception
	  {
        ConfigurationException ex = new ConfigurationException();
        throw ex;
	  }
	}

    /**
     * True only for the two relations whose target side is many: one-to-many and many-to-many.
     */
    public boolean isMulti()
    {
    	return relation == ONE_TO_MANY || relation == MANY_TO_MANY;
    }

	public int getRelation()
	{
		return relation;
	}

    /**
     * @return string representation of this relation; i.e. "one-to-many", "many-to-many", "one-to-one", "many-to-one"
     */
	public String getRelationString()
	{
		// Every constructor stores a code from parseRelationType and there is no setter for
		// relation, so one of the four branches always matches and the result is not null.
		String relationString = null;

		if(relation == ONE_TO_MANY)
		{
			relationString = "one-to-many";
		}
		else if(relation == MANY_TO_MANY)
		{
			relationString = "many-to-many";
		}
		else if(relation == ONE_TO_ONE)
		{
			relationString = "one-to-one";
		}
		else if(relation == MANY_TO_ONE)
		{
			relationString = "many-to-one";
		}

		return relationString;
	}

	public String getDestination()
	{
		return destination;
	}

	public String getProperty()
	{
		return property;
	}

	public boolean getLazy()
	{
		return lazy;
	}

	public void setLazy(boolean lazy)
	{
		this.lazy = lazy;
	}

	public boolean getSequenced()
	{
		return sequenced;
	}

	public void setSequenced(boolean sequenced)
	{
		this.sequenced = sequenced;
	}

	public boolean getReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;  
	}

	public boolean getCacheReferencedItems()
	{
		return cacheReferencedItems;
	}

	public void setCacheReferencedItems(boolean cacheReferencedItems)
	{
		this.cacheReferencedItems = cacheReferencedItems;  
	}
	
	public boolean isLoadOnDemand()
    {
        return loadOnDemand;
    }

    public void setLoadOnDemand(boolean loadOnDemand)
    {
        this.loadOnDemand = loadOnDemand;
    }		
	
	public boolean getHierarchicalEvents()
	{
		return hierarchicalEvents;
	}
	
	public void setHierarchicalEvents(boolean hierarchicalEvents)
	{
		this.hierarchicalEvents = hierarchicalEvents;
	}
	
    public int getProxyIndex()
    {
        return proxyIndex;
    }

    public void setProxyIndex(int proxyIndex)
    {
        this.proxyIndex = proxyIndex;
    }

    public boolean isPagedUpdates()
    {
        return pagedUpdates;
    }

    public void setPagedUpdates(boolean hasPagedUpdates)
    {
        this.pagedUpdates = hasPagedUpdates;
    }

    public boolean isPagedCollection()
    {
        return pagedCollection;
    }

    public void setPagedCollection(boolean pagedCollection)
    {
        this.pagedCollection = pagedCollection;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }    
    
    /**
     * Two settings are equal when their property names match; destination, relation and all flags
     * are ignored. MetadataSettings.addAssociationSetting relies on this to reject a second
     * setting for the same property.
     */
    public boolean equals(Object o)
    {
      if (this == o)
        return true;

      // null check
      if (o == null)
        return false;

      //check class type
      if (this.getClass() != o.getClass())
        return false;

      boolean b = false;
      try
      {
        AssociationSetting other = (AssociationSetting) o;
        // check all relevant fields for equality
        if (other.getProperty().equals(this.property))
          b= true;
      }
      catch (ClassCastException cce)
      {
      }
      return b;
    }    
    /**
     * Hashcode for this class
     */
    public int hashCode()
    {
        // Start with a non-zero constant.
        int hash = 7;
        // The constructor rejects a null property, so this branch always runs; e.g. property "a"
        // (hash 97) yields 31 * 97 + 7 = 3014.
        if (property != null)
          hash = 31 * property.hashCode() + hash;

        return hash;
    }    

	public boolean isOrdered()
	{
		return ordered;
	}

	public void setOrdered(boolean ordered)
	{
		this.ordered = ordered;
	}

	public String toString()
	{
		// Lists property, destination, relation, page size and four of the boolean flags;
		// sequenced, readOnly, cacheReferencedItems, hierarchicalEvents, ordered and proxyIndex
		// are left out.
		StringBuilder sb = new StringBuilder();
		sb.append("Property=").append(getProperty());
		sb.append(",Destination=").append(getDestination());
		sb.append(",Relationship type=").append(getRelationString());
		sb.append(",PageSize=").append(getPageSize());
		sb.append(",isLazy=").append(getLazy());
		sb.append(",isLoadOnDemand=").append(isLoadOnDemand());
		sb.append(",isPagedCollection=").append(isPagedCollection());
		sb.append(",isPagedUpdates=").append(isPagedUpdates());
		
		return sb.toString();
	}	
}
