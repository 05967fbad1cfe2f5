package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The FillAssociation annotation is used to flag a method as a handler to fill an
 * association array (i.e. busObject.myassociations = dataservice.fillAssociations(busObject, "myassociations")).
 * The parameters to this method should be (managedEntityInstance, associationFilterParams), where
 *  managedEntityInstance is the instance of the managed entity which the association array belongs to and
 *  the associationFilterParams is a custom parameter that the algorithm uses to fill the association.  For
 *  instance, if your application filters the association using a view object, then your algorithm would
 *  typically pass in a VO-ID or VO.
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FillAssociation
{

    /**
     * Identifies the name of the association property that this method handles.
     *
     */
    public String propertyName();

    /**
     *  Identifies the type of the parent entity that this method
     *  can fill associations for.  This setting allows you to define
     *  multiple methods with the same number of parameters but different 1st parameter
     *  (since they are for filling associations of different entity types).
     *
     */
    public Class parentManagedEntity();

    /**
     * Identifies the managed entity type (or element type in case of
     * non-CollectionOfs) that this method is able to fill.  If
     * the method is flagged with this annotation, it must take at least one parameter,
     * which must be an instance of the managed entity class named in this property.  It must also
     * define 2 parameters: the first for the parent managed-entity and the second
     * for the association filter params (which are opaque to DS).
     */
    public Class managedEntity() default void.class;

    /**
     * Allows you to define identity types other than {@link java.util.Map} (the default).  This does
     * not affect the identity type used for a managed-entity; it just allows you to specify parameter
     * types that are alternative definitions of identity-based parameters.
     *
     * Any identity types you list in this property should also be defined in {@link flex.data.annotations.Get}-annotated methods (then
     * you can have a custom fillAssociations method signature that uses the custom identity).
     *
     * See the documentation on the
     * {@link flex.data.annotations.Delete#idMapping()} property
     * for details on using this class to specify a property (and POJO) with alternatively-defined identity types.
     */
    public String[] idMapping() default {};

    /**
     * Defines how many rows this association fill method returns.  A non-negative value here indicates
     * that the fillAssociation can be requested in this paged manner (instead of explicitly specifying associationFilterParams) and
     * will trigger it to be called as a paged fill.
     */
    public int pageSize() default -1;


}
