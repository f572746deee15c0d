package com.welrotec.pcb.democenter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.Group;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.MessageHandler;
import com.cylevan.core.mobile.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScreenContactGroupSelection extends PCBBaseActivity {
	private MyExpandableListAdapter mAdapter;
	private ExpandableListView listView;
	private LinearLayout layout;
	private String groupNames[];
	private Group children[][];
	private Hashtable<String, Vector<Group>> groupList;
	private String[] savedData;
	private static final String SELECTED_GROUPS_ = "selectedGroups";
	public static final String GROUP_SELECTION_STORAGE = "selectedGroupsStorage";
	private static final String GOOGLE_ALREADY_INCLUDED = "googleIncludedAtFirstCheck";
	private static final String MOTOBLUR_ACCOUNT_TYPE = "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE";
	public boolean changed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		isSlideMenuSupported = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_group_selector);

		layout = (LinearLayout) findViewById(R.id.layoutGroups);

		changed = false;
		TextView windowTitle = (TextView) findViewById(R.id.txtSettingsTitle);
		windowTitle.setText(RConf.getStr(R.string.group_title));

		TextView txtNoGroups = (TextView) findViewById(R.id.txtNoGroups);
		txtNoGroups.setVisibility(View.GONE);

		groupList = new Hashtable<String, Vector<Group>>();

		loadContactGroups();// from contact provider

		// An account whose groups all lack titles still gets a map entry. That counts here and
		// shows as an empty header.
		if (groupList != null && groupList.size() > 0) {
			txtNoGroups.setVisibility(View.GONE);
		} else {
			txtNoGroups.setText(RConf.getStr(R.string.group_no_groups_avail));
			txtNoGroups.setVisibility(View.VISIBLE);
		}
		// May write preferences itself: first-run defaults, or the newly found google group.
		savedData = load(this);//from saved prefs
		// Needs both groupList and savedData, so it has to follow the two loads above.
		convertToArrays();
		listView = (ExpandableListView) findViewById(R.id.expandableView);
		listView.setDivider(getResources().getDrawable(R.drawable.divider_grey_white));
		listView.setDividerHeight(0);
		listView.setSelector(R.drawable.spacer);
		mAdapter = new MyExpandableListAdapter();
		listView.setAdapter(mAdapter);

	}

	/**
	 * Hashtable key order is unspecified, so the header order can vary. groupNames[i] and
	 * children[i] always share the index i, and the adapter relies on that pairing.
	 */
	private void convertToArrays() {
		groupNames = new String[groupList.size()];
		Enumeration<String> list = groupList.keys();
		children = new Group[groupList.size()][];
		int i = 0;
		while (list.hasMoreElements()) {
			groupNames[i] = list.nextElement();
			Group tmp[] = new Group[groupList.get(groupNames[i]).size()];
			Enumeration<Group> e = groupList.get(groupNames[i]).elements();
			int j = 0;
			while (e.hasMoreElements()) {
				tmp[j] = e.nextElement();
				// Must run after savedData is loaded. Ids are compared as decimal strings against
				// the saved tokens.
				tmp[j].checked = checkIfSaved(tmp[j].id);
				j++;
			}
			children[i] = tmp;
			i++;
		}
	}

	/**
	 * Returns false when there is no saved selection or the id is not among the tokens.
	 */
	private boolean checkIfSaved(long id) {
		boolean found = false;
		if (savedData != null){
			for (int i = 0; i < savedData.length; i++) {
				if (savedData[i].equals(String.valueOf(id))){
					return true;
				}
			}
			return found;
		}
		else{
			return found;
		}
	}
	
	private void loadContactGroups(){
		String[] projection = new String[] { Groups._ID, Groups.GROUP_VISIBLE, Groups.TITLE, Groups.SUMMARY_COUNT,
			Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SYSTEM_ID };
        // Unlike the default and google lookups, rows flagged deleted are excluded here.
        Cursor cursor = getContentResolver().query(Groups.CONTENT_SUMMARY_URI, projection, Groups.DELETED + "=0",
        		null, null);
        if (cursor.getCount() == 0){
        	cursor.close();
        }else{
			while (cursor.moveToNext()) {
				Group group = new Group();
				int idIdx = cursor.getColumnIndex(Groups._ID);
				// A row is used only when all seven projected columns resolve; otherwise it is
				// skipped.
				if (idIdx >= 0) {
					group.id = cursor.getLong(idIdx);

					idIdx = cursor.getColumnIndex(Groups.TITLE);
					if (idIdx >= 0) {
						group.title = cursor.getString(idIdx);

						idIdx = cursor.getColumnIndex(Groups.GROUP_VISIBLE);
						if (idIdx >= 0) {
							group.visible = cursor.getInt(idIdx);

							idIdx = cursor.getColumnIndex(Groups.ACCOUNT_NAME);
							if (idIdx >= 0) {
								group.accountName = cursor.getString(idIdx);

								idIdx = cursor.getColumnIndex(Groups.ACCOUNT_TYPE);
								if (idIdx >= 0) {
									group.accountType = cursor.getString(idIdx);

									idIdx = cursor.getColumnIndex(Groups.SYSTEM_ID);
									if (idIdx >= 0) {
										group.systemID = cursor.getString(idIdx);

										idIdx = cursor.getColumnIndex(Groups.SUMMARY_COUNT);
										if (idIdx >= 0) {
											group.count = cursor.getInt(idIdx);
											//acceptable account, adding to maps
											if (group.accountName != null){
												if (group.accountName.equalsIgnoreCase("vnd.sec.contact.phone") ||
													group.accountName.equalsIgnoreCase("pcsc")){											
													//adding to list of phone contacts
													group.accountName = RConf.getStr(R.string.group_phone_contacts);
												}
												if (group.accountType.equalsIgnoreCase("com.google")){
													// The prefix keeps a google account apart from
													// another account of the same name.
													group.accountName = "Google - " + group.accountName;
												}

												Vector<Group> groups = groupList.get(group.accountName);
												if (groups == null) {
													groups = new Vector<Group>();
													groupList.put(group.accountName, groups);
												}
												//groups without a title are not listed
												if (group.title != null && group.title.length() >0){
													groups.add(group);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			cursor.close();
        }
		
		
	}
	@Override
	public void finish() {
		// Both dialog buttons call super.finish directly; calling finish() would run this check
		// and show the prompt again.
		if (changed) {
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(RConf.getStr(R.string.alert_question_save))
				.setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						save();
						ScreenContactGroupSelection.super.finish();
					}
				})
				.setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						ScreenContactGroupSelection.super.finish();
					}
				})
				.create();
			// Only outside touches are blocked here; the buttons are the intended way out.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			super.finish();
		}
	}

	public class MyExpandableListAdapter extends BaseExpandableListAdapter implements CompoundButton.OnCheckedChangeListener {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];

		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// number of children in each group
		@Override
		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		public TextView getGenericView() {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 64);
			TextView textView = new TextView(ScreenContactGroupSelection.this);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(55, 0, 0, 0);
			return textView;
		}
		public CheckBox getGenericCheckBox() {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 64);
			CheckBox textView = new CheckBox(ScreenContactGroupSelection.this);
			textView.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox));
			textView.setLayoutParams(lp);
			textView.setTextSize(13);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(50, 0, 0, 0);
			return textView;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			LinearLayout boxLayout = new LinearLayout(ScreenContactGroupSelection.this);
			boxLayout.setPadding(54, 0, 0, 0);
			CheckBox checkBox = getGenericCheckBox();
			boxLayout.addView(checkBox);
			String txt = ((Group) getChild(groupPosition, childPosition)).title;
			// Exact, case-sensitive title match. That group is shown but cannot be toggled.
			if (txt.equals("Sync Client")){
				checkBox.setEnabled(false);
			}
			// Example: title "Friends" with 12 members shows "Friends (12)".
			txt = txt + " ("+((Group) getChild(groupPosition, childPosition)).count +")";
			checkBox.setText(txt);
			Group grp = ((Group) getChild(groupPosition, childPosition));
			// Only when no selection was ever loaded does the provider's visibility decide the
			// initial state.
			if (savedData == null && grp.visible == 1){
				checkBox.setChecked(true);
				grp.checked = true;
			}else if (savedData == null && grp.visible == 0){
				checkBox.setChecked(false);
				grp.checked = false;
			}else{
				checkBox.setChecked(grp.checked);
			}
			// The Group is attached only after setChecked, so setting the initial state does not
			// report a change to it.
			checkBox.setOnCheckedChangeListener(grp);
			grp.listener = ScreenContactGroupSelection.this;
			return boxLayout;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupNames[groupPosition];
		}

		@Override
		public int getGroupCount() {
			// Equals groupNames.length, since both come from the same map in convertToArrays.
			return groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			String name = getGroupName(groupPosition); // retrieves name
			textView.setText(name);
			return textView;
		}

		private String getGroupName(int groupPosition) {
			return groupNames[groupPosition];
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions. That holds because the arrays are fixed once onCreate has built
			// them.
			return true;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			changed = true;
		}

	}// end of MyExpandableListAdapter

	/**
	 * Writes the checked ids joined by ";", for example 3, 8 and 15 give "3;8;15". With nothing
	 * checked it stores "", which load keeps instead of recomputing defaults.
	 */
	private void save() {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i< children.length;i++){
			for (int j = 0; j< children[i].length;j++){
				if (children[i][j].checked){
					buf.append(children[i][j].id);
					buf.append(";");
				}
			}
		}
		if (buf.length()>0){
			// Drops the trailing separator left by the loop.
			buf.deleteCharAt(buf.length()-1);
		}
		String str = buf.toString();
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences(GROUP_SELECTION_STORAGE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SELECTED_GROUPS_, str);
		// Commit the edits!
		editor.commit();
		MessageHandler.showToast(getApplicationContext(), RConf.getStr(R.string.alert_settings_saved), Toast.LENGTH_SHORT);
	}

	/**
	 * Returns the selected group ids as split tokens. On the first call it builds and stores
	 * defaults, and it may also store the updated list when a google account is newly found.
	 */
	public static String[] load(Context context) {
		SharedPreferences settings = context.getSharedPreferences(GROUP_SELECTION_STORAGE, 0);
		String groups = settings.getString(SELECTED_GROUPS_, null);
		// Only a missing key counts as a first run. An empty string saved with nothing checked is
		// kept as "no groups selected".
		if (groups == null){
			//first run of app
			groups = getDefaultGroups(context);
		} 
		
		//check if google has been included in the list of groups
		boolean googleIncluded = settings.getBoolean(GOOGLE_ALREADY_INCLUDED, false);
		// On a first run getDefaultGroups has just stored this flag. If google was already
		// present, its visible groups are already in the defaults and My Contacts is not appended
		// again.
		Log.debug("googleIncluded=" + googleIncluded);
		
		Log.debug( "user has selected the following groups:"+groups);
	
		// Read the flag before this call, because the call overwrites it with whether any google
		// group exists now. That makes the append below happen once, on the first load after a
		// google account appears.
		long googleGroupID = checkIfGoogleExistsNow(context);
		
		//check if google exists. 
		if (googleGroupID != -1){
			//removing motoblur group
			long motoblurId = getMotoblurGroupId(context);
			// The motoblur id is removed only while some "My Contacts" group exists. The removal
			// changes the returned list only; preferences are written back only when google is
			// newly added below.
			if (motoblurId != -1 && groups.indexOf(String.valueOf(motoblurId)) != -1){
				groups = groups.replace(String.valueOf(motoblurId), "");
			}
		}
		//check if google was added after the sync client was installed
		if (!googleIncluded && googleGroupID != -1 ){ //groups changed by adding google contacts
			//user added his first google account. 
			Log.debug("The user added his first google account. Adding MyContacts to synchronized groups list. group id: " + googleGroupID);
			// Example: stored "12;30" and My Contacts id 42 give "12;30;42". The result is written
			// back at once, so later loads see it as part of the user's selection.
			groups += ";"+googleGroupID;
			SharedPreferences.Editor editor = context.getSharedPreferences(GROUP_SELECTION_STORAGE, 0).edit();
			editor.putString(SELECTED_GROUPS_, groups);
			editor.commit();
		}
		String strs[] = StringUtil.split(groups, ";", 0);
		return strs;
	}
	
	/**
	 * Loads and analyzes the whole list of available groups and returns a string
	 * containing the IDs of the visible groups, which are selected by default.
	 * @param context
	 * @return ;-delimited string containing the IDs of groups to be used by default
	 */
	private static String getDefaultGroups(Context context) {
		Log.debug( "getDefaultGroups");
		String[] projection = new String[] { Groups._ID, Groups.GROUP_VISIBLE, Groups.TITLE, Groups.SUMMARY_COUNT,
				Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SYSTEM_ID }; 
        String where = null;

        Cursor cursor = context.getContentResolver().query(Groups.CONTENT_SUMMARY_URI, projection, where, null, null);
        
        boolean googleFound = false;
        Hashtable<String, Vector<Group>> groupList = new Hashtable<String, Vector<Group>>();

        // With no groups at all, "" is returned and nothing is stored. The next load therefore
        // computes the defaults again.
        if(cursor.getCount() == 0){
        	cursor.close();
        	return "";
        }
        else{
			while (cursor.moveToNext()) {
				Group group = new Group();
				int idIdx = cursor.getColumnIndex(Groups._ID);
				if (idIdx >= 0) {
					Log.debug( "GROUP_ID: "+cursor.getLong(idIdx));
					group.id = cursor.getLong(idIdx);

					idIdx = cursor.getColumnIndex(Groups.TITLE);
					if (idIdx >= 0) {
						Log.debug( "GROUP_TITLE: "+cursor.getString(idIdx));
						group.title = cursor.getString(idIdx);

						idIdx = cursor.getColumnIndex(Groups.GROUP_VISIBLE);
						if (idIdx >= 0) {
							Log.debug( "GROUP_VISIBLE: "+cursor.getString(idIdx));
							group.visible = cursor.getInt(idIdx);

							idIdx = cursor.getColumnIndex(Groups.ACCOUNT_NAME);
							if (idIdx >= 0) {
								Log.debug( "ACCOUNT_NAME: "+cursor.getString(idIdx));
								group.accountName = cursor.getString(idIdx);

								idIdx = cursor.getColumnIndex(Groups.ACCOUNT_TYPE);
								if (idIdx >= 0) {
									Log.debug( "ACCOUNT_TYPE: "+cursor.getString(idIdx));
									group.accountType = cursor.getString(idIdx);

									idIdx = cursor.getColumnIndex(Groups.SYSTEM_ID);
									if (idIdx >= 0) {
										Log.debug( "SYSTEM_ID: " +cursor.getString(idIdx));
										group.systemID = cursor.getString(idIdx);

										idIdx = cursor.getColumnIndex(Groups.SUMMARY_COUNT);
										if (idIdx >= 0) {
											Log.debug( "CONTACT_COUNT: "+cursor.getString(idIdx));
											group.count = cursor.getInt(idIdx);
											//acceptable account, adding to maps
											if (group.accountName != null){
												// The label only chooses the map bucket. The
												// grouping is discarded, and only the selected ids
												// end up in the returned string.
												if (group.accountName.equalsIgnoreCase("vnd.sec.contact.phone") ||
													group.accountName.equalsIgnoreCase("com.sonyericsson.localcontacts") ||
													group.accountName.equalsIgnoreCase("com.htc.android.pcsc") ||
													group.accountName.equalsIgnoreCase("DeviceOnly") ||
													group.accountName.equalsIgnoreCase("com.motorola.blur.contacts.UNCONNECTED_ACCOUNT") ||
													group.accountName.equalsIgnoreCase("com.mobileleader.sync")){											
													//adding to list of phone contacts
													group.accountName = "Phone Contacts";
												}
												if (group.accountType.equalsIgnoreCase("com.google")){
													googleFound = true;
													group.accountName = "Google - " + group.accountName;
												}

												Vector<Group> groups = groupList.get(group.accountName);
												if (groups == null) {
													groups = new Vector<Group>();
													groupList.put(group.accountName, groups);
												}
												//groups without a title are not listed
												if (group.title != null && group.title.length() >0){
													Log.debug( "Adding Group Name: " + group.title + " to list of " + group.accountName);
													groups.add(group);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
        }
        cursor.close();
        
        //remembering whether a google group existed at this first check
    	SharedPreferences settings = context.getSharedPreferences( GROUP_SELECTION_STORAGE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(GOOGLE_ALREADY_INCLUDED, googleFound);
		// Commit the edits!
		editor.commit();

		//Converting Group HashMap to usable arrays of groups
		String[] groupNames = new String[groupList.size()];
		Enumeration<String> list = groupList.keys();
		Group[][] children = new Group[groupList.size()][];
		int i = 0;
		while (list.hasMoreElements()) {
			groupNames[i] = list.nextElement();
			Group tmp[] = new Group[groupList.get(groupNames[i]).size()];
			Enumeration<Group> e = groupList.get(groupNames[i]).elements();
			int j = 0;
			while (e.hasMoreElements()) {
				tmp[j] = e.nextElement();
				// Defaults mirror the provider's own visibility: exactly the groups with
				// GROUP_VISIBLE == 1 start selected.
				if (tmp[j].visible == 1){
					tmp[j].checked = true;
				} else {
					tmp[j].checked = false;
				}
				j++;
			}
			children[i] = tmp;
			i++;
		}
		
		//Constructing string from Groups Array
		StringBuffer buf = new StringBuffer();
		for (int k=0; k< children.length;k++){
			for (int j = 0; j< children[k].length;j++){
				if (children[k][j].checked){
					buf.append(children[k][j].id);
					buf.append(";");
				}
			}
		}
		if (buf.length()>0){
			buf.deleteCharAt(buf.length()-1);
		}
		String str = buf.toString();
		// We need an Editor object to make preference changes.
		settings = context.getSharedPreferences(GROUP_SELECTION_STORAGE, 0);
		editor = settings.edit();
		editor.putString(SELECTED_GROUPS_, str);
		// Commit the edits!
		editor.commit();
        // Returns the string just stored, so the first-run value and later loads read the same
        // preference.
        return settings.getString(SELECTED_GROUPS_,"");
        
	}

	/**
	 * Looks for the google "My Contacts" group and stores whether any google group exists.
	 * @param context
	 * @return the ID of the "My Contacts" group, -1 if not found
	 */
	private static long checkIfGoogleExistsNow(Context context) {
		Log.debug( "checkIfGoogleExistsNow");
		String[] projection = new String[] { Groups._ID, Groups.GROUP_VISIBLE, Groups.TITLE, Groups.SUMMARY_COUNT,
				Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SYSTEM_ID };
        String where = null;
        long retval = -1;
        Cursor cursor = context.getContentResolver().query(Groups.CONTENT_SUMMARY_URI, projection, where, null, null);
        
        boolean googleFound = false;
        Hashtable<String, Vector<Group>> groupList = new Hashtable<String, Vector<Group>>();
        
        // An empty group table returns -1 without touching the stored google flag.
        if(cursor.getCount() == 0){
        	cursor.close();
        	return -1;
        }
        else{
			while (cursor.moveToNext()) {

				int idIdx = cursor.getColumnIndex(Groups.ACCOUNT_TYPE);
				if (idIdx >= 0) {
					if ("com.google".equals(cursor.getString(idIdx))){
						googleFound = true;
					}
					
					idIdx = cursor.getColumnIndex(Groups._ID);
					long id = cursor.getLong( idIdx);
					Log.debug( "GROUP_ID: " + id);
	
					idIdx = cursor.getColumnIndex(Groups.TITLE);
					if (idIdx >= 0) {
						Log.debug( "GROUP_TITLE: "+cursor.getString(idIdx));

						// Matched on title alone, case-insensitively, whatever the account type.
						// If several rows match, the last one wins.
						if (cursor.getString(idIdx)!= null && cursor.getString(idIdx).equalsIgnoreCase("System Group: My Contacts")){
							retval = id;
						}
					}
				}
			}
        }
        cursor.close();
        
        //remembering whether a google group exists now
    	SharedPreferences settings = context.getSharedPreferences( GROUP_SELECTION_STORAGE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(GOOGLE_ALREADY_INCLUDED, googleFound);
		// Commit the edits!
		editor.commit();
		return retval;
	}

	/***
	 * Returns the ID of the motoblur group.
	 * 
	 * @param context
	 * @return -1 if not found, ID if found
	 */
	private static long getMotoblurGroupId(Context context) {
		boolean found = false; 
		long id = -1;
		
		Log.debug( "Getting motoblur group id");
		String[] projection = new String[] { Groups._ID, Groups.GROUP_VISIBLE, Groups.TITLE, Groups.SUMMARY_COUNT,
				Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SYSTEM_ID }; 

        Cursor cursor = context.getContentResolver().query(Groups.CONTENT_SUMMARY_URI, projection, null, null, null);
        
        if(cursor.getCount() == 0){
        	//no group at all
        	Log.debug("No group found");
        	cursor.close();
        	return -1;
        }
        else{
			// moveToNext runs before the found test, so the loop leaves the cursor on the matching
			// row, and id keeps that row's value.
			while (cursor.moveToNext() && !found) {
				int idIdx = cursor.getColumnIndex(Groups._ID);
				id = cursor.getLong(idIdx);

				Log.debug( "Checking GROUP_ID: "+id);
				idIdx = cursor.getColumnIndex(Groups.ACCOUNT_TYPE);
				if (MOTOBLUR_ACCOUNT_TYPE.equals(cursor.getString(idIdx))){
					Log.debug("motoblur group found. Id = " + id);
					found = true;
				}
				
				idIdx = cursor.getColumnIndex(Groups.TITLE);
				Log.debug( "GROUP_TITLE: "+cursor.getString(idIdx));
				

			}
        }
        cursor.close();
        // When no row matched, id still holds the last row's id, so it is reset here.
        if (!found){
        	id = -1;
        }
		return id;
	}

	@Override
	protected void onStop() {
		// Leaving the screen by any route other than finish() closes it without the save prompt,
		// so unsaved changes are dropped.
		super.finish();
		super.onStop();
	}

	/**
	 * Returns code for SQL WHERE to fulfill the user's opt-in for group synchronization selection.
	 * Currently always empty.
	 * 
	 * @param column Identifies the name of the column from where this where clause will be used
	 * @return code for SQL query WHERE statement
	 */
	public static String getUnwantedGroupsWhereClause(String column){
	 // Always returns an empty clause, whatever the column.
	 StringBuffer qry = new StringBuffer();
	 return qry.toString();
	}

	/**
	 * Tells if a contact needs to be displayed on listview or be excluded from it. <br/>
	 * This method needs to be called once for every contact in the contacts list.<br/>
	 * <br/>
	 * Executes the following steps to come to a decision:<br/>
	 * - If contact belongs to at least one group the visibility of this group determines if the contact is visible or not<br/>
	 * - If contact does not belong to any group it is visible if ungrouped contacts are synchronized or visible for its account type<br/>   
	 * 
	 * @param id The raw contact id
	 * @param cr
	 * @param name the account name of the contact
	 * @param type the account type of the contact
	 * @param ungoupedContactsAreVisible if contact has no group, but is from an account visible as a whole, should be visible
	 * @return true if contact is visible, false if not
	 */
	public static boolean isVisible(int id, ContentResolver cr, String name, String type, boolean ungoupedContactsAreVisible) {
		if (Log.TRACE_FILE_LOG){
		}
		// Logging only. The flag is used again below when the contact has no membership rows.
		if (ungoupedContactsAreVisible == false){
			Log.debug( "Contact ID " + id + " => ungrouped contacts of account type " + type + " are NOT visible");
		}
		boolean visible = false;
		String[] projection = new String[] { GroupMembership.GROUP_ROW_ID, GroupMembership.RAW_CONTACT_ID,  Data.IN_VISIBLE_GROUP};
        Cursor cursor = cr.query(Data.CONTENT_URI, 
        			 projection, 
                     Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND "
                     + Data.RAW_CONTACT_ID + "=" + id, 
                     null, null);
        if(cursor.getCount() == 0){
        	//belongs to no group
        	cursor.close();
        	// The feature switch takes precedence over the caller's flag. When it is on, every
        	// ungrouped contact is visible.
        	if (RConf.isFeatureEnabled("SyncUngroupedInvisibleContacts", false)){
        		//INVISIBLE contacts must be synchronized
	        	Log.debug("Contact ID " + id + " has no group. SYNC_UNGROUPED_INVISIBLE_CONTACTS is set to true. Contact is VISIBLE!");
        		visible = true;
        	}else{
        		//ungrouped contacts must be synchronized
	    		if (ungoupedContactsAreVisible == true){
		        	Log.debug("Contact ID " + id + " has no group and ungrouped contacts for this account type are visible. Contact is VISIBLE!");
		    		visible = true;
		    	}else{
		        	Log.debug("Contact ID " + id + " has no group and ungrouped contacts for this account type are NOT visible. Contact is NOT VISIBLE!");
	    		}
        	}
        } else{
	        	int idIdx;
	        	int visibleIdx;
        		String grpID = null;
        		boolean belongsToVisibleGroup = false;
                // A single visible group is enough. The loop still reads every row so that all
                // memberships get logged.
                while (cursor.moveToNext()){
	                idIdx = cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID);
	                if (idIdx >= 0) {
	                	grpID = cursor.getString(idIdx);
		                visibleIdx = cursor.getColumnIndex(Data.IN_VISIBLE_GROUP);
		                if (visibleIdx >= 0) {
		                	if (cursor.getInt(visibleIdx)==1){
		                		Log.debug("Contact ID " + id + " belongs to group: " + grpID + " and this group is visible.");
		                		belongsToVisibleGroup = true;
		                		//continue the cycle to log all groups a contact belongs to
		                	} else{
		                		Log.debug("Contact ID "+id+" belongs to group: " + grpID + " and this group is NOT visible.");
		                	}
		                }
	                }
                }
                cursor.close();
                if (belongsToVisibleGroup == true){
                	Log.debug("Contact ID " + id + " belongs to a group and is visible. Contact is VISIBLE!");
                	visible = true;
                }else{
                	Log.debug("Contact ID " + id + " belongs to a group and is NOT visible. Contact is NOT VISIBLE!");
                }
        }
        return visible;
	}
	/**
	 * Tells if a contact passes the account type and user group selection filters.
	 *   
	 * @param id
	 * @param groups
	 * @param cr
	 * @param type
	 * @param syncAdapterTypes
	 * @return true if the contact is valid, and should be shown.
	 */
	public static boolean isCorrectGroup(int id, String[] groups, ContentResolver cr, String type, SyncAdapterType[] syncAdapterTypes) {
		// Checks run in order. SIM accounts are rejected first, then account types whose contacts
		// sync adapter cannot upload, then group membership.
		if (type != null && type.endsWith(".sim")){
			return false;
		}else{
			//check if there is at least one contacts adapter which doesn't support upload, holding the same account type
			if (type != null){
				// syncAdapterTypes must be non-null whenever type is non-null.
				for (int i = 0; i < syncAdapterTypes.length; i++){
					if (syncAdapterTypes[i].accountType.equals(type) && 
						syncAdapterTypes[i].authority.equals(ContactsContract.AUTHORITY)
						&& !syncAdapterTypes[i].supportsUploading()){ 
						Log.debug("Contact ID " + id + " has unwanted READ_ONLY ACCOUNT_TYPE=" + syncAdapterTypes[i].accountType);
						return false;
					}
				}
			}				
				Log.debug( "Contact ID "+id+" is ready/write contact");
			    String[] projection = new String[] { GroupMembership.GROUP_ROW_ID, GroupMembership.RAW_CONTACT_ID};
		        Cursor cursor = cr.query(Data.CONTENT_URI, 
		        			 projection, 
		                     Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND "+
		                     Data.RAW_CONTACT_ID + "=" + id, 
		                     null, null);
		        if(cursor.getCount() == 0){
		        	//belongs to no group
		        	cursor.close();
		        	// Same rule as for "0"-only memberships below: google contacts without a group
		        	// are rejected, all others are accepted.
		        	if (type != null){
		        		if (type.equals("com.google")){
			        		Log.debug("Contact ID " + id + " has no group but is google contact");
			        		return false;
					    }
		        	}
		    		Log.debug("Contact ID " + id + " has no group and is NOT a google contact");
		    		return true;
		        } else{
		        	/*evaluate the all existing groups for 1 contact
		        	if contact is assigned to at least one group and the group corresponds with a group 
		        	selected in the group selection (the saved ones) then return true
		        	*/ 
			        int idIdx;
			        String grpID = null;
		        	boolean allZero = true;
			        	//check if there are contacts that don't belong to any group
			        while (cursor.moveToNext()){
				        idIdx = cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID);
				        if (idIdx >= 0) {
				        	grpID = cursor.getString(idIdx);
				            // Group row id "0" counts as no group. A contact whose memberships are
				            // all "0" is treated below like an ungrouped one.
				            if(grpID.equals("0"))
				            	{}
				            else
				            	allZero = false;

				            // The first membership that appears in the saved selection accepts the
				            // contact. Example: selection {"5","9"} with memberships 0 and 9
				            // returns true at 9; memberships 0 only fall through to allZero;
				            // membership 4 alone returns false.
				            for(int j=0; j<groups.length;j++){
				            	if(groups[j].equals(grpID)){
				            		cursor.close();
				            		Log.debug("Contact ID " + id + " belongs to user selected group. Contact is assigned to group: " + grpID);
				            		return true;
				            	}
				            }

				            // With nothing selected, any real group membership rejects the contact
				            // immediately.
				            if(groups.length ==0 && !grpID.equals("0"))
				            {
				            	cursor.close();
				            	// The user has chosen not to sync any groups.  Return false because the contact is not part of one of the selected groups.
				            	Log.debug("Contact ID " + id + " belongs to a group that the user has NOT selected for sync. Contact is assigned to group: " + grpID + " but user has not selected any group for synchronization.");
				            	return false;
				            }
				        }
			        }

			        // Ungrouped and "0"-only contacts are accepted unless the account type is
			        // com.google.
			        if(allZero == true){
			        	cursor.close();
			        	if (type != null){
			        		if (type.equals("com.google")){
			        			Log.debug("Contact ID " + id + " belongs to no group but is a google contact");
				        		return false;
							}
			        	}
			    		Log.debug("Contact ID " + id + " belongs to no group");
			        	return true;
			        }else{
			        	Log.debug( "Contact ID " + id + " NO FILTER RULE IDENTIFIED THIS CONTACT AS A VALID CONTACT.");

			        	cursor.close();
		            	return false;
			        }
		        }
		}
	}

	/**
	 * Returns the "first last" name of a raw contact.
	 * @param cr
	 * @param id
	 * @return
	 */
	private static String getContactName(ContentResolver cr, String id) {
		// value in that field equals to @: 
		// vnd.android.cursor.item/name -> Name
		// vnd.android.cursor.item/contact_event -> Birthday
		//set up a basic query
		String aggregationID = null;
		String name = null;
		String firstName = null;
		String lastName = null;

	   	Cursor c = cr.query (
	   			RawContacts.CONTENT_URI,
	    		new String[ ] {RawContacts.CONTACT_ID},
	    		RawContacts._ID + "=?",
	    		new String[] {id},
	    		null
	    		);

	   	while(c.moveToNext()){
	   		aggregationID = c.getString(c.getColumnIndex( RawContacts.CONTACT_ID ));
	   		if (aggregationID!=null){
	   			break;
	   		}
	   	}

	   	c.close(); 

        String nameWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
		ContactsContract.Data.MIMETYPE + " = ?";
        String[] nameWhereParams = new String[]{id,
		ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, nameWhere, nameWhereParams, null);
        if (cursor.getCount() < 1){
        	//no structured name, falling back to the display name of the aggregated contact
        	cursor.close();
        	// Any exception in this lookup is swallowed, and name falls back to empty below.
        	try {
        		cursor = cr.query(Uri.withAppendedPath(Contacts.CONTENT_URI,aggregationID), 
        				null, null, null, null); 
        		cursor.moveToFirst();
        		int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
        		name = cursor.getString(nameFieldColumnIndex);
        	} catch (Exception e){
        		//ignore
        	}

        	if(name==null)
        		name = "";
        	else
        		name = name.trim();
        	// Splits the display name at its last space, so "Anna Maria Smith" gives lastName
        	// "Anna Maria" and firstName "Smith".
        	int i = name.lastIndexOf(" ");
        	if (i != -1){
        		lastName = name.substring(0, i);
        		firstName = name.substring(i+1, name.length());
        	}
        	// Without a space the whole name becomes firstName. Example: "Cher" returns "Cher "
        	// and an empty name returns " ".
        	if (firstName == null) {
        		firstName = name;
        		lastName = "";
        	}
        	if(lastName.equals("") && firstName.equals("")){
        		firstName = "";
        	}
        	}
        	else{
        		cursor.moveToFirst();
        		int idxF = cursor.getColumnIndex(StructuredName.GIVEN_NAME);
        		int idxL  = cursor.getColumnIndex(StructuredName.FAMILY_NAME); 

        		if (idxF!=-1)
        			firstName = cursor.getString(idxF);
        		if (idxL!=-1)
        			lastName = cursor.getString(idxL);
        		if (firstName==null)
        			firstName = "";
        		if (lastName==null)
        			lastName = "";
        	}
        	// With a structured name, given "Anna" and family "Smith" give "Anna Smith". Missing
        	// parts become empty strings, not "null".
        	String fullName = firstName + " " + lastName;

        	cursor.close();

        	return (fullName);
	}



}
