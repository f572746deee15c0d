package com.welrotec.pcb.democenter.util;

/**
 * Utils class that writes traces to the android console and optionally to a file
 * 
 */
public class Log {
	/**
	 * If this constant equals to <code>true</code> the TRACE will be launched
	 * through the android console.
	 */
	public static final boolean TRACE_DDMS_LOG = true;

	/**
	 * If this boolean equals to <code>true</code> the TRACE will be launched in
	 * file. This requires that on the root of the SDCARD you
	 * create the directory called : <code>LOG_DIRECTORY</code>
	 */
	public static boolean TRACE_FILE_LOG = false;

	/**
	 * The directory for the trace log
	 */
	public static final String LOG_DIRECTORY = "/o3sis_traces";

	/**
	 * Init the log
	 */
	public static void init() {
		// File tracing turns on only if the folder exists when this runs; call init again after
		// creating it.
		TRACE_FILE_LOG = FolderChecker.isFolderExistInSDCard(LOG_DIRECTORY);
	}

	/**
	 * Writes the debug log into the console and the log file
	 * 
	 * @param log_
	 *            the log to write
	 * @see FileLogger#log(String, String)
	 */
	public static synchronized void debug(String log_) {
		// File output goes to LOG_DIRECTORY + "/o3sis_trace.txt" under the storage root, while
		// console output is always on.
		if (TRACE_FILE_LOG) {
			FileLogger.log(log_, LOG_DIRECTORY + "/o3sis_trace.txt");
		}

		if (TRACE_DDMS_LOG)
			android.util.Log.d("O3SIS", log_);
	}
}
