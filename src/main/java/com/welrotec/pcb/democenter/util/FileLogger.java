package com.welrotec.pcb.democenter.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utils class that writes traces to files on the external storage using FileWriter
 * 
 */
public class FileLogger {
	/**
	 * Format of the debug logs
	 */
	public static final int FORMAT_DEBUG_LOG = 0;
	/**
	 * Format of the performance logs
	 */
	public static final int FORMAT_PERFORMANCE_LOG = 1;

	/**
	 * Main function that write log into file
	 * 
	 * @param log_
	 *            the log to write
	 * @param directory_
	 *            the file in which you want to write the log
	 */
	public static synchronized void log(String log_, String directory_) {
		log(log_, directory_, FORMAT_DEBUG_LOG);
	}

	/**
	 * Main function that write log into file
	 * 
	 * @param log_
	 *            the log to write
	 * @param directory_
	 *            the file in which you want to write the log
	 * @param format_
	 *            the format of the log you want to write
	 */
	public static synchronized void log(String log_, String directory_, int format_) {
		// Any failure is swallowed, so logging never throws into the caller.
		try {
			final File dir = Environment.getExternalStorageDirectory();

			// Returns without writing when the storage root is not writable.
			if (!dir.canWrite())
				return;

			// directory_ is a path under the storage root; its folder must already exist, since
			// nothing here creates it.
			File gpxfile = new File(dir, directory_);
			// Opened in append mode so each call adds one line to the existing file.
			FileWriter gpxwriter = new FileWriter(gpxfile, /* append */
			true);
			BufferedWriter out = new BufferedWriter(gpxwriter);
			try {

			final StringBuffer buffer = new StringBuffer();

			// some format can be specific
			switch (format_) {
			case FORMAT_DEBUG_LOG:
				buffer.append(new Date().toGMTString()).append(" => ");
				break;
			// Unknown format values fall through to the performance layout.
			case FORMAT_PERFORMANCE_LOG:
			default:
				final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				buffer.append(sdf.format(new Date())).append(" ");
				break;
			}

			// Every entry ends in CRLF.
			buffer.append(log_).append("\r\n");

			out.write(buffer.toString());
			} finally {
				try {
					out.close();
				} finally {
					gpxwriter.close();
				}
			}
		} catch (IOException e) {
		} catch (Exception e) {
		}
	}
}
