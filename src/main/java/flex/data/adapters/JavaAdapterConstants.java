/*
 * Holds the configuration element and attribute names used by a Java data adapter for its
 * operation methods, their name and params children, security settings, fill options and conflict
 * modes. Interface fields are implicitly public, static and final, so each name is a shared String
 * constant.
 */
package flex.data.adapters;

public interface JavaAdapterConstants
{
    // Element names
    
    String CONFLICT_MODE_UPDATE_ATTR = "update-conflict-mode";
    String CONFLICT_MODE_DELETE_ATTR = "delete-conflict-mode";
    /**
     * The conflict mode value used when no update or delete conflict mode is given.
     */
    String CONFLICT_MODE_DEFAULT = "NONE";
    String COUNT_ELEMENT = "count-method";
    String FILL_ELEMENT = "fill-method";
    String FIND_ITEM_ELEMENT = "find-item-method";
    String GET_ELEMENT = "get-method";
    String FILL_ASSOCIATION_ELEMENT = "fill-association-method";
    String UPDATE_ELEMENT = "update-method";
    String INCLUDE_ELEMENT = "include-method";
    String EXCLUDE_ELEMENT = "exclude-method";
    String CREATE_ELEMENT = "create-method";
    String DELETE_ELEMENT = "delete-method";
    String SYNC_ELEMENT = "sync-method";
    String METHOD_NAME_ELEMENT = "name";
    String PARAM_TYPES_ELEMENT = "params";
    String SECURITY_CONSTRAINT_ELEMENT = "security-constraint";
    String SECURITY_RUN_AS_ELEMENT = "security-run-as";
    String SECURITY_REF_ATTR = "ref";
    String AUTO_REFRESH_ELEMENT = "auto-refresh";
    String ORDERED_ELEMENT = "ordered";
    String FILL_CONTAINS_METHOD_ELEMENT = "fill-contains-method";
    String UPDATE_CONFIGURATION = "update-configuration";
    String UPDATE_WITH_TIMESTAMP = "update-with-timestamp";    
}
