/*
 * Holds session cookies in one lazily created shared instance: authentication adds each Set-Cookie
 * value, request builders join them into one Cookie header, and authentication and logout clear
 * them.
 */
package com.welrotec.cnslibrary.authenticate;

import com.welrotec.cnslibrary.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the session cookies shared by the endpoints.
 */
public final class SessionManager {
    
    private static SessionManager mInstance;
    private static final String COOKIE_SEPARATOR =", "; 
    private List<String> sessionHeader = new ArrayList<String>();
    
    /**
     * Constructor for SessionManager.
     * Can be accessed from the getInstance method of sessionManager
     */
    private SessionManager() {
	
    }
    
    public static SessionManager getInstance() {
	if(mInstance == null) {
	    mInstance = new SessionManager();
	    Log.debug("SessionManager class initiated.");
	}
	return mInstance;
    }
    
    public void addCookie(String cookie) {
	if(sessionHeader == null) {
	    sessionHeader = new ArrayList<String>();
	}
	sessionHeader.add(cookie);
    }
    
    public List<String> getCookies() {
	return sessionHeader;
    }
    
    /**
     * Joins the cookies with ", ", so [a=1, b=2] gives "a=1, b=2"; returns an empty string when
     * there are none.
     */
    public String getCookieHeader() {
	StringBuffer cookieHeader = new StringBuffer();
	if (sessionHeader != null) {
	    for (int i=0; i< sessionHeader.size(); i++) {
		if (i!=0) {
		    cookieHeader.append(COOKIE_SEPARATOR);
		}
		cookieHeader.append(sessionHeader.get(i));
	    }
	}
	return cookieHeader.toString();
    }
	
    public void clearCookie() {
	if(sessionHeader != null) {
	    sessionHeader.clear();
	}
	// After this, getCookies returns null until addCookie creates a new list.
	sessionHeader = null;
	}    

    
}
