/*
 * Plain data holder for a calendar account's ID, names and write permission.
 */
package com.welrotec.pcb.democenter.datatypes;

public class CalendarAccount {

    public String id;
    public String displayName;
    public String accountName;
    public boolean isWriteable;
}
