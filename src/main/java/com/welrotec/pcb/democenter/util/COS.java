/*
 * Constants for a sync type key and its four values: contacts, calendar, images and videos.
 */
package com.welrotec.pcb.democenter.util;

public interface COS
{
	// sync types
	public static final String COS_SYNC_TYPE = "COSSyncType";
	
	// sync types values
	public static final String COS_CONTACTS 	= "COSContacts";
	public static final String COS_CALENDAR 	= "COSCalendar";
	public static final String COS_IMAGES 	    = "COSImages";
	public static final String COS_VIDEOS 	    = "COSVideos";
}
