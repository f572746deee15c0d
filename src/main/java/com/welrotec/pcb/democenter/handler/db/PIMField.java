/*
 * Holds one typed contact value with an optional label and an integer key parsed from a key
 * string; key stays -1 when no key string is given or parsing finds no number.
 */
package com.welrotec.pcb.democenter.handler.db;

public class PIMField {
	public int type;
	public String value;
	public String label;
	public int key;
	
	public PIMField(int type, String value, String key, String label){
		this.key = -1;
		this.type = type;
		this.value = value;
		if (key!=null)
			this.key = getKey(key);
		if (label!=null)
			this.label = label;
	}
	
	public PIMField(int type, String value){
		this(type, value, null, null);
	}

	public PIMField(int type, String value, String key){
		this(type, value, key, null);
	}
	
	/**
	 * Parses the text after the first "X-O3SIS-" marker, so "X-O3SIS-12" gives 12, while no marker
	 * or non-numeric text gives -1.
	 */
	private int getKey(String key) {
		int retval = -1;
		if (key!=null){
			int pos = key.indexOf("X-O3SIS-");
			if (pos!=-1){
				try{
					retval = Integer.parseInt(key.substring(pos+8,key.length()));
				}catch(Exception e){}
			}
		}
		return retval;
	}
}
