package com.welrotec.cnslibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * An helper class. Stores upload locations and download details in shared preferences
 * and manages the thumbnail cache and temporary download files.
 * 
 */
public final class Utility {
	public static final String UPLOAD_DETAIL = "Upload_Details";
	public static final String DOWNLOAD_DETAIL = "Download_Details";
	/**
	 * A stored location must not contain ';', or getDownloadData will split it into extra fields.
	 */
	private static final String DOWNLOAD_FILE_DATA_SEPERATOR = ";";
	private static final String THUMBNAILS_PATH = "/CloudBackUp/Cache";
    
    /**
     * No-op constructor to remove the default public constructor.
     */
    private Utility() {
    }

	/**
	 * @param fileName file name
	 * @param context context
	 */
    public static void removeLocation(Context context, String fileName) {
		// Mode 0 is MODE_PRIVATE, and the keys are file names.
		SharedPreferences settings = context.getSharedPreferences(UPLOAD_DETAIL, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(fileName);
		editor.commit();
	}
    
    /**
     * @param fileName file name
	 * @param context context
     * @return file location
     */
    public static String getLocation(Context context, String fileName) {
    	SharedPreferences settings = context.getSharedPreferences(UPLOAD_DETAIL, 0);
		return settings.getString(fileName, null);
	}
    
    /**
     * @param fileName file name
     * @param context context
     * @param location location
     */
    public static void setLocation(Context context, String fileName, String location) {
		SharedPreferences settings = context.getSharedPreferences(UPLOAD_DETAIL, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(fileName, location);
		editor.commit();
	}
    
    /**
     * @param fileName file name
	 * @param context context
     */
    public static void removeDownloadData(Context context, String fileName) {
		SharedPreferences settings = context.getSharedPreferences(DOWNLOAD_DETAIL, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(fileName);
		editor.commit();
	}
    
    /**
     * @param fileId file id, or null for the cache folder itself
     * @return file path
     */
    public static String getThumbnailCachePath(String fileId) {
    	// For example, id "42" gives "<external root>/CloudBackUp/Cache/42". A null or empty id
    	// gives the cache folder itself.
    	String path = Environment.getExternalStorageDirectory().toString()+THUMBNAILS_PATH;
    	if(fileId != null && fileId.length() > 0) {
    		path += File.separator+fileId;
    	}
    	return path;
    }
    
    /**
     * @param context context
     * @param fileName file name
     * @param fileLocation file location
     * @param size file size
     * @param lastModifiedDate last modified date
     */
    public static void setDownloadData(Context context, String fileName, String fileLocation, long size, String lastModifiedDate) {
    	// The stored value is "location;size;date". For example, location "/sdcard/a.jpg" and size
    	// 2048 give "/sdcard/a.jpg;2048;" followed by the date string.
    	StringBuilder fileData = new StringBuilder();
		fileData.append(fileLocation);
		fileData.append(DOWNLOAD_FILE_DATA_SEPERATOR).append(size);
		fileData.append(DOWNLOAD_FILE_DATA_SEPERATOR).append(lastModifiedDate);
		SharedPreferences settings = context.getSharedPreferences(DOWNLOAD_DETAIL, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(fileName, fileData.toString());
		editor.commit();
	}
    
    /**
     * @param fileName file name
     * @param context context
     * @return location, size and last modified date
     */
    public static String[] getDownloadData(Context context, String fileName) {
    	String fileData = null;
    	String[] downloadFileData = null;
    	SharedPreferences settings = context.getSharedPreferences(DOWNLOAD_DETAIL, 0);
    	fileData = settings.getString(fileName, null);
		// Returns null when nothing is stored. split drops trailing empty fields, so an empty date
		// yields two elements, not three.
		if(fileData != null && fileData.length() > 0)
			downloadFileData = fileData.split("\\;");
		return downloadFileData;
	}
    
    public static void clearThumbnailCache() {
		String path = getThumbnailCachePath(null);
        File dir = new File(path);
        // children is null when the path is not a directory, and it is only read inside the
        // directory check. Only direct children are deleted, and non-empty subfolders stay because
        // File.delete fails on them.
        String[] children = dir.list();
        if(dir.isDirectory()) {
        	for(int count = 0; count<children.length; count++) {
        		new File(dir, children[count]).delete();
        	}
        }
	}
    
    /**
     * Creates TempFiles under the app's private directory when needed and returns the path. The
     * file itself is not created.
     */
    public static String getTempDownloadFilePath(Context context, String fileId) {
         // app private "CloudBackUp" directory
         File dir = context.getDir("CloudBackUp", Context.MODE_PRIVATE);
         File cBUFolder = new File(dir, "TempFiles");
         cBUFolder.mkdir();
         File myFile = new File(cBUFolder, fileId);
         return myFile.getAbsolutePath();
    }
    
    public static void clearAllPreferences(Context context) {
    	clearPrefrences(context, UPLOAD_DETAIL);
    	clearPrefrences(context, DOWNLOAD_DETAIL);
    	// This third preferences file is named only here.
    	clearPrefrences(context, "Thumbnail_Resp_Details");
    }
    
    private static void clearPrefrences(Context context, String pref) {
		SharedPreferences settings = context.getSharedPreferences(pref, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
}
