/*
 * Runs on its own thread to hash every contact in the ContactsContract contacts table, keyed by
 * contact id. The resulting map, or null when cancelled, goes to
 * ContactHashCalculator.hashingComplete. Progress is published through the inherited static
 * counters. A static builder also produces a WHERE clause that keeps device-local contacts and
 * contacts of sync accounts that are neither read-only nor matched by the configurable
 * account-type blacklist.
 */
package com.welrotec.pcb.democenter.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.VCardFormat20;
import com.cylevan.core.mobile.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Calculates hashes by launching an asynchronous thread that creates a
 * list of hashes by itself.
 */
public class AsyncContactHasher2x extends AsyncContactHasher {
	// Runtime information

	private Context context;
	private volatile boolean stopCalculation;
	private Hashtable<Integer, Integer> currentHashes; // current hash List

	@Override
	public void interrupt() {
		Log.debug("TRYING TO CANCEL HASHING");
		// Sets the flag before interrupting so the loop stops at its next row whether or not
		// anything checks the interrupt status.
		stopCalculation = true;
		super.interrupt();
	}

	public AsyncContactHasher2x(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		stopCalculation = false;
		currentHashes = generateHashList();
		ContactHashCalculator.hashingComplete(currentHashes);
	}

	/**
	 * Builds a map of contact id to vCard hash; returns null when cancelled.
	 */
	private Hashtable<Integer, Integer> generateHashList() {
		Log.debug("Iniziating Hashlist Calculation...");
		// Constant
		final String[] projection = { ContactsContract.Contacts._ID };

		Hashtable<Integer, Integer> hashList = new Hashtable<Integer, Integer>();

		Uri uri = ContactsContract.Contacts.CONTENT_URI;

		ContentResolver cr = context.getContentResolver();

		Cursor people = cr.query(uri, projection, // Which columns to return
				null, // Which rows to return (all rows)
				null, // Selection arguments (none)
				null);

		int id;

		Vector<Integer> alreadyDone = new Vector<Integer>();
		setCurrentHashIndex(0);
		setHashCount(people.getCount());
		Log.debug("contacts count after query: " + getHashCount());
		int i = 0;
		while (people.moveToNext()) {
			i++;
			// The index counts rows visited and is set before the cancel check and before hashing,
			// so it reaches the row count even when duplicate ids are skipped.
			setCurrentHashIndex(i);
			if (stopCalculation) {
				// reset stat variables
				Log.debug("HASHING CANCELED");
				setCurrentHashIndex(0);
				setHashCount(0);

				people.close();
				return null;
			}
			id = people.getInt(people
					.getColumnIndex(ContactsContract.Contacts._ID));
			
			//check for duplicates
			if (!alreadyDone.contains(new Integer(id))) {
				alreadyDone.add(new Integer(id));
				int hash = VCardFormat20.getHash(String.valueOf(id), cr);
				hashList.put(new Integer(id), new Integer(hash));
			}

		}

		// A zero hash count signals completion to pollers, matching the cancel path.
		setHashCount(0);
		people.close();
		return hashList;
	}

	/**
	 * Generates a WHERE clause specifying that only Contacts associated with device-local or with accounts valid for sync read/write should return contacts
	 * 
	 * @return The WHERE clause for such query
	 */
	public static String getWhereClauseForReadWriteEnabledContacts() {
		StringBuffer buf = new StringBuffer();

		//Get supported Sync Adapters
		SyncAdapterType[] accountTypes = ContentResolver.getSyncAdapterTypes();
		Log.debug("Scanning for Sync Accounts...");
		
		// Builds (account_type IS NULL AND deleted=0) OR (account_type != 'a' AND account_type !=
		// 'b' AND deleted=0), with one != term per excluded account type; with none excluded the
		// second group is just (deleted=0).
		buf.append("(");
		
		buf.append(RawContacts.ACCOUNT_TYPE);
		buf.append(" IS NULL");			
		buf.append(" AND ");
		buf.append(RawContacts.DELETED + "=0)");
		buf.append(" OR (");
		
		for(int i=0; i<accountTypes.length; i++) {
			if(accountTypes[i].authority.equals(ContactsContract.AUTHORITY)) {
				Log.debug("------------------");
				Log.debug("account authority: " + accountTypes[i].authority);
				Log.debug("account type: " + accountTypes[i].accountType);
				Log.debug("account is read only? " + !accountTypes[i].supportsUploading());
				Log.debug("------------------");
			}
			
			// An account type is excluded only for the contacts authority, and only when it is
			// blacklisted or its adapter does not support uploading, that is, when it is
			// read-only.
			if (
					
				(
					accountTypes[i].authority.equals(ContactsContract.AUTHORITY) 
						&& 
					isInBlackList(accountTypes[i].accountType) 
				) 
					|| 
				(
					accountTypes[i].authority.equals(ContactsContract.AUTHORITY) 
					&& 
					!accountTypes[i].supportsUploading()
				)
			
			)
			{
					buf.append(RawContacts.ACCOUNT_TYPE);
					buf.append(" != ");
					// Single quotes are doubled so the account type stays inside one SQL string
					// literal.
					buf.append("'"); buf.append(accountTypes[i].accountType.replace("'", "''")); buf.append("'");
					buf.append(" AND ");
			}
		}

		buf.append(RawContacts.DELETED + "=0)");
		String retval = new String(buf.toString());
		Log.debug("Querying for Contacts using WHERE clause: '" + retval + "'");
		return retval;
	}
	
	/**
	 * Matches case-insensitively by substring: the trimmed, lowercased account type is tested
	 * against each trimmed comma-separated entry of the AccountTypeBlackList setting, so the entry
	 * "exchange" matches the type "com.Exchange.sync".
	 */
	private static boolean isInBlackList(String accountType) {
		boolean blacklisted = false;
		String blacklist = RConf.getStr("AccountTypeBlackList", "roadsync");
		String[] blacklistArray = StringUtil.split(blacklist, ',', 0);
		
		Log.debug("BlackList: " + blacklist);
		for(int i=0; i<blacklistArray.length; i++) {
			if(accountType.toLowerCase().trim().indexOf(blacklistArray[i].toLowerCase().trim()) != -1) {
				Log.debug(accountType + " is blacklisted!");
				blacklisted = true;
				break;
			}
		}
		
		if(blacklisted==false)
			Log.debug(accountType + " is not blacklisted!");
		
		return blacklisted;
	}

	/**
	 * Flags the hashing loop to stop at its next iteration.
	 */
	public void cancel() {
		Log.debug("TRYING TO CANCEL HASHING");
		// Unlike interrupt, this only sets the flag; the loop sees it at its next row.
		stopCalculation = true;
	}
	
}
