/*
 * Shows the result of a finished sync, using the intent extras for status text, status code,
 * result image and retry options. For an OK or partial status, it adds one line for each enabled
 * database whose data store in the selected profile had adds, deletes or updates in the last sync.
 * When no line is added, it hides the stats panel. It then offers either a Details button or a
 * Try-again button, depending on the auto-retry feature, how the sync was started, the configured
 * delay and the status. Every button finishes the activity; Try again also schedules a
 * BackgroundSyncThread with the stored refresh options and delay.
 */
package com.welrotec.pcb.democenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.Syncher;
import com.welrotec.pcb.democenter.util.BackgroundSyncThread;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.MessageHandler;
import com.welrotec.pcb.democenter.util.PerfLogger;
import com.cylevan.core.syncml.Status;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class ScreenEndOfSync extends PCBBaseActivity {

    /**
     * Intent extra keys that callers use to pass the refresh flag, the refresh options map and
     * whether the user started the sync.
     */
    public static final String IS_REFRESH = "screenendofsync_refresh";
    public static final String IS_REFRESH_OPTIONS = "screenendofsync_refresh_options";
    public static final String IS_STARTED_MANUALLY = "screenendofsync_is_manual";

    private boolean isRefresh;
    private HashMap<Integer, Boolean> isRefreshOptions;
    private boolean isStartedManually;

    /**
     * Set to true by setStr whenever it adds a stats line; it is read after all five database
     * checks.
     */
    private boolean weHadAtLeastOneChange;
    /**
     * Filled from RConf.getFeatureAutoRetryValue; element 0 is the retry delay in seconds, and the
     * whole array is passed to BackgroundSyncThread.start.
     */
    private int[] delaySecond;

    /** Holds the reference to the current <code>SyncProfile</code>. */
    private SyncProfile profile;

    /** @see android.app.Activity#onCreate(android.os.Bundle) */
    public void onCreate(Bundle savedInstanceState) {
        isSlideMenuSupported = false;
        super.onCreate(savedInstanceState);

        Log.debug("SWITCHING TO SYNC RESULT SCREEN");
        setContentView(R.layout.screen_sync_result);

        // The synchronizing flag is cleared as soon as the result screen is created, before any
        // profile check.
        Syncher.getInstance().setSynchronizing(false);
        profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();

        // Without a selected profile, the layout is shown but no text, image or button handling is
        // set up.
        if (profile != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.statsLayout);
            ImageView syncResultImage = (ImageView) findViewById(R.id.SyncResult);
            TextView txtStatus = (TextView) findViewById(R.id.txtSyncInfo);

            txtStatus.setText(getIntent().getExtras().getString("textToDisplay"));

            View.OnClickListener onButtonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // finish() only marks the activity to close, so the switch below still runs
                    // and can start ScreenSummary or the retry.
                    finish();
                    switch (v.getId()) {
                        // OK button
                        case R.id.btnOK:
                            break;

                            // Details button
                        case R.id.btn_details:
                            Intent intent = new Intent(ScreenEndOfSync.this, ScreenSummary.class);
                            startActivity(intent);
                            break;

                            // Try later button
                        case R.id.btn_try_again:
                            // A refresh sync is rescheduled with operation type 4, any other sync
                            // with 3.
                            int operationType = (isRefresh) ? 4 : 3;
                            BackgroundSyncThread.start(ScreenEndOfSync.this, -1, false, delaySecond, 0, isRefresh, isRefreshOptions, operationType);
                            MessageHandler.showTryLaterToast(ScreenEndOfSync.this);
                            break;
                    }
                }
            };

            Button btnOK = (Button) findViewById(R.id.btnOK);
            btnOK.setOnClickListener(onButtonClickListener);

            Button btnDetails = (Button) findViewById(R.id.btn_details);
            btnDetails.setOnClickListener(onButtonClickListener);

            Button btnTryLater = (Button) findViewById(R.id.btn_try_again);
            btnTryLater.setOnClickListener(onButtonClickListener);

            int syncStatus = getIntent().getExtras().getInt("syncStatus");
            int syncResultImageId = getIntent().getExtras().getInt("syncResultImageId");
            syncResultImage.setImageResource(syncResultImageId);

            isRefresh = getIntent().getExtras().getBoolean(IS_REFRESH, false);
            // The cast is unchecked, and the result is null when the caller passed no options.
            isRefreshOptions = (HashMap<Integer, Boolean>) getIntent().getExtras().getSerializable(IS_REFRESH_OPTIONS);
            isStartedManually = getIntent().getExtras().getBoolean(IS_STARTED_MANUALLY, false);

            // generate the stats of the sync
            weHadAtLeastOneChange = false;
            Log.debug("weHadAtLeastOneChange=" + weHadAtLeastOneChange);

            Log.debug("syncStatus=" + syncStatus);
            // Change statistics are shown only for a full or partial success; any other status
            // hides the stats panel.
            if (syncStatus == Status.fOK || syncStatus == Status.fPartial) {
                if (RConf.isDatabaseEnabled(SCLEngine.fContacts)) {
                    setStr(layout, getSyncedStrings(SCLEngine.fContacts, R.string.sync_result_contacts_updated));
                }

                if (RConf.isDatabaseEnabled(SCLEngine.fImages)) {
                    setStr(layout, getSyncedStrings(SCLEngine.fImages, R.string.sync_result_images_updated));
                }

                if (RConf.isDatabaseEnabled(SCLEngine.fVideo)) {
                    setStr(layout, getSyncedStrings(SCLEngine.fVideo, R.string.sync_result_videos_updated));
                }

                if (RConf.isDatabaseEnabled(SCLEngine.fAudio)) {
                    setStr(layout, getSyncedStrings(SCLEngine.fAudio, R.string.sync_result_audios_updated));
                }

                if (RConf.isDatabaseEnabled(SCLEngine.fAppointments)) {
                    setStr(layout, getSyncedStrings(SCLEngine.fAppointments, R.string.sync_result_appointments_updated));
                }

                Log.debug("weHadAtLeastOneChange=" + weHadAtLeastOneChange);
                if (!weHadAtLeastOneChange) {
                    LinearLayout layoutParent = (LinearLayout) findViewById(R.id.statsLayoutParent);
                    layoutParent.setVisibility(View.GONE);

                    // This tests ScreenSync's current status rather than the local syncStatus, so
                    // a partial result with no changes keeps the text passed in the intent.
                    if(ScreenSync.getCurrentSyncStatus() == Status.fOK) {
                        txtStatus.setText(RConf.getStr(R.string.sync_result_data_uptodate));
                    }
                }
            } else {
                Log.debug("syncStatus=" + syncStatus);
                LinearLayout layoutParent = (LinearLayout) findViewById(R.id.statsLayoutParent);
                layoutParent.setVisibility(View.GONE);
            }

            // Trace summary: each data store adds a line with its client database and the sum of
            // its six add, delete and update counters. For example, 2 client adds and 1 server
            // update give ":3"; stores left out of the last sync log 0.
            if (Log.TRACE_FILE_LOG) {
                StringBuffer buf = new StringBuffer();
                buf.append("SUMMARY  ");
                Hashtable<Integer, DataStoreItem> dataStoreItemList = profile.getDataStoreItemList();
                Enumeration<DataStoreItem> elems = dataStoreItemList.elements();
                DataStoreItem dsi;
                int changes;
                while (elems.hasMoreElements()) {
                    changes = 0;
                    dsi = elems.nextElement();
                    if (dsi.isIncludedInLastSync()) {
                        changes += dsi.getM_AddClient();
                        changes += dsi.getM_AddServer();
                        changes += dsi.getM_DelClient();
                        changes += dsi.getM_DelServer();
                        changes += dsi.getM_UpdClient();
                        changes += dsi.getM_UpdServer();
                    }
                    buf.append("\n").append(dsi.getClientDB()).append(':').append(changes);
                }

                PerfLogger.startLogging();
                PerfLogger.debug(buf.toString());
                PerfLogger.stopLogging();
            }

            // if feature is enabled check if value is >0
            boolean allowTryAgain = RConf.isFeatureEnabled("SyncAutoRetry", false);
            if (allowTryAgain) {
                try {
                    delaySecond = RConf.getFeatureAutoRetryValue(profile);
                    int tryAgainInSecs = delaySecond[0];
                    // Try again stays allowed only if the user started the sync, the delay is
                    // positive and the status is fFail or fNetworkError. For example, manual, 30
                    // seconds and a network error keep it; the same sync with status fOK drops it.
                    if (!isStartedManually || tryAgainInSecs <= 0 ||
                            (syncStatus != Status.fFail &&
                                    syncStatus != Status.fNetworkError)) {
                        allowTryAgain = false;
                    }
                } catch (RuntimeException e) {
                    delaySecond = null;
                    allowTryAgain = false;
                }
            }

            // Exactly one of Details and Try again is visible.
            if (allowTryAgain) {
                btnDetails.setVisibility(View.GONE);
                btnTryLater.setVisibility(View.VISIBLE);
            } else {
                btnDetails.setVisibility(View.VISIBLE);
                btnTryLater.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null string means "no changes" and adds nothing; a non-null one is appended as a centred
     * line and records that at least one change was shown.
     */
    private void setStr(LinearLayout layout, String str) {
        if (str != null) {
            weHadAtLeastOneChange = true;
            TextView txt = new TextView(this);
            txt.setText(str);
            txt.setPadding(5, 5, 5, 5);
            txt.setTextSize(17.0f);
            txt.setGravity(Gravity.CENTER);
            txt.setTextColor(getResources().getColor(R.color.color_text_default));
            layout.addView(txt);
        }
    }

    /**
     * Returns the text for textID only when the store for db took part in the last sync and its
     * add, delete and update counts on both sides sum above zero; failure counts are not included.
     * For example, AC=0 and US=2 give the text, while all zeros give null.
     */
    private String getSyncedStrings(int db, int textID) {
        String retval = null;
        Hashtable<Integer, DataStoreItem> dataStoreItemList = profile.getDataStoreItemList();
        DataStoreItem dsi = getDataStoreItem(dataStoreItemList, db);

        // Find out which database this data store belongs to
        int databaseId = dsi.getDataType();
        if (RConf.isDatabaseEnabled(databaseId)) {
            Log.debug("database:" + textID);

            Log.debug("AC" + dsi.getM_AddClient());
            Log.debug("AS" + dsi.getM_AddServer());
            Log.debug("UC" + dsi.getM_UpdClient());
            Log.debug("US" + dsi.getM_UpdServer());
            Log.debug("DC" + dsi.getM_DelClient());
            Log.debug("DS" + dsi.getM_DelServer());
            Log.debug("FC" + dsi.getM_FailClient());
            Log.debug("FS" + dsi.getM_FailServer());
            Log.debug("dsi.isIncludedInLastSync()=" + dsi.isIncludedInLastSync());

            if (dsi.isIncludedInLastSync()) {
                if (dsi.getM_AddClient() + dsi.getM_AddServer() +
                        dsi.getM_DelClient() + dsi.getM_DelServer() +
                        dsi.getM_UpdClient() + dsi.getM_UpdServer() > 0) {
                    retval = (String) RConf.getStr(textID);
                }
            }
        }

        return retval;
    }

    /**
     * Linear scan that returns the first store whose data type matches, or null when none does;
     * the scan order of Hashtable elements is unspecified.
     */
    private DataStoreItem getDataStoreItem(Hashtable<Integer, DataStoreItem> dataStoreItemList, int dataType) {
        DataStoreItem retDsi = null;
        Enumeration<DataStoreItem> dsis = dataStoreItemList.elements();
        while (dsis.hasMoreElements()) {
            DataStoreItem dsi = dsis.nextElement();
            if (dsi.getDataType() == dataType) {
                retDsi = dsi;
                break;
            }
        }
        return retDsi;
    }

}
