/*
 * Holds one contact group row for the group selection screen and acts as that row's checkbox
 * listener. Toggling the box stores the new state in checked and marks the owning
 * ScreenContactGroupSelection as changed.
 */
package com.welrotec.pcb.democenter.datatypes;

import android.widget.CompoundButton;

import com.welrotec.pcb.democenter.ScreenContactGroupSelection;

public class Group implements CompoundButton.OnCheckedChangeListener {
    public long id;
    public String systemID;
    public String title;
    public ScreenContactGroupSelection listener;
    public boolean checked = false;
    public String accountType;
    public String accountName;
    public int count;
    public int visible;

    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
	checked = flag;
	// listener must be set before the checkbox fires; otherwise this line throws
	// NullPointerException.
	listener.changed = true;
    }

}
