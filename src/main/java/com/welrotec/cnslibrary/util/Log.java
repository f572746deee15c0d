package com.welrotec.cnslibrary.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Log utility 
 * this prints logs to the device console and, if the trace folder exists on the SD card, to a log file.
 * log file line format is "<GMT date> => message"
 *
 */
public final class  Log {
	// Folder in device's SD card where traces will be written
	private static final String LIBRARY_LOG_DIRECTORY = "/o3sis_traces"; 
	private static final boolean TRACE_DDMS_LOG = true;  	// turn on/off DDMS log feature
	private static String logFileName = null; 				// name of log file
	private static boolean traceFileLog = false;			// enable/disable logging into file
	
    /**
     * No-op constructor to remove the default public constructor.
     */
	private Log() {
		// No-ops
	}

	/**
	 * logging at debug level.
	 * @param string  debug Info to write
	 */
	public static synchronized void debug(String string) {
		// traceFileLog is only set by init, so before init, or when the trace folder was missing
		// at init time, nothing is written to the file.
		if(traceFileLog) {
			// Builds a relative path such as "/o3sis_traces/app.log", which log() resolves under
			// the external storage root.
			StringBuffer tracePath = new StringBuffer();
			tracePath.append(LIBRARY_LOG_DIRECTORY);
			tracePath.append(File.separator);
			tracePath.append(logFileName);
			log(string, tracePath.toString());
		}
		if(TRACE_DDMS_LOG)
			android.util.Log.d("MediaSyncLibrary", string);
	}
   
	/**
	 * initialize logger with logFileName as the name of the log file in Device. 
	 * The file would be created only if any log message is printed using @debug 
	 * @param string file name
	 */
   public static void init(String string) {
	   logFileName = string;
	   // The folder is checked only here, so creating it later has no effect until init runs
	   // again.
	   traceFileLog = isFolderExistInSDCard(LIBRARY_LOG_DIRECTORY);
   }
    
   private static final boolean isFolderExist(File file) {
		if(file.exists()) {
			if(file.isDirectory()) {
				return true;			
			}
		}
		return false;
	}
   
    private static final boolean isFolderExistInSDCard(String folderName){
		boolean bLog = false;
		try {
			File file = new File(Environment.getExternalStorageDirectory()+folderName);
			bLog = isFolderExist(file);
		} catch (Exception e) {

		}
		return bLog;
	}

	private static final synchronized void log(String string, String filename) {
		try{	
			File root = Environment.getExternalStorageDirectory();
			// When external storage is not writable, the line is dropped without notice.
			if (root.canWrite()){	
				File gpxfile = new File(root, filename);
				// The file is reopened in append mode and closed on every call, so each line
				// reaches the file right away.
				FileWriter gpxwriter = new FileWriter(gpxfile, true);
				try {
				BufferedWriter out = new BufferedWriter(gpxwriter);
				StringBuffer buf = new StringBuffer();
				buf.append(new Date().toGMTString()).append(" => ");
				buf.append(string).append("\r\n");
				out.write(buf.toString());		
				out.close();
				} finally {
					gpxwriter.close();
				}
			}
		}catch(IOException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
