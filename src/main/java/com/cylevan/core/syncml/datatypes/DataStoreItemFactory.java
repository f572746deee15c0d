/*
 * Builds DataStoreItem objects preset for one data type. A static class reference, replaceable
 * through setImplementation, chooses the implementation that is created by reflection.
 * getDataStoreItem(int) then zeroes the counters, clears the credentials, marks the item active,
 * sets the anchors, and picks MIME type, database names and sync type by comparing the data type
 * with SCLEngine constants. Because the class reference is static, one call to setImplementation
 * changes every later creation from any caller.
 */
package com.cylevan.core.syncml.datatypes;

public class DataStoreItemFactory {
	
	/**
	 * Starts as the package's own implementation; a replacement needs a no-argument constructor
	 * the factory can reach and must implement DataStoreItem, or the cast in getDataStoreItem
	 * throws ClassCastException.
	 */
	protected static Class implClass=DefaultDataStoreItem.class;
	
	public static  void setImplementation(Class dataStoreItemClass)  {
		implClass = dataStoreItemClass;
	}
	
	private static DataStoreItem getDataStoreItem() {
		DataStoreItem retval=null;
		try {
			// Class.newInstance runs the no-argument constructor; on InstantiationException or
			// IllegalAccessException the stack trace is printed and null is returned.
			retval = (DataStoreItem) implClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return retval;
	}
	
	public static DataStoreItem getDataStoreItem(int dataType) {
		
		DataStoreItem retval = getDataStoreItem();
		
		
		// When creation returned null, this first setter throws NullPointerException.
		retval.setM_AddServer(0);
		retval.setM_UpdServer(0);
		retval.setM_DelServer(0);
		retval.setM_AddClient(0);
		retval.setM_UpdClient(0);
		retval.setM_DelClient(0);
		retval.setLogin("");
		retval.setPassword("");
		retval.setActive(true);
		retval.setDataType(dataType);
		retval.setLastAnchor("0");
		retval.setNextAnchor("1");
		
		// Matched in order against SCLEngine constants; with a data type that matches none, the
		// default implementation keeps null MIME type and database names and sync type 0.
		if(dataType==SCLEngine.fContacts) {
			retval.setMimeType("text/x-vcard");
			retval.setClientDB("cli_contacts");
			retval.setServerDB("contacts");
			retval.setM_SyncType(SCLEngine.fFastSync);
		} else if(dataType==SCLEngine.fAppointments) {
			retval.setMimeType("text/x-vcalendar");
			retval.setClientDB("cli_appointments");
			retval.setServerDB("appointments");
			retval.setM_SyncType(SCLEngine.fFastSync);
		} else if(dataType==SCLEngine.fTasks) {
			retval.setMimeType("text/x-vcalendar");
			retval.setClientDB("cli_tasks");
			retval.setServerDB("tasks");
			retval.setM_SyncType(SCLEngine.fFastSync);
		} else if(dataType==SCLEngine.fMail) {
			retval.setMimeType("application/vnd.omads-email+xml");
			retval.setClientDB("cli_mail");
			retval.setServerDB("mail");
			retval.setM_SyncType(SCLEngine.fFastSync);
		} else if(dataType==SCLEngine.fImages) {
			// Image, video, audio and bookmark stores get fOneWayClient, while contacts,
			// appointments, tasks and mail get fFastSync.
			retval.setMimeType("application/octet-stream");
			retval.setClientDB("cli_images");
			retval.setServerDB("imagebinbin");
			retval.setM_SyncType(SCLEngine.fOneWayClient);
		} else if(dataType==SCLEngine.fVideo) {
			retval.setMimeType("application/octet-stream");
			retval.setClientDB("cli_video");
			retval.setServerDB("videobinbin");
			retval.setM_SyncType(SCLEngine.fOneWayClient);
		} else if(dataType==SCLEngine.fAudio) {
			retval.setMimeType("application/octet-stream");
			retval.setClientDB("cli_audio");
			retval.setServerDB("audiobinbin");
			retval.setM_SyncType(SCLEngine.fOneWayClient);
		} else if(dataType==SCLEngine.fBookmarks) {
			retval.setMimeType("application/octet-stream");
			retval.setClientDB("clibookmarks");
			retval.setServerDB("bookmark_binbin");
			retval.setM_SyncType(SCLEngine.fOneWayClient);
		} 
		
		return retval;
	}
}
