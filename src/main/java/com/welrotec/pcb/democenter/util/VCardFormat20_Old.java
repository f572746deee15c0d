/*
 * Converts one raw contact from the Android contacts provider into vCard 2.1 text, and parses such
 * text back into a ContactDetails object. serialize first looks up the aggregate contact that owns
 * the raw contact, then writes the N property (from the structured-name row, or else from the
 * aggregate display name). It then walks every Data row of the raw contact, writing one property
 * line per row, and can append the aggregate's photo. deserialize unfolds the text into a
 * Hashtable keyed by property name, and createContactDetails sorts those entries into typed
 * PIMField lists by substring matching on the key. getHash and getHashAlt return a number derived
 * from the raw contact's data: a hashCode over its data columns, or the provider's version column.
 */
package com.welrotec.pcb.democenter.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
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
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.welrotec.pcb.democenter.handler.AndroidCryptoHandler;
import com.welrotec.pcb.democenter.handler.db.ContactDetails;
import com.welrotec.pcb.democenter.handler.db.PIMField;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.utils.SerialFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every method that does work is static, so callers use the class without creating an instance.
 */
public class VCardFormat20_Old
{

/**
 * Null name parts, categories and similar values are replaced with this so that string
 * concatenation never writes the text "null" into the card.
 */
private static final String     EMPTY_STR         = "";
private static final String     VCARD_VERSION     = "VERSION:2.1";
private static final String     VCARD_BEGIN       = "BEGIN:VCARD";
private static final String     VCARD_END         = "END:VCARD";
private static final String     X_O3SIS           = ";X-O3SIS-";
private static final char       SEMICOLON         = ';';
/**
 * Assigned when both the given and family part of a fallback name come out empty.
 */
private static final String     NO_NAME           = "";
/**
 * Each property line ends with CR LF. deserialize detects line ends and folded continuations by
 * this same pair, so the two must stay in step.
 */
public static final String     EOL               = "\r\n";
private static final String     SPACE             =" ";
/**
 * Separates the property name and its parameters from the value. deserialize splits each line only
 * at the first occurrence, so colons inside a value survive.
 */
public static final char        FIELD_DELIM       = ':';
/**
 * Separates the components of structured values such as N and ADR. It is also the separator
 * between the parameters of a property name.
 */
public static final char        ELEMENT_DELIM     = ';';
private final static String[] contactProjection = new String[] {Contacts._ID,  Contacts.DISPLAY_NAME };
public static final AndroidCryptoHandler ch = new AndroidCryptoHandler();

public VCardFormat20_Old()
{
}


/*****************************************************************************
 * Builds a vCard 2.1 for the given raw contact
 *****************************************************************************/
public static StringBuffer serialize(Context context, String id, boolean includePhoto)
{
    // On any exception caught by the outer catch, this becomes null. The caller then gets either a
    // card running from BEGIN to END or null, never a partial card.
    StringBuffer buf = new StringBuffer();
    
    try
    {
        
        // BEGIN and VERSION always come first. The trailing END line is appended only after every
        // query has succeeded.
        buf.append(VCARD_BEGIN);
        buf.append(EOL);
        buf.append(VCARD_VERSION);
        buf.append(EOL);
        
        String firstName = null;
        String lastName = null;
        // Each property kind keeps its own running index, starting at 1, which is written after
        // X-O3SIS- in the property name. Two home numbers therefore become TEL;HOME;X-O3SIS-1 and
        // TEL;HOME;X-O3SIS-2. deserialize stores lines in a Hashtable keyed by the full name, so
        // without the index a second row of the same kind would overwrite the first.
        int countWork = 1;
        int countHome = 1;
        int countOther = 1;
        int countPager = 1;
        int countCustom = 1;
        int countMailHome = 1;
        int countMailWork = 1;
        int countMailMobile = 1;
        int countMailCustom = 1;
        int countMailOther = 1;
        int countAdrHome = 1;
        int countAdrWork = 1;
        int countAdrOther = 1;
        int countAdrCustom = 1;
        int countFaxHome = 1;
        int countFaxWork =1;
        int countAssistant = 1;
        int countCallback = 1;
        int countCar = 1;
        int countMain = 1;
        int countCompMain = 1;
        int countISDN = 1;
        int countMMS = 1;
        int countMobile = 1;
        int countOtherFax = 1;
        int countNote = 1;
        int countRadio = 1;
        int countTTY = 1;
        int countTelex = 1;
        int countWorkMobile = 1;
        int countWorkPager = 1;
        int countImHome = 1;
        int countImWork = 1;
        int countWeb = 1;
        int countImOther = 1;
        int countImCustom = 1;
        int countOrganization = 1;
        int countNickName = 1;
        // The aggregate contact id of the raw contact. Both the display-name fallback and the
        // photo lookup use it, and it stays null if the raw contact row is not found.
        String aggregationID = null;
        
        // start times the whole serialization for the final debug line, while startTmp and endTmp
        // are reused to time each query separately.
        long start = System.currentTimeMillis();
        long startTmp = System.currentTimeMillis();
        //-- Get the aggregation ID for the detailed contact
        ContentResolver cr = context.getContentResolver();
        // Selects the raw contact by its _ID and keeps the first non-null CONTACT_ID. If no row
        // matches, aggregationID stays null. The later steps that use it run inside their own try
        // blocks, so a failure there gives an empty name or no photo instead of aborting.
        Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] {RawContacts.CONTACT_ID}, RawContacts._ID + "=?", new String[] {id}, null);
        while (c.moveToNext())
        {
            aggregationID = c.getString(c.getColumnIndex(RawContacts.CONTACT_ID));
            if (aggregationID != null)
                break;
        }
        long endTmp = System.currentTimeMillis();
        Log.debug("VCardFormat->getAggregationID->"+(endTmp-startTmp)+"ms");        
        c.close();
        
        // Restricts the Data query to the structured-name row of this raw contact. When that row
        // is missing, the name must be derived from the aggregate.
        String nameWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?";
        String[] nameWhereParams = new String[]{id,
                StructuredName.CONTENT_ITEM_TYPE};

        startTmp = System.currentTimeMillis();
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                nameWhere, nameWhereParams, null);
        
        // No structured-name row exists, so the aggregate's display name is fetched and split into
        // given and family parts.
        if(cursor.getCount() < 1)
        {
        	cursor.close();
        	String name = null;
        	try
        	{
            // Builds the aggregate's URI by appending aggregationID as a path segment and projects
            // only DISPLAY_NAME. Any failure here leaves name null, and the next check turns it
            // into an empty string.
            cursor = cr.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, aggregationID), new String[] {Contacts.DISPLAY_NAME}, null, null, null);        	
            cursor.moveToFirst();
            final int nameFieldColumnIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
            name  = cursor.getString (nameFieldColumnIndex);
        	} 
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        	// Trimming runs before the space search, so leading or trailing blanks cannot create
        	// an empty family part. For example, " Anna " becomes "Anna", has no space, and ends
        	// up wholly in the given part.
        	if(name == null)
        		name = "";
        	else
        		name = name.trim();
        	
            firstName = null;
            lastName = null;
            
            //-- Try to split forename and surname (best guess!)
            int startLastWord = name.lastIndexOf(SPACE);
            
            // Text before the last space becomes the given part and the last word the family part;
            // "Anna Maria Berg" gives N "Berg;Anna Maria;;". With no space, the whole name becomes
            // the given part.
            if (startLastWord != -1)
            {
            	firstName = name.substring(0, startLastWord);
            	lastName = name.substring(startLastWord+1,name.length());
            }

            //-- Fill in unfilled fields
            if ((firstName == null))
            {
            	firstName = name;
            	lastName = EMPTY_STR;
            }
            
            //-- Check for empty name
            if (lastName.equals(EMPTY_STR) && (firstName.equals(EMPTY_STR)))
            {
            	firstName = NO_NAME;
            }
            
            // The two trailing delimiters give the same four-component layout as the structured
            // branch. In that branch the last two slots hold the middle name and the prefix, which
            // are simply empty here.
            String[] fieldData = SerialFormat.encode("N", lastName+ELEMENT_DELIM+firstName+ELEMENT_DELIM+ELEMENT_DELIM);
            addField(fieldData, buf);
        }
        else
        {
	        // Only the first structured-name row is read. Any further name rows for the same raw
	        // contact are ignored.
	        cursor.moveToFirst();
	        int idxF = cursor.getColumnIndex(StructuredName.GIVEN_NAME);
	        int idxL = cursor.getColumnIndex(StructuredName.FAMILY_NAME);
	        
	        // getColumnIndex returns -1 for an absent column. The guard leaves that part null, and
	        // null is turned into an empty string further down.
	        if (idxF != -1)
	        	firstName = cursor.getString(idxF);
	        if (idxL != -1)
	        	lastName = cursor.getString(idxL);
	
	        // The middle name and prefix reads sit in try blocks, so a missing column (index -1)
	        // or a failed read only logs a stack trace and leaves the value null.
	        final int nameFieldColumnIndex = cursor.getColumnIndex(StructuredName.MIDDLE_NAME);
	        String middleName = null;
	        try
	        {
	        	middleName  = cursor.getString (nameFieldColumnIndex);
	        } 
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        final int nameFieldColumnIndex2 = cursor.getColumnIndex(StructuredName.PREFIX);
	        String prefix = null;
	        try
	        {
	        	prefix = cursor.getString (nameFieldColumnIndex2);
	        } 
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	
	        // All four parts are made non-null before concatenation, so the value always has
	        // exactly three delimiters.
	        if (firstName == null)
	        	firstName = EMPTY_STR;
	        if (lastName == null)
	        	lastName = EMPTY_STR;
	        if (middleName == null)
	        	middleName = EMPTY_STR;
	        if (prefix == null)
	        	prefix = EMPTY_STR;
	        	        	
	        // The component order is family;given;middle;prefix. For example, given "Anna", family
	        // "Berg", no middle name and prefix "Dr" produce N:Berg;Anna;;Dr.
	        String[] encodedField = SerialFormat.encode("N", lastName+ELEMENT_DELIM+firstName+ELEMENT_DELIM+middleName+ELEMENT_DELIM+prefix);
	        addField(encodedField, buf);
        }
        endTmp = System.currentTimeMillis();
        Log.debug("VCardFormat->getName->"+(endTmp-startTmp)+"ms");          
        cursor.close();
        
        // The second pass fetches every Data row of the raw contact, whatever its MIME type. The
        // branches below pick which rows produce output by comparing the mimetype column.
        String dataWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        String[] dataWhereParams = new String[]{id};
        startTmp = System.currentTimeMillis();
        //-- Now, we get data from Data
        Cursor dataCursor = cr.query(ContactsContract.Data.CONTENT_URI, null,dataWhere, dataWhereParams, null);
        // Ensures the X-O3SIS-CLIENTACCOUNT line is written only once, using the account type seen
        // on the first Data row. A raw contact with no Data rows gets no such line at all.
        boolean haveAddedCategories = false;
        
        while (dataCursor.moveToNext())
        {
            if (haveAddedCategories == false)
            {
                // The account type is read through the Data view's column. If the column is absent
                // or null, the property is written with an empty value.
                int accountTypePos = dataCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
                String categories = null;
                if (accountTypePos != -1)
                {
                    categories = dataCursor.getString(accountTypePos);
                }
                if (categories == null)
                    categories = EMPTY_STR;
                
                String fieldData[] = SerialFormat.encode("X-O3SIS-CLIENTACCOUNT", categories);
                addField(fieldData, buf);
                haveAddedCategories = true;
            }
            
        	// The literal column name "mimetype" selects which of the branches below handles the
        	// row. Rows with other MIME types, including the structured name already written, fall
        	// through without output.
        	String mimeType = dataCursor.getString(dataCursor.getColumnIndex("mimetype"));
            
        	if (mimeType.equals(Event.CONTENT_ITEM_TYPE))
        	{
        		// Birthday and anniversary
        		int typePos = dataCursor.getColumnIndex(CommonDataKinds.Event.TYPE);
        		// Only birthday and anniversary events are written, and rows with a null start
        		// date are skipped. Other event types produce nothing.
        		int type = dataCursor.getInt(typePos);
        		int datePos = dataCursor.getColumnIndex(CommonDataKinds.Event.START_DATE);
        		String date = dataCursor.getString(datePos);
        		
        		if (date != null)
        		{
                    // Strip out "-" and store in date
                    date = date.replaceAll("-", "");
                    if (type == CommonDataKinds.Event.TYPE_BIRTHDAY)
                    {
                        String[] fieldData = SerialFormat.encode("BDAY", date);
                        addField(fieldData, buf);
                    }
        			else if(type == CommonDataKinds.Event.TYPE_ANNIVERSARY)
                    {
                        String[] encodedField = SerialFormat.encode("X-ANNIVERSARY", date);
                        addField(encodedField, buf);
                    }
        		}
        	}
    		else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE))
            {
            	int numberColumn = dataCursor.getColumnIndex(Phone.NUMBER);
            	int typeColumn = dataCursor.getColumnIndex(Phone.TYPE);
            	int type = dataCursor.getInt(typeColumn);
            	// Each phone type maps to a fixed TEL parameter list. createContactDetails maps
            	// those lists back to the same Phone type constants, so a change to a parameter
            	// list here must be mirrored there.
            	switch (type)
            	{
           	        // Mobile is written as CELL;HOME and work mobile as CELL;WORK. This lets the
           	        // reader tell the two apart by the substrings "TEL;CELL;HOME" and
           	        // "TEL;CELL;WORK".
           	        case Phone.TYPE_MOBILE:
                    	String[] encodedField = SerialFormat.encode("TEL;CELL;HOME;X-O3SIS-" + countMobile, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countMobile++;
            			break;
            		case Phone.TYPE_HOME:
                		encodedField = SerialFormat.encode("TEL;HOME;X-O3SIS-" + countHome, dataCursor.getString(numberColumn));
                		countHome++;
                    	addField(encodedField, buf);
            			break;
            		case Phone.TYPE_WORK:
            			encodedField = SerialFormat.encode("TEL;WORK;X-O3SIS-" + countWork, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countWork++;
            			break;
            		case Phone.TYPE_FAX_WORK:
            			encodedField = SerialFormat.encode("TEL;FAX;WORK;X-O3SIS-" + countFaxWork, dataCursor.getString(numberColumn));
                    	countFaxWork++;
                    	addField(encodedField, buf);
            			break;
            		case Phone.TYPE_FAX_HOME:
            			encodedField = SerialFormat.encode("TEL;FAX;HOME;X-O3SIS-" + countFaxHome, dataCursor.getString(numberColumn));
                    	countFaxHome++;
                    	addField(encodedField, buf);
            			break;
            		// Plain pagers are tagged PAGER;HOME to pair with PAGER;WORK for work pagers.
            		case Phone.TYPE_PAGER:
            			encodedField = SerialFormat.encode("TEL;PAGER;HOME;X-O3SIS-" + countPager, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countPager++;
            			break;
           	        case Phone.TYPE_OTHER:
                    	encodedField = SerialFormat.encode("TEL;OTHER;X-O3SIS-" + countOther, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countOther++;
                        break;
           	        case Phone.TYPE_CUSTOM:
                    {
                        encodedField = SerialFormat.encode("TEL;CUSTOM;X-O3SIS-" + countCustom, dataCursor.getString(numberColumn));
                        
                        addField(encodedField, buf);
                        
                        countCustom++;
                    }
                    break;
           	    	case Phone.TYPE_CALLBACK:
           	    		encodedField = SerialFormat.encode("TEL;CALLBACK;X-O3SIS-" + countCallback, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countCallback++;
           	    		break;
           	    	case Phone.TYPE_CAR:
           	    		encodedField = SerialFormat.encode("TEL;CAR;X-O3SIS-" + countCar, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countCar++;
           	    		break;
           	    	case Phone.TYPE_COMPANY_MAIN:
           	    		encodedField = SerialFormat.encode("TEL;COMPANYMAIN;X-O3SIS-" + countCompMain, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                    	countCompMain++;
           	    		break;
           	    	case Phone.TYPE_ISDN:
           	    		encodedField = SerialFormat.encode("TEL;ISDN;X-O3SIS-" + countISDN, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countISDN++;
           	    		break;
           	    	case Phone.TYPE_MAIN:
           	    		encodedField = SerialFormat.encode("TEL;MAIN;X-O3SIS-" + countMain, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                    	countMain++;
           	    		break;
           	    	case Phone.TYPE_OTHER_FAX:
           	    		encodedField = SerialFormat.encode("TEL;FAX;OTHER;X-O3SIS-" + countOtherFax, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countOtherFax++;
           	    		break;
           	    	case Phone.TYPE_RADIO:
           	    		encodedField = SerialFormat.encode("TEL;RADIO;X-O3SIS-" + countRadio, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countRadio++;
           	    		break;
           	    	case Phone.TYPE_TELEX:
           	    		encodedField = SerialFormat.encode("TEL;TELEX;X-O3SIS-" + countTelex, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countTelex++;
           	    		break;
           	    	case Phone.TYPE_TTY_TDD:
           	    		encodedField = SerialFormat.encode("TEL;TTY;X-O3SIS-" + countTTY, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countTTY++;
           	    		break;
           	    	case Phone.TYPE_WORK_MOBILE:
           	    		encodedField = SerialFormat.encode("TEL;CELL;WORK;X-O3SIS-" + countWorkMobile, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countWorkMobile++;
           	    		break;
           	    	case Phone.TYPE_WORK_PAGER:
           	    		encodedField = SerialFormat.encode("TEL;PAGER;WORK;X-O3SIS-" + countWorkPager, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countWorkPager++;
           	    		break;
           	    	case Phone.TYPE_ASSISTANT:
           	    		encodedField = SerialFormat.encode("TEL;ASSISTANT;X-O3SIS-" + countAssistant, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countAssistant++;
           	    		break;
           	    	case Phone.TYPE_MMS:
           	    		encodedField = SerialFormat.encode("TEL;MMS;X-O3SIS-" + countMMS, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countMMS++;
           	    		break;
           	    	// Phone types not listed above share countOther with TYPE_OTHER. They continue
           	    	// the same numbering, so their names stay unique, and they come back from
           	    	// deserialize as TYPE_OTHER.
           	    	default:
               			encodedField = SerialFormat.encode("TEL;OTHER;X-O3SIS-" + countOther, dataCursor.getString(numberColumn));
                    	addField(encodedField, buf);
                        countOther++;
            	}
            }
    		else if (mimeType.equals(Email.CONTENT_ITEM_TYPE))
    		{
    			// Unlike the other properties, the email line is built directly in buf: the name
    			// with its counter, the colon, the DATA1 value as read, and CR LF.
    			String email = dataCursor.getString(dataCursor.getColumnIndex(Email.DATA1));
    			int emailType = dataCursor.getInt(dataCursor.getColumnIndex(Email.TYPE));
    			switch (emailType)
    			{
    				case Email.TYPE_CUSTOM:
                    {   
                        buf.append("EMAIL;CUSTOM;X-O3SIS-" + countMailCustom);
                        countMailCustom++;
                    }
                    break;
    				case Email.TYPE_HOME:
        	    		buf.append("EMAIL;HOME;X-O3SIS-" + countMailHome);
        	    		countMailHome++;
        	    		break;
    				case Email.TYPE_OTHER:
        				buf.append("EMAIL;OTHER;X-O3SIS-" + countMailOther);
        	    		countMailOther++;
        	    		break;
    				case Email.TYPE_WORK:
        				buf.append("EMAIL;WORK;X-O3SIS-" + countMailWork);
        	    		countMailWork++;
        	    		break;	
    				case Email.TYPE_MOBILE:
        				buf.append("EMAIL;MOBILE;X-O3SIS-" + countMailMobile);
        	    		countMailMobile++;
        	    		break;	
    				// Unknown email types share countOther's numbering with TYPE_OTHER and are
    				// written with the OTHER parameter.
    				default:
    					buf.append("EMAIL;OTHER;X-O3SIS-" + countMailOther);
        	    		countMailOther++;
        	    		break;
    			}
    			buf.append(FIELD_DELIM);
    			buf.append(email);
    			buf.append(EOL);
    		}
    		else if (mimeType.equals(Note.CONTENT_ITEM_TYPE))
    		{
    			int noteIdx = dataCursor.getColumnIndex(Note.NOTE);
    			// Null notes are skipped, and the counter only advances for notes that were
    			// written. The indices therefore stay contiguous: 1, 2, 3 and so on.
    			String note = dataCursor.getString(noteIdx);
    			
    			if (note != null)
    			{
    				String[] encodedField = SerialFormat.encode("NOTE;X-O3SIS-" + countNote, note);
    				
    				// Writes the same name, colon, value and CR LF layout as addField, inline.
    				buf.append(encodedField[0]);
                    buf.append(FIELD_DELIM);
                    buf.append(encodedField[1]);
                    buf.append(EOL);
                    
    				countNote++;
    			}
    		}
    		else if (mimeType.equals(Website.CONTENT_ITEM_TYPE))
    		{
    			int webIdx = dataCursor.getColumnIndex(Website.URL);
    			// Null URLs are skipped without advancing countWeb, in the same way as notes.
    			String web = dataCursor.getString(webIdx);
    			
    			if (web != null)
    			{
    				String[] encodedField = SerialFormat.encode("URL;X-O3SIS-" + countWeb, web);
    				
    				buf.append(encodedField[0]);
                    buf.append(FIELD_DELIM);
                    buf.append(encodedField[1]);
                    buf.append(EOL);
                    
    				countWeb++;
    			}
    		}
    		else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE))
            {
                // Each address component is read by its column index. Null components leave an
                // empty slot in the value rather than shifting the later components.
                String poBox = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.POBOX));
                String street = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.STREET));
                String street2 = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
                String city = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.CITY));
                String state = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.REGION));
                String postalCode = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.POSTCODE));
                String country = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.COUNTRY));
                int type = dataCursor.getInt(dataCursor.getColumnIndex(StructuredPostal.TYPE));
                
                // Builds neighborhood;street;city;region;postcode;country;pobox. For example,
                // street "Main St 1", city "Oslo" and country "Norway", with everything else null,
                // give ";Main St 1;Oslo;;;Norway;".
                StringBuffer adrBuf = new StringBuffer();
                
                if(street2 != null)
                    adrBuf.append(street2);
                adrBuf.append(";");
                if(street != null)
                    adrBuf.append(street);
                adrBuf.append(";");
                if(city != null)
                    adrBuf.append(city);
                adrBuf.append(";");
                if(state != null)
                    adrBuf.append(state);
                adrBuf.append(";");
                if(postalCode != null)
                    adrBuf.append(postalCode);
                adrBuf.append(";");
                if(country != null)
                    adrBuf.append(country);
                adrBuf.append(";");
                
                if(poBox != null)
                {
                    adrBuf.append(poBox);
                }
                
                final String address = adrBuf.toString();
                
                String[] encodedField = null;
                
                // Custom, home, other and work addresses each get their own parameter. Any other
                // type is written as OTHER and shares countAdrOther's numbering.
                switch (type)
                {
                    case StructuredPostal.TYPE_CUSTOM:
                    {   
                        encodedField = SerialFormat.encode("ADR;CUSTOM;X-O3SIS-" + countAdrCustom, address);
                        countAdrCustom++;
                    }
                    break;
                    case StructuredPostal.TYPE_HOME:
                    {   
                        encodedField = SerialFormat.encode("ADR;HOME;X-O3SIS-" + countAdrHome, address);
                        countAdrHome++;
                    }
                    break;
                    case StructuredPostal.TYPE_OTHER:
                    {   
                        encodedField = SerialFormat.encode("ADR;OTHER;X-O3SIS-" + countAdrOther, address);
                        countAdrOther++;
                    }
                    break;
                    case StructuredPostal.TYPE_WORK:
                    {   
                        encodedField = SerialFormat.encode("ADR;WORK;X-O3SIS-" + countAdrWork, address);
                        countAdrWork++;
                    }
                    break;
                    default:
                    {   
                        encodedField = SerialFormat.encode("ADR;OTHER;X-O3SIS-" + countAdrOther, address);
                        countAdrOther++;
                    }
                    break;
                }
                if (encodedField != null)
                {
                    buf.append(encodedField[0]);
                    buf.append(FIELD_DELIM);
                    // One extra delimiter is prepended to the encoded value, so the written ADR
                    // value starts with an empty component ahead of the neighborhood slot.
                    buf.append(ELEMENT_DELIM + encodedField[1]);
                    buf.append(EOL);
                }
            }
            else if (mimeType.equals(Im.CONTENT_ITEM_TYPE))
            {
               // A null IM handle produces no line and advances no counter.
               String imName = dataCursor.getString(dataCursor.getColumnIndex(Im.DATA));
               
               if (imName != null)
               {
                   // Strips leading semicolons one at a time while more than one character
                   // remains. ";;alice" becomes "alice", but a lone ";" is kept.
                   while (imName.startsWith(";") && imName.length() > 1)
                   {
                       imName = imName.replaceFirst(";", "");
                   }
                   // The branch is chosen by the IM protocol column, not by the IM type, so the
                   // protocol name becomes the vCard parameter.
                   int imType = dataCursor.getInt(dataCursor.getColumnIndex(Im.PROTOCOL));
                    
                   String[] encodedField = null;
                   
                   // Counters are shared across protocols. AIM uses countImHome and Google Talk
                   // uses countImWork. CUSTOM and unknown protocols share countImOther, and every
                   // other named protocol shares countImCustom. An MSN handle followed by a Skype
                   // handle therefore gives IM;MSN;X-O3SIS-1 and then IM;SKYPE;X-O3SIS-2.
                   switch (imType)
                   {
                       case Im.PROTOCOL_AIM:
                       {   
                           encodedField = SerialFormat.encode("IM;AIM;X-O3SIS-" + countImHome, imName);
                           countImHome++;
                       }
                       break;
                       case Im.PROTOCOL_MSN:
                       {   
                           encodedField = SerialFormat.encode("IM;MSN;X-O3SIS-" + countImCustom, imName);
                           countImCustom++;
                       }
                       break;
                       case Im.PROTOCOL_YAHOO:
                       {   
                           encodedField = SerialFormat.encode("IM;YAHOO;X-O3SIS-" + countImCustom, imName);
                           countImCustom++;
                       }
                       break;
                       case Im.PROTOCOL_SKYPE:
                       {   
                           encodedField = SerialFormat.encode("IM;SKYPE;X-O3SIS-" + countImCustom, imName);
                           countImCustom++;
                       }
                       break;
                       case Im.PROTOCOL_QQ:
                       {   
                           encodedField = SerialFormat.encode("IM;QQ;X-O3SIS-" + countImCustom, imName);
                           countImCustom++;
                       }
                       break;
                       case Im.PROTOCOL_GOOGLE_TALK:
                       {   
                           encodedField = SerialFormat.encode("IM;TALK;X-O3SIS-" + countImWork, imName);
                           countImWork++;
                       }
                       break;
                       case Im.PROTOCOL_ICQ:
                       {   
                           encodedField = SerialFormat.encode("IM;ICQ;X-O3SIS-" + countImCustom, imName);
                           countImCustom++;
                       }
                       break;
                       case Im.PROTOCOL_JABBER:
                       {   
                           encodedField = SerialFormat.encode("IM;JABBER;X-O3SIS-" + countImCustom, imName);
                           countImCustom++;
                       }
                       break;
                       case Im.PROTOCOL_NETMEETING:
                       {   
                           encodedField = SerialFormat.encode("IM;NETMEETING;X-O3SIS-" + countImCustom, imName);
                           countImCustom++;
                       }
                       break;
                       case Im.PROTOCOL_CUSTOM:
                       {   
                           encodedField = SerialFormat.encode("IM;CUSTOM;X-O3SIS-" + countImOther, imName);
                           countImOther++;
                       }
                       break;
                       default:
                       {   
                           encodedField = SerialFormat.encode("IM;OTHER;X-O3SIS-" + countImOther, imName);
                           countImOther++;
                       }
                       break;
                   }
                   if (encodedField != null)
                   {
                       buf.append(encodedField[0]);
                       buf.append(FIELD_DELIM);
                       // As with addresses, a delimiter is prepended to the encoded value before
                       // the line is written.
                       buf.append(ELEMENT_DELIM + encodedField[1]);
                       buf.append(EOL);
                   }
               }
            }
            else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE))
            {
                // Company and title from one organization row are written as separate ORG and
                // TITLE lines with the same index. createContactDetails passes each key along with
                // its value, which keeps this shared index available.
                String orgName = dataCursor.getString(dataCursor.getColumnIndex(Organization.COMPANY));
                String title = dataCursor.getString(dataCursor.getColumnIndex(Organization.TITLE));
                
                if (orgName != null)
                {
                    String[] encodedField = SerialFormat.encode("ORG;X-O3SIS-" + countOrganization, orgName);
                    
                    buf.append(encodedField[0]);
                    buf.append(FIELD_DELIM);
                    buf.append(encodedField[1]);
                    buf.append(EOL);
                }
                if (title != null)
                {
                    String[] encodedField = SerialFormat.encode("TITLE;X-O3SIS-" + countOrganization, title);
                    
                    buf.append(encodedField[0]);
                    buf.append(FIELD_DELIM);
                    buf.append(encodedField[1]);
                    buf.append(EOL);
                }
                
                // The counter advances once per organization row, even if both company and title
                // were null. The next row then starts on a fresh index.
                countOrganization++;
            }
            else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE))
            {
                String nickname = dataCursor.getString(dataCursor.getColumnIndex(Nickname.NAME));
                
                if (nickname != null)
                {
                    String[] encodedField = SerialFormat.encode("NICKNAME;X-O3SIS-" + countNickName, nickname);
                    
                    buf.append(encodedField[0]);
                    buf.append(FIELD_DELIM);
                    buf.append(encodedField[1]);
                    buf.append(EOL);
                }
                
                // The nickname counter advances even for null nicknames that wrote nothing, so
                // indices may have gaps.
                countNickName++;
            }
       }
       
       dataCursor.close();

       // Final optional step: add any photo to the card
       if(includePhoto)
       {
           long startTmp1 = System.currentTimeMillis();
           try
           {
               Uri u = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.parseLong(aggregationID));
               InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr, u);
               if(is != null)
               {
                   ByteArrayOutputStream out = new ByteArrayOutputStream();
                   int bytesRead = 0;
                   
                   // Copies the stream in 256-byte chunks until read returns -1. A zero-byte read
                   // still loops, because the condition accepts any value above -1.
                   byte[] buffer = new byte[256];
                   while ((bytesRead = is.read(buffer)) > -1)
                   {
                       out.write(buffer, 0, bytesRead);
                   }
                   
                   is.close();
                   
                   byte[] imageBytes = out.toByteArray();
                   out.close();
                   
                   // Uses the byte-array overload of SerialFormat.encode, which takes the data,
                   // its length and a flag.
                   String[] encodedField = SerialFormat.encode("PHOTO", imageBytes, imageBytes.length, false);
                   
                   buf.append(encodedField[0]);
                   buf.append(FIELD_DELIM);
                   buf.append(encodedField[1]);
                   buf.append(EOL);
               }
           }
           catch (Exception e) 
           {
           }
           long endTmp1 = System.currentTimeMillis();
           Log.debug("VCardFormat->getPhoto->"+(endTmp1-startTmp1)+"ms");           
       }
       // Reached only if nothing above threw, which is why a returned non-null buffer always ends
       // with END:VCARD.
       buf.append(VCARD_END);
       buf.append(EOL);
       long end = System.currentTimeMillis();
       String name = firstName+" "+lastName;
       Log.debug("Contact serialization for ID: "+id+ " ("+name+")" +" took: "+(end-start)+"ms");
    }
    catch (Exception e)
    {
    	// Any failure, including a null cursor from a query, discards the partly built card.
    	buf = null;
    }
    return buf;
}

/*****************************************************************************
 * Returns the version of the raw contact
 *****************************************************************************/
public static int getHashAlt(String id, ContentResolver cr)
{
    // Reads the provider's RawContacts.VERSION for the raw contact, which the contacts provider
    // changes when the raw contact or its data rows change.
    long startTmp = System.currentTimeMillis();
    Cursor c = cr.query(RawContacts.CONTENT_URI, new String[]{RawContacts.VERSION, RawContacts._ID}, RawContacts._ID + "=?", new String[]{id}, null);
    final int version;
    try
    {
        // moveToFirst's result is not checked. With no matching row, getInt throws, and that
        // exception reaches the caller after the finally block has closed the cursor.
        c.moveToFirst();
        version =  c.getInt(c.getColumnIndex(RawContacts.VERSION));
    }
    finally
    {
        c.close();
    }
    
    long endTmp = System.currentTimeMillis();
    Log.debug("VCardFormat->generateHash "+(endTmp-startTmp)+"ms");
    
    return version;
}

/*****************************************************************************
 * Hashes all non-empty data columns of the raw contact
 *****************************************************************************/
public static int getHash(String id, ContentResolver cr)
{
    // Concatenates, in the query's default row order and each row's column order, every non-empty
    // value from columns whose names start with "data". It then returns String.hashCode of the
    // result. Two rows whose data1 values are "Anna" and "555" give the hash of "Anna555". No
    // qualifying data gives the hash of the empty string, which is 0.
    long startTmp = System.currentTimeMillis();
    StringBuffer hashInput = new StringBuffer();
    Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[]{id}, null);
    while (c.moveToNext())
    {
        String[] colNames = c.getColumnNames();
        
        for (int j = 0; j < colNames.length; j++)
        {
            String data = "";
            try
            {
                // Each column is first read as a string. If that throws, it is read as a blob and
                // decoded with the platform default charset.
                data = c.getString(c.getColumnIndex(colNames[j]));
            }
            catch (Exception e)
            {
                // If the fetching of the column data as String fails, try
                // reading as a BLOB instead
                byte[] byteData = c.getBlob(c.getColumnIndex(colNames[j]));
                data = new String(byteData);
            }
            
            // Every column is read, but only names with the "data" prefix count. Columns such as
            // _id or mimetype therefore never change the hash.
            if (colNames[j].startsWith("data"))
            {
                if (data != null && !data.equals(""))
                    hashInput.append(data);
            }
        }
    }
    c.close();
    long endTmp = System.currentTimeMillis();
    Log.debug("VCardFormat->generateHash "+(endTmp-startTmp)+"ms");
    return hashInput.toString().hashCode();
}

/**
 * Expects a two-element array in the form {name, value}, as returned by SerialFormat.encode. It
 * writes name, colon, value and CR LF into buf.
 */
private static void addField(String[] data, StringBuffer buf)
{
    buf.append(data[0]);
    buf.append(FIELD_DELIM);
    buf.append(data[1]);
    buf.append(EOL);
}

/**
 * Returns the text of the card built by serialize with the same arguments.
 */
public static String serializeToString(Context context, String id, boolean includePhoto)
{
    StringBuffer buf = serialize(context, id, includePhoto);
    return buf.toString();
}

/**
 * Same as serializeToString, but returns the card as a char array.
 */
public static char[] serializeToChars(Context context, String id, boolean includePhoto)
{
    StringBuffer buf = serialize(context, id, includePhoto);
    return buf.toString().toCharArray();
}

public static ContactDetails deserialize(String data)
{
    // Collects one decoded value per property name. A repeated name keeps only the last value put,
    // which is why serialize makes names unique with running indices.
    Hashtable<String, String> hashTable = new Hashtable<String, String>();
    StringBuffer buf = new StringBuffer();
    
    // A null input returns null. Empty input skips the loop and yields a ContactDetails with empty
    // lists and a null name and photo.
    if (data != null)
    {
        // The loop stops three characters before the end, so the final CR LF and the line it ends
        // (normally END:VCARD) are never stored. BEGIN and VERSION are stored but match no branch
        // in createContactDetails.
        for(int i=0;i<data.length()-2;i++)
        {
            char currChar = data.charAt(i);

            // A CR LF ends the current line only when the next character is neither a space nor a
            // tab and the pair is not in the last three positions. Otherwise it is treated as a
            // fold and the text continues in the same buffer.
            if(currChar == '\r' && data.charAt(i+1)  == '\n')
            {
                if ((i < (data.length()-3)) &&
                    data.charAt(i+2) != ' ' && data.charAt(i+2) != '\t')
                {   // This row is finished, put it in the table and reset the buffer
                    String row = buf.toString();
                    buf = new StringBuffer();
                    // With the loop's own increment, this moves past the LF, so the next line
                    // starts at its first real character.
                    i+=1; // Together with the loop increment this skips the \n
                                         
                    // Splits only at the first colon, so a value such as a time or URL keeps its
                    // own colons.
                    String[] line = StringUtil.split(row, FIELD_DELIM, 2);
                    
                    // A line without a colon ends parsing altogether. Properties collected before
                    // it are still returned; later ones are lost.
                    if(line.length != 2)
                        break;
                    
                    // SerialFormat.decode receives the {name, value} pair and its result is stored
                    // with element 0 as the key and element 1 as the value.
                    line = SerialFormat.decode(line);
                    hashTable.put(line[0], line[1]);
                }
                else
                {
                    // Skips the CR, the LF and, through the loop increment, the single space or
                    // tab that marks the fold. For example, "NOTE:ab" CR LF " cd" reads back as
                    // "abcd".
                    i+=2;
                    
                    // MIME content, wrapped sections are indented with spaces, so just continue
                    if(currChar != '\n'  && currChar != '\r')
                        buf.append(currChar);

                }
            }
            else
            {
                // Stray CR or LF characters outside a CR LF pair are dropped instead of being
                // copied into the value.
                if(currChar != '\n'  && currChar != '\r')
                    buf.append(currChar);
            }
        }
        return createContactDetails(hashTable);
    }
    return null;
}

/**
 * Sorts the parsed properties into typed lists. Enumeration follows the Hashtable's internal
 * order, so the order inside each list does not follow the card's line order.
 */
private static ContactDetails createContactDetails(Hashtable<String, String> hashTable)
{
    Vector<PIMField> numbers = new Vector<PIMField>();
    Vector<PIMField> notes = new Vector<PIMField>();
    Vector<PIMField> organizations = new Vector<PIMField>();
    Vector<PIMField> titles = new Vector<PIMField>();
    Vector<PIMField> urls = new Vector<PIMField>();
    Vector<PIMField> nicks = new Vector<PIMField>();
    Vector<PIMField> emails = new Vector<PIMField>();
    Vector<PIMField> adresses = new Vector<PIMField>();
    Vector<PIMField> dates = new Vector<PIMField>();
    Vector<PIMField> instantMessaging = new Vector<PIMField>();
    String name = null;
    byte[] photo = null;

    PIMField field;
    Enumeration<String> e = hashTable.keys();
    while(e.hasMoreElements())
    {
        String key = e.nextElement();
        String value = hashTable.get(key);
        
        // N is kept as the raw structured value, such as "Berg;Anna;;Dr", and is not split into
        // its parts.
        if(key.equals("N"))
        {
            name = value;
        }
        else if(key.indexOf("BDAY") != -1)
        {
            field = new PIMField(CommonDataKinds.Event.TYPE_BIRTHDAY, value);
            dates.add(field);
        }
        else if(key.indexOf("X-ANNIVERSARY") != -1)
        {
            field = new PIMField(CommonDataKinds.Event.TYPE_ANNIVERSARY, value);
            dates.add(field);
        }
        else if(key.indexOf("EMAIL;HOME") != -1)
        {
            field = new PIMField(Email.TYPE_HOME, value);
            emails.add(field);
        }
        else if(key.indexOf("EMAIL;WORK") != -1)
        {
            field = new PIMField(Email.TYPE_WORK, value);
            emails.add(field);
        }
        else if(key.indexOf("EMAIL;OTHER") != -1)
        {
            field = new PIMField(Email.TYPE_OTHER, value);
            emails.add(field);
        }
        else if(key.indexOf("EMAIL;CUSTOM") != -1)
        {
            field = new PIMField(Email.TYPE_CUSTOM, value);
            emails.add(field);
        }
        else if(key.indexOf("EMAIL;MOBILE") != -1)
        {
            field = new PIMField(Email.TYPE_MOBILE, value);
            emails.add(field);
        }
        else if(key.indexOf("TEL;HOME") != -1)
        {
            field = new PIMField(Phone.TYPE_HOME, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;CAR") != -1)
        {
            field = new PIMField(Phone.TYPE_CAR, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;CALLBACK") != -1)
        {
            field = new PIMField(Phone.TYPE_CALLBACK, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;COMPANYMAIN") != -1)
        {
            field = new PIMField(Phone.TYPE_COMPANY_MAIN, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;ISDN") != -1)
        {
            field = new PIMField(Phone.TYPE_ISDN, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;PAGER;WORK") != -1)
        {
            field = new PIMField(Phone.TYPE_WORK_PAGER, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;CELL;WORK") != -1)
        {
            field = new PIMField(Phone.TYPE_WORK_MOBILE, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;ASSISTANT") != -1)
        {
            field = new PIMField(Phone.TYPE_ASSISTANT, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;MMS") != -1)
        {
            field = new PIMField(Phone.TYPE_MMS, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;FAX;OTHER") != -1)
        {
            field = new PIMField(Phone.TYPE_OTHER_FAX, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;TTY") != -1)
        {
            field = new PIMField(Phone.TYPE_TTY_TDD, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;RADIO") != -1)
        {
            field = new PIMField(Phone.TYPE_RADIO, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;TELEX") != -1)
        {
            field = new PIMField(Phone.TYPE_TELEX, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;WORK") != -1)
        {
            field = new PIMField(Phone.TYPE_WORK, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;CELL;HOME") != -1)
        {
            field = new PIMField(Phone.TYPE_MOBILE, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;OTHER") != -1)
        {
            field = new PIMField(Phone.TYPE_OTHER, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;PAGER;HOME") != -1)
        {
            field = new PIMField(Phone.TYPE_PAGER, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;CUSTOM") != -1)
        {
            field = new PIMField(Phone.TYPE_CUSTOM, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;FAX;HOME") != -1)
        {
            field = new PIMField(Phone.TYPE_FAX_HOME, value);
            numbers.add(field);
        }
        else if(key.indexOf("TEL;FAX;WORK") != -1)
        {
            field = new PIMField(Phone.TYPE_FAX_WORK, value);
            numbers.add(field);
        }
        else if(key.indexOf("ADR;HOME") != -1)
        {
            field = new PIMField(StructuredPostal.TYPE_HOME, value);
            adresses.add(field);
        }
        else if(key.indexOf("ADR;WORK") != -1)
        {
            field = new PIMField(StructuredPostal.TYPE_WORK, value);
            adresses.add(field);
        }
        else if(key.indexOf("ADR;OTHER") != -1)
        {
            field = new PIMField(StructuredPostal.TYPE_OTHER, value);
            adresses.add(field);
        }
        else if(key.indexOf("ADR;CUSTOM") != -1)
        {
            field = new PIMField(StructuredPostal.TYPE_CUSTOM, value);
            adresses.add(field);
        }
        else if(key.indexOf("IM;AIM") != -1)
        {
            field = new PIMField(Im.PROTOCOL_AIM, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;ICQ") != -1)
        {
            field = new PIMField(Im.PROTOCOL_ICQ, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;TALK") != -1)
        {
            field = new PIMField(Im.PROTOCOL_GOOGLE_TALK, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;JABBER") != -1)
        {
            field = new PIMField(Im.PROTOCOL_JABBER, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;MSN") != -1)
        {
            field = new PIMField(Im.PROTOCOL_MSN, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;NETMEETING") != -1)
        {
            field = new PIMField(Im.PROTOCOL_NETMEETING, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;QQ") != -1)
        {
            field = new PIMField(Im.PROTOCOL_QQ, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;SKYPE") != -1)
        {
            field = new PIMField(Im.PROTOCOL_SKYPE, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;YAHOO") != -1)
        {
            field = new PIMField(Im.PROTOCOL_YAHOO, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;CUSTOM") != -1)
        {
            field = new PIMField(Im.PROTOCOL_CUSTOM, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("IM;OTHER") != -1)
        {
            field = new PIMField(Im.PROTOCOL_CUSTOM, value);
            instantMessaging.add(field);
        }
        else if(key.indexOf("URL") != -1)
        {
            field = new PIMField(Website.TYPE_HOMEPAGE, value);
            urls.add(field);
        }
        else if(key.indexOf("NICKNAME") != -1)
        {
            field = new PIMField(Nickname.TYPE_DEFAULT, value);
            nicks.add(field);
        }
        else if(key.indexOf("ORG") != -1)
        {
            // A value ending in a semicolon (longer than one character) loses that semicolon and
            // becomes a work organization. For example, "Acme;" gives "Acme". Any other value
            // except a lone ";" is kept whole as an other organization. The key is passed along,
            // so its X-O3SIS index can be matched with the TITLE of the same index.
            if(value.length() > 1 && value.charAt(value.length() - 1) == SEMICOLON){
                field = new PIMField(Organization.TYPE_WORK, value.substring(0, value.length() - 1), key);
                organizations.add(field);
            } else if(!value.equals(String.valueOf(SEMICOLON)) && value != null){
                field = new PIMField(Organization.TYPE_OTHER, value, key);
                organizations.add(field);
            }
        }
        else if(key.indexOf("NOTE") != -1)
        {
            // Empty notes are dropped. Kept notes get type 0, since notes carry no type in the
            // card.
            if(!value.equals(EMPTY_STR))
            {
                field = new PIMField(0, value);
                notes.add(field);
            }
        }
        else if(key.indexOf("TITLE") != -1)
        {
            // Titles keep their key for the same index matching as organizations, and empty titles
            // are dropped.
            if(!value.equals(EMPTY_STR))
            {
                field = new PIMField(0, value, key);
                titles.add(field);
            }
        }

        else if(key.indexOf("PHOTO") != -1)
        {
            // An empty PHOTO value leaves the photo null. If several PHOTO keys exist, the one
            // enumerated last sets the final value.
            if(value.equals(EMPTY_STR))
            {
                photo = null;
            }
            else
            {
                photo = ch.base64decode(value);
            }
        }
    }
    
    // Every list is assigned, even when empty, so callers can iterate them without null checks.
    // name and photo stay null when the card had no N or PHOTO line.
    ContactDetails details = new ContactDetails();
    details.numbers = numbers;
    details.adresses = adresses;
    details.instantMessaging = instantMessaging;
    details.urls = urls;
    details.emails = emails;
    details.notes = notes;
    details.nicks = nicks;
    details.titles = titles;
    details.dates = dates;
    details.organizations = organizations;
    details.name = name;
    details.photo = photo;
    
    
    return details;
}
}
