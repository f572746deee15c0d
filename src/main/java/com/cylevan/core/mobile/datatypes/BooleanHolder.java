package com.cylevan.core.mobile.datatypes;

/**
 * 
 * This class serves as holder for a boolean value (using as an out parameter).
 * 
 *
 */
public class BooleanHolder {

	/**
	 * Constructor.<br>
	 */
	public BooleanHolder() {
	}
	/**
	 * The value.<br> 
	 */
	public boolean value = false;
}
