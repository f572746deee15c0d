/*
 * Lets the user choose which device calendars are selected, showing them in an expandable list
 * grouped by account name with one checkbox per calendar. onCreate loads every available calendar
 * and buckets them by account in a Hashtable. It then copies the keys and buckets into the
 * parallel arrays groupNames and children, which the inner adapter reads by position. Each
 * checkbox carries its calendar id as its tag, so a toggle updates calendarStates and marks the
 * screen as changed. Pressing back saves the states and returns RESULT_OK only when something
 * changed; otherwise the RESULT_CANCELED set in onCreate stands.
 */
package com.welrotec.pcb.democenter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.CalendarAccount;
import com.welrotec.pcb.democenter.handler.db.AndroidAppointmentDB;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScreenCalendarSelector extends PCBBaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Groups
     */
    private List<CalendarAccount> groupList;
    /**
     * Maps an account name to the calendars of that account, in the order the database query
     * returned them.
     */
    private Hashtable<String, List<CalendarAccount>> groupedCalendar;
    /**
     * groupNames[i] and children[i] describe the same group; their order follows Hashtable key
     * enumeration, which is unspecified, so groups are not sorted.
     */
    private String[] groupNames;

    private CalendarAccount[][] children;

    private ExpandableListView selectedCalendars;

    /**
     * Maps a calendar id to its selected flag; loaded in onCreate, changed by onCheckedChanged and
     * written back only in onBackPressed.
     */
    private Map<String, Boolean> calendarStates;

    /**
     * Set by any checkbox change callback, not only by those that alter a stored state.
     */
    private boolean changed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so any use of the flag during the base class's creation
        // already sees false.
        isSlideMenuSupported = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_calendar_selector);
        setTitle(RConf.getStr(R.string.btn_select_calendars));

        selectedCalendars = (ExpandableListView) findViewById(android.R.id.list);

        changed = false;

        TextView txtNoGroups = (TextView) findViewById(R.id.txtNoGroups);

        groupList = AndroidAppointmentDB.Util.getAllAvailableCalendars(getContentResolver());
        // On a null or empty list only the "no groups" text is shown; groupNames, children and
        // calendarStates stay null and no adapter is attached.
        if (groupList != null && groupList.size() > 0) {
            txtNoGroups.setVisibility(View.GONE);

            groupedCalendar = new Hashtable<String, List<CalendarAccount>>();

            Iterator<CalendarAccount> iterator = groupList.iterator();
            while (iterator.hasNext()) {
                CalendarAccount calendar = iterator.next();
                String accountName = calendar.accountName;

                // Example: calendars A and C on account "x" and B on "y" give x→[A, C] and y→[B].
                List<CalendarAccount> groupMembers = groupedCalendar.get(accountName);
                if (groupMembers == null) {
                    groupMembers = new ArrayList<CalendarAccount>();
                    groupedCalendar.put(accountName, groupMembers);
                }

                groupMembers.add(calendar);
            }

            // Initialize calendar states
            calendarStates = AndroidAppointmentDB.Util.loadCalendarStates(this);

            // Convert the grouped lists to arrays per account
            children = new CalendarAccount[groupedCalendar.size()][];

            int i = 0;
            int j;
            Enumeration<String> groupKeys = groupedCalendar.keys();
            groupNames = new String[groupedCalendar.size()];

            while (groupKeys.hasMoreElements()) {
                groupNames[i] = groupKeys.nextElement();

                // The array is sized from the bucket so that the copy loop below fills it exactly.
                CalendarAccount[] membersString = new CalendarAccount[groupedCalendar.get(groupNames[i]).size()];
                j = 0;
                iterator = groupedCalendar.get(groupNames[i]).iterator();

                while (iterator.hasNext()) {
                    CalendarAccount account = iterator.next();
                    membersString[j++] = account;
                }

                children[i++] = membersString;
            }

            selectedCalendars.setAdapter(new MyExpandableListAdapter());

            selectedCalendars.setDivider(getResources().getDrawable(R.drawable.divider_grey_white));
            // A height of 0 keeps the divider drawable from adding visible spacing between rows.
            selectedCalendars.setDividerHeight(0);
            selectedCalendars.setSelector(R.drawable.spacer);
        }
        else {
            txtNoGroups.setVisibility(View.VISIBLE);
        }

        // Only onBackPressed with changes replaces this result with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
        // children[i] contains the calendars for groupNames[i].

        public Object getChild(int groupPosition, int childPosition) {
            return children[groupPosition][childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are positions within a group, so they repeat across groups.
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return children[groupPosition].length;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.view_simple_checked_list, null);
            }

            CompoundButton checkBox = (CompoundButton) v.findViewById(R.id.checkbox);
            CalendarAccount account = (CalendarAccount) getChild(groupPosition, childPosition);

            String displayName = account.displayName;
            checkBox.setText(displayName);
            // The tag is assigned before setChecked, so that on a recycled row whose listener is
            // still attached, any callback reads this calendar's id rather than the previous
            // one's.
            checkBox.setTag(account.id);
            // The initial check state comes from calendarStates via
            // AndroidAppointmentDB.Util.isSelected, not from the view.
            checkBox.setChecked(AndroidAppointmentDB.Util.isSelected(calendarStates, account.id));
            checkBox.setOnCheckedChangeListener(ScreenCalendarSelector.this);

            return v;
        }

        public Object getGroup(int groupPosition) {
            return groupNames[groupPosition];
        }

        public int getGroupCount() {
            return groupNames.length;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.view_simple_group_header, null);
            }

            TextView txtView = (TextView) v.findViewById(R.id.textView);

            String groupName = groupNames[groupPosition];

            txtView.setText(groupName);
            return v;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public boolean hasStableIds() {
            return true;
        }

    }

    @Override
    public void onBackPressed() {
        // With changes, the states are persisted and the activity finishes itself; otherwise
        // default back handling finishes it with the RESULT_CANCELED set in onCreate.
        if (changed) {
            // Save the calendar states
            AndroidAppointmentDB.Util.saveCalendarStates(this, calendarStates);

            setResult(RESULT_OK);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        changed = true;

        // The tag is the calendar id set in getChildView; the state is stored only for CheckBox
        // instances, although changed is set for any button.
        String id = (String) buttonView.getTag();
        if (buttonView instanceof CheckBox) {
            calendarStates.put(id, isChecked);
        }
    }
}
