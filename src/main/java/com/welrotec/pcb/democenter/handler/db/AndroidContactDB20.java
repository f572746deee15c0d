/*
 * Bridges the Android contacts provider and the sync engine's item handler interface. For outgoing
 * data, it lists every contact or only the changed ones. Changes are found by comparing each
 * contact's current hash with the hash stored in a local hash database at the last sync. Listed
 * contacts are then serialized to vCard text on demand. For incoming data, it parses vCard text
 * into ContactDetails and applies adds, updates and deletes as ContentProviderOperation batches.
 * init must run before any other handler call, because it sets the abort handler and opens the
 * hash database, which finish closes again. The hash database is keyed by aggregate contact ID and
 * is refreshed after each applied or finalized item.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;

import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.BlacklistHandler;
import com.welrotec.pcb.democenter.services.ContactHashCalculator;
import com.welrotec.pcb.democenter.sql.HashDBAdapter;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.VCardFormat20;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.ItemDBHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Every incoming or outgoing item is identified by the aggregate contact ID in
 * SyncItem.m_ClientID, not by a raw contact ID. Raw contact IDs are only resolved internally when
 * rows are written.
 */
public class AndroidContactDB20 implements ItemDBHandler {

	// helpers for selections and name parsing
	private static final String AND = " AND ";
	/**
	 * Empty-string default used for missing name parts, for "not found" IDs and for the
	 * empty-value checks in the insert helpers.
	 */
	private static final String NULL_STR = "";
	/**
	 * Matches a semicolon that has no backslash before it. For example, "Doe\;Jr;John" splits into
	 * "Doe\;Jr" and "John", so escaped semicolons stay inside one part.
	 */
	private static final String SEMICOLON_REGEX = "(?<!\\\\);";
	/**
	 * Matches a single backslash that has no backslash before it. Removing these matches turns
	 * "Doe\;Jr" into "Doe;Jr" after splitting.
	 */
	private static final String ESCAPE_CHAR_REGEX = "(?<!\\\\)\\\\";

	private ContentResolver cr;
	/**
	 * Account priorities and the phone account come from the profile selected at construction
	 * time. They are only passed on to the vCard serializer in loadData.
	 */
	private Hashtable<String, Integer> accPriorities;
	private String phoneAccount;
	// contact ID -> hash value of the last sync
	private HashDBAdapter hashDBAdapter;
	private Context context;
	/**
	 * Obtained in init. It is polled between rows so that long listing and update loops can stop
	 * early when the sync is aborted.
	 */
	private SyncTriggerHandler syncTriggerHandler;

	private Uri contactDataUri;
	private SyncAdapterType[] syncAdapterTypes;
	/**
	 * Account for raw contacts created by add. Both fields stay null unless the constructor finds
	 * a matching sync adapter.
	 */
	private String newContactAccountName;
	private String newContactAccountType;

	/**
	 * Reads the selected profile once, so later profile changes are not seen by this instance. It
	 * also chooses the account that new contacts are created in.
	 */
	public AndroidContactDB20(Context context) {
		this.context = context;
		cr = context.getContentResolver();
		AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler
				.getInstance(context);
		SyncProfile selectedProfile = storageHandler.getSelectedProfile();
		this.accPriorities = selectedProfile.getAccountsPriorities();
		this.phoneAccount = selectedProfile.getPhoneAccount();
		contactDataUri = Data.CONTENT_URI;

		syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
		newContactAccountName = null;
		newContactAccountType = null;

		// Only adapters for the contacts authority are considered. The loop does not break, so if
		// both account types are registered, the one that appears later in the array decides.
		for (int i = 0; i < syncAdapterTypes.length; i++) {
			if (syncAdapterTypes[i].authority.equals(ContactsContract.AUTHORITY)) {
				if (syncAdapterTypes[i].accountType.equals("com.sonyericsson.localcontacts")) {
					newContactAccountName = "Phone contacts";
					newContactAccountType = "com.sonyericsson.localcontacts";

				} else if (syncAdapterTypes[i].accountType.equals("com.mobileleader.sync")) {
					newContactAccountName = "LG PC Suite";
					newContactAccountType = "com.mobileleader.sync";
				}
			}
		}

	}

	@Override
	public boolean add(SyncItem item) {
		// One vCard payload may deserialize into several ContactDetails. Each one is created as
		// its own raw contact in a separate batch.
		List<ContactDetails> detailsList = VCardFormat20.deserialize(String.valueOf(item.m_Data));
		for(ContactDetails details:detailsList){
		String id = null;
		try {
			ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
			int backRefIndex = 0;

			// This insert is operation 0 of the batch. The data rows below pass backRefIndex 0, so
			// the provider fills their RAW_CONTACT_ID from this insert's result.
			op_list.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(Settings.ACCOUNT_TYPE, this.newContactAccountType)
					.withValue(Settings.ACCOUNT_NAME, this.newContactAccountName)
					.build());

			// The first four parts are read as family, given, middle and prefix. String.split
			// drops trailing empty parts, so "Doe;;" yields one part and the other three stay
			// null.
			String[] splitName = details.name.split(SEMICOLON_REGEX);

			String lastName = null;
			if (splitName.length > 0)
				lastName = splitName[0].replaceAll(ESCAPE_CHAR_REGEX, NULL_STR);
			String firstName = null;
			if (splitName.length > 1) {
				firstName = splitName[1].replaceAll(ESCAPE_CHAR_REGEX, NULL_STR);
				if (firstName == null)
					firstName = NULL_STR;
			}
			String middleName = null;
			if (splitName.length > 2) {
				middleName = splitName[2].replaceAll(ESCAPE_CHAR_REGEX, NULL_STR);
				if (middleName == null)
					middleName = NULL_STR;
			}
			String pref = null;
			if (splitName.length > 3) {
				pref = splitName[3].replaceAll(ESCAPE_CHAR_REGEX, NULL_STR);
				if (pref == null)
					pref = NULL_STR;
			}

			if (lastName == null)
				lastName = NULL_STR;
			// The name row is added even when every part is empty, so each new raw contact gets a
			// structured-name row.
			op_list.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							backRefIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							firstName)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
							middleName)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PREFIX,
							pref)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							lastName).build());

			// Passing null as the raw ID puts each helper in "new contact" mode. In this mode no
			// delete is queued, and every inserted row back-references operation 0.
			insertPhoneValues(details.numbers, op_list, backRefIndex, null);
			insertDateValues(details.dates, op_list, backRefIndex, null);
			insertEmailValues(details.emails, op_list, backRefIndex, null);
			insertAdressValues(details.adresses, op_list, backRefIndex, null);
			insertImValues(details.instantMessaging, op_list, backRefIndex, null);
			insertNotesValues(details.notes, op_list, backRefIndex, null);
			insertUrlValues(details.urls, op_list, backRefIndex, null);
			insertNickValues(details.nicks, op_list, backRefIndex, null);
			insertOrganizationValues(details.organizations, details.titles, op_list, backRefIndex, null);

			ContentProviderResult[] results = cr.applyBatch(
					ContactsContract.AUTHORITY, op_list);
			// results[0] belongs to the raw-contact insert. The last segment of its URI is the new
			// raw contact ID.
			Uri raw_uri = results[0].uri;
			// get the raw contact id
			id = raw_uri.getLastPathSegment();
			Log.debug("ADDED NEW CONTACT WITH ID: " + id);

			// The photo is written after the batch, because it needs the raw contact ID that only
			// exists once the batch has been applied.
			if (details.photo != null)
				setContactPhoto(details.photo,
						Long.parseLong(id));

		} catch (Exception e) {
			e.printStackTrace();
			Log.debug("ADD FAILED: " + e);
			// Returning here skips the remaining details. Contacts already created for earlier
			// details stay in the provider.
			return false;
		}
		// The raw contact is mapped to its aggregate contact. With several details, m_ClientID
		// ends up holding the contact of the last one.
		item.m_ClientID = getContactIdForRawContact(id);
		updateHashlist(item.m_ClientID, true, item.m_hashCode);
		}
		return true;
	}

	/**
	 * Looks up the aggregate contact that the provider assigned to a raw contact. Returns the
	 * empty string when no row matches or the query returns no cursor.
	 */
	private String getContactIdForRawContact(String rawContactId) {
		String[] projection = { ContactsContract.RawContacts.CONTACT_ID };
		Uri someRaw = RawContacts.CONTENT_URI;
		Cursor cursor = cr.query(someRaw, projection, RawContacts._ID + "='"
				+ rawContactId + "'", null, null);

		String contactId = NULL_STR;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactId = String.valueOf(cursor.getInt(0));
			}
			cursor.close();
		}
		return contactId;
	}

	/**
	 * A hashcode of 0 is treated as "not supplied": the hash is recomputed from the provider's
	 * current data for that contact.
	 */
	private void updateHashlist(String item_cliendId, boolean isAdd, int hashcode) {
		if (hashcode == 0)
			hashcode = VCardFormat20.getHash(item_cliendId, cr);

		boolean result = false;
		// For updates, an existing row is updated first. If updateHash reports failure, a new row
		// is inserted instead, so a missing entry is created. Adds skip straight to the insert.
		if (!isAdd)
			result = hashDBAdapter.updateHash(Integer.parseInt(item_cliendId), hashcode);
		if (!result)
			hashDBAdapter.insertHash(Integer.parseInt(item_cliendId), hashcode);

	}

	@Override
	public void close(SyncItem item, boolean force_delete, String filename) {
	}

	@Override
	public boolean del(SyncItem syncItem) {
		// SyncItem::m_ClientID == ContactID
		Uri someRaw = RawContacts.CONTENT_URI;
		// Deletes every raw contact belonging to the aggregate contact ID. The call returns true
		// even when no rows matched, as long as nothing throws.
		String aggregationID = syncItem.m_ClientID;
		boolean result;
		try {
			int dels = cr.delete(someRaw, RawContacts.CONTACT_ID + "=?",
					new String[] { String.valueOf(aggregationID) });
			Log.debug("DELETING CONTACTs for ID: " + syncItem.m_ClientID + " counted : " + dels);
			// The stored hash is dropped together with the contact. This stops the next change
			// scan from reporting it as deleted again.
			hashDBAdapter.deleteHash(Integer.parseInt(syncItem.m_ClientID));

			result = true;
		} catch (Exception e) {
			Log.debug("error deleting item..." + e + e.getMessage());
			result = false;
		}
		return result;

	}

	/**
	 * Removes a single raw contact by its _ID. It then tries to keep the raw contacts that remain
	 * under the given aggregate contact grouped together by writing a keep-together aggregation
	 * exception.
	 */
	private boolean deleteRawContact(String rawId, String m_ClientID) {
		// get the client contact-ID
		Uri someRaw = RawContacts.CONTENT_URI;
		String aggregationID = m_ClientID;
		String rawID = rawId;
		boolean result;
		try {
			Log.debug("DELETING CONTACT with RAW_ID: " + rawID);
			cr.delete(someRaw, RawContacts._ID + "=?",
					new String[] { String.valueOf(rawID) });
			Log.debug("CONTACT with RAW_ID: " + rawID + " DELETED");

			// set an aggregation exception between the deleted raw contact
			// and the remaining raw contacts of this contact
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(AggregationExceptions.CONTENT_URI);
			// RAW_CONTACT_ID1 is the deleted raw contact. RAW_CONTACT_ID2 is filled from the rows
			// still listed under the aggregate contact ID.
			builder.withValue(AggregationExceptions.TYPE,
					AggregationExceptions.TYPE_KEEP_TOGETHER);
			builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, rawID);

			ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();

			try {
				Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] {
						RawContacts.CONTACT_ID, RawContacts._ID },
						RawContacts.CONTACT_ID + "=?",
						new String[] { String.valueOf(aggregationID) },
						null);

				int i = 0;
				while (c.moveToNext()) {
					String rawContactId = c.getString(c
							.getColumnIndex(RawContacts._ID));
					i++;
					builder.withValue(AggregationExceptions.RAW_CONTACT_ID2,
							rawContactId);
				}
				c.close();
				// The exception is only written when at least one raw contact remains. If none
				// remains, the delete alone counts as success.
				if (i > 0) {
					op_list.add(builder.build());
					cr.applyBatch(ContactsContract.AUTHORITY, op_list);
				}
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		} catch (Exception e) {
			Log.debug("error deleting item..." + e + e.getMessage());
			result = false;
		}
		return result;
	}

	@Override
	public void finalizeItem(SyncItem syncItem) {
		// Delete commands and the codes 200 and 211 remove the stored hash. Every other command
		// stores the item's hash, recomputing it when m_hashCode is 0.
		if (syncItem.m_Command != SyncML.fDel
				&& syncItem.m_Command != 200
				&& syncItem.m_Command != 211)
			updateHashlist(syncItem.m_ClientID, false, syncItem.m_hashCode);
		else
			hashDBAdapter.deleteHash(Integer.parseInt(syncItem.m_ClientID));
	}

	@Override
	public void finish() {
		// Closes the hash database opened in init. Any later hash access needs another init first.
		hashDBAdapter.close();
	}

	@Override
	public boolean getAllItems(Vector itemsVector, DataStoreItem dsitem) {
		Log.debug("getAllItems - AndroidContactDB20");
		// Clearing all hashes means the full listing starts from an empty baseline. Hashes are
		// then written back as items are finalized or applied.
		hashDBAdapter.deleteAllHashes();
		BlacklistHandler blacklistHandler = BlacklistHandler.getInstance(context);
		blacklistHandler.init();
		Cursor cursor = cr.query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID }, null, null, null);
		int count = cursor.getCount();
		Log.debug("Retrieved " + count + " contacts from database.");
		while (cursor.moveToNext()) {
			// On abort, the hash database and the cursor are both closed, and false tells the
			// caller the list is incomplete.
			if (syncTriggerHandler.isSyncAborted()) {
				this.finish();
				cursor.close();
				return false;
			}
			String contactID = cursor.getString(0);
			// A contact is listed only if at least one of its raw contacts is not blacklisted.
			// Every listed contact is sent as an add.
			if (blacklistHandler.hasNonBlacklistedRawContact(contactID)) {
				Log.debug("Contact ID " + contactID + " WILL BE INCLUDED IN THIS SYNC - as ADD");
				SyncItem syncItem = new SyncItem(SyncML.fAdd,
						contactID, "text/x-vcard", SCLEngine.fContacts, this);
				itemsVector.add(syncItem);
			}
		}
		cursor.close();
		Log.debug("getAllItems DONE!");
		return true;
	}

	@Override
	public boolean getChangedItems(Vector itemsVector) {
		Log.debug("getChangedItems - AndroidContactDB20");
		// Hashing is restarted so that the hash list reflects the provider's current contents
		// before it is compared with the stored hashes.
		ContactHashCalculator.restartHashing(context);
		// get the current hashes of all contacts
		Hashtable<Integer, Integer> newHashes = ContactHashCalculator
				.getHashList(context);
		BlacklistHandler blacklistHandler = BlacklistHandler
				.getInstance(context);
		blacklistHandler.init();

		// A null hash list or an early abort skips the scan, and the method ends with finish and
		// false.
		if (!syncTriggerHandler.isSyncAborted() && newHashes != null) {
			Enumeration<Integer> e = newHashes.keys();
			// the hashtable will contain all the syncItem-actions for the server
			Hashtable<Integer, String> h = new Hashtable<Integer, String>();
			// When the blacklist has a new version, every already known contact is reported as
			// updated, even if its hash is unchanged.
			boolean isNewBlacklist = BlacklistHandler.getInstance(context)
					.isNewVersion();
			while (e.hasMoreElements()) {
				if (syncTriggerHandler.isSyncAborted()) {
					this.finish();
					return false;
				}
				Integer contactID = e.nextElement();
				int hash = newHashes.get(contactID);
				// get old contact hash for this specific contact ID
				int hashOld = hashDBAdapter.getHash(contactID);
				// check if it is a new contact
				if (hashOld == -1) {
					// getHash returns -1 for a contact with no stored hash, which marks it as new.
					// For example, with new hashes {5:111, 7:222} and stored {7:200, 9:300},
					// contact 5 becomes ADD, 7 becomes UPD, and 9 becomes DEL in the second pass.
					h.put(contactID, "ADD");
				} else if (hashOld != hash || isNewBlacklist) {
					// contact or blacklist has changed
					h.put(contactID, "UPD");
				}
			}

			// check for deleted contacts and add them to the syncItemlist
			// as "DEL" i.e. delete.
			Cursor curOldHashes = hashDBAdapter.getAllHashes();
			// Second pass over the stored hashes: any contact ID that is absent from the current
			// hash list no longer exists in the provider.
			while (curOldHashes.moveToNext()) {
				if (syncTriggerHandler.isSyncAborted()) {
					curOldHashes.close();
					this.finish();
					return false;
				}
				int colID = curOldHashes.getColumnIndex("conID");
				int contactID = curOldHashes.getInt(colID);
				// The int key is autoboxed to Integer, so the lookup matches the keys that
				// ContactHashCalculator produced.
				if (newHashes.get(contactID) == null) {
					// contact sure was deleted
					h.put(contactID, "DEL");
				}
			}
			curOldHashes.close();

			// now go through the temporary hashlist and generate
			// syncItems from them
			SyncItem syncItem = null;
			try {
				// Hashtable key order is unspecified, so the order of the generated items does not
				// follow contact IDs.
				Enumeration<Integer> historyEnumeration = h.keys();
				while (historyEnumeration.hasMoreElements()) {
					if (syncTriggerHandler.isSyncAborted()) {
						this.finish();
						return false;
					}
					int tmpID = historyEnumeration.nextElement();
					String tmpValue = h.get(tmpID);
					if (tmpValue.equals("DEL"))
						syncItem = new SyncItem(SyncML.fDel,
								String.valueOf(tmpID),
								"text/x-vcard", SCLEngine.fContacts, this);
					else if (tmpValue.equals("ADD"))
						syncItem = new SyncItem(SyncML.fAdd,
								String.valueOf(tmpID),
								"text/x-vcard", SCLEngine.fContacts, this);
					else if (tmpValue.equals("UPD"))
						syncItem = new SyncItem(SyncML.fUpd,
								String.valueOf(tmpID),
								"text/x-vcard", SCLEngine.fContacts, this);

					// Only new contacts are filtered by the blacklist. Updates and deletes for
					// blacklisted contacts are still sent.
					boolean isBlacklisetd = !blacklistHandler
							.hasNonBlacklistedRawContact(String.valueOf(tmpID));
					if (tmpValue.equals("ADD")
							&& isBlacklisetd) {
						// contact is on blacklist - was added but needs to be
						// skipped
						continue;
					}
					Log.debug("Contact ID " + tmpID + " WILL BE INCLUDED IN THIS SYNC WITH ACTION " + tmpValue);
					itemsVector.addElement(syncItem);
				}
				Log.debug("getChangedItems DONE!");
				return true;
			} catch (Exception e1) {
				return false;
			}
		}
		this.finish();
		return false;
	}

	@Override
	public long getOverallLength(SyncItem item, boolean fullLength) {
		// Returns the item's total character count; fullLength makes no difference.
		return item.m_Data.length;
	}

	@Override
	public void init() {
		// Must run before the listing, update and hash methods. A second call closes the previous
		// hash database before opening a new one.
		syncTriggerHandler = SyncMLClient.getInstance()
				.getSyncTriggerHandler();
		// open hashdatabase
		if (hashDBAdapter != null) {
			hashDBAdapter.close();
		}
		hashDBAdapter = new HashDBAdapter(this.context);
		hashDBAdapter.open();
	}

	@Override
	public boolean loadData(SyncItem item) {
		// Serializes the aggregate contact in m_ClientID to vCard text, using the profile's
		// account priorities and phone account.
		String adr = VCardFormat20.serialize(context, item, accPriorities, phoneAccount)
				.toString();
		// The hash is taken from the provider at load time. finalizeItem later stores this hash.
		item.m_hashCode = VCardFormat20.getHash(item.m_ClientID, cr);
		item.m_Data = adr.toCharArray();
		return true;
	}

	@Override
	public boolean mov(SyncItem syncItem) {
		// not needed in android
		return true;
	}

	@Override
	public void notifyEvent(int eventID, int intCommand, int maxObjSize,
			Object ob1, Object ob2) {
	}

	@Override
	public boolean open(SyncItem item, String clientID, String serverID) {
		// Items are never opened through this handler. Data is loaded with loadData and read with
		// read.
		return false;
	}

	@Override
	public void processItems(Vector processItemVector) {
		Enumeration en = processItemVector.elements();
		while (en.hasMoreElements()) {
			ProcessItem pi = (ProcessItem) en.nextElement();
			SyncItem syncMe = pi.syncItem;

			// Only items that are marked for processing and not yet done are handled. Each one
			// advances the progress listener by one.
			if (pi.processItem && !pi.done) {
				if (syncMe.m_Command == SyncML.fAdd) {
					// An add with no data is neither marked done nor counted in progress, so it
					// stays pending.
					if (syncMe != null && syncMe.m_Data != null) {
						boolean result = add(syncMe);
						pi.success = result;
						pi.done = true;
						SyncMLClient.getInstance().getProgressListener()
								.incCurrentProgressValue(1);
					}
					// The continue skips the common progress and done step below, because the add
					// branch has already handled both.
					continue;
				} else if (syncMe.m_Command == SyncML.fUpd)
					pi.success = upd(syncMe);
				else if (syncMe.m_Command == SyncML.fDel)
					pi.success = del(syncMe);
				else if (syncMe.m_Command == SyncML.fMov)
					pi.success = mov(syncMe);
				else
					pi.success = false;

				// Updates, deletes, moves and unknown commands all count toward progress here,
				// whether or not they succeeded.
				SyncMLClient.getInstance().getProgressListener()
						.incCurrentProgressValue(1);
				pi.done = true;
			}
		}
	}

	@Override
	public char[] read(SyncItem syncItem, long reqestedDataLen) {
		// Reads the next chunk, capped at the requested length. For example, with 1000 characters
		// and 600 already read, a request for 300 returns 300; the next call returns the remaining
		// 100.
		long bytesToRead = syncItem.m_Data.length - syncItem.m_OverallBytesRead;
		if (bytesToRead > reqestedDataLen)
			bytesToRead = reqestedDataLen;

		// The lengths are narrowed to int, which limits an item to Integer.MAX_VALUE characters.
		char[] retval = new char[(int) bytesToRead];

		System.arraycopy(syncItem.m_Data, (int) syncItem.m_OverallBytesRead,
				retval, 0, (int) bytesToRead);

		syncItem.m_LastBytesRead = bytesToRead;
		// m_OverallBytesRead is the cursor that successive calls advance. m_LastBytesRead holds
		// the size of the latest chunk.
		syncItem.m_OverallBytesRead += bytesToRead;
		return retval;
	}

	@Override
	public void removeAllItems() {
		// Walks every data row and deletes the aggregate contact it belongs to. A contact with
		// several data rows is visited once per row.
		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.Data.CONTACT_ID, }, null, null, null);
		try {
			while (c.moveToNext()) {
				String aggregationID = c.getString(c
						.getColumnIndex(RawContacts.CONTACT_ID));
				// Rows without a contact ID are skipped. Any exception stops the loop, and the
				// cursor is still closed in the finally block.
				if (aggregationID != null)
					cr.delete(Uri.withAppendedPath(Contacts.CONTENT_URI, aggregationID), null, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	@Override
	public boolean upd(SyncItem syncMe) {
		// Each ContactDetails in the payload is either deleted, updated through its raw ID, or
		// updated through the first raw contact of m_ClientID when it has no raw ID.
		if (!syncTriggerHandler.isSyncAborted()){
			List<ContactDetails> detailsList = VCardFormat20.deserialize(String.valueOf(syncMe.m_Data));
			for(ContactDetails details:detailsList){
				// A failed step returns false at once. Details already applied stay applied, and
				// the hash is not refreshed.
				if(details.deleted){
					if (!deleteRawContact(details.rawId, syncMe.m_ClientID))
						return false;
				}else if (details.rawId == null) {
					Log.debug("UPDATING RAW CONTACT with NO ID - use m_ClientID as contactID " + syncMe.m_ClientID);
					// just use the client-ID as contact-ID and get an rawID
					details.rawId = getRawIdForContactId(syncMe.m_ClientID);
					// getRawIdForContactId returns the empty string rather than null when the
					// contact has no raw contacts, so both cases are checked.
					if (details.rawId == null || details.rawId.equals("")){
						Log.debug("!!! CANNOT UPDATE ITEM -> no existing rawID for contactID " + syncMe.m_ClientID);
						return false;
					}
					if (!updateRawContact(details))
						return false;
				} else if (!updateRawContact(details))
					return false;
			}
			// Passing 0 makes updateHashlist recompute the hash from the provider, so the stored
			// hash matches what was just written.
			updateHashlist(syncMe.m_ClientID, false, 0);
			return true;
		}
		this.finish();
		return false;
	}

	private boolean updateRawContact(ContactDetails details) {

		// Replaces the name and every listed data kind of an existing raw contact. Each kind is
		// deleted and re-inserted in a single batch.
		String rawID = details.rawId;
		Log.debug("UPDATING RAW CONTACT with ID: " + rawID);

		// Without a name, nothing is written and the update counts as failed.
		if (details.name == null)
			return false;

		try {
			ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
			int backRefIndex = 0;
			// The same split as in add. Here, missing given and family names become empty strings,
			// while missing middle name and prefix stay null.
			String[] splitName = details.name.split(SEMICOLON_REGEX);

			String lastName = null;
			if (splitName.length > 0)
				lastName = splitName[0];
			String firstName = null;
			if (splitName.length > 1)
				firstName = splitName[1];
			String middleName = null;
			if (splitName.length > 2) {
				middleName = splitName[2];
				if (middleName == null)
					middleName = NULL_STR;
			}
			String pref = null;
			if (splitName.length > 3) {
				pref = splitName[3];
				if (pref == null)
					pref = NULL_STR;
			}

			if (firstName == null)
				firstName = NULL_STR;
			if (lastName == null)
				lastName = NULL_STR;
			// delete old name
			// set the selection params to delete the name
			StringBuffer sb = new StringBuffer();
			// The raw ID is passed as a selection argument. The MIME type is a provider constant
			// embedded in the string.
			sb.append(ContactsContract.Data.RAW_CONTACT_ID).append("=?")
					.append(AND)
					.append(ContactsContract.Data.MIMETYPE).append("='")
					.append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.append("'");
			String where = sb.toString();
			// This delete and the per-kind deletes in the insert helpers are operations of the
			// batch below, each ahead of the rows that replace what it deletes.
			op_list.add(ContentProviderOperation.newDelete(contactDataUri).withSelection(where, new String[] { rawID }).build());

			// The new name row is marked primary and super-primary for the raw contact.
			op_list.add(ContentProviderOperation
					.newInsert(contactDataUri)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							rawID)
					.withValue(ContactsContract.Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, firstName)
					.withValue(StructuredName.FAMILY_NAME, lastName)
					.withValue(StructuredName.MIDDLE_NAME, middleName)
					.withValue(StructuredName.PREFIX,
							pref)
					.withValue(StructuredName.IS_SUPER_PRIMARY, 1)
					.withValue(StructuredName.IS_PRIMARY, 1)

					.build());

			// A non-null raw ID puts each helper in "replace" mode: each helper queues a delete of
			// its kind before its inserts. backRefIndex is not used in this mode.
			insertPhoneValues(details.numbers, op_list, backRefIndex, rawID);
			insertDateValues(details.dates, op_list, backRefIndex, rawID);
			insertEmailValues(details.emails, op_list, backRefIndex, rawID);
			insertAdressValues(details.adresses, op_list, backRefIndex, rawID);
			insertImValues(details.instantMessaging, op_list, backRefIndex, rawID);
			insertNotesValues(details.notes, op_list, backRefIndex, rawID);
			insertUrlValues(details.urls, op_list, backRefIndex, rawID);
			insertNickValues(details.nicks, op_list, backRefIndex, rawID);
			insertOrganizationValues(details.organizations, details.titles, op_list, backRefIndex, rawID);

			// The batch is applied as a whole. Any exception, including from setContactPhoto,
			// makes the method return false.
			cr.applyBatch(ContactsContract.AUTHORITY, op_list);
			if (details.photo != null)
				setContactPhoto(
						details.photo,
						Long.parseLong(rawID));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Returns the first raw contact row listed for the aggregate contact, or the empty string when
	 * there is none.
	 */
	private String getRawIdForContactId(String contactID) {
		String[] projection = { RawContacts._ID };
		Uri someRaw = RawContacts.CONTENT_URI;
		Cursor cursor = cr.query(someRaw, projection,
				RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactID) }, null);

		String rawID = NULL_STR;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				rawID = String.valueOf(cursor.getInt(0));
			}
			cursor.close();
		}
		return rawID;
	}

	private void insertUrlValues(Vector<PIMField> urls,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {

		// This pattern is shared by the url, nickname, organization, IM, address, note, email,
		// phone and date helpers. In replace mode, a delete of the kind is queued first. Then
		// every entry with a non-null value is handed to the single-value inserter.
		if (rawID != null) {
			// delete old urls
			// set the selection params to delete the value
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=?"
					+ AND + ContactsContract.Data.MIMETYPE + "='"
					+ Website.CONTENT_ITEM_TYPE + "'";
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] { rawID }).build());
		}

		Enumeration<PIMField> e = urls.elements();
		while (e.hasMoreElements()) {
			PIMField adr = e.nextElement();
			if (adr.value == null)
				continue;
			insertUrlValue(adr, op_list, backRefIndex, rawID);
		}
	}

	private void insertUrlValue(PIMField url,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		// Empty values are dropped. In replace mode the queued delete still runs, so the kind ends
		// up cleared.
		if (url.value == null || url.value.equals(NULL_STR))
			return;
		if (rawID == null)
			op_list.add(ContentProviderOperation
					.newInsert(contactDataUri)
					.withValueBackReference(Website.RAW_CONTACT_ID,
							backRefIndex)
					.withValue(ContactsContract.Data.MIMETYPE,
							Website.CONTENT_ITEM_TYPE)
					.withValue(Website.TYPE, url.type)
					.withValue(Website.URL, url.value).build());
		else
			op_list.add(ContentProviderOperation
					.newInsert(contactDataUri)
					.withValue(Website.RAW_CONTACT_ID, rawID)
					.withValue(ContactsContract.Data.MIMETYPE,
							Website.CONTENT_ITEM_TYPE)
					.withValue(Website.TYPE, url.type)
					.withValue(Website.URL, url.value).build());

	}

	private void insertNickValues(Vector<PIMField> urls,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		// Same delete-then-insert flow as for URLs, applied to nickname rows.
		if (rawID != null) {
			// delete old nicks
			// set the selection params to delete the value
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=?"
					+ AND + ContactsContract.Data.MIMETYPE + "='"
					+ Nickname.CONTENT_ITEM_TYPE + "'";
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] { rawID }).build());
		}

		Enumeration<PIMField> e = urls.elements();
		while (e.hasMoreElements()) {
			PIMField adr = e.nextElement();
			if (adr.value == null)
				continue;
			insertNickValue(adr, op_list, backRefIndex, rawID);
		}
	}

	private void insertNickValue(PIMField url,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (url.value == null || url.value.equals(NULL_STR))
			return;
		if (rawID == null)
			op_list.add(ContentProviderOperation
					.newInsert(contactDataUri)
					.withValueBackReference(Nickname.RAW_CONTACT_ID,
							backRefIndex)
					.withValue(ContactsContract.Data.MIMETYPE,
							Nickname.CONTENT_ITEM_TYPE)
					.withValue(Nickname.TYPE, url.type)
					.withValue(Nickname.NAME, url.value).build());
		else
			op_list.add(ContentProviderOperation
					.newInsert(contactDataUri)
					.withValue(Nickname.RAW_CONTACT_ID, rawID)
					.withValue(ContactsContract.Data.MIMETYPE,
							Nickname.CONTENT_ITEM_TYPE)
					.withValue(Nickname.TYPE, url.type)
					.withValue(Nickname.NAME, url.value).build());

	}

	/**
	 * Organizations and titles arrive as separate lists linked by a shared key. Each organization
	 * takes the first title with the same key; titles left over become rows of their own.
	 */
	private void insertOrganizationValues(Vector<PIMField> orgs,
			Vector<PIMField> titles,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (rawID != null) {
			// delete old organizations
			// set the selection params to delete the value
			String where = ContactsContract.Data.RAW_CONTACT_ID
					+ "=?"
					+ AND
					+ ContactsContract.Data.MIMETYPE
					+ "='"
					+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
					+ "'";
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] { rawID }).build());
		}

		Enumeration<PIMField> e = orgs.elements();
		while (e.hasMoreElements()) {
			PIMField org = e.nextElement();
			PIMField title = null;
			PIMField tmp_title;
			// A matched title's key is set to -2 inside the caller's list. This keeps the second
			// loop from inserting it again.
			for (int i = 0; i < titles.size(); i++) {
				tmp_title = titles.elementAt(i);
				if (tmp_title == null)
					continue;
				if (tmp_title.key == org.key) {
					title = tmp_title;
					// mark the title as already used
					titles.elementAt(i).key = -2;
					break;
				}
			}

			if (org.value == null)
				continue;
			insertOrganizationValue(org, title, op_list, backRefIndex, rawID);
		}

		// For example, orgs [{key 1, "Sales"}] and titles [{key 1, "Head"}, {key 2, "Chair"}] give
		// the row Sales/Head from the first loop and a title-only row "Chair" here, because no
		// organization has key 2.
		for (int i = 0; i < titles.size(); i++) {
			PIMField title = titles.elementAt(i);
			PIMField org = null;
			PIMField tmp_org;
			if (title == null || title.key == -2)
				continue;
			for (int j = 0; j < orgs.size(); j++) {
				tmp_org = orgs.elementAt(j);
				if (tmp_org == null)
					continue;
				if (title.key == tmp_org.key) {
					org = tmp_org;
					break;
				}
			}
			if (title.value == null)
				continue;
			insertOrganizationValue(org, title, op_list, backRefIndex, rawID);
		}
	}

	private void insertOrganizationValue(PIMField org, PIMField title,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		// Three cases follow: company with title, company only, and title only. A title with a
		// null value and no company writes nothing.
		if (title == null && org == null)
			return;

		// A company value of a lone ";" is treated as no company.
		if (org != null && org.value != null && org.value.equals(";"))
			org = null;

		// When both are present, the row's TYPE comes from the organization entry. In the
		// title-only branch it comes from the title.
		if (title != null && title.value != null && org != null
				&& org.value != null) {
			if (rawID == null)
				op_list.add(ContentProviderOperation
						.newInsert(contactDataUri)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
								backRefIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
								org.type)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
								org.value)
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
								title.value).build());
			else
				op_list.add(ContentProviderOperation
						.newInsert(contactDataUri)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
								rawID)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
								org.type)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
								org.value)
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
								title.value).build());

		} else if (title == null && org != null && org.value != null) {
			if (rawID == null)
				op_list.add(ContentProviderOperation
						.newInsert(contactDataUri)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
								backRefIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
								org.type)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
								org.value).build());
			else
				op_list.add(ContentProviderOperation
						.newInsert(contactDataUri)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
								rawID)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
								org.type)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
								org.value).build());
		} else if (title != null && title.value != null && org == null) {

			// A title-only row carries the title's type and value and no COMPANY column.
			if (rawID == null)
				op_list.add(ContentProviderOperation
						.newInsert(contactDataUri)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
								backRefIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
								title.type)
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
								title.value).build());
			else
				op_list.add(ContentProviderOperation
						.newInsert(contactDataUri)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
								rawID)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
								title.type)
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
								title.value).build());
		}
	}

	private void insertImValues(Vector<PIMField> adresses,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (rawID != null) {
			// delete old IM entries
			// set the selection params to delete the value
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=?"
					+ " AND " + ContactsContract.Data.MIMETYPE + "='"
					+ Im.CONTENT_ITEM_TYPE + "'";
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] { rawID }).build());
		}

		Enumeration<PIMField> e = adresses.elements();
		while (e.hasMoreElements()) {
			PIMField adr = e.nextElement();
			if (adr.value == null)
				continue;
			insertImValue(adr, op_list, backRefIndex, rawID);
		}
	}

	private void insertImValue(PIMField adr,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		// Empty or null IM values are skipped before the leading semicolons are stripped.
		if (adr.value == null || adr.value.equals(NULL_STR))
			return;
		// Leading semicolons are stripped while more than one character remains. For example,
		// ";;user" becomes "user", and a lone ";" stays as it is.
		while (adr.value.startsWith(";") && adr.value.length() > 1)
			adr.value = adr.value.replaceFirst(";", "");
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(contactDataUri)
				.withValue(ContactsContract.Data.MIMETYPE,
						Im.CONTENT_ITEM_TYPE).withValue(Im.PROTOCOL, adr.type)
				.withValue(Im.DATA, adr.value);
		if (rawID == null)
			builder = builder.withValueBackReference(Im.RAW_CONTACT_ID,
					backRefIndex);
		else
			builder = builder.withValue(Im.RAW_CONTACT_ID, rawID);
		// Type 0 is the contacts contract's custom type. Only then is the entry's own label stored
		// with the row.
		if (adr.type == 0)
			builder = builder.withValue(Im.LABEL, adr.label);
		op_list.add(builder.build());
	}

	private void insertAdressValues(Vector<PIMField> adresses,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (rawID != null) {
			// delete old addresses
			// set the selection params to delete the value
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=?"
					+ " AND " + ContactsContract.Data.MIMETYPE + "='"
					+ StructuredPostal.CONTENT_ITEM_TYPE + "'";
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] { rawID }).build());
		}

		Enumeration<PIMField> e = adresses.elements();
		while (e.hasMoreElements()) {
			PIMField adr = e.nextElement();
			if (adr.value == null)
				continue;
			insertAdressValue(adr, op_list, backRefIndex, rawID);
		}
	}

	private void insertAdressValue(PIMField adr,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		// Empty addresses are skipped. The length check below also skips any six-character value,
		// such as ";;;;;;", which has seven empty parts.
		if (adr.value == null || adr.value.equals(NULL_STR))
			return;
		if (adr.value.length() == 6)
			return;
		// split the ADR value into its parts:
		// pobox;extended;street;city;region;postcode;country
		String[] data = StringUtil.split(adr.value, ';', -1);
		// Fewer than seven parts means the value is not a complete address, and no row is written.
		if (data.length < 7)
			return;

		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(contactDataUri)
				.withValue(ContactsContract.Data.MIMETYPE,
						StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(StructuredPostal.TYPE, adr.type)
				.withValue(StructuredPostal.COUNTRY, data[6])
				.withValue(StructuredPostal.POSTCODE, data[5])
				.withValue(StructuredPostal.REGION, data[4])
				.withValue(StructuredPostal.CITY, data[3]);
		// Part 0 is not stored. For example, ";Apt 2;Main St 1;Springfield;IL;12345;USA" sets
		// neighborhood "Apt 2", street "Main St 1", city "Springfield", region "IL", postcode
		// "12345" and country "USA".
		builder = builder.withValue(StructuredPostal.NEIGHBORHOOD, data[1]);
		builder = builder.withValue(StructuredPostal.STREET, data[2]);

		if (rawID == null)
			builder = builder.withValueBackReference(
					StructuredPostal.RAW_CONTACT_ID, backRefIndex);
		else
			builder = builder.withValue(StructuredPostal.RAW_CONTACT_ID, rawID);
		// As with the other kinds, a custom type (0) also stores the entry's label.
		if (adr.type == 0)
			builder = builder.withValue(StructuredPostal.LABEL, adr.label);

		op_list.add(builder.build());
	}

	private void insertNotesValues(Vector<PIMField> notes,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (rawID != null) {
			// delete old notes
			// set the selection params to delete the value
			String where = ContactsContract.Data.RAW_CONTACT_ID + "=?"
					+ AND + ContactsContract.Data.MIMETYPE + "='"
					+ Note.CONTENT_ITEM_TYPE + "'";
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] { rawID }).build());
		}

		Enumeration<PIMField> e = notes.elements();
		while (e.hasMoreElements()) {
			PIMField adr = e.nextElement();
			if (adr.value == null)
				continue;
			insertNoteValue(adr, op_list, backRefIndex, rawID);
		}
	}

	private void insertNoteValue(PIMField note,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (note.value == null || note.value.equals(NULL_STR))
			return;
		// Notes carry only their text. There is no type or label column.
		if (rawID == null)
			op_list.add(ContentProviderOperation
					.newInsert(contactDataUri)
					.withValueBackReference(Note.RAW_CONTACT_ID, backRefIndex)
					.withValue(ContactsContract.Data.MIMETYPE,
							Note.CONTENT_ITEM_TYPE)
					.withValue(Note.NOTE, note.value).build());
		else
			op_list.add(ContentProviderOperation
					.newInsert(contactDataUri)
					.withValue(Note.RAW_CONTACT_ID, rawID)
					.withValue(ContactsContract.Data.MIMETYPE,
							Note.CONTENT_ITEM_TYPE)
					.withValue(Note.NOTE, note.value).build());

	}

	private void insertEmailValue(PIMField mail,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (mail.value == null || mail.value.equals(NULL_STR))
			return;
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(contactDataUri)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.DATA,
						mail.value)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						mail.type);
		if (rawID == null)
			builder = builder
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
							backRefIndex);
		else
			builder = builder.withValue(
					ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
					rawID);
		// Email entries of custom type 0 also keep their label.
		if (mail.type == 0)
			builder = builder
					.withValue(ContactsContract.CommonDataKinds.Email.LABEL,
							mail.label);

		op_list.add(builder.build());
	}

	private void insertEmailValues(Vector<PIMField> emails,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (rawID != null) {
			// delete old emails
			// set the selection params to delete the value
			String where = ContactsContract.Data.RAW_CONTACT_ID
					+ "=?"
					+ AND
					+ ContactsContract.Data.MIMETYPE
					+ "='"
					+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
					+ "'";
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] { rawID }).build());
		}
		Enumeration<PIMField> e = emails.elements();
		while (e.hasMoreElements()) {
			PIMField mail = e.nextElement();
			if (mail.value == null)
				continue;
			insertEmailValue(mail, op_list, backRefIndex, rawID);

		}
	}

	private void insertPhoneValues(Vector<PIMField> numbers,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		// Phone numbers follow the same delete-then-insert flow. Entries with null values are
		// filtered here, and empty ones in insertPhoneValue.
		if (rawID != null) {
			// delete old phonenumbers
			// set the selection params to delete the value
			String where = ContactsContract.Data.RAW_CONTACT_ID
					+ "=?"
					+ AND
					+ ContactsContract.Data.MIMETYPE
					+ "='"
					+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					+ "'";
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] { rawID }).build());
		}

		Enumeration<PIMField> e = numbers.elements();
		while (e.hasMoreElements()) {
			PIMField number = e.nextElement();
			if (number.value == null)
				continue;
			insertPhoneValue(number, op_list, backRefIndex, rawID);
		}
	}

	private void insertDateValues(Vector<PIMField> dates,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (rawID != null) {
			// delete old events
			// set the selection params to delete the value
			String where = ContactsContract.Data.RAW_CONTACT_ID
					+ "=?"
					+ AND
					+ ContactsContract.Data.MIMETYPE
					+ "='"
					+ ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
					+ "'";
			op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] { rawID }).build());
		}

		Enumeration<PIMField> e = dates.elements();
		while (e.hasMoreElements()) {
			PIMField number = e.nextElement();
			if (number.value == null)
				continue;
			insertDateValue(number, op_list, backRefIndex, rawID);
		}
	}

	private void insertPhoneValue(PIMField number,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (number.value == null || number.value.equals(NULL_STR))
			return;
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(contactDataUri)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						number.type)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						number.value);
		if (rawID == null)
			builder = builder
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							backRefIndex);
		else
			builder = builder.withValue(
					ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
					rawID);
		// A custom-typed number (type 0) also stores its label.
		if (number.type == 0)
			builder = builder.withValue(
					ContactsContract.CommonDataKinds.Phone.LABEL, number.label);
		op_list.add(builder.build());
	}

	private void insertDateValue(PIMField number,
			ArrayList<ContentProviderOperation> op_list, int backRefIndex,
			String rawID) {
		if (number.value == null || number.value.equals(NULL_STR))
			return;
		// The stored value is reformatted in place on the PIMField before it is written as the
		// event start date.
		number.value = parseBday(number.value);
		if (rawID == null)
			op_list.add(ContentProviderOperation
					.newInsert(contactDataUri)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
							backRefIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
							number.type)
					.withValue(
							ContactsContract.CommonDataKinds.Event.START_DATE,
							number.value).build());
		else
			op_list.add(ContentProviderOperation
					.newInsert(contactDataUri)
					.withValue(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
							rawID)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
							number.type)
					.withValue(
							ContactsContract.CommonDataKinds.Event.START_DATE,
							number.value).build());
	}

	private String parseBday(String value) {
		// Only eight-character values without a dash are reformatted. A value such as
		// "2010-12-31", or any other length, is returned unchanged.
		if (value.length() == 8 && value.indexOf('-') == -1) {
			char[] chars = value.toCharArray();
			// 20101231 -> 2010-12-31
			try {
				value = chars[0] + "" + chars[1] + chars[2] + chars[3] + "-"
						+ chars[4] + chars[5] + "-" + chars[6] + chars[7];
			} catch (Exception e) {
				value = "";
			}
		}
		return value;
	}

	@Override
	public boolean write(SyncItem item, char[] c, int contactSize) {
		// Incoming data is not streamed through here. It arrives in m_Data and is applied by
		// processItems.
		return true;
	}

	/*
	 * Stores the given image as the primary photo of the raw contact,
	 * replacing an existing photo row if there is one.
	 */
	public void setContactPhoto(byte[] image, long rawContactId) {
		// An empty or null image leaves any existing photo untouched.
		if (image == null || image.length == 0)
			return;
		ContentValues values = new ContentValues();
		// check if user has already a photo for this contact.
		int photoRow = -1;
		// The raw contact ID is numeric and the MIME type is a provider constant, so both are
		// written directly into the selection.
		String where = ContactsContract.Data.RAW_CONTACT_ID + " = "
				+ rawContactId + " AND "
				+ ContactsContract.Data.MIMETYPE + "=='"
				+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
				+ "'";
		Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
				where, null, null);
		int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
		if (cursor.moveToFirst()) {
			photoRow = cursor.getInt(idIdx);
		}
		cursor.close();
		/*
		 * Put the Raw Contact Id to attach the photo to this contact.
		 */
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		/*
		 * make sure this is the primary photo for this raw contact
		 */
		values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
		/*
		 * image: contains the photo in byte array which will be inserted into
		 * the Photo column
		 */
		values.put(Photo.PHOTO, image);
		/*
		 * put the mimetype in order to understand that we want to handle the
		 * photo.
		 */
		values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		 // If the raw contact already has a photo row, that row is overwritten in place. Otherwise
		 // a new photo row is inserted.
		 if(photoRow >= 0) {
		        cr.update(ContactsContract.Data.CONTENT_URI,
		                        values,
		                        ContactsContract.Data._ID + " = " + photoRow,
		                        null);
		 } else {
		        cr.insert(ContactsContract.Data.CONTENT_URI, values);
		 }
	}

	@Override
	public void closeStreams() {
	}
}
