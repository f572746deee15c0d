/*
 * Defines the contact property names used for contact data, written in vCard style as a property
 * name optionally followed by semicolon-separated type parameters, for example TEL;CELL;WORK for a
 * work mobile number. Each constant is a complete string, so the parameters and their order are
 * part of the value.
 */
package com.welrotec.pcb.democenter.handler.db;

public class ContactFields {
	
	public static final String NAME = "N";
	public static final String ORGANISATION = "ORG";
	public static final String NOTE = "NOTE";
	public static final String X_O3SIS_CATEGORIES = "X-O3SIS-CLIENTACCOUNT";
	
	public static final String TEL_WORK = "TEL;WORK";
	public static final String TEL_HOME = "TEL;HOME";
	public static final String TEL_FAX_HOME = "TEL;FAX;HOME";
	public static final String TEL_CAR = "TEL;CAR";
	
	public static final String TEL_WORK_PAGER = "TEL;PAGER;WORK";
	public static final String TEL_TTY_TDD = "TEL;TTY";
	public static final String TEL_WORK_MOBILE = "TEL;CELL;WORK";
	public static final String TEL_MMS = "TEL;MMS";
	
	public static final String TEL_ISDN = "TEL;ISDN";
	public static final String TEL_MAIN = "TEL;MAIN";
	
	/**
	 * OTHER comes last here, matching the order of the HOME and WORK fax forms.
	 */
	public static final String TEL_OTHER_FAX = "TEL;FAX;OTHER";
	public static final String TEL_RADIO = "TEL;RADIO";
	public static final String TEL_TELEX = "TEL;TELEX";
	
	public static final String TEL_FAX_WORK = "TEL;FAX;WORK";
	
	public static final String TEL_CALLBACK = "TEL;CALLBACK";
	public static final String TEL_COMPANY_MAIN = "TEL;COMPANYMAIN";
	public static final String TEL_ASSISTANT = "TEL;ASSISTANT";
	
	
	/**
	 * The kind parameter comes first and HOME or WORK last, pairing with TEL_WORK_PAGER and
	 * TEL_WORK_MOBILE above.
	 */
	public static final String TEL_PAGER = "TEL;PAGER;HOME";
	
	public static final String TEL_MOBILE = "TEL;CELL;HOME";
	
	public static final String TEL_OTHER = "TEL;OTHER";
	
	/**
	 * Each value group (TEL, EMAIL, ADR, IM) has its own CUSTOM variant alongside its typed forms.
	 */
	public static final String TEL_CUSTOM = "TEL;CUSTOM";
	
	public static final String EMAIL_WORK = "EMAIL;WORK";
	public static final String EMAIL_HOME = "EMAIL;HOME";
	public static final String EMAIL_OTHER = "EMAIL;OTHER";
	public static final String EMAIL_MOBILE = "EMAIL;MOBILE";
	
	public static final String EMAIL_CUSTOM = "EMAIL;CUSTOM";
	
	public static final String ADRESS_WORK = "ADR;WORK";
	public static final String ADRESS_HOME = "ADR;HOME";
	public static final String ADRESS_OTHER = "ADR;OTHER";

	public static final String ADRESS_CUSTOM = "ADR;CUSTOM";
	
	public static final String URL = "URL";
	public static final String URL_HOME = "URL;HOME";
	public static final String URL_WORK = "URL;WORK";
	
	public static final String NICKNAME = "NICKNAME";
	public static final String TITLE = "TITLE";
	public static final String BIRTHDAY = "BDAY";
	/**
	 * In vCard an X- prefix marks a non-standard extension property, unlike BDAY just above.
	 */
	public static final String ANNIVERSARY = "X-ANNIVERSARY";
	public static final String PHOTO = "PHOTO";
	
	/**
	 * These IM entries name a messaging service after IM;, while IM_WORK, IM_HOME and IM_OTHER
	 * below name a location instead.
	 */
	public static final String IM_AIM = "IM;AIM";
	public static final String IM_MSN = "IM;MSN";
	public static final String IM_YAHOO = "IM;YAHOO";
	public static final String IM_SKYPE = "IM;SKYPE";
	public static final String IM_QQ = "IM;QQ";
	public static final String IM_TALK = "IM;TALK";
	public static final String IM_ICQ = "IM;ICQ";
	public static final String IM_JABBER = "IM;JABBER";
	public static final String IM_NETMEETING = "IM;NETMEETING";

	public static final String IM_WORK = "IM;WORK";
	public static final String IM_HOME = "IM;HOME";
	public static final String IM_OTHER = "IM;OTHER";
	
	public static final String IM_CUSTOM = "IM;CUSTOM";
}
