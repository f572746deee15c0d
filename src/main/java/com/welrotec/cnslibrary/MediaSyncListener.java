package com.welrotec.cnslibrary;

/**
 * Each request's handler is given this listener to report byte progress.
 */
public interface MediaSyncListener {
    
	
	/**
	 * Called to notify activity on progress of the file upload/download
	 * @param bytes Number of bytes uploaded/downloaded
	 * @param isUpload true if it is upload false if it is download
	 */
	public void dataExchanged(long bytes, boolean isUpload);
}
