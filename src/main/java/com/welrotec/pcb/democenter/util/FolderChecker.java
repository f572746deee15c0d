package com.welrotec.pcb.democenter.util;

import android.os.Environment;

import java.io.File;

/**
 * Check folder usage
 */
public class FolderChecker {
	/**
	 * Check if we can access to the given folder
	 * 
	 * @param folderToCheck_
	 *            the folder to check
	 * @return TRUE if the folder is accessible
	 */
	public static boolean isFolderExist(final File folderToCheck_) {
		return folderToCheck_.exists() && folderToCheck_.isDirectory();
	}

	/**
	 * Check if we can access to the given folder into the root of the SDCARD
	 * 
	 * @param folderToCheck_
	 *            the folder to check
	 * @return TRUE if the folder is accessible
	 */
	public static boolean isFolderExistInSDCard(final String folderToCheck_) {
		boolean result = false;

		try {
			// The name is appended with no separator, so it must begin with "/", as in
			// "/o3sis_traces". Any exception yields false.
			final File folderSDCard = new File(Environment.getExternalStorageDirectory() + folderToCheck_);

			result = isFolderExist(folderSDCard);
		} catch (Exception e) {
		}

		return result;
	}
}
