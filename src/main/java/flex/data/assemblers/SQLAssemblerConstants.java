package flex.data.assemblers;

/**
 * Names shared by the SQL assembler, its statement factory and its connection helpers: the
 * parameter syntax of configured SQL and the directions of stored procedure parameters.
 */
public interface SQLAssemblerConstants
{
    /**
     * Marks the start and the end of a named parameter in configured SQL, as in
     * <code>WHERE id = #id#</code>.
     */
    char PARAM_DELIMITER = '#';

    /**
     * Procedure parameter direction: a value is bound (the default).
     */
    String PARAM_TYPE_IN = "IN";

    /**
     * Procedure parameter direction: a value is returned.
     */
    String PARAM_TYPE_OUT = "OUT";

    /**
     * Procedure parameter direction: a value is bound and returned.
     */
    String PARAM_TYPE_INOUT = "INOUT";
}
