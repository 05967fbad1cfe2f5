package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Create annotation is used to flag a method as a handler to create an
 * item.  A method carrying this annotation should accept a single parameter
 * from the following types: {@link java.util.Map}, {@link flex.data.DataDestination}
 * , or else a managed entity for which the parent class is configured to accept create
 * commands (i.e. it is flagged with a {@link ManagedRemoteService} annotation having
 * its {@link ManagedRemoteService#managedEntities()} property set to match that managed entity type).
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Create
{

}
