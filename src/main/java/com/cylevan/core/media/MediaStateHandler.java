package com.cylevan.core.media;

/**
 * Handles persists states of media items after application lifecycle and
 * provides an easy way to set and get the state of a media item.<br>
 * Media states will be handled by id of media items and can be set to 
 * <ul>
 * <li>Marked for Sync
 * <li>Unmarked for Sync
 * <li>Synced
 * </ul>
 * This is used by the most media loader implementations to inform the 
 * application about the state of a media item.<br>
 * For example The Media Loader may want to highlight items which already 
 * have been synced.
 * @see MediaLoader  
 */
public interface MediaStateHandler {

	/**
	 * Returns TRUE if the state of a media item is marked for sync, otherwise false.
	 * @param mediaItemId the id of the media item to check the state
	 * @return TRUE in case the media item is marked for sync, otherwise false
	 */
	public boolean isMediaMarkedForSync(String mediaItemId);	
	
	/**
	 * Returns TRUE if the state of a media item is marked for sync, otherwise false.
	 * @param mediaItem the media item to check the state
	 * @return TRUE in case the media item is marked for sync, otherwise false
	 */
	public boolean isMediaMarkedForSync(MediaItem mediaItem);
	
	/**
	 * Returns TRUE if the state of a media item is synced, otherwise false.
	 * @param mediaItemId the media item to check the state
	 * @return TRUE in case the media item is synced, otherwise false
	 */
	public boolean isMediaSynced(MediaItem mediaItemId);
	
	/**
	 * Sets the state of a specified media item synced.<br>
	 * Use this method if the media item is completely synced.
	 * @param mediaItemId the id of the media item which should be set synced
	 */
	public void setMediaSynced(String mediaItemId);

	/**
	 * Sets the state of a specified media item synced.<br>
	 * Use this method if the media item is completely synced.
	 * @param mediaItem the media item which should be set synced
	 */
	public void setMediaSynced(MediaItem mediaItem);
	
	/**
	 * Marks a media item for sync.
	 * @param mediaItemId the id of the media item
	 * @param isRecognRelated 
	 */
	public void markMediaForSync(String mediaItemId, boolean isRecognRelated);
	
	/**
	 * Marks a media item for sync
	 * @param mediaItem the media item
	 * @param isRecognRelated 
	 */
	public void markMediaForSync(MediaItem mediaItem, boolean isRecognRelated);

	/**
	 * Reverts media states from a background storage.<br>
	 * The MediaStateHandler must ensure that the media states
	 * are completely reverted from the persistent storage to the
	 * memory because later calls on methods of this class rely on states
	 * stored in the memory and not on states stored in the persistent storage.
	 */
	public void revertMediaStates();
	
	/**
	 * Save the state of all media items in persistent memory by 
	 * some background mechanism. 
	 */
	public void saveMediaStates();	

	/**
	 * Removes a already marked media item from a list of marked-for-sync items.<br>
	 * @param mediaItemId the id of the media item
	 * @param isRecognRelated 
	 */
	public void unmarkMediaForSync(String mediaItemId, boolean isRecognRelated);
		
	/**
	 * Removes a already marked media item from a list of marked-for-sync items.<br>
	 * @param mediaItem the media item
	 * @param isRecognRelated 
	 */
	public void unmarkMediaForSync(MediaItem mediaItem, boolean isRecognRelated);
	
	/**
	 * Returns the number of media items currently marked for sync. Per the contract above, state
	 * queries answer from memory. After a restart, call revertMediaStates first, or this count may
	 * not include marks that were persisted earlier.
	 */
	public int getMarkedMediaCount();
	
}
