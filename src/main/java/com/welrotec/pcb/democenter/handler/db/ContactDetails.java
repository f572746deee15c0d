/*
 * Holds one contact as plain public fields: single-valued strings, a separate list of PIMField
 * entries for each kind of value, a photo byte array and a deleted flag. Every list starts null
 * rather than empty.
 */
package com.welrotec.pcb.democenter.handler.db;

import java.util.Vector;

public class ContactDetails {
	public String rawId;
	public String name;
	public String organisation;
	public String note;
	public String title;
	
	public Vector<PIMField> numbers = null;
	public Vector<PIMField> emails = null;
	public Vector<PIMField> adresses = null;
	public Vector<PIMField>urls = null;
	public Vector<PIMField>nicks = null;
	public Vector<PIMField>notes = null;
	public Vector<PIMField>titles = null;
	public Vector<PIMField>dates = null;
	public Vector<PIMField>organizations = null;
	public Vector<PIMField>instantMessaging = null;

	public byte[] photo;
	public boolean deleted;
}
