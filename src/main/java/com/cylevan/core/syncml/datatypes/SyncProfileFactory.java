package com.cylevan.core.syncml.datatypes;

public class SyncProfileFactory {
	
	/**
	 * Instantiated reflectively by newInstance(). The class must implement SyncProfile and
	 * have an accessible no-argument constructor.
	 */
	protected static Class implClass=DefaultSyncProfile.class;
	
	/**
	 * implClass is static, so this affects every later call in the process.
	 */
	public static  void setImplementation(Class syncProfileClass)  {
		implClass = syncProfileClass;
	}
	
	public static SyncProfile newInstance() {
		SyncProfile retval=null;
		try {
			retval = (SyncProfile) implClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		// Null when instantiation failed. Both exceptions are only printed, not rethrown.
		return retval;
	}
}
