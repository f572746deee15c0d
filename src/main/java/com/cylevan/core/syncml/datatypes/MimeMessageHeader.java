/*
 * Declares one mail header with a separate name and value plus a whole header string.
 */
package com.cylevan.core.syncml.datatypes;

public interface MimeMessageHeader {

	public String getName();
	public void setName(String name);
	public String getValue();
	public void setValue(String value);
	public String getHeader();
	public void setHeader(String header);
	
}
