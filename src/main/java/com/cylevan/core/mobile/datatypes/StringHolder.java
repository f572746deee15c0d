package com.cylevan.core.mobile.datatypes;

/**
 * Holder for wrapping a String object, which can be used if String serves as value transport over interfaces.  
 */
public class StringHolder {

	/**
	 * The wrapped String object.<br>
	 */
	public String value;

    /**
     * Initializes a new StringHolder.<br> 
     */
    public StringHolder() {
    }
}
