/*
 * Keeps a list of blacklisted contact accounts and groups. The list is loaded from shared
 * preferences when the instance is built, and replaced when a download returns a different
 * version. The download runs on its own thread and reports through the caller's callback.
 * Contact-sync code uses getWhereForAccountsFiltering to build a raw-contact query, and
 * hasNonBlacklistedRawContact to decide, for each merged contact, which raw contacts to keep. The
 * kept raw contacts are recorded in a shared map that init clears.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.Blacklist;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.welrotec.pcb.democenter.util.RawContactDescriptor;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.syncml.handler.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BlacklistHandler {
	private static final String PREFS_BLACKLIST = "pref_blacklist";
	private static final String PREF_KEY_BLACKLIST = "blacklist";
	private static final String PREF_KEY_BLACKLIST_VERSION = "version";
	private static final String PREF_BLACKLIST_SEPARATOR = "#";

	private static final int RES_CODE_SUCCESS = 0;
	private static final int RES_CODE_NETWORK_ERR = -1;
	private static final String BLACKLIST_LINES_SEPARATOR = "\n";
	/**
	 * Used as the reply when the blacklist feature is turned off. The first line carries the
	 * version after the colon, and each later line is one item. Splitting on \n leaves a trailing
	 * \r, which trim removes in downloadCompleted.
	 */
	private static final String DEFAULT_BLACKLIST = "VERSION: 0"
			+ "\r\nX-O3SIS-UNDEFINED@com.google" + "\r\n@.*\\.sim";

	private BlacklistHandlerCallback mCallback;

	private Blacklist mBlacklist;
	private static BlacklistHandler self;
	private Handler mHandler;
	private Context context;
	private boolean isNewVersion = false;
	/**
	 * Maps a merged contact id to its kept raw contacts. It is filled by
	 * hasNonBlacklistedRawContact and emptied only by init.
	 */
	private final Map<String, List<RawContactDescriptor>> mergedToRawMappings;
	private boolean refreshSync;
        private int type;

	/**
	 * Creates the single instance lazily with the first caller's context, which is then kept for
	 * every later call.
	 */
	public static BlacklistHandler getInstance(Context ctx) {
		if (self == null) {
			self = new BlacklistHandler(ctx);
		}
		return self;
	}

	public void init() {
		mergedToRawMappings.clear();
	}
	
	public Map<String, List<RawContactDescriptor>> getMergedToRawMappings() {
		return mergedToRawMappings;
	}

	private BlacklistHandler(Context ctx) {
		this.context = ctx;
		this.mBlacklist = getStoredBlacklist();
		this.mergedToRawMappings = new HashMap<String, List<RawContactDescriptor>>();
	}

	public Blacklist getBlacklist() {
		return mBlacklist;
	}

	private boolean isAccountBlacklisted(String accType) {
		return this.mBlacklist.isAccountBlacklisted(accType);
	}

	/**
	 * Reads the raw contact's group-membership rows through its entity URI. With no membership,
	 * the undefined placeholder group decides the answer. Otherwise the answer is true only when
	 * every group is blacklisted for the account. A null cursor or an exception gives false. rawId
	 * must parse as a long, because parsing happens before the try.
	 */
	private boolean areAllContactGroupsBlacklisted(String rawId, String accType) {
		Uri entityUri = Uri.withAppendedPath(ContentUris.withAppendedId(
				RawContacts.CONTENT_URI, Long.parseLong(rawId)), "entity");
		Cursor dataCursor = context.getContentResolver().query(entityUri,
				new String[] { GroupMembership.GROUP_ROW_ID }, 
				ContactsContract.Data.MIMETYPE + "=?",
				new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, 
				null);
		if (dataCursor != null) {
			try {
				if (dataCursor.getCount() == 0)	{
					return mBlacklist.isGroupBlacklisted("X-O3SIS-UNDEFINED", accType);
				} else {
					while (dataCursor.moveToNext())	{
						String grId = dataCursor.getString(0);
						if (!mBlacklist.isGroupBlacklisted(grId, accType)) {
							return false;
						}
					}
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				dataCursor.close();
			}
		}
		return false;
	}

	/**
	 * With isNDR set and a stored version already present, the network is skipped and the callback
	 * runs at once on the calling thread. Otherwise the download thread calls back later from the
	 * background. The callback, type and refreshSync are kept in fields, so a second call replaces
	 * what a running download reports to.
	 */
	public void updateBlacklistFromServer(BlacklistHandlerCallback callback, boolean isNDR, boolean refreshSync, int type) {
            this.type = type;        
		this.refreshSync = refreshSync;
		mCallback = callback;
		if (isNDR && mBlacklist != null
				&& !TextUtils.isEmpty(mBlacklist.getVersion())) {
			mCallback.onCompletion(true);
		} else {
			Thread bLDownloader = new Thread(blacklistDownloader);
			bLDownloader.start();
		}
	}

	private Runnable blacklistDownloader = new Runnable() {
		@Override
		public void run() {
			String reqUrl = RConf.getFeatureValue("ContactAccountGroupBlacklist", AndroidProfileStorageHandler
					.getInstance(context).getSelectedProfile(),	"");
			String replyString = DEFAULT_BLACKLIST;
			int resCode = RES_CODE_SUCCESS;
			if (RConf.isFeatureEnabled("ContactAccountGroupBlacklist", true)) {
				HttpHandler httpHandler = new AndroidHttpHandler(context);
				IntHolder resultCode = new IntHolder();
				IntHolder replyLen = new IntHolder();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				ByteArrayOutputStream req = new ByteArrayOutputStream();
				// Posts an empty body. The reply bytes, their length and the HTTP status come back
				// through the holders.
				httpHandler.postAsyncEx(reqUrl, req.toByteArray(), req.size(), reply, replyLen, resultCode, httpHandler.getDefaultHeader());
				// Any status other than 200 counts as a network error. It is recorded as a restore
				// error when refreshSync is set, otherwise as a sync error of the stored type.
				if (resultCode.value != 200) {
					resCode = RES_CODE_NETWORK_ERR;
                                        if(refreshSync)
						PCBStatistics.getInstance().recordActionRestoreError(resultCode.value, new String(reply.toByteArray()));
					else
						PCBStatistics.getInstance().recordActionSyncError(type, resultCode.value, new String(reply.toByteArray()));
				}
				// An empty reply becomes null, which downloadCompleted treats as no new version.
				if (reply != null && replyLen.value > 0) {
					replyString = reply.toString();
				} else {
					replyString = null;
				}
				try {
					req.close();
					reply.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			downloadCompleted(resCode, replyString);
		}
	};

	/**
	 * A network error calls back false and keeps the current list. Otherwise the version is the
	 * text after the first line's colon: "VERSION: 7" gives "7". If it differs from the stored
	 * version, the remaining lines are trimmed and lowercased into a new list, which is saved and
	 * then used. A one-line reply leaves isNewVersion unchanged but still calls back true.
	 */
	private void downloadCompleted(int resCode, String result) {
		Log.debug("BlacklistHandler - replyString:\n" + result
				+ "\nRES_CODE: " + resCode);
		if (resCode == RES_CODE_NETWORK_ERR) {
			mCallback.onCompletion(false);
		} else {
			if (result != null) {
				String[] lines = result.split(BLACKLIST_LINES_SEPARATOR);
				if (lines.length > 1) {
					String serverVersion = lines[0].substring(lines[0].indexOf(":") + 1).trim();
					if (!mBlacklist.getVersion().equals(serverVersion)) {
						List<String> list = new ArrayList<String>();
						for (int i = 1; i < lines.length; i++) {
							list.add(lines[i].trim().toLowerCase());
						}

						Blacklist newBL = new Blacklist();
						newBL.setVersion(serverVersion);
						newBL.setItemsList(list, getAvailableGroups());
						storeBlacklist(newBL);
						mBlacklist = newBL;
						isNewVersion = true;
						Log.debug(">>> use NEW Blacklist version");
					} else {
						isNewVersion = false;
						Log.debug(">>> NO NEW Blacklist version");
					}
				}
			} else {
				isNewVersion = false;
				Log.debug(">>> NO NEW Blacklist version");
			}
			mCallback.onCompletion(true);
		}
	}

	/**
	 * Keeps non-deleted raw contacts that have no account type. It also keeps non-deleted ones
	 * whose type is not a contacts sync adapter that either cannot upload or is blacklisted. With
	 * one such type t, the result is (account_type IS NULL AND deleted=0) OR (account_type != 't'
	 * AND deleted=0 ). With none, the second part is just deleted=0.
	 */
	public String getWhereForAccountsFiltering() {
		StringBuffer where = new StringBuffer();
		SyncAdapterType[] accountTypes = ContentResolver.getSyncAdapterTypes();

		where.append("(");
		where.append(RawContacts.ACCOUNT_TYPE);
		where.append(" IS NULL AND deleted=0) OR (");
		for (int i = 0; i < accountTypes.length; i++) {
			if (accountTypes[i].authority.equals(ContactsContract.AUTHORITY)) {
				if (!accountTypes[i].supportsUploading() || isAccountBlacklisted(accountTypes[i].accountType)) {
					where.append(RawContacts.ACCOUNT_TYPE); // this is account type !!!
					where.append(" != ");
					where.append("'");
					where.append(accountTypes[i].accountType);
					where.append("'");
					where.append(" AND ");
				}
			}
		}
		where.append("deleted=0 )");

		String retval = where.toString();
		Log.debug("Querying for Contacts using WHERE clause: '" + retval + "'");

		return retval;
	}

	/**
	 * Items are saved joined by #, with a trailing separator that split drops. With nothing saved,
	 * the list is empty and the version is an empty string, so an isNDR update still downloads.
	 */
	private Blacklist getStoredBlacklist() {
		List<String> storedList = new ArrayList<String>();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_BLACKLIST, 0);
		String pBlacklist = prefs.getString(PREF_KEY_BLACKLIST, "");
		if (!TextUtils.isEmpty(pBlacklist)) {
			String[] list = pBlacklist.split(PREF_BLACKLIST_SEPARATOR);
			storedList = Arrays.asList(list);
		}
		Blacklist storedBL = new Blacklist();
		storedBL.setItemsList(storedList, getAvailableGroups());
		storedBL.setVersion(prefs.getString(PREF_KEY_BLACKLIST_VERSION, ""));
		return storedBL;
	}

	private void storeBlacklist(Blacklist blacklist) {
		StringBuffer list = new StringBuffer();
		List<String> accList = blacklist.getItemsList();
		for (String s : accList) {
			list.append(s).append(PREF_BLACKLIST_SEPARATOR);
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_BLACKLIST, 0);
		Editor editor = prefs.edit();
		editor.putString(PREF_KEY_BLACKLIST_VERSION, blacklist.getVersion());
		editor.putString(PREF_KEY_BLACKLIST, list.toString());
		editor.commit();
	}

	/**
	 * Maps each lowercased account type to its visible groups, keyed by lowercased title with the
	 * group id as the value. Rows missing a title or account type are skipped. A repeated title
	 * within one account keeps the last id read.
	 */
	private Hashtable<String, Hashtable<String, String>> getAvailableGroups() {
		Hashtable<String, Hashtable<String, String>> result = new Hashtable<String, Hashtable<String, String>>();
		String[] projection = new String[] { ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE, ContactsContract.Groups.ACCOUNT_TYPE };
		String where = ContactsContract.Groups.GROUP_VISIBLE + "=1";
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Groups.CONTENT_SUMMARY_URI, projection, where,
				null, ContactsContract.Groups.ACCOUNT_TYPE + " ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String grId = cursor.getString(0);
				String title = cursor.getString(1);
				if (title != null && cursor.getString(2) != null) {
					title = title.toLowerCase();
					String accType = cursor.getString(2).toLowerCase();
					if (!result.containsKey(accType)) {
						result.put(accType, new Hashtable<String, String>());
					}
					result.get(accType).put(title, grId);
				}
			}
			cursor.close();
		}
		return result;
	}

	public boolean isNewVersion() {
		return this.isNewVersion;
	}

	/* 
	 * The method checks if merged contact has at least one non-blacklisted raw contact attached
	 * while building up internal merged/raw contact mappings
	 */
	public boolean hasNonBlacklistedRawContact(String mergedContactId) {
		boolean allBlackListed = true;
		ContentResolver cr = context.getContentResolver();
		String[] projection = { RawContacts._ID, RawContacts.ACCOUNT_TYPE };
		String selection = ContactsContract.RawContacts.CONTACT_ID + "=? AND ("
				+ getWhereForAccountsFiltering() + ")";
		String[] selectionArgs = { mergedContactId };

		Cursor rawContactsCursor = cr.query(RawContacts.CONTENT_URI, projection,
				selection, selectionArgs, null);
		List<RawContactDescriptor> rawContactList = new ArrayList<RawContactDescriptor>();
		if (rawContactsCursor != null) {
			while (rawContactsCursor.moveToNext()) {
				int idx = rawContactsCursor.getColumnIndex(RawContacts._ID);
				String rawId = rawContactsCursor.getString(idx);
				idx = rawContactsCursor
						.getColumnIndex(RawContacts.ACCOUNT_TYPE);
				String accountType = rawContactsCursor.getString(idx);
				// A raw contact without an account type is always kept. Otherwise it is kept only
				// when its account is not blacklisted and at least one of its groups is not.
				if (accountType == null
						|| (!areAllContactGroupsBlacklisted(rawId, accountType) && !isAccountBlacklisted(accountType))) {
					rawContactList.add(new RawContactDescriptor(rawId, accountType));
					allBlackListed = false;
				} else {
					Log.debug("SKIP BLACKILSTED RAW CONTACT with RawId = " + rawId);
				}
			}
			rawContactsCursor.close();
		}
		// A merged contact whose raw contacts are all skipped gets no new entry, but an entry from
		// an earlier call stays until init.
		if (!rawContactList.isEmpty()) {
			mergedToRawMappings.put(mergedContactId, rawContactList);
		}
		return !allBlackListed;
	}
}
