package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ManagedEntity annotation is used to flag a class as an entity that supports
 * the data-management APIs (i.e. createItem, updateItem, deleteItem, etc).
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ManagedEntity
{
    /**
     * Allows you to define the destination that this entity is exposed on.  Normally, this
     * can be inferred.  Basically, to expose managed entities of class X,
     * your conventions for choosing {@link flex.data.DataDestination} ids and {@link flex.data.DataService} classes determine the
     * destination id on which these objects are exposed.  Often you will have separate
     * destinations for "sharedDetach" and "instance" domains when managing these conventions.
     *
     * For specific instances where you need to override this convention, specify the destination
     * (without leading "sharedDetach" or "instance" prefix, just the logical destination identifier) here.
     */
    public String destination() default "";

    /**
     * Allows you to override the id property names for the entity (they can be inferred from @Id-annotated properties in any case).  This property
     * should *not* be used by most applications since it is better practice to just use {@link javax.persistence.Id}-annotated properties to define your
     * managed entity's identity.
     */
    public String[] id() default {};
}
