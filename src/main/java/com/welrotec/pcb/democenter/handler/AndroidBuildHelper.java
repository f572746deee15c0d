package com.welrotec.pcb.democenter.handler;

import android.os.Build;

/**
 * Helper interface giving access to the device manufacturer.
 * 
 */
public interface AndroidBuildHelper {

	/** The Constant MANUFACTURER. */
	public static final String MANUFACTURER = Build.MANUFACTURER;
}
