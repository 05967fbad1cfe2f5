package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ManagedRemoteService annotation is used to flag a {@link flex.data.DataService}-derived class
 * as exposing operations for instances of a given POJO (or set of POJOs).  Such classes define
 * how operations on POJOs are dispatched.  That is, when a client instance requests a CRUD operation
 * to persist client changes to a managed POJO instance, the class delegates the actual work to methods defined on the POJO.  Thus
 * the service's primary job is to map CRUD operations on POJOs to corresponding POJO methods.
 *
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ManagedRemoteService
{
    /**
     * Allows you to explicitly define one or more {@link ManagedEntity} classes that this
     * service is responsible for CRUD operations on.  In most cases, this is not needed since it can
     * be inferred from the {@link flex.data.DataService}-subclass's operation implementations.
     */
    public Class[] managedEntities() default {};

    /**
     * Allows you to override the BlazeDS destination id that this class's instances will
     * be exposed on (just the logical component of the destination id, not the "sharedDetach:" or "instance:" prefixes).
     * Applications typically do not need to define this property since it can normally be inferred.
     */
    public String destinationId() default "";

    /**
     * Refers to a BlazeDS-defined scope.  In general, you should not need to override this default.
     */
    public String scope() default "application";
    /**
     * Refers to a BlazeDS-defined {@link flex.messaging.FactoryInstance} id.  In general, you should not need to override this default.
     */
    public String factory() default "";

    /**
     * Refers to a BlazeDS-defined security-constraint.  In general, you should not need to override this default.
     */
    public String securityConstraint() default "";
    /**
     * Indicates the BlazeDS channels that this destination is availabile on.  In general, you should not need to override this default.
     */
    public String[] channels() default {};

    /**
     * Refers to the BlazeDS server cluster that you wish to expose this object on.  In general, you should not need to override this default.
     */
    public String cluster() default "";
}
