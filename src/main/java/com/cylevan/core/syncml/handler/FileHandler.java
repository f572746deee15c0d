/*
 * Contract for writing a byte buffer to a named file and returning success.
 */
package com.cylevan.core.syncml.handler;

import java.io.ByteArrayOutputStream;

public interface FileHandler {
	
	public boolean writeFile(String file, ByteArrayOutputStream output);
	
}
