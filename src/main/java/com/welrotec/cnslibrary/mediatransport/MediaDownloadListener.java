/*
 * Callbacks for a download run: byte progress within a file, each file's outcome and saved path,
 * and one final status.
 */
package com.welrotec.cnslibrary.mediatransport;

import com.welrotec.cnslibrary.MediaSyncListener;

public interface MediaDownloadListener extends MediaSyncListener {

	public void onFileDownloadProgress(int fileDownloadIndex,
			long numberOfBytesDownloaded, long totalBytesToBeDownloaded);

	public void fileDownloaded(int index, int totalFileCount,
			String dataBlockPath, int errorCode);

	public void downloadComplete(int status);
}
