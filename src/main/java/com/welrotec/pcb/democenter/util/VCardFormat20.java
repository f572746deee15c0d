/*
 * Converts Android contacts to vCard 2.1 text for SyncML and back again. serialize takes the raw
 * contacts of one aggregate contact from the BlacklistHandler mapping and sorts them by account
 * priority. It reads each raw contact's data rows and writes every distinct value once, under a
 * numbered property name such as "TEL;HOME;X-O3SIS-1". It then adds X-LINK- lines that tell which
 * rawId@accountType entries hold each field; photos pass through
 * doResizeAndComparisonOnContactImage first. deserialize unfolds the lines, separates plain fields
 * from link lines, and builds one ContactDetails per linked raw id through createContactDetails.
 * getHash and getHashAlt derive change markers from the contacts provider, and apart from the
 * shared ch instance each call keeps its state in locals.
 */
package com.welrotec.pcb.democenter.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidCryptoHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.BlacklistHandler;
import com.welrotec.pcb.democenter.handler.db.ContactDetails;
import com.welrotec.pcb.democenter.handler.db.PIMField;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.utils.SerialFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * This class translates an O3sis contact from syncml ( default vCard 2.1 )
 */

public class VCardFormat20 {

	/**
	 * Field delimiter character
	 */
	public final static char FIELD_DELIM = ':';

	/**
	 * The character that separates fields elements
	 */
	public final static char ELEMENT_DELIM = ';';

	private final static String VCARD_VERSION = "VERSION:2.1";

	private static final String VCARD_BEGIN = "BEGIN:VCARD";

	private static final String VCARD_END = "END:VCARD";

	private static final String NO_NAME = "";

	/**
	 * Prefix of the link lines written at the end of a card. "X-LINK-" plus a field's property
	 * name maps that field to the raw contacts that hold it, and deserialize cuts exactly this
	 * many characters off a link key to get the property name back.
	 */
	private static final String X_LINK = "X-LINK-";

	/**
	 * Separator between a field's vCard type and its running number, giving property names such as
	 * "TEL;HOME;X-O3SIS-2". createContactDetails cuts keys at this text to recover the bare type.
	 */
	private static final String X_O3SIS = ";X-O3SIS-";

	/**
	 * Key looked up in the priorities table for raw contacts whose account type is null or equals
	 * the phone account type passed to serialize.
	 */
	private static final String PHONE_ACC_REPLACER = "__PHONE__";

	/**
	 * Ends every rawId@accountType entry, both in the client account line and in link values, so
	 * entries can simply be concatenated, e.g. "12@x^15@y^".
	 */
	private static final String ACC_INFO_SEPARATOR = "^";

	/**
	 * Priority given to a raw contact when the priorities table is null or has no entry for its
	 * account type.
	 */
	private static final int LOW_PRIORITY = 1000;

	/**
	 * Joins a raw contact id to its account type; when entries are read back, the id is the text
	 * before the "@".
	 */
	private static final String AT_SIGN = "@";

	private static final String EMPTY_STR = "";

	/**
	 * Value of an N field whose four parts are all empty; a name equal to it does not count as a
	 * real name.
	 */
	private static final String NAME_FIELD_EMPTY_VALUE = ";;;";

	private static final String SEMICOLON = ";";

	private static final String SPACE = " ";

	/**
	 * Written after every property line; deserialize ends a line only at this CRLF pair.
	 */
	public final static String EOL = "\r\n";

	/**
	 * Shared by all calls; createContactDetails uses it for PHOTO values.
	 */
	public final static AndroidCryptoHandler ch = new AndroidCryptoHandler();

	// ============ SERIALIZATION

	public static StringBuffer serialize(Context appContext, SyncItem item,
			Hashtable<String, Integer> accTypePrioritiesTable,
			String phoneTypeAcc) {

		// indexes into the counters array, one per field kind
		int NAME_COUNTER = 1;
		int PHOTO_COUNTER = 2;
		int WORK_TEL_COUNTER = 3;
		int HOME_TEL_COUNTER = 4;
		int OTHER_TEL_COUNTER = 5;
		int PAGER_TEL_COUNTER = 6;
		int CUSTOM_TEL_COUNTER = 7;
		int HOME_MAIL_COUNTER = 8;
		int WORK_MAIL_COUNTER = 9;
		int MOBILE_MAIL_COUNTER = 10;
		int CUSTOM_MAIL_COUNTER = 11;
		int OTHER_MAIL_COUNTER = 12;
		int HOME_ADDR_COUNTER = 13;
		int WORK_ADDR_COUNTER = 14;
		int OTHER_ADDR_COUNTER = 15;
		int CUSTOM_ADDR_COUNTER = 16;
		int FAX_HOME_COUNTER = 17;
		int FAX_WORK_COUNTER = 18;
		int ASSISTANT_COUNTER = 19;
		int CALLBACK_COUNTER = 20;
		int CAR_TEL_COUNTER = 21;
		int MAIN_TEL_COUNTER = 22;
		int COMPMAIN_TEL_COUNTER = 23;
		int MMS_TEL_COUNTER = 25;
		int MOBILE_TEL_COUNTER = 26;
		int OTHER_FAX_COUNTER = 27;
		int NOTE_COUNTER = 28;
		int RADIO_COUNTER = 29;
		int TTY_COUNTER = 30;
		int TELEX_COUNTER = 31;
		int WORK_MOBILE_COUNT = 32;
		int WORK_PAGER_COUNT = 33;
		int HOME_IM_COUNTER = 34;
		int WORK_IM_COUNTER = 35;
		int WEB_COUNTER = 36;
		int OTHER_IM_COUNTER = 37;
		int CUSTOM_IM_COUNTER = 38;
		int ORGANIZATION_COUNTER = 39;
		int NICKNAME_COUNTER = 40;
		int BDAY_COUNTER = 41;
		int ANNIVERSARY_COUNTER = 42;
		// One running number per field kind, indexed by the constants above. Every slot starts at
		// 1, so the first home phone becomes "TEL;HOME;X-O3SIS-1" and the next distinct one gets
		// "-2".
		int counters [] = new int [44];

		for (int i = 0; i < counters.length; i++) {
			counters[i]=1;
		}

		// The method returns the card text, an empty buffer when the item is switched to delete,
		// or null when an exception escapes the steps below. The aggregate's raw contacts come
		// from this mapping, keyed by the item's client id.
		BlacklistHandler blacklist = BlacklistHandler
				.getInstance(appContext);
		Map<String, List<RawContactDescriptor>> mappings = blacklist
				.getMergedToRawMappings();
		long end = 0;
		long start = 0;
		StringBuffer buf = new StringBuffer();
		try {
			// Maps "X-LINK-" plus a property name to the concatenated rawId@type^ entries of every
			// raw contact holding that value; it is written out only after all fields.
			Hashtable<String, String> xLinkTable = new Hashtable<String, String>();
			// This table and the per-kind tables below map a field's text to the property name it
			// was first written under. A value met again, in the same or a later raw contact,
			// reuses that name, so only its link grows. The tables are per kind, so one number
			// stored as both home and work phone gives two lines.
			Hashtable<String, String> namesTable = new Hashtable<String, String>();
			// Declared outside the loop and shared by every raw contact; the name branch and the
			// display-name fallback both overwrite them.
			String firstName = null;
			String lastName = null;
			// phones
			Hashtable<String, String> workTelTable = new Hashtable<String, String>();
			Hashtable<String, String> homeTelTable = new Hashtable<String, String>();
			Hashtable<String, String> otherTelTable = new Hashtable<String, String>();
			Hashtable<String, String> pagerTelTable = new Hashtable<String, String>();
			Hashtable<String, String> customTelTable = new Hashtable<String, String>();
			// emails
			Hashtable<String, String> homeMailTable = new Hashtable<String, String>();
			Hashtable<String, String> workMailTable = new Hashtable<String, String>();
			Hashtable<String, String> otherMailTable = new Hashtable<String, String>();
			Hashtable<String, String> mobileMailTable = new Hashtable<String, String>();
			Hashtable<String, String> customMailTable = new Hashtable<String, String>();
			// Addresses
			Hashtable<String, String> homeAddMapping = new Hashtable<String, String>();
			Hashtable<String, String> workAddMapping = new Hashtable<String, String>();
			Hashtable<String, String> otherAddMapping = new Hashtable<String, String>();
			Hashtable<String, String> customAddrMapping = new Hashtable<String, String>();
			// Fax
			Hashtable<String, String> homeFaxTable = new Hashtable<String, String>();
			Hashtable<String, String> workFaxTable = new Hashtable<String, String>();
			//
			Hashtable<String, String> calbackTelMapping = new Hashtable<String, String>();
			Hashtable<String, String> carTelMapping = new Hashtable<String, String>();
			Hashtable<String, String> mainTelMapping = new Hashtable<String, String>();
			Hashtable<String, String> compMainTelMapping = new Hashtable<String, String>();
			Hashtable<String, String> mmsTelMapping = new Hashtable<String, String>();
			Hashtable<String, String> mobileTelTable = new Hashtable<String, String>();
			Hashtable<String, String> otherFaxMapping = new Hashtable<String, String>();
			Hashtable<String, String> notesMapping = new Hashtable<String, String>();
			Hashtable<String, String> radioMapping = new Hashtable<String, String>();
			Hashtable<String, String> ttyMapping = new Hashtable<String, String>();
			Hashtable<String, String> telexMapping = new Hashtable<String, String>();
			Hashtable<String, String> mobileWorkMapping = new Hashtable<String, String>();
			Hashtable<String, String> pagerWorkMapping = new Hashtable<String, String>();
			Hashtable<String, String> webMapping = new Hashtable<String, String>();
			Hashtable<String, String> homeIMMapping = new Hashtable<String, String>();
			Hashtable<String, String> workIMMapping = new Hashtable<String, String>();
			Hashtable<String, String> otherIMMapping = new Hashtable<String, String>();
			Hashtable<String, String> customIMMapping = new Hashtable<String, String>();
			Hashtable<String, String> assistantMapping = new Hashtable<String, String>();
			Hashtable<String, String> organizationMapping = new Hashtable<String, String>();
			Hashtable<String, String> titleMapping = new Hashtable<String, String>();
			Hashtable<String, String> nickNameMapping = new Hashtable<String, String>();

			// Aggregate contact id; it keys the raw-contact mapping, the display-name fallback and
			// the photo lookup.
			String aggr = item.m_ClientID;
			start = System.currentTimeMillis();

			// noData counts the raw contacts visited. At the end, noData together with these three
			// flags decides between writing the card and marking the item for deletion.
			boolean hasName = false;
			boolean hasData = false;
			boolean hasPhoto = false;
			int noData = 0;

			// Collects "rawId@accountType^" for every mapped raw contact, in mapping order, for
			// the X-O3SIS-CLIENTACCOUNT line.
			StringBuffer accountInfo = new StringBuffer();
			// iterate over the merged contact, to pick up the accounts:
			List<RawContactDescriptor> account_list = mappings.get(aggr);

			// With no mapped raw contacts nothing is written here and noData stays 0, so the item
			// ends up marked for deletion.
			if (account_list != null && account_list.size() > 0) {
				ArrayList<AccountInfo> accountMappingList = new ArrayList<AccountInfo>();
				for (RawContactDescriptor rcd : account_list) {
					String rawID = rcd.contactId;
					String acctype = rcd.accountType;
					// A null account type, or one equal to phoneTypeAcc, uses the
					// PHONE_ACC_REPLACER entry, and any other type uses its own entry. A null
					// table or a missing entry leaves number null, and it becomes LOW_PRIORITY.
					// For example, if the table holds only PHONE_ACC_REPLACER=1, the phone account
					// gets 1 and every other account gets 1000.
					Integer number = null;
					if (accTypePrioritiesTable != null) {
						if (acctype != null && !acctype.equals(phoneTypeAcc)) {
							if (accTypePrioritiesTable.containsKey(acctype)) {
								number = accTypePrioritiesTable.get(acctype);
							}
						} else {
							number = accTypePrioritiesTable.get(PHONE_ACC_REPLACER);
						}
					}
					if (number == null) {
						number = LOW_PRIORITY;
					}

					// Pairs the priority with "rawId@accountType" so that sorting reorders the raw
					// contacts while each id and type travel with their priority.
					AccountInfo ai = new AccountInfo(number, rawID + AT_SIGN
							+ acctype);
					accountMappingList.add(ai);
					accountInfo.append(rawID + AT_SIGN + acctype
							+ ACC_INFO_SEPARATOR);
				}

				// accounts are processed in priority order, so that values
				// shared by several accounts are mapped to the first one
				Collections.sort(accountMappingList);

				// The header is written only once at least one raw contact exists; in the deletion
				// branch the whole buffer is replaced anyway.
				buf.append(VCARD_BEGIN).append(EOL);
				buf.append(VCARD_VERSION).append(EOL);

				for (AccountInfo ai : accountMappingList) {
					String rawContactInfo = ai.getAccInfo();
					String splittedInfo[] = rawContactInfo.split(AT_SIGN);
					final String rawID = splittedInfo[0];
					final String accType = splittedInfo[1];
					final String xLinkValue = rawID + AT_SIGN
							+ ((accType == null) ? EMPTY_STR : accType)
							+ ACC_INFO_SEPARATOR;

					// Query the data rows of the raw contact
					Cursor c = appContext.getContentResolver().query(
							ContactsContract.Data.CONTENT_URI, null,
							"raw_contact_id = ?", new String[] { rawID }, null);
					// Becomes true when this raw contact has a non-empty name row; otherwise a
					// name is derived from the aggregate's display name after the rows are read.
					boolean hasStructName = false;
					// The query returns all data rows of this raw contact, of any mimetype, in
					// provider order; rows of kinds not handled below are passed over.
					if (c != null) {
						// Set as soon as any raw contact's query returns a cursor, even one
						// without rows.
						hasData = true;

						// Each data row becomes one or more vCard lines
						try {
						while (c.moveToNext()) {

							String mimetype = c.getString(c
									.getColumnIndex("mimetype"));

							//events
							if (mimetype.equals("vnd.android.cursor.item/contact_event")) {
								// data2 holds the event type and data1 the date text. Dashes are
								// removed, so "1980-05-17" is written as "19800517"; events of any
								// other type are dropped.
								int eventType = c.getInt(c.getColumnIndex("data2"));
								String date = c.getString(c.getColumnIndex("data1"));
								if (date != null) {
									date = date.replaceAll("-", EMPTY_STR);
									// 3 = birthday, 1 = anniversary
									if (eventType == 3) {
										// Events are not deduplicated: every birthday or
										// anniversary row gets its own numbered line and its own
										// link.
										String[] vals = SerialFormat.encode("BDAY" + X_O3SIS
												+ counters[BDAY_COUNTER], date);
										addField(vals, buf);
										updateHashtable(xLinkTable, X_LINK + "BDAY" + X_O3SIS
												+ counters[BDAY_COUNTER], xLinkValue);
										counters[BDAY_COUNTER]++;
									} else if (eventType == 1) {
										String[] vals = SerialFormat.encode("X-ANNIVERSARY" + X_O3SIS
												+ counters[ANNIVERSARY_COUNTER], date);
										addField(vals, buf);
										updateHashtable(xLinkTable, X_LINK + "X-ANNIVERSARY" + X_O3SIS
												+ counters[ANNIVERSARY_COUNTER], xLinkValue);
										counters[ANNIVERSARY_COUNTER]++;
									}
								}
							}
							//names
							else if (mimetype.equals("vnd.android.cursor.item/name")) {

								// Given and family names are read only if their columns exist. For
								// middle name and prefix, any exception while reading is printed
								// and leaves that part null.
								int fnCol = c.getColumnIndex(("data2"));
								int lnCol = c.getColumnIndex("data3");
								if (fnCol != -1)
									firstName = c.getString(fnCol);
								if (lnCol != -1)
									lastName = c.getString(lnCol);

								// data2 = given name, data3 = family name,
								// data4 = prefix, data5 = middle name
								String middleName = null;
								int pos = c.getColumnIndex(("data5"));
								try {
									middleName = c.getString(pos);
								} catch (Exception e) {
									e.printStackTrace();
								}

								String prefix = null;
								pos = c.getColumnIndex(("data4"));
								try {
									prefix = c.getString(pos);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Null parts become empty so the joined value always has four
								// parts, e.g. family "Berg" and given "Anna" alone give
								// "Berg;Anna;;".
								if (firstName == null) {
									firstName = "";
								}
								if (lastName == null) {
									lastName = "";
								}
								if (middleName == null) {
									middleName = "";
								}
								if (prefix == null) {
									prefix = "";
								}

								String data = lastName + ELEMENT_DELIM
										+ firstName + ELEMENT_DELIM
										+ middleName + ELEMENT_DELIM + prefix;

								String nval = null;
								// check if the value is not already existant, because of duplication...
								if (namesTable.containsKey(data)) {
									nval = namesTable.get(data);
								} else {
									nval = "N" + X_O3SIS
											+ counters[NAME_COUNTER];
									namesTable.put(data, nval);
									String[] tmp = SerialFormat.encode(nval, data);
									addField(tmp, buf);
									counters[NAME_COUNTER]++;
								}
								// The link is extended even when the name was written earlier, so
								// a name shared by two raw contacts links to both.
								updateHashtable(xLinkTable, X_LINK + nval,
										xLinkValue);
								// Only a non-empty name marks this raw contact as named. An
								// all-empty name is still written and linked, and the display-name
								// fallback below then adds its own N line.
								if (!NAME_FIELD_EMPTY_VALUE.equals(data)) {
									hasStructName = true;
									hasName = true;
								}
							}
							// phones
							else if (mimetype.equals("vnd.android.cursor.item/phone_v2")) {
								// data1 holds the number and data2 its type code; the switch picks
								// the vCard type, the dedupe table and the counter slot.
								int indexPhoneNo = c.getColumnIndex("data1");
								int indexType = c.getColumnIndex("data2");
								String phoneValue = c.getString(indexPhoneNo);
								String label = null;
								Hashtable<String, String> table;
								String type = null;
								int counterCode = 0;
								// The codes are the ContactsContract phone types. Codes 11 and 12
								// both become TEL;MAIN, and any code not listed is written as
								// TEL;OTHER, sharing the other-phone table and counter.
								switch (c.getInt(indexType)) {
								// For a custom type, the label in data3 is written on a separate
								// X-ABLabel line after the number.
								case 0:
									label = c.getString(c
											.getColumnIndex("data3"));
									type = "TEL;CUSTOM";
									table = customTelTable;
									counterCode = CUSTOM_TEL_COUNTER;
									break;
								case 1:
									type = "TEL;HOME";
									table = homeTelTable;
									counterCode = HOME_TEL_COUNTER;
									break;
								case 2:
									type = "TEL;CELL;HOME";
									table = mobileTelTable;
									counterCode = MOBILE_TEL_COUNTER;
									break;
								case 3:
									type = "TEL;WORK";
									table = workTelTable;
									counterCode = WORK_TEL_COUNTER;
									break;
								case 4:
									type = "TEL;FAX;WORK";
									table = workFaxTable;
									counterCode = FAX_WORK_COUNTER;
									break;
								case 5:
									type = "TEL;FAX;HOME";
									table = homeFaxTable;
									counterCode = FAX_HOME_COUNTER;
									break;
								case 6:
									type = "TEL;PAGER;HOME";
									table = pagerTelTable;
									counterCode = PAGER_TEL_COUNTER;
									break;
								case 7:
									type = "TEL;OTHER";
									table = otherTelTable;
									counterCode = OTHER_TEL_COUNTER;
									break;
								case 8:
									type = "TEL;CALLBACK";
									table = calbackTelMapping;
									counterCode = CALLBACK_COUNTER;
									break;
								case 9:
									type = "TEL;CAR";
									table = carTelMapping;
									counterCode = CAR_TEL_COUNTER;
									break;
								case 10:
									type = "TEL;COMPANYMAIN";
									table = compMainTelMapping;
									counterCode = COMPMAIN_TEL_COUNTER;
									break;
								case 11:
								case 12:
									type = "TEL;MAIN";
									table = mainTelMapping;
									counterCode = MAIN_TEL_COUNTER;
									break;
								case 13:
									type = "TEL;FAX;OTHER";
									table = otherFaxMapping;
									counterCode = OTHER_FAX_COUNTER;
									break;
								case 14:
									type = "TEL;RADIO";
									table = radioMapping;
									counterCode = RADIO_COUNTER;
									break;
								case 15:
									type = "TEL;TELEX";
									table = telexMapping;
									counterCode = TELEX_COUNTER;
									break;
								case 16:
									type = "TEL;TTY";
									table = ttyMapping;
									counterCode = TTY_COUNTER;
									break;
								case 17:
									type = "TEL;CELL;WORK";
									table = mobileWorkMapping;
									counterCode = WORK_MOBILE_COUNT;
									break;
								case 18:
									type = "TEL;PAGER;WORK";
									table = pagerWorkMapping;
									counterCode = WORK_PAGER_COUNT;
									break;
								case 19:
									type = "TEL;ASSISTANT";
									table = assistantMapping;
									counterCode = ASSISTANT_COUNTER;
									break;
								case 20:
									type = "TEL;MMS";
									table = mmsTelMapping;
									counterCode = MMS_TEL_COUNTER;
									break;
								default:
									// undefined
									type = "TEL;OTHER";
									table = otherTelTable;
									counterCode = OTHER_TEL_COUNTER;
									break;
								}
								// search for the number
								String value = null;
								// Numbers are deduplicated by their exact text within this type
								// only, so spelling differences such as spaces give separate
								// entries.
								if (table.containsKey(phoneValue)) {
									value = table.get(phoneValue);
								} else {
									value = type + X_O3SIS
											+ counters[counterCode];
									table.put(phoneValue, value);
									String[] pData = SerialFormat.encode(
											value, phoneValue);
									addField(pData, buf);
									// The label line repeats the field's property name after
									// "X-ABLabel;", e.g. "X-ABLabel;TEL;CUSTOM;X-O3SIS-1:Boat",
									// and uses the counter before the increment below.
									// createContactDetails relies on this to attach the label to
									// its number.
									if (type.indexOf("TEL;CUSTOM") != -1) {
										buf.append("X-ABLabel").append(
												ELEMENT_DELIM);
										buf.append("TEL;CUSTOM");
										buf.append(X_O3SIS
												+ counters[counterCode]);
										buf.append(FIELD_DELIM);
										buf.append(label).append(EOL);
									}
									counters[counterCode]++;
								}
								updateHashtable(xLinkTable, X_LINK + value,
										xLinkValue);// update the xlink anyway

							} else if (mimetype
									.equals("vnd.android.cursor.item/email_v2")) {
								// Emails use the same scheme as phones, with the ContactsContract
								// email types; unknown codes count as EMAIL;OTHER.
								String emailAdd = c.getString(c
										.getColumnIndex("data1"));
								int typeCode = c
										.getInt(c
												.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
								String type = null;
								String label = null;
								int counterCode = 0;
								Hashtable<String, String> table;
								switch (typeCode) {
								case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
									label = c.getString(c
											.getColumnIndex("data3"));
									type = "EMAIL;CUSTOM";
									counterCode = CUSTOM_MAIL_COUNTER;
									table = customMailTable;
									break;
								case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
									type = "EMAIL;HOME";
									counterCode = HOME_MAIL_COUNTER;
									table = homeMailTable;
									break;
								case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
									type = "EMAIL;WORK";
									counterCode = WORK_MAIL_COUNTER;
									table = workMailTable;
									break;
								case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
									type = "EMAIL;OTHER";
									counterCode = OTHER_MAIL_COUNTER;
									table = otherMailTable;
									break;
								case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
									type = "EMAIL;MOBILE";
									counterCode = MOBILE_MAIL_COUNTER;
									table = mobileMailTable;
									break;
								default:
									type = "EMAIL;OTHER";
									counterCode = OTHER_MAIL_COUNTER;
									table = otherMailTable;
								}
								String value = null;
								if (table.containsKey(emailAdd)) {
									value = table.get(emailAdd);
								} else {
									value = type + X_O3SIS
											+ counters[counterCode];
									table.put(emailAdd, value);
									// The address text is written as read, without
									// SerialFormat.encode, unlike the other fields.
									buf.append(value).append(FIELD_DELIM);
									buf.append(emailAdd).append(EOL);
									if (type.indexOf("EMAIL;CUSTOM") != -1) {
										buf.append("X-ABLabel").append(
												ELEMENT_DELIM);
										buf.append("EMAIL;CUSTOM");
										buf.append(X_O3SIS
												+ counters[counterCode]);
										buf.append(FIELD_DELIM);
										buf.append(label).append(EOL);
									}
									counters[counterCode]++;
								}
								updateHashtable(xLinkTable, X_LINK + value,
										xLinkValue);

							} else if (mimetype
									.equals("vnd.android.cursor.item/note")) {

								// Notes with equal text share one NOTE line whose link names every
								// raw contact holding it; a null note adds nothing.
								int noteIdx = c.getColumnIndex("data1");
								String notes = c.getString(noteIdx);

								if (notes != null) {

									String value = "NOTE";
									if (notesMapping.containsKey(notes)) {
										value = notesMapping.get(notes);
									} else {
										value = value
												+ X_O3SIS
												+ counters[NOTE_COUNTER];
										String[] vals = SerialFormat.encode(value, notes);

										buf.append(vals[0]).append(FIELD_DELIM);
										buf.append(vals[1]).append(EOL);
										notesMapping.put(notes, value);
										counters[NOTE_COUNTER]++;
									}
									updateHashtable(xLinkTable, X_LINK + value, xLinkValue);

								}

							} else if (mimetype
									.equals("vnd.android.cursor.item/website")) {

								// URLs follow the note scheme: one URL line per distinct text,
								// whose link names every raw contact that holds it.
								int urlIndex = c.getColumnIndex("data1");
								String url = c.getString(urlIndex);

								if (url != null) {

									String value = "URL";
									if (webMapping.containsKey(url)) {
										value = webMapping.get(url);
									} else {
										value = value
												+ X_O3SIS
												+ counters[WEB_COUNTER];
										String[] vals = SerialFormat.encode(value, url);

										buf.append(vals[0]).append(FIELD_DELIM);
										buf.append(vals[1]).append(EOL);
										webMapping.put(url, value);
										counters[WEB_COUNTER]++;
									}
									updateHashtable(xLinkTable, X_LINK + value, xLinkValue);

								}
							}
							else if (mimetype.equals("vnd.android.cursor.item/postal-address_v2")) {
								// The seven parts are joined with ";" in the order street2,
								// street, city, region, post code, country, PO box, with nulls
								// left empty. A row with only street "Main 1" and city "Bonn"
								// gives ";Main 1;Bonn;;;;".
								String poBox = c.getString(c.getColumnIndex("data5"));
								String street = c.getString(c.getColumnIndex("data4"));
								String street2 = c.getString(c.getColumnIndex("data6"));
								String city = c.getString(c.getColumnIndex("data7"));
								String region = c.getString(c.getColumnIndex("data8"));
								String postCode = c.getString(c.getColumnIndex("data9"));
								String country = c.getString(c.getColumnIndex("data10"));
								int typeCode = c.getInt(c.getColumnIndex("data2"));
								String label = null;

								StringBuffer address = new StringBuffer();
								if (street2 != null) {
									address.append(street2);
								}
								address.append(SEMICOLON);
								if (street != null) {
									address.append(street);
								}
								address.append(SEMICOLON);
								if (city != null) {
									address.append(city);
								}
								address.append(SEMICOLON);
								if (region != null) {
									address.append(region);
								}
								address.append(SEMICOLON);
								if (postCode != null) {
									address.append(postCode);
								}
								address.append(SEMICOLON);
								if (country != null) {
									address.append(country);
								}
								address.append(SEMICOLON);
								if (poBox != null) {
									address.append(poBox);
								}
								String fulAddr = address.toString();

								String type = null;
								int counterCode = 0;
								Hashtable<String, String> table;
								switch (typeCode) {
								case 0:
									label = c.getString(c
											.getColumnIndex("data3"));
									type = "ADR;CUSTOM";
									counterCode = CUSTOM_ADDR_COUNTER;
									table = customAddrMapping;
									break;
								case 1:
									type = "ADR;HOME";
									counterCode = HOME_ADDR_COUNTER;
									table = homeAddMapping;
									break;
								case 2:
									type = "ADR;WORK";
									counterCode = WORK_ADDR_COUNTER;
									table = workAddMapping;
									break;
								case 3:
									type = "ADR;OTHER";
									counterCode = OTHER_ADDR_COUNTER;
									table = otherAddMapping;
									break;
								default:
									type = "ADR;OTHER";
									counterCode = OTHER_ADDR_COUNTER;
									table = otherAddMapping;
								}
								// The property name is built and the value encoded before the
								// dedupe check, but the counter advances only when a new line is
								// written. A null encode result skips the row, link included.
								String value = type + X_O3SIS
										+ counters[counterCode];
								String[] dt = SerialFormat.encode(value,
										fulAddr);
								if (dt != null) {
									if (table.containsKey(fulAddr)) {
										value = table.get(fulAddr);
									} else {
										buf.append(dt[0]).append(FIELD_DELIM);
										// The encoded address is written after one more ";", so
										// the value part of the line starts with ";" followed by
										// the encoded address.
										buf.append(SEMICOLON + dt[1]).append(EOL);
										if (type.indexOf("ADR;CUSTOM") != -1) {
											buf.append("X-ABLabel").append(
													ELEMENT_DELIM);
											buf.append("ADR;CUSTOM");
											buf.append(X_O3SIS
													+ counters[counterCode]);
											buf.append(FIELD_DELIM);
											buf.append(label).append(EOL);
										}
										table.put(fulAddr, value);
										counters[counterCode]++;
									}
									updateHashtable(xLinkTable, X_LINK + value,
											xLinkValue);
								}
							}
							else if (mimetype.equals("vnd.android.cursor.item/im")) {
								String imVal = c.getString(c
										.getColumnIndex("data1"));
								String label = null;
								if (imVal != null) {
									// drop leading separators
									while (imVal.startsWith(SEMICOLON)
											&& imVal.length() > 1) {
										// Stops at one character, so ";;abc" becomes "abc" but ";"
										// stays ";".
										imVal = imVal.replaceFirst(SEMICOLON, EMPTY_STR);
									}
									int protocol = c
											.getInt(c.getColumnIndex("data5"));
									String type = null;
									int counterCode = 0;
									Hashtable<String, String> table;
									// The codes are the ContactsContract IM protocols, with -1 for
									// custom. Several protocols share the custom table and
									// counter, so their numbers interleave: a first protocol-1
									// address and a first protocol-2 address become "-1" and "-2".
									switch (protocol) {
									case -1:
										label = c.getString(c
												.getColumnIndex("data3"));
										type = "IM;CUSTOM";
										counterCode = OTHER_IM_COUNTER;
										table = customIMMapping;
										break;
									case 0:
										type = "IM;AIM";
										counterCode = HOME_IM_COUNTER;
										table = homeIMMapping;
										break;
									case 1:
										type = "IM;MSN";
										counterCode = CUSTOM_IM_COUNTER;
										table = customIMMapping;
										break;
									case 2:
										type = "IM;YAHOO";
										counterCode = CUSTOM_IM_COUNTER;
										table = customIMMapping;
										break;
									case 3:
										type = "IM;SKYPE";
										counterCode = CUSTOM_IM_COUNTER;
										table = customIMMapping;
										break;
									case 4:
										type = "IM;QQ";
										counterCode = CUSTOM_IM_COUNTER;
										table = customIMMapping;
										break;
									case 5:
										type = "IM;TALK";
										counterCode = WORK_IM_COUNTER;
										table = workIMMapping;
										break;
									case 6:
										type = "IM;ICQ";
										counterCode = CUSTOM_IM_COUNTER;
										table = customIMMapping;
										break;
									case 7:
										type = "IM;JABBER";
										counterCode = CUSTOM_IM_COUNTER;
										table = customIMMapping;
										break;
									case 8:
										type = "IM;NETMEETING";
										counterCode = CUSTOM_IM_COUNTER;
										table = customIMMapping;
										break;
									default:
										type = "IM;OTHER";
										counterCode = OTHER_IM_COUNTER;
										table = otherIMMapping;
									}
									String value = type + X_O3SIS
											+ counters[counterCode];
									String[] vals = SerialFormat.encode(value, imVal);
									if (vals != null) {
										if (table.containsKey(imVal)) {
											value = table.get(imVal);
										} else {
											table.put(imVal, value);
											addField(vals, buf);
											if (type.indexOf("IM;CUSTOM") != -1) {
												buf.append("X-ABLabel").append(
														ELEMENT_DELIM);
												buf.append("IM;CUSTOM");
												buf.append(X_O3SIS
														+ counters[counterCode]);
												buf.append(FIELD_DELIM);
												buf.append(label).append(EOL);
											}
											counters[counterCode]++;
										}
										updateHashtable(xLinkTable, X_LINK + value,
												xLinkValue);
									}
								}
							}
							else if (mimetype.equals("vnd.android.cursor.item/organization")) {
								// data1 holds the company and data4 the title. Each distinct text
								// gets one ORG or TITLE line, both numbered from the organization
								// slot.
								String org = c.getString(c
										.getColumnIndex("data1"));
								String titleV = c.getString(c
										.getColumnIndex("data4"));
								String value;
								if (org != null) {
									if (organizationMapping.containsKey(org)) {
										value = organizationMapping.get(org);
									} else {
										value = "ORG" + X_O3SIS
												+ counters[ORGANIZATION_COUNTER];
										String[] vals = SerialFormat.encode(value, org);
										organizationMapping.put(org, value);
										buf.append(vals[0]).append(FIELD_DELIM);
										buf.append(vals[1]).append(EOL);
									}
									updateHashtable(xLinkTable, X_LINK + value,
											xLinkValue);
								}
								if (titleV != null) {
									if (titleMapping.containsKey(titleV)) {
										value = titleMapping.get(titleV);
									} else {
										value = "TITLE" + X_O3SIS
												+ counters[ORGANIZATION_COUNTER];
										String[] vals = SerialFormat.encode(value, titleV);
										titleMapping.put(titleV, value);
										buf.append(vals[0]).append(FIELD_DELIM);
										buf.append(vals[1]).append(EOL);
									}
									updateHashtable(xLinkTable, X_LINK + value,
											xLinkValue);
								}
								// Incremented once per organization row, whether or not a line was
								// written, so the ORG and TITLE of one row share a number. The
								// first row gives ORG;X-O3SIS-1 and TITLE;X-O3SIS-1, and the next
								// row starts at 2.
								counters[ORGANIZATION_COUNTER]++;
							}
							else if (mimetype.equals("vnd.android.cursor.item/nickname")) {
								// Nicknames follow the same scheme: one line per distinct text,
								// and the counter moves only when a line is written.
								String nickname = c.getString(c
										.getColumnIndex("data1"));
								if (nickname != null) {
									String value;
									if (nickNameMapping.containsKey(nickname)) {
										value = nickNameMapping.get(nickname);
									} else {
										value = "NICKNAME" + X_O3SIS
												+ counters[NICKNAME_COUNTER];
										String[] vals = SerialFormat.encode(value, nickname);
										nickNameMapping.put(nickname, value);
										buf.append(vals[0]).append(FIELD_DELIM);
										buf.append(vals[1]).append(EOL);
										counters[NICKNAME_COUNTER]++;
									}
									updateHashtable(xLinkTable, X_LINK + value,
											xLinkValue);
								}
							}

						}
						} finally {
						// Closed in finally, so a failure while reading rows still releases the
						// cursor; the exception then reaches the outer catch and the method
						// returns null.
						c.close();
						}

					} else {
						Log.debug("VCardFormat->DATA CURSOR IS NULL for RAW ID"
								+ rawID);
					}
					// no structured name in this raw contact: derive one from the display name
					if (!hasStructName) {
						String aggrname = null;
						Cursor aCursor = null;
						try {

							// The display name belongs to the aggregate, not to this raw contact.
							// Every unnamed raw contact therefore derives the same value and,
							// through namesTable, shares one N line whose link grows.
							Uri contactsUri = Uri.withAppendedPath(
									ContactsContract.Contacts.CONTENT_URI,
									aggr);
							String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME };
							aCursor = appContext.getContentResolver().query(
									contactsUri, projection, null, null, null);
							if (aCursor != null) {
								// With no row, reading column 0 throws; the catch below prints it,
								// and aggrname stays null and then becomes NO_NAME.
								aCursor.moveToFirst();
								aggrname = aCursor.getString(0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (aCursor != null)
								aCursor.close();
						}

						if (aggrname == null) {
							aggrname = NO_NAME;
						} else {
							aggrname = aggrname.trim();
						}

						firstName = null;
						lastName = null;
						// Splits at the last space: "Anna Maria Berg" gives given "Anna Maria"
						// and family "Berg", i.e. "Berg;Anna Maria;;". A name without a space goes
						// entirely into the given name, e.g. ";Cher;;".
						int last = aggrname.lastIndexOf(SPACE);
						if (last != -1) {
							firstName = aggrname.substring(0, last);
							lastName = aggrname.substring(last + 1,
									aggrname.length());
						}

						if (firstName == null) {
							firstName = aggrname;
							lastName = NO_NAME;
						}

						if (lastName.equals(NO_NAME)
								&& firstName.equals(NO_NAME)) {
							firstName = NO_NAME;

						}
						// empty middle name and prefix
						String data = lastName + ELEMENT_DELIM
								+ firstName + ELEMENT_DELIM
								+ EMPTY_STR + ELEMENT_DELIM + EMPTY_STR;
						String nval = null;
						// check if the name is already existant, because of
						// duplication...
						if (namesTable.containsKey(data)) {
							nval = namesTable.get(data);
						} else {
							nval = "N" + X_O3SIS + counters[NAME_COUNTER];
							namesTable.put(data, nval);
							String[] tmp = SerialFormat.encode(nval, data);
							addField(tmp, buf);
							counters[NAME_COUNTER]++;
						}
						updateHashtable(xLinkTable, X_LINK + nval, xLinkValue);
						if (!NAME_FIELD_EMPTY_VALUE.equals(data)) {
							hasName = true;
						}

					}

					// The photo is read by aggregate id, so each pass over a raw contact reads the
					// same image again. Every image that survives resizing is written as a new
					// numbered PHOTO line linked to the current raw contact. Any failure here,
					// including a non-numeric id, is printed and skipped without affecting the
					// rest of the card.
					long startTmp = System.currentTimeMillis();
					try {
						Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(aggr));
						InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(appContext.getContentResolver(), contactUri);
						is = doResizeAndComparisonOnContactImage(appContext, is);
						if (is != null) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							// Copies the stream in 256-byte chunks until read returns -1.
							byte buffer[] = new byte[256];
							int count = 0;
							while ( (count = is.read(buffer)) > -1) {
								out.write(buffer, 0, count);
							}
							is.close();
							byte data[] = out.toByteArray();
							out.close();
							String nval = "PHOTO" + X_O3SIS + counters[PHOTO_COUNTER];
							String[] dt = SerialFormat.encode(nval, data, data.length, false);
							buf.append(dt[0]).append(FIELD_DELIM);
							buf.append(dt[1]).append(EOL);
							updateHashtable(xLinkTable, X_LINK + nval, xLinkValue);
							counters[PHOTO_COUNTER]++;
							hasPhoto = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					long endTmp = System.currentTimeMillis();
					Log.debug("VCardFormat->getPhoto->"
							+ (endTmp - startTmp) + "ms");
					// Counts every raw contact visited, including those whose data cursor was
					// null.
					noData++;

				}

			}
			// A card is written only if at least one raw contact was visited and at least one pass
			// set hasData, hasName or hasPhoto.
			if (noData > 0 && ((hasData || hasName || hasPhoto))) {
				// its a valid contact
				// add xo3sis client account
				String[] dt = SerialFormat.encode(
						"X-O3SIS-CLIENTACCOUNT", accountInfo.toString());
				buf.append(dt[0]).append(FIELD_DELIM);
				buf.append(dt[1]).append(EOL);

				// Links are written after all fields, in the Hashtable's iteration order rather
				// than the order fields were added; deserialize needs every link to follow its
				// field.
				Set<String> keys = xLinkTable.keySet();
				for (String key : keys) {
					dt = SerialFormat.encode(key, xLinkTable.get(key));
					buf.append(dt[0]).append(FIELD_DELIM);
					buf.append(dt[1]).append(EOL);
				}

				buf.append(VCARD_END).append(EOL);
			} else {// delete the contact from o3sis
				// The item now carries the delete command, and the partial card text is dropped,
				// so an empty buffer is returned.
				item.m_Command = SyncML.fDel;
				buf = new StringBuffer();
				Log.debug("Set Contact with id " + item.m_ClientID
						+ " for deletion, because there are no accepted raw contacts for it");
			}

			end = System.currentTimeMillis();

			Log.debug("Contact serialization for ID: " + item.m_ClientID
					+ " took: " + (end - start) + "ms");
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception that escapes the steps above yields null instead of a partial card.
			buf = null;
		}
		return buf;
	}

	/**
	 * Decodes the photo and measures its in-memory size as row bytes times height. While that size
	 * exceeds the configured limit, the image is scaled by the square root of the excess ratio
	 * and, if still too big, sent through a JPEG round trip at quality 75, for at most ten passes.
	 * A non-null result is always re-encoded as JPEG quality 100. Null comes back for an
	 * undecodable stream or once ten passes were used.
	 */
	private static InputStream doResizeAndComparisonOnContactImage(Context cntx, InputStream is){
		AndroidProfileStorageHandler prof = AndroidProfileStorageHandler.getInstance(cntx);
		prof.getSelectedProfile();
		InputStream inStream=null;
		Bitmap finalImage = BitmapFactory.decodeStream(is);
		if(finalImage==null){
			return null;
		}else{
			int currentSize = finalImage.getRowBytes() * finalImage.getHeight();
			int counter = 0;
			int maxCounter = 10;
			// The limit is in bytes, from the configuration key "ContactPictureResizing", with a
			// default of 50 × 1024 = 51200. A non-numeric setting throws NumberFormatException,
			// which the photo catch in serialize absorbs.
			long maxSize = Integer.valueOf(RConf.getStr("ContactPictureResizing", String.valueOf(50 * 1024)));
			if(currentSize > maxSize){
				while(counter < maxCounter && currentSize > maxSize){
					int initialHeight = finalImage.getHeight();
					int initialWidth = finalImage.getWidth();
					// The division is done in floating point before the square root. 640000
					// / 51200 gives 12.5, so the ratio is about 3.54 and a 400x400 image
					// becomes 113x113.
					double reductionRatio = (Math.sqrt((double) currentSize / maxSize));
					if(reductionRatio != 1.0){
						finalImage = Bitmap.createScaledBitmap(finalImage,  (int)(initialWidth/reductionRatio),  (int)(initialHeight/reductionRatio), true);
					}
					// The size is measured again after scaling; if it now fits, the loop ends
					// without the JPEG step.
					currentSize = finalImage.getRowBytes() * finalImage.getHeight();
					if(currentSize <= maxSize){
						break;
					}else{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The decoded bitmap's size is measured from its dimensions and row bytes,
						// not from the compressed byte count.
						if(finalImage.compress(Bitmap.CompressFormat.JPEG, 75, baos)){
							InputStream inS2 = new ByteArrayInputStream(baos.toByteArray());
							finalImage = BitmapFactory.decodeStream(inS2);
							currentSize = finalImage.getRowBytes() * finalImage.getHeight();
						}
					}
					counter++;
				}//end while
			}
			// counter reaches maxCounter only after ten passes without a break. An image already
			// under the limit skips the loop with counter 0 and is still re-encoded.
			if(counter < maxCounter && finalImage != null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				finalImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				inStream = new ByteArrayInputStream(baos.toByteArray());
				return inStream;
			}else{
				return null;
			}

		}
	}

	/**
	 * Appends value to the text already stored under key, or stores it if the key is new. Repeats
	 * are not filtered, so meeting raw contact 12 twice gives "12@x^12@x^". A null table is
	 * ignored.
	 */
	private static void updateHashtable(Hashtable<String, String> table,
			String key, String value) {
		if (table != null) {
			if (table.containsKey(key)) {
				String tmp = table.get(key);
				tmp += value;
				table.put(key, tmp);
			} else {
				table.put(key, value);
			}
		}
	}

	/**
	 * Returns the version column of one raw contact looked up by _id. The provider raises that
	 * version whenever the raw contact or its data change, which makes it a cheap change marker.
	 * The first row is read without checking that one exists.
	 */
	public static int getHashAlt(String id, ContentResolver cr) {

		long startTmp = System.currentTimeMillis();
		Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { "version", "_id" }, "_id" + "=?",
				new String[] { id }, null);
		c.moveToFirst();
		int version = c.getInt(c.getColumnIndex("version"));
		long endTmp = System.currentTimeMillis();
		Log.debug("VCardFormat->generateHash " + (endTmp - startTmp) + "ms");
		c.close();
		return version;
	}

	/**
	 * Hashes the aggregate's content. For every raw contact of the contact id, and every data row
	 * of each, the non-empty text of each column whose name starts with "data" is appended; the
	 * result is String.hashCode of the whole. No sort order is given, so row and raw-contact order
	 * are the provider's.
	 */
	public static int getHash(String contactId, ContentResolver cr) {
		Cursor c0 = cr
				.query(ContactsContract.RawContacts.CONTENT_URI,
						new String[] { "_id" }, "contact_id=?",
						new String[] { contactId }, null);
		long startTmp = System.currentTimeMillis();
		StringBuffer n = new StringBuffer();

		if (c0 != null) {
			while (c0.moveToNext()) {
				String rawId = c0.getString(0);
				Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null,
						"raw_contact_id=" + rawId, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						String[] columnNames = c.getColumnNames();
						for (int i = 0; i < columnNames.length; i++) {
							String data = null;
							try {
								// When getString throws, the column is read as a blob and turned
								// into a String with the platform default charset.
								data = c.getString(c.getColumnIndex(columnNames[i]));
							} catch (Exception e) {
								data = new String(c.getBlob(c.getColumnIndex(columnNames[i])));

							}

							if (columnNames[i].startsWith("data")
									&& data != null && !data.equals("")) {
								n.append(data);
							}
						}
					}
					c.close();
				}
			}
			c0.close();
		}
		long endTmp = System.currentTimeMillis();
		Log.debug("VCardFormat->generateHash " + (endTmp - startTmp) + "ms");
		return n.toString().hashCode();
	}

	/**
	 * Writes one property line "name:value\r\n" from the two-element result of
	 * SerialFormat.encode, name first.
	 */
	private static void addField(String[] str, StringBuffer buffer) {
		buffer.append(str[0]);
		buffer.append(FIELD_DELIM);
		buffer.append(str[1]);
		buffer.append(EOL);

	}

	// ============ DESERIALIZATION

	public static List<ContactDetails> deserialize (String input){
		// Parses card text into one ContactDetails per linked raw contact, or a single one without
		// a raw id when the card has no links; null input returns null. start is the length of
		// "X-LINK-", cut from link keys to get the linked property name.
		final int start= X_LINK.length();

		// plain fields of the vCard, and per raw contact the fields linked to it
		Hashtable<String, String> ItemData = new Hashtable<String, String>();
		// Keyed by raw id. Each inner table maps a property name to the value ItemData held for it
		// when the link line was read.
		Hashtable<String, Hashtable<String,String>> xLinkTable = new Hashtable<String, Hashtable<String, String>>();
		StringBuffer buf = new StringBuffer();
		if (input!=null){
			int l = input.length();

		// Scans up to l-3 and unfolds lines. A CRLF followed by another character ends the line
		// collected in buf. A CRLF followed by a space or tab is skipped together with that blank,
		// and the text continues in the same buf. The input's last CRLF lies beyond the scan, so
		// its final line (END:VCARD in a card from serialize) is never processed.
		for (int i = 0; i < l-2; i++) {
			final char currentChar = input.charAt(i);
			final boolean crlf = currentChar == '\r'
		    				&& input.charAt(i + 1) == '\n';

			if (crlf) {
				// A CRLF followed by a space or a tab means the line is wrapped (vCard 2.1)
			    if (i< l-3 && input.charAt(i+2) != ' ' && input.charAt(i+2) != '\t') {
			    	// process line
		    	    String line = buf.toString();
					buf = new StringBuffer();

					// Skips the '\n' of the pair; the loop's own increment then moves to the next
					// line's first character.
					i++;
					// Splits the line into at most two parts at ':'. Any other result ends the
					// scan early, and the fields collected so far are used.
					String[] keyVal = StringUtil.split(line, ':',2);
					if(keyVal.length != 2){
						break;
					}
					keyVal = SerialFormat.decode(keyVal);

					// A link line is one whose name starts with "X-LINK-" and whose value contains
					// "@". Every other line, including the header and the client-account line,
					// goes into ItemData.
					if(keyVal[0].startsWith(X_LINK) && keyVal[1].contains(AT_SIGN)){
						//a link between field and account
						ArrayList<String> rawIds = getRawIdsFromXLink(keyVal[1]);

						Iterator<String> it = rawIds.iterator();
						while(it.hasNext()){
							String rawid = it.next();
							Hashtable<String, String>acctData = xLinkTable.get(rawid);
				    		if(acctData == null){
				    			acctData = new Hashtable<String, String>();
				    			xLinkTable.put(rawid, acctData);
				    		}
				    		String ky = keyVal[0].substring(start);
				    		// Copies the value read earlier, so a link must follow its field, as
				    		// serialize writes it. A link to a field not yet read gives a null
				    		// value, which Hashtable.put rejects with NullPointerException.
				    		acctData.put(ky, ItemData.get(ky));
						}

					}
					else{
						//a normal field
						ItemData.put(keyVal[0], keyVal[1]);
					}
			    }
			    else{
			    	// Folded line: CR and LF are skipped here, and the blank by the loop's
			    	// increment.
			    	i+=2;
			    }
			}
			else {
				// A lone CR or LF that is not part of a CRLF pair is dropped.
				if (currentChar != '\n' && currentChar != '\r') {
					buf.append(currentChar);
				}
			}

		}

			List <ContactDetails> insertC = new ArrayList<ContactDetails>();
			if (xLinkTable.keySet().size()==0){
				// no links: the whole vCard is one contact
				ContactDetails td = createContactDetails(ItemData);
				insertC.add(td);
			}
			else{
				boolean emptyFound=false;
				for (String rawID : xLinkTable.keySet()) {
					Hashtable<String, String> values = xLinkTable.get(rawID);
				    Iterator<String> it = values.values().iterator();
				    // A raw contact is flagged deleted when every value linked to it is empty
				    // according to StringUtil.isVCardFieldEmpty; the unlinked fields added below
				    // do not change this flag.
				    boolean delete = true;
				    while (it.hasNext()&& delete) {
				    	String tmp = it.next();
				    	if(!StringUtil.isVCardFieldEmpty (tmp) )
				    		delete =false;
				    }
				    // the unlinked fields go to the first raw contact only
				    if(!emptyFound){
				    	// "First" means first in the Hashtable's key iteration, which need not
				    	// follow the order of the card.
				    	Hashtable<String, String> unmapped = new Hashtable<String, String>();
				    	unmapped.putAll(values);
				    	// ItemData holds every plain field, linked or not; only those linked to
				    	// no raw contact are added here.
				    	for (String k : ItemData.keySet()) {
				    		boolean linked = false;
				    		for (Hashtable<String, String> v : xLinkTable.values()) {
				    			if (v.containsKey(k)) linked = true;
				    		}
				    		if (!linked) unmapped.put(k, ItemData.get(k));
				    	}
				    	emptyFound=true;
					    ContactDetails td= createContactDetails(unmapped);
					    td.rawId = rawID;
					    td.deleted = delete;
					    insertC.add(td);
				    }else{

					    ContactDetails td= createContactDetails(values);
					    td.rawId = rawID;
					    td.deleted = delete;
			    		insertC.add(td);
				    }
				}
			}
			// Debug listing of the result on standard output.
			System.out.println("============ The deserialized contacts:");
		    for (ContactDetails c : insertC) {
				System.out.println(">>>> New Contact:" + "\nName: " +  c.name);
				System.out.println("\nRawId : " +  c.rawId );
				System.out.println("\nDeleted : " +  c.deleted);
			}
		    return insertC;
		}
		else{
			return null;
		}
	}


	/**
	 * Pattern.quote is needed because "^" is a regex anchor. "12@x^15@y^" splits into "12@x" and
	 * "15@y" (String.split drops the trailing empty part), and the text before each "@" is
	 * returned: [12, 15]. Empty ids are skipped.
	 */
	private static ArrayList<String> getRawIdsFromXLink(String actdata) {
		String[] pairs = actdata.split(Pattern.quote(ACC_INFO_SEPARATOR));
		ArrayList<String> res = new ArrayList<String>();
		for(String pair: pairs){
			String[] pairValues = pair.split(AT_SIGN);
			if(pairValues[0] != null && !pairValues[0].equals(EMPTY_STR))
				res.add(pairValues[0]);
		}
		return res;
	}
	/**
	 * Turns a table of property names and values into a ContactDetails. The numbering suffix is
	 * cut off each key, and the remaining vCard type picks the list and the ContactsContract type
	 * code. Custom-type labels are matched to their fields afterwards. Keys that no branch
	 * recognizes, such as BEGIN or VERSION, are ignored.
	 */
	private static ContactDetails createContactDetails(
			Hashtable<String, String> hashtable) {
		String name = null;
	    byte[] photo = null;
	    Vector<PIMField>  numbers = new Vector<PIMField>();
		Vector<PIMField>  notes = new Vector<PIMField>();
		Vector<PIMField>  organizations = new Vector<PIMField>();
		Vector<PIMField>  titles = new Vector<PIMField>();
		Vector<PIMField>  urls = new Vector<PIMField>();
		Vector<PIMField>  nicks = new Vector<PIMField>();
		Vector<PIMField>  emails = new Vector<PIMField>();
		Vector<PIMField>  adresses = new Vector<PIMField>();
		Vector<PIMField>  dates = new Vector<PIMField>();
		Vector<PIMField> instantMessaging = new Vector<PIMField>();
		Hashtable<String, String> customTypeLabels= new Hashtable<String, String>();
		Hashtable<String, PIMField> customTypeFields= new Hashtable<String, PIMField>();


	    Enumeration<String> e = hashtable.keys();
	    // Length of "X-ABLabel;", cut from a label key so the rest equals the key of the field it
	    // labels.
	    int labelPrefixLength= "X-ABLabel;".length();
	    StringBuffer sb = new StringBuffer();
	    // Prefixes of the label lines that serialize writes after custom email, address, IM and
	    // phone fields.
	    String customEmail = sb.append("X-ABLabel;").append("EMAIL;CUSTOM").append(";X-O3SIS").toString();
		sb.delete(0, sb.length());

		String customAddr = sb.append("X-ABLabel;").append("ADR;CUSTOM").append(";X-O3SIS").toString();
		sb.delete(0,sb.length());
		String customIM = sb.append("X-ABLabel;").append("IM;CUSTOM").append(";X-O3SIS").toString();
		sb.delete(0,sb.length());
		String customTel = sb.append("X-ABLabel;").append("TEL;CUSTOM").append(";X-O3SIS").toString();
	        while (e.hasMoreElements()) {
	            String key = e.nextElement();
	            String optionValue = hashtable.get(key);
	        	String oldKey=key;
	            // A label key such as "X-ABLabel;TEL;CUSTOM;X-O3SIS-1" is stored under
	            // "TEL;CUSTOM;X-O3SIS-1", the same key the custom number itself has in this table.
	            if(key.startsWith(customEmail) || key.startsWith(customAddr) || key.startsWith(customIM) || key.startsWith(customTel) ){
	            	//store the values for the custom labels
	            	customTypeLabels.put(oldKey.substring(labelPrefixLength),optionValue);
	            }else{
	            // Only the type is kept for matching, so "TEL;CELL;WORK;X-O3SIS-3" becomes
	            // "TEL;CELL;WORK", while oldKey keeps the full name for pairing with labels.
	            if(key.indexOf(X_O3SIS) != -1){
		            key = key.substring(0,key.indexOf(X_O3SIS));
	            }
	            // Only the bare key "N" is a name; if several N fields reach one table, the last
	            // one enumerated wins.
	            if(key.equals("N")) {
	        		name = optionValue;
	            }  else if(key.indexOf("BDAY")!=-1){
	        		// The codes are the ContactsContract event types that serialize reads: 3 for
	        		// BDAY and 1 for X-ANNIVERSARY.
	        		dates.add( new PIMField( 3, optionValue ));
	            }  else if(key.indexOf("X-ANNIVERSARY")!=-1){
	        		dates.add( new PIMField( 1, optionValue ));
	        	} else if(key.indexOf("EMAIL;HOME")!=-1){
	        		// The codes are ContactsContract email types: home 1, work 2, other 3, mobile
	        		// 4 and custom 0. Custom fields are also remembered by their full key so their
	        		// label can be attached.
	        		emails.add(new PIMField( 1, optionValue ));
	        	}else if(key.indexOf("EMAIL;WORK")!=-1){
	        		emails.add(new PIMField( 2, optionValue ));
	        	}else if(key.indexOf("EMAIL;OTHER")!=-1){
					emails.add(new PIMField( 3, optionValue ));
				}else if(key.indexOf("EMAIL;CUSTOM")!=-1){
					PIMField cf = new PIMField( 0, optionValue );
					emails.add(cf);
					customTypeFields.put(oldKey,cf);
				}else if(key.indexOf("EMAIL;MOBILE")!=-1){
					emails.add(new PIMField( 4, optionValue ));
				}
	        	//phones
	        	else if(key.indexOf("TEL;HOME")!=-1){
	        		// The phone codes mirror the switch in serialize, and TEL;ISDN is read as 11.
	        		numbers.add(new PIMField( 1, optionValue ));
	        	}else if(key.indexOf("TEL;CAR")!=-1){
					numbers.add(new PIMField( 9, optionValue ));
				}else if(key.indexOf("TEL;CALLBACK")!=-1){
					numbers.add(new PIMField( 8, optionValue ));
				}else if(key.indexOf("TEL;COMPANYMAIN")!=-1){
					numbers.add(new PIMField( 10, optionValue ));
				}else if(key.indexOf("TEL;ISDN")!=-1){
					numbers.add(new PIMField( 11, optionValue ));
				}else if(key.indexOf("TEL;PAGER;WORK")!=-1){
					numbers.add(new PIMField( 18, optionValue ));
				}else if(key.indexOf("TEL;CELL;WORK")!=-1){
					numbers.add(new PIMField( 17, optionValue ));
				}else if(key.indexOf("TEL;ASSISTANT")!=-1){
					numbers.add(new PIMField( 19, optionValue ));
				}else if(key.indexOf("TEL;MMS")!=-1){
					numbers.add(new PIMField( 20, optionValue ));
				}else if(key.indexOf("TEL;FAX;OTHER")!=-1){
					numbers.add(new PIMField( 13, optionValue ));
				}else if(key.indexOf("TEL;TTY")!=-1){
					numbers.add(new PIMField( 16, optionValue ));
				}else if(key.indexOf("TEL;RADIO")!=-1){
					numbers.add(new PIMField( 14, optionValue ));
				}else if(key.indexOf("TEL;TELEX")!=-1){
					numbers.add(new PIMField( 15, optionValue ));
				}else if(key.indexOf("TEL;WORK")!=-1){
					numbers.add(new PIMField( 3, optionValue ));
				}else if(key.indexOf("TEL;CELL;HOME")!=-1){
					numbers.add(new PIMField( 2, optionValue ));
				}else if(key.indexOf("TEL;OTHER")!=-1){
					numbers.add(new PIMField( 7, optionValue ));
				}else if(key.indexOf("TEL;PAGER;HOME")!=-1){
					numbers.add(new PIMField( 6, optionValue ));
				}else if(key.indexOf("TEL;CUSTOM")!=-1){
					PIMField cp = new PIMField( 0, optionValue );
					numbers.add(cp);
					customTypeFields.put(oldKey,cp);
				}else if(key.indexOf("TEL;FAX;HOME")!=-1){
					numbers.add(new PIMField( 5, optionValue ));
				}else if(key.indexOf("TEL;FAX;WORK")!=-1){
					numbers.add(new PIMField( 4, optionValue ));
				}else if(key.indexOf("TEL;MAIN")!=-1){
					numbers.add(new PIMField( 12, optionValue ));
	        	}
	        	//adresses
				else if(key.indexOf("ADR;HOME")!=-1){
					// Address codes: home 1, work 2, other 3 and custom 0, the custom one
					// remembered by its full key for its label.
					adresses.add(new PIMField( 1, optionValue ));
				}else if(key.indexOf("ADR;WORK")!=-1){
					adresses.add(new PIMField( 2, optionValue ));
				}else if(key.indexOf("ADR;OTHER")!=-1){
					adresses.add(new PIMField( 3, optionValue ));
				}else if(key.indexOf("ADR;CUSTOM")!=-1){
					PIMField ca = new PIMField( 0, optionValue );
					adresses.add(ca);
					customTypeFields.put(oldKey,ca);
				}
	        	//IMs
				else if(key.indexOf("IM;AIM")!=-1){
					// Protocol codes mirror the switch in serialize. IM;CUSTOM and IM;OTHER both
					// come back as -1, and only the custom one gets a label.
					instantMessaging.add(new PIMField( 0, optionValue ));
				}else if(key.indexOf("IM;ICQ")!=-1){
					instantMessaging.add(new PIMField( 6, optionValue ));
				}else if(key.indexOf("IM;TALK")!=-1){
					instantMessaging.add(new PIMField( 5, optionValue ));
				}else if(key.indexOf("IM;JABBER")!=-1){
					instantMessaging.add(new PIMField( 7, optionValue ));
				}else if(key.indexOf("IM;MSN")!=-1){
					instantMessaging.add(new PIMField( 1, optionValue ));
				}else if(key.indexOf("IM;NETMEETING")!=-1){
					instantMessaging.add(new PIMField( 8, optionValue ));
				}else if(key.indexOf("IM;QQ")!=-1){
					instantMessaging.add(new PIMField( 4, optionValue));
				}else if(key.indexOf("IM;SKYPE")!=-1){
					instantMessaging.add(new PIMField( 3, optionValue ));
				}else if(key.indexOf("IM;YAHOO")!=-1){
					instantMessaging.add(new PIMField( 2, optionValue ));
				}else if(key.indexOf("IM;CUSTOM")!=-1){
					PIMField cm = new PIMField( -1, optionValue );
					instantMessaging.add(cm);
					customTypeFields.put(oldKey,cm);
				}else if(key.indexOf("IM;OTHER")!=-1){
					instantMessaging.add(new PIMField( -1, optionValue ));
				}
	        	else if(key.indexOf("URL")!=-1){
					// URLs and nicknames are always given type 1.
					urls.add(new PIMField( 1, optionValue ));
				}else if(key.indexOf("NICKNAME")!=-1){
					nicks.add(new PIMField( 1, optionValue ));
				}else if(key.indexOf("ORG")!=-1){
					// An ORG value longer than one character that ends in ";" loses that ";" and
					// gets type 1. Any other value except a lone ";" gets type 2. Both keep the
					// stripped key.
					if(optionValue.length()>1 && optionValue.charAt(optionValue.length()-1)==';'){
						organizations.add(new PIMField( 1, optionValue.substring(0, optionValue.length()-1),key ));
					}else{
						if(!optionValue.equals(";") && optionValue!=null)
							organizations.add(new PIMField( 2, optionValue ,key));
					}

				}else if(key.indexOf("NOTE")!=-1){
					// An empty note is skipped; continue moves on to the next key.
					if(optionValue.equals(""))
						continue;
					notes.add(new PIMField( 0, optionValue));
				}else if(key.indexOf("TITLE")!=-1){
					if(optionValue.equals(""))
						continue;
					titles.add(new PIMField( 0, optionValue ,key));
				}else if(key.indexOf("PHOTO")!=-1){
					// An empty PHOTO value leaves photo null; if several PHOTO keys are present,
					// the last one enumerated decides.
					if(optionValue.equals("")){
						photo=null;
					}else{
						photo = ch.base64decode(optionValue);
					}
					}
	            }// custom label
	        }


	        // attach the custom labels to their fields
	        Set<String> ek = customTypeFields.keySet();
	        // Every remembered custom field takes the label stored under its own full property
	        // name.
	        for (Iterator<String> iterator = ek.iterator(); iterator.hasNext();) {
				String string = iterator.next();
				PIMField field = customTypeFields.get(string);
				// might be null
				field.label =customTypeLabels.get(string);

			}
	        customTypeFields.clear();

		// The lists are assigned as they are, not copied.
		ContactDetails details = new ContactDetails();
		details.numbers= numbers;
		details.adresses= adresses;
		details.instantMessaging= instantMessaging;
		details.urls= urls;
		details.emails= emails;
		details.notes= notes;
		details.nicks= nicks;
		details.titles= titles;
		details.dates= dates;
		details.organizations= organizations;
		details.name= name;
		details.photo= photo;

		return details;
	}

}
