package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Get annotation is used to indicate a method that can find a collection
 * of items or find a single item.  It allows you to take an arbitrary method of data-access and turn
 * it into a BlazeDS fill or findItem method (depending on method signature).  You can tweak the method
 * behavior using the attributes on {@link flex.data.annotations.Fill} or {@link flex.data.annotations.FindItem}
 * annotations.
 *
 * Methods carrying this annotation should return a collection (a {@link java.util.Collection}, {@link java.util.Iterator}, or some object which {@link flex.data.DataService}
 * knows how to convert to a collection) for filling, else it should return a single item.
 *
 * @exclude
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Get
{


    /**
     * Allows you to define identity types other than {@link java.util.Map} (the default).  This does
     * not affect the identity type used for a managed-entity; it just allows you to specify parameter
     * types that are alternative definitions of identity-based parameters.
     *
     * Any identity types you list in this property should also be defined in {@link flex.data.annotations.Delete}-annotated methods (then
     * you can have a custom findItem/fill method signature that uses the custom identity).
     *
     * See the documentation on the
     * {@link flex.data.annotations.Delete#idMapping()} property
     * for details on using this class to specify a property (and POJO) with alternatively-defined identity types.
     */
    public String[] idMapping() default {};
}
