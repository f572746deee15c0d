/*
 * Caches one storage handler per name, each created by reflection from a class registered earlier
 * through setStorageHandlerClass. A call to getStorageHandler needs that registration first. It
 * builds the class with its no-argument constructor, names the new handler, and returns that same
 * instance on later calls for the name. Changing the class later does not affect handlers already
 * cached.
 */
package com.cylevan.core.syncml.handler;

import java.util.Hashtable;

public class StorageHandlerFactory {

	public final static String SYNC_PROFILES = "syncProfiles";
	
	private static StorageHandlerFactory instance = null;
	
	private Class storageHandler = null;
	private Hashtable storages = null;

	private StorageHandlerFactory(){
		super();
		this.storageHandler = null;
		this.storages = new Hashtable();
	}
	
	public static void setStorageHandlerClass(Class storageHandler){
		StorageHandlerFactory.getInstance().storageHandler = storageHandler;
	}
	
	private static StorageHandlerFactory getInstance(){
		if(StorageHandlerFactory.instance == null){
			StorageHandlerFactory.instance = new StorageHandlerFactory();
		}
		return StorageHandlerFactory.instance;
	}
	
	public static StorageHandler getStorageHandler(String name) throws IllegalStateException{
		StorageHandlerFactory factory = StorageHandlerFactory.getInstance();
		// With no class registered, every call throws IllegalStateException that includes the
		// store name.
		if(factory.storageHandler != null){
			synchronized(factory.storages) {
				// The cast requires the registered class to extend AbstractStorageHandler;
				// otherwise it throws ClassCastException.
				AbstractStorageHandler retval = (AbstractStorageHandler)factory.storages.get(name);
				if(retval == null){
					try {
						retval = (AbstractStorageHandler)factory.storageHandler.newInstance();
						retval.setName(name);
						factory.storages.put(name, retval);
					} catch (InstantiationException e) {
						throw new IllegalStateException(e.getMessage());
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e.getMessage());
					}
				}
				return retval;
			}
		} else {
			throw new IllegalStateException("StorageHandler class not set: " + name);
		}
	}
}
