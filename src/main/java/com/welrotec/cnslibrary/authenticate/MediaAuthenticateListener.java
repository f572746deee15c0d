/*
 * Callbacks that report the status code of authentication and of logout, plus transfer progress.
 */
package com.welrotec.cnslibrary.authenticate;

import com.welrotec.cnslibrary.MediaSyncListener;

public interface MediaAuthenticateListener extends MediaSyncListener {
	public void authenticationDone(int status);
	
	public void logOutWithCnSDone(int status);
}
