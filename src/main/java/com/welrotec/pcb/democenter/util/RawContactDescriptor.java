/*
 * Immutable pair of a contact id and its account type, both held as strings.
 */
package com.welrotec.pcb.democenter.util;

public class RawContactDescriptor {
	public final String contactId;
	public final String accountType;

	public RawContactDescriptor(String contactId, String accountType) {
		this.contactId = contactId;
		this.accountType = accountType;
	}
}
