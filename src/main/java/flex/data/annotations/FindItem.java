package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The FindItem annotation is used to indicate a method that can find a single
 * item by its identity.  It allows you to take an arbitrary method of data-access and turn
 * it into a BlazeDS findItem method.
 *
 * Methods carrying this annotation should normally return a single item.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FindItem {
    
}
