package com.cylevan.core.media;

/**
 * Provides an interface to load media form a specified source.<br>
 * This interface provides the necessary functionalities to organize
 * the loading process of media items. Loading media items may take
 * a long period of time depending on the amount of items such that
 * implementations should load media items asynchronous. 
 */
public interface MediaLoader {
	
	/**
	 * Returns the allowed file extensions.<br>
	 * @return the allowed file extensions
	 */
	public String[] getAllowedFileTypes();
	
	/**
	 * Returns the maximum size of media items.
	 * @return the maximum size in megabytes
	 */
	public long getMaxMediaSize();	
	/**
	 * Sets the maximum size of media items in megabytes.<br>
	 * @param maxMediaSize the maximum size in megabytes of media items
	 */
	public void setMaxMediaSize(long maxMediaSize);
	/**
	 * Start acquisition of media items.<br> 
	 */
	public void start();
	/**
	 * Stops acquisition of media items.<br> 
	 */
	public void stop();
	
	/**
	 * Provides an interface which is able to react on events raised by the MediaLoader.
	 */
	public interface MediaLoadedListener {
		/**
		 * Event which will occur when media has been loaded.<br>
		 * @param item the loaded item.
		 */
		public void onMediaLoaded(MediaItem item);
		/**
		 * Event which will occur when whole media has been loaded.<br>
		 */
		public void onAllMediaLoaded();
	}
}
