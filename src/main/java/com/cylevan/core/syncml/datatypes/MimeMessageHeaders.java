/*
 * Declares a header collection that can add, look up, set and delete headers, optionally adding
 * with a date-time string.
 */
package com.cylevan.core.syncml.datatypes;

public interface MimeMessageHeaders {

	void addHeader(String nextToken);
	void addHeader(String nextToken, String datetime);
	void deleteHeader(String string);
	String getHeader(String string);
	void setHeader(String attribute, String attributeName);

}
