package com.cylevan.core.mobile.datatypes;

/**
 * 
 * This class serves as holder for a char array (using as an out parameter).
 * 
 *
 */
public class CharArrayHolder {
	
	/**
	 * Constructor.<br>
	 */
	public CharArrayHolder() {
	}
	/**
	 * The char array.<br>
	 */
	public char[] value = null;
}
