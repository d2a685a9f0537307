/*
 * Holds one DNS record as six strings and two flags, with a getter for each; TTL and priority stay
 * strings and are never parsed here, and Serializable lets instances be written with Java
 * serialization.
 */
package info.dravarix.cloudflaremanager;

import java.io.Serializable;

public class DNSRecord implements Serializable{
	
	String type, name, value, TTL, priority, ID;
	boolean autoTTL, isCloudEnabled;
	
	/**
	 * The parameter order puts isCloudEnabled before autoTTL, the reverse of the field
	 * declaration, so two boolean arguments swapped at a call site compile without error.
	 */
	public DNSRecord(String type, String name, String value, String TTL,
			String priority, String ID, boolean isCloudEnabled,
			boolean autoTTL) {
		
		this.type = type;
		this.name = name;
		this.value = value;
		this.TTL = TTL;
		this.priority = priority;
		this.ID = ID;
		this.autoTTL = autoTTL;
		this.isCloudEnabled = isCloudEnabled;
		
	}
	
	public String getType() {
		
		return type;
		
	}
	
	public String getName() {
		
		return name;
		
	}
	
	public String getValue() {
		
		return value;
		
	}
	
	public String getPriority() {
		
		return priority;
		
	}
	
	public String getTTL() {
		
		return TTL;
		
	}
	
	public String getID() {
		
		return ID;
		
	}
	
	public boolean isCloudEnabled() {
		
		return isCloudEnabled;
		
	}
	
	public boolean isAutoTTL() {
		
		return autoTTL;
		
	}

}
