/*
 * Reads a SAX stream of a ClientSettings XML document and fills an RConf with what it finds.
 * startElement and endElement keep a slash-separated path of the open elements, characters
 * collects element text, and endElement compares the full path with known paths and files the
 * trimmed text. Keys are built from the last ID read plus an RCTokens suffix, so each ID element
 * must come before its sibling values. endDocument hands the gathered tables to the RConf, which
 * getResponse then returns.
 */
package com.cylevan.core.remotecusto;

import com.welrotec.pcb.democenter.customization.RConf;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Document Handler: fills the Remote Configuration Class with the values of returned XML File from the XML parser.  
 */
public class RemoteCustoHandler extends DefaultHandler {

    /**
     * Created in startDocument, so getResponse returns null until parsing begins, and the tables
     * are only set on it in endDocument.
     */
    private RConf result;

    public RConf getResponse() {
        return result;
    }


    /**
     * Starts as null and is replaced with an empty builder after every end tag, so each element's
     * value is only the text read since the previous end tag.
     */
    private StringBuilder currentTextBuffer;
    /**
     * Path of the open elements, e.g. "/ClientSettings/Databases/DB/ID" while a DB's ID element is
     * open.
     */
    private StringBuffer tagStack;

    private String version;
    private String curDlgName;
    private String curID;
    /**
     * One Hashtable per document section, filled in endElement; Hashtable rejects null keys and
     * values.
     */
    private Hashtable<String, String> credentials = new Hashtable<String, String>();
    private Hashtable<String, String> eventsTable = new Hashtable<String, String>();
    private Hashtable<String, String> miscellaneousTable = new Hashtable<String, String>();
    private Hashtable<String, String> databasesTable = new Hashtable<String, String>();
    private Hashtable<String, String> graphicsTable = new Hashtable<String, String>();
    private Hashtable<String, String> stringtable = new Hashtable<String, String>();
    private String graphicsVersion;
    private String help;
    private String settingsURL;
    private Hashtable<String, String> mediaLib = new Hashtable<String, String>();

    @Override
	public void startDocument() throws SAXException {
        // Resets the path at the start of each parse.
        tagStack = new StringBuffer();

        result = new RConf();
    }
    
    /**
     * Passes the collected tables to the result in one step at the end, so they are not on the
     * RConf while parsing is still running.
     */
    public void endDocument() throws SAXException {
    	result.setVersion(version);
        result.setCredentialsTable(credentials);
        result.setDatabasesTable(databasesTable);
        result.setGraphicsTable(graphicsTable);
        result.setMiscellaneousTable(miscellaneousTable);
        result.setStringTable(stringtable);
        result.setMediaLibTable(mediaLib);
    }

    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        // Uses localName, which SAX parsers fill in only when namespace processing is on.
        tagStack.append("/" + localName);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // An element with no text gives "", never null, so the puts below never store a null
        // value.
        String value = currentTextBuffer == null ? "" : currentTextBuffer.toString().trim();

        // Paths must match in full, so the same element name under a different parent is ignored.
        if (tagStack.toString().equals("/ClientSettings/Version")) {
            version = value;
        }
        else if (tagStack.toString().equals("/ClientSettings/Miscellaneous/Feature/ID")) {
            // curID is shared by every section; a later ID element always replaces it.
            curID = value;
        }
        else if (tagStack.toString().equals("/ClientSettings/Credentials/URL")) {
            credentials.put("URL", value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Credentials/Login"))
        {
            credentials.put(RCTokens.CREDENTIALS_LOGIN, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Credentials/Password"))
        {
            credentials.put(RCTokens.CREDENTIALS_PASSWORD, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Miscellaneous/Feature/Enable"))
        {
            // With ID "AutoSync" and Enable "YES", this stores "AutoSync.Enable" = "YES".
            miscellaneousTable.put(curID + RCTokens.SUFFIX_ENABLED, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Miscellaneous/Feature/DefaultEnable"))
        {
            miscellaneousTable.put(curID + RCTokens.SUFFIX_DEFAULT_ENABLE, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Miscellaneous/Feature/Value"))
        {
            miscellaneousTable.put(curID + RCTokens.SUFFIX_VALUE, value);
        } 
        else if (tagStack.toString().equals("/ClientSettings/Help/File"))
        {
        	// Set on the result at once rather than held until endDocument, since result already
        	// exists.
        	result.setHelpURL(value);
        }
        else if (tagStack.toString().equals("/ClientSettings/MediaLib/Feature/ID"))
        {
            curID = value;
        }
        else if (tagStack.toString().equals("/ClientSettings/MediaLib/Feature/Value"))
        {
            // Keyed by the raw ID with no suffix, so an ID must have been read first, as a null
            // key makes Hashtable throw.
            mediaLib.put(curID, value);
        } else if (tagStack.toString().equals("/ClientSettings/Databases/DB/ID")) {
            curID = value;
        }
        else if (tagStack.toString().equals("/ClientSettings/Databases/DB/ServerDB"))
        {
            // Creates keys such as "Contacts.ServerDB" and "Contacts.Enable" for a DB with ID
            // "Contacts", which matches RCTokens.DATABASES_CONTACTS_ENABLE.
            databasesTable.put(curID + RCTokens.SUFFIX_SERVERDB, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Databases/DB/Enable"))
        {
            databasesTable.put(curID + RCTokens.SUFFIX_ENABLED, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Databases/DB/DefaultEnable"))
        {
            databasesTable.put(curID + RCTokens.SUFFIX_DEFAULT_ENABLE, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Databases/DB/FileTypes"))
        {
            databasesTable.put(curID + RCTokens.VALID_FILE_TYPES, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Databases/DB/DefaultPath"))
        {
            // Gives "Images.DefaultPath" or "Videos.DefaultPath", the two RCTokens default-path
            // keys.
            databasesTable.put(curID + ".DefaultPath", value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Stringtable/DateFormat"))
        {
        	result.setDateFormat(value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Stringtable/Caption"))
        {
            result.setCaption(value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Stringtable/Dialog/Name"))
        {
            curDlgName = value;
        }
        else if (tagStack.toString().equals("/ClientSettings/Stringtable/Dialog/String/ID"))
        {
            curID = value;
        }
        else if (tagStack.toString().equals("/ClientSettings/Stringtable/Dialog/String/Value"))
        {
            // Dialog strings are keyed by string ID alone, the same way as top-level strings, so
            // equal IDs in different dialogs overwrite each other.
            stringtable.put(curID, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Stringtable/Menu/String/ID"))
        {
            curID = value;
        }
        else if (tagStack.toString().equals("/ClientSettings/Stringtable/Menu/String/Value"))
        {
            // The "Menu." prefix keeps menu string IDs apart from dialog and top-level string IDs.
            stringtable.put("Menu." + curID, value);
        }
        else if (tagStack.toString().equals("/ClientSettings/Stringtable/String/ID"))
        {
            curID = value;
        }
        else if (tagStack.toString().equals("/ClientSettings/Stringtable/String/Value"))
        {
            stringtable.put(curID, value);
        }

        // Always reset after read
        currentTextBuffer = new StringBuilder();

        // Removes the last "/name" piece, which is the element now closing:
        // "/ClientSettings/Version" with localName "Version" gives index 15, leaving
        // "/ClientSettings".
        int lastIndex = tagStack.lastIndexOf("/" + localName);
        tagStack.replace(lastIndex, tagStack.length(), "");
    }

    /**
     * SAX may split one text node over several calls, so the pieces are appended and joined until
     * the end tag.
     */
    public void characters(char[] ch, int start, int length) {
        if (currentTextBuffer == null)
            currentTextBuffer = new StringBuilder();

        currentTextBuffer.append(ch, start, length);

    }
}
