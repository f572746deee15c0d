/*
 * Settings screen that lets the user choose which data types are synchronised (contacts,
 * appointments with tasks, photos, videos, audio, bookmarks, messages), whether sync runs
 * automatically or manually, whether it runs while roaming, and whether automatic media backup
 * waits for Wi-Fi. onCreate binds the views in a fixed order (database rows, then roaming, then
 * auto-sync), and onResume fills them through doLoadSettings, which ends in setRemoteSettings or
 * setLocalSettings; both snapshot the loaded state with copyOrginalSettings. Leaving the screen by
 * back press or slide menu compares the live state with that snapshot and calls save only on a
 * difference. save writes the choices into the selected profile and then either finishes at once
 * or starts settingsSaver on a worker thread to upload them. The trackCheckboxChanged and
 * isDelaying flags keep the selection screens from opening while code, rather than the user,
 * changes a checkbox.
 */
package com.welrotec.pcb.democenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.handler.db.AndroidAppointmentDB;
import com.welrotec.pcb.democenter.services.DataChangeListener;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.MessageHandler;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SCLEngine;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements the checked-change listener itself, so one onCheckedChanged handles every checkbox
 * and radio button that registers this activity.
 */
public class ScreenSettings extends ScreenAbstractDbSelection implements CompoundButton.OnCheckedChangeListener {

    // Setting values recorded in the statistics
    public static final int         ROAMING_ENABLE                      = 1;
    public static final int         ROAMING_DISABLE                     = 2;
    public static final int         AUTOMATIC_SYNC                      = 3;
    public static final int         MANUAL_SYNC                         = 4;
    public static final int         REMINDME_SYNC                       = 5;

    /**
     * Row containers around the appointment, photo, video and message checkboxes; hiding a row
     * hides its checkbox together with the selection button beside it.
     */
    private LinearLayout            appLayout, imgLayout, vidLayout, msgLayout;

    /**
     * When false, the next onResume skips doLoadSettings so that a checkbox just checked from a
     * selector result is not overwritten by stored values; onResume sets it back to true
     * afterwards.
     */
    private boolean                 loadSettingsOnResume                = true;
    /**
     * Whether the device has any calendar; read when the appointment checkbox is enabled or
     * opened, and set in onCreate before onResume loads the settings.
     */
    private boolean                 calendarsAvailable                  = false;

    private RadioButton             backgroundSync;
    private RadioButton             radioManualSync;
    private RadioButton             checkRoamingSync;
    private RadioButton             checkRoamingNoSync;
    private CheckBox                msgBox;
    private CheckBox                appBox;
    private CheckBox                imgBox;
    private CheckBox                vidBox;
    private CheckBox                booBox;
    private CheckBox                audBox;
    private CheckBox                conBox;
    private CheckBox                wifiBox;
    private TextView                txtCOS;
    private Button                  btnCOS;
    /**
     * Starts false so that programmatic setChecked calls made while loading do not open the
     * calendar or gallery screens; it is set to true only once a load or a selector result has
     * been applied.
     */
    private boolean                 trackCheckboxChanged                = false;
    /**
     * Snapshot of the checked states, one slot per entry of settingsComponents in the same order;
     * the 12 slots match the 12 components listed in copyOrginalSettings.
     */
    private boolean                 originalSettings[]                  = new boolean[12];
    private CompoundButton          settingsComponents[];
    /**
     * Set while a delayed selector launch is pending so a second check within the delay cannot
     * queue another one; cleared in onResume.
     */
    private boolean                 isDelaying                          = false;
    /**
     * Set once the profile carries an image store the user may toggle; together with supportVideo
     * it decides whether the Wi-Fi-only media option can be shown at all.
     */
    private boolean                 supportImage                        = false;
    private boolean                 supportVideo                        = false;
    /**
     * True only when the WifiAutoBackup feature is on, the profile sync type is 1 and images or
     * videos are supported; it gates whether wifiBox is shown and whether its value is saved.
     */
    private boolean                 showOnlyMediaAutoBackupForWifi;
    private LinearLayout            tableAutoSync;

    /**
     * Builds the screen and binds its controls; the stored values are loaded later in onResume,
     * not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PCBStatistics.getInstance().recordActionOpenSettings();

        setContentView(R.layout.screen_settings);
        setTitle(RConf.getStr(R.string.settings));
        setIcon(R.drawable.ic_menu_settings);

        stopped = false;

        Log.debug("SWITCHING TO SETTINGS SCREEN");

        // Must run before loadAutoSyncSettings, which calls wifiBox.setVisibility and so needs
        // wifiBox already looked up here.
        this.configureDatabases();

        profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();

        // Guarantees a selected profile before the roaming and auto-sync loaders pass it to RConf
        // and before any later save reads it.
        if (profile == null) {
            profile = AndroidProfileStorageHandler.getInstance(this).createEmptySyncProfile("Default");
            AndroidProfileStorageHandler.getInstance(this).setSelectedProfile(profile);
        }

        // Roaming goes first because its radio buttons register this listener only when the
        // roaming feature is on; otherwise they stay null and are skipped in copyOrginalSettings.
        this.loadRoamingSettings();
        this.loadAutoSyncSettings();

        calendarsAvailable = AndroidAppointmentDB.Util.calendarsAvailable(getContentResolver());

        // The calendar, photo and video selection buttons are only shown when the
        // SelectiveBackup feature is enabled (off by default).
        Button btnCalendar = (Button) findViewById(R.id.buttonCalendarSelect);
        Button btnPhotoSelection = (Button) findViewById(R.id.buttonPhotoSelect);
        Button btnVideoSelection = (Button) findViewById(R.id.buttonVideoSelect);

        if (RConf.isFeatureEnabled("SelectiveBackup", false)) {
            // A single listener serves both the photo and the video button, because openGallery
            // picks the gallery type from the clicked view's id.
            View.OnClickListener goToGalleryClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openGallery(v, false);
                }
            };

            btnCalendar.setVisibility(View.VISIBLE);
            btnPhotoSelection.setVisibility(View.VISIBLE);
            btnVideoSelection.setVisibility(View.VISIBLE);

            btnCalendar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openCalendar(v, false);
                }
            });
            btnPhotoSelection.setOnClickListener(goToGalleryClickListener);
            btnVideoSelection.setOnClickListener(goToGalleryClickListener);
        }
        else {
            // With SelectiveBackup off the buttons stay INVISIBLE rather than GONE, so they keep
            // their space in the layout.
            btnCalendar.setVisibility(View.INVISIBLE);
            btnPhotoSelection.setVisibility(View.INVISIBLE);
            btnVideoSelection.setVisibility(View.INVISIBLE);
        }

        txtCOS = (TextView) findViewById(R.id.txtCOSDecription);
        btnCOS = (Button) findViewById(R.id.btnCOS);

        // The class-of-service section appears only when settings are kept on the server and the
        // AllowCOSChange feature is on; otherwise it keeps its layout visibility.
        if (isLoadRemoteSettings() && RConf.isFeatureEnabled("AllowCOSChange", false)) {
            View layoutCOS = findViewById(R.id.layout_cos);

            layoutCOS.setVisibility(View.VISIBLE);

            // This listener opens the web page configured in the AllowCOSChange feature
            // so the user can upgrade his COS.
            btnCOS.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The page address is the feature value for the selected profile, with a
                    // built-in fallback when the feature has no value; it is opened as an ordinary
                    // ACTION_VIEW intent.
                    String url = RConf.getFeatureValue("AllowCOSChange", AndroidProfileStorageHandler.getInstance(ScreenSettings.this).getSelectedProfile(), "http://www.vendor.example");
                    Intent newActivity = new Intent(android.content.Intent.ACTION_VIEW);

                    newActivity.setData(Uri.parse(url));
                    // request code of the COS web page
                    startActivityForResult(newActivity, ScreenAbstractDbSelection.REQ_CODE_COS);

                }
            });

        }

        // Each checkbox and the sync radio buttons report to onCheckedChanged, which opens
        // selectors and toggles the Wi-Fi option; the roaming buttons are registered in
        // loadRoamingSettings.
        radioManualSync.setOnCheckedChangeListener(this);
        backgroundSync.setOnCheckedChangeListener(this);

        msgBox.setOnCheckedChangeListener(this);
        booBox.setOnCheckedChangeListener(this);
        audBox.setOnCheckedChangeListener(this);
        vidBox.setOnCheckedChangeListener(this);
        imgBox.setOnCheckedChangeListener(this);
        conBox.setOnCheckedChangeListener(this);
        appBox.setOnCheckedChangeListener(this);
        wifiBox.setOnCheckedChangeListener(this);

        // Stops and restarts the content observer so that data-change watching starts afresh while
        // the screen is open.
        resetObservers();
    }

    /**
     * Copy current CheckBox settings
     */
    private void copyOrginalSettings() {

        // Rebuilt on every call so it picks up components found after earlier calls; entries are
        // null when their view was never looked up, as with the roaming buttons when the roaming
        // feature is off.
        settingsComponents = new CompoundButton[] {
            conBox, appBox, imgBox, vidBox, booBox, audBox, msgBox, wifiBox, backgroundSync, radioManualSync, checkRoamingSync, checkRoamingNoSync
        };

        // Null entries leave their slot untouched, and isSettingsChanged skips the same entries,
        // so they never count as changes.
        for (int i = 0; i < settingsComponents.length; i++) {
            if (settingsComponents[i] != null) {
                originalSettings[i] = settingsComponents[i].isChecked();
            }
        }
    }

    /**
     * Check if the user has changed any settings
     * 
     * @return true if changed
     */
    private boolean isSettingsChanged() {
        // Before the first snapshot settingsComponents is null and the method reports no change,
        // so back press then behaves normally and nothing is saved.
        if (settingsComponents != null) {
            for (int i = 0; i < settingsComponents.length; i++) {
                if (settingsComponents[i] != null) {
                    if (originalSettings[i] != settingsComponents[i].isChecked()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens the calendar selector only when the device has calendars; otherwise it shows an alert
     * that must be dismissed with OK. isAuto is recorded in the statistics to tell a
     * checkbox-triggered opening from a button press.
     */
    private void openCalendar(View v, boolean isAuto) {
        if (this.calendarsAvailable) {
            Intent i = new Intent(ScreenSettings.this, ScreenCalendarSelector.class);
            // request code of the calendar selector
            startActivityForResult(i, ScreenAbstractDbSelection.REQ_CODE_SELECT_CALENDAR);
            PCBStatistics.getInstance().recordActionOpenCalendar(isAuto);
        }
        else {
            AlertDialog dialog = new AlertDialog.Builder(ScreenSettings.this)
                    .setMessage(RConf.getStr(R.string.cal_no_cal_avail))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    }).create();

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Chooses the image or video gallery from the clicked view's id, so both the checkbox and the
     * selection button of a type open the same gallery; the result returns to onActivityResult
     * under the matching request code.
     */
    private void openGallery(View v, boolean isAuto) {
        Intent intent = new Intent(ScreenSettings.this, ScreenGallery.class);
        // Stays 0 if the id matches neither the photo nor the video views; the gallery then starts
        // with no gallery type extra.
        int requestCode = 0;

        switch (v.getId()) {
            case R.id.checkPhoto:
            case R.id.buttonPhotoSelect:
            {
                intent.putExtra("com.welrotec.pcb.democenter.galleryType", ScreenGallery.GalleryType.IMAGE);
                intent.putExtra("com.welrotec.pcb.democenter.isAuto", isAuto);
                // request code of the photo selector
                requestCode = ScreenAbstractDbSelection.REQ_CODE_SELECT_IMAGES;
            }
            break;
            case R.id.checkVideo:
            case R.id.buttonVideoSelect:
            {
                intent.putExtra("com.welrotec.pcb.democenter.galleryType", ScreenGallery.GalleryType.VIDEO);
                intent.putExtra("com.welrotec.pcb.democenter.isAuto", isAuto);
                // request code of the video selector
                requestCode = ScreenAbstractDbSelection.REQ_CODE_SELECT_VIDEOS;
            }
            break;
        }

        // The gallery is always told it was opened from the settings screen, whichever type was
        // chosen.
        intent.putExtra("com.welrotec.pcb.democenter.screenType", ScreenGallery.ScreenType.SETTINGS);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Reloads the stored settings on each return to the screen unless a selector result asked to
     * keep the current checkbox state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Returning here means any delayed selector launch has already happened, so a new check
        // may trigger another one.
        isDelaying = false;

        if (loadSettingsOnResume) {
            doLoadSettings();
        }

        // The skip applies to one resume only; the following resumes reload as usual.
        loadSettingsOnResume = true;

    }

    /**
     * With changes, save(true) takes over and finishes the screen once saving ends, so the default
     * back handling is not called; without changes the screen closes normally.
     */
    @Override
    public void onBackPressed() {

        if (isSettingsChanged()) {
            this.save(true);
        }
        else {
            super.onBackPressed();
        }

    }

    /**
     * Applies a selector result before onResume runs: a successful selection checks the matching
     * box. Tracking is switched off around these setChecked calls so that checking the box does
     * not reopen the selector it came from.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        trackCheckboxChanged = false;

        switch (requestCode) {
            case ScreenAbstractDbSelection.REQ_CODE_LOGIN:
                if (resultCode != Activity.RESULT_OK) {
                    // A login that did not succeed closes the settings screen.
                    finish();
                }
                break;
            case ScreenAbstractDbSelection.REQ_CODE_SELECT_IMAGES: // photo selector
                // Prevents the coming onResume from reloading stored values, which would undo the
                // checkbox set just below.
                loadSettingsOnResume = false;

                if (resultCode == Activity.RESULT_OK) {
                    imgBox.setChecked(true);
                }

                break;
            case ScreenAbstractDbSelection.REQ_CODE_SELECT_VIDEOS: // video selector
                loadSettingsOnResume = false;

                if (resultCode == Activity.RESULT_OK) {
                    vidBox.setChecked(true);
                }

                break;
            case ScreenAbstractDbSelection.REQ_CODE_SELECT_CALENDAR: // calendar selector
                loadSettingsOnResume = false;

                if (resultCode == Activity.RESULT_OK) {
                    appBox.setChecked(true);
                }

                break;
            case ScreenAbstractDbSelection.REQ_CODE_COS: // COS web page
                loadSettingsOnResume = false;
                break;

        }

        trackCheckboxChanged = true;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the checkboxes from the server states of the profile's data store items, then sets the
     * message, sync mode and Wi-Fi controls from profile values. It ends by taking the snapshot
     * that isSettingsChanged compares against, so nothing is reported as changed straight after
     * loading.
     */
    @Override
    protected void setRemoteSettings() {

        trackCheckboxChanged = false;

        // The profile is fetched again so that the values shown are those of the currently
        // selected profile.
        profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();
        Hashtable dataStoreItemList = profile.getDataStoreItemList();
        Enumeration pos = dataStoreItemList.elements();
        DataStoreItem dsi = null;

        // Server states: 1 = active, 0 = inactive, 2 = not available
        while (pos.hasMoreElements()) {
            dsi = (DataStoreItem) pos.nextElement();

            if (dsi.getDataType() == SCLEngine.fContacts) { // contacts
                if (dsi.getServerState() == DataStoreItem.SERVER_STATE_ACTIVATED) {
                    conBox.setChecked(true);
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_DEACTIVATED) {
                    conBox.setChecked(false);
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                    conBox.setChecked(false);
                    conBox.setVisibility(LinearLayout.GONE);
                }
            }
            else if (dsi.getDataType() == SCLEngine.fAppointments) { // appointments
                // With no calendars on the device the appointment checkbox is disabled instead of
                // set, unless the server does not allow appointments, in which case the whole row
                // is hidden.
                if (calendarsAvailable || dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                    if (dsi.getServerState() == DataStoreItem.SERVER_STATE_ACTIVATED) {
                        appBox.setChecked(true);
                    }
                    else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_DEACTIVATED) {
                        appBox.setChecked(false);
                    }
                    else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                        appBox.setChecked(false);
                        appLayout.setVisibility(LinearLayout.GONE);
                    }
                }
                else {
                    appBox.setEnabled(false);
                }
            }
            else if (dsi.getDataType() == SCLEngine.fTasks) {
                // tasks: ignore, same setting as appointments
            }
            else if (dsi.getDataType() == SCLEngine.fImages) { // images
                if (dsi.getServerState() == DataStoreItem.SERVER_STATE_ACTIVATED) {
                    imgBox.setChecked(true);
                    // Both activated and deactivated count as supported; only a not-allowed state
                    // leaves the flag untouched and hides the row.
                    this.supportImage = true;
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_DEACTIVATED) {
                    imgBox.setChecked(false);
                    this.supportImage = true;
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                    imgBox.setChecked(false);
                    imgLayout.setVisibility(LinearLayout.GONE);
                }
            }
            else if (dsi.getDataType() == SCLEngine.fVideo) { // videos
                if (dsi.getServerState() == DataStoreItem.SERVER_STATE_ACTIVATED) {
                    vidBox.setChecked(true);
                    this.supportVideo = true;
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_DEACTIVATED) {
                    vidBox.setChecked(false);
                    this.supportVideo = true;
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                    vidBox.setChecked(false);
                    vidLayout.setVisibility(LinearLayout.GONE);
                }
            }
            else if (dsi.getDataType() == SCLEngine.fAudio) { // audio
                if (dsi.getServerState() == DataStoreItem.SERVER_STATE_ACTIVATED) {
                    audBox.setChecked(true);
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_DEACTIVATED) {
                    audBox.setChecked(false);
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                    audBox.setChecked(false);
                    audBox.setVisibility(LinearLayout.GONE);
                }
            }
            else if (dsi.getDataType() == SCLEngine.fBookmarks) { // bookmarks
                if (dsi.getServerState() == DataStoreItem.SERVER_STATE_ACTIVATED) {
                    booBox.setChecked(true);
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_DEACTIVATED) {
                    booBox.setChecked(false);
                }
                else if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                    booBox.setChecked(false);
                    booBox.setVisibility(LinearLayout.GONE);
                }
            }
        }

        // Values other than 0, 1 and 2 leave the message checkbox and row as they were.
        int messagesValue = profile.getMessageBackup();

        if (messagesValue == 1) {
            msgBox.setChecked(true);
        }
        else if (messagesValue == 0) {
            msgBox.setChecked(false);
        }
        else if (messagesValue == 2) {
            msgBox.setChecked(false);
            msgLayout.setVisibility(LinearLayout.GONE);
        }

        // A sync type of 0 keeps the label chosen in loadAutoSyncSettings; type 1 shows the
        // automatic label and the Wi-Fi option, any other non-zero type shows the remind-me label
        // and hides the Wi-Fi option.
        if (profile.getSyncType() != 0) {
            if (profile.getSyncType() == 1) {
                backgroundSync.setText(RConf.getStr(R.string.settings_automatic_sync));
                wifiBox.setVisibility(LinearLayout.VISIBLE);
            }
            else {
                backgroundSync.setText(RConf.getStr(R.string.settings_remind_me_sync));
                wifiBox.setVisibility(LinearLayout.GONE);
            }
        }

        int autoSyncValue = profile.getBackgroundSync();

        // A background sync value of 2 also selects manual sync and additionally hides the message
        // row; other values leave both radio buttons unchanged.
        if (autoSyncValue == 1) {
            backgroundSync.setChecked(true);
            radioManualSync.setChecked(false);
        }
        else if (autoSyncValue == 0) {
            backgroundSync.setChecked(false);
            radioManualSync.setChecked(true);
        }
        else if (autoSyncValue == 2) {
            backgroundSync.setChecked(false);
            radioManualSync.setChecked(true);
            msgLayout.setVisibility(LinearLayout.GONE);
        }

        // For example, with WifiAutoBackup on, sync type 1 and an image store present the flag is
        // true; with sync type 1 but only contacts and audio stores it becomes false and wifiBox
        // is hidden.
        this.showOnlyMediaAutoBackupForWifi = (RConf.isFeatureEnabled("WifiAutoBackup", false) && (profile.getSyncType() == 1));
        this.showOnlyMediaAutoBackupForWifi = (this.showOnlyMediaAutoBackupForWifi & (this.supportImage || this.supportVideo));

        // The Wi-Fi option is visible only while automatic sync is selected, but its checked state
        // is loaded from the profile either way.
        if (this.showOnlyMediaAutoBackupForWifi) {
            if (backgroundSync.isChecked()) {
                wifiBox.setVisibility(LinearLayout.VISIBLE);
            }
            else {
                wifiBox.setVisibility(LinearLayout.GONE);
            }

            boolean autoSyncMediaWifiValue = profile.isBackgroundSyncMediaWifiOnly();
            wifiBox.setChecked(autoSyncMediaWifiValue);
        }
        else {
            wifiBox.setVisibility(LinearLayout.GONE);
        }

        // Re-enabled before the snapshot so that user clicks from now on can open the selectors.
        trackCheckboxChanged = true;

        // Copy all current CheckBox settings
        copyOrginalSettings();
    }

    /**
     * Local counterpart of setRemoteSettings: checked states come from each store item's isActive
     * flag instead of server states, and several types are hidden outright. It also ends with the
     * snapshot for change detection.
     */
    @Override
    protected void setLocalSettings() {

        trackCheckboxChanged = false;

        profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();
        Hashtable dataStoreItemList = profile.getDataStoreItemList();
        Enumeration pos = dataStoreItemList.elements();
        DataStoreItem dsi = null;

        while (pos.hasMoreElements()) {
            dsi = (DataStoreItem) pos.nextElement();
            switch (dsi.getDataType()) {
                case SCLEngine.fContacts: // contacts
                    if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                        conBox.setChecked(false);
                    }
                    else {
                        conBox.setChecked(dsi.isActive());
                    }

                    // The contacts checkbox is hidden in every case here; its checked state still
                    // comes from the item, so save keeps writing it back.
                    conBox.setVisibility(LinearLayout.GONE);
                    break;

                case SCLEngine.fAppointments: // appointments
                    // An already checked appointment box is left as it is; only an unchecked box
                    // is updated from the store item or disabled when no calendar exists.
                    if (!appBox.isChecked()) {
                        if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                            appLayout.setVisibility(LinearLayout.GONE);
                        }
                        else {
                            if (calendarsAvailable) {
                                appBox.setChecked(dsi.isActive());
                            }
                            else {
                                appBox.setEnabled(false);
                            }
                        }
                    }
                    break;

                case SCLEngine.fSMS: // messages
                    // Messages, bookmarks and audio are not offered in the local mode; their
                    // controls are hidden whenever the profile has such a store.
                    msgLayout.setVisibility(LinearLayout.GONE);
                    break;

                case SCLEngine.fImages: // images
                    if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                        imgLayout.setVisibility(LinearLayout.GONE);
                    }
                    else {
                        imgBox.setChecked(dsi.isActive());
                        this.supportImage = true;
                    }
                    break;

                case SCLEngine.fVideo: // videos
                    if (dsi.getServerState() == DataStoreItem.SERVER_STATE_NOT_ALLOWED) {
                        vidLayout.setVisibility(LinearLayout.GONE);
                    }
                    else {
                        vidBox.setChecked(dsi.isActive());
                        this.supportVideo = true;
                    }
                    break;

                case SCLEngine.fBookmarks: // bookmarks
                    booBox.setVisibility(LinearLayout.GONE);
                    break;

                case SCLEngine.fAudio: // audio
                    audBox.setVisibility(LinearLayout.GONE);
                    break;

            }
        }

        // Same Wi-Fi decision as in setRemoteSettings, using the support flags set by the loop
        // above.
        this.showOnlyMediaAutoBackupForWifi = (RConf.isFeatureEnabled("WifiAutoBackup", false) && (profile.getSyncType() == 1));
        this.showOnlyMediaAutoBackupForWifi = (this.showOnlyMediaAutoBackupForWifi & (this.supportImage || this.supportVideo));

        if (this.showOnlyMediaAutoBackupForWifi) {
            if (backgroundSync.isChecked()) {
                wifiBox.setVisibility(LinearLayout.VISIBLE);
            }
            else {
                wifiBox.setVisibility(LinearLayout.GONE);
            }

            boolean autoSyncMediaWifiValue = profile.isBackgroundSyncMediaWifiOnly();
            wifiBox.setChecked(autoSyncMediaWifiValue);
        }
        else {
            wifiBox.setVisibility(LinearLayout.GONE);
        }

        trackCheckboxChanged = true;

        // Copy all current CheckBox settings
        copyOrginalSettings();
    }

    /**
     * Reads the three sync features and sets the sync radio buttons from the profile defaults.
     * Remind-me has priority over automatic sync for both the label and the checked state.
     */
    private void loadAutoSyncSettings() {
        this.tableAutoSync = (LinearLayout) this.findViewById(R.id.layoutAutoSync);
        serverPushEnabled = RConf.isFeatureEnabled("ConfirmAutoSync", false);
        autoSyncEnabled = RConf.isFeatureEnabled("AutoSync", true);
        remindMeSyncEnabled = RConf.isFeatureEnabled("RemindMeOfSync", false);

        this.backgroundSync = (RadioButton) this.findViewById(R.id.RadioButtonAutoSync);
        this.radioManualSync = (RadioButton) this.findViewById(R.id.RadioButtonManualSync);

        // The automatic label is set first and replaced by the remind-me label when that feature
        // is enabled. The sync type can change it later in setRemoteSettings.
        backgroundSync.setText(RConf.getStr(R.string.settings_automatic_sync));

        if (remindMeSyncEnabled) {
            backgroundSync.setText(RConf.getStr(R.string.settings_remind_me_sync));
        }

        // Hidden here by default; setRemoteSettings, setLocalSettings or a later check of the
        // automatic radio button show it again when allowed.
        wifiBox.setVisibility(LinearLayout.GONE);

        RConf.isFeatureDefaultEnabled("ConfirmAutoSync", profile, false);
        boolean syncOnChangeOnDevice = RConf.isFeatureDefaultEnabled("AutoSync", profile, false);
        boolean syncOnRemindMe = RConf.isFeatureDefaultEnabled("RemindMeOfSync", profile, true);

        // With neither automatic nor remind-me sync available the whole sync choice is hidden, and
        // the radio buttons keep their layout defaults until the manual button is set below.
        if (!this.autoSyncEnabled && !this.remindMeSyncEnabled) {
            this.tableAutoSync.setVisibility(LinearLayout.GONE);
        }

        // For example, with RemindMeOfSync enabled and its profile default true, backgroundSync is
        // checked and the manual button is unchecked on the next line.
        if (remindMeSyncEnabled) {
            this.backgroundSync.setChecked(syncOnRemindMe);
        }
        else if (autoSyncEnabled) {
            this.backgroundSync.setChecked(syncOnChangeOnDevice);
        }
        // Keeps exactly one of the two sync radio buttons checked, whatever the features decided.
        this.radioManualSync.setChecked(!backgroundSync.isChecked());
    }

    /**
     * Shows the roaming choice only when the SyncOnRoaming feature is on, and selects one of its
     * two radio buttons from the profile default.
     */
    private void loadRoamingSettings() {
        this.syncOnRoamingEnabled = RConf.isFeatureEnabled("SyncOnRoaming", true);
        LinearLayout roamingBox = (LinearLayout) this.findViewById(R.id.LinearLayoutRoaming);

        if (!this.syncOnRoamingEnabled) {
            // none are visible
            roamingBox.setVisibility(LinearLayout.GONE);
        }
        else {
            roamingBox.setVisibility(LinearLayout.VISIBLE);

            // These lookups happen only inside this branch, so with the feature off both fields
            // stay null; save reads checkRoamingSync only behind the syncOnRoamingEnabled check.
            this.checkRoamingSync = (RadioButton) this.findViewById(R.id.RadioButtonRoamingSync);
            this.checkRoamingNoSync = (RadioButton) this.findViewById(R.id.RadioButtonNoRoamingSync);

            // The profile default decides the initial selection; it defaults to allowing sync
            // while roaming.
            boolean isActive = RConf.isFeatureDefaultEnabled("SyncOnRoaming", profile, true);

            if (isActive) {
                this.checkRoamingSync.setChecked(true);
            }
            else {
                this.checkRoamingNoSync.setChecked(true);
            }

            this.checkRoamingSync.setOnCheckedChangeListener(this);
            this.checkRoamingNoSync.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Binds each data type's checkbox and row and shows only the types whose database is enabled.
     * Hidden types are also unchecked so their state starts out off.
     */
    private void configureDatabases() {

        this.appLayout = (LinearLayout) this.findViewById(R.id.LinearLayoutAppointments);
        this.imgLayout = (LinearLayout) this.findViewById(R.id.LinearLayoutPhotos);
        this.vidLayout = (LinearLayout) this.findViewById(R.id.LinearLayoutVideos);
        this.msgLayout = (LinearLayout) this.findViewById(R.id.LinearLayoutMessages);

        this.conBox = (CheckBox) this.findViewById(R.id.checkContacts);
        this.appBox = (CheckBox) this.findViewById(R.id.checkAppointments);
        this.imgBox = (CheckBox) this.findViewById(R.id.checkPhoto);
        this.vidBox = (CheckBox) this.findViewById(R.id.checkVideo);
        this.booBox = (CheckBox) this.findViewById(R.id.checkBookmarks);
        this.audBox = (CheckBox) this.findViewById(R.id.checkAudio);
        this.msgBox = (CheckBox) this.findViewById(R.id.checkMessages);
        this.wifiBox = (CheckBox) this.findViewById(R.id.checkMediaAutoBackupInWifi);

        /*
         * Sync database elements
         */

        if (RConf.isDatabaseEnabled(SCLEngine.fContacts)) {
            this.conBox.setVisibility(LinearLayout.VISIBLE);
        }
        else {
            this.conBox.setChecked(false);
            this.conBox.setVisibility(LinearLayout.GONE);
        }

        // Appointments and tasks share one checkbox, so its row is shown when either database is
        // enabled.
        if (RConf.isDatabaseEnabled(SCLEngine.fAppointments) || RConf.isDatabaseEnabled(SCLEngine.fTasks)) {
            this.appLayout.setVisibility(LinearLayout.VISIBLE);
        }
        else {
            this.appBox.setChecked(false);
            this.appLayout.setVisibility(LinearLayout.GONE);
        }

        if (RConf.isDatabaseEnabled(SCLEngine.fImages)) {
            this.imgLayout.setVisibility(LinearLayout.VISIBLE);
        }
        else {
            this.imgBox.setChecked(false);
            this.imgLayout.setVisibility(LinearLayout.GONE);
        }

        if (RConf.isDatabaseEnabled(SCLEngine.fVideo)) {
            this.vidLayout.setVisibility(LinearLayout.VISIBLE);
        }
        else {
            this.vidBox.setChecked(false);
            this.vidLayout.setVisibility(LinearLayout.GONE);
        }

        if (RConf.isDatabaseEnabled(SCLEngine.fAudio)) {
            this.audBox.setVisibility(LinearLayout.VISIBLE);
        }
        else {
            this.audBox.setChecked(false);
            this.audBox.setVisibility(LinearLayout.GONE);
        }

        if (RConf.isDatabaseEnabled(SCLEngine.fBookmarks)) {
            this.booBox.setVisibility(LinearLayout.VISIBLE);
        }
        else {
            this.booBox.setChecked(false);
            this.booBox.setVisibility(LinearLayout.GONE);
        }

        /*
         * Backup database elements
         */

        // Message stuff

        if (RConf.isDatabaseEnabled(SCLEngine.fSMS)) {
            this.msgLayout.setVisibility(LinearLayout.VISIBLE);
        }
        else {
            this.msgBox.setChecked(false);
            this.msgLayout.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Writes the screen state into the selected profile: feature defaults as "true" or "false"
     * strings, one active flag per enabled data store, and the sync mode and Wi-Fi-only flag. It
     * then either uploads in the background or finishes at once. remainOnSettings controls only
     * whether a progress dialog is shown.
     */
    protected void save(boolean remainOnSettings) {
        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(ScreenSettings.this);
        profile = storageHandler.getSelectedProfile();

        // The roaming choice is stored as the text of checkRoamingSync's state, for example
        // "false" when the no-roaming button is selected.
        if (this.syncOnRoamingEnabled) {
            String value = String.valueOf(this.checkRoamingSync.isChecked());
            profile.setConfigValue("SyncOnRoaming.DefaultEnable", value);
        }

        // The one backgroundSync state is written under every sync feature that is enabled, so
        // automatic, remind-me and confirm sync defaults always agree.
        if (autoSyncEnabled) {
            profile.setConfigValue("AutoSync.DefaultEnable", String.valueOf(backgroundSync.isChecked()));
        }

        if (remindMeSyncEnabled) {
            profile.setConfigValue("RemindMeOfSync.DefaultEnable", String.valueOf(backgroundSync.isChecked()));
        }

        if (serverPushEnabled) {
            profile.setConfigValue("ConfirmAutoSync.DefaultEnable", String.valueOf(backgroundSync.isChecked()));
        }

        // When the roaming feature is off, ROAMING_DISABLE is recorded.
        if (this.syncOnRoamingEnabled && checkRoamingSync.isChecked()) {
            PCBStatistics.getInstance().recordActionSettingValue(ScreenSettings.ROAMING_ENABLE);
        }
        else {
            PCBStatistics.getInstance().recordActionSettingValue(ScreenSettings.ROAMING_DISABLE);
        }

        if (backgroundSync.isChecked()) {
            PCBStatistics.getInstance().recordActionSettingValue(ScreenSettings.AUTOMATIC_SYNC);
        }
        else {
            PCBStatistics.getInstance().recordActionSettingValue(ScreenSettings.MANUAL_SYNC);
        }

        profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();

        Hashtable dataStoreItemList = profile.getDataStoreItemList();
        DataStoreItem dsi = null;

        // contacts
        if (RConf.isDatabaseEnabled(SCLEngine.fContacts)) {
            dsi = getDataStoreItem(dataStoreItemList, SCLEngine.fContacts);

            // A store missing from the profile is created through the factory and added under its
            // data type, so that the checkbox state has an item to be stored in.
            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fContacts);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }

            dsi.setActive(conBox.isChecked());
        }

        // appointments
        if (RConf.isDatabaseEnabled(SCLEngine.fAppointments)) {
            dsi = getDataStoreItem(dataStoreItemList, SCLEngine.fAppointments);

            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fAppointments);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }
            dsi.setActive(appBox.isChecked());
        }

        // tasks
        if (RConf.isDatabaseEnabled(SCLEngine.fTasks)) {
            // Tasks take their active flag from the appointment checkbox, matching the single
            // shared row.
            dsi = getDataStoreItem(dataStoreItemList, SCLEngine.fTasks);

            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fTasks);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }

            dsi.setActive(appBox.isChecked());
        }

        // images
        if (RConf.isDatabaseEnabled(SCLEngine.fImages)) {
            dsi = getDataStoreItem(dataStoreItemList, SCLEngine.fImages);

            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fImages);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }
            dsi.setActive(imgBox.isChecked());
        }

        // videos
        if (RConf.isDatabaseEnabled(SCLEngine.fVideo)) {
            dsi = getDataStoreItem(dataStoreItemList, SCLEngine.fVideo);

            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fVideo);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }
            dsi.setActive(vidBox.isChecked());
        }

        // audio
        if (RConf.isDatabaseEnabled(SCLEngine.fAudio)) {
            dsi = getDataStoreItem(dataStoreItemList, SCLEngine.fAudio);

            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fAudio);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }
            dsi.setActive(audBox.isChecked());
        }

        // bookmarks
        if (RConf.isDatabaseEnabled(SCLEngine.fBookmarks)) {
            dsi = getDataStoreItem(dataStoreItemList, SCLEngine.fBookmarks);

            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fBookmarks);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }
            dsi.setActive(booBox.isChecked());
        }

        // messages
        if (RConf.isDatabaseEnabled(SCLEngine.fSMS)) {
            dsi = getDataStoreItem(dataStoreItemList, SCLEngine.fSMS);
            if (dsi == null) {
                dsi = DataStoreItemFactory.getDataStoreItem(SCLEngine.fSMS);
                dataStoreItemList.put(new Integer(dsi.getDataType()), dsi);
            }

            dsi.setActive(msgBox.isChecked());
        }

        // The list is put back on the profile and the profile is set as selected before the sync
        // mode and Wi-Fi flag are set on it.
        profile.setDataStoreItemList(dataStoreItemList);
        AndroidProfileStorageHandler.getInstance(this).setSelectedProfile(profile);

        // Stored as 1 for automatic or remind-me sync and 0 for manual sync.
        profile.setBackgroundSync(backgroundSync.isChecked() ? 1 : 0);

        // The Wi-Fi-only flag is true only when the option applies, is currently visible and is
        // checked; in every other case it is written as false.
        if (this.showOnlyMediaAutoBackupForWifi && (wifiBox.getVisibility() == LinearLayout.VISIBLE) && wifiBox.isChecked()) {
            profile.setBackgroundSyncMediaWifiOnly(true);
        }
        else {
            profile.setBackgroundSyncMediaWifiOnly(false);
        }

        // see if settings should be saved remote
        if (isLoadRemoteSettings()) {
            // The remote upload runs on its own thread. That thread dismisses the progress dialog,
            // shows the result and finishes the screen.
            // The progress dialog is shown only when the caller stays on this screen and the
            // activity is not already finishing. The slide menu passes false.
            if (remainOnSettings && !this.isFinishing()) {

                String title = RConf.getStr(R.string.please_wait);
                String message = RConf.getStr(R.string.saving_settings);
                m_ProgressDialog = new ProgressDialog(this);
                m_ProgressDialog.setTitle(title);
                m_ProgressDialog.setMessage(message);
                m_ProgressDialog.setIndeterminate(true);
                m_ProgressDialog.setCanceledOnTouchOutside(false);
                m_ProgressDialog.show();
            }

            // The upload does network work, so it runs off the UI thread; everything after it
            // happens in settingsSaver.
            Thread thread = new Thread(null, settingsSaver, "settingsSaverThread");
            thread.start();

        }
        else { // local
            // Without remote storage, saving ends here: observers restart, a confirmation toast is
            // shown and the screen closes.
            resetObservers();
            showSuccessToast();
            finish();
        }

    }

    /**
     * Handles every registered checkbox and radio button. With SelectiveBackup on, checking the
     * appointment, photo or video box by hand opens its selector; separately, the automatic sync
     * button toggles the Wi-Fi option.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

        // Unchecking never opens a selector, and neither does a change made while
        // trackCheckboxChanged is false or while a launch is already pending.
        if (RConf.isFeatureEnabled("SelectiveBackup", false) && isChecked) { // clicked
            if (this.trackCheckboxChanged && !this.isDelaying) {
                if (this.appBox != null && this.appBox == buttonView) {
                    // The launch is posted 200 ms later on a Handler of the current thread, and
                    // isDelaying blocks further launches until onResume clears it.
                    Handler handler = new Handler();
                    this.isDelaying = true;
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            openCalendar(buttonView, true);
                        }
                    }, 200);
                }
                else if ((this.imgBox != null && this.imgBox == buttonView) || (this.vidBox != null && this.vidBox == buttonView)) {
                    Handler handler = new Handler();
                    this.isDelaying = true;
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            openGallery(buttonView, true);
                        }
                    }, 200);
                }
            }
        }

        // Checking automatic sync shows the Wi-Fi option and turns it on, also in the profile;
        // checking manual sync leaves the option as it is, and unchecking automatic sync hides it.
        if (this.showOnlyMediaAutoBackupForWifi) {
            if (buttonView == this.backgroundSync) {
                if (this.backgroundSync.isChecked()) {
                    this.wifiBox.setVisibility(LinearLayout.VISIBLE);
                    this.profile.setBackgroundSyncMediaWifiOnly(true);
                    this.wifiBox.setChecked(true);
                }
                else {
                    this.wifiBox.setVisibility(LinearLayout.GONE);
                }
            }
        }
        else {
            // Where the option does not apply, any change hides wifiBox again.
            this.wifiBox.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Use a Runnable saving settings to remote database (if this is configured)
     */
    private Runnable settingsSaver = new Runnable() {
        // Runs on the worker thread started by save: it collects the main choices as 0/1 values,
        // uploads them and then closes the screen on the UI thread, on success and on failure.
        @Override
        public void run() {

            // Contacts, images and videos are always sent; the remaining keys depend on the
            // SettingsSavedRemotely version.
            Hashtable<String, Integer> settings = new Hashtable<String, Integer>();

            settings.put("Contacts", boolToInt(conBox.isChecked()));
            settings.put("Images", boolToInt(imgBox.isChecked()));
            settings.put("Videos", boolToInt(vidBox.isChecked()));

            // A profile without that feature value is treated as "version0".
            String currentSettingsValue = RConf.getFeatureValue("SettingsSavedRemotely", AndroidProfileStorageHandler.getInstance(ScreenSettings.this).getSelectedProfile(), "version0");

            // For "version1" and "version2" the appointment box is sent as Calendar together with
            // the sync mode; any other value sends it twice, as Appointments and as Tasks, with no
            // sync mode.
            if (currentSettingsValue.equals("version1") || currentSettingsValue.equals("version2")) {
                settings.put("Calendar", boolToInt(appBox.isChecked()));
                settings.put("BackgroundSync", boolToInt(backgroundSync.isChecked()));
            }
            else {
                settings.put("Appointments", boolToInt(appBox.isChecked()));
                settings.put("Tasks", boolToInt(appBox.isChecked()));
            }

            // Blocks this worker thread until the upload reports success or failure.
            boolean success = SyncSettingsHandler.getInstance(ScreenSettings.this).uploadUserSettings(settings);
            m_ProgressDialog.dismiss();

            if (success) {
                // Observers are restarted only after a successful upload, before the UI work is
                // posted.
                resetObservers();

                runOnUiThread(new Runnable() {
                    public void run() {
                        showSuccessToast();

                        // message backup info: 2 = not available, 0 = inactive, 1 = active
                        if (msgLayout.getVisibility() == LinearLayout.GONE) {
                            SyncSettingsHandler.getInstance(ScreenSettings.this).setMessageBackupInfo(2);
                        }
                        else if (!msgBox.isChecked()) {
                            SyncSettingsHandler.getInstance(ScreenSettings.this).setMessageBackupInfo(0);
                        }
                        else {
                            SyncSettingsHandler.getInstance(ScreenSettings.this).setMessageBackupInfo(1);
                        }

                        finish();
                    }
                });
            }
            else {
                // On failure a connection error toast is shown and the screen still closes; the
                // profile changes made by save before the upload remain.
                runOnUiThread(new Runnable() {
                    public void run() {
                        MessageHandler.showToast(getApplicationContext(), RConf.getStr(R.string.alert_connection_error), Toast.LENGTH_LONG);
                        finish();
                    }
                });
            }
        }

        // Maps a checked state to 1 and an unchecked one to 0 for the upload table.
        private Integer boolToInt(boolean checked) {
            return checked ? new Integer(1) : new Integer(0);
        }
    };

    /**
     * Saves without a progress dialog and only when something changed; an unchanged screen is left
     * to the slide menu.
     */
    @Override
    protected void onSlideMenuPressed() {
        if (isSettingsChanged()) {
            this.save(false);
        }
    }

    /**
     * Shown through the application context, so the toast is not tied to this activity, which
     * finishes right after.
     */
    private void showSuccessToast() {
        MessageHandler.showToast(this.getApplicationContext(), RConf.getStr(R.string.alert_settings_saved), Toast.LENGTH_SHORT);
    }

    private void resetObservers() {
        // The stop comes before the restart, so the observer starts again from a stopped state.
        DataChangeListener.stopContentObserver();
        DataChangeListener.restartContentObserver();
    }
}
