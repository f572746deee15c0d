/*
 * Contract for a named store holding one Object, with open, close and delete.
 */
package com.cylevan.core.syncml.handler;

public interface StorageHandler {
	
	public void open();
    
	public Object readStorage();

	public void writeStorage(Object o);
	
	public void close();

	public void setName(String name) throws IllegalStateException;

	public void deleteStorage();
}
