package flex.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Delete annotation is used to flag a method as a handler to delete an item.
 * A method carrying this annotation should have only one parameter, of one of
 * the following types: ({@link flex.data.DataDestination},
 * a managed entity for which the parent class is configured to accept delete commands, or custom
 * identity types as defined by {@link flex.data.annotations.Get#idMapping()}).
 *
 * @exclude
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Delete
{
    /**
     * Identifies the managed entity type that this method is able to delete.  If
     * the method is flagged with this annotation, it should not take a parameter of
     * {@link java.util.Map}.  Rather, it should take a parameter which is an instance
     * of the managed entity class named in this property.
     */
    public Class managedEntity() default void.class;

    /**
     * Allows you to define identity types other than {@link java.util.Map} (the default).  This does
     * not affect the identity type used for a managed entity; it just allows you to specify parameter
     * types that are alternative definitions of identity-based parameters.
     *
     * In order to play any useful role, this element must be used in conjunction with
     * the {@link flex.data.annotations.Get} annotation.  Any identity property types defined
     * here should also be defined in a {@link flex.data.annotations.Get}-annotated method.
     * For example, if you define a POJO class that has 2 identity fields of type String named "f1"
     * and "f2", you can define an identity property type of
     * <code>
     *    {"f1String_f2String"}.
     * </code>  You would then define a method carrying an annotation of
     * <code>
     *    @Get(idMapping={"f1String_f2String", java.util.Map(non-annotated, i.e. default)})
     * </code>
     *  .  This mapping tells the application server that Get method calls that pass in either of
     *  those parameter types should be treated as identity-based calls (i.e. as findItem or fill calls).
     *  You would use the {@link #idMapping()} element to indicate what type to use in POJO methods to represent
     *  the identity you are defining.  In the above example, if a (singly-identifed)
     *  managed entity was to use the type of "f1String_f2String" as its identity, it would be defined as:
     *
     * <code>
     *
     *    @ManagedEntity(id={"f1", "f2"})
     *    class ManagedPojo
     *    {
     *        ...
     *        //@@ define an id field called "xxx"
     *        @Id
     *        public SomeOtherPojo getXxx() {return xxx;}
     *        public void setXxx(SomeOtherPojo xxx) {this.xxx = xxx;}
     *
     *
     *         //@@ the two fields below should not have any identity annotation
     *         public String getF1() {return f1;}
     *         public void setF1(String f1) {this.f1 = f1;}
     *
     *         public String getF2() {return f2;}
     *         public void setF2(String f2) {this.f2 = f2;}
     *
     *         private String f1, f2;
     *         private SomeOtherPojo xxx;
     *      }
     *
     *
     *      @Get(idMapping={"f1String_f2String"}))
     *      // either use this, or the ManagedPojo class itself as an identity-indicating class
     *      public ManagedPojo findPojo(String s1, String s2)
     *      {
     *           //@@ the find method should define the two identity fields as parameters
     *           ManagedPojo result = getFromDao(s1, s2);
     *            ...
     *      }
     *
     * </code>
     *
     */
    public String[] idMapping() default{};


}
