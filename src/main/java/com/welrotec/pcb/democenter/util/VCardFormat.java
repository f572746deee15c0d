/*
 * Converts one contact of the legacy Android Contacts provider into vCard 2.1 text, turns such
 * text back into a ContactDetails object, and computes a content hash of the same contact.
 * serialize reads the person row and then runs separate queries for phones, emails, postal
 * addresses and the work organization. Each entry becomes one property whose name carries a
 * per-type running number after ";X-O3SIS-". The note and an optional photo follow, and
 * serializeToString and serializeToChars only convert that buffer. deserialize joins folded lines,
 * splits each at the first ':' and decodes it through SerialFormat into a table, which
 * createContactDetails maps to PIM types by substring matching. makeHash runs the same queries but
 * concatenates only the values, without property names.
 */
package com.welrotec.pcb.democenter.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import com.welrotec.pcb.democenter.handler.db.ContactDetails;
import com.welrotec.pcb.democenter.handler.db.PIMField;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.handler.CryptoHandler;
import com.cylevan.core.syncml.utils.SerialFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * VCard Format.
 */
public class VCardFormat
{

    /**
     * EOL. 
     */
    public static final String EOL = "\r\n";

    /**
    * Separator between property name and value. 
    */
    public static final char FIELD_DELIM = ':';

    /**
    * Separator between property elements. 
    */
    public static final char ELEMENT_DELIM = ';';
    /**
     * EQUALS, AND and PERSON_FIELD are joined into the where clauses of the detail queries, e.g.
     * "person=42" or "person=42 AND kind=1".
     */
    private static final char EQUALS = '=';
    private static final String AND = " AND ";
    private static final char SPACE = ' ';
    private static final char SEMICOLON = ';';
    private static final String PERSON_FIELD = "person";
    private static final String NO_NAME = "";
    private static final String EMPTY_STR = "";
    private static final String VCARD_BEGIN = "BEGIN:VCARD";
    private static final String VCARD_END = "END:VCARD";
    /**
     * Appended to every repeated property name together with a per-type counter, so entries of the
     * same type get distinct names.
     */
    private static final String X_O3SIS = ";X-O3SIS-";
    private static final String VCARD_VERSION = "VERSION:2.1";

    /**
     * Columns of the single person row; serialize and makeHash read the name and the note from it,
     * and the id is used to filter the phone query.
     */
    private static final String contactProjection[] =
    { People._ID, People.NAME, People.NOTES };

    private static final String phonesProjection[] =
    { People.Phones.NUMBER, People.Phones.TYPE };

    /**
     * The email query projects the person id and kind as well, but only DATA and TYPE are read
     * from its rows.
     */
    private static final String emailProjection[] =
    {
        ContactMethods.PERSON_ID,
        ContactMethods.KIND,
        ContactMethods.DATA,
        ContactMethods.TYPE };

    /**
     * Postal addresses come from the same ContactMethods table as emails and differ only in the
     * kind used in the where clause.
     */
    private static final String addressProjection[] =
    { ContactMethods.DATA, ContactMethods.TYPE };

    /**
     * Only company and title are read, and only for the organization of work type.
     */
    private static final String organizationProjection[] =
    { Organizations.COMPANY, Organizations.TITLE };

    /**
     * Serializes the contact with the given id into a vCard 2.1 buffer.
     * Returns null if no such contact exists.
     * 
     */
    public static StringBuffer serialize( Context ctx, String id, boolean includePhoto )
    {


        System.currentTimeMillis();

        String email;
        // The header lines are written before the contact is looked up, but the buffer is
        // discarded when the contact is missing.
        StringBuffer buf = new StringBuffer();
        buf.append( VCARD_BEGIN );
        buf.append( EOL );
        buf.append( VCARD_VERSION );
        buf.append( EOL );
        String[] data;

        Uri uri =
            Uri.withAppendedPath( People.CONTENT_URI, id );

        Cursor cursor =
            ctx.getContentResolver()
                .query( uri, contactProjection, null, null, null );

        // An unknown id gives an empty cursor, which is closed before returning null; callers that
        // call toString on the result need the contact to exist.
        if ( cursor.getCount() == 0 )
        {
            cursor.close();
            return null;

        }

        int idxID;
        int idxName;
        int idxNote;
        int contactID = 0;
        String name = null;
        String note = null;


        // Each counter starts at 1 and numbers the entries of one type, e.g. two home phones
        // become TEL;HOME;X-O3SIS-1 and TEL;HOME;X-O3SIS-2. The counters are declared outside the
        // row loop, so any further contact rows would continue the numbering.
        int countWork = 1;
        int countHome = 1;
        int countCell = 1;
        int countOther = 1;
        int countPager = 1;
        int countCustom = 1;
        int countMailHome = 1;
        int countMailWork = 1;
        int countMailCustom = 1;
        int countMailOther = 1;
        int countAdrHome = 1;
        int countAdrWork = 1;
        int countAdrOther = 1;
        int countAdrCustom = 1;
        int countFaxHome = 1;
        int countFaxWork = 1;

        // The URI names a single contact, so this loop normally runs once; name, note and
        // contactID keep the values of the last row read, and the note is written only after the
        // loop.
        while ( cursor.moveToNext() )
        {

            idxID = cursor.getColumnIndex( People._ID );
            contactID = cursor.getInt( idxID );

            idxName = cursor.getColumnIndex( People.NAME );
            name = cursor.getString( idxName );
            idxNote = cursor.getColumnIndex( People.NOTES );
            note = cursor.getString( idxNote );

            if ( name == null )
            {
                name = NO_NAME;
            }
            else
            {
                name = name.trim();
            }

            // The name is split at its last space: "Ann Marie Lee" gives first name "Ann Marie"
            // and last name "Lee", so N becomes "Lee;Ann Marie".
            int startLastWord = name.lastIndexOf( SPACE );

            String firstName = null;
            String lastName = null;
            if ( startLastWord != -1 )
            {
                firstName = name.substring( 0, startLastWord );
                lastName =
                    name.substring( startLastWord + 1, name.length() );
            }

            // A name without a space, including an empty one, is kept whole as the first name with
            // an empty last name.
            if ( firstName == null )
            {
                firstName = name;
                lastName = NO_NAME;
            }

            if ( lastName.equals( EMPTY_STR ) && firstName.equals( EMPTY_STR ) )
            {
                firstName = NO_NAME;
            }

            data =
                SerialFormat.encode( "N", lastName + SEMICOLON + firstName );
            addField( data, buf );

            // The phone query filters on the numeric _ID read from the row, while the email and
            // address queries below use the id string passed in.
            String whereClause =
                PERSON_FIELD + EQUALS + contactID;

            Cursor phonesCursor =
                ctx.getContentResolver()
                    .query(
                        Phones.CONTENT_URI,
                        phonesProjection,
                        whereClause,
                        null,
                        null );

            int phonesCursorCount = phonesCursor.getCount();

            // The cursor is moved to its first row and then stepped once per counted row, so
            // exactly getCount rows are visited.
            if ( phonesCursorCount > 0 )
            {
                phonesCursor.moveToFirst();
                int numberColumn =
                    phonesCursor.getColumnIndex( "number" );
                String phoneType;
                int typeColumn =
                    phonesCursor.getColumnIndex( "type" );
                for ( int j = 0; j < phonesCursorCount; j++ )
                {
                    // Each phone type maps to a fixed property name; TYPE_OTHER and any unknown
                    // type both produce TEL;OTHER and share countOther.
                    switch ( phonesCursor.getInt( typeColumn ) )
                    {
                        case Phones.TYPE_CUSTOM:
                            phoneType = "TEL;CUSTOM" + X_O3SIS + countCustom;
                            data =
                                SerialFormat.encode(
                                    phoneType,
                                    phonesCursor.getString( numberColumn ) );
                            addField( data, buf );
                            countCustom++;

                            break;
                        case Phones.TYPE_HOME:
                            phoneType = "TEL;HOME" + X_O3SIS + countHome;
                            data =
                                SerialFormat.encode(
                                    phoneType,
                                    phonesCursor.getString( numberColumn ) );
                            addField( data, buf );
                            countHome++;

                            break;
                        // Mobile numbers are written as TEL;CELL;HOME, the same name that
                        // createContactDetails maps back to TYPE_MOBILE.
                        case Phones.TYPE_MOBILE:
                            phoneType =
                                "TEL;CELL;HOME" + X_O3SIS + countCell;
                            data =
                                SerialFormat.encode(
                                    phoneType,
                                    phonesCursor.getString( numberColumn ) );
                            addField( data, buf );
                            countCell++;

                            break;
                        case Phones.TYPE_WORK:
                            phoneType = "TEL;WORK" + X_O3SIS + countWork;
                            data =
                                SerialFormat.encode(
                                    phoneType,
                                    phonesCursor.getString( numberColumn ) );
                            addField( data, buf );
                            countWork++;

                            break;
                        // Fax and pager numbers get property names of their own, so deserialize
                        // can tell them apart from plain home and work numbers.
                        case Contacts.PhonesColumns.TYPE_FAX_WORK:
                            phoneType =
                                "TEL;FAX;WORK" + X_O3SIS + countFaxWork;
                            data =
                                SerialFormat.encode(
                                    phoneType,
                                    phonesCursor.getString( numberColumn ) );
                            countFaxWork++;
                            addField( data, buf );
                            break;
                        case Contacts.PhonesColumns.TYPE_FAX_HOME:
                            phoneType =
                                "TEL;FAX;HOME" + X_O3SIS + countFaxHome;
                            data =
                                SerialFormat.encode(
                                    phoneType,
                                    phonesCursor.getString( numberColumn ) );
                            countFaxHome++;

                            addField( data, buf );
                            break;
                        case Contacts.PhonesColumns.TYPE_PAGER:
                            phoneType =
                                "TEL;PAGER;HOME" + X_O3SIS + countPager;
                            data =
                                SerialFormat.encode(
                                    phoneType,
                                    phonesCursor.getString( numberColumn ) );
                            addField( data, buf );
                            countPager++;

                            break;
                        case Contacts.PhonesColumns.TYPE_OTHER:
                            phoneType =
                                "TEL;OTHER" + X_O3SIS + countOther;
                            data =
                                SerialFormat.encode(
                                    phoneType,
                                    phonesCursor.getString( numberColumn ) );
                            addField( data, buf );
                            countOther++;
                            break;
                        // Unknown types fall back to TEL;OTHER and continue the TYPE_OTHER
                        // numbering, so the numbers stay distinct across both cases.
                        default:
                            phoneType =
                                "TEL;OTHER" + X_O3SIS + countOther;
                            data =
                                SerialFormat.encode(
                                    phoneType,
                                    phonesCursor.getString( numberColumn ) );
                            addField( data, buf );
                            countOther++;
                            break;
                    }
                    // The cursor advances after each row because the loop counts rows rather than
                    // testing moveToNext.
                    phonesCursor.moveToNext();
                }
            }
            phonesCursor.close();

            // The kind condition keeps postal addresses and other contact methods out of the email
            // rows.
            whereClause =
                PERSON_FIELD + EQUALS + id + AND
                    + ContactMethods.KIND + EQUALS + Contacts.KIND_EMAIL;

            Cursor contactEmailCursor =
                ctx.getContentResolver()
                    .query(
                        ContactMethods.CONTENT_URI,
                        emailProjection,
                        whereClause,
                        null,
                        null );

            // moveToFirst is false for an empty result, which skips the loop, so no EMAIL line is
            // written for a contact without emails.
            if ( contactEmailCursor.moveToFirst() )
            {


                int emailCursorCount = contactEmailCursor.getCount();

                int typeColumn;
                for ( int j = 0; j < emailCursorCount; j++ )
                {
                    // Email values skip SerialFormat.encode; the property name, ':' and the raw
                    // address are appended directly.
                    email =
                        contactEmailCursor.getString( contactEmailCursor.getColumnIndex( ContactMethods.DATA ) );
                    typeColumn =
                        contactEmailCursor.getColumnIndex( ContactMethods.TYPE );

                    // Custom and other email types have their own counters, and unknown types join
                    // the EMAIL;OTHER numbering.
                    switch ( contactEmailCursor.getInt( typeColumn ) )
                    {
                        case ContactMethods.TYPE_HOME:
                            buf.append( "EMAIL;HOME" + X_O3SIS + countMailHome );
                            countMailHome++;
                            break;
                        case ContactMethods.TYPE_WORK:
                            buf.append( "EMAIL;WORK" + X_O3SIS + countMailWork );
                            countMailWork++;
                            break;
                        case ContactMethods.TYPE_OTHER:
                            buf.append( "EMAIL;OTHER" + X_O3SIS + countMailOther );
                            countMailOther++;
                            break;
                        case Contacts.ContactMethodsColumns.TYPE_CUSTOM:
                            buf.append( "EMAIL;CUSTOM" + X_O3SIS
                                + countMailCustom );
                            countMailCustom++;
                            break;
                        default:
                            buf.append( "EMAIL;OTHER" + X_O3SIS + countMailOther );
                            countMailOther++;
                            break;
                    }
                    buf.append( FIELD_DELIM );
                    buf.append( email );
                    buf.append( EOL );
                    contactEmailCursor.moveToNext();
                }
            }
            contactEmailCursor.close();

            whereClause =
                PERSON_FIELD + EQUALS + id + AND
                    + ContactMethods.KIND + EQUALS + Contacts.KIND_POSTAL;
            Cursor adrCursor =
                ctx.getContentResolver()
                    .query(
                        ContactMethods.CONTENT_URI,
                        addressProjection,
                        whereClause,
                        null,
                        null );

            String address;
            // The cursor begins before its first row, so moveToNext alone walks every address.
            if ( adrCursor.getCount() > 0 )
            {
                int idColumn;
                int typeColumn;

                while ( adrCursor.moveToNext() )
                {
                    idColumn =
                        adrCursor.getColumnIndex( ContactMethods.DATA );
                    address = adrCursor.getString( idColumn );
                    typeColumn =
                        adrCursor.getColumnIndex( ContactMethods.TYPE );
                    // Address types mirror the email types, and unknown types are written as
                    // ADR;OTHER with the shared countAdrOther.
                    switch ( adrCursor.getInt( typeColumn ) )
                    {
                        case ContactMethods.TYPE_HOME:
                            data =
                                SerialFormat.encode(
                                    "ADR;HOME" + X_O3SIS + countAdrHome,
                                    address );
                            countAdrHome++;
                            break;
                        case ContactMethods.TYPE_WORK:
                            data =
                                SerialFormat.encode(
                                    "ADR;WORK" + X_O3SIS + countAdrWork,
                                    address );
                            countAdrWork++;
                            break;
                        case ContactMethods.TYPE_OTHER:
                            data =
                                SerialFormat.encode(
                                    "ADR;OTHER" + X_O3SIS + countAdrOther,
                                    address );
                            countAdrOther++;
                            break;
                        case Contacts.ContactMethodsColumns.TYPE_CUSTOM:
                            data =
                                SerialFormat.encode(
                                    "ADR;CUSTOM" + X_O3SIS + countAdrCustom,
                                    address );
                            countAdrCustom++;
                            break;
                        default:
                            data =
                                SerialFormat.encode(
                                    "ADR;OTHER" + X_O3SIS + countAdrOther,
                                    address );
                            countAdrOther++;
                            break;
                    }

                    if ( data != null )
                    {
                        buf.append( data[0] );
                        buf.append( FIELD_DELIM );
                        // The encoded address is written after an extra ';', so it sits behind an
                        // empty first ADR component, e.g. "ADR;HOME;X-O3SIS-1:;" followed by the
                        // address text.
                        buf.append( ';' + data[1] );
                        buf.append( EOL );
                    }

                }
            }

            adrCursor.close();
            // The address cursor variable is reused for the organization query once the address
            // cursor is closed.
            whereClause =
                PERSON_FIELD + EQUALS + id + AND
                    + Organizations.TYPE + EQUALS + Organizations.TYPE_WORK;
            adrCursor =
                ctx.getContentResolver()
                    .query(
                        Organizations.CONTENT_URI,
                        organizationProjection,
                        whereClause,
                        null,
                        null );

            // Only the first work organization row is read, so a contact with several keeps just
            // the first company and title.
            if ( adrCursor.getCount() > 0 )
            {
                adrCursor.moveToFirst();

                int idCompany = adrCursor.getColumnIndex( Organizations.COMPANY );
                String company = adrCursor.getString( idCompany );

                // Company and title are checked separately, so either can appear without the
                // other.
                if ( company != null )
                {
                    data =
                        SerialFormat.encode( "ORG", company );
                    buf.append( data[0] );
                    buf.append( FIELD_DELIM );
                    buf.append( data[1] );
                    buf.append( EOL );

                }
                int idTitle = adrCursor.getColumnIndex( Organizations.TITLE );
                String title = adrCursor.getString( idTitle );

                if ( title != null )
                {
                    data =
                        SerialFormat.encode( "TITLE", title );
                    buf.append( data[0] );
                    buf.append( FIELD_DELIM );
                    buf.append( data[1] );
                    buf.append( EOL );

                }
            }
            adrCursor.close();
        }

        // The person cursor stays open while the detail queries run and is closed only after the
        // loop.
        cursor.close();

        // The note comes from the last person row read and is written once, after all per-row
        // properties.
        if ( note != null )
        {
            data =
                SerialFormat.encode( "NOTE", note );
            buf.append( data[0] );
            buf.append( FIELD_DELIM );
            buf.append( data[1] );
            buf.append( EOL );

        }

        // Any exception while fetching the photo, including a NumberFormatException when the id is
        // not numeric, leaves the vCard without a PHOTO line.
        if ( includePhoto )
        {
            try
            {
                Uri u =
                    ContentUris.withAppendedId(
                        People.CONTENT_URI,
                        Long.parseLong( id ) );

                InputStream is =
                    People.openContactPhotoInputStream(
                        ctx.getContentResolver(),
                        u );

                if ( is != null )
                {

                    ByteArrayOutputStream out =
                        new ByteArrayOutputStream();

                    // The stream is copied in 256-byte chunks until read returns -1, so the whole
                    // photo ends up in the byte array whatever its size.
                    byte[] buf3 = new byte[256];

                    int l = 0;

                    while ( ( l =
                        is.read( buf3 ) ) > -1 )
                    {
                        out.write( buf3, 0, l );
                    }

                    is.close();

                    buf3 = out.toByteArray();
                    out.close();

                    // The photo bytes and their length are handed to SerialFormat.encode, which
                    // supplies the property name and the value text.
                    data =
                        SerialFormat.encode(
                            "PHOTO",
                            buf3,
                            buf3.length,
                            false );

                    buf.append( data[0] );
                    buf.append( FIELD_DELIM );
                    buf.append( data[1] );
                    buf.append( EOL );
                }
            }
            catch ( Exception e )
            {
                // the photo is optional; the vCard is returned without it
            }

        }

        // The END line closes the card whether or not the optional properties were present.
        buf.append( VCARD_END );
        buf.append( EOL );
        System.currentTimeMillis();


        return buf;
    }

    /**
     * Appends an encoded property line to the buffer.
     * 
     */
    private static void addField( String[] data, StringBuffer buf )
    {
        // data holds the encoded property name and value in indexes 0 and 1, and the line always
        // ends with CRLF.
        buf.append( data[0] );
        buf.append( FIELD_DELIM );
        buf.append( data[1] );
        buf.append( EOL );

    }

    /**
     * Returns the vCard of the contact as a string.
     * 
     */
    public static String serializeToString( Context ctx, String id, boolean includePhoto )
    {
        // serialize returns null for an unknown contact, so this call fails with a
        // NullPointerException in that case.
        return serialize( ctx, id, includePhoto ).toString();
    }

    /**
     * this method returns char array.
     * 
     */
    public static char[] serializeToChars( Context ctx, String id, boolean includePhoto )
    {
        // Same path as serializeToString, with the text copied into a new char array.
        return serialize( ctx, id, includePhoto ).toString()
            .toCharArray();
    }


    /**
     * Parses vCard text into contact details, or returns null for null input.
     * 
     */
    public ContactDetails deserialize( String data )
    {

        // The table maps each decoded property name to its value; a repeated name replaces the
        // earlier value, which is why serialize numbers repeated types.
        Hashtable<String, String> hashTable =
            new Hashtable<String, String>();

        StringBuffer buf = new StringBuffer();

        if ( data == null )
        {
            return null;
        }

        // The loop stops two characters before the end, so charAt(i + 1) is always in range. The
        // last line therefore has no CRLF after it that could store it, and a closing END:VCARD
        // row never enters the table.
        for ( int i = 0; i < data.length() - 2; i++ )
        {
            char currChar = data.charAt( i );

            // A lone CR or LF never ends a line, and the checks below keep it out of the buffer.
            if ( currChar == '\r'
                && data.charAt( i + 1 ) == '\n' )
            {

                // A CRLF followed by anything but a space or tab ends a logical line; the i <
                // length - 3 test keeps charAt(i + 2) in range.
                if ( ( i < data.length() - 3 )
                    && data.charAt( i + 2 ) != ' '
                    && data.charAt( i + 2 ) != '\t' )
                {
                    String row = buf.toString();
                    buf = new StringBuffer();
                    // This skips the LF, and the loop's own increment then lands on the first
                    // character of the next line.
                    i++;

                    // The split happens only at the first ':', so a value that contains colons
                    // stays whole.
                    String[] line = StringUtil.split( row, FIELD_DELIM, 2 );
                    if ( line.length == 2 )
                    {
                        line = SerialFormat.decode( line );
                        hashTable.put( line[0], line[1] );
                    }
                    else
                    {
                        // A completed line without ':' stops parsing, and the properties collected
                        // so far are still turned into details.
                        break;
                    }
                }
                else
                {
                    // This is a folded line: CR, LF and the following space or tab are all
                    // skipped. "NOTE:ab\r\n cd" yields "NOTE:abcd".
                    i += 2;
                    if ( currChar != '\n'
                        && currChar != '\r' )
                    {
                        buf.append( currChar );
                    }
                }
            }
            else
            {
                if ( currChar != '\n'
                    && currChar != '\r' )
                {
                    buf.append( currChar );
                }
            }
        }

        // An empty or colon-free input still produces a ContactDetails object with empty lists and
        // null fields.
        return createContactDetails( hashTable );

    }

    /**
     * Builds contact details from the parsed vCard properties.
     * 
     */
    private ContactDetails createContactDetails( Hashtable<String, String> hashTable )
    {

        String name = null;
        String organisation = null;
        String note = null;
        String title = null;
        byte[] photo = null;
        String key;
        String value;

        Vector<PIMField> numbers = new Vector<PIMField>();
        Vector<PIMField> emails = new Vector<PIMField>();
        Vector<PIMField> adresses = new Vector<PIMField>();


        // Hashtable enumeration order is not defined, so the order of entries in the three lists
        // need not follow the text.
        for ( Enumeration<String> e = hashTable.keys(); e.hasMoreElements(); )
        {
            key = e.nextElement();
            value = hashTable.get( key );

            // The name must match "N" exactly and is kept whole, without being split into its
            // parts.
            if ( key.equals( "N" ) )
            {
                name = value;
            }
            else if ( key.indexOf( "EMAIL;HOME" ) != -1 )
            {
                emails.add( new PIMField( ContactMethods.TYPE_HOME, value ) );
            }
            else if ( key.indexOf( "EMAIL;WORK" ) != -1 )
            {
                emails.add( new PIMField( ContactMethods.TYPE_WORK, value ) );
            }
            else if ( key.indexOf( "EMAIL;OTHER" ) != -1 )
            {
                emails.add( new PIMField( ContactMethods.TYPE_OTHER, value ) );
            }
            else if ( key.indexOf( "EMAIL;CUSTOM" ) != -1 )
            {
                emails.add( new PIMField(
                    ContactMethods.TYPE_CUSTOM,
                    value ) );
            }
            else if ( key.indexOf( "TEL;HOME" ) != -1 )
            {
                numbers.add( new PIMField( Phones.TYPE_HOME, value ) );
            }
            else if ( key.indexOf( "TEL;WORK" ) != -1 )
            {
                numbers.add( new PIMField( Phones.TYPE_WORK, value ) );
            }
            else if ( key.indexOf( "TEL;CELL;HOME" ) != -1 )
            {
                numbers.add( new PIMField( Phones.TYPE_MOBILE, value ) );
            }
            else if ( key.indexOf( "TEL;OTHER" ) != -1 )
            {
                numbers.add( new PIMField( Phones.TYPE_OTHER, value ) );
            }
            else if ( key.indexOf( "TEL;PAGER;HOME" ) != -1 )
            {
                numbers.add( new PIMField( Phones.TYPE_PAGER, value ) );
            }
            else if ( key.indexOf( "TEL;CUSTOM" ) != -1 )
            {
                numbers.add( new PIMField( Phones.TYPE_CUSTOM, value ) );
            }
            else if ( key.indexOf( "TEL;FAX;HOME" ) != -1 )
            {
                numbers.add( new PIMField( Phones.TYPE_FAX_HOME, value ) );
            }
            else if ( key.indexOf( "TEL;FAX;WORK" ) != -1 )
            {
                numbers.add( new PIMField( Phones.TYPE_FAX_WORK, value ) );
            }
            else if ( key.indexOf( "ADR;HOME" ) != -1 )
            {
                adresses.add( new PIMField( ContactMethods.TYPE_HOME, value ) );
            }
            else if ( key.indexOf( "ADR;WORK" ) != -1 )
            {
                adresses.add( new PIMField( ContactMethods.TYPE_WORK, value ) );
            }
            else if ( key.indexOf( "ADR;OTHER" ) != -1 )
            {
                adresses.add( new PIMField(
                    ContactMethods.TYPE_OTHER,
                    value ) );
            }
            else if ( key.indexOf( "ADR;CUSTOM" ) != -1 )
            {
                adresses.add( new PIMField(
                    ContactMethods.TYPE_CUSTOM,
                    value ) );
            }
            else if ( key.indexOf( "ORG" ) != -1 )
            {
                organisation = value;

                // One trailing ';' is removed: "Acme;" becomes "Acme". A value of ";" alone is
                // only one character long, so it falls through to the next test and becomes null.
                if ( ( organisation.length() > 1 )
                    && organisation.charAt( organisation.length() - 1 ) == ';' )
                {
                    organisation =
                        organisation.substring( 0, organisation.length() - 1 );
                }

                else if ( organisation.equals( ";" ) )
                {
                    organisation = null;
                }
            }
            else if ( key.indexOf( "NOTE" ) != -1 )
            {
                // An empty note becomes null, matching serialize, which writes NOTE only when a
                // note exists.
                if ( value.equals( EMPTY_STR ) )
                {
                    note = null;
                }
                else
                {
                    note = value;
                }

            }
            else if ( key.indexOf( "TITLE" ) != -1 )
            {
                if ( value.equals( EMPTY_STR ) )
                {
                    title = null;
                }
                else
                {
                    title = value;
                }
            }
            else if ( key.indexOf( "PHOTO" ) != -1 )
            {
                if ( value.equals( EMPTY_STR ) )
                {
                    photo = null;
                }
                else
                {
                    // The photo text is base64-decoded with the crypto handler taken from the
                    // SyncMLClient instance.
                    CryptoHandler ch =
                        SyncMLClient.getInstance().getCryptoHandler();
                    photo = ch.base64decode(value);		
                }
            }
        }
        // Fields with no matching property stay null, while the three lists are empty rather than
        // null.
        ContactDetails details = new ContactDetails();
        details.numbers = numbers;
        details.adresses = adresses;
        details.emails = emails;
        details.note = note;
        details.title = title;
        details.organisation = organisation;
        details.name = name;
        details.photo = photo;
        return details;
    }

    /**
     * Computes a hash over the contact's fields, or returns -1 if the
     * contact does not exist.
     * 
     */

    public static int makeHash( Context ctx, String id, boolean includePhoto )
    {


        System.currentTimeMillis();

        String email;
        StringBuffer buf = new StringBuffer();
        Uri uri =
            Uri.withAppendedPath( People.CONTENT_URI, id );

        Cursor cursor =
            ctx.getContentResolver()
                .query( uri, contactProjection, null, null, null );

        // A missing contact returns -1 after closing the cursor.
        if ( cursor.getCount() == 0 )
        {
            cursor.close();
            return -1;

        }

        int idxID;
        int idxName;
        int idxNote;
        int contactID = 0;
        String name = null;
        String note = null;

        // Unlike serialize, only the first person row is read.
        cursor.moveToFirst();

        idxID = cursor.getColumnIndex( People._ID );
        contactID = cursor.getInt( idxID );

        idxName = cursor.getColumnIndex( People.NAME );
        name = cursor.getString( idxName );
        idxNote = cursor.getColumnIndex( People.NOTES );
        note = cursor.getString( idxNote );


        if ( name == null )
        {
            name = NO_NAME;
        }
        else
        {
            name = name.trim();
        }

        // The trimmed full name is hashed as is, without splitting it into first and last name.
        buf.append( name );

        String whereClause =
            PERSON_FIELD + EQUALS + contactID;

        Cursor phonesCursor =
            ctx.getContentResolver()
                .query(
                    Phones.CONTENT_URI,
                    phonesProjection,
                    whereClause,
                    null,
                    null );

        // Only the number column is used; the phone type is not part of the hash.
        while ( phonesCursor.moveToNext() )
        {
            int numberColumn =
                phonesCursor.getColumnIndex( "number" );

            buf.append(
                phonesCursor.getString( numberColumn ) );
        }

        phonesCursor.close();


        // Emails and addresses are again filtered by the id string passed in, while phones use the
        // numeric _ID.
        whereClause =
            PERSON_FIELD + EQUALS + id + AND
                + ContactMethods.KIND + EQUALS + Contacts.KIND_EMAIL;

        Cursor contactEmailCursor =
            ctx.getContentResolver()
                .query(
                    ContactMethods.CONTENT_URI,
                    emailProjection,
                    whereClause,
                    null,
                    null );

        while ( contactEmailCursor.moveToNext() )
        {
            email =
                contactEmailCursor.getString( contactEmailCursor.getColumnIndex( ContactMethods.DATA ) );


            buf.append( email );

        }

        contactEmailCursor.close();

        whereClause =
            PERSON_FIELD + EQUALS + id + AND
                + ContactMethods.KIND + EQUALS + Contacts.KIND_POSTAL;
        Cursor adrCursor =
            ctx.getContentResolver()
                .query(
                    ContactMethods.CONTENT_URI,
                    addressProjection,
                    whereClause,
                    null,
                    null );

        String address;


        while ( adrCursor.moveToNext() )
        {
            int idColumn =
                adrCursor.getColumnIndex( ContactMethods.DATA );
            address = adrCursor.getString( idColumn );

            buf.append( address );


        }

        adrCursor.close();

        whereClause =
            PERSON_FIELD + EQUALS + id + AND
                + Organizations.TYPE + EQUALS + Organizations.TYPE_WORK;
        adrCursor =
            ctx.getContentResolver()
                .query(
                    Organizations.CONTENT_URI,
                    organizationProjection,
                    whereClause,
                    null,
                    null );

        // As in serialize, only the first work organization row contributes its company and title.
        if ( adrCursor.getCount() > 0 )
        {
            adrCursor.moveToFirst();

            int idCompany = adrCursor.getColumnIndex( Organizations.COMPANY );
            String company = adrCursor.getString( idCompany );

            if ( company != null )
            {

                buf.append( company );

            }
            int idTitle = adrCursor.getColumnIndex( Organizations.TITLE );
            String title = adrCursor.getString( idTitle );

            if ( title != null )
            {

                buf.append( title );

            }
        }
        adrCursor.close();


        cursor.close();


        // The note is appended after the organization values, so the order of concatenation
        // matches the order of the queries.
        if ( note != null )
        {

            buf.append( note );

        }

        // A missing or unreadable photo only leaves the photo part out of the hash.
        if ( includePhoto )
        {
            try
            {
                Uri u =
                    ContentUris.withAppendedId(
                        People.CONTENT_URI,
                        Long.parseLong( id ) );

                InputStream is =
                    People.openContactPhotoInputStream(
                        ctx.getContentResolver(),
                        u );

                if ( is != null )
                {

                    ByteArrayOutputStream out =
                        new ByteArrayOutputStream();

                    byte[] buf3 = new byte[256];

                    int l = 0;

                    while ( ( l =
                        is.read( buf3 ) ) > -1 )
                    {
                        out.write( buf3, 0, l );
                    }

                    is.close();

                    buf3 = out.toByteArray();
                    out.close();
                    // hash the photo content, not the array reference
                    buf.append( Arrays.hashCode( buf3 ) );

                }
            }
            catch ( Exception e )
            {
                // the photo is optional; the hash is computed without it
            }

        }
        System.currentTimeMillis();

        // The result is String.hashCode of the concatenated text, so it also depends on the row
        // order each query returns.
        return buf.toString().hashCode();
    }
}
