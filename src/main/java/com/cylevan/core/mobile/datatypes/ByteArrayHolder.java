package com.cylevan.core.mobile.datatypes;

/**
 * 
 * Holder for a byte array (using as an out parameter).
 * 
 *
 */
public class ByteArrayHolder {

	/**
	 * Constructor.<br>
	 */
	public ByteArrayHolder() {
	}
	/**
	 * The value.<br> 
	 */
	public byte[] value = null;
}
