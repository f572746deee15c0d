/*
 * Connects a SyncML client to the Android contacts provider. It lists local contacts as SyncItems
 * and serializes them to vCard text for sending. It applies incoming add, update, delete and move
 * commands by writing people rows and their phones, contact methods and organizations. Changes are
 * found by comparing each contact's current hash from ContactHashCalculator with the hash kept
 * through HashDBAdapter; add, update and finalize write a hash, and delete removes it. init must
 * run before any method that touches the hash store or the sync trigger handler, and finish closes
 * the store, which every aborted scan also does.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.welrotec.pcb.democenter.services.ContactHashCalculator;
import com.welrotec.pcb.democenter.services.DataChangeListener;
import com.welrotec.pcb.democenter.sql.HashDBAdapter;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.VCardFormat;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.ItemDBHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * The interface for the clients item handling
 *
 */
public class AndroidContactDB implements ItemDBHandler {

    // Contacts content URI
    private static final Uri CONTENT_URI = Contacts.People.CONTENT_URI;
    /**
     * EMPTY_STR holds a single space and joins name parts or replaces semicolons; NULL_STR is
     * compared against trimmed values to detect blank fields.
     */
    private static final String EMPTY_STR = " ";
    private static final String NULL_STR = "";
    private static final String SEMICOLON = ";";
    /**
     * A trimmed name equal to this marker is turned into an empty name by switchName.
     */
    private static final String NN = "NN";
    private static final String AND = " AND ";
    private static final String EQUALS = "=";
    /**
     * With "?" appended this selects the child rows (phones, contact methods, organizations) that
     * belong to one contact id bound as the argument.
     */
    private static final String PERSON_EQUALS = "person" + EQUALS;
    /**
     * Both projections fetch only a row id, because the delete loops need nothing else to remove
     * each child row.
     */
    private static final String[] PHONE_DEL_PROJECTION = 
        new String[] {Contacts.People._ID};
    private static final String[] DATA_DEL_PROJECTION = 
        new String[] {Contacts.Phones._ID};
    /**
     * Created and opened in init and closed in finish; it stays null until init has run, so add,
     * del, finalizeItem and the listing methods depend on init being called first.
     */
    private HashDBAdapter m_HashDBAdapter;
    private Context mContext;
    private ContentResolver mCr;

    private VCardFormat mFormat;

    /**
     * Taken from the SyncMLClient singleton in init and polled inside long loops, so an abort
     * stops the work and returns false.
     */
    private SyncTriggerHandler mSyncTriggerHandler;

    /**
     * Sets up only the resolver and the vCard parser; the hash store and trigger handler come
     * later from init.
     */
    public AndroidContactDB(final Context context) {
        mContext = context;
        mCr = context.getContentResolver();
        mFormat = new VCardFormat();
    }

    /*
     * add an item to the body
     */
    public boolean add(final SyncItem item) {

        // time start
        long lStart = System.currentTimeMillis();

        // The item's chars are turned into a String and parsed; processItems never calls add with
        // null m_Data.
        final ContactDetails deserialize = mFormat.deserialize(String.valueOf(item.m_Data));

        // time for deserializing
        lStart = System.currentTimeMillis();

        final ContentValues newPerson = new ContentValues();

        // The name is reordered from the "Surname;Given" form before it is stored in the NAME
        // column.
        deserialize.name = switchName(deserialize.name);

        newPerson.put(Contacts.PeopleColumns.NAME, deserialize.name);
        // add a note in the notes for the contact
        if (deserialize.note != null) {
            newPerson.put(Contacts.PeopleColumns.NOTES, deserialize.note);
        }

        // time for setting base name and notes
        lStart = System.currentTimeMillis();
        
        // The people row is inserted first because its URI supplies the new id, which the group
        // membership, the child URIs and the hash key all need.
        final Uri person = mCr.insert(CONTENT_URI, newPerson);

        final String personId = person.getLastPathSegment();

        //add contact to group contact to allow showing in the common Menues
        Contacts.People.addToMyContactsGroup(mCr, Long.parseLong(personId));
        // Insertion of phone numbers, emails, etc
        final Uri phoneUrl = Uri.withAppendedPath(person, Contacts.People.Phones.CONTENT_DIRECTORY);
        // methodsUrl and adrUrl are the same directory; emails and postal addresses are told apart
        // only by the KIND value each insert helper puts.
        final Uri methodsUrl = Uri.withAppendedPath(person, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        final Uri adrUrl = Uri.withAppendedPath(person, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        final Uri organisationUrl = Uri.withAppendedPath(person,
                Contacts.Organizations.CONTENT_DIRECTORY);

        // A null personId tells each helper there are no earlier rows to delete, since the contact
        // was just created; each helper clears and refills the shared ContentValues.
        insertPhoneValues(phoneUrl, deserialize.numbers, newPerson, null);

        insertEmailValues(methodsUrl, deserialize.emails, newPerson, null);

        insertAdressValues(adrUrl, deserialize.adresses, newPerson, null);

        insertOrganisationAndTitle(organisationUrl, deserialize.organisation, deserialize.title,
                newPerson, null);

        // Set photo data
        Contacts.People.setPhotoData(mCr, person, deserialize.photo);

        lStart = System.currentTimeMillis(); // finished adding the item here

        // Writing the new row id back onto the item ties the incoming item to this contact for
        // later finalizeItem and hash calls.
        item.m_ClientID = personId;
        // insertOnly is true here, so no update is tried and a hash row is inserted directly; a
        // zero m_hashCode makes updateHashlist recompute it.
        updateHashlist(item.m_ClientID, true, item.m_hashCode);

        return true;
    }

    /**
     * A zero hash is replaced by the String hash of the contact's serialized vCard. With
     * insertOnly false it first tries updateHash and only inserts when that returns false;
     * personId must be numeric or parseInt throws.
     */
    private void updateHashlist(final String personId, final boolean insertOnly, int itemHashCode) {
        final int idInt = Integer.parseInt(personId);
        if (itemHashCode == 0) {
            itemHashCode = VCardFormat.serializeToString(mContext, personId, true).hashCode();
        }

        boolean updateResult = false;
        if (!insertOnly) {
            updateResult = m_HashDBAdapter.updateHash(idInt, itemHashCode);
        } 
        if (!updateResult) {
            m_HashDBAdapter.insertHash(idInt, itemHashCode);
        }
    }

    /**
     * converts the naming scheme from "Surname;name" to "name surname" and
     * checks of the value has to be deleted
     * 
     * @param val string to convert
     * @return converted string
     */
    private String switchName(final String val) {
        // val must be non-null, as trim is called on it. Example: "Surname;Given" splits into two
        // parts and becomes "Given Surname"; "Surname;" splits into one part, because split drops
        // trailing empty strings, and becomes "Surname" after the replace and trim; three parts
        // such as "A;B;C" match no branch and keep their semicolons.
        String toRet = val.trim();
        final String[] values = toRet.split(SEMICOLON);
        // The check runs on the trimmed text, so " NN " also yields an empty name.
        if (toRet.equals(NN)) {
            toRet = NULL_STR;
        } else if (values == null) {
            // in case of null, remove the semicolon
            toRet = toRet.replaceAll(SEMICOLON, EMPTY_STR);
        } else if (values.length == 1) {
            toRet = toRet.replaceAll(SEMICOLON, EMPTY_STR);
        } else if (values.length == 2) {
            toRet = values[1] + EMPTY_STR + values[0];
        }
        toRet = toRet.trim();

        return toRet;

    }

    /**
     * Nothing is held per item, so closing does no work.
     */
    public void close(final SyncItem syncItem, final boolean answerContainingLargeObject,
            final String err) {
    }

    /*
     * remove an item from the body
     */
    public boolean del(final SyncItem item) {
        // Deletes the people row by id with a bound argument, then the stored hash; any exception,
        // including a non-numeric id in parseInt, is caught and the method still returns true.
        try {
            mCr.delete(CONTENT_URI, Contacts.People._ID + EQUALS + "?",
                    new String[] {item.m_ClientID});
            m_HashDBAdapter.deleteHash(Integer.parseInt(item.m_ClientID));
        } catch (final Exception ex) {

        }
        return true;
    }

    /**
     * For fDel and the command values 200 and 211 the stored hash is removed; every other command
     * stores the item's hash, which updateHashlist recomputes when it is zero.
     */
    public void finalizeItem(final SyncItem syncItem) {
        if (syncItem.m_Command == SyncML.fDel
                || syncItem.m_Command == 200
                || syncItem.m_Command == 211) {
            // remove the hash of the item
            m_HashDBAdapter.deleteHash(Integer.parseInt(syncItem.m_ClientID));
        } else {
            updateHashlist(syncItem.m_ClientID, false, syncItem.m_hashCode);
        }
    }

    /**
     * After this the hash store is closed, so init must run again before any hash method is used.
     */
    public void finish() {
        m_HashDBAdapter.close();
    }

    /*
     * returns all Items in the repository and fills the given Vector with
     * SyncItem objects
     */
    public boolean getAllItems(final Vector dataList, final DataStoreItem dataStoreItem) {
        // All stored hashes are wiped first, so a full listing starts from an empty baseline and
        // hashes come back only through add, upd or finalizeItem.
        m_HashDBAdapter.deleteAllHashes();

        final String[] projection = new String[] {Contacts.People._ID,
                Contacts.PeopleColumns.DISPLAY_NAME};

        Cursor cur = mCr.query(CONTENT_URI, projection, null, null, null);
        while (cur.moveToNext()) {      	
            // On abort the cursor and hash store are closed and false returned; items already
            // added stay in dataList.
            if (mSyncTriggerHandler.isSyncAborted()){
                cur.close();
                finish();
                return false;
            }
            
            final int idIdx = cur.getColumnIndex(Contacts.People._ID);
            final int id = cur.getInt(idIdx);

            // create info for the new SyncObject
            final SyncItem syncItem = new SyncItem(SyncML.fAdd, String.valueOf(id), 
                    "text/x-vcard", SCLEngine.fContacts, this);
            // Each contact is listed as an fAdd item carrying only its id; its data is filled
            // separately by loadData.
            dataList.add(syncItem);
        }
        cur.close();
        return true;
    }

    /*
     * returns changed Items in the repository and fills the given Vector with
     * SyncItem objects
     */
    public boolean getChangedItems(final Vector dataList) {
    	// restart hashing of the contacts from the beginning
    	ContactHashCalculator.restartHashing(mContext);
        // After hashing restarts, hashList maps each current contact id to its current hash as
        // returned by ContactHashCalculator.
        final Hashtable<Integer, Integer> hashList = ContactHashCalculator.getHashList(mContext);
        
        final Enumeration<Integer> e = hashList.keys();
        
        // Maps a contact id to "ADD", "UPD" or "DEL"; as a Hashtable it holds at most one marker
        // per id.
        final Hashtable<Integer, String> hash = new Hashtable<Integer, String>();

        // get the added and changed items
        while (e.hasMoreElements()) {
            if (mSyncTriggerHandler.isSyncAborted()){
                finish();
                return false;
            }
            
            final Integer uniqueID = e.nextElement();

            final int newHash = hashList.get(uniqueID);
            // A stored value of -1 means no hash is known, so the contact counts as added.
            // Example: stored 17 and current 17 gives no entry, stored 17 and current 42 gives
            // "UPD", and stored -1 gives "ADD".
            final int oldHash = m_HashDBAdapter.getHash(uniqueID);
            //add
            if(oldHash == -1){
            	// add
                hash.put(uniqueID, "ADD");
            }else if(oldHash != newHash){
            	// modify
                hash.put(uniqueID, "UPD");
            }
        }
        
        // get deleted items   
        Cursor cursor = m_HashDBAdapter.getAllHashes();
        // Second pass: any id still in the hash store but absent from the current list was removed
        // from the phone, so it is marked "DEL".
        while(cursor.moveToNext()){
            if (mSyncTriggerHandler.isSyncAborted()){
               	cursor.close();
                finish();
                return false;
            }
        	
        	int columnID = cursor.getColumnIndex("conID");
        	final int uniqueID = cursor.getInt(columnID);
        	
        	if(hashList.get(uniqueID) == null){
        		//delete event
        		hash.put(uniqueID, "DEL");
        		continue;
        	}
        }
        cursor.close();

        
        try {

            Log.debug("found " + hash.size() + "history entries!");
            SyncItem syncItem = null;
            // Hashtable enumeration order is unspecified, so the resulting items follow no id or
            // command order.
            final Enumeration<Integer> h = hash.keys();
            while (h.hasMoreElements()) {
            	 if (mSyncTriggerHandler.isSyncAborted()){
            	                finish();
            	                return false;
            	            }
            	
                final int tmpID = (h.nextElement()).intValue();
                String tmpValue = hash.get(tmpID);

                //depends on what we found before
                if(tmpValue.equals("DEL")){
                	syncItem = new SyncItem(SyncML.fDel, String.valueOf(tmpID), "text/x-vcard", SCLEngine.fContacts, this);
                }else if (tmpValue.equals("ADD")) {
     				syncItem = new SyncItem(SyncML.fAdd, String.valueOf(tmpID), "text/x-vcard", SCLEngine.fContacts, this);
                }else if(tmpValue.equals("UPD")){
                	syncItem = new SyncItem(SyncML.fUpd, String.valueOf(tmpID), "text/x-vcard", SCLEngine.fContacts, this);
                }
                // Only the three markers are ever put into hash, so syncItem is set for every
                // entry before it is added.
                dataList.addElement(syncItem);
            }
            
            return true;

        } catch (final Exception e1) {
            return false;
        }
    }

    /**
     * The length is counted in chars of the data filled by loadData, so m_Data must be non-null.
     */
    public long getOverallLength(final SyncItem syncItem, final boolean answerContainingLargeObject) {
        return syncItem.m_Data.length;
    }

    /*
     * init the client handler
     */
    public void init() {
        // Unregistering the shared contacts observer keeps it from being notified of the writes
        // this sync makes.
        if (DataChangeListener.contactsContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(
                    DataChangeListener.contactsContentObserver);
        }

        mSyncTriggerHandler = SyncMLClient.getInstance().getSyncTriggerHandler();

        // An earlier adapter is closed before it is replaced, so calling init again does not leave
        // a database open.
        if (m_HashDBAdapter != null) {
            m_HashDBAdapter.close();
        }
        m_HashDBAdapter = new HashDBAdapter(mContext);
        m_HashDBAdapter.open();

    }

    /**
     * Calculates the hash values of all phone DB entries, keyed by contact id
     */
    private Hashtable<Integer, Integer> generateHashList() {

        // Uses the same formula as updateHashlist, the String hash of the serialized contact,
        // keyed by contact id; on abort it closes the cursor and hash store and returns null.
        final Hashtable<Integer, Integer> hashList = new Hashtable<Integer, Integer>();

        final String[] projection = new String[] {Contacts.People._ID,
                Contacts.PeopleColumns.DISPLAY_NAME};

        // Get all raw contacts id list form Android Contacts Provider
        final Cursor cur = mCr.query(CONTENT_URI, projection, null, null, null);

        while (cur.moveToNext()) {
            
        	if (mSyncTriggerHandler.isSyncAborted()){
                cur.close();
                finish();
                return null;
            }

            final int idIdx = cur.getColumnIndex(Contacts.People._ID);
            final int id = cur.getInt(idIdx);

            final int fullHash = VCardFormat.serializeToString(mContext, String.valueOf(id), true)
                    .hashCode();

            hashList.put(new Integer(id), new Integer(fullHash));

        }
        cur.close();
        return hashList;
    }

    /*
     * loads the given SyncItems data
     */
    public boolean loadData(final SyncItem syncItem) {
        // The hash is kept on the item so finalizeItem can store it without serializing the
        // contact again.
        final String vCardData = VCardFormat.serialize(mContext, syncItem.m_ClientID, true).toString();
        syncItem.m_hashCode = vCardData.hashCode();
        syncItem.m_Data = vCardData.toCharArray();
        return true;
    }

    /*
     * move an item in the body
     */
    public boolean mov(final SyncItem item) {
        // Moves are accepted without touching the contacts and reported as successful.
        return true;
    }

    /**
     * Events are ignored.
     */
    public void notifyEvent(final int eventID, final int param1, final int param2,
            final Object object1, final Object object2) {
    }

    /**
     * Always returns false.
     */
    public boolean open(final SyncItem syncItem, final String clientID, final String serverID) {
        return false;

    }

    /**
     * step through the items to process and apply their commands to the
     * contact DB.
     * 
     * @param vItemsToProcess
     */
    public void processItems(final Vector vItemsToProcess) {
        // Only items flagged processItem, not yet done and with a SyncItem are applied. Each
        // applied item adds one to progress and is marked done, so a second run skips it; add or
        // update items without data are skipped by continue before that point and stay pending.
        final Enumeration processEnum = vItemsToProcess.elements();

        while (processEnum.hasMoreElements()) {

            // read out the processItem
            final ProcessItem pItem = (ProcessItem) processEnum.nextElement();

            // get the SyncItem
            final SyncItem syncItem = pItem.syncItem;

            // change it, if necessary
            if (pItem.processItem && !pItem.done && syncItem != null) {

                if (syncItem.m_Command == SyncML.fAdd) {
                    // we cannot add items without their data
                    if (syncItem.m_Data == null) {
                        continue;
                    }

                    pItem.success = add(syncItem);

                } else if (syncItem.m_Command == SyncML.fUpd) {
                    // We can't send an update out without the item data
                    if (syncItem.m_Data == null) {
                        continue;
                    }

                    pItem.success = upd(syncItem);

                } else if (syncItem.m_Command == SyncML.fDel) {

                    pItem.success = del(syncItem);

                } else if (syncItem.m_Command == SyncML.fMov) {

                    pItem.success = mov(syncItem);

                } else {
                    // error...
                    pItem.success = false;
                }

                SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);

                // done
                pItem.done = true;
            }
        }
    }

    /*
     * reads data from an item, asked by the requestedDataLen
     */
    public char[] read(final SyncItem syncItem, final long requestedDataLen) {
        // Example: with 1000 chars of data, 600 already read and 500 requested, lenToRead is 400,
        // chars 600 to 999 are copied and the overall count becomes 1000; a further call returns
        // an empty array.
        long lenToRead = syncItem.m_Data.length - syncItem.m_OverallBytesRead;
        if (lenToRead > requestedDataLen) {
            lenToRead = requestedDataLen;
        }
        final char[] retval = new char[(int) lenToRead];
        System.arraycopy(syncItem.m_Data, (int) syncItem.m_OverallBytesRead, retval, 0,
                (int) lenToRead);
        syncItem.m_LastBytesRead = lenToRead;
        syncItem.m_OverallBytesRead += lenToRead;
        return retval;
    }

    /**
     * The selection "_ID>=0" matches every contact row, and every hash is cleared with it; any
     * exception is caught and nothing is reported.
     */
    public void removeAllItems() {
        try {
            mCr.delete(CONTENT_URI, Contacts.People._ID + ">=0", null);
            m_HashDBAdapter.deleteAllHashes();
        } catch (final Exception ex) {
        }
    }

    /*
     * update an item in the body
     */
    public boolean upd(final SyncItem item) {
        // The abort check comes after parsing but before any write, so an aborted update leaves
        // the contact as it was and closes the hash store.
        boolean toRet = false;

        final ContactDetails deserialize = mFormat.deserialize(String.valueOf(item.m_Data));

        if (mSyncTriggerHandler.isSyncAborted()){
              finish();
              return false;
        }
        
        final String personId = item.m_ClientID;

        final ContentValues newPerson = new ContentValues();

        deserialize.name = switchName(deserialize.name);
        newPerson.put(Contacts.PeopleColumns.NAME, deserialize.name);
        // add a note in the notes for the contact
        if (deserialize.note != null) {
            newPerson.put(Contacts.PeopleColumns.NOTES, deserialize.note);
        }

        // The row URI is built from the client id; this update writes only the name and notes
        // columns.
        final Uri personUrl = Uri.withAppendedPath(CONTENT_URI, personId);

        mCr.update(personUrl, newPerson, null, null);

        //add contact to group contact to allow showing in the common menues
        Contacts.People.addToMyContactsGroup(mCr, Long.parseLong(personId));

        // Insertion of phones, ems, etc
        final Uri phoneUrl = Uri.withAppendedPath(personUrl, Contacts.People.Phones.CONTENT_DIRECTORY);
        final Uri methodsUrl = Uri
                .withAppendedPath(personUrl, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        final Uri adrUrl = Uri.withAppendedPath(personUrl,
                Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        final Uri organisationUrl = Uri.withAppendedPath(personUrl,
                Contacts.Organizations.CONTENT_DIRECTORY);

        // A non-null personId makes each helper delete the contact's existing rows of its kind
        // first, so the incoming item replaces all phones, emails, addresses and organizations.
        insertPhoneValues(phoneUrl, deserialize.numbers, newPerson, personId);
        insertEmailValues(methodsUrl, deserialize.emails, newPerson, personId);
        insertAdressValues(adrUrl, deserialize.adresses, newPerson, personId);
        insertOrganisationAndTitle(organisationUrl, deserialize.organisation, deserialize.title,
                newPerson, personId);

        // Set photo data
        if (deserialize.photo != null) {
            Contacts.People.setPhotoData(mCr, personUrl, deserialize.photo);
        }

        // Passing 0 makes the hash be recomputed from the contact as now stored rather than taken
        // from the item.
        updateHashlist(item.m_ClientID, false, 0);

        toRet = true;
        return toRet;
    }

    /**
     * With both title and company null it returns at once and existing organization rows are kept;
     * otherwise, on update, every organization row of the contact is deleted by its id before a
     * new one may be inserted.
     */
    private void insertOrganisationAndTitle(final Uri organisationUrl, String company,
            final String title, final ContentValues newPerson, final String personId) {
        if (title == null && company == null) {
            return;
        }

        if (personId != null) {
            // Delete already existing organisations and titles form the list.
            final Cursor phoneCursor = mCr.query(Contacts.Organizations.CONTENT_URI,
                    DATA_DEL_PROJECTION, PERSON_EQUALS + "?", new String[] {personId}, null);
            final int phonesCursorCount = phoneCursor.getCount();

            if (phonesCursorCount > 0) {

                while (phoneCursor.moveToNext()) {

                    // get the columnIndex of the id field of an organisation entry
                    final int idColumn = phoneCursor
                            .getColumnIndex(android.provider.Contacts.Phones._ID);
                    // and get the id
                    final String id = phoneCursor.getString(idColumn);

                    mCr.delete(Uri.withAppendedPath(Contacts.Organizations.CONTENT_URI, id), null,
                            null);
                }
            }
            phoneCursor.close();
        }

        // The shared ContentValues still holds fields from earlier steps, so it is cleared before
        // the organization fields go in.
        newPerson.clear();
        boolean doInsert = false;
        if (title != null && !title.trim().equals(NULL_STR)) {
            newPerson.put(Contacts.OrganizationColumns.TITLE, title);
            doInsert = true;
        }
        if (company != null) {
            // strip the trailing semicolon
            if (company.length() > 1 && company.charAt(company.length() - 1) == ';') {
                company = company.substring(0, company.length() - 1);
            }
            if (!(company.trim().equals(SEMICOLON))) {
                if (company != null && !company.trim().equals(NULL_STR)) {
                    doInsert = true;
                    newPerson.put(Contacts.OrganizationColumns.COMPANY, company);
                }
            }
        }
        // A row is written only when a non-blank title or company remains, always with the work
        // type; PERSON_ID is added only on update.
        if (doInsert) {
            newPerson.put(Contacts.Organizations.TYPE, Contacts.OrganizationColumns.TYPE_WORK);
            if (personId != null) {
                newPerson.put(Contacts.Organizations.PERSON_ID, personId);
            }
            mCr.insert(organisationUrl, newPerson);
        }
    }

    /**
     * insert an address into the contact DB
     * 
     * @param adressUrl the place to put the address
     * @param adresses the address values to use
     * @param newPerson the content values to fill
     * @param personId the ID of the person. if detected, the address values
     *            will be deleted
     */
    private void insertAdressValues(final Uri adressUrl, final Vector<PIMField> adresses,
            final ContentValues newPerson, final String personId) {
        // On update every postal contact method of the contact is deleted through the
        // person-scoped URL before the new addresses are written.
        if (personId != null) {
            // Delete already existing addresses form the list.
            final Cursor addressCursor = mCr
                    .query(Contacts.ContactMethods.CONTENT_URI, DATA_DEL_PROJECTION, PERSON_EQUALS
                            + "?" + AND + Contacts.ContactMethods.KIND
                            + EQUALS + Contacts.KIND_POSTAL, new String[] {personId}, null);
            final int adressesCursorCount = addressCursor.getCount();

            if (adressesCursorCount > 0) {

                while (addressCursor.moveToNext()) {

                    // get the columnIndex of the id field of an address entry
                    final int idColumn = addressCursor
                            .getColumnIndex(android.provider.Contacts.ContactMethods._ID);
                    // and get the id
                    final String id = addressCursor.getString(idColumn);

                    mCr.delete(Uri.withAppendedPath(adressUrl, id), null, null);
                }
            }
            addressCursor.close();
        }

        final Enumeration<PIMField> eAdress = adresses.elements();
        while (eAdress.hasMoreElements()) {
            final PIMField adr = eAdress.nextElement();
            insertAdressValue(adressUrl, adr, newPerson);
        }
    }

    /**
     * Null or empty values write nothing. Semicolons become spaces and the ends are trimmed,
     * changing the PIMField in place: ";;Main St 1;Town;;12345;" becomes "Main St 1 Town  12345",
     * keeping the inner double space.
     */
    private void insertAdressValue(final Uri uri, final PIMField adr,
            final ContentValues newPerson) {
        if (adr.value == null || adr.value.equals(NULL_STR)) {

        } else {
            newPerson.clear();
            newPerson.put(Contacts.ContactMethodsColumns.KIND,
                    Contacts.KIND_POSTAL);
            adr.value = adr.value.replaceAll(SEMICOLON, EMPTY_STR);
            adr.value = adr.value.trim();
            newPerson.put(Contacts.ContactMethodsColumns.DATA, adr.value);

            newPerson.put(Contacts.ContactMethodsColumns.TYPE, adr.type);

            mCr.insert(uri, newPerson);
        }
    }

    /**
     * Null or empty values write nothing; otherwise one email contact method row is inserted with
     * the field's type.
     */
    private void insertEmailValue(final Uri uri, final PIMField eml,
            final ContentValues newPerson) {
        if (eml.value == null || eml.value.equals(NULL_STR)) {

        } else {
            newPerson.clear();
            newPerson.put(Contacts.ContactMethodsColumns.KIND,
                    Contacts.KIND_EMAIL);
            newPerson.put(Contacts.ContactMethodsColumns.DATA, eml.value);

            newPerson.put(Contacts.ContactMethodsColumns.TYPE, eml.type);

            mCr.insert(uri, newPerson);
        }
    }

    /**
     * On update every email contact method of the contact is deleted through the global contact
     * methods URI before the new ones are inserted.
     */
    private void insertEmailValues(final Uri methodsUrl, final Vector<PIMField> emails,
            final ContentValues newPerson, final String personId) {
        if (personId != null) {
            // Delete already existing emailAddresses form the list.
            final Cursor emailCursor = mCr
                    .query(Contacts.ContactMethods.CONTENT_URI, DATA_DEL_PROJECTION, PERSON_EQUALS
                            + "?" + AND + Contacts.ContactMethods.KIND
                            + EQUALS + Contacts.KIND_EMAIL, new String[] {personId}, null);
            final int emailsCursorCount = emailCursor.getCount();

            if (emailsCursorCount > 0) {

                while (emailCursor.moveToNext()) {

                    // get the columnIndex of the id field of a email entry
                    final int idColumn = emailCursor
                            .getColumnIndex(android.provider.Contacts.ContactMethods._ID);
                    // and get the id
                    final String id = emailCursor.getString(idColumn);

                    mCr.delete(Uri.withAppendedPath(Contacts.ContactMethods.CONTENT_URI, id), null,
                            null);
                }
            }
            emailCursor.close();

        }

        final Enumeration<PIMField> eEmails = emails.elements();
        while (eEmails.hasMoreElements()) {
            final PIMField eml = eEmails.nextElement();

            insertEmailValue(methodsUrl, eml, newPerson);
        }
    }

    /**
     * On update every phone row of the contact is deleted by its id before the new numbers are
     * inserted.
     */
    private void insertPhoneValues(final Uri phoneUrl, final Vector<PIMField> numbers,
            final ContentValues newPerson, final String personId) {
        if (personId != null) {
            // Delete already existing phoneNumbers form the list.
            final Cursor phoneCursor = mCr
                    .query(Contacts.Phones.CONTENT_URI, PHONE_DEL_PROJECTION, PERSON_EQUALS
                            + "?", new String[] {personId}, null);
            final int phonesCursorCount = phoneCursor.getCount();
            if (phonesCursorCount > 0) {
                while (phoneCursor.moveToNext()) {

                    // get the columnIndex of the id field of a phone entry
                    final int idColumn = phoneCursor
                            .getColumnIndex(android.provider.Contacts.Phones._ID);
                    // and get the id
                    final String id = phoneCursor.getString(idColumn);

                    mCr.delete(Uri.withAppendedPath(Contacts.Phones.CONTENT_URI, id), null, null);
                }
            }
            phoneCursor.close();
        }

        final Enumeration<PIMField> ePhones = numbers.elements();
        while (ePhones.hasMoreElements()) {
            final PIMField number = ePhones.nextElement();

            insertPhoneValue(phoneUrl, number, newPerson);
        }
    }

    /**
     * Null or empty numbers write nothing; otherwise one phone row is inserted with the field's
     * type and number.
     */
    private void insertPhoneValue(final Uri phoneUrl, final PIMField number,
            final ContentValues newPerson) {
        if (number.value == null || number.value.equals(NULL_STR)) {

        } else {
            newPerson.clear();
            newPerson.put(Contacts.Phones.TYPE, number.type);
            newPerson.put(Contacts.Phones.NUMBER, number.value);

            mCr.insert(phoneUrl, newPerson);
        }
    }

    /**
     * Incoming data is not kept; the call only reports success.
     */
    public boolean write(final SyncItem syncItem, final char[] data, final int nData) {
        return true;
    }

	/**
	 * No streams are held, so there is nothing to close.
	 */
	public void closeStreams() {
	}

}
