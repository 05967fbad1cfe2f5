package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Fill annotation is used to indicate a method that can find a collection
 * of items.  It allows you to take an arbitrary method of data-access and turn
 * it into a BlazeDS fill method.
 *
 * Methods carrying this annotation should return a collection (a Collection, Iterator, or some object which {@link flex.data.DataService}
 * knows how to convert to a collection).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Fill
{
    /**
     * Allows you to request that the return object be fed through the property-specification
     * algorithm of BlazeDS (runs the returned object through a given property specification).  The "*"
     * wildcard is supported.  If the collection you return is complete (i.e. already has all its child properties),
     * then this annotation is not needed.
     */
    public String[] properties() default{};

    /**
     * Allows you to indicate that a fill method differs from the result of the default
     * method selection algorithm for selecting a fill method.  For instance, if you
     * want to provide method-specific paging logic, you may need to take explicit control over
     * calling one fill over another.
     */
    public boolean autoRefresh() default true;

    /**
     * Identifies the managed entity type that this method is able to fill.  If
     * the method is flagged with this annotation, it must take at least one parameter,
     * which must be an instance of the managed entity class named in this property.
     */
    public Class managedEntity() default void.class;

    /**
     * Defines how many rows this fill method returns.  A non-negative value here indicates
     * that the fill can be requested in terms of rowCount (instead of explicitly as part of the
     * query of {@link flex.data.collections.CollectionConfiguration}).
     */
    public int pageSize() default -1;
}
