package com.cylevan.core.mobile.datatypes;

/**
 * 
 * This class serves as holder for an integer value (using as an out parameter).
 * 
 *
 */
public class IntHolder {
	/**
	 * Constructor.<br>
	 */
	public IntHolder() {
	}
	/**
	 * The wrapped integer value.<br>
	 */
	public int value = 0;
}
