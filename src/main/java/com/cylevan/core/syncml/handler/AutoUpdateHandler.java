/*
 * Contract for update checks: the four int constants name the results checkForUpdate can return,
 * and separate methods cover mandatory and optional updates.
 */
package com.cylevan.core.syncml.handler;

import com.cylevan.core.mobile.datatypes.StringHolder;

public interface AutoUpdateHandler {

	public static final int NO_UPDATE = 0;
	
	public static final int OPTIONAL_UPDATE = 1;
	
	public static final int MANDATORY_UPDATE = 2;
	
	public static final int ERROR = 3;
	
	public int checkForUpdate(String lastUpdate, boolean withWait, StringHolder newVersion);
	
	public void mandatoryUpdate();
	
	public boolean optionalUpdate();
}
