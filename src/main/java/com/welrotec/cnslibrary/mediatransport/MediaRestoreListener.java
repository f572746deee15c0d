/*
 * Callback giving the status once the restore list has been fetched.
 */
package com.welrotec.cnslibrary.mediatransport;

import com.welrotec.cnslibrary.MediaSyncListener;

public interface MediaRestoreListener extends MediaSyncListener {

	public void restoreListFetched(int status);

}
