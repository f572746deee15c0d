package com.welrotec.pcb.democenter.handler;

/**
 * Helper interface providing a fixed manufacturer string for old API levels,
 * used instead of android.os.Build.MANUFACTURER.
 * 
 */
public interface AndroidBuildHelperOld {

	/** The Constant MANUFACTURER. */
	public static final String MANUFACTURER = "ExampleVendor";
}
