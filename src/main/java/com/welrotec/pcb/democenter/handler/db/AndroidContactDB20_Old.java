/*
 * Connects a SyncML sync engine to the Android contacts provider. It lists raw contacts to send,
 * finds changes by comparing per-contact hashes with a stored hash table, and applies incoming
 * adds, updates and deletes as ContentProvider batches. init must run first: it opens the hash
 * database and fetches the trigger handler that the abort checks and hash updates use, and finish
 * closes that database. Incoming vCard text is parsed into ContactDetails, and each field kind
 * becomes Data rows through a pair of helpers. In those helpers a null id means a new contact
 * reached by back-reference to the batch's first insert. A non-null id means an existing raw
 * contact whose rows of that MIME type are deleted first. After each add, update and finalized
 * item, the hash table is written again so the next change scan compares against it.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import com.welrotec.pcb.democenter.ScreenContactGroupSelection;
import com.welrotec.pcb.democenter.services.AsyncContactHasher2x;
import com.welrotec.pcb.democenter.services.ContactHashCalculator;
import com.welrotec.pcb.democenter.sql.HashDBAdapter;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.VCardFormat20_Old;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.ItemDBHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contact store for the SyncML engine: the engine calls init, then either getAllItems or
 * getChangedItems, then loadData and read for outgoing items, processItems for incoming ones,
 * finalizeItem per result, and finish at the end.
 */
public class AndroidContactDB20_Old implements ItemDBHandler{

	/**
	 * Resolver taken from the constructor's context; every query, batch, insert and delete in this
	 * class goes through it.
	 */
	private ContentResolver cr;
	/**
	 * Hash history keyed by raw contact id. It stays null until init creates and opens it, and
	 * finish closes it.
	 */
	private HashDBAdapter hashDBAdapter;
	/**
	 * Set in init; getAllItems, getChangedItems and upd poll it between steps and stop early when
	 * a sync is aborted.
	 */
	private SyncTriggerHandler syncTriggerHandler;
	private Context context;
	/**
	 * Always Data.CONTENT_URI; the insert helpers and upd write their rows here.
	 */
	private Uri contactDataUri;
	private boolean ungroupedContactsAreVisible;
	/**
	 * Filled by initContactSelection from the probe in GetDefaultAccountNameAndType; empty strings
	 * if the probe fails.
	 */
	private String accountType = null;
	private String accountName = null;
	/**
	 * Account given to raw contacts created by add. Both values stay null unless the constructor
	 * finds one of the two matching contact sync adapters.
	 */
	private String newContactAccountName;
	private String newContactAccountType;
	/**
	 * Captured once in the constructor and handed to the group filter in getAllItems.
	 */
	private SyncAdapterType[] syncAdapterTypes;
	
	/**
	 * Matches a semicolon not preceded by a backslash, so escaped separators stay inside a name
	 * part: "Doe;Jo\;hn" splits into "Doe" and "Jo\;hn".
	 */
	private static final String SEMICOLON_REGEX = "(?<!\\\\);";
	/**
	 * Matches a backslash not preceded by another backslash. Replacing it with nothing turns
	 * "Jo\;hn" into "Jo;hn" after the split.
	 */
	private static final String ESCAPE_CHAR_REGEX = "(?<!\\\\)\\\\";
	/**
	 * Fallback for missing name parts; the insert helpers also skip field values equal to it.
	 */
	private static final String NULL_STR = "";
	private static final String AND = " AND ";

	/**
	 * Picks the account for new contacts by scanning the sync adapters registered on the device.
	 * Only adapters for the contacts authority with one of two exact account types set the pair.
	 * If both are present, the one listed later wins because the loop never breaks.
	 */
	public AndroidContactDB20_Old(Context context)
	{
		this.context = context;
		this.cr = context.getContentResolver();
		contactDataUri = ContactsContract.Data.CONTENT_URI;
		syncAdapterTypes = ContentResolver.getSyncAdapterTypes(); 

		newContactAccountName = null;
		newContactAccountType = null;
		
		for ( int i=0; i<syncAdapterTypes.length;i++)
		{
			if ( syncAdapterTypes[i].authority.equals( "com.android.contacts"))
			{
				if ( syncAdapterTypes[i].accountType.equals( "com.sonyericsson.localcontacts"))
				{
					newContactAccountName = "Phone contacts";
					newContactAccountType = "com.sonyericsson.localcontacts";
				}
				else if ( syncAdapterTypes[i].accountType.equals( "com.mobileleader.sync"))
				{
					newContactAccountName = "LG PC Suite";
					newContactAccountType = "com.mobileleader.sync";
				}
			}
		}
	}
	
	/**
	 * Runs the account probe and then the visibility lookup for that account. getAllItems calls it
	 * at the start of every full listing, so each call inserts and deletes a probe contact.
	 */
	private void initContactSelection(){
		String[] result = this.GetDefaultAccountNameAndType(cr);
		
		accountName = result[0];
		accountType = result[1];
		
		ungroupedContactsAreVisible = getUngroupedContactsVisible(cr, accountName, accountType);
	}
	
	/** 
	 * Check whether the ungrouped contacts of the given account are visible or not
	 */
	public static boolean getUngroupedContactsVisible(ContentResolver cr, String accountName, String accountType) {
	    // Reads the Settings rows for exactly this account type and name. String.valueOf turns a
	    // null argument into the text "null", so a null account only matches a row holding that
	    // literal text.
	    Cursor qGroups = null;
	    boolean ungroupedVisible = false;
	    String[] projection = new String[] { ContactsContract.Settings.ACCOUNT_NAME,
	            ContactsContract.Settings.UNGROUPED_VISIBLE, ContactsContract.Settings.ACCOUNT_TYPE };
	    qGroups = cr.query(ContactsContract.Settings.CONTENT_URI, projection,
	            ContactsContract.Settings.ACCOUNT_TYPE + "=?"
	                    + AND + ContactsContract.Settings.ACCOUNT_NAME + "=?",
	            new String[] { String.valueOf(accountType), String.valueOf(accountName) }, null);
	    // Returns true as soon as any matching row has UNGROUPED_VISIBLE equal to 1. With no
	    // matching rows the result stays false.
	    while (qGroups.moveToNext()) {
	        int col = qGroups.getColumnIndex(ContactsContract.Settings.UNGROUPED_VISIBLE);
	        if (qGroups.getInt(col) == 1) {
	            Log.debug("Ungrouped contacts of account type" + " + " + accountType + " are visible");
	            ungroupedVisible = true;
	            break;
	        }
	    }
	    qGroups.close();
	    return ungroupedVisible;
	}
	
	/** 
	 * Returns Default Account Name and Type
	 */
	public static String[] GetDefaultAccountNameAndType(ContentResolver cr) {
	    String accountType = NULL_STR;
	    String accountName = NULL_STR;
	    long rawContactId = 0;
	    Uri rawContactUri = null;
	    ContentProviderResult[] cpResults = null;
	    // The probe inserts one raw contact with a null account name and type, then reads back
	    // which account the provider stored on that row.
	    ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
	    opList.add(ContentProviderOperation
	            .newInsert(ContactsContract.RawContacts.CONTENT_URI)
	            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
	            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
	            .build());
	    try {
	        cpResults = cr.applyBatch(ContactsContract.AUTHORITY, opList);
	    } catch (Exception e) {
	        e.printStackTrace();
	        // If the batch fails, both results are the empty strings set above.
	        return new String[] { accountName, accountType };
	    } finally {
	        opList.clear();
	    }
	    // The batch holds a single insert, so the loop leaves the URI and id of that one new raw
	    // contact.
	    for (ContentProviderResult cpResult: cpResults) {
	        rawContactUri = cpResult.uri;
	        rawContactId = ContentUris.parseId(rawContactUri);
	    }
	    Cursor cursorAccount = cr.query(ContactsContract.RawContacts.CONTENT_URI,
	            new String[] {
	                    ContactsContract.RawContacts.ACCOUNT_TYPE,
	                    ContactsContract.RawContacts.ACCOUNT_NAME
	            }, ContactsContract.RawContacts._ID + "=?", new String[] {String.valueOf(rawContactId)}, null);

	    // When the row cannot be read back, both values stay empty.
	    if (cursorAccount.moveToFirst() && (!cursorAccount.isAfterLast())) {
	        accountType = cursorAccount
	                        .getString(cursorAccount.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
	        accountName = cursorAccount
	                        .getString(cursorAccount.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
	    }
	    // Removes the probe row again before returning.
	    cr.delete(rawContactUri, null, null);
	    cursorAccount.close();
	    // The name comes first and the type second; initContactSelection relies on this order.
	    return new String[] { accountName, accountType };
	}

	@Override
	public boolean add(SyncItem item) 
	{
		// String.valueOf on the char array gives the full vCard text that is parsed here.
		ContactDetails details = VCardFormat20_Old.deserialize(String.valueOf(item.m_Data));
		String id = null;
		
		try {
		ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
		// Operation 0 of the batch is the raw contact insert. Every Data insert in this batch
		// back-references index 0 to get the new raw contact's id before that id is known.
		int backRefIndex = 0;

		op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI) 
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, newContactAccountType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, newContactAccountName)
	            .build());
		
		// Split at unescaped semicolons in the order family;given;middle;prefix. For example,
		// "Doe;John;Q;Dr" gives lastName "Doe", firstName "John", middleName "Q" and prefix "Dr".
		// Parts that are missing stay null, except lastName, which falls back to the empty string.
		String[] splitName = details.name.split(SEMICOLON_REGEX);
		String firstName = null;
		String middleName = null;
		String prefix = null;
		String lastName = null;
		
		if(splitName.length > 0)
			lastName = splitName[0].replaceAll(ESCAPE_CHAR_REGEX, "");
		if(splitName.length > 1)
		{
			firstName = splitName[1].replaceAll(ESCAPE_CHAR_REGEX, "");
			if(firstName == null)
				firstName = NULL_STR;
		}
		if(splitName.length > 2)
		{
			middleName = splitName[2].replaceAll(ESCAPE_CHAR_REGEX, "");		
			if(middleName == null)
				middleName = NULL_STR;
		}
		if(splitName.length > 3)
		{
			prefix = splitName[3].replaceAll(ESCAPE_CHAR_REGEX, "");
			if(prefix == null)
				prefix = NULL_STR;
		}
		if(lastName == null)
		{
			lastName = NULL_STR;
		}

		op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
	            .withValueBackReference(
	                    Phone.RAW_CONTACT_ID, 
	                    backRefIndex) 
	            .withValue(
	                    ContactsContract.Data.MIMETYPE, 
	                    StructuredName.CONTENT_ITEM_TYPE) 
	            .withValue(
	                    StructuredName.GIVEN_NAME, 
	                    firstName) 
	            .withValue(
	                    StructuredName.MIDDLE_NAME,
	                    middleName) 
	            .withValue(
	                    StructuredName.PREFIX, 
	                    prefix) 
	            .withValue(
	                    StructuredName.FAMILY_NAME, 
	                    lastName)
	            .build());
		
		// A null id makes each helper use the back-reference and skip its delete step, because a
		// new contact has no old rows.
		insertPhoneValues(details.numbers, op_list, backRefIndex, null);
		// id is still null at this point, so date rows are also inserted by back-reference.
		insertDateValues(details.dates, op_list, backRefIndex, id);
		insertEmailValues(details.emails, op_list, backRefIndex, null);
		insertAdressValues(details.adresses, op_list, backRefIndex, null);
		insertImValues(details.instantMessaging, op_list, backRefIndex, null);
		insertNotesValues(details.notes, op_list, backRefIndex, null);
		insertUrlValues(details.urls, op_list, backRefIndex, null);
		insertNickValues(details.nicks, op_list, backRefIndex, null);
	
		insertOrganizationValues(details.organizations, details.titles,op_list, backRefIndex, null);
		
	    // cpr[0] is the result of the raw contact insert, and its last path segment is the new raw
	    // contact id.
	    ContentProviderResult[] cpr = cr.applyBatch(ContactsContract.AUTHORITY, op_list);
	    Uri path = cpr[0].uri;
	    
	    id = path.getLastPathSegment();
	    Log.debug("ADDED NEW CONTACT WITH ID: " + id);
	    if(details.photo != null)
	    {
	    	// The photo is written after the batch because setContactPhoto needs the real id, not
	    	// a back-reference.
	    	setContactPhoto(details.photo, Long.parseLong(id));
	    }
		} catch (Exception e) {
			e.printStackTrace();
			Log.debug("ADD FAILED: " + e);
			return false;
		}
		item.m_ClientID = id;
		// addOnly true inserts a fresh hash row without trying an update first, since this id has
		// no history yet.
		updateHashlist(item.m_ClientID, true, item.m_hashCode);
		return true;
	
		
	}

	/**
	 * Stores the item's hash for the given id. A hash of 0 means "not supplied", and the value is
	 * then computed from the stored contact. Unless addOnly is set, it first tries to update an
	 * existing row and inserts a new one only when the update reports false. Integer.parseInt
	 * throws on a non-numeric id.
	 */
	private void updateHashlist(String id, boolean addOnly, int hash ) {
		/* calculate hash of item*/
		if(hash == 0)
			hash = VCardFormat20_Old.getHash(id, cr);
		
		/* add hash to history*/		
		boolean updated = false;
		if(!addOnly)
		{
			updated = hashDBAdapter.updateHash(Integer.parseInt(id), hash);
		}
		if(!updated)
			hashDBAdapter.insertHash(Integer.parseInt(id), hash);
	}
	
	@Override
	public void close(SyncItem syncItem, boolean copy, String fileName) {

	}

	@Override
	public void closeStreams() {

	}

	/**
	 * Deletes one raw contact and its hash row. If the raw contact belonged to an aggregate
	 * contact, it then writes a keep-together aggregation exception linking it with a raw contact
	 * still in that aggregate.
	 */
	@Override
	public boolean del(SyncItem item) {
		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		try {
			String aggregationID = null;
			try {
				// Finds the aggregate contact id from any Data row of the raw contact; the first
				// non-null value wins.
				Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.CONTACT_ID },
						ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] { item.m_ClientID }, null);

				while (c.moveToNext()) {
					aggregationID = c.getString(c
							.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					if(aggregationID != null)
						break;	
				}
				c.close();
			} catch (Exception e) {
				Log.debug("error on updating aggregation id.." + e);
				aggregationID = null;
			}

			// The raw contact is removed first, and the hash row after it, so the next change scan
			// does not report it again.
			cr.delete(uri, ContactsContract.RawContacts._ID + "=?", new String[] { item.m_ClientID });
			Log.debug("DELETING CONTACT ID: " + item.m_ClientID);
			hashDBAdapter.deleteHash(Integer.parseInt(item.m_ClientID));
			if(aggregationID == null)
				return true;
			
			// A single update operation is built: keep-together, with RAW_CONTACT_ID1 set to the
			// deleted raw contact.
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
            builder.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
            builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, item.m_ClientID);
            ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();

			try {
				Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
						new String[] { ContactsContract.RawContacts.CONTACT_ID,
								ContactsContract.RawContacts._ID },
						ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { aggregationID }, null);

					int i = 0;
				// Each row calls withValue on the same key, so the built operation carries only
				// the id of the last raw contact the cursor returned.
				while (c.moveToNext()) {
					String rawContactId = c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID));
					i++;
			    	builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactId);

				}
				c.close();
				// The operation is applied only when the aggregate still has at least one raw
				// contact.
				if(i>0){
					op_list.add(builder.build());
					cr.applyBatch(ContactsContract.AUTHORITY, op_list);
					}
			    
			} catch (Exception e2) {
			}
		
		} catch (Exception e) {
			// Only failures in the delete itself or in removing the hash reach this branch and
			// return false; failures in the aggregation step are swallowed above.
			Log.debug("error deleting item..." + e + e.getMessage());
			return false;

		}
		return true;

	
	}
	

	@Override
	public void finalizeItem(SyncItem item) {

		// For deletes, and for commands equal to 200 or 211, the hash row is dropped. Every other
		// command refreshes it from m_hashCode, which updateHashlist recomputes when it is 0.
		if (item.m_Command == SyncML.fDel || item.m_Command == 200 || item.m_Command == 211)
		{
			hashDBAdapter.deleteHash(Integer.parseInt(item.m_ClientID));
		}
		else
		{
			updateHashlist(item.m_ClientID, false, item.m_hashCode);
		}
	}

	/**
	 * Also called from the abort branches of getAllItems, getChangedItems and upd, so the hash
	 * database is closed whenever those methods return false because of an abort.
	 */
	@Override
	public void finish() {
		/* close hashDB*/
		hashDBAdapter.close();

	}

	/**
	 * Full listing: refreshes the account selection, clears the whole hash table, and adds one
	 * fAdd SyncItem per raw contact that passes both the read/write filter and the group filter.
	 * Returns false on abort or when no where clause is available.
	 */
	@Override
	public boolean getAllItems(Vector dataList, DataStoreItem dataStoreItem) {
		Log.debug("getAllItems - AndroidContactDB20_Old");

		initContactSelection();
		
		// Every stored hash is removed here, before any contact is listed.
		hashDBAdapter.deleteAllHashes();
		String[] projection = 
		{		
			ContactsContract.RawContacts._ID,
			ContactsContract.RawContacts.ACCOUNT_TYPE
		};
		
		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
	     
		String[] groups = ScreenContactGroupSelection.load(this.context);
		
	    // A null clause ends the listing with false, without querying.
	    String where = AsyncContactHasher2x.getWhereClauseForReadWriteEnabledContacts();
		
		if(where !=null)
		{
			Cursor cursor = cr.query(uri, projection, where, null, null);
			int count = cursor.getCount();
			Log.debug("Retrieved " + count + " contacts from database.");
			
			// Ids already handled are skipped, so each raw contact yields at most one SyncItem.
			// contains is a linear search, so the cost grows with the square of the row count.
			Vector<Integer> alreadyDone = new Vector<Integer>();
			while(cursor.moveToNext()) 
			{
				// Checked once per row. On abort the cursor and the hash database are closed and
				// the listing reports failure, although items added so far stay in dataList.
				if(syncTriggerHandler.isSyncAborted())
				{
					cursor.close();
					this.finish();
					return false;
				}

				int idIdx  = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
				// Rows without an _ID column index are skipped.
				if (idIdx >= 0) {
					int id = cursor.getInt(idIdx);
					
					int idType = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
					String type = cursor.getString(idType);
					
					if(!alreadyDone.contains(new Integer(id)))
					{
						alreadyDone.add(new Integer(id));
						
						if ( ScreenContactGroupSelection.isCorrectGroup( id, groups, cr, type, syncAdapterTypes) )
						{
							Log.debug("Contact ID " + id + " WILL BE INCLUDED IN THIS SYNC.");
							SyncItem syncItem = new SyncItem(SyncML.fAdd, String.valueOf(id), "text/x-vcard", SCLEngine.fContacts, this);					        
							dataList.add(syncItem);
						}
					}
				}
			}
			
			cursor.close();
		}
		else
		{
			return false;
		}
		Log.debug("getAllItems DONE!");
		return true;
	}

	/**
	 * Incremental listing: hashes every current contact and compares each hash with the stored
	 * one. Missing history gives ADD, a different value gives UPD, and a stored id with no current
	 * contact gives DEL. Contacts whose hash is unchanged produce no item.
	 */
	@Override
	public boolean getChangedItems(Vector dataList) {
		Log.debug("getChangedItems - AndroidContactDB20_Old");
		
		ContactHashCalculator.restartHashing(context);
		
		/* Get hashes of all current items. */
		Hashtable<Integer, Integer> newHashes = ContactHashCalculator.getHashList(context);
		// A null hash list is treated like an abort: the hash database is closed and false is
		// returned.
		if(syncTriggerHandler.isSyncAborted() || newHashes == null)
		{
			this.finish();
			return false;
		}

		Enumeration<Integer> e = newHashes.keys();

		/* compare hashes and store changes*/
		Hashtable<Integer, String> h = new Hashtable<Integer, String>();

		while(e.hasMoreElements()) 
		{
			if(syncTriggerHandler.isSyncAborted())
			{
				this.finish();
				return false;
			}
			Integer contactID = e.nextElement();

			int hash = newHashes.get(contactID);

			// -1 is treated as "no stored hash". For example, stored 42 and current 42 give
			// nothing, stored 42 and current 17 give UPD, and stored -1 gives ADD.
			int hash_old = hashDBAdapter.getHash(contactID);
			
			/* for new entries */
			if(hash_old == -1) 
			{
				h.put(contactID, "ADD");
			}
			/* for changed entries */
			else if(hash_old!=hash)
			{
				h.put(contactID, "UPD");
			}

		}

		/* mark entries that no longer exist as deleted */
		Cursor curOldHashes = hashDBAdapter.getAllHashes();
		while(curOldHashes.moveToNext()) {
			if(syncTriggerHandler.isSyncAborted())
			{
				curOldHashes.close();
				this.finish();
				return false;
			}

			int colID = curOldHashes.getColumnIndex("conID");
			int contactID = curOldHashes.getInt(colID);
			
			// An id can only reach DEL when it is absent from newHashes, so it never overwrites an
			// ADD or UPD placed above.
			if(newHashes.get(contactID) == null)
				h.put(contactID, "DEL");
		}
		curOldHashes.close();
		/* store all syncItems with actions*/
		
	    SyncItem syncItem = null;
	    
		try
		{
			Enumeration<Integer> Dataset = h.keys();
			while(Dataset.hasMoreElements())
			{
				if(syncTriggerHandler.isSyncAborted())
				{
					this.finish();
					return false;
				}
				int tmpID = Dataset.nextElement();
				String tmpValue =  h.get((Integer)tmpID);
				// Every value in h is one of DEL, ADD or UPD, so syncItem is always reassigned
				// before it is added.
				if (tmpValue.equals("DEL"))
					syncItem = new SyncItem(
							SyncML.fDel, 
							String.valueOf(tmpID), 
							"text/x-vcard", 
							SCLEngine.fContacts, this);
				else if (tmpValue.equals("ADD"))
					syncItem = new SyncItem(
							SyncML.fAdd, 
							String.valueOf(tmpID), 
							"text/x-vcard", 
							SCLEngine.fContacts, this);
				else if (tmpValue.equals("UPD"))
					syncItem = new SyncItem(
							SyncML.fUpd, 
							String.valueOf(tmpID), 
							"text/x-vcard", 
							SCLEngine.fContacts, this);
				
				
				Log.debug("Contact ID " + tmpID + " WILL BE INCLUDED IN THIS SYNC WITH ACTION " + tmpValue);
				
				dataList.addElement(syncItem);
			}
			
			Log.debug("getChangedItems DONE!");
			return true;
		} catch (Exception ex) {
			return false;
		}
		
	}

	@Override
	public long getOverallLength(SyncItem syncItem, boolean streaming) {
		// The length is counted in chars of the loaded vCard text, whatever the streaming flag is.
		return syncItem.m_Data.length;
	}

	@Override
	public void init() {
		// Must run before any method that uses the hash database or the abort check. A repeated
		// init closes the previous adapter before opening a new one.
		syncTriggerHandler = SyncMLClient.getInstance().getSyncTriggerHandler();
		if(hashDBAdapter != null)
		{
			hashDBAdapter.close();
		}
		hashDBAdapter = new HashDBAdapter(context);
		hashDBAdapter.open();


	}

	@Override
	public boolean loadData(SyncItem item) {
		/*read contact from Database*/
		String data = VCardFormat20_Old.serialize(context, item.m_ClientID, true).toString();
		item.m_hashCode = VCardFormat20_Old.getHash(item.m_ClientID, cr);
		item.m_Data = data.toCharArray();
		
		return true;

	}

	@Override
	public boolean mov(SyncItem item) {
		// Moves need no action for contacts and are reported as successful.
		return true;
	}

	@Override
	public void notifyEvent(int runState, int currentStep, int totalSteps,
			Object action, Object actionParam) {

	}

	@Override
	public boolean open(SyncItem syncItem, String clientID, String serverID) {
		// Stream-style opening is not supported and always reports failure.
		return false;
	}

	/**
	 * Applies each pending incoming item with the matching handler and stores the outcome on its
	 * ProcessItem. Items not marked for processing, or already done, are skipped.
	 */
	@Override
	public void processItems(Vector processItems) {
		Enumeration items = processItems.elements();
		while(items.hasMoreElements()) {
			ProcessItem pi = (ProcessItem) items.nextElement();
			SyncItem syncMe = pi.syncItem;
			if(!pi.processItem || pi.done) 
			{ // This item was already handled or failed.
				continue;
			}
			if(syncMe.m_Command == SyncML.fAdd) {
				// An add whose data is null is neither applied nor marked done, and it does not
				// advance the progress bar.
				if(syncMe != null && syncMe.m_Data != null) {
					pi.success = add(syncMe);
					pi.done = true;
					SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
				}

			} else {
				if(syncMe.m_Command == SyncML.fUpd) {
					pi.success = upd(syncMe);
				}  else if(syncMe.m_Command == SyncML.fDel) {
					pi.success = del(syncMe);
				} else if(syncMe.m_Command == SyncML.fMov) {
					pi.success = mov(syncMe);
				} else {
					pi.success = false;	
				}
				SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
				pi.done = true;
			}
 
			
		}	
	}

	/**
	 * Returns the next chunk of m_Data, starting at m_OverallBytesRead and at most reqestedDataLen
	 * chars long, then advances both counters. For example, with 100 chars, 60 already read and a
	 * request of 50, it copies chars 60 to 99, returns 40 chars and sets the total to 100. A
	 * further call then returns an empty array.
	 */
	@Override
	public char[] read(SyncItem syncItem, long reqestedDataLen) {
		long length = 0;
		char[] retval;

		length = syncItem.m_Data.length - syncItem.m_OverallBytesRead;

		if(length > reqestedDataLen)
		{
			length = reqestedDataLen;
		}

		retval = new char[(int) length];
		System.arraycopy(syncItem.m_Data, (int) syncItem.m_OverallBytesRead, retval, 0, (int)length);

		syncItem.m_LastBytesRead = length;
		syncItem.m_OverallBytesRead += length;

		return retval;
	}

	@Override
	public void removeAllItems() {
	//TODO use rawContact delete for one step deletion
	Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.CONTACT_ID}, null, null, null);		
	while (c.moveToNext())
	{
		String aggregationID = c.getString(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
		if (aggregationID != null){
			cr.delete( Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, aggregationID), null, null);
		}
		
	}
	c.close();
		
	}

	@Override
	public boolean upd(SyncItem item) {
		// The data is parsed before the abort check, so a parse exception here is thrown out of
		// upd rather than returned as false.
		ContactDetails details = VCardFormat20_Old.deserialize(String.valueOf(item.m_Data));

		if(syncTriggerHandler.isSyncAborted())
		{
			this.finish();

			return false;
			
		}
		String id = item.m_ClientID;
		Log.debug("UPDATING CONTACT ID: " + id);
		
		try {
		ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
		int backRefIndex = 0;
		// Same family;given;middle;prefix split as in add, but here backslash escapes are kept
		// inside the parts.
		String[] splitName = details.name.split(SEMICOLON_REGEX);
		String firstName = null;
		String middleName =null;
		String prefix = null;
		String lastName = null;
		
		if(splitName.length > 0)
			lastName = splitName[0];
		if(splitName.length > 1)
			firstName = splitName[1];
		if(splitName.length > 2)
		{
			middleName = splitName[2];
			if(middleName == null)
				middleName = NULL_STR;
		}
		if(splitName.length > 3)
		{
			prefix = splitName[3];		
			if(prefix == null)
				prefix = NULL_STR;
		}
		
		if(firstName == null)
			firstName = NULL_STR;
		if(lastName == null)
		{
			lastName = NULL_STR;
		}

		// Old name rows are deleted by the first operation of the batch, ahead of the new rows.
		// Each insert helper below does the same for its own MIME type.
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + " AND " 
		+ ContactsContract.Data.MIMETYPE + "=" + "'" +  StructuredName.CONTENT_ITEM_TYPE + "'";
		
		// The name row is rewritten and flagged both primary and super primary.
		op_list.add(ContentProviderOperation.newDelete(contactDataUri).withSelection(where, null).build()); 
		
		op_list.add( 
				ContentProviderOperation.newInsert(contactDataUri) 
	            .withValue(
	                    ContactsContract.Data.RAW_CONTACT_ID, 
	                    id) 
	            .withValue(
	                    ContactsContract.Data.MIMETYPE, 
	                    StructuredName.CONTENT_ITEM_TYPE) 
	            .withValue(
	                    StructuredName.GIVEN_NAME, 
	                    firstName) 
	            .withValue(
	                    StructuredName.FAMILY_NAME, 
	                    lastName) 
	            .withValue(
	                    StructuredName.MIDDLE_NAME, 
	                    middleName) 
	            .withValue(
	                    StructuredName.PREFIX, 
	                    prefix) 
	            .withValue(
	                    Data.IS_SUPER_PRIMARY, 
	                    1) 
	            .withValue(
	                    Data.IS_PRIMARY, 
	                    1) 
	            .build()); 
	
			// With a non-null id, every helper first deletes all existing rows of its MIME type,
			// then inserts the new ones. A field kind the vCard lacks therefore ends up with no
			// rows at all.
			insertPhoneValues(details.numbers, op_list, backRefIndex, id);
			insertDateValues(details.dates, op_list, backRefIndex, id);
			insertEmailValues(details.emails, op_list, backRefIndex, id);
			insertAdressValues(details.adresses, op_list, backRefIndex, id);
			insertImValues(details.instantMessaging, op_list, backRefIndex, id);
			insertNotesValues(details.notes, op_list, backRefIndex, id);
			insertUrlValues(details.urls, op_list, backRefIndex, id);
			insertNickValues(details.nicks, op_list, backRefIndex, id);
			insertOrganizationValues(details.organizations, details.titles, op_list, backRefIndex, id);

		    // All deletes and inserts go through one batch, so the old rows are removed before the
		    // new rows of the same type are added.
		    cr.applyBatch(ContactsContract.AUTHORITY, op_list);
		    if(details.photo != null)
		    {
		    	setContactPhoto(details.photo, Long.parseLong(id));
		    }
		    // Passing 0 forces the hash to be recomputed from the stored contact after the batch
		    // and the photo write.
		    updateHashlist(item.m_ClientID, false, 0);
			} catch (Exception e) {
				// Any failure returns false, and the hash row keeps its old value.
				return false;
			}
		return true;
	}

	/**
	 * Website rows. Entries with a null value are skipped here, and empty ones inside
	 * insertUrlValue, so neither kind produces a row.
	 */
	private void insertUrlValues(Vector<PIMField> urls,	ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		/*delete old entries*/
		if(id!=null)
		{
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + " AND " 
			+ ContactsContract.Data.MIMETYPE+ "=" + "'" + Website.CONTENT_ITEM_TYPE + "'";
		
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, null).build()); 
		}
		
		
		Enumeration<PIMField> e = urls.elements();

		while (e.hasMoreElements()) 
		{	
			PIMField adr = e.nextElement();
			if (adr.value != null) 
			{
				insertUrlValue(adr, op_list, backRefIndex,id);
			}
		}		
	}
	
	/**
	 * The type code comes straight from the parsed field. Only the way RAW_CONTACT_ID is set
	 * differs between the two branches: back-reference for a new contact, literal id for an
	 * existing one.
	 */
	private void insertUrlValue(PIMField url, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		if (url.value != null && !url.value.equals(NULL_STR)) 
		{
			if(id == null)
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValueBackReference(
			                    Phone.RAW_CONTACT_ID, 
			                    backRefIndex) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Website.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Website.TYPE, 
			                    url.type) 
			            .withValue(
			                    Website.URL, 
			                    url.value) 
			            .build() 
					); 
			}
			else
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValue(
			                    ContactsContract.Data.RAW_CONTACT_ID, 
			                    id) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Website.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Website.TYPE, 
			                    url.type) 
			            .withValue(
			                    Website.URL, 
			                    url.value) 
			            .build() 
					); 
			}
		}	
	}
	
	/**
	 * The urls parameter holds the nickname fields; each entry with a value becomes one Nickname
	 * row.
	 */
	private void insertNickValues(Vector<PIMField> urls,	ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		
		/*delete old entries*/
		if(id!=null)
		{
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + AND 
			+ ContactsContract.Data.MIMETYPE + "=" + "'" + Nickname.CONTENT_ITEM_TYPE + "'";		
		
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, null).build()); 
		}
		
		
		
		Enumeration<PIMField> e = urls.elements();
		
		while (e.hasMoreElements()) 
		{	
			PIMField adr = e.nextElement();
			if (adr.value != null) 
			{
				insertNickValue(adr, op_list, backRefIndex,id);
			}
		}
		
	}
	
	private void insertNickValue(PIMField url, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) 
	{
		if (url.value != null && !url.value.equals(NULL_STR)) 
		{
			if(id == null)
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValueBackReference(
			                    Phone.RAW_CONTACT_ID, 
			                    backRefIndex) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Nickname.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Nickname.TYPE, 
			                    url.type) 
			            .withValue(
			                    Nickname.NAME, 
			                    url.value) 
			            .build() 
					); 
			}
			else
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValue(
			                    ContactsContract.Data.RAW_CONTACT_ID, 
			                    id) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Nickname.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Nickname.TYPE, 
			                    url.type) 
			            .withValue(
			                    Nickname.NAME, 
			                    url.value) 
			            .build() 
					);	
			}
		}	
	}

	/**
	 * Pairs organizations with titles by equal key. In the first pass each org takes the first
	 * unused title with its key and marks that title's key -2 as used; this changes the caller's
	 * titles vector. In the second pass each title not marked is written with the first org of the
	 * same key, or alone. For example, org key 1 "Acme" with titles key 1 "CEO" and "CTO" gives
	 * the rows Acme/CEO and then Acme/CTO.
	 */
	private void insertOrganizationValues(Vector<PIMField> orgs, Vector<PIMField> titles,	ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		
		/*delete old entries*/
		if(id!=null)
		{
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + " AND " 
			+ ContactsContract.Data.MIMETYPE + "=" + "'" + Organization.CONTENT_ITEM_TYPE + "'";
		
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, null).build()); 
		}
		
		Enumeration<PIMField> e = orgs.elements();
		
		while (e.hasMoreElements()) 
		{	
			PIMField org = e.nextElement();
			PIMField title = null;
			
			for(int i = 0;i<titles.size();i++) 
			{
				PIMField titleTmp = titles.elementAt(i);
				if(titleTmp != null)
				{
					if(titleTmp.key == org.key)
					{
						title = titleTmp;
						titles.elementAt(i).key=-2;
						break;
					}
				}
			}
			
			
			if (org.value != null) 
			{
				insertOrganizationValue(org, title, op_list, backRefIndex,id);
			}
		}
		
		for(int i = 0;i<titles.size();i++) 
		{
			PIMField org = null;
			PIMField title = titles.elementAt(i);
			if(title != null)
			{
				// -2 serves as the "already paired" marker, so a title whose own key is -2 is also
				// skipped here.
				if(title.key != -2)
				{
					for(int j = 0; j<orgs.size(); j++)
					{
						PIMField orgTmp = orgs.elementAt(j);
						if(orgTmp != null)
						{
							if(title.key == orgTmp.key)
							{
								org = orgTmp;
								break;
							}
						}
					}
					if (title.value != null) 
					{
						insertOrganizationValue(org, title, op_list, backRefIndex,id);
					}
				}
			}
		}
	}
	
	/**
	 * Writes one Organization row. Company and title come from the two fields when both are
	 * present; otherwise only the one that is set is used. An org value of exactly ";" counts as
	 * no organization.
	 */
	private void insertOrganizationValue(PIMField org, PIMField title,  ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) 
	{
		if(title != null || org != null)
		{
			if(org!=null)
			{
				if(org.value != null)
				{
				
					
					if(org.value.equals(";"))
					{
						org = null;
					}
				}
			}
			
			// With both parts present, the row's type comes from the org field.
			if (title != null && title.value != null && org != null && org.value != null) 
			{
				if(id == null)
				{
				//ich kann dafür auch Phone nehmen
					op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValueBackReference(
			                    Phone.RAW_CONTACT_ID, 
			                    backRefIndex) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Organization.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Organization.TYPE, 
			                    org.type) 
			            .withValue(
			                    Organization.COMPANY, 
			                    org.value) 
			            .withValue(
			                    Organization.TITLE, 
			                    title.value) 
			            .build() 
					);
				}
				else{			
					op_list.add(
							ContentProviderOperation.newInsert(contactDataUri) 
				            .withValue(
				                    ContactsContract.Data.RAW_CONTACT_ID, 
				                    id) 
				            .withValue(
				                    ContactsContract.Data.MIMETYPE, 
				                    Organization.CONTENT_ITEM_TYPE) 
				            .withValue(
				                    Organization.TYPE, 
				                    org.type) 
				            .withValue(
				                    Organization.COMPANY, 
				                    org.value) 
				            .withValue(
				                    Organization.TITLE, 
				                    title.value) 
				            .build() 
						);						
				}
			}
			else if(title == null && org != null && org.value != null)
			{
				if(id == null)
				{
					op_list.add(
							ContentProviderOperation.newInsert(contactDataUri) 
				            .withValueBackReference(
				                    Phone.RAW_CONTACT_ID, 
				                    backRefIndex) 
				            .withValue(
				                    ContactsContract.Data.MIMETYPE, 
				                    Organization.CONTENT_ITEM_TYPE) 
				            .withValue(
				                    Organization.TYPE, 
				                    org.type) 
				            .withValue(
				                    Organization.COMPANY, 
				                    org.value) 
				            .build() 
						); 	
				}			
				else
				{
					op_list.add(
							ContentProviderOperation.newInsert(contactDataUri) 
				            .withValue(
				                    ContactsContract.Data.RAW_CONTACT_ID, 
				                    id) 
				            .withValue(
				                    ContactsContract.Data.MIMETYPE, 
				                    Organization.CONTENT_ITEM_TYPE) 
				            .withValue(
				                    Organization.TYPE, 
				                    org.type) 
				            .withValue(
				                    Organization.COMPANY, 
				                    org.value) 
				            .build() 
						);
				}
			}
			else if(title != null && title.value != null && org == null)
			{
				if(id == null)
				{
					op_list.add(
							ContentProviderOperation.newInsert(contactDataUri) 
				            .withValueBackReference(
				                    Phone.RAW_CONTACT_ID, 
				                    backRefIndex) 
				            .withValue(
				                    ContactsContract.Data.MIMETYPE, 
				                    Organization.CONTENT_ITEM_TYPE) 
				            .withValue(
				                    Organization.TYPE, 
				                    title.type) 
				            .withValue(
				                    Organization.TITLE, 
				                    title.value) 
				            .build() 
						); 	
				}			
				else
				{
					op_list.add(
							ContentProviderOperation.newInsert(contactDataUri) 
				            .withValue(
				                    ContactsContract.Data.RAW_CONTACT_ID, 
				                    id) 
				            .withValue(
				                    ContactsContract.Data.MIMETYPE, 
				                    Organization.CONTENT_ITEM_TYPE) 
				            .withValue(
				                    Organization.TYPE, 
				                    title.type) 
				            .withValue(
				                    Organization.TITLE, 
				                    title.value) 
				            .build() 
						);
				}
			}
		}	
	}
	
	/**
	 * IM rows. On update, the old IM rows of the contact are removed in the same batch first.
	 */
	private void insertImValues(Vector<PIMField> adresses,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		if(id!=null)
		{
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + AND 
			+ ContactsContract.Data.MIMETYPE + "=" + "'" + Im.CONTENT_ITEM_TYPE + "'";
		
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, null).build()); 
		}
		
		Enumeration<PIMField> e = adresses.elements();
		
		while (e.hasMoreElements()) 
		{	
			PIMField adr = e.nextElement();
			if (adr.value != null) 
			{
				insertImValue(adr, op_list, backRefIndex,id);
			}
		}
		
	}
	
	private void insertImValue(PIMField adr,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		if (adr.value != null && !adr.value.equals(NULL_STR)) 
		{
			// Strips leading semicolons while more than one char remains, so ";;user" becomes
			// "user" and ";" stays ";". The change is written back into the field object.
			while(adr.value.startsWith(";") && adr.value.length()>1)
			{
				adr.value  = adr.value.replaceFirst(";", "");
			}
			if(id == null)
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValueBackReference(
			                    Phone.RAW_CONTACT_ID, 
			                    backRefIndex) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Im.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Im.PROTOCOL, 
			                    adr.type) 
			            .withValue(
			                    Im.DATA, 
			                    adr.value) 
			            .build() 
					);
				
			}
			else
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValue(
			                    ContactsContract.Data.RAW_CONTACT_ID, 
			                    id) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Im.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Im.PROTOCOL, 
			                    adr.type) 
			            .withValue(
			                    Im.DATA, 
			                    adr.value) 
			            .build() 
					);
			}
		}
	}

	/**
	 * Postal address rows. Old ones are replaced on update, and each field with a value is handed
	 * to insertAdressValue.
	 */
	private void insertAdressValues(Vector<PIMField> adresses,	ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		
		/*delete old entries*/
		if(id!=null)
		{
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + AND 
			+ ContactsContract.Data.MIMETYPE + "=" + "'" + StructuredPostal.CONTENT_ITEM_TYPE + "'";

			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, null).build()); 
		}
		
		
		Enumeration<PIMField> e = adresses.elements();
		
		while (e.hasMoreElements()) 
		{	
			PIMField adr = e.nextElement();
			if (adr.value != null) 
			{
				insertAdressValue(adr, op_list, backRefIndex,id);
			}
		}
		
	}
	
	private void insertAdressValue(PIMField adr, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		// Values exactly six characters long are skipped, along with null and empty ones.
		if (adr.value != null && !adr.value.equals(NULL_STR) && adr.value.length() != 6)
		{
			String[] data = StringUtil.split(adr.value, ';' , -1);
			
			// At least seven parts are needed, and part 0 is not written. For example,
			// "a;b;c;d;e;f;g" gives neighborhood b, street c, city d, region e, postcode f and
			// country g. Values with fewer parts produce no row.
			if(data.length >= 7)
			{
				if(id == null){
					op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValueBackReference(
			                    Phone.RAW_CONTACT_ID, 
			                    backRefIndex) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    StructuredPostal.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    StructuredPostal.TYPE, 
			                    adr.type) 
			            .withValue(
			                    StructuredPostal.COUNTRY, 
			                    data[6]) 
			            .withValue(
			                    StructuredPostal.POSTCODE, 
			                    data[5]) 
			            .withValue(
			                    StructuredPostal.REGION, 
			                    data[4])
			            .withValue(
			                    StructuredPostal.CITY, 
			                    data[3]) 
			            .withValue(
			                    StructuredPostal.NEIGHBORHOOD, 
			                    data[1]) 
			            .withValue(
			                    StructuredPostal.STREET, 
			                    data[2]) 
			            .build() 
				);
				}
				else
				{
					op_list.add(
							ContentProviderOperation.newInsert(contactDataUri) 
				            .withValue(
				                    ContactsContract.Data.RAW_CONTACT_ID, 
				                    id) 
				            .withValue(
				                    ContactsContract.Data.MIMETYPE, 
				                    StructuredPostal.CONTENT_ITEM_TYPE) 
				            .withValue(
				                    StructuredPostal.TYPE, 
				                    adr.type) 
				            .withValue(
				                    StructuredPostal.COUNTRY, 
				                    data[6]) 
				            .withValue(
				                    StructuredPostal.POSTCODE, 
				                    data[5]) 
				            .withValue(
				                    StructuredPostal.REGION, 
				                    data[4])
				            .withValue(
				                    StructuredPostal.CITY, 
				                    data[3]) 
				            .withValue(
				                    StructuredPostal.NEIGHBORHOOD, 
				                    data[1]) 
				            .withValue(
				                    StructuredPostal.STREET, 
				                    data[2]) 
				            .build() 
					);
				}
			}
		}
	}

	/**
	 * Note rows. The fields are handled the same way as the other kinds: optional delete on
	 * update, then one row per non-empty value.
	 */
	private void insertNotesValues(Vector<PIMField> notes, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		if(id!=null)
		{
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + AND 
			+ ContactsContract.Data.MIMETYPE + "=" + "'" + Note.CONTENT_ITEM_TYPE + "'";
		
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, null).build()); 
		}
		
		
		Enumeration<PIMField> e = notes.elements();
		
		while (e.hasMoreElements()) 
		{	
			PIMField adr = e.nextElement();
			if (adr.value != null) 
			{
				insertNoteValue(adr, op_list, backRefIndex, id);
			}
		}	
	}
	
	private void insertNoteValue(PIMField note, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id)
	{
		if (note.value != null && !note.value.equals(NULL_STR)) 
		{
			if(id == null)
			{
				op_list.add(ContentProviderOperation.newInsert(contactDataUri) 
			            .withValueBackReference(
			                    Phone.RAW_CONTACT_ID, 
			                    backRefIndex) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Note.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Note.NOTE, 
			                    note.value) 
			            .build() 
					);
			}
			else
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValue(
			                    ContactsContract.Data.RAW_CONTACT_ID, 
			                    id) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Note.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Note.NOTE, 
			                    note.value) 
			            .build() 
					); 				
			}
		}		
	}

	/**
	 * Email rows store the address in DATA and the parsed type code in TYPE. Data.RAW_CONTACT_ID
	 * and Phone.RAW_CONTACT_ID name the same inherited column, so this back-reference matches the
	 * other helpers.
	 */
	private void insertEmailValue(PIMField mail, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id)
	{
		if (mail.value != null && !mail.value.equals(NULL_STR)) 
		{
			if(id == null)
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValueBackReference(
			                    ContactsContract.Data.RAW_CONTACT_ID, 
			                    backRefIndex) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Email.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Email.DATA, 
			                    mail.value) 
			            .withValue(
			                    Email.TYPE, 
			                    mail.type) 
			            .build() 
					); 
			}
			else
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValue(
			                    ContactsContract.Data.RAW_CONTACT_ID, 
			                    id) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Email.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Email.DATA, 
			                    mail.value) 
			            .withValue(
			                    Email.TYPE, 
			                    mail.type) 
			            .build() 
					); 
			}

		}
	}
	
	
	/**
	 * Email rows. The delete on update comes before the inserts, so a vCard without emails clears
	 * them.
	 */
	private void insertEmailValues(Vector<PIMField> emails, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		/*delete old entries*/
		if(id!=null)
		{
			
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + AND 
			+ ContactsContract.Data.MIMETYPE + "=" + "'" + Email.CONTENT_ITEM_TYPE + "'";
			
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, null).build()); 
		}
		
		Enumeration<PIMField> e = emails.elements();
		
		while (e.hasMoreElements()) 
		{	
			PIMField mail = e.nextElement();
			if (mail.value != null) 
			{
				insertEmailValue(mail, op_list, backRefIndex,id);
			}
		}		
	}


	/**
	 * Phone rows. The order of the numbers in the vector is the order of the inserts in the batch.
	 */
	private void insertPhoneValues(Vector<PIMField> numbers, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		/*delete old entries*/
		if(id!=null)
		{
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + AND 
			+ ContactsContract.Data.MIMETYPE + "=" + "'" + Phone.CONTENT_ITEM_TYPE+ "'";
		
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, null).build()); 
		}
		
		Enumeration<PIMField> e = numbers.elements();
		
		while (e.hasMoreElements()) 
		{	
			PIMField number = e.nextElement();
			if (number.value != null) 
			{
				insertPhoneValue(number, op_list, backRefIndex, id);
			}
		}	
	}
	
	/**
	 * Birthday and other date fields become Event rows; each value is reformatted in
	 * insertDateValue.
	 */
	private void insertDateValues(Vector<PIMField> dates, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		/*delete old entries*/
		if(id!=null)
		{
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Long.parseLong(id) + AND 
			+ ContactsContract.Data.MIMETYPE + "=" + "'" + Event.CONTENT_ITEM_TYPE+ "'";
		
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, null).build()); 
		}
		
		Enumeration<PIMField> e = dates.elements();
		
		while (e.hasMoreElements()) 
		{	
			PIMField number = e.nextElement();
			if (number.value != null) 
			{
				insertDateValue(number, op_list, backRefIndex, id);
			}
		}	
	}
	
	/**
	 * Each number is written with its parsed type code and an empty LABEL.
	 */
	private void insertPhoneValue(PIMField number, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		if (number.value != null && !number.value.equals(NULL_STR)) 
		{
			if(id == null)
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValueBackReference(
			                    Phone.RAW_CONTACT_ID, 
			                    backRefIndex) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Phone.CONTENT_ITEM_TYPE)  
			            .withValue(
			                    Phone.TYPE, 
			                    number.type) 
			            .withValue(
			                    Phone.NUMBER, 
			                    number.value)
			            .withValue(
			                    Phone.LABEL, 
			                    NULL_STR)
			            .build() 
					); 
			}
			else
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValue(
			                    ContactsContract.Data.RAW_CONTACT_ID, 
			                    id) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Phone.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Phone.TYPE, 
			                    number.type) 
			            .withValue(
			                    Phone.NUMBER, 
			                    number.value)
			            .withValue(
			                    Phone.LABEL, 
			                    NULL_STR)
			           .build() 
					); 
			}					
		}
	}
	/**
	 * The reformatted date is written back into the field before it is stored as the event start
	 * date.
	 */
	private void insertDateValue(PIMField number, ArrayList<ContentProviderOperation> op_list, int backRefIndex, String id) {
		if (number.value != null && !number.value.equals(NULL_STR)) 
		{
			number.value = parseBday(number.value);

			if(id == null)
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValueBackReference(
			                    Event.RAW_CONTACT_ID, 
			                    backRefIndex) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Event.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Event.TYPE, 
			                    number.type) 
			            .withValue(
			                    Event.START_DATE, 
			                    number.value) 
			            .build() 
					); 
			}
			else
			{
				op_list.add(
						ContentProviderOperation.newInsert(contactDataUri) 
			            .withValue(
			                    ContactsContract.Data.RAW_CONTACT_ID, 
			                    id) 
			            .withValue(
			                    ContactsContract.Data.MIMETYPE, 
			                    Event.CONTENT_ITEM_TYPE) 
			            .withValue(
			                    Event.TYPE, 
			                    number.type) 
			            .withValue(
			                    Event.START_DATE, 
			                    number.value) 
			            .build() 
					); 
			}
		}
	}
	
	/** Converts a yyyyMMdd date into yyyy-MM-dd; other values are returned unchanged. */
	private String parseBday(String value) {
		// Only eight-char values without a hyphen are rewritten, for example "12345678" becomes
		// "1234-56-78". Anything else is returned as it is.
		if(value.length() == 8 && value.indexOf('-')==-1) {
			char[] chars = value.toCharArray();
			try {
				// The leading empty string makes the first + a string concatenation; without it
				// the chars would be added as numbers.
				value = chars[0] + "" + chars[1] + chars[2] + chars[3] + "-" +
				chars[4] + chars[5] + "-" +
				chars[6] + chars[7];
			} catch (Exception e) {
				value = NULL_STR;
			}
		}
		return value;
	}

	@Override
	public boolean write(SyncItem syncItem, char[] data, int len) {
		return true;
	}

	/**
	 * Sets contact photo. Updates the existing photo row of the raw contact
	 * or inserts a new one.
	 */
	public void setContactPhoto(byte[] bytes, long personId) {
		
		// Null or empty photo data leaves any existing photo untouched.
		if(bytes == null || bytes.length == 0) {
			return;
		}

		ContentValues values = new ContentValues();
		int photoRow = -1;
		
		//Find an existing photo row
		String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + personId + 
			" AND " + ContactsContract.Data.MIMETYPE + "=='" + 
			ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
		// Looks for an existing Photo row of this raw contact; photoRow stays -1 when none is
		// found, and the first row wins when there are several.
		Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
		
		// getColumnIndexOrThrow throws if the _ID column is absent, before the cursor is closed.
		int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
		
		if (cursor.moveToFirst()) {
			photoRow = cursor.getInt(idIdx);
		}		
		cursor.close();

		values.put(ContactsContract.Data.RAW_CONTACT_ID, personId);
		// The photo row is flagged super primary on both the update and the insert path.
		values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
		values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
		values.put(ContactsContract.Data.MIMETYPE,
			ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		
		// An existing row is overwritten in place by its row id; otherwise a new Photo row is
		// inserted for the raw contact.
		if (photoRow >= 0) {
			cr.update(
				ContactsContract.Data.CONTENT_URI, 
				values, 
				ContactsContract.Data._ID + " = " + photoRow, null);
		} else {
			cr.insert(
				ContactsContract.Data.CONTENT_URI, 
				values);
		}
	}
}
