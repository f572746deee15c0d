/*
 * Contract for the HTTP transport: connect, then post or get into a response buffer, with
 * IntHolder outputs for response and error codes and a table of custom headers. It also has close,
 * abort and a default header table.
 */
package com.cylevan.core.syncml.handler;

import com.cylevan.core.mobile.datatypes.IntHolder;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public interface HttpHandler {
	
	public boolean connect(String url);

	public boolean postAsyncEx(String url, byte[] postBuffer, int postLength, ByteArrayOutputStream response, IntHolder responseCode, IntHolder errorCode, Hashtable customHeaderFields);

	public boolean getAsyncEx(String url, ByteArrayOutputStream response, IntHolder responseCode, IntHolder errorCode, Hashtable customHeaderFields);
	
	public boolean close();

	public Hashtable getDefaultHeader();
	
	public void abort();
	
}
