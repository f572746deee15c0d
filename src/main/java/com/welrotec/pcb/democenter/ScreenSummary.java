package com.welrotec.pcb.democenter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Shows the end time of the last sync and per-datastore change counts for the selected profile.
 * Datastore types used here: 1 contacts, 2 calendar, 32 photos, 64 videos.
 */
public class ScreenSummary extends PCBBaseActivity {
	private static final String DISABLE = "-";
	public static final int STATUS_INSUFFICIENT_STORAGE = 7632872; 
	private boolean isOpenedManually;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		//Fetch source of calling information
		Intent intent = getIntent();
		// Defaults to false when the extra is absent. It is set on the base class before
		// super.onCreate, so the flag is in place while the base class's onCreate runs.
		isOpenedManually = intent.getBooleanExtra("MANUAL", false);
		super.isSlideMenuSupported = isOpenedManually;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_summary);

		setTitle(RConf.getStr(R.string.summary));
		setIcon(R.drawable.ic_menu_summary);

		
		//Clear the insufficient storage notification
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		try 
		{
			// The id must match the one used when the notification was posted. Any exception is
			// ignored so that failing to clear it never stops the screen from opening.
			mNotificationManager.cancel(STATUS_INSUFFICIENT_STORAGE);
		}
		catch(Exception e){}
		
		// The slide menu can only be pulled open when the screen was opened manually. Otherwise
		// the drawer stays locked closed.
		if(super.isSlideMenuSupported)				 
		{
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		else
		{
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
		Log.debug("SWITCHING TO SUMMARY SCREEN");
		
		//Fetch sync profiles
		AndroidProfileStorageHandler psh = AndroidProfileStorageHandler.getInstance(this);
		SyncProfile sp = psh.getSelectedProfile();
		// With no selected profile, the date, label and datastore sections keep their layout
		// defaults.
		if ( sp != null )
		{
			TextView	tv;
			tv = (TextView) findViewById(R.id.txtLastSync);
			
			// Fetch sync end time and update the GUI
			Date syncEnd = sp.getSyncEnd();
			if ( syncEnd != null ) {
				String strLastSync = DateFormat.format("dd/MM/yyy - kk:mm", syncEnd).toString();
				tv.setText(strLastSync);
			} else {
				tv.setText("");			//No date set
			}
			
			//Textual string (restore or sync) 
			tv = (TextView) findViewById(R.id.txtLabelLastSync);
			// A refresh profile is labelled as a restore rather than a sync.
			tv.setText(sp.isRefresh() ? R.string.summary_last_restore : R.string.summary_last_sync);
		
			//Remove non supported operations from the UI
			initializeSupportedDatabases();
		}
	}
	
	
	/**
	 * Returns true if the datastore is enabled; with remotely saved settings,
	 * it must be present in the profile and not blocked by the server
	 * @param dataStoreType
	 * @return true if the datastore is enabled
	 */
	private boolean isDatastoreEnabled(int dataStoreType) 
	{
		boolean			isEnabled		= false;
		SyncProfile		profile			= AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();
		Hashtable 		dataStoreTable	= profile.getDataStoreItemList();
		// The feature defaults to "version0" when unset. Only "version1" and "version2" consult
		// the profile's datastore list; any other value falls back to local configuration.
		String 	actualFeatureValue =RConf.getFeatureValue("SettingsSavedRemotely", AndroidProfileStorageHandler.getInstance(this).getSelectedProfile(),"version0");
		if (actualFeatureValue.equals("version1")||(actualFeatureValue.equals("version2"))){			
			for (Enumeration pos = dataStoreTable.elements(); pos.hasMoreElements(); ) 
			{
				DataStoreItem dsi = (DataStoreItem) pos.nextElement();
				// The first item of the requested type decides the result. If no item matches, the
				// datastore counts as disabled.
				if(dsi.getDataType() == dataStoreType) 
				{
					//server state 2: blocked by the server
	        		if (dsi.getServerState()!= DataStoreItem.SERVER_STATE_NOT_ALLOWED)
	        		{
	        			isEnabled = true;
	        		}
					break;
				}
			}	
			
		
		}
		else{
			// The datastore items in the profile are not consulted on this path.
			isEnabled = RConf.isDatabaseEnabled(dataStoreType);
		}
		return isEnabled;
	}
	
	
	/**
	 * Fetch the datastore details from the sync profile and update the GUI
	 */
	private void initializeSupportedDatabases(){
		
		//Fetch profile (assumes no sync) 
		AndroidProfileStorageHandler psh 	= AndroidProfileStorageHandler.getInstance(this);
		SyncProfile profile 				= psh.getSelectedProfile();
		Hashtable dataStoreTable 			= profile.getDataStoreItemList();
		// True when the profile has never finished a sync. Every enabled section then shows "not
		// synced yet" instead of counts, and dsi is never dereferenced.
		boolean	do_not_sync					= (profile.getSyncEnd() == null);
		
		
		// Fetch UI sub-screens for contacts, photos and videos
		LinearLayout layoutContacts					= (LinearLayout) findViewById(R.id.contactSyncStatus);
		LinearLayout layoutImages					= (LinearLayout) findViewById(R.id.photoSyncStatus);
		LinearLayout layoutVideos					= (LinearLayout) findViewById(R.id.videoSyncStatus);
		LinearLayout layoutCalendars				= (LinearLayout) findViewById(R.id.calendarSyncStatus);
		
		// ================= SYNC CONTACT (type 1) ====================
		if ( isDatastoreEnabled(SCLEngine.fContacts)) 
		{			
			// Only read when a sync has ended. It is looked up by data type, the same key
			// isDatastoreEnabled uses.
			DataStoreItem dsi = getDataStoreItem(dataStoreTable, SCLEngine.fContacts);
	        
			// Fetch text boxes for contacts
			TextView conAddSrv 		= (TextView) layoutContacts.findViewById(R.id.txtContactAdded);
			TextView conUpdSrv 		= (TextView) layoutContacts.findViewById(R.id.txtContactUpdated);
			TextView conDelSrv 		= (TextView) layoutContacts.findViewById(R.id.txtContactRemoved);	
	        
	        // If no sync, then do only display message of no sync at all...
	        if ( do_not_sync )
			{
	        	TextView conNoSyncedYet	= (TextView) layoutContacts.findViewById(R.id.txtContactNotSyncedYet);	
        		conNoSyncedYet.setVisibility(View.VISIBLE);
		        conNoSyncedYet.setText(RConf.getStr(R.string.summary_not_synced_yet));
				TableLayout conContent = (TableLayout) layoutContacts.findViewById(R.id.layoutContactContent);
		        conContent.setVisibility(View.GONE);
			}
	        else if (dsi.isIncludedInLastSync())
	        {
				TextView lblConAddSrv = (TextView) layoutContacts.findViewById(R.id.lblContactAdded);
	            // Each figure sums both directions, e.g. 3 added on the server and 2 added on the
	            // client shows "5".
	            conAddSrv.setText (String.valueOf(dsi.getM_AddServer() + dsi.getM_AddClient()));
	            lblConAddSrv.setText(RConf.getStr(R.string.summary_added ));
	            
	            TextView lblConUpdSrv = (TextView) layoutContacts.findViewById(R.id.lblContactUpdated);
	            conUpdSrv.setText(String.valueOf(dsi.getM_UpdServer() + dsi.getM_UpdClient()));
	            lblConUpdSrv.setText(RConf.getStr(R.string.summary_updated ));
	            
	            TextView lblConDelSrv = (TextView) layoutContacts.findViewById(R.id.lblContactRemoved);
	            conDelSrv.setText(String.valueOf(dsi.getM_DelServer() + dsi.getM_DelClient()));
	            lblConDelSrv.setText(RConf.getStr(R.string.summary_deleted ));
	        } 
	        else 
	        {
	        	//Update list with no-data values
	            conAddSrv.setText (DISABLE);
	            conUpdSrv.setText(DISABLE);
	            conDelSrv.setText(DISABLE);
	        }
	    	
	        TextView labelContactsView = (TextView) findViewById(R.id.contactsHeader);
	        labelContactsView.setText(RConf.getStr(R.string.contacts));
	     
		}
		else
		{
	        // Contacts and calendar sections are hidden outright. Photo and video cells are
	        // instead collapsed as table columns further down.
	        layoutContacts.setVisibility(View.GONE);
		}
		
		
		// ================= SYNC CALENDAR (type 2) ====================
		if ( isDatastoreEnabled(SCLEngine.fAppointments)) 
		{			
			DataStoreItem dsi = getDataStoreItem(dataStoreTable, SCLEngine.fAppointments);

	        // Fetch text boxes for calendar
			TextView calAddSrv 		= (TextView) layoutCalendars.findViewById(R.id.txtCalendarAdded);
			TextView calUpdSrv 		= (TextView) layoutCalendars.findViewById(R.id.txtCalendarUpdated);
			TextView calDelSrv 		= (TextView) layoutCalendars.findViewById(R.id.txtCalendarRemoved);
	        
	        // If no sync, then do only display message of no sync at all...
	        if ( do_not_sync )
			{
	        	TextView calNoSyncedYet	= (TextView) layoutCalendars.findViewById(R.id.txtCalendarNotSyncedYet);	
        		calNoSyncedYet.setVisibility(View.VISIBLE);
		        calNoSyncedYet.setText(RConf.getStr(R.string.summary_not_synced_yet));
				TableLayout calContent = (TableLayout) layoutCalendars.findViewById(R.id.layoutCalendarContent);
		        calContent.setVisibility(View.GONE);
			}
	        else if (dsi.isIncludedInLastSync())
	        {
				TextView lblCalAddSrv = (TextView) findViewById(R.id.lblCalendarAdded);
	            calAddSrv.setText(String.valueOf(dsi.getM_AddServer() + dsi.getM_AddClient()));
	            lblCalAddSrv.setText(RConf.getStr(R.string.summary_added ));
	            
	            TextView lblCalUpdSrv = (TextView) findViewById(R.id.lblCalendarUpdated);
	            calUpdSrv.setText(String.valueOf(dsi.getM_UpdServer() + dsi.getM_UpdClient()));
	            lblCalUpdSrv.setText(RConf.getStr(R.string.summary_updated ));
	            
	            TextView lblCalDelSrv = (TextView) findViewById(R.id.lblCalendarRemoved);
	            calDelSrv.setText(String.valueOf(dsi.getM_DelServer() + dsi.getM_DelClient()));
	            lblCalDelSrv.setText(RConf.getStr(R.string.summary_deleted ));
	        } 
	        else 
	        {
	        	//Update list elements with no-data values
	            calAddSrv.setText (DISABLE);
	            calUpdSrv.setText(DISABLE);
	            calDelSrv.setText(DISABLE);
	        }
	        
	        TextView labelCalendarView = (TextView) findViewById(R.id.calendarHeader);
	        labelCalendarView.setText(RConf.getStr(R.string.calendar));
		
		}
		else
		{
	        layoutCalendars.setVisibility(View.GONE);
		}
		
	
		// ================= SYNC PHOTOS (type 32) ====================
		if ( isDatastoreEnabled(SCLEngine.fImages)) 
		{			
			DataStoreItem dsi = getDataStoreItem(dataStoreTable, SCLEngine.fImages);

			// Fetch text boxes for images
			TextView tvLabel		= (TextView) findViewById(R.id.mediaPhotoTitle);
			TextView imgAddSrv 		= (TextView) layoutImages.findViewById(R.id.mediaPhotoCount);	
			
			tvLabel.setText(RConf.getStr(R.string.images));
			
			// If no sync, then do only display message of no sync at all...
	        if ( do_not_sync )
			{
	        	TextView imgNoSyncedYet	= (TextView) layoutImages.findViewById(R.id.txtNotSyncedYet);	
        		imgNoSyncedYet.setVisibility(View.VISIBLE);
		        imgNoSyncedYet.setText(RConf.getStr(R.string.summary_not_synced_yet));
				TableLayout imgContent = (TableLayout) layoutImages.findViewById(R.id.layoutImageContent);
		        imgContent.setVisibility(View.GONE);
			}
			else if (dsi.isIncludedInLastSync())
			{        
				//Fetch the textbox which explains current status
				TextView lblimgAddSrv = (TextView) layoutImages.findViewById(R.id.lblImageAdded);
				
				//Fetch the number of images synced
				int synced_images = dsi.getM_AddServer() + dsi.getM_AddClient() ;
				
				//obtain total number of sync items
				int total_image_count = dsi.getM_TotalSyncItems();
				
				//Update screen with N/M
				String str_imgAddSrv 	= String.valueOf(synced_images);
				// A zero total shows only the synced count, e.g. "4"; otherwise both are shown,
				// e.g. "4/10".
				if ( total_image_count != 0 )
					str_imgAddSrv += "/" + total_image_count;
				imgAddSrv.setText (str_imgAddSrv);        
		        lblimgAddSrv.setText( RConf.getStr( R.string.summary_added ));
	        } 
	        else 
	        {
	        	//Update status, since no image data 
	            imgAddSrv.setText (DISABLE);
	        }
		}
		
		// ================= SYNC VIDEOS (type 64) ====================
		if ( isDatastoreEnabled(SCLEngine.fVideo)) 
		{			
			DataStoreItem dsi = getDataStoreItem(dataStoreTable, SCLEngine.fVideo);

			// Fetch text boxes for videos
			TextView tvLabel		= (TextView) layoutVideos.findViewById(R.id.mediaVideoTitle);
			TextView vidAddSrv 		= (TextView) layoutVideos.findViewById(R.id.mediaVideoCount);	
			
			tvLabel.setText(RConf.getStr(R.string.videos));
			
			// If no sync, then do only display message of no sync at all...
	        if ( do_not_sync )
			{
	        	TextView vidNoSyncedYet	= (TextView) layoutVideos.findViewById(R.id.txtNotSyncedYet);	
        		vidNoSyncedYet.setVisibility(View.VISIBLE);
		        vidNoSyncedYet.setText(RConf.getStr(R.string.summary_not_synced_yet));
				TableLayout vidContent = (TableLayout) layoutVideos.findViewById(R.id.layoutVideoContent);
		        vidContent.setVisibility(View.GONE);
			}
			else if (dsi.isIncludedInLastSync())
			{        
				//Fetch the textbox which explains current status
				TextView lblvidAddSrv = (TextView) layoutVideos.findViewById(R.id.lblVideoAdded);
				
				//Fetch the number of videos synced
				int synced_videos = dsi.getM_AddServer() + dsi.getM_AddClient();
				
				//obtain total number of sync items
				int total_video_count = dsi.getM_TotalSyncItems();
				
				//Update the screen
				String str_vidAddSrv 	= String.valueOf(synced_videos);
				if ( total_video_count != 0 )
					str_vidAddSrv += "/" + total_video_count;
				vidAddSrv.setText (str_vidAddSrv);        
		        lblvidAddSrv.setText( RConf.getStr( R.string.summary_added ));
	        } 
	        else 
	        {
	            vidAddSrv.setText (DISABLE);
	        }
		}
		
		//If image data isnt there, collapse the column
		if ( !isDatastoreEnabled(SCLEngine.fImages) ) 
		{
			//Collapse image cell
			TableLayout table = (TableLayout) findViewById(R.id.tableMediaStatus);
			// Column 0 of the media table holds the photo cell.
			table.setColumnCollapsed(0, true);

			//If video is enabled, let it fill the area
			if ( isDatastoreEnabled(SCLEngine.fVideo) )
			{
				// The remaining video cell is widened to the full width, with 20-pixel margins on
				// each side.
				LinearLayout layoutParent = (LinearLayout) findViewById(R.id.videoSyncStatus);
			    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				params.leftMargin = 20;
				params.rightMargin = 20;
				layoutParent.setLayoutParams(params);
				layoutParent.invalidate();
			}
			table.invalidate();
		}
		
		//If video isnt enabled, then hide the video status area		
		if ( !isDatastoreEnabled(SCLEngine.fVideo) ) 
		{
			TableLayout table = (TableLayout) findViewById(R.id.tableMediaStatus);
			// Column 1 of the media table holds the video cell. When photos and videos are both
			// disabled, both columns collapse and neither cell is widened.
			table.setColumnCollapsed(1, true);				
			if ( isDatastoreEnabled(SCLEngine.fImages) ) 
			{
				//ALLOW IMAGE TO FILL 100% OF AREA
				LinearLayout layoutParent = (LinearLayout) findViewById(R.id.photoSyncStatus);
			    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				params.leftMargin = 20;
				params.rightMargin = 20;
				layoutParent.setLayoutParams(params);
				table.invalidate();
				layoutParent.invalidate();
			}
			table.invalidate();
		}
	}
	
	/**
	 * Returns a datastore item
	 * @param dataStoreTable
	 * @param type
	 * @return the item of the given data type, or null if there is none
	 */
	private DataStoreItem getDataStoreItem(Hashtable dataStoreTable, int type) {
		// Returns the first match in Hashtable enumeration order. That order is unspecified, so
		// with duplicate types, which item is returned is not defined.
		for (Enumeration pos = dataStoreTable.elements(); pos.hasMoreElements(); ) 
		{
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			if( dsi.getDataType() == type ) 
			{
				return dsi;
			}
		}
		return null;
	}
}
