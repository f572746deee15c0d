/*
 * Constants shared by SyncML message code: numeric result and action codes, three-digit status
 * codes as strings, XML markup fragments, namespace attributes and protocol version strings. The
 * constants are protected, so they can be reached from this package and from subclasses.
 */
package com.cylevan.core.syncml;

/**
 * This class contains some useful constants on the protocol.
 */



public class SyncML {
	// ---------------------------------------------------------------------------------------------
	// Result codes
	public static final int fAddUpdSuccess = 201;
	/**
	 * A delete success uses 200, while add and update success share 201.
	 */
	public static final int fDelSuccess    = 200;

	/**
	 * Small action codes, with fAdd at 1 up to fUpdMov at 5, kept apart from the three-digit
	 * result codes.
	 */
	public static final int fUpd           = 2;
	public static final int fAdd           = 1;

	/**
	 * The same number as the string CODE510_, kept as an int for numeric comparisons.
	 */
	public static final int fDBFailed      = 510;
	
	public static final int fMov           = 4;
	public static final int fUpdMov        = 5;
	
	public static final int fDelItemNotFound = 211;
	
	public static final int fDel           = 3;

	
	/**
	 * Wrapping text as CDATA_OPEN + text + CDATA_CLOSE, for example "<![CDATA[a<b]]>", stops an
	 * XML parser from reading the text as markup.
	 */
	protected static final String CDATA_CLOSE = "]]>";
	protected static final String CDATA_OPEN  = "<![CDATA[";


	/**
	 * Standard XML entity references for <, ", & and '.
	 */
	protected static final String HTML_LT   = "&lt;";
	protected static final String HTML_QUOT = "&quot;";
	protected static final String HTML_AMP  = "&amp;";
	protected static final String HTML_APOS = "&apos;";

	protected static final String EMPTYSTR = "";
	protected static final String UTF8     = "UTF-8";

	// ---------------------------------------------------------------------------------------------
	protected static final String TAG_OPEN_SLASH             = "</";
	/**
	 * Closes an empty element, for example "<Tag" + "/>\n" gives "<Tag/>\n".
	 * TAG_NOSLASH_CLOSE_AND_NEWLINE ends a start tag instead.
	 */
	protected static final String TAG_CLOSE_AND_NEWLINE      = "/>\n";
	protected static final String TAG_NOSLASH_CLOSE_AND_NEWLINE = ">\n";

	protected static final String TAG_OPEN= "<";
	protected static final String TAG_CLOSE= ">";

	// ---------------------------------------------------------------------------------------------
	// login
	protected static final String SYNCML_OSP = "syncml.osp";

	// ---------------------------------------------------------------------------------------------
	// Sync HDR
	protected static final String XML_NS_1_0 = " xmlns='SYNCML:SYNCML1.0'";
	/**
	 * Each namespace attribute starts with a space so it can be appended right after an element
	 * name, for example "<SyncML" + XML_NS_1_2 + ">".
	 */
	protected static final String XML_NS_1_1 = " xmlns='SYNCML:SYNCML1.1'";
	protected static final String XML_NS_1_2 = " xmlns='SYNCML:SYNCML1.2'";

	protected static final String XML_NS_DEVINF = " xmlns='syncml:devinf'";
	protected static final String XML_NS_METAINF= " xmlns='syncml:metinf'";

	
	protected static final String CODE_1_0 = "1.0";
	protected static final String CODE_1_1 = "1.1";
	protected static final String CODE_1_2 = "1.2";

	/**
	 * Gives "SyncML/1.0", "SyncML/1.1" and "SyncML/1.2".
	 */
	protected static final String CODE_PROTOCOL_VERSION_1_0 = "SyncML/" + CODE_1_0;
	protected static final String CODE_PROTOCOL_VERSION_1_1 = "SyncML/" + CODE_1_1;
	protected static final String CODE_PROTOCOL_VERSION_1_2 = "SyncML/" + CODE_1_2;

	/**
	 * Status codes are kept as strings so they can be compared with parsed XML text, or written
	 * into it, without conversion.
	 */
	protected static final String CODE200 = "200";
	protected static final String CODE201 = "201";
	protected static final String CODE212 = "212";
	protected static final String CODE213 = "213";
	protected static final String CODE500_MAP = "500";
	protected static final String CODE501_    = "501";
	protected static final String CODE510_    = "510";
	protected static final String CODE511_    = "511";
	protected static final String CODE508_RESTORE = "508";
	// Authentication failed
	protected static final String CODE401_AUTH_FAILED  = "401";
	// Must be paid, no credit
	protected static final String CODE402_NO_CREDIT    = "402";
	// Account blocked
	protected static final String CODE403_BLOCKED      = "403";
	// Sync already running
	protected static final String CODE409_SYNC_ALREADY_RUNNING = "409";
	protected static final String CODE420_NO_SPACE     = "420";
	// Wrong SyncML version
	protected static final String CODE513_WRONG_SYNCML_VERSION = "513";


	/**
	 * Element names for the message header and the Alert command.
	 */
	protected static final String CODESYNCHDR = "SyncHdr";
	protected static final String CODEALERT   = "Alert";

}
