/*
 * Persists a flat string-to-string Hashtable in an Android SharedPreferences file named after this
 * handler, and converts sync profiles to and from that flat form. readStorage copies every
 * preference into a new Hashtable, and writeStorage clears the file and writes each entry back as
 * a string. serializeSyncProfileTable flattens each profile's config into "<profile>.<key>"
 * entries and each data store item into "<profile>.DataStoreItem.<dataType>.<field>" entries.
 * deSerializeProfileTable splits those keys on "." to rebuild AndroidSyncProfile and
 * AndroidDataStoreItem objects. The context must be set before readStorage or writeStorage,
 * because both fetch the preferences through it.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrotec.pcb.democenter.datatypes.AndroidDataStoreItem;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.AbstractStorageHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AndroidPersistentStorageHandler extends AbstractStorageHandler {

  
  /**
   * Hash of the storage name, recomputed by every setName call; it stays -1 until a name is set.
   */
  private long id = -1L;
  /**
   * Used to open the preferences file; null after the no-argument constructor until setContext is
   * called.
   */
  private Context context;

  public AndroidPersistentStorageHandler()
  {
  }
  
	public AndroidPersistentStorageHandler(Context context) {
		this.context = context;
	}
	
	public AndroidPersistentStorageHandler(String name, Context context) {
		this.context = context;
		setName (name); 
	}

  public void setName(String n) {
    super.setName(n);
    // Derived after super.setName, so it follows whatever name getName returns.
    id = getName().hashCode();
  }

  
  /**
   * No-op: readStorage and writeStorage each fetch the preferences themselves, so there is no
   * handle to close.
   */
  public synchronized void close() {
  }

  public void deleteStorage()
  {
  }

  /**
   * No-op, for the same reason as close: there is nothing to open ahead of a read or write.
   */
  public void open() {
  }

  public synchronized Object readStorage() {
  	Hashtable retval = new Hashtable();
  	
  	// The preferences file name is the storage name, so handlers with the same name share one
  	// file.
  	SharedPreferences preferences = context.getSharedPreferences( getName(), Context.MODE_PRIVATE );
  	Map<String, ?> map = preferences.getAll();  	
  	Set<String> keys = map.keySet();  	
  	for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
  		String key = iterator.next();				
  		// Every stored preference must be a String, because any other type fails this cast with a
  		// ClassCastException.
  		String value = (String)map.get(key);		
  		retval.put(key, value);
  	}
  					
    return retval;
  }

  public synchronized void writeStorage(Object objData) {
  	Hashtable data = (Hashtable)objData;
  	
  	SharedPreferences settings = context.getSharedPreferences( getName(), Context.MODE_PRIVATE );
  	SharedPreferences.Editor editor = settings.edit();	
  	// Clearing first makes the write a full replacement: keys missing from data are removed on
  	// commit, while the puts below still take effect.
  	editor.clear();
  	
  	Enumeration keys = data.keys();  	
  	while(keys.hasMoreElements()) {
  		String key = (String) keys.nextElement();  			  		  		
  		Object val = data.get(key);
  		// Each value must be a String, or this cast throws before anything is committed.
  		editor.putString(key, (String)val);
  	}
  	
  	// commit writes synchronously, so the data is on disk when this method returns.
  	editor.commit();  	  			  		
  }

  /**
   * Field-name suffixes that form the last key segment of a data store item; the serializer and
   * deserializer must use the same set.
   */
  private static final String SERIALIZATION_SYNC_TYPE = "SyncType";
  private static final String SERIALIZATION_FAIL_CLIENT = "FailClient";
  private static final String SERIALIZATION_FAIL_SERVER = "FailServer";
  private static final String SERIALIZATION_DELETE_CLIENT = "DelClient";
  private static final String SERIALIZATION_DELETE_SERVER = "DelServer";
  private static final String SERIALIZATION_ADD_CLIENT = "AddClient";
  private static final String SERIALIZATION_ADD_SERVER = "AddServer";
  private static final String SERIALIZATION_UPDATE_CLIENT = "UpdClient";
  private static final String SERIALIZATION_UPDATE_SERVER = "UpdServer";
  private static final String SERIALIZATION_MIME_TYPE = "MimeType";
  private static final String SERIALIZATION_LAST_ANCHOR = "LastAnchor";
  private static final String SERIALIZATION_INCLUDED_IN_LAST_SYNC = "WasIncludedInLastSync";
  private static final String SERIALIZATION_ACTIVE = "IsActive";
  private static final String SERIALIZATION_LAST_SYNC_DATE = "lastSyncDate";
  private static final String SERIALIZATION_NEXT_ANCHOR = "NextAnchor";
  private static final String SERIALIZATION_LAST_SYNC_STATUS = "LastSyncStatus";
  private static final String SERIALIZATION_LOGIN = "Login";
  private static final String SERIALIZATION_PASSWORD = "Password";
  private static final String SERIALIZATION_CLIENT_DB = "ClientDB";
  private static final String SERIALIZATION_SERVER_DB = "ServerDB";
  private static final String SERIALIZATION_DATA_TYPE = "DataType";
  private static final String SERIALIZATION_SERVER_STATE = "serverState";
  
  private static final char SERIALIZATION_KEY_VALUE_DELIMITER = '=';
  /**
   * Profile names must not contain this delimiter, because deserialization takes everything before
   * the first "." as the profile name.
   */
  private static final String SERIALIZATION_KEY_DELIMITER = ".";

  /**
   * Second key segment that marks an entry as a data store item field rather than a config value.
   */
  private static final String SERIALIZATION_DATA_STORE_ITEM = "DataStoreItem";

  /**
   * The selection entry is copied unchanged, and every other value is cast to SyncProfile; output
   * keys come from getProfileName, not from the table keys.
   */
  public static Hashtable serializeSyncProfileTable(Hashtable profileTable){
  	Hashtable retval = new Hashtable();
  	
  	Enumeration e = profileTable.keys();
  	while(e.hasMoreElements()){
  		String key = (String) e.nextElement();  			  		
  		
  		if (key.equals(AndroidProfileStorageHandler.SYNC_PROFILES_SELECTED)) {
  			retval.put(key, profileTable.get(key));
  		}
  		else {
  			SyncProfile profile = (SyncProfile)profileTable.get(key);
  			if(profile != null){
  				serializeSyncProfile(profile, retval);
  			}  			
  		}
  	}
  	
  	return retval;
  }
  
	/**
	 * Writes into retval, so all profiles share one flat table.
	 */
	private static void serializeSyncProfile(SyncProfile profile, Hashtable retval) {
		String profileName = profile.getProfileName();

		// Flatten the profile configuration into "<profile>.<key>" entries
		Hashtable config = profile.getConfig();
		Enumeration e = config.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();			
			Object value = config.get(key);
			// Example: profile "Default" with config key "k" gives "Default.k".
			String extKey = profileName + SERIALIZATION_KEY_DELIMITER + key;

			if (value != null) {
				// The item list is not stored as one value; it is expanded into per-field entries
				// taken from getDataStoreItemList. Null config values are skipped entirely.
				if (key.equals("dataStoreItemList")) {
					serializeDataStoreItemList(profile, retval);
				}
				else {
					retval.put(extKey, value);
				}
			}
		}
	}
  
	private static void serializeDataStoreItemList(SyncProfile profile, Hashtable retval)
	{
		Hashtable dataStoreItemList = profile.getDataStoreItemList();
    Enumeration e = dataStoreItemList.elements();
    while(e.hasMoreElements()){
      DataStoreItem dsi = (DataStoreItem)e.nextElement();
      // Example: profile "Default" with data type 3 gives the prefix "Default.DataStoreItem.3.".
      String prefix = profile.getProfileName() + SERIALIZATION_KEY_DELIMITER + SERIALIZATION_DATA_STORE_ITEM + SERIALIZATION_KEY_DELIMITER + dsi.getDataType() + SERIALIZATION_KEY_DELIMITER;
      String extKey;
      // Nullable string fields are written only when non-null; numeric and boolean fields are
      // always written as text.
      if (dsi.getClientDB() != null) {
      	extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_CLIENT_DB;
      	retval.put(extKey, dsi.getClientDB());
      }
      if (dsi.getLastAnchor() != null) {
      	extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_LAST_ANCHOR;
      	retval.put(extKey, dsi.getLastAnchor());
      }
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_DATA_TYPE;
      retval.put(extKey, Integer.toString(dsi.getDataType()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_LAST_SYNC_STATUS;
      retval.put(extKey, Integer.toString(dsi.getLastSyncStatus()));
      if (dsi.getLogin() != null) {
      	extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_LOGIN;
      	retval.put(extKey, dsi.getLogin());
      }
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_ADD_CLIENT;
      retval.put(extKey, Integer.toString(dsi.getM_AddClient()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_ADD_SERVER;
      retval.put(extKey, Integer.toString(dsi.getM_AddServer()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_DELETE_CLIENT;
      retval.put(extKey, Integer.toString(dsi.getM_DelClient()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_DELETE_SERVER;
      retval.put(extKey, Integer.toString(dsi.getM_DelServer()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_FAIL_CLIENT;
      retval.put(extKey, Integer.toString(dsi.getM_FailClient()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_FAIL_SERVER;
      retval.put(extKey, Integer.toString(dsi.getM_FailServer()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_SYNC_TYPE;
      retval.put(extKey, Integer.toString(dsi.getM_SyncType()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_UPDATE_CLIENT;
      retval.put(extKey, Integer.toString(dsi.getM_UpdClient()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_UPDATE_SERVER;
      retval.put(extKey, Integer.toString(dsi.getM_UpdServer()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_INCLUDED_IN_LAST_SYNC;
      // String.valueOf gives "true" or "false", which deserialization reads back with
      // equalsIgnoreCase("true").
      retval.put(extKey, String.valueOf(dsi.isIncludedInLastSync()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_ACTIVE;
      retval.put(extKey, String.valueOf(dsi.isActive()));
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_LAST_SYNC_DATE;
      // Written as decimal text and read back with Long.parseLong.
      retval.put(extKey, Long.toString(dsi.getLastSyncDate()));
      if (dsi.getMimeType() != null) {
      	extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_MIME_TYPE;
      	retval.put(extKey, dsi.getMimeType());
      }
      if (dsi.getNextAnchor() != null) {
      	extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_NEXT_ANCHOR;
      	retval.put(extKey, dsi.getNextAnchor());
      }
      if (dsi.getPassword() != null) {
      	extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_PASSWORD;
      	retval.put(extKey, dsi.getPassword());
      }
      if (dsi.getServerDB() != null) {
      	extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_SERVER_DB;
      	retval.put(extKey, dsi.getServerDB());
      }
      extKey = prefix + AndroidPersistentStorageHandler.SERIALIZATION_SERVER_STATE;
      retval.put(extKey, Integer.toString(dsi.getServerState()));
    }    
	}
	
  /**
   * Each key is handled on its own, in any enumeration order: a profile or data store item is
   * created by the first key that names it and reused by later keys.
   */
  public static Hashtable deSerializeProfileTable(java.util.Hashtable storage)
  {
    Enumeration e = storage.keys();
    Hashtable profileTable = new Hashtable();

    AndroidSyncProfile profile = null;
    
    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      // Every stored value is expected to be a String.
      String value = (String) storage.get(key);
      if (key.equals(AndroidProfileStorageHandler.SYNC_PROFILES_SELECTED)) {
      	profileTable.put(AndroidProfileStorageHandler.SYNC_PROFILES_SELECTED, storage.get(key));
      }
      else {
	      // Segment 0 is the profile name; segment 1 is either the DataStoreItem marker or the
	      // start of a config key.
	      String[] keySplit = StringUtil.split(key , SERIALIZATION_KEY_DELIMITER, 0);
	      if(profileTable.get(keySplit[0]) == null){
	        profile = new AndroidSyncProfile();
	        profileTable.put(keySplit[0], profile);
	      }
	      else {
	        profile = (AndroidSyncProfile)profileTable.get(keySplit[0]);
	      }
	      if(!keySplit[1].equals(SERIALIZATION_DATA_STORE_ITEM)){
	        // Rejoin config keys that themselves contain the delimiter
	        for (int i = 2; i < keySplit.length; i++) {
	          // Example: "Default.a.b" splits into three segments and is rejoined into the config
	          // key "a.b".
	          keySplit[1] += SERIALIZATION_KEY_DELIMITER + keySplit[i];
	        }
	        // Config values come back as Strings whatever type they had before serialization.
	        profile.getConfig().put(keySplit[1], storage.get(key));                
	      }else{
	        // The list is created lazily on the first data store item key for this profile.
	        if(profile.getDataStoreItemList() == null){
	          profile.setDataStoreItemList(new Hashtable());
	        }
	        
	        boolean found = false;
	        DataStoreItem dsi = null;
	        Enumeration dsiEnum = profile.getDataStoreItemList().keys();
	        while (dsiEnum.hasMoreElements()) {
	          Integer dsiKey = (Integer)dsiEnum.nextElement();
	          // Segment 2 is the numeric data type; a non-numeric segment throws
	          // NumberFormatException. Since found starts false and the loop breaks at once, this
	          // sets it to true.
	          if (dsiKey.intValue() == Integer.parseInt(keySplit[2])) {
	            found = !found;
	            dsi = (DataStoreItem)profile.getDataStoreItemList().get(dsiKey);
	            break;
	          }
	        }
	        
	        if(!found){
	          // A new item gets its data type first, so the put at the end files it under that
	          // type.
	          dsi = new AndroidDataStoreItem();
	          dsi.setDataType(Integer.parseInt(keySplit[2]));
	        }
	        
	        // Segment 3 is the field name; an unrecognised name leaves the item unchanged but
	        // still stores it.
	        if(keySplit[3].equals(SERIALIZATION_CLIENT_DB)){
	          dsi.setClientDB(value);
	        }else if(keySplit[3].equals(SERIALIZATION_SERVER_DB)){
	          dsi.setServerDB(value);
	        }else if(keySplit[3].equals(SERIALIZATION_ADD_CLIENT)){
	          dsi.setM_AddClient(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_ADD_SERVER)){
	          dsi.setM_AddServer(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_UPDATE_CLIENT)){
	          dsi.setM_UpdClient(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_UPDATE_SERVER)){
	          dsi.setM_UpdServer(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_DELETE_CLIENT)){
	          dsi.setM_DelClient(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_DELETE_SERVER)){
	          dsi.setM_DelServer(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_FAIL_CLIENT)){
	          dsi.setM_FailClient(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_FAIL_SERVER)){
	          dsi.setM_FailServer(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_MIME_TYPE)){
	          dsi.setMimeType(value);
	        }else if(keySplit[3].equals(SERIALIZATION_LAST_ANCHOR)){
	          dsi.setLastAnchor(value);
	        }
	        else if(keySplit[3].equals(SERIALIZATION_NEXT_ANCHOR)){
	          dsi.setNextAnchor(value);
	        }else if(keySplit[3].equals(SERIALIZATION_LAST_SYNC_STATUS)){
	          dsi.setLastSyncStatus(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_SYNC_TYPE)){
	          dsi.setM_SyncType(Integer.parseInt(value));
	        }else if(keySplit[3].equals(SERIALIZATION_PASSWORD)){
	          dsi.setPassword(value);
	        }else if(keySplit[3].equals(SERIALIZATION_LOGIN)){
	          dsi.setLogin(value);
	        }else if(keySplit[3].equals(SERIALIZATION_LAST_SYNC_DATE)){
	        	dsi.setLastSyncDate(Long.parseLong(value));
	        }else if(keySplit[3].equals(SERIALIZATION_ACTIVE)){
	        	// Any value other than "true", ignoring case, counts as false.
	        	if (value.equalsIgnoreCase("true"))
	        		dsi.setActive(true);
	        	else
	        		dsi.setActive(false);
	        }else if(keySplit[3].equals(SERIALIZATION_INCLUDED_IN_LAST_SYNC)){
	        	if (value.equalsIgnoreCase("true"))
	        		dsi.setIncludedInLastSync(true);
	        	else
	        		dsi.setIncludedInLastSync(false);
	        }else if(keySplit[3].equals(SERIALIZATION_SERVER_STATE)){
	        	dsi.setServerState(Integer.parseInt(value));
	        }
	        
	        // Keyed by data type, so re-storing an existing item replaces it with the same object.
	        profile.getDataStoreItemList().put(new Integer(dsi.getDataType()), dsi);
	      }
      }
    }
    
    return profileTable;
  }
	
	/**
	 * Default-constructed instances need this before reading or writing; initProfileTable calls it
	 * on the factory-created handler.
	 */
	public void setContext(Context context) {
		this.context = context;
  }

	
}
