/*
 * Lets the user choose which data stores (contacts, appointments, images, video) to restore, then
 * starts a restore sync on ScreenSync. onCreate first calls showEnabledDatabases, which finds the
 * four check boxes and hides those turned off in configuration. It then wires the gallery buttons
 * and the restore button, and calls checkRoaming, which either ends the screen or goes on to
 * doLoadSettings. Pressing restore runs a chain: a storage check, then checkRestore, which records
 * the selection in settings and in the stored profile through updateSyncType, then checkBattery,
 * then startRestore. The trackCheckedChanged flag stops the image and video boxes from opening the
 * gallery on their own when the code checks them from a gallery result.
 */
package com.welrotec.pcb.democenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.services.SyncPrecautions;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Restore screen for selecting restore databases. This screen shows
 * check boxes to select one or more databases allowed for restore.
 */
public class ScreenRestoreDB extends ScreenAbstractDbSelection
                         implements CompoundButton.OnCheckedChangeListener {

    /* Control of duplicate listener on checkboxes*/
    private boolean trackCheckedChanged = true;
    
    /* Checkboxes */
    private CheckBox conBox;
    /**
     * Set by showEnabledDatabases; onCreate relies on imgBox and vidBox being assigned before it
     * attaches listeners to them.
     */
    private CheckBox appBox;
    private CheckBox imgBox;
    private CheckBox vidBox;
    
    /**
     * Hidden in onCreate when non-destructive restore is on.
     */
    private TextView desc;
    /**
     * Hidden by setLocalSettings, and by setRemoteSettings when converged media sync is on.
     */
    private TextView mmWarning;
    
    /**
     * Wraps the image option; setRemoteSettings toggles this layout rather than the image check
     * box itself.
     */
    private LinearLayout imgLayout;
    private LinearLayout vidLayout;
    
    /* Buttons for opening the gallery selection */
    private Button btnPhotoSelection;
    private Button btnVideoSelection;

    /**
     * Its click runs the storage check and then checkRestore.
     */
    private Button btnRestore;
    
    /* Container for desired restore settings. */
    private HashMap<Integer, Boolean> settings = new HashMap<Integer, Boolean>();
    
    /**
     * Read in onCreate before showEnabledDatabases runs, because that method and both settings
     * callbacks branch on it.
     */
    private boolean isMediaRestoreEnabled;
    
    /**
     * Read once when the screen object is built; the static updateSyncType cannot see this field
     * and reads the flag again itself.
     */
    private boolean isNDREnabled = RConf.isFeatureEnabled("NonDestructiveRestore", true);
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welrotec.pcb.democenter.ScreenAbstractDbSelection#onCreate(android
     * .os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Setting up screen
        isSlideMenuSupported = false;
        // The slide menu flag is set before super.onCreate, presumably so the base class can read
        // it during its own setup.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_restore);
        setTitle(RConf.getStr(R.string.restore));

        // The layouts, description, warning and gallery buttons are looked up before
        // showEnabledDatabases runs, so that method can already hide the gallery buttons.
        imgLayout = (LinearLayout) findViewById(R.id.LinearLayoutPhotos);

        vidLayout = (LinearLayout) findViewById(R.id.LinearLayoutVideos);

        isMediaRestoreEnabled = RConf.isFeatureEnabled("MediaRestore", true);

        desc = (TextView) findViewById(R.id.description);

        if (isNDREnabled) {
            desc.setVisibility(View.GONE);
        }

        mmWarning = (TextView) findViewById(R.id.mmWarning);

        btnPhotoSelection = ((Button) findViewById(R.id.rs_btn_pht_select));
        btnVideoSelection = ((Button) findViewById(R.id.rs_btn_video_select));

        // Must come before the listener wiring below, because it assigns imgBox and vidBox, which
        // get listeners further down.
        showEnabledDatabases();

        /* Listener for show gallery */
        View.OnClickListener goToGalleryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0 only if a view other than the two gallery buttons uses this listener;
                // both buttons set their own request code.
                int requestCode = 0;

                Intent intent = new Intent(ScreenRestoreDB.this,
                        ScreenGallery.class);
                // One listener serves both gallery buttons, so the view id chooses the gallery
                // type and the request code that onActivityResult later matches on.
                switch (v.getId()) {
                    case R.id.rs_btn_pht_select:
                        intent.putExtra("com.welrotec.pcb.democenter.galleryType",
                                                                     ScreenGallery.GalleryType.IMAGE);
                        requestCode = ScreenAbstractDbSelection.REQ_CODE_SELECT_IMAGES;
                        break;
                    case R.id.rs_btn_video_select:
                        intent.putExtra("com.welrotec.pcb.democenter.galleryType",
                                                                     ScreenGallery.GalleryType.VIDEO);
                        requestCode = ScreenAbstractDbSelection.REQ_CODE_SELECT_VIDEOS;
                        break;
                }
                intent.putExtra("com.welrotec.pcb.democenter.screenType", ScreenGallery.ScreenType.RESTORE);
                startActivityForResult(intent, requestCode);
                // Suspends the automatic gallery launch from onCheckedChanged while this gallery
                // is open; onActivityResult turns tracking back on after it checks the box.
                trackCheckedChanged = false;
            }
        };
        
        /* Button for manual select */
        if (RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
            // The check-box listeners are attached only in this branch, so without converged media
            // sync, checking a media box never opens the gallery.
            btnPhotoSelection.setVisibility(Button.VISIBLE);
            btnVideoSelection.setVisibility(Button.VISIBLE);
            btnPhotoSelection.setOnClickListener(goToGalleryClickListener);
            btnVideoSelection.setOnClickListener(goToGalleryClickListener);

            imgBox.setOnCheckedChangeListener(this);
            vidBox.setOnCheckedChangeListener(this);
        } else {
            btnPhotoSelection.setVisibility(Button.GONE);
            btnVideoSelection.setVisibility(Button.GONE);
        }

        // Setting up button listeners
        // Initializes the button Listener
        View.OnClickListener onButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    // Only the restore button is registered with this listener, so the default
                    // branch does nothing.
                    case R.id.btn_restore:
                        // Check storage access
                        if (!AndroidEnvironmentHandler
                                .storageAccessOkay(ScreenRestoreDB.this)) {
                            // Storage is not accessible: the user is asked whether to go on
                            // anyway; Yes runs checkRestore, and No leaves the user on this
                            // screen.
                            AlertDialog dialog = new AlertDialog.Builder(
                                    ScreenRestoreDB.this).setMessage(
                                    RConf.getStr(R.string.conf_no_sdcard_mounted))
                                    .setPositiveButton(RConf.getStr(R.string.btn_yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface arg0,
                                                        int arg1) {
                                                    checkRestore();
                                                }
                                            })
                                    .setNegativeButton(RConf.getStr(R.string.btn_no),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface arg0,
                                                        int arg1) {

                                                }
                                            }).create();
                            // Touching outside the dialog does not dismiss it, so the user answers
                            // with one of the two buttons.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();

                        } else {
                            checkRestore();
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        // retrieving the restoreButton
        btnRestore = (Button) findViewById(R.id.btn_restore);
        // adding the button listener
        btnRestore.setOnClickListener(onButtonClickListener);
     
        // Runs last in onCreate, so every view and listener is already set up when doLoadSettings
        // may run at once.
        checkRoaming();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Starts the sync screen with the selected restore options.
     */
    private void startRestore() {
        // doRefresh and doRefreshOptions hand ScreenSync the per-database selection map built in
        // checkRestore; the HashMap travels as a Serializable extra.
        Intent i = new Intent(this, ScreenSync.class);
        i.putExtra("doRefresh", true);
        i.putExtra("doRefreshOptions", settings);
        i.putExtra("screensync_is_manual", true);

        startActivity(i);
        // Finishing removes this screen from the back stack, so leaving the sync screen does not
        // return here.
        finish();
    }

    /**
     * Three cases: roaming with roaming sync allowed asks for confirmation; roaming with it not
     * allowed shows a notice and closes the screen; every other case, including the roaming
     * feature being off, loads the settings straight away.
     */
    private void checkRoaming() {
        boolean roamingFeature = SyncPrecautions.isRoamingEnabled();
        boolean isRoaming = SyncPrecautions.isRoaming(this);
        boolean roamingSetting = SyncPrecautions.isRoamingDefaultEnabled(this);
        // Yes goes on to doLoadSettings; No closes the screen without loading.
        if (roamingFeature && isRoaming && roamingSetting) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(RConf.getStr(R.string.conf_roaming_question))
                    .setPositiveButton(
                            RConf.getStr(R.string.btn_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    doLoadSettings();
                                }
                            })
                    .setNegativeButton(RConf.getStr(R.string.btn_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    ScreenRestoreDB.this.finish();
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (roamingFeature && isRoaming && !roamingSetting) {
            AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(RConf.getStr(R.string.alert_sync_on_roaming_denied))
            .setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            ScreenRestoreDB.this.finish();
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            doLoadSettings();
        }
    }
    
    /**
     * Collects the selected databases and continues with the battery check.
     */
    private void checkRestore() {

        boolean selContact = false;
        boolean selAppointment = false;
        boolean selImage = false;
        boolean selVideo = false;

        if (conBox != null && conBox.isEnabled()
                && conBox.getVisibility() == CheckBox.VISIBLE) {
            selContact = conBox.isChecked();
        }

        if (appBox != null && appBox.isEnabled()
                && appBox.getVisibility() == CheckBox.VISIBLE) {
            selAppointment = appBox.isChecked();
        }

        if (imgBox != null && imgBox.isEnabled()
                && imgBox.getVisibility() == CheckBox.VISIBLE) {
            selImage = imgBox.isChecked();
        }

        if (vidBox != null && vidBox.isEnabled()
                && vidBox.getVisibility() == CheckBox.VISIBLE) {
            selVideo = vidBox.isChecked();
        }

        // Update DataStore Array...
        settings.put(SCLEngine.fContacts, selContact ? Boolean.TRUE : Boolean.FALSE);
        settings.put(SCLEngine.fAppointments,
                                     selAppointment ? Boolean.TRUE : Boolean.FALSE);
        settings.put(SCLEngine.fImages, selImage ? Boolean.TRUE : Boolean.FALSE);
        settings.put(SCLEngine.fVideo, selVideo ? Boolean.TRUE : Boolean.FALSE);

        // Writes the same selection into the stored profile before the battery check, so the
        // profile already holds it when ScreenSync starts.
        updateSyncType(this, selContact, selAppointment, selImage, selVideo);

        // check battery status
        checkBattery();
    }

    /**
     * Check battery status
     */
    private void checkBattery() {
        
        // The battery check is made against the currently selected profile.
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();

        boolean isBatteryOkay = AndroidEnvironmentHandler.isBatteryOkay(this, profile);
        if (isBatteryOkay) {
            // directly start
            startRestore();
        } else {
            // Battery is low: Yes starts the restore anyway, and No does nothing, so the user
            // stays on this screen with the same selection.
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
                    RConf.getStr(R.string.conf_low_battery))
                    .setPositiveButton(RConf.getStr(R.string.btn_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    startRestore();
                                }
                            })
                    .setNegativeButton(RConf.getStr(R.string.btn_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Checks the settings which data to restore.
     */
    private void showEnabledDatabases() {
        // Finds the four boxes and hides the ones whose database is turned off in configuration.
        // When media restore is off, both media boxes and both gallery buttons are hidden whatever
        // the per-database setting says. The null checks on the buttons cover calls made before
        // onCreate has looked them up.
        conBox = (CheckBox) findViewById(R.id.checkContacts);
        appBox = (CheckBox) findViewById(R.id.checkAppointments);
        imgBox = (CheckBox) findViewById(R.id.checkPhoto);
        vidBox = (CheckBox) findViewById(R.id.checkVideo);

        if (!RConf.isDatabaseEnabled(SCLEngine.fContacts)) {
            conBox.setVisibility(CheckBox.GONE);
        }

        if (!RConf.isDatabaseEnabled(SCLEngine.fAppointments)) {
            appBox.setVisibility(CheckBox.GONE);
        }

        if (!isMediaRestoreEnabled) {
            imgBox.setVisibility(CheckBox.GONE);
            vidBox.setVisibility(CheckBox.GONE);
            
            if (btnPhotoSelection != null) {
                btnPhotoSelection.setVisibility(Button.GONE);
            }
            
            if (btnVideoSelection != null) {
                btnVideoSelection.setVisibility(Button.GONE);
            }
                        
        } else {

            if (!RConf.isDatabaseEnabled(SCLEngine.fImages)) {
                imgBox.setVisibility(CheckBox.GONE);
                if (btnPhotoSelection != null) {
                    btnPhotoSelection.setVisibility(Button.GONE);
                }
                
            }

            if (!RConf.isDatabaseEnabled(SCLEngine.fVideo)) {
                vidBox.setVisibility(CheckBox.GONE);
                if (btnVideoSelection != null) {
                    btnVideoSelection.setVisibility(Button.GONE);
                }
            }
        }
    }

    /**
     * Updates the sync type parameter
     * 
     * @param context
     * @param contact
     * @param calendar
     * @param image
     * @param video
     */
    @SuppressWarnings("unchecked")
    public static void updateSyncType(Context context, boolean contact,
            boolean calendar, boolean image, boolean video) {

        // Collects one 'type#active#syncType^' tuple per configured database, taken before the
        // item is changed. An item of type T that was active with sync type S adds 'T#true#S^'.
        // The string is kept in the profile under DataStoreOriginalState.
        StringBuffer originalState = new StringBuffer();
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

        // This list belongs to the selected profile; items are changed in place and then written
        // back below.
        Hashtable<Integer, DataStoreItem> dataStoreItemList = (Hashtable<Integer, DataStoreItem>) profile
                .getDataStoreItemList();
        
        // default sync type
        boolean isNDREnabled = RConf.isFeatureEnabled("NonDestructiveRestore",true);
        int defaultSyncType;
        if (isNDREnabled) {
            defaultSyncType = SCLEngine.fNonDestructiveRestore;
        } else {
            defaultSyncType = SCLEngine.fRefreshServer;
        }

        if (RConf.isDatabaseEnabled(SCLEngine.fContacts)) {
            // A configured database that has no item in the profile gets a new one from
            // DataStoreItemFactory, stored under its own data type, before its state is recorded.
            DataStoreItem dsi = ScreenRestoreDB.getDataStoreItem(dataStoreItemList,
                    SCLEngine.fContacts);
            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fContacts);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }
            originalState.append(dsi.getDataType());
            originalState.append("#"); // keys we use to separate the values
            originalState.append(dsi.isActive());
            originalState.append("#");
            originalState.append(dsi.getM_SyncType());
            originalState.append("^"); // separate the tuples
            // An unselected database is only deactivated and keeps its previous sync type; only a
            // selected one is switched to the restore sync type.
            dsi.setActive(contact);

            if (contact) {
                dsi.setM_SyncType(defaultSyncType);
            }
        }
        if (RConf.isDatabaseEnabled(SCLEngine.fAppointments)) {
            DataStoreItem dsi = ScreenRestoreDB.getDataStoreItem(dataStoreItemList,
                    SCLEngine.fAppointments);
            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fAppointments);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }
            originalState.append(dsi.getDataType());
            originalState.append("#"); // keys we use to separate the values
            originalState.append(dsi.isActive());
            originalState.append("#");
            originalState.append(dsi.getM_SyncType());
            originalState.append("^"); // separate the tuples

            dsi.setActive(calendar);
            if (calendar) {
                dsi.setM_SyncType(defaultSyncType);
            }
        }

        if (RConf.isDatabaseEnabled(SCLEngine.fImages)) {
            DataStoreItem dsi = ScreenRestoreDB.getDataStoreItem(dataStoreItemList,
                    SCLEngine.fImages);
            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fImages);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }
            originalState.append(dsi.getDataType());
            originalState.append("#"); // keys we use to separate the values
            originalState.append(dsi.isActive());
            originalState.append("#");
            originalState.append(dsi.getM_SyncType());
            originalState.append("^"); // separate the tuples
            dsi.setActive(image);

            if (image) {
                // Images and video always use refresh-from-server when selected, whatever the
                // non-destructive restore setting.
                dsi.setM_SyncType(SCLEngine.fRefreshServer);
            }
        }

        if (RConf.isDatabaseEnabled(SCLEngine.fVideo)) {
            DataStoreItem dsi = ScreenRestoreDB.getDataStoreItem(dataStoreItemList,
                    SCLEngine.fVideo);
            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fVideo);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }
            originalState.append(dsi.getDataType());
            originalState.append("#"); // keys we use to separate the values
            originalState.append(dsi.isActive());
            originalState.append("#");
            originalState.append(dsi.getM_SyncType());
            originalState.append("^"); // separate the tuples
            dsi.setActive(video);

            if (video) {
                dsi.setM_SyncType(SCLEngine.fRefreshServer);
            }
        }

        // set to profile --> to handler
        profile.setDataStoreItemList(dataStoreItemList);
        // The original-state string is kept beside the changed list, so the state before the
        // restore stays in the profile.
        profile.setConfigValue("DataStoreOriginalState",
                originalState.toString());
        // Stores the changed profile as the selected profile, so later reads of the selected
        // profile, such as the battery check, see the new selection.
        AndroidProfileStorageHandler.getInstance(context).setSelectedProfile(profile);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welrotec.pcb.democenter.ScreenAbstractDbSelection#setRemoteSettings()
     */
    @Override
    protected void setRemoteSettings() {
      
        // Assigns the inherited profile field rather than a local variable.
        profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();

        Hashtable<Integer, DataStoreItem> dataStoreItemList = (Hashtable<Integer, DataStoreItem>) profile
                .getDataStoreItemList();

        Enumeration<DataStoreItem> pos = dataStoreItemList.elements();
        
        // The media warning stays unless converged media sync is on.
        boolean isMMWarningRequired = true;
        if (RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
            isMMWarningRequired = false;
        }

        while (pos.hasMoreElements()) {
            DataStoreItem dsi = pos.nextElement();
            // Only boxes not already GONE are changed, so a database hidden by configuration in
            // showEnabledDatabases never reappears here. A server state of NOT_ALLOWED hides the
            // box; any other state shows it.
            if (dsi.getDataType() == SCLEngine.fContacts
                    && conBox.getVisibility() != CheckBox.GONE) {
                if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                    conBox.setVisibility(CheckBox.GONE);
                } else {
                    conBox.setVisibility(CheckBox.VISIBLE);
                }
            } else if (dsi.getDataType() == SCLEngine.fAppointments
                    && appBox.getVisibility() != CheckBox.GONE) {
                if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                    appBox.setVisibility(CheckBox.GONE);
                } else {
                    appBox.setVisibility(CheckBox.VISIBLE);
                }
            } else if (dsi.getDataType() == SCLEngine.fImages
                    && imgBox.getVisibility() != CheckBox.GONE) {
                // Media rows need both media restore turned on and a server state other than
                // NOT_ALLOWED. The whole layout is toggled, which also covers the gallery button
                // inside it.
                if (isMediaRestoreEnabled && dsi.getServerState() != DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                    imgLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    imgLayout.setVisibility(LinearLayout.GONE);
                }
            } else if (dsi.getDataType() == SCLEngine.fVideo
                    && vidBox.getVisibility() != CheckBox.GONE) {
                if (isMediaRestoreEnabled && dsi.getServerState() != DataStoreItem.SERVER_STATE_NOT_ALLOWED) {

                    vidLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    vidLayout.setVisibility(LinearLayout.GONE);
                }
            }
        }

        /*
         * The media warning is hidden when converged media sync is enabled.
         */
        if (!isMMWarningRequired) {
            mmWarning.setVisibility(TextView.GONE);
        }
    }

    @Override
    protected void setLocalSettings() {

        // Shows each box that configuration enables, without the server-state checks of
        // setRemoteSettings. It only makes boxes visible or hides media, and does not touch the
        // media layouts.
        if (RConf.isDatabaseEnabled(SCLEngine.fContacts)) {
            conBox.setVisibility(CheckBox.VISIBLE);
        }

        if (RConf.isDatabaseEnabled(SCLEngine.fAppointments)) {
            appBox.setVisibility(CheckBox.VISIBLE);
        }

        if (!isMediaRestoreEnabled) {
            imgBox.setVisibility(CheckBox.GONE);
            vidBox.setVisibility(CheckBox.GONE);

        } else {

            if (RConf.isDatabaseEnabled(SCLEngine.fImages)) {
                imgBox.setVisibility(CheckBox.VISIBLE);
            }

            if (RConf.isDatabaseEnabled(SCLEngine.fVideo)) {
                vidBox.setVisibility(CheckBox.VISIBLE);
            }
        }
        
        // Unlike setRemoteSettings, this hides the media warning in every case.
        mmWarning.setVisibility(TextView.GONE);

    }

    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welrotec.pcb.democenter.ScreenAbstractDbSelection#onActivityResult(
     * int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Tracking is off while the boxes are checked in code, so onCheckedChanged does not open
        // the gallery a second time. It is turned back on at the end.
        trackCheckedChanged = false;
        switch (requestCode) {
            case ScreenAbstractDbSelection.REQ_CODE_LOGIN:
                // A login that does not return RESULT_OK closes the restore screen.
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
            case ScreenAbstractDbSelection.REQ_CODE_SELECT_IMAGES:
                // A successful gallery pick checks the matching box, so that database is part of
                // the restore.
                if (resultCode == RESULT_OK) {
                    imgBox.setChecked(true);
                }
                break;

            case ScreenAbstractDbSelection.REQ_CODE_SELECT_VIDEOS:
                if (resultCode == RESULT_OK) {
                    vidBox.setChecked(true);
                }
                break;
            default:
                break;
        }
        trackCheckedChanged = true;
    }

    /* Simple OnCheckedChangeListener for CheckBox */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

        // Reacts only when a box becomes checked, never when it is unchecked, and only for the
        // image and video boxes. Those are the only boxes given this listener, and only with
        // converged media sync on.
        if (isChecked && trackCheckedChanged) {
            if ((imgBox != null && imgBox == buttonView)
                    || (vidBox != null && vidBox == buttonView)) {

                // Opens the gallery 200 ms after the box is checked. The handler belongs to the
                // thread that runs this callback, so the delayed launch runs on that same thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ScreenRestoreDB.this, ScreenGallery.class);
                        switch (buttonView.getId()) {
                            case R.id.checkPhoto:
                                intent.putExtra("com.welrotec.pcb.democenter.galleryType",
                                        ScreenGallery.GalleryType.IMAGE);
                                break;

                            case R.id.checkVideo:
                                intent.putExtra("com.welrotec.pcb.democenter.galleryType",
                                        ScreenGallery.GalleryType.VIDEO);
                                break;

                        }
                        intent.putExtra("com.welrotec.pcb.democenter.screenType", ScreenGallery.ScreenType.RESTORE);
                        intent.putExtra("com.welrotec.pcb.democenter.isAuto", true);
                        // Started without a request code, so onActivityResult gets nothing from
                        // this automatic gallery and the box stays checked whatever the user does
                        // there.
                        startActivity(intent);
                    }
                }, 200);
            }

        }
    }

}
