/*
 * Callbacks from MediaUpload: a result per file, byte progress within the current file, one
 * completion notice per run, and cancellation.
 */
package com.welrotec.cnslibrary.mediatransport;

import com.welrotec.cnslibrary.MediaSyncListener;
import com.welrotec.cnslibrary.modelobjects.FileMetaData;

public interface MediaUploadListener extends MediaSyncListener {

	void fileUploaded(int fileItemIndex,int totalFilesInTask,FileMetaData fileMetaData,int progressStatus);
	void uploadComplete(int result);
	void onFileUploadProgress(int currentFileIndex, long currentFileProgress, long currentFileSize);
	void uploadCancelled();
}
