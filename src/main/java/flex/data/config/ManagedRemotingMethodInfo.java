/*
 * Public-field record describing one remoting method: operation type (REMOTE by default), return
 * type, paging and entity details.
 */
package flex.data.config;

import java.util.List;

public class ManagedRemotingMethodInfo {

    public ManagedRemotingMethodType type = ManagedRemotingMethodType.REMOTE;
	public String returnType;
	
    public boolean autoRefresh = true;
	
	public int pageSize = -1;
	public List<String> properties;
	public String managedEntityClassName;
	public String propertyName;
	public String[] idProperties;
	

	
}
