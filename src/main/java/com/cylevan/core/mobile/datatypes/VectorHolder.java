package com.cylevan.core.mobile.datatypes;

import java.util.Vector;

/**
 * 
 * Holder for wrapping a Vector object, which can be used if Vector serves as value transport over interfaces.  
 * 
 *
 */
public class VectorHolder {

	/**
	 * Constructor.<br>
	 */
	public VectorHolder() {
	}
	/**
	 * The wrapped Vector object.<br>
	 */
	public Vector value = null;
}
