/*
 * Lists videos from the device's external media store as SyncML add items for upload, and records
 * already synchronized files in a persisted table named "videoHashDB". A full listing
 * (getAllItems) first empties that table when the last video sync ended with OK status. It then
 * offers every video within the client's maximum object size whose path is not in the table. An
 * incremental listing (getChangedItems) offers only videos added after the profile's last video
 * sync date, or, with selective backup on, every marked video. finalizeItem and updateHashes write
 * into the same table, and getChangedItemsSize sums the bytes the next incremental listing would
 * cover.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidPersistentStorageHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.MediaScannerNotifier;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AndroidVideoDB extends AndroidFileDB{

	/**
	 * Largest item size accepted for upload, reloaded from the SyncML client each time a listing
	 * runs; rows whose SIZE exceeds it are skipped without any log line or table entry.
	 */
	private int maxObjSize;

	public AndroidVideoDB(Context context) {
		super(context);
	}

	/**
	 * Reads the whole table, adds the item's client ID with value "000", writes the table back,
	 * and only then passes the item on to updateItemState.
	 */
	@Override
	public void finalizeItem(SyncItem item) {
		AndroidPersistentStorageHandler psh = new AndroidPersistentStorageHandler("videoHashDB", context);
		@SuppressWarnings("unchecked")
		Hashtable<String, String> hash_map = (Hashtable<String, String>) psh.readStorage();
		hash_map.put(item.m_ClientID, "000");
		psh.writeStorage(hash_map);
		psh.close();
		updateItemState(item);
	}

	@Override
	public boolean getAllItems(Vector dataList, DataStoreItem dsi) {
		boolean retval = true;
		
		//First of all ... If last sync ended OK ---> clear cache
		if (lastSyncFinishedSuccessFully())
			deleteHistory(context);
		
		MediaStateHandler handler = MediaBackupStateHandler.getInstance(context);
		// Read once per listing; when on, only videos that the media state handler reports as
		// marked are offered.
		boolean selectiveBackup = RConf.isFeatureEnabled("SelectiveBackup", false);
		
		String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED,
				MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA };
		// A null selection and sort order return every external video row; a null cursor makes the
		// method return false without adding anything to dataList.
		Cursor videocursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);

		if (videocursor == null)
			retval = false;
		else {
			this.maxObjSize = SyncMLClient.getInstance().getMaxObjSize();
			
			AndroidPersistentStorageHandler psh = new AndroidPersistentStorageHandler("videoHashDB", context);
			Hashtable<String, String> hash_map = (Hashtable<String, String>) psh.readStorage();
			
			while (videocursor.moveToNext()) {
				
				int idColumn = videocursor.getColumnIndex(MediaStore.Video.Media._ID);
				String id = videocursor.getString(idColumn);

				int sizeColumn = videocursor.getColumnIndex(MediaStore.Video.Media.SIZE);
				// A missing SIZE column leaves -1, which passes the size test below for any
				// non-negative maxObjSize.
				long size = -1;
				if (sizeColumn!=-1)
					size = videocursor.getLong(sizeColumn);
				
				int nameColumn = videocursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				String name = null;
				if (nameColumn!=-1)
					name = videocursor.getString(nameColumn);

				int dateColumn = videocursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
				long created = -1;
				if (dateColumn!=-1)
					created = videocursor.getLong(dateColumn);
				
				int urlcol = videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
				// The file path is both the key in the synced table and the identifier given to
				// the SyncItem.
				String url = videocursor.getString(urlcol);

				Log.debug("Video found: " + id);
				Log.debug("Video  size: " + size);
				Log.debug("Video  name: " + name);
				Log.debug("Video added: " + created);
				Log.debug("Video   url: " + url);
				
				// Example: with a limit of 10000000 bytes, a 4000000-byte video goes on to the
				// checks below while a 20000000-byte one is dropped.
				if (size<=maxObjSize) {
					if (selectiveBackup){
						Log.debug("Selective Backup is active");
						if (!handler.isMediaMarkedForSync(url)){
							Log.debug("Image is not selected to be backed up");
							continue;
						}
					}
					// A path absent from the table counts as not yet uploaded; when the last sync
					// succeeded the table was emptied at the start of this method, so every
					// eligible video is listed again.
					if (!hash_map.containsKey(url)){
						//ok --> the file was NOT synchronized
						SyncItem syncItem = new SyncItem(
								SyncML.fAdd,
								url,
								"application/octet-stream", SCLEngine.fVideo, true, this);
						syncItem.setStreamingItem(true);
						dataList.addElement(syncItem);
					}
				}
			}
			// retval stays true even when the cursor had no rows and dataList gained nothing.
			videocursor.close();
		}
		return retval;
	}

	/**
	 * status starts at Status.fOK, so a profile without a video data store counts as success; with
	 * several, the last one enumerated decides.
	 */
	private boolean lastSyncFinishedSuccessFully() {
		int status = Status.fOK;
		SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
		Hashtable dataStoreItems = profile.getDataStoreItemList();
		Enumeration enumerator = dataStoreItems.elements();

		while (enumerator.hasMoreElements()) {
			DataStoreItem dsi = (DataStoreItem) enumerator.nextElement();
			if (dsi.getDataType() == SCLEngine.fVideo) {
				status = dsi.getLastSyncStatus();
			}
		}
		return (status == Status.fOK);
	}

	/**
	 * Overwrites the persisted video table with an empty Hashtable, so the next full listing
	 * treats every video as unsynchronized; static so it can run without an instance.
	 */
	public static void deleteHistory(Context context) {
		AndroidPersistentStorageHandler psh = new AndroidPersistentStorageHandler("videoHashDB", context);
		Hashtable hash_map = new Hashtable();
		psh.writeStorage(hash_map);
		psh.close();
	}

	/**
	 * Builds the incremental list from the same media store query as getAllItems, comparing each
	 * row's DATE_ADDED in seconds with the profile's last video sync date in milliseconds.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean getChangedItems(Vector dataList) {
		boolean retval = true;
		SyncProfile profile;
		profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

		Hashtable dataStoreItems = profile.getDataStoreItemList();
		Enumeration enumerator = dataStoreItems.elements();
		Date syncEndDate = null;

		while (enumerator.hasMoreElements()) {
			DataStoreItem dsi = (DataStoreItem) enumerator.nextElement();
			if (dsi.getDataType() == SCLEngine.fVideo) {
				// If several video data stores exist, the last one enumerated supplies the date.
				long l = dsi.getLastSyncDate();
				syncEndDate = new Date(l);
			}
		}
		
		MediaStateHandler handler = MediaBackupStateHandler.getInstance(context);
		boolean selectiveBakcup = RConf.isFeatureEnabled("SelectiveBackup", false);

		String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED,
				MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA };
		Cursor videocursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);

		if (videocursor == null)
			retval = false;
		else {
			AndroidPersistentStorageHandler psh = new AndroidPersistentStorageHandler("videoHashDB", context);
			Hashtable<String, String> hash_map = (Hashtable<String, String>) psh.readStorage();
			
			this.maxObjSize = SyncMLClient.getInstance().getMaxObjSize();
			
			while (videocursor.moveToNext()) {
				int idColumn = videocursor.getColumnIndex(MediaStore.Video.Media._ID);
				String id = videocursor.getString(idColumn);

				int sizeColumn = videocursor.getColumnIndex(MediaStore.Video.Media.SIZE);
				long size = -1;
				if (sizeColumn!=-1)
					size = videocursor.getLong(sizeColumn);
				
				int nameColumn = videocursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				String name = null;
				if (nameColumn!=-1)
					name = videocursor.getString(nameColumn);

				int dateColumn = videocursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
				long created = -1;
				if (dateColumn!=-1)
					created = videocursor.getLong(dateColumn);
				
				int urlcol = videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
				String url = videocursor.getString(urlcol);

				Log.debug("Video found: " + id);
				Log.debug("Video  size: " + size);
				Log.debug("Video  name: " + name);
				Log.debug("Video   url: " + url);
				Log.debug("Video added: " + created);
				Log.debug("Last   Sync: " + syncEndDate.getTime()/1000);

				// With selective backup on, every marked video within the size limit is listed,
				// whether or not it was synced before.
				if (selectiveBakcup){
					Log.debug("Selective Backup is active");
					if (!handler.isMediaMarkedForSync(url)){
						Log.debug("Image is not selected to be backed up");
						continue;
					}
					// No date test applies in this branch, so a marked video added long before the
					// last sync is still listed.
					if (size<=maxObjSize){
						Log.debug("Adding image!");
						SyncItem s = new SyncItem(
								SyncML.fAdd,
								url,
								"application/octet-stream", SCLEngine.fVideo, true, this);
						s.setStreamingItem(true);
						dataList.addElement(s);
						
					}
				}
				else if (syncEndDate.getTime()/1000 < created){
					
					// Example: a last sync date of 5000000 ms becomes 5000 s; a row with
					// DATE_ADDED 5001 reaches here and is listed unless its path is in the table,
					// while 5000 does not.
					Log.debug("Video IS NEW!");
	
					if (size<=maxObjSize){
						if (hash_map.containsKey(url))
							Log.debug("video was already synchronized.. ignoring...");
						else {
							SyncItem s = new SyncItem(
									SyncML.fAdd,
									url,
									"application/octet-stream", SCLEngine.fVideo, true, this);
							s.setStreamingItem(true);
							dataList.addElement(s);
						}
						
					}
				}
				Log.debug("---------------------------------");
			}
			// Only reads were made through this handle, so nothing is written back to the table
			// here.
			psh.close();
			videocursor.close();
		}

		return retval;
	}
	
	/**
	 * Returns true whether or not a file was actually removed.
	 */
	private boolean del(SyncItem syncMe, String url) {
		this.deleteVideo(url);
		return true;
	}

	/**
	 * Treats id as a file path and deletes it only when it exists as a regular file; any exception
	 * is swallowed, so callers never see a failure.
	 */
	private void deleteVideo(String id) {
		try {
			File f = new File(id);
			if (f.exists() && f.isFile())
				f.delete();
		} catch (Exception e) {}
	}

	/**
	 * Marks a received file as synchronized by storing its absolute path with an empty value, then
	 * asks MediaScannerNotifier to scan that same path.
	 */
	protected void updateHashes(File dst) {
		//mark the file as synchronized in the database file
		AndroidPersistentStorageHandler psh = new AndroidPersistentStorageHandler("videoHashDB", context);
		@SuppressWarnings("unchecked")
		Hashtable<String, String> hash_map = (Hashtable<String, String>) psh.readStorage();
		hash_map.put(dst.getAbsolutePath(), "");
		psh.writeStorage(hash_map);
				
		new MediaScannerNotifier(context, dst.getAbsolutePath());
	}
	
	/**
	 * Same table update as the one-argument form, but the scanner is notified with the given uri
	 * instead of the file path.
	 */
	@Override
	protected void updateHashes(File dst, String uri) {
		AndroidPersistentStorageHandler psh = new AndroidPersistentStorageHandler("videoHashDB", context);
		@SuppressWarnings("unchecked")
		Hashtable<String, String> hash_map = (Hashtable<String, String>) psh.readStorage();
		hash_map.put(dst.getAbsolutePath(), "");
		psh.writeStorage(hash_map);
				
		new MediaScannerNotifier(context, uri);
	}
	
	/**
	 * Sums SIZE over rows added after the last video sync date and within the size limit,
	 * returning -1 if the query gives no cursor. Unlike getChangedItems it takes the limit from
	 * RConf, ignores the synced table, and with selective backup counts only marked videos that
	 * are also new.
	 */
	@SuppressWarnings("unchecked")
	public static long getChangedItemsSize(Context context) {
		long retval = 0;
		SyncProfile profile;
		profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

		Hashtable dataStoreItems = profile.getDataStoreItemList();
		Enumeration enumerator = dataStoreItems.elements();
		Date syncEndDate = null;

		while (enumerator.hasMoreElements()) {
			DataStoreItem dsi = (DataStoreItem) enumerator.nextElement();
			if (dsi.getDataType() == SCLEngine.fVideo) {
				long l = dsi.getLastSyncDate();
				syncEndDate = new Date(l);
			}
		}
		
		MediaStateHandler handler = MediaBackupStateHandler.getInstance(context);
	
		String[] proj = {
				MediaStore.Video.Media._ID, 
				MediaStore.Video.Media.DATE_ADDED,
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DATA};
		Cursor videocursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);

		if (videocursor == null)
			return -1;
		else {
	
			//Obtaining the max obj size to be synchronized
			int maxObjSize = RConf.getMaxObjSize(context);
			
			while (videocursor.moveToNext()) {
				
				int sizeColumn = videocursor.getColumnIndex(MediaStore.Video.Media.SIZE);
				long size = -1;
				if (sizeColumn!=-1)
					size = videocursor.getLong(sizeColumn);

				int dateColumn = videocursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
				long created = -1;
				if (dateColumn!=-1)
					created = videocursor.getLong(dateColumn);			
				
				int pathColumn = videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
				// An empty path is used when the DATA column is missing.
				String path = "";
				if (pathColumn!=-1)
					path = videocursor.getString(pathColumn);
			
				//First time, when we have never synced, last sync date is equivalent to 0!
				if (syncEndDate == null)
					syncEndDate = new Date(0);
				
				//Acumulate the size to send
				if (syncEndDate.getTime()/1000 < created && size<=maxObjSize){
					
					if (RConf.isFeatureEnabled("SelectiveBackup", false)){
						Log.debug("Selective Backup is active");
						if (!handler.isMediaMarkedForSync(path)){
							Log.debug("Image is not selected to be backed up");
							continue;
						}
					}
					// Example: two new videos of 300 and 700 bytes within the limit give a total
					// of 1000.
					retval += size;
					
				}
			}
			
			videocursor.close();
		}
		
		Log.debug("NEXT SYNC SIZE FOR VIDEOS WILL BE: " + retval);
		
		return retval;
	}

	@Override
	protected String getDefaultPath() {
		// The camera folder path is handed to RConf as the default for the video location.
		return RConf.getDefaultPathVideo("/mnt/sdcard/DCIM/Camera/");
	}
}
