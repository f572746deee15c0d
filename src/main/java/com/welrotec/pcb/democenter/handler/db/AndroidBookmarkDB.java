/*
 * Synchronises Android browser bookmarks through a SyncML item handler. It reads bookmark rows
 * from the content provider, sends each one as a header followed by "title\nURL=url" text, and
 * inserts incoming items as new bookmarks. Change detection uses a table of bookmark ids persisted
 * under "bookmarkOldHashes": getAllItems empties it, finish rewrites it from the current
 * bookmarks, and getChangedItems compares current ids against it to find additions. processItems
 * applies adds first and then matches the remaining commands to current bookmark ids. init must
 * run before the query methods, because they poll the trigger handler that init fetches.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Browser;

import com.welrotec.pcb.democenter.handler.AndroidPersistentStorageHandler;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.ProgressListener;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.ItemDBHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AndroidBookmarkDB implements ItemDBHandler {

	/**
	 * Columns fetched for each bookmark row; read takes the header date from CREATED, not DATE.
	 */
	String[] projection = new String[] {Browser.BookmarkColumns._ID, Browser.BookmarkColumns.URL, Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.DATE, Browser.BookmarkColumns.CREATED };
	private ContentResolver cr;
	private Context context;
	private SyncTriggerHandler syncTriggerHandler;
	private ProgressListener progressListener;
	private String outFileName;
   private int maxObjSize;
   private static SimpleDateFormat df = SimpleDateFormat.getInstance();

    static {
        df.setFormat("yyyyMMddTHHmmssZ");
    }
	
	/**
	 * Caches the resolver that every query, insert and delete below goes through.
	 */
	public AndroidBookmarkDB(Context ctx) {
		context = ctx;
		cr = context.getContentResolver();
	}


	@Override
	public boolean upd(SyncItem syncMe) {
		return false;
	}

	@Override
	public boolean add(SyncItem syncMe) {
    	boolean result = false;

        if(syncMe.m_Data == null || syncMe.m_Data.length == 0)
			return result;
		else {
	        String item = new String(syncMe.m_Data);
	        int pos_Filename = item.indexOf("FILENAME:");
	        int pos_date = item.indexOf("DATE:");
			
	    	// parse header-information
	        if(pos_Filename != -1 && pos_date != -1) {
				int pos_content = item.indexOf("CONTENT:");
				if(pos_content != -1) {
					// Ending at pos_date - 1 drops the newline before "DATE:"; with CRLF line ends
					// a trailing '\r' would remain, which the next two lines strip.
					String fn = item.substring(pos_Filename + "FILENAME:".length(), pos_date -1);
					
					syncMe.m_fileName = StringUtil.replaceAll(fn, "\n", "");
					syncMe.m_fileName = StringUtil.replaceAll(syncMe.m_fileName, "\r", "");
					// cut filename out of string.
					item = item.substring(pos_content + "CONTENT:".length(), item.length());
					// Header length is kept on the item so getOverallLength can add it to the
					// content length.
					syncMe.headerlen = pos_content + "CONTENT:".length();
				}
					
			}
	        
	        int len = item.length();
			
			if(len == 0)
				return result;

			// Counts characters of content only, not of the header.
			syncMe.m_OverallBytesRead += len;

			try {
				// first line is the title, the rest after "URL=" is the url
				String title = item.substring(0, item.indexOf('\n'));
				String url = item.substring(item.indexOf('\n') + 5, item.length());
				ContentValues map = new ContentValues();
				// BOOKMARK = 1 marks the row as a bookmark, so the "bookmark=1" queries below find
				// it again.
				map.put(Browser.BookmarkColumns.BOOKMARK, "1");
				map.put(Browser.BookmarkColumns.TITLE, title);
				map.put(Browser.BookmarkColumns.URL, url);		 
		    	cr.insert(Browser.BOOKMARKS_URI, map);
				result = true;
			} catch (Exception e) {
			}
		}
        return result;
	}


	@Override
	public boolean del(SyncItem syncMe) {
		return false;
	}

	@Override
	public void finalizeItem(SyncItem syncMe) {
	}

	@Override
	public void finish() {
		// Snapshots the current bookmark ids so the next getChangedItems compares against this
		// state.
		calcHashes();
	}

    private void calcHashes() {
    	AndroidPersistentStorageHandler psh = new AndroidPersistentStorageHandler("bookmarkOldHashes", context);
    	psh.writeStorage(getHashlist());
    }


	@Override
	public boolean getAllItems(Vector listOfAllItems, DataStoreItem dataStoreItem) {
		boolean result = false;
		// Reset the stored bookmark list
    	AndroidPersistentStorageHandler oldpsh = new AndroidPersistentStorageHandler("bookmarkOldHashes", context);
    	oldpsh.open();
    	Hashtable<String, String> old_hashlist = new Hashtable<String, String>();
		oldpsh.writeStorage(old_hashlist);
		
		// The selection keeps bookmark rows only and leaves plain history entries out.
		Cursor cur = cr.query(Browser.BOOKMARKS_URI, projection, "bookmark=1", null, null);
		while (cur.moveToNext()) {
			// stop generate new SyncItems whenever the User has aborted the sync 
			if(syncTriggerHandler.isSyncAborted()) {
				cur.close();
				finish();
				return false;
			}
				int idIdx = cur.getColumnIndex(Browser.BookmarkColumns._ID);
	            int id = cur.getInt(idIdx);
				// command 1 = add
				SyncItem si = new SyncItem(SyncML.fAdd, String.valueOf(id), "application/octet-stream", SCLEngine.fBookmarks, true, this);
				listOfAllItems.add(si);
		}
		cur.close();
		result = true;
    	return result;
	}

	@Override
	public boolean getChangedItems(Vector listOfUpdateItems) {
    	// Read-out the current Bookmarks from Android-System
    	Hashtable<String, String> new_hashlist = getHashlist();

    	// Read-out the old Bookmarks. Needs to be compared with the new Values.
    	AndroidPersistentStorageHandler oldpsh = new AndroidPersistentStorageHandler("bookmarkOldHashes", context);
    	oldpsh.open();
    	// A table that was never written reads as null and is treated as empty, so every current
    	// bookmark is then reported as added.
    	Hashtable<String, String> old_hashlist = (Hashtable<String, String>) oldpsh.readStorage();
    	if (old_hashlist == null) {
        	old_hashlist = new Hashtable<String, String>();
    	}    	

    	Enumeration<String> e = new_hashlist.keys();
		while (e.hasMoreElements()) {
			if(syncTriggerHandler.isSyncAborted()) {
				finish();
				return false;
			}
			String filename = e.nextElement();
			// item not available in old repository -> item was added.
			if(old_hashlist.get(filename) == null) {
				SyncItem si = new SyncItem(SyncML.fAdd, filename, "application/octet-stream", SCLEngine.fBookmarks, true, this);
				listOfUpdateItems.addElement(si);
			}
		}

		e = old_hashlist.keys();
		while(e.hasMoreElements()) {
    	    if(syncTriggerHandler.isSyncAborted()) {
    	        finish();
    	        return false;
    	    }

			String filename = e.nextElement();
			// item not available in new Hashlist -> item was deleted.
			if(new_hashlist.get(filename) == null) {
				// command 3 = delete
				SyncItem si = new SyncItem(SyncML.fDel, filename, "application/octet-stream", SCLEngine.fBookmarks, this);
				si = null;
				System.gc();
			}
		
		}
		return true;
	}


	@Override
	public void init() {
		// Must be called before any method that polls isSyncAborted, since those calls go through
		// this field.
		syncTriggerHandler = SyncMLClient.getInstance().getSyncTriggerHandler();
		progressListener = SyncMLClient.getInstance().getProgressListener();
	}

	@Override
	public boolean mov(SyncItem syncMe) {
		return false;
	}
	
	@Override
	public void notifyEvent(int event, int status, int handler, Object arg1,		Object arg2) {
	}

	@Override
	public void processItems(Vector processItems) {
		// Works in two passes: adds need no existing row and run at once, and all other pending
		// commands are counted for the second pass.
		Enumeration<ProcessItem> e0 = processItems.elements();
		int todoCounter = 0;
		while(e0.hasMoreElements())
		{
			ProcessItem pi = e0.nextElement();
			SyncItem syncMe = pi.syncItem;
			if(pi.processItem && !pi.done) {
				// command 1 = add
				if(syncMe.m_Command == SyncML.fAdd) {
					boolean success = false;
					if(syncMe != null) {
						success = add(syncMe);
						pi.success = success;
						pi.done = true;
						incCurrentProgressValue(1);						
					}
				}	else {
					// 1st pass - no item change transfer yet. Put inside todo list
					todoCounter++;						
				}
			}
		}
		
		Vector<String> imgvec = new Vector<String>();

		// Commands whose client id is not a current bookmark id are never matched and stay not
		// done.
		getBookmarks(imgvec);
		Enumeration<String> e = imgvec.elements();
		while(e.hasMoreElements() && todoCounter > 0)
		{
			String filename = e.nextElement();
			e0 = processItems.elements();
			while(e0.hasMoreElements() && todoCounter > 0)
			{
			  ProcessItem pi = e0.nextElement();
			  SyncItem syncMe = pi.syncItem;
			  // The client id is compared with the bookmark row id as a string, the same form
			  // getAllItems sent out.
			  if(pi.processItem && !pi.done && filename.equals(syncMe.m_ClientID)) {
					todoCounter --;
					// commands: 2 = replace, 3 = delete, 4 = move
					if(syncMe.m_Command == SyncML.fUpd) {
					    // Of the three handlers only del changes data; upd and mov report failure.
					    pi.success = upd(syncMe, filename);
					} else if(syncMe.m_Command == SyncML.fDel) {
					    pi.success = del(syncMe, filename);						
					} else if(syncMe.m_Command == SyncML.fMov) {
					    pi.success = mov(syncMe, filename);						
					} else {
						pi.success = false;
					}
					incCurrentProgressValue(1);
					pi.done = true;
			  }
			}
		}

	}

	private boolean mov(SyncItem syncMe, String filename) {
		return false;
	}


	/**
	 * Reports success whatever the delete did, since deleteItem swallows its own errors.
	 */
	private boolean del(SyncItem syncMe, String filename) {
		deleteItem(filename);
		return true;
	}


	private boolean upd(SyncItem syncMe, String filename) {
		return false;
	}


	/**
	 * Progress is reported only if init found a listener.
	 */
	private void incCurrentProgressValue(int i) {
		if(progressListener != null)
			progressListener.incCurrentProgressValue(i);
	}


	@Override
	public void removeAllItems() {
        try {
    		// The selection filters on bookmark=1, so it matches every bookmark row with a
    		// non-negative id under this URI.
    		cr.delete(Browser.BOOKMARKS_URI, Browser.BookmarkColumns._ID + ">=0 AND " + Browser.BookmarkColumns.BOOKMARK + "=1", null);
        } catch (Exception e) {
        }
	}


	/**
	 *  Delete Bookmark.
	 *  
	 * @param filename
	 */
	private void deleteItem(String filename) {
        try {
    		// The value is a bookmark row id, matched as a bound parameter against _ID.
    		cr.delete(Browser.BOOKMARKS_URI, Browser.BookmarkColumns._ID + "=?", new String[] { String.valueOf(filename) });
        } catch (Exception e) {
        }
	}

	@Override
	public boolean loadData(SyncItem syncItem) {
		return false;
	}

	@Override
	public boolean open(SyncItem syncItem, String mode, String pathLocation) {
		return true;
	}

	@Override
	public void close(SyncItem syncItem, boolean incrementfilecounter, String fileName) {
    }

	/**
	 * Builds the whole item in one call, whatever req_data_len asks for. If no row matches the
	 * client id, text stays null, the concatenation below throws, and null is returned.
	 */
	@Override
	public char[] read(SyncItem syncItem, long req_data_len) {
		char[] data = null;
		try
		{
	        syncItem.m_LastBytesRead = 0;
			
	        Cursor cur = cr.query(Browser.BOOKMARKS_URI, projection, Browser.BookmarkColumns._ID + "=?", new String[] { String.valueOf(syncItem.m_ClientID) }, null);
			String text = null;
			String title = null;
			String date = null;
			try {
			while (cur.moveToNext()) {
				if(syncTriggerHandler.isSyncAborted()) {
					finish();
					return null;
				}
				int idIdx = cur.getColumnIndex(Browser.BookmarkColumns._ID);
	            cur.getInt(idIdx);
				int idUrl = cur.getColumnIndex(Browser.BookmarkColumns.URL);
				String url = cur.getString(idUrl);
				int idTitle = cur.getColumnIndex(Browser.BookmarkColumns.TITLE);
				title = cur.getString(idTitle);
				// The title becomes the FILENAME header value, so path separators turn into '_'
				// and quotes, backticks and the replacement character are removed; "A/B" becomes
				// "A_B". The cleaned title also goes into the content text.
				title = title.replace("/", "_");
				title = title.replace("\\", "_");
				title = title.replace("'", "");
				title = title.replace("\uFFFD", "");
				title = title.replace("`", "");
				int idDate = cur.getColumnIndex(Browser.BookmarkColumns.CREATED);
				date = cur.getString(idDate);
				text = title + "\nURL=" + url;
			}
			} finally {
			cur.close();
			}
				
				
			// Generate Header
	        StringBuffer headerBuf = new StringBuffer();

			// The header goes only in front of the first chunk of an item, while nothing has been
			// counted yet.
			if(syncItem.m_OverallBytesRead < 1) {	
				headerBuf = putHeader(syncItem,title,date);

				syncItem.m_Data = new char[headerBuf.length()];
				headerBuf.getChars(0,headerBuf.length(),syncItem.m_Data,0);
				req_data_len -= headerBuf.length(); 

			}

			int readBytes = text.length();
			syncItem.m_OverallBytesRead += readBytes;
			syncItem.m_LastBytesRead = readBytes;
			text = headerBuf.toString() + text;
			data = text.toCharArray();
		}catch (Exception e) {
			return data;
		}
		return data;
	}

	@Override
	public boolean write(SyncItem syncItem, char[] data, int len) {
		boolean result = false;
        if(data == null || data.length == 0)
			return result;
		else {
			try {
		        String item = new String(data);

		        byte[] bytes = null;
                int pos_Filename = item.indexOf("FILENAME:");
		        int pos_date = item.indexOf("DATE:");

		    	// parse header-information
		        if(pos_Filename != -1 && pos_date != -1) {
					int pos_content = item.indexOf("CONTENT:");
					if(pos_content != -1) {
						String fn = item.substring(pos_Filename + "FILENAME:".length(), pos_date -1);
	                        
						syncItem.m_fileName = StringUtil.replaceAll(fn, "\n", "");
						syncItem.m_fileName = StringUtil.replaceAll(syncItem.m_fileName, "\r", "");
						// cut filename out of string.
						bytes = item.substring(pos_content + "CONTENT:".length(), item.length()).getBytes();
						syncItem.headerlen = pos_content + "CONTENT:".length();
					}
						
				}

		        if (bytes == null) {
		            bytes = item.getBytes();
		        }
		        item = null;
	
		        String tmp = new String(bytes, "UTF-8");
		        // Re-encoding one byte per character makes bytesRead equal the number of decoded
		        // characters.
		        bytes = tmp.getBytes("ISO-8859-1");
		        
		        int bytesRead = bytes.length;
				
				if(bytesRead == 0)
					return result;

				syncItem.m_OverallBytesRead += bytesRead;
				result = true;
			} catch(IOException e) {
				result = false;
			}
		}
		return result;
	}


/**
 * Produces e.g. "FILENAME:A_B\nDATE:d\nCONTENT:", the layout that add and write parse back.
 */
private StringBuffer putHeader(SyncItem syncItem,
						String fn, String date) {

		StringBuffer headerBuf = new StringBuffer();
		headerBuf.append("FILENAME:");
		headerBuf.append(fn);

		headerBuf.append("\n");
		headerBuf.append("DATE:");
		headerBuf.append(date);
		headerBuf.append("\n");
		headerBuf.append("CONTENT:");
		return headerBuf;
	}


	@Override
	public long getOverallLength(SyncItem syncItem, boolean append) {
        // append header
		Cursor cur = cr.query(Browser.BOOKMARKS_URI, projection, Browser.BookmarkColumns._ID + "=?", new String[] { String.valueOf(syncItem.m_ClientID) }, null);
		String text = null;
		String title = null;
		String url = null;
		while (cur.moveToNext()) {
	           if(syncTriggerHandler.isSyncAborted()) {
	                cur.close();
	                finish();
	                return 0;
	            }
			int idIdx = cur.getColumnIndex(Browser.BookmarkColumns._ID);
            cur.getInt(idIdx);
			int idUrl = cur.getColumnIndex(Browser.BookmarkColumns.URL);
			url = cur.getString(idUrl);
			int idTitle = cur.getColumnIndex(Browser.BookmarkColumns.TITLE);
			title = cur.getString(idTitle);
			text = title + "\nURL=" + url;
		}
		cur.close();

		// Adds headerlen, set by an earlier parse, to the length of "title\nURL=url"; the title
		// here is not cleaned the way read cleans it.
		return syncItem.headerlen + text.length();
	}
	
	@Override
	public void closeStreams() {
	}
	
	// collects the ids of all bookmarks on the Phone
	private void getBookmarks(Vector v) {
		Cursor cur = cr.query(Browser.BOOKMARKS_URI, projection, "bookmark=1", null, null);
		while (cur.moveToNext()) {
			// exit this method whenever the user has aborted the sync
			if(syncTriggerHandler.isSyncAborted()) {
				cur.close();
				finish();
				return;
			}
			int idIdx = cur.getColumnIndex(Browser.BookmarkColumns._ID);
            int id = cur.getInt(idIdx);
            v.add(String.valueOf(id));
            
		}
		cur.close();
	}
	
    /**
     * Maps each current bookmark id to an empty string; date is never null, so every id is stored.
     */
    private Hashtable<String, String> getHashlist() {
    	    	
    	Hashtable<String, String> hashlist = new Hashtable<String, String>();
    	
    	Vector<String> imgvec = new Vector<String>();

		getBookmarks(imgvec);
		Enumeration<String> e = imgvec.elements();
	
		while(e.hasMoreElements()) {
			String fn = e.nextElement();
	    	String date = "";

	    	if (fn != null && date != null)
	    		hashlist.put(fn, date);
		}
    	return hashlist;
    }
	
	
 }
