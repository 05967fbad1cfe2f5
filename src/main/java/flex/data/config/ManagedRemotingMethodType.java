/*
 * Enumerates the operation kinds a ManagedRemotingMethodInfo can carry; that class defaults to
 * REMOTE.
 */
package flex.data.config;

public enum ManagedRemotingMethodType {
	           CREATE, 
			   UPDATE, 
			   DELETE, 
			   FILL, 
			   GET,           
	           FILL_ASSOCIATION, 
	           FINDITEM, 
	           REMOTE // indicates a non-managedentity operation
}
