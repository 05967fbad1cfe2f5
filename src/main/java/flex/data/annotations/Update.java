package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Update annotation is used to flag a method as a handler to update an existing
 * item.  A method carrying this annotation should accept a single parameter, of any
 * of the types accepted by {@link flex.data.annotations.Create}; however, it
 * must accept a <b>compatible</b> parameter.  That is, if the parameter defined by
 * the {@link flex.data.annotations.Create}-annotated method is a {@link java.util.Map},
 * then this method can use {@link java.util.Map} or any other parameter type;
 * but if the parameter defined by the {@link flex.data.annotations.Create}-annotated
 * method is a non-{@link java.util.Map} POJO, then this method must be defined
 * in terms of the same type (or a POJO that {@link flex.data.DataService} can
 * determine is an acceptable alternative).
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Update
{

}
