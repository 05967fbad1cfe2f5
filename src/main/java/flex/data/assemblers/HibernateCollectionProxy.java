package flex.data.assemblers;

import flex.messaging.io.BeanProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * HibernateCollectionProxy is responsible for (de)serialize a persistent
 * collection (e.g. a class implementing java.util.Collection or java.util.Map)
 * managed by Hibernate.
 *
 *
 * @see org.hibernate.collection.PersistentCollection
 */
public class HibernateCollectionProxy extends BeanProxy {

    // Constants
    static final long serialVersionUID = -417889006446123765L;

    // Constructor
    public HibernateCollectionProxy() {
        this(null);
    }

    // Constructor
    public HibernateCollectionProxy(Object defaultInstance) {
        super(defaultInstance);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List getPropertyNames(Object instance) {
        List orig = super.getPropertyNames(instance);
        // Removal is done on a copy, so the list returned by the superclass is left untouched. A
        // missing "owner" entry is simply ignored.
        List newList = new ArrayList(orig);
        newList.remove("owner");
        return newList;
    }

}
