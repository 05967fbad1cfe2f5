/*
 * Provides shared helpers for data service adapters built on ServiceAdapter: it turns client-sent
 * parameters into a List, matches a method's declared parameter types against the types of a call,
 * and converts exceptions thrown by an operation into an AdapterException. The inner
 * DataServiceMethod class and its FillMethod and GetMethod subclasses hold a method name, an
 * argument type list and a reflected Method. DataServiceMethod.equals delegates to the enclosing
 * adapter's argumentsMatch, so these inner objects are always created through an adapter instance.
 * invoke here returns null for every message, and hasManagedRemotingFillAssociationOperation
 * returns false.
 */
package flex.data.adapters;

import flex.data.messages.SyncFillRequest;
import flex.messaging.MessageException;
import flex.messaging.io.amf.ASObject;
import flex.messaging.log.Log;
import flex.messaging.messages.AbstractMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseDataAdapter extends ServiceAdapter {

	protected static final String DESTINATION = "Destination: ";
	
	/**
	 * argumentsMatch compares call entries to this constant with ==, so an entry is a wildcard
	 * only if it is this same reference; any "null" string literal qualifies because literals are
	 * interned.
	 */
	protected static final String NULL_PARAM_TYPE = "null";
    
    public BaseDataAdapter()
    {
        this(false);
    }
    
    public BaseDataAdapter(boolean enableManagement)
    {
        super(enableManagement);
    }
    
    public Object invoke(Message message)
    {
        return null;
    }
    
    public boolean hasManagedRemotingFillAssociationOperation(String operation)
    {
        return false;
    }
    
    /**
     * Always ends by throwing. Only one level of InvocationTargetException is unwrapped, and a
     * MessageException is rethrown as is without being logged.
     */
    protected void handleAdapterException(AbstractMessage incomingMessage, Exception exc,
            int errorCode)
    {
        // Unwrap invocation target exceptions
        Throwable t = exc;
        if (t instanceof InvocationTargetException)
            t = ((InvocationTargetException) exc).getCause();

        // Re-throw the wrapped exception if it is a Message Exception
        if (t instanceof MessageException)
            throw (MessageException) t;

        if (Log.isError())
            Log.getLogger("Service.General").error(
                "Exception executing assembler operation.  " + "incomingMessage: " + incomingMessage + StringUtils.NEWLINE
                        + "    exception: " + ExceptionUtil.toString(t));

        AdapterException aex = new AdapterException();
        String errorMsg = null;
        // For example, an InvocationTargetException wrapping IllegalStateException("bad") gives
        // "class java.lang.IllegalStateException:bad", since concatenating a Class adds the "class
        // " prefix. If neither message is set and there is no cause, errorMsg stays null.
        if (t.getMessage() != null)
        {
            errorMsg = t.getClass() + ":" + t.getMessage();
        }
        else if (exc.getCause() != null)
        {
            if (exc.getCause().getMessage() != null)
            {
                errorMsg = exc.getCause().getClass() + ":" + exc.getCause().getMessage();
            }
            else
            {
                errorMsg = exc.getCause().getClass().getName();
            }
        }
        // The arguments are, in order, the destination (null when there is no incoming message)
        // and the error text, filled into the message text for errorCode.
        aex.setMessage(errorCode, new Object[] { incomingMessage != null ? incomingMessage.getDestination() : null, errorMsg });
        aex.setRootCause(t);
        throw aex;
    }

    /**
     * A SyncFillRequest yields its fillParameters list directly. A List is returned itself, not
     * copied. An Object[] is copied into a new mutable ArrayList, so ["a", 5] gives ["a", 5]. A
     * non-empty ASObject or any other object becomes a one-element list. null or an empty ASObject
     * gives an empty list.
     */
    protected static List getParamsFromClientArray(Object msgParams)
    {
    	if (msgParams instanceof SyncFillRequest)
    	{
    		SyncFillRequest fillRequest = (SyncFillRequest)msgParams;
			return fillRequest.fillParameters;
    	}
    	
        List params = new ArrayList();        
        if (msgParams != null)
        {
            if (msgParams instanceof List)
            {
                params = (List)msgParams;
            }
            else if (msgParams instanceof Object[])
            {
                params = new ArrayList(Arrays.asList((Object[])msgParams));
            }
            else if (msgParams instanceof ASObject)
            {
                if (((ASObject)msgParams).size() > 0)
                {
                    params.add(msgParams);                   
                }
            }
            else
            {
                params.add(msgParams); 
            }
        }
        return params;
    }
    
   /**
    * Equal lists match at once and lists of different sizes never match. Otherwise every position
    * must match, by the NULL_PARAM_TYPE wildcard, by equals, or by a primitive declared type
    * taking its wrapper class. Example: [int.class, String.class] against [Integer.class, "null"]
    * counts 2 of 2 and matches. The widening works one way only: a declared Integer.class does not
    * accept int.class.
    */
   protected boolean argumentsMatch(List methodParams, List callParams)
   {
       boolean match = false;
       // if both lists are equal we have a match
       if (methodParams.equals(callParams))
       {
           match = true;
       }
       else if (methodParams.size() == callParams.size())
       {
           int matches = 0;
           for (int i = 0; i < methodParams.size(); i++)
           {
               Object callParam = callParams.get(i);
               if (callParam == NULL_PARAM_TYPE || // If paramTypes
                                                   // value is null,
                                                   // accept it as
                                                   // a match
                       methodParams.get(i).equals(callParam))
               {
                   matches++;
               }
               else if (callParams.get(i) instanceof Class)
               {
                  // a primitive parameter accepts its wrapper type
                  if ((methodParams.get(i) == int.class) && Integer.class.isAssignableFrom((Class)callParams.get(i)) ||
                      (methodParams.get(i) == double.class) && Double.class.isAssignableFrom((Class)callParams.get(i)) ||
                      (methodParams.get(i) == long.class) && Long.class.isAssignableFrom((Class)callParams.get(i)) ||
                      (methodParams.get(i) == boolean.class) && Boolean.class.isAssignableFrom((Class)callParams.get(i)) ||
                      (methodParams.get(i) == char.class) && Character.class.isAssignableFrom((Class)callParams.get(i)) ||
                      (methodParams.get(i) == float.class) && Float.class.isAssignableFrom((Class)callParams.get(i)) ||
                      (methodParams.get(i) == short.class) && Short.class.isAssignableFrom((Class)callParams.get(i)) ||
                      (methodParams.get(i) == byte.class) && Byte.class.isAssignableFrom((Class)callParams.get(i))
                      )    
                  {
                     ++matches;
                  }
                }   
       
           }
           // A single failed position leaves matches below the size, so the whole call is
           // rejected.
           if (matches == methodParams.size())
           {
               match = true;
           }
       }
       return match;
   }
   
    /** Base class for define a data service method
     *
     */
   public class  DataServiceMethod
    {
   	    
        /**
         * The name and argTypes together decide equality. argTypes starts as an empty mutable
         * list, and setArgTypes replaces the reference instead of copying it.
         */
        protected String name;
        protected List argTypes = new ArrayList();
        protected Method method; 
        public DataServiceMethod()
        {
            super();
        }
    
        public String getName()
        {
            return name;
        }

        public void setName(String value)
        {
            name = value;
        }

        public List getArgTypes()
        {
            return argTypes;
        }

        public void setArgTypes(List value)
        {
            argTypes = value;
        }
        
        public Method getMethod() {
            return method;
        }
        public void setMethod(Method method) {
            this.method = method;
        }
        /**
         * The other object's argTypes are passed as the declared side. So a.equals(b) can differ
         * from b.equals(a) when only one side holds a primitive type and the other its wrapper.
         */
        public boolean equals(Object obj)
        {
            if (obj instanceof DataServiceMethod)
            {            	
            	DataServiceMethod fm = (DataServiceMethod)obj;
                                
                return fm.name.equals(name) && BaseDataAdapter.this.argumentsMatch(fm.argTypes, argTypes);
            }
            return false;        
        }
        
        /**
         * Uses only the name, so objects that are equal share a hash. Overloads that share a name
         * land in the same bucket and are told apart by equals.
         */
        public int hashCode()
        {
            if (name == null)
            {
                return 0;
            }
            else
            {
                return name.hashCode();
            }
        }
        
        public String toString()
        {
            return "Method definition: " + name + "(" + argTypes + ")" + " -> method: " + method;
        }
    }
    

   /** 
    * Definition of a fill method.
    * 
    * @exclude
    */
   public class FillMethod extends DataServiceMethod
   {
      public FillMethod()
      {
         super();
      }
      /**
       * Fill methods refresh automatically unless this is set to false. The ordered flag below
       * starts false.
       */
      protected boolean autoRefresh = true;
      public boolean isAutoRefresh() {
		return autoRefresh;
	}
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	/**
	 * A reflected method kept alongside the fill method. Nothing in this class calls it.
	 */
	protected Method fillContains;
	  public Method getFillContains() {
		return fillContains;
	}
	public void setFillContains(Method fillContains) {
		this.fillContains = fillContains;
	}
	protected boolean ordered;
	  public boolean isOrdered() {
		return ordered;
	}
	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}
   }
   
    /**
     * @exclude
     */
    public class GetMethod extends DataServiceMethod
   {
      /**
       * Adds no state of its own. Its type alone separates get definitions from fill definitions.
       */
      public GetMethod()
      {
         super();
      }  
   }

}
