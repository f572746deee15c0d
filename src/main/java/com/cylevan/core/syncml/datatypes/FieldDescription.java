/*
 * Describes one field through public values: name, numeric id, data type, supported attributes and
 * array fields, and a skip flag.
 */
package com.cylevan.core.syncml.datatypes;

public class FieldDescription {
	
	public int[] supportedArrayFields = null;
	public int supportedArrayLength;
	public String fieldName;
	public int field;
	public int[] supportedAttributs;
	public int dataType;
	public boolean skipField = false;
	
	public int[] getSupportedAttributes() {
		// Returns a copy, so callers cannot change the stored array; throws NullPointerException
		// if supportedAttributs was never set.
		int[] retval = new int[supportedAttributs.length];
		System.arraycopy(supportedAttributs, 0, retval, 0, supportedAttributs.length);
		return retval;
	}

}
