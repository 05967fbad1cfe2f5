package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The SecurityConstraint annotation is used to flag a method so that it can be
 * exposed with the required roles as indicated by the annotation.
 *
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface SecurityConstraint
{
    /**
     * Defines one or more roles that the calling user must have in order to execute
     * the annotated method.  If multiple roles are needed, separate them with comma (",").
     */
    public String value();
}
