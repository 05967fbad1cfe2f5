/*
 * Extends the inherited network settings with paging state (enabled, page size, custom paged
 * fills) and a fetch mode used on reconnect. The string constants hold key and value names such as
 * "page-size" and "identity"; of the setters, only setReconnectFetch checks its input.
 */
package flex.data.config;

import flex.messaging.config.ConfigurationException;
import flex.messaging.config.NetworkSettings;

public class DataNetworkSettings extends NetworkSettings {

	private static final int INVALID_RECONNECT_FETCH = 10170;
	
	private boolean pagingEnabled = false;
	private boolean customPagedFills = false;
	/**
	 * Ten items per page unless set otherwise; paging itself starts disabled.
	 */
	private int pageSize = 10;
	private String reconnectFetch = "identity";

	public static final String PAGING = "paging";
	public static final String ENABLED = "enabled";
	public static final String PAGE_SIZE = "page-size";
	public static final String LEGACY_PAGE_SIZE = "pageSize";
	public static final String RECONNECT = "reconnect";
	public static final String FETCH = "fetch";
	public static final String IDENTITY = "identity";
	public static final String INSTANCE = "instance";
	public static final String CUSTOM = "custom";
	
	public boolean isPagingEnabled(){
		return pagingEnabled;
	}
	
	public void setPagingEnabled(boolean pagingEnabled){
		this.pagingEnabled = pagingEnabled;
	}
	
	public int getPageSize(){
		return pageSize;
	}
	
	public void setPageSize(int pageSize){
		this.pageSize = pageSize;
	}
	
	public boolean isCustomPagedFills(){
		return customPagedFills;
	}
	
	public void setCustomPagedFills(boolean customPagedFills){
		this.customPagedFills = customPagedFills;
	}
	
	public String getReconnectFetch() {
		return reconnectFetch;
	}

	/**
	 * Accepts "identity" or "instance" in any case and stores it lower-cased, so "Instance"
	 * becomes "instance". Any other value, null included, throws a ConfigurationException and
	 * leaves the current mode unchanged.
	 */
	public void setReconnectFetch(String reconnectFetch) {
		if(IDENTITY.equalsIgnoreCase(reconnectFetch) || INSTANCE.equalsIgnoreCase(reconnectFetch))
			this.reconnectFetch = reconnectFetch.toLowerCase();
		else {
			ConfigurationException ex = new ConfigurationException();
			ex.setMessage(INVALID_RECONNECT_FETCH, new Object[]{"'identity' or 'instance'"});		
			throw ex;
		}			
	}

	
	public String toString(){
		return "[NetworkSettings:pagingEnabled=" + pagingEnabled + ",pageSize=" + pageSize + "]";
	}	
}
