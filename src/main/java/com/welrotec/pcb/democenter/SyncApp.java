/*
 * Sets up process-wide state when the application starts and routes update-check results to a
 * dialog. onCreate first stores the context, then creates or reads a persisted installation id and
 * records whether the build is debuggable. It then initialises logging, optionally the media sync
 * engine, the library factories, local customization, statistics and, if the AutoUpdate feature is
 * on, an asynchronous update check. The checker calls back onUpdateAvailable, which needs an
 * Activity to own the dialog. When no Activity has been registered through setCurrentActivity, the
 * result is stored and replayed on the next registration. Static getters expose the context, id,
 * debug flag and open update dialog.
 */
package com.welrotec.pcb.democenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.welrotec.pcb.democenter.customization.LocalCustomizationHandler;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.AndroidDataStoreItem;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.welrotec.pcb.democenter.handler.AndroidPersistentStorageHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.async.AsyncUpdateChecker;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.MediaSyncEngine;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import java.util.Random;

/**
 * Application level operations handled here.
 */
public class SyncApp extends Application implements AsyncUpdateChecker.AppUpgradeListener {

    /**
     * Trace file path passed to MediaSyncEngine.init; used only when the ConvergedMediaSync
     * feature is enabled.
     */
    private static final String LIBRARY_TRACES_LOG_FILE = "/o3sis_trace.txt";
    /**
     * Assigned in onCreate, so getContext returns null if called before the application has been
     * created.
     */
    private static Context context;
    private static String installationId = null;
    private static boolean isDebuggable;
    /**
     * Dialog shown by either upgrade path; onCreate and every button and cancel handler reset it
     * to null.
     */
    private static AlertDialog updateDialog = null;
    public static boolean isLaunched = false;
    /**
     * Owner Activity for the upgrade dialogs; null means none is registered, and onUpdateAvailable
     * then stores the result instead of showing it.
     */
    private Activity currentActivity;
    private String pendingUpdateUrl;
    /**
     * Boxed so that null marks "no update result waiting"; a non-null value means pendingUpdateUrl
     * holds a result to replay.
     */
    private Boolean pendingUpdateMandatory;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so that code run later in onCreate can already reach the context through
        // getContext.
        context = this;

        SharedPreferences genPrefs = getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
        // The id is generated only when the private preferences have none, so it is kept across
        // later starts; nextLong can be negative, giving a string such as "-123".
        String instId = genPrefs.getString("inst_id", null);
        if (null == instId) {
            Random rand = new Random(System.currentTimeMillis());
            instId = String.valueOf(rand.nextLong());
            SharedPreferences.Editor edit = genPrefs.edit();
            edit.putString("inst_id", instId);
            // commit writes synchronously, so the new id is persisted before startup continues.
            edit.commit();
        }
        installationId = instId;

        // Tests the FLAG_DEBUGGABLE bit of the application flags; any non-zero result means the
        // bit is set.
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        Log.init();

        if (RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
            MediaSyncEngine.getInstance(this).init(LIBRARY_TRACES_LOG_FILE);
        }

        // These implementation classes are registered before initRemoteCustomization and
        // PCBStatistics.init run, so any factory use inside those calls sees them.
        StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
        SimpleDateFormat.setImplementation(SimpleDateFormat.class);
        SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
        DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);
        initRemoteCustomization();
        // Receivers and services of a process started in the background record notices too.
        PCBStatistics.init(this);

        // The installed version name is passed to AsyncUpdateChecker, with this object as both
        // context and listener; the result comes back later through onUpdateAvailable.
        boolean isUpgradeCheckEnabled = RConf.isFeatureEnabled("AutoUpdate", false);
        if (isUpgradeCheckEnabled) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String currentVersion = pInfo.versionName;
                Log.debug("Current Application Version: " + currentVersion);
                updateDialog = null;

                AsyncUpdateChecker upgradeChecker = new AsyncUpdateChecker(this, this);
                // execute returns at once, so the result can arrive before any Activity has been
                // registered; the pending fields cover that case.
                upgradeChecker.execute(new String[] { currentVersion });
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /** Returns a random unique app instance id. */
    public static String getInstallationId() {
        return installationId;
    }

    /** Returns whether the current build is a debug build. */
    public static boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Return the context of the application
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Loads settings.xml and, only when that load succeeds and no profile is selected yet, creates
     * an empty profile named "Default" and selects it; a start with an already selected profile
     * leaves it unchanged.
     */
    private void initRemoteCustomization() {
        LocalCustomizationHandler customizationHandler = new LocalCustomizationHandler(this);
        boolean isLoaded = customizationHandler.loadLocalCustomization("settings.xml");

        if (isLoaded && (AndroidProfileStorageHandler.getInstance(this).getSelectedProfile() == null)) {
            SyncProfile profile = AndroidProfileStorageHandler.getInstance(this).createEmptySyncProfile("Default");
            AndroidProfileStorageHandler.getInstance(this).setSelectedProfile(profile);
        }
    }

    /**
     * Forced upgrade: the only button opens the download URL and then exits the process, and
     * cancelling also exits, so the app cannot continue past this dialog. It needs a non-null
     * currentActivity, which onUpdateAvailable checks.
     */
    private void showMandadoryUpgradeDialog(final String downloadUrl) {
        updateDialog = new AlertDialog.Builder(currentActivity).setMessage(R.string.alert_mandatory_update_message)
                .setNeutralButton(RConf.getStr(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateDialog = null;
                        dialog.dismiss();

                        // Open the download URL in a browser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(downloadUrl));
                        // NEW_TASK is needed because the browser is started from the application
                        // context rather than from an Activity.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            SyncApp.this.startActivity(browserIntent);
                        } catch (RuntimeException e) {
                        } finally {
                            // In finally, so the process exits even when no browser can take the
                            // intent and the RuntimeException is swallowed.
                            System.exit(0);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateDialog = null;
                        System.exit(0);
                    }
                }).create();
        // Stops touches outside the dialog from dismissing it, so only the buttons or a cancel can
        // close it.
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
    }

    /**
     * Optional upgrade: "yes" opens the URL and exits the process, while "no" and cancel only
     * clear updateDialog and leave the app running.
     */
    private void showOptionalUpgradeDialog(final String downloadUrl) {
        updateDialog = new AlertDialog.Builder(currentActivity)
            .setMessage(R.string.conf_optional_update_message)
            .setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateDialog = null;
                    dialog.dismiss();

                    // Open the download URL in a browser
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(downloadUrl));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SyncApp.this.startActivity(browserIntent);
                    System.exit(0);
                }
            })
            .setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateDialog = null;
                    dialog.dismiss();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    updateDialog = null;
                }
            })
            .create();
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
    }

    /**
     * Returns the open update dialog, or null once a handler or onCreate has cleared it.
     */
    public static AlertDialog getUpdateDialog() {
        return updateDialog;
    }

    /**
     * Passing null unregisters the Activity. The pending marker is cleared before the replay, so
     * the replayed call shows the dialog once rather than storing it again. Example: a mandatory
     * result arrives with no Activity, then setCurrentActivity(a) shows the forced dialog on a.
     */
    void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
        if (currentActivity != null && pendingUpdateMandatory != null) {
            boolean mandatory = pendingUpdateMandatory;
            pendingUpdateMandatory = null;
            onUpdateAvailable(pendingUpdateUrl, mandatory);
        }
    }

    @Override
    public void onUpdateAvailable(String url, boolean mandatory) {
        // If no activity is registered, the update notice waits for the next one.
        if (currentActivity != null) {
            if (mandatory) {
                showMandadoryUpgradeDialog(url);
            } else {
                showOptionalUpgradeDialog(url);
            }
        } else {
            // A later result arriving while one is already pending overwrites the earlier URL and
            // flag.
            pendingUpdateUrl = url;
            pendingUpdateMandatory = mandatory;
        }
    }

}
