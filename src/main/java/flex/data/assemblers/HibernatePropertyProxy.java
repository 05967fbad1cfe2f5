package flex.data.assemblers;

import flex.messaging.io.BeanProxy;
import flex.messaging.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.proxy.HibernateProxy;

/**
 * HibernatePropertyProxy is responsible for (de)serializing a Hibernate
 * managed property class. In particular it defer to a casted instance
 * the regular BeanProxy functionality.
 */
public class HibernatePropertyProxy extends BeanProxy {

    // Constants
    static final long serialVersionUID = -417889006446123765L;

    // Constructor
    public HibernatePropertyProxy() {
        this(null);
    }

    // Constructor
    public HibernatePropertyProxy(Object defaultInstance) {
        super(defaultInstance);
        // The alias is taken from the unwrapped implementation, so it names the entity class
        // rather than the proxy class.
        if (defaultInstance != null)
            alias = getAlias(defaultInstance);
    }

    // get the actual Instance of the Hiberante Proxy
    public static Object getHibernateProxyValue(Object instance)
    {
      try
      {
        if (instance == null)
          return null;

        // A non-proxy instance fails this cast. That failure, like any failure to initialize the
        // proxy, is caught below, logged, and turned into null.
        HibernateProxy proxy = (HibernateProxy)instance;
        return proxy.getHibernateLazyInitializer().getImplementation();
      }
      catch (RuntimeException exc)
      {
        if (Log.isError())
          Log.getLogger("Service.Data.Hibernate").error("Error trying to serialize uninitialized hibernate instance: " + System.identityHashCode(instance) + " of class: " + instance.getClass().getName());
        
        return null;
      }
    }

    public String getAlias(Object instance) {
        if (instance == null)
            return null;
        // A proxy that can no longer be initialized has no alias.
        Object value = getHibernateProxyValue(instance);
        return value == null ? null : getClassName(value);
    }

    @Override
    public void setDefaultInstance(Object instance) {
        super.setDefaultInstance(instance);
        // Keeps the alias in step with the new default instance.
        alias = getAlias(instance);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List getPropertyNames(Object instance) {
        List orig = super.getPropertyNames(instance);
        // Copied before removal so the superclass's list is not changed. The proxy's own machinery
        // is hidden: "callbacks" of a CGLIB proxy, "handler" (the lazy initializer) of a javassist
        // proxy. Only the first entry of each is removed, and a missing one is ignored.
        List newList = new ArrayList(orig);
        newList.remove("callbacks");
        newList.remove("handler");
        return newList;
    }
}
