package com.welrotec.cnslibrary.request;

/**
 * A new Request has a null type, not NONE, until setRequestType is called. A switch on the type
 * must handle null.
 */
public enum RequestType {

	NONE,
	/** Authenticate with CNS/SSO server to get JSESSIONID*/
	AUTHENTICATE_WITH_CNS,
	
	/** Initiate new File Upload session with the  Server*/
	INITIATE_FILE_UPLOAD_SESSION,
	
	/** Upload file content*/
	UPLOAD_FILE_CONTENT,
	
	/** Request Status of the File Upload*/
	REQUEST_UPLOAD_STATUS,
	
	/** Cancel the File Upload*/
	CANCEL_FILE_UPLOAD,
	
	/** Start to download a file*/
	START_FILE_DOWNLOAD,
	
	/** Resume existing file download request*/
	RESUME_FILE_DOWNLOAD,

	/** Initiate RollBack file request*/
	INITIATE_RESTORE,
	
	/** Request User's Quota*/
	REQUEST_QUOTA,
	
	/** Request Thumbnail Image for a file*/
	FETCH_THUMBNAIL_IMAGE,
	
	/** Logout from CNS*/
	LOGOUT_WITH_CNS;
	
	
}
