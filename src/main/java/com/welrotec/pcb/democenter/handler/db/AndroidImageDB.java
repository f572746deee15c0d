/*
 * Offers the device's external-storage images to a SyncML backup as streamed add items, and
 * registers received images with the Android media provider. A persistent hashtable named
 * "imageHashDB" holds the paths of images already handled. getAllItems and the non-selective
 * branch of getChangedItems skip any path found there; finalizeItem and both updateHashes
 * overloads add entries, and deleteHistory empties the table. getAllItems clears the table first
 * when the selected profile's image datastore last ended with an OK status, so a full scan after a
 * good sync offers every image again.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidPersistentStorageHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.media.MediaStateHandler;
import com.cylevan.core.syncml.Status;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AndroidImageDB extends AndroidFileDB
{
	
	/**
	 * Upper byte size for an offered image. It is reloaded from the SyncML client at the start of
	 * each getAllItems or getChangedItems scan, and images whose SIZE is larger are left out.
	 */
	private int maxObjSize;
	
	public AndroidImageDB(Context ctx) {
		super(ctx);
	}

	/**
	 * Records the item in the image hash storage and updates its sync state.
	 */
	public void finalizeItem(SyncItem item) {
		// The key is the item's client ID, mapped to "000"; elsewhere this class only tests keys.
		// The table is written back and closed before the inherited updateItemState runs.
		AndroidPersistentStorageHandler handler = new AndroidPersistentStorageHandler("imageHashDB", context);
		Hashtable items = (Hashtable) handler.readStorage();
		items.put(item.m_ClientID, "000");
		handler.writeStorage(items);
		handler.close();
		
		updateItemState(item);
	}

	public boolean getAllItems(Vector dataList, DataStoreItem dataStoreItem) {
		
		// When the image datastore's last sync status was OK, the whole history is dropped, so
		// every image that passes the filters below is offered again. After a failed sync the
		// table is kept, and images recorded as handled stay skipped.
		if(lastSyncFinishedSuccessFully()) {
			AndroidImageDB.deleteHistory(context);
		}
		
		final MediaStateHandler stateHandler = MediaBackupStateHandler.getInstance(context);
		boolean isSelectiveBackup = RConf.isFeatureEnabled("SelectiveBackup", false);
		
		// Which Columns should we fetch?
		final String[] projection = new String[] { 
				Media._ID,
				Media.DISPLAY_NAME,
				Media.DATE_ADDED,
				Media.SIZE,
				Media.DATA
		};

		Cursor cc = context.getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, 	// The content URI of the external images
				projection, 					// The columns to return for each row
				null,                    		// No selection
				null,                    		// No selection arguments
				null);                    		// The sort order for the returned rows

		// A null cursor from the resolver ends the scan with false and leaves dataList unchanged.
		if (cc == null) {return false;}
		
		this.maxObjSize = SyncMLClient.getInstance().getMaxObjSize();
		
		// get hashdb for image sync
		AndroidPersistentStorageHandler handler = new AndroidPersistentStorageHandler("imageHashDB", context);
		Hashtable items = (Hashtable) handler.readStorage();
		
		while (cc.moveToNext()) {
			int idxID = cc.getColumnIndex(Media._ID);
			String id = cc.getString(idxID);
			
			int idxSize = cc.getColumnIndex(Media.SIZE);
			// SIZE and DATE_ADDED stay -1, and DISPLAY_NAME stays null, when their column is
			// absent; a size of -1 still passes the maxObjSize test below.
			long size = -1;
			if (idxSize != -1){
				size = cc.getLong(idxSize);
			}
			
			int idxName = cc.getColumnIndex(Media.DISPLAY_NAME);
			String name = null;
			if (idxName != -1){
				name = cc.getString(idxName);
			}
			
			int idxAdded = cc.getColumnIndex(Media.DATE_ADDED);
			long added = -1;
			if (idxAdded != -1){
				added = cc.getLong(idxAdded);
			}
			
			int idxData = cc.getColumnIndex(Media.DATA);
			// DATA is the file path; it becomes the SyncItem's ID and is the key looked up in the
			// hash table.
			String data = cc.getString(idxData);
			
			Log.debug("Image found: " + id);
			Log.debug("Image  size: " + size);
			Log.debug("Image  name: " + name);
			Log.debug("Image added: " + added);
			Log.debug("Image   url: " + data);
			
			// The filters run in order: size, then selective-backup mark, then hash table, and
			// failing any one skips the image. Example: with maxObjSize 1048576, a 2000000-byte
			// photo is dropped before its selection mark is checked.
			if (size <= this.maxObjSize){
				Log.debug("image is smaller than maxObjSIZE");
				
				if(isSelectiveBackup) {
					Log.debug("Selective Backup is active");
					if(!stateHandler.isMediaMarkedForSync(data)) {
						Log.debug("Image is not selected to be backed up");
						continue;
					}
				}
           
				// ignore images which were already synchronized
				if(items.containsKey(data))
				{
					Log.debug("image was already synchronized.. ignoring...");
					continue;
				}
				
				// Each accepted image becomes a streamed add of type application/octet-stream for
				// the images datastore, with this object as its handler.
				SyncItem syncItem = new SyncItem(SyncML.fAdd, data, "application/octet-stream", SCLEngine.fImages, true, this);
				syncItem.setStreamingItem(true);
				dataList.addElement(syncItem);
			}
		}
		cc.close();
		return true;
	}

	/**
	 * Walks every datastore of the selected profile and keeps the status of the last one whose
	 * type is images. If none has that type, the default fOK makes this return true.
	 */
	private boolean lastSyncFinishedSuccessFully() {
		SyncProfile p = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
		Hashtable dataStoreItemList = p.getDataStoreItemList();
		Enumeration pos = dataStoreItemList.elements();
		int lastSyncStatus = Status.fOK;
		while (pos.hasMoreElements()) {
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			if(dsi.getDataType() == SCLEngine.fImages) {
				lastSyncStatus = dsi.getLastSyncStatus();
			}
		}
		return lastSyncStatus == Status.fOK;
	}
	
	/**
	 * Replaces the stored table with an empty one, so all recorded paths are forgotten at once.
	 * Being static, it can reset the history with only a Context.
	 */
	public static void deleteHistory(Context context){
		AndroidPersistentStorageHandler handler = new AndroidPersistentStorageHandler("imageHashDB", context);
		Hashtable hashList = new Hashtable();
		handler.writeStorage(hashList);
		handler.close();
	}
	
	/**
	 * Offers images as add items. Under selective backup that means every marked image within the
	 * size limit; otherwise it means images added after the images datastore's last sync date that
	 * are within the limit and absent from the hash table.
	 */
	public boolean getChangedItems(Vector dataList){
		// Stays -1 when the profile has no images datastore; -1/1000 is 0 in integer division, so
		// every image with a positive DATE_ADDED then counts as new.
		long syncEnd = -1;
		SyncProfile p = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
		Hashtable dataStoreItemList = p.getDataStoreItemList();
		Enumeration pos = dataStoreItemList.elements();

		while (pos.hasMoreElements()) {
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			if(dsi.getDataType() == SCLEngine.fImages) {
				syncEnd = dsi.getLastSyncDate();
			}
		}

		final MediaStateHandler stateHandler = MediaBackupStateHandler.getInstance(context);
		boolean isSelectiveBakcup = RConf.isFeatureEnabled("SelectiveBackup", false);
		
		// Which Columns should we fetch?
		final String[] projection = new String[] { 
				Media._ID,
				Media.DISPLAY_NAME,
				Media.DATE_ADDED,
				Media.SIZE,
				Media.DATA
		};

		Cursor cc = context.getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, 	// The content URI of the external images
				projection, 					// The columns to return for each row
				null,
				null,
				null);

		if (cc == null) {return false;}
		
		this.maxObjSize = SyncMLClient.getInstance().getMaxObjSize();
		
		// get hashdb for image sync
		AndroidPersistentStorageHandler handler = new AndroidPersistentStorageHandler("imageHashDB", context);
		Hashtable items = (Hashtable) handler.readStorage();
		
		while (cc.moveToNext()) {
			int idxID = cc.getColumnIndex(Media._ID);
			String id = cc.getString(idxID);
			
			int idxSize = cc.getColumnIndex(Media.SIZE);
			long size = -1;
			if (idxSize != -1){
				size = cc.getLong(idxSize);
			}
			
			int idxName = cc.getColumnIndex(Media.DISPLAY_NAME);
			String name = null;
			if (idxName != -1){
				name = cc.getString(idxName);
			}
			
			int idxAdded = cc.getColumnIndex(Media.DATE_ADDED);
			long added = -1;
			if (idxAdded != -1){
				added = cc.getLong(idxAdded);
			}
			
			int idxData = cc.getColumnIndex(Media.DATA);
			String data = cc.getString(idxData);
			
			Log.debug("Image found: " + id);
			Log.debug("Image  size: " + size);
			Log.debug("Image  name: " + name);
			Log.debug("Image   url: " + data);
			Log.debug("Image added: " + added);
			Log.debug("Last   Sync: " + syncEnd/1000);
			
			if(isSelectiveBakcup) {
				Log.debug("Selective Backup is active");
				if(!stateHandler.isMediaMarkedForSync(data)) {
					Log.debug("Image is not selected to be backed up");
					continue;
				}
				if(size <= this.maxObjSize) {
					Log.debug("Adding image!");
					SyncItem syncItem = new SyncItem(SyncML.fAdd, data, "application/octet-stream", SCLEngine.fImages, true, this);
					syncItem.setStreamingItem(true);
					dataList.addElement(syncItem);
				}
			} else {
				// The last sync date is in milliseconds while DATE_ADDED is in seconds, hence the
				// division. Example: a sync ending at 1700000000500 ms gives 1700000000, so an
				// image added at 1700000001 s is new and one added at 1700000000 s is not.
				if ((syncEnd/1000) < added){
					Log.debug("IMAGE IS NEW!");
					Log.debug("SIZE: " + size);
					Log.debug("MAXOBJ: " + this.maxObjSize);
	
					if (size <= this.maxObjSize){
						Log.debug("image is smaller than MAXOBJSIZE");
	
						// ignore images which were already synchronized
						if(items.containsKey(data))
						{
							Log.debug("image was already synchronized.. ignoring...");
						} else {
							Log.debug("Adding image!");
							SyncItem syncItem = new SyncItem(SyncML.fAdd, data, "application/octet-stream", SCLEngine.fImages, true, this);
							syncItem.setStreamingItem(true);
							dataList.addElement(syncItem);
						}
					}
				}
			}
			Log.debug("---------------------------------");
		}
		handler.close();
		cc.close();
		return true;
	}
	
	/**
	 * Ignores syncMe and reports true whether or not deleteImage removed anything.
	 */
	private boolean del(SyncItem syncMe, String id)
	{
		deleteImage(id);
		return true;
	}
	
   /**
    * Only an existing regular file is deleted; directories and missing paths are left alone, and
    * both the result of delete and any exception are discarded.
    */
   private void deleteImage(String file) {
		try{
			File f = new File(file);
			if(f.exists() && f.isFile())
			{
				f.delete();
			}

		}catch(Exception e){}
	}
    
   /**
    * Records the received file's absolute path so later scans skip it, then has MediaStore insert
    * it as an image titled with the file name and an empty description.
    */
   protected void updateHashes(File dst) throws FileNotFoundException {
	    AndroidPersistentStorageHandler handler = new AndroidPersistentStorageHandler("imageHashDB", context);
		Hashtable items = (Hashtable) handler.readStorage();
		items.put(dst.getAbsolutePath(), "");
		handler.writeStorage(items);
		
		// Notify the MediaDB Provider
		MediaStore.Images.Media.insertImage(context.getContentResolver(), dst.getAbsolutePath(), dst.getName(), "");
   }
   
   /**
    * Records src's absolute path as the key, but registers a media row whose DATA is name, so the
    * key and the media path agree only when both denote the same string.
    */
   @Override
	protected void updateHashes(File src, String name) throws FileNotFoundException { 
	    AndroidPersistentStorageHandler handler = new AndroidPersistentStorageHandler("imageHashDB", context);
		Hashtable items = (Hashtable) handler.readStorage();
		items.put(src.getAbsolutePath(), "");
		handler.writeStorage(items);

		StringBuffer sb = new StringBuffer(name);
		// Save the path, title and MIME type of the image in a ContentValues map.
		ContentValues cv = new ContentValues();
		cv.put(Media.DATA, name);
		cv.put(Media.TITLE, src.getName());
		// The MIME subtype is whatever follows the last dot in name: "/x/photo.jpeg" gives
		// "image/jpeg". Without a dot, lastIndexOf yields -1 and the whole name becomes the
		// subtype.
		cv.put(Media.MIME_TYPE, "image/" + name.substring(sb.lastIndexOf(".") + 1, name.length()));
		
		// Register the file with the media provider.
		context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, cv); 
	}

	/**
	 * Estimates the bytes a changed-items scan would send by summing SIZE over images added after
	 * the last image sync, within RConf's max object size and, under selective backup, marked for
	 * sync. Unlike getChangedItems, it does not consult the hash table, and it applies the date
	 * test even under selective backup. It returns -1 when the query yields no cursor and 0 when
	 * nothing qualifies.
	 */
	public static long getChangedItemsSize(Context context) {
		
		long retval = 0;
		
		long syncEnd = -1;
		SyncProfile p = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
		Hashtable dataStoreItemList = p.getDataStoreItemList();
		Enumeration pos = dataStoreItemList.elements();

		while (pos.hasMoreElements()) {
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			if(dsi.getDataType() == SCLEngine.fImages) {
				syncEnd = dsi.getLastSyncDate();
			}
		}

		final MediaStateHandler stateHandler = MediaBackupStateHandler.getInstance(context);
		
		// Which Columns should we fetch?
		final String[] projection = new String[] { 
				Media._ID,
				Media.DATE_ADDED,
				Media.SIZE,
				Media.DATA
		};

		Cursor cc = context.getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, 	// The content URI of the external images
				projection, 					// The columns to return for each row
				null,
				null,
				null);
		if (cc == null){
			return -1;
		}
		
		int maxObjSize = RConf.getMaxObjSize(context);
		
		while (cc.moveToNext()) {
			
			long size = -1;
			int idxSize = cc.getColumnIndex(Media.SIZE);
			if (idxSize != -1)
			{
				size = cc.getLong(idxSize);
			}
			
			long added = -1;
			int idxAdded = cc.getColumnIndex(Media.DATE_ADDED);
			if (idxAdded != -1)
			{
				added = cc.getLong(idxAdded);
			}
			
			String path = "";
			int idxPath = cc.getColumnIndex(Media.DATA);
			if (idxPath != -1)
			{
				path = cc.getString(idxPath);
			}
			// Mapping -1 to 0 gives the same cutoff, since -1/1000 is already 0.
			if (syncEnd == -1) {
				syncEnd = 0;
			}
			if ((syncEnd/1000) < added && size <= maxObjSize) {

				if(RConf.isFeatureEnabled("SelectiveBackup", false)) {
					Log.debug("Selective Backup is active");
					if(!stateHandler.isMediaMarkedForSync(path)) {
						Log.debug("Image is not selected to be backed up");
						continue;
					}
				}
				retval += size;
			} 
		}
		cc.close();
		return retval;		
		
	}
	
	protected String getDefaultPath() {
		return RConf.getDefaultPathImages("/mnt/sdcard/DCIM/Camera/");
	}

}
