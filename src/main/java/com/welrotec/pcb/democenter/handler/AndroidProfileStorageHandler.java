/*
 * Keeps the app's sync profiles in one in-memory Hashtable. It is loaded once through the
 * factory-created "syncProfiles" storage handler and written back in full whenever a profile is
 * saved. Profile names map to SyncProfile objects, and the selectedSyncProfile key maps to the
 * selected profile's name. Only saveProfile, and the methods that call it, write to storage;
 * removeProfile and setSelectedProfile(String) change memory only until the next save.
 * initProfileTable casts the factory handler to AndroidPersistentStorageHandler, and
 * createEmptySyncProfile is where that class is registered with the factory.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.Context;

import com.welrotec.pcb.democenter.customization.LocalCustomizationHandler;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.AndroidDataStoreItem;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.remotecusto.RCTokens;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.ProfileStorageHandler;
import com.cylevan.core.syncml.handler.StorageHandler;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores sync profiles in Android shared preferences through the persistent storage handler
 */
public class AndroidProfileStorageHandler implements ProfileStorageHandler {

  /**
   * Stored next to profile names in the same table, so no profile can use this name;
   * package-visible so the persistent handler can recognise it.
   */
  protected static final String SYNC_PROFILES_SELECTED = "selectedSyncProfile";
  private static final String SYNC_PROFILES = "syncProfiles";
  
  private StorageHandler profileStore = null;
  /**
   * Holds profile objects plus the selection string, which is the same mixed table that gets
   * serialized.
   */
  private Hashtable profileTable;   
  private Context context;
  
 
  /**
   * Singleton management 
   */
  private static AndroidProfileStorageHandler instance; 
       
	/**
	 * The context passed on the first call is kept; contexts passed on later calls are ignored.
	 */
	public static AndroidProfileStorageHandler getInstance(Context context){
    if(instance == null){
      instance = new AndroidProfileStorageHandler(context);
    }
    if(instance.profileTable == null){
      instance.initProfileTable();
    }
    return instance;
  }
	
	/**
   * Singleton constructor
	 * @param context 
   */
  private AndroidProfileStorageHandler(Context context) {
    this.context = context;
    initProfileTable();
  }
	
  private void initProfileTable(){
    // The factory handler is named "syncProfiles", which also becomes the preferences file name.
    profileStore = StorageHandlerFactory.getStorageHandler(SYNC_PROFILES);
    profileStore.open();
    ((AndroidPersistentStorageHandler) profileStore).setContext(context);
    Hashtable storage = (Hashtable)profileStore.readStorage();
    if(storage != null){
      // Rebuilds profiles from flat "<profile>.<key>" entries; an empty file yields an empty
      // table.
      profileTable = AndroidPersistentStorageHandler.deSerializeProfileTable(storage);
    }
    if(profileTable == null){
      profileTable = new Hashtable();
    }
    profileStore.close();
  }
  
  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#getSyncProfileList()
   */
  public Hashtable getSyncProfileList(){
    return profileTable;
  }
  
  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#removeProfile(java.lang.String)
   */
  public void removeProfile(String profileName){
    Hashtable retval = (Hashtable)profileTable.get(profileName);
    if (retval != null) {
      // Removal is in memory only and is persisted by the next saveProfile.
      profileTable.remove(profileName);
    }
  }

  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#setSelectedProfile(java.lang.String)
   */
  public void setSelectedProfile(String profileName){
    // only select an existing profile
    if( getProfile(profileName) != null) {
      // In memory only, like removeProfile, until the next saveProfile writes the table.
      profileTable.put(SYNC_PROFILES_SELECTED, profileName);
    }
  }
  
  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#getSelectedProfile()
   */
  public SyncProfile getSelectedProfile() {
    String selected = (String) profileTable.get(SYNC_PROFILES_SELECTED);
    // Falls back to the profile named "Default" when none is selected, and returns null if that
    // profile does not exist either.
    return getProfile(selected != null ? selected : "Default");
  }
  
  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#removeProfile(com.cylevan.core.syncml.datatypes.SyncProfile)
   */
  public void removeProfile(SyncProfile profile) {    
    removeProfile(profile.getProfileName());
  }
  
  private void updateStorage(){    
    // The whole table is serialized and writeStorage clears the file first, so storage ends up
    // matching memory exactly.
    Hashtable data = AndroidPersistentStorageHandler.serializeSyncProfileTable(getSyncProfileList());
    if(data!=null){
      profileStore.writeStorage(data);
    }
  }
  
  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#saveProfile(com.cylevan.core.syncml.datatypes.SyncProfile)
   */
  public void saveProfile(SyncProfile profile){
    // Replaces any profile with the same name, then persists every profile.
    getSyncProfileList().put(profile.getProfileName(), profile);
    updateStorage();
  }

  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#setSelectedProfile(com.cylevan.core.syncml.datatypes.SyncProfile)
   */
  public void setSelectedProfile(SyncProfile profile) {
    // Saving first makes the profile exist, so the existence check in setSelectedProfile(String)
    // passes; the selection itself is stored only by a later save.
    saveProfile(profile);
    setSelectedProfile(profile.getProfileName());
  }

  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#getProfile(java.lang.String)
   */
  public SyncProfile getProfile(String name){
    SyncProfile syncProfile = (SyncProfile)getSyncProfileList().get(name);
    return syncProfile;
  }

  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#profileUpdateRequired(com.cylevan.core.syncml.datatypes.SyncProfile)
   */
  public boolean profileUpdateRequired(SyncProfile profile)
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#updateProfile(com.cylevan.core.syncml.datatypes.SyncProfile)
   */
  public void updateProfile(SyncProfile profile) 
  { 
      // Add only the data stores missing from the existing list
      Hashtable dataStoreItemList = profile.getDataStoreItemList();
      // Only contacts, appointments, tasks and mail are checked. Example: a list holding only
      // contacts offers the other three to addDataStoreItems, which still skips any type that
      // RConf disables.
      Enumeration e = dataStoreItemList.elements();
      boolean addContacts = true;
      boolean addAppointments = true;
      boolean addTasks = true;
      boolean addMail = true;
      while (e.hasMoreElements()) {
          DataStoreItem dsi = (DataStoreItem)e.nextElement();
          if (dsi.getDataType() == SCLEngine.fContacts) {
              addContacts = false;
          } else if (dsi.getDataType() == SCLEngine.fAppointments) {
              addAppointments = false;
          } else if (dsi.getDataType() == SCLEngine.fTasks) {
              addTasks = false;

          } else if (dsi.getDataType() == SCLEngine.fMail) {
              addMail = false;
          }
      }
      if (addContacts) {
          addDataStoreItems(dataStoreItemList, SCLEngine.fContacts);
      }
      if (addAppointments) {
          addDataStoreItems(dataStoreItemList, SCLEngine.fAppointments);
      }
      if (addTasks) {
          addDataStoreItems(dataStoreItemList, SCLEngine.fTasks);
      }
      if (addMail) {
          addDataStoreItems(dataStoreItemList, SCLEngine.fMail);
      }

      // The list was changed in place; it is set again and the profile is persisted.
      profile.setDataStoreItemList(dataStoreItemList);
      saveProfile(profile);  
  }
    
	

  /* (non-Javadoc)
   * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#createEmptySyncProfile(java.lang.String)
   */
	public SyncProfile createEmptySyncProfile(String name){

		com.cylevan.core.syncml.datatypes.SyncProfile syncProfile;
		
	  // These registrations are process-wide and affect every later factory call, including the
	  // storage handler cast in initProfileTable.
	  StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
	  SimpleDateFormat.setImplementation(com.cylevan.core.mobile.util.SimpleDateFormat.class);
	  SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
	  DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);
	  
    LocalCustomizationHandler localCustoHandler = new LocalCustomizationHandler(context);
    // Loaded before the RConf lookups below.
    localCustoHandler.loadLocalCustomization("settings.xml");
    
    
		// use of factory
  	syncProfile = SyncProfileFactory.newInstance();
    syncProfile.setProfileName (name);
    // Set sync profile

    String baseUrl = RConf.getStr("BaseURL", null) ;
    // Missing credentials default to an empty string rather than null.
    String password = RConf.getCredentialValue("Password", null, "");
    String login    = RConf.getCredentialValue("Login", null, "");            
    syncProfile.setSyncMLURL(baseUrl);
    syncProfile.setLogin(login);
    syncProfile.setPassword(password);
    Hashtable dataStoreItemList = new Hashtable();
    // Mail is not offered here, although updateProfile adds it later; each type is added only if
    // RConf enables it.
    addDataStoreItems(dataStoreItemList, SCLEngine.fContacts);
    addDataStoreItems(dataStoreItemList, SCLEngine.fAppointments);
    addDataStoreItems(dataStoreItemList, SCLEngine.fTasks);
    addDataStoreItems(dataStoreItemList, SCLEngine.fImages);
    addDataStoreItems(dataStoreItemList, SCLEngine.fVideo);
    addDataStoreItems(dataStoreItemList, SCLEngine.fAudio);
	  addDataStoreItems(dataStoreItemList, SCLEngine.fBookmarks);
    // The new profile is not saved; the caller must pass it to saveProfile.
    syncProfile.setDataStoreItemList(dataStoreItemList);
    
    return syncProfile;

	}

	private void addDataStoreItems(Hashtable dataStoreItemList, int dataType) {
			// A disabled type gets no item at all, whereas a type that is merely not
			// default-enabled gets an inactive item.
			boolean addItem = RConf.isDatabaseEnabled(dataType);

	      if(addItem) {
	          DataStoreItem item = DataStoreItemFactory.getDataStoreItem(dataType);

	          boolean enableItem = RConf.isDatabaseDefaultEnabled(dataType);

	          String defaultServerDB = null;
	          // This id is the key RConf uses to look up a server database override.
	          String strId = RCTokens.DATABASE_IDS.get(new Integer(dataType));
	          switch (dataType) {
	          case SCLEngine.fContacts:
	          case SCLEngine.fAppointments:
	          case SCLEngine.fTasks:
	          case SCLEngine.fImages:
	          case SCLEngine.fVideo:
	          case SCLEngine.fAudio:
	              // the data type's own database, as DataStoreItemFactory names it
	              defaultServerDB = item.getServerDB();
	              break;
	          case SCLEngine.fBookmarks:
	              // Other types pass null as the default.
	              defaultServerDB = "bookmark_bin"; // default value when not defined in admin server
	              break;
	          default:
	              break;
	          }
	          // Uses the configured database for this id, or the default chosen above when none is
	          // configured.
	          String serverDB = RConf.getDatabaseServerDB(strId, defaultServerDB);

	          item.setServerDB(serverDB);

	          item.setActive(enableItem);

	          // Keyed by the item's own data type, so an existing item of that type is replaced.
	          dataStoreItemList.put( new Integer(item.getDataType()), item );
	      }
	}

	public boolean profileExists(String name) {
		return getProfile(name) != null; 
	}
}
