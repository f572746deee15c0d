/*
 * Stores media files for a SyncML sync. For an outgoing item, open gets a local file path as
 * client ID, and read streams that file in chunks, with a FILENAME/DATE/CONTENT text header in
 * front of the first chunk. For an incoming item, write removes that header and appends the bytes
 * to a temporary file under syncPath/100ANDRO named after the server ID. close then copies that
 * file to its destination folder, renames it when a different file already has the name, and
 * updates the backup and restore media state. The fields in and out are shared by open, read,
 * write and closeStreams, so open must come before read or write, and closeStreams must run before
 * another stream can be opened.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.media.MediaRestoreStateHandler;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.media.MediaStateHandler;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.ProgressListener;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.ItemDBHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Pattern;

public abstract class AndroidFileDB implements ItemDBHandler {
	/**
	 * Open input for the item being sent; while it is non-null, open returns true at once and
	 * opens nothing new.
	 */
	private FileInputStream		in;
	private FileOutputStream	out;
	protected String			syncPath			= null;
	protected String			syncPathExternal	= null;

	protected Context			context;
	/**
	 * Path of the temporary file last opened for writing; close passes it to copyFile as the copy
	 * source.
	 */
	private String				outFileName;
	private static final SimpleDateFormat	df	= SimpleDateFormat.getInstance();
	private ProgressListener	progressListener;
	private SyncTriggerHandler	syncTriggerHandler;
	static {
		// Used by putHeader to format the file's last-modified time into the DATE line.
		df.setFormat("yyyyMMddTHHmmssZ");
	}

	/**
	 * Called by copyFile only after a destination file has been fully written, with that file and
	 * its absolute path.
	 */
	protected abstract void updateHashes(File m_InFile, String fileName) throws FileNotFoundException;

	/**
	 * Fallback folder used when the destination is a bare file name and the external DCIM/Camera
	 * folder does not exist; it is created if missing.
	 */
	protected abstract String getDefaultPath();

	public AndroidFileDB(Context context) {
		this.context = context;
		// syncPathExternal stays null when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			syncPathExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// The absolute path of the data directory is appended to the app's files directory to form
		// the temporary storage root.
		syncPath = context.getFilesDir().getAbsolutePath() + Environment.getDataDirectory().getAbsolutePath();
	}

	@Override
	public final boolean open(SyncItem syncItem, String m_ClientID, String m_ServerID) {
		try {
			boolean result = true;
			if (in != null) {
				return result;
			}
			// A client ID containing a slash is a local file to send, so "/x/a.jpg" is opened for
			// reading; any other ID means data is being received into
			// syncPath/100ANDRO/<serverID>.
			if (m_ClientID != null && m_ClientID.length() > 0 && m_ClientID.indexOf("/") != -1) {
				File file = new File(m_ClientID);
				if (!file.exists()) {
					return false;
				}
				in = new FileInputStream(file);
				return result;
			} else {
				// An output stream that is already open is reused, so writes go to the earlier
				// temporary file until closeStreams runs.
				if (out != null) {
					return result;
				}
				try {
					File f = new File(syncPath + "/100ANDRO/");
					if (!f.exists()) {
						f.mkdirs();
					}
					File f1 = new File(syncPath + "/100ANDRO/" + m_ServerID);
					outFileName = syncPath + "/100ANDRO/" + m_ServerID;
					if (f1.exists()) {
						f1.delete();
					}
					f1.createNewFile();
					out = new FileOutputStream(f1);
					return result;
				} catch (IOException e) {
					Log.debug("ERROR on open: " + e + e.getMessage());
				}
			}

		} catch (Exception e) {
			Log.debug("ERROR on open: " + e + e.getMessage());
		}
		// Any failure is logged, and open reports false with no new stream assigned.
		return false;
	}

	@Override
	public final void closeStreams() {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException ie) {
			in = null;
		} catch (Exception ie) {
			in = null;
		} finally {
			in = null;
		}

		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException ie) {
			out = null;
		} catch (Exception ie) {
			out = null;
		} finally {
			out = null;
		}
	}

	@Override
	public final void close(SyncItem syncItem, boolean copy, String m_fileName) {
		// When copy is true, m_fileName becomes the final absolute path, or null if copying
		// failed; null skips the backup-state update below.
		if (copy) {
			m_fileName = copyFile(syncItem, outFileName, m_fileName);
		}
		// copyFile reads the temporary file through its own stream while out is still open; this
		// works because write flushes after every chunk.
		closeStreams();

		if (RConf.isFeatureEnabled("SelectiveBackup", false) && m_fileName != null) {
			MediaBackupStateHandler.getInstance(context).unmarkMediaForSync(m_fileName, true);
			MediaBackupStateHandler.getInstance(context).setMediaSynced(m_fileName);
		}
		// The restore mark for the client ID is cleared whatever the copy result was.
		MediaRestoreStateHandler.getInstance(context).unmarkMediaForSync(syncItem.m_ClientID, true);
	}

	private final String getCtlgPath(String dstFile) {
		// Keeps everything up to and including the last slash, so "/a/b/c.jpg" gives "/a/b/".
		return dstFile.substring(0, dstFile.lastIndexOf('/') + 1);
	}

	// Copies the received temporary file to its destination; the temporary source is deleted afterwards unless the copy failed.
	private final String copyFile(SyncItem syncItem, String srcFile, String dstFile) {
		String syncDir = syncPathExternal + "/DCIM/Camera/";
		boolean isFROpen = false, isFWOpen = false;
		File dst;
		FileInputStream is = null;
		FileOutputStream os = null;
		File src = new File(srcFile);
		try {
			// A destination containing a slash is used as a full path, and its folder is created
			// if needed.
			if (dstFile.indexOf("/") > -1) {
				syncDir = getCtlgPath(dstFile);
				File f = new File(syncDir);
				if (!f.exists()) {
					f.mkdirs();
				}
			} else {
				File f = new File(syncDir);
				if (!f.exists()) {
					syncDir = getDefaultPath();
					File f1 = new File(syncDir);
					if (!f1.exists()) {
						f1.mkdirs();
					}
				}
				// A bare name is joined to the camera folder or the default folder, for example
				// "<ext>/DCIM/Camera/pic.jpg".
				dstFile = syncDir + stripFileName(dstFile);
			}
			try {
				dst = new File(dstFile);
				if (!dst.exists()) {
					dst.createNewFile();
				} else {
					// If the existing file is identical, no copy is made and the existing path is
					// returned; the temporary source is still deleted in finally.
					if (isEqualContent(src, dst)) {
						incrementProgress();
						return dst.getAbsolutePath();
					} else {
						// If a different file already has the name, getNewFileName is applied
						// until the name is unused: "pic.jpg", then "pic(1).jpg", then
						// "pic(2).jpg".
						do {
							dstFile = syncDir + stripFileName(dstFile);
							dstFile = getNewFileName(dstFile);
							dst = new File(dstFile);
						} while (dst.exists());
						dst.createNewFile();
					}
				}
			} catch (Exception e) {
				// If anything failed while creating the destination, the same steps are retried
				// under the camera folder, with RConf's image path as the fallback.
				syncDir = syncPathExternal + "/DCIM/Camera/";
				File f = new File(syncDir);
				if (!f.exists()) {
					syncDir = RConf.getDefaultPathImages("/mnt/sdcard/DCIM/Camera/");
					File f1 = new File(syncDir);
					if (!f1.exists()) {
						f1.mkdirs();
					}
				}
				dstFile = syncDir + stripFileName(dstFile);
				dst = new File(dstFile);
				if (!dst.exists()) {
					dst.createNewFile();
				} else {
					if (isEqualContent(src, dst)) {
						incrementProgress();
						return dst.getAbsolutePath();
					} else {
						do {
							dstFile = syncDir + stripFileName(dstFile);
							dstFile = getNewFileName(dstFile);
							dst = new File(dstFile);
						} while (dst.exists());
						dst.createNewFile();
					}
				}
			}
			is = new FileInputStream(src);
			isFROpen = true;
			os = new FileOutputStream(dst);
			isFWOpen = true;

			// An empty source produces an empty destination file; otherwise the data is copied in
			// 1 KB blocks.
			if (src.length() > 0) {
				byte[] buf = new byte[1024];
				int available;
				while ((available = is.read(buf)) != -1) {
					os.write(buf, 0, available);
				}
			}
			// Hashes and progress are updated only after the whole file has been copied.
			updateHashes(dst, dst.getAbsolutePath());
			incrementProgress();
			return dst.getAbsolutePath();
		} catch (IOException e) {
			Log.debug("ERROR on copy: " + e + e.getMessage());
			// Setting src to null stops the finally block from deleting the temporary file, so the
			// received data stays on disk.
			src = null; // the received data is kept
			return null;
		} finally {
			if (isFROpen) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (isFWOpen) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (src != null && src.exists()) {
				src.delete();
			}
		}
	}

	protected final void incrementProgress() {
		// Adds one to the progress count for each finished copy, including copies skipped because
		// the content was identical.
		SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
	}

	@Override
	public void finish() {
		// Saves the current time in milliseconds as lastIdleTimeSync; commit writes it
		// synchronously.
		SharedPreferences settings = context.getSharedPreferences("idleTimeStorage", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("lastIdleTimeSync", new Date().getTime());
		editor.commit();
	}

	@Override
	public void init() {
		syncTriggerHandler = SyncMLClient.getInstance().getSyncTriggerHandler();
		progressListener = SyncMLClient.getInstance().getProgressListener();
	}

	@Override
	public void notifyEvent(int eventID, int firstArg, int secondArg, Object obj1, Object obj2) {
	}

	@Override
	public long getOverallLength(SyncItem syncItem, boolean receivingData) {
		// When sending, this is the file size plus the header length; when receiving, it is the
		// header length plus the bytes written so far.
		return !receivingData ? new File(syncItem.m_ClientID).length() + syncItem.headerlen
				: syncItem.headerlen + syncItem.m_OverallBytesRead;
	}

	@Override
	public final void processItems(Vector processItems) {
		Enumeration items = processItems.elements();
		ProcessItem pi;
		SyncItem syncMe;
		int todoCounter = 0;
		while (items.hasMoreElements()) {
			pi = (ProcessItem) items.nextElement();
			syncMe = pi.syncItem;

			// Only items flagged for processing that are not done are handled; add commands are
			// marked done with add()'s result and advance progress, and other commands are left
			// untouched.
			if (pi.processItem == true) {
				if (pi.done == false && syncMe != null) {
					if (syncMe.m_Command == SyncML.fAdd) {
						pi.success = add(syncMe);
						pi.done = true;

						SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
					} else {
						todoCounter++;
					}
				}
			}
		}
	}

	@Override
	public boolean loadData(SyncItem item) {
		return false;
	}

	private final StringBuffer putHeader(SyncItem syncItem) {
		StringBuffer headerBuf = new StringBuffer();
		headerBuf.append("FILENAME:");
		// The header is "FILENAME:<clientID>\nDATE:<mtime>\nCONTENT:", and the file bytes follow
		// it directly.
		File f = new File(syncItem.m_ClientID);
		headerBuf.append(syncItem.m_ClientID);
		headerBuf.append("\n");
		headerBuf.append("DATE:");
		headerBuf.append(df.format(new Date(f.lastModified())));
		headerBuf.append("\n");
		headerBuf.append("CONTENT:");
		return headerBuf;
	}

	private final String stripFileName(String dstFile) {
		String retval = dstFile;
		int lastIdx = dstFile.lastIndexOf('/');
		// "dir/x.jpg" gives "x.jpg"; input with no slash is returned unchanged, and a trailing
		// slash gives "".
		if (lastIdx != -1 && lastIdx < dstFile.length()) {
			retval = dstFile.substring(lastIdx + 1, dstFile.length());
		}
		return retval;
	}

	@Override
	public final char[] read(SyncItem syncItem, long reqestedDataLen) {
		char[] cs = null;
		try {
			syncItem.m_LastBytesRead = 0;
			StringBuffer headerBuf = new StringBuffer();
			// The header is added only to the first chunk, and its length comes out of the
			// requested budget: a request of 1000 with a 60-char header reads at most 940 file
			// bytes.
			if (syncItem.m_OverallBytesRead < 1) {
				headerBuf = putHeader(syncItem);
				syncItem.m_Data = new char[headerBuf.length()];
				headerBuf.getChars(0, headerBuf.length(), syncItem.m_Data, 0);
				reqestedDataLen -= headerBuf.length();
			}
			byte[] readData = new byte[(int) reqestedDataLen];
			int bytesRead = in.read(readData, 0, (int) reqestedDataLen);
			// At end of stream, in is closed but the field stays set, and null is returned.
			if (bytesRead == -1) {
				in.close();
				Log.debug("read from file - ERROR bytes read == -1");
			} else {
				byte[] realBytes = new byte[bytesRead];
				System.arraycopy(readData, 0, realBytes, 0, bytesRead);
				syncItem.m_OverallBytesRead += bytesRead;
				syncItem.m_LastBytesRead = bytesRead;
				// ISO-8859-1 maps each byte to one char, so the char array carries the raw byte
				// values.
				cs = new StringBuilder(headerBuf.toString() + new String(realBytes, "ISO-8859-1")).toString()
						.toCharArray();
			}
		} catch (IOException e) {
			Log.debug("ERROR on read: " + e + e.getMessage());
		} catch (Exception e) {
			Log.debug("ERROR on read: " + e + e.getMessage());
		}
		return cs;
	}

	@Override
	public final boolean write(SyncItem syncItem, char[] data, int len) {
		boolean result = false;
		if (data != null && data.length != 0) {
			try {
				String strData = new String(data);
				// The first chunk carries a FILENAME:/DATE:/CONTENT: header in front of the file data.
				int startFileName = strData.indexOf("FILENAME:");
				int startDate = strData.indexOf("DATE:");
				int startContent = strData.indexOf("CONTENT:");
				byte[] dat;
				if (startFileName != -1 && (startDate != -1) && (startContent != -1)) {
					// The name lies between "FILENAME:" (9 chars) and the char before "DATE:"; the
					// content starts after "CONTENT:" (8 chars), and headerlen keeps that offset
					// for getOverallLength.
					String fileName = strData.substring(startFileName + 9, startDate - 1);
					syncItem.m_fileName = StringUtil.replaceAll(fileName, "\n", "");
					syncItem.m_fileName = StringUtil.replaceAll(syncItem.m_fileName, "\r", "");
					dat = strData.substring(startContent + 8, strData.length()).getBytes();
					syncItem.headerlen = startContent + 8;
				} else {
					dat = strData.getBytes();
				}
				// The chars are encoded with the platform default charset, decoded as UTF-8, and
				// re-encoded as ISO-8859-1 before writing.
				dat = new String(dat, "UTF-8").getBytes("ISO-8859-1");
				// An empty payload closes out without setting it to null, and write returns false.
				if (dat.length == 0) {
					out.close();
				} else {
					out.write(dat, 0, dat.length);
					// Counts the received bytes so that getOverallLength can report progress on
					// the receiving side.
					syncItem.m_OverallBytesRead += dat.length;
					out.flush();
					result = true;
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	protected final String getNewFileName(String dstFile) {
		// Matches a trailing "(n).ext"; the loop keeps the last match and where it starts.
		Pattern pattern = Pattern.compile("\\([0-9]+\\)\\.[a-zA-Z]+$");
		Scanner sc = new Scanner(dstFile);

		String lastMatch = null;
		int start = 0;
		while (true) {
			String temp = sc.findInLine(pattern);
			if (temp == null) {
				break;
			}
			start = sc.match().start();
			lastMatch = temp;
		}

		boolean isEnumerated = (lastMatch != null ? true : false);
		String s;

		if (isEnumerated) {
			pattern = Pattern.compile("[0-9]+");
			sc = new Scanner(lastMatch);
			String sId = sc.findInLine(pattern);
			// The number in the suffix goes up by one: "pic(3).jpg" becomes "pic(4).jpg".
			int id = Integer.parseInt(sId) + 1;
			s = dstFile.substring(0, start) + lastMatch.replace(sId, String.valueOf(id));
		} else {
			int pos = dstFile.lastIndexOf('.');
			// With no dot after the last slash, "(1)" is added at the end: "/a.b/file" becomes
			// "/a.b/file(1)".
			if (pos <= dstFile.lastIndexOf('/')) {
				pos = dstFile.length();
			}
			s = dstFile.substring(0, pos) + "(1)" + dstFile.substring(pos, dstFile.length());
		}

		return s;
	}

	@Override
	public final boolean upd(SyncItem item) {
		// These operations report success without touching files, since the transfer itself
		// happens in open, write and close.
		return true;
	}

	@Override
	public final boolean add(SyncItem item) {
		return true;
	}

	@Override
	public final boolean del(SyncItem item) {
		return true;
	}

	@Override
	public final boolean mov(SyncItem item) {
		return true;
	}

	protected final boolean upd(SyncItem syncMe, String id) {
		return false;
	}

	protected final boolean mov(SyncItem syncMe, String id) {
		return false;
	}

	@Override
	public void removeAllItems() {
	}

	protected final boolean isEqualContent(File src, File dst) throws IOException {
		boolean result = false;
		Log.debug("content of " + src.getAbsolutePath() + " compare with " + dst.getAbsolutePath());
		if (src != null && dst != null && src.exists() && dst.exists()) {
			FileInputStream srcIs = new FileInputStream(src);
			FileInputStream dstIs = new FileInputStream(dst);
			try {
				// Files of different length are unequal; otherwise they are compared in 1 KB
				// blocks until the source ends. Both streams are opened before this check and
				// closed in finally.
				if (src.length() != dst.length()) {
					return result;
				}

				byte[] buf1 = new byte[1024];
				byte[] buf2 = new byte[1024];
				do {
					if (srcIs.read(buf1) == -1) {
						result = true;
						return result;
					}
					dstIs.read(buf2);
				} while (Arrays.equals(buf1, buf2));
			} finally {
				if (srcIs != null) {
					try {
						srcIs.close();
					} catch (IOException e) {
					}
				}
				if (dstIs != null) {
					try {
						dstIs.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return result;
	}

	protected final void updateItemState(SyncItem item) {
		boolean isSelectiveBackup = RConf.isFeatureEnabled("SelectiveBackup", false);
		// Under SelectiveBackup the backup mark for the client ID is cleared, and the item is
		// marked synced only for an add or for command 201.
		if (isSelectiveBackup) {
			MediaStateHandler stateHandler = MediaBackupStateHandler.getInstance(context);
			stateHandler.unmarkMediaForSync(item.m_ClientID, true);
			if (item.m_Command == SyncML.fAdd || item.m_Command == 201) {
				stateHandler.setMediaSynced(item.m_ClientID);
			}
		}
	}
}
