package com.welrotec.pcb.democenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.services.AlertHelper;
import com.welrotec.pcb.democenter.util.MessageHandler;
import com.welrotec.pcb.democenter.util.SettingsResponseObject;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This abstract class overrides {@link #onCreate(Bundle)} and
 * retrieves user settings from the local drive or from a remote server.
 */
public abstract class ScreenAbstractDbSelection extends PCBBaseActivity implements DialogInterface.OnCancelListener {

  /**
   * The request code for login operations.
   */
  protected static final int REQ_CODE_LOGIN = 10;
  /**
   * The request code for picture selector operations.
   */
  protected static final int REQ_CODE_SELECT_IMAGES = 11;
  /**
   * The request code for video selector operations.
   */
  protected static final int REQ_CODE_SELECT_VIDEOS = 12;
  /**
   * The request code for calendar selector operations.
   */
  protected static final int REQ_CODE_SELECT_CALENDAR = 13;
  /**
   * The request code for COS operations.
   */
  protected static final int REQ_CODE_COS = 14;
  /**
   * Auto-sync setting flag.
   */
  protected boolean autoSyncEnabled;

  /**
   * Remind me on sync (when set) setting flag.
   */
  protected boolean remindMeSyncEnabled;

  /**
   * Server push setting flag.
   */
  protected boolean serverPushEnabled;

  /**
   * Sync on roaming (when set) setting flag.
   */
  protected boolean syncOnRoamingEnabled;

  /**
   * The ProgressDialog.
   */
  protected ProgressDialog m_ProgressDialog;

  /**
   * The SyncProfile.
   */
  protected SyncProfile profile;

  /**
   * Activity status information.
   */
  protected boolean stopped;

  /**
   * Boolean specifying whether the default user settings should be loaded from the local drive or from a remote server.
   */
  private boolean loadRemoteSettings = false;

  /**
   * An implementation of the Runnable interface which is charged with retrieving user settings
   * from a remote server.
   */
  protected Runnable settingsLoader = new Runnable() {
    private SettingsResponseObject settingsObj;

    public void run() {
      // This runs on the AsyncTask's background thread; every UI change below is posted with
      // runOnUiThread.
      this.settingsObj = SyncSettingsHandler.getInstance(ScreenAbstractDbSelection.this).retrieveSettings(-1);

      // Once the activity is stopped, the result is dropped without touching the UI.
      if (ScreenAbstractDbSelection.this.stopped) {
        return;
      }

      final int retval = this.settingsObj.returnCode;
      ScreenAbstractDbSelection.this.m_ProgressDialog.dismiss();

      // Code 1 is a credentials failure. The toast appears only when credentials were stored; in
      // every case the user is sent to log in, with the result coming back under REQ_CODE_LOGIN.
      if (retval == SyncSettingsHandler.AUTHENTICATION_FAILED) {
        //Credentials issue
        if (AndroidSyncProfile.hasStoredCredentials(ScreenAbstractDbSelection.this)) {
          ScreenAbstractDbSelection.this.runOnUiThread(new Runnable() {
              public void run() {
                MessageHandler.showAuthenticationFailedToast(ScreenAbstractDbSelection.this);
              }
          });
        }
        //Request user to login
        final Intent loginIntent = new Intent(ScreenAbstractDbSelection.this, ScreenRegistrationLogin.class);

        ScreenAbstractDbSelection.this.startActivityForResult(loginIntent, ScreenAbstractDbSelection.REQ_CODE_LOGIN);
      } else if (retval < 0) {
        // General error
        if (retval == SyncSettingsHandler.NETWORK_ERROR) {
          // Connection error
          ScreenAbstractDbSelection.this.runOnUiThread(new Runnable() {
              public void run() {
                MessageHandler.showToast(ScreenAbstractDbSelection.this, RConf.getStr(R.string.alert_connection_error), Toast.LENGTH_LONG);
                ScreenAbstractDbSelection.this.finish();
              }
          });
        } else if (retval == SyncSettingsHandler.GENERAL_ERROR) {
          ScreenAbstractDbSelection.this.runOnUiThread(new Runnable() {
              public void run() {
                MessageHandler.showToast(ScreenAbstractDbSelection.this, RConf.getStr(R.string.sync_result_general_error), Toast.LENGTH_LONG);
                ScreenAbstractDbSelection.this.finish();
              }
          });
        } else {

          // Display a dialog box with the error description
          ScreenAbstractDbSelection.this.runOnUiThread(new Runnable() {
              public void run() {
                try {
                  // The dialog may already have been dismissed above, so it is checked before
                  // being dismissed again.
                  if (ScreenAbstractDbSelection.this.m_ProgressDialog.isShowing()) {
                    ScreenAbstractDbSelection.this.m_ProgressDialog.dismiss();
                  }
                  final AlertDialog alertDialog = new AlertDialog.Builder(ScreenAbstractDbSelection.this)
                  .setMessage(RConf.getStr(R.string.alert_http_loading_error))
                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                      public void onClick(final DialogInterface dialog, final int which) {
                        ScreenAbstractDbSelection.this.finish();
                      }
                  })
                  .create();
                  alertDialog.setCanceledOnTouchOutside(false);
                  alertDialog.show();
                } catch (final Exception ex) { };
              }
          });
        }
      } else  {
        // Loading successful
        ScreenAbstractDbSelection.this.runOnUiThread(new Runnable() {
            public void run() {
              ScreenAbstractDbSelection.this.setRemoteSettings();
            }
        });
      }
    }
  };


  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read once per creation; doLoadSettings relies on it to pick remote or local loading.
    this.loadRemoteSettings = RConf.isFeatureEnabled("SettingsSavedRemotely", false);
  }

  /**
   * Displays a loading wait dialog.
   */
  private void displayLoadingWaitDialog() {
    final String title = RConf.getStr(R.string.please_wait);
    final String message = RConf.getStr(R.string.retrieving_settings);

    this.m_ProgressDialog = new ProgressDialog(this);
    this.m_ProgressDialog.setTitle(title);
    this.m_ProgressDialog.setMessage(message);
    this.m_ProgressDialog.setIndeterminate(true);
    // Back cancels the dialog and finishes the activity through onCancel, but the background load
    // keeps running; only the stopped flag makes its result be dropped.
    this.m_ProgressDialog.setCancelable(true);
    this.m_ProgressDialog.setOnCancelListener(this);
    this.m_ProgressDialog.setCanceledOnTouchOutside(false);
    this.m_ProgressDialog.show();
  }

  /**
   * Checks whether the default user settings should be loaded from
   * a remote server or from the local drive.
   * @return true if user settings should be loaded remotely.
   */
  protected boolean isLoadRemoteSettings() {
    return this.loadRemoteSettings;
  }

  /**
   * Gets a {@link DataStoreItem} by its data type.
   * @param dataStoreItemList a list of DatatStoreItems.
   * @param dataType the data type to look for.
   * @return a DatatStoreItem, or null if none matches.
   */
  protected static DataStoreItem getDataStoreItem(final Hashtable dataStoreItemList, final int dataType) {
    final Enumeration pos = dataStoreItemList.elements();
    DataStoreItem item;

    while (pos.hasMoreElements()) {
      item = (DataStoreItem) pos.nextElement();
      if (item.getDataType() == dataType) {
        return item;
      }
    }

    item = null;
    return item;
  }

  /**
   * Retrieves user settings from the local drive or from a remote server.
   */
  protected void doLoadSettings() {
    // The remote path is asynchronous and applies settings later, through setRemoteSettings. The
    // local path applies them before returning.
    if (this.isLoadRemoteSettings()) {
      // Loading settings from remote server
      final SettingsLoaderTask task = new SettingsLoaderTask();
      task.execute();
    } else {
      this.setLocalSettings();
    }
  }

  /**
   * Applies the locally stored user settings.
   */
  protected abstract void setLocalSettings();

  /**
   * Loads user settings retrieved from the remote server.
   */
  protected abstract void setRemoteSettings();

  /**
   * Loads user settings from a remote server in the background.
   */
  private class SettingsLoaderTask extends AsyncTask<Void, Void, Void> {

    /**
     * Runs on the UI thread before doInBackground, so the wait dialog exists before the loader
     * dismisses it.
     */
    @Override
    protected void onPreExecute() {
      ScreenAbstractDbSelection.this.displayLoadingWaitDialog();
    }

    @Override
    protected Void doInBackground(final Void... params) {
      // Loading settings from remote server
      ScreenAbstractDbSelection.this.settingsLoader.run();
      return null;
    }

    /**
     * Left empty because the loader posts its own UI work.
     */
    @Override
    protected void onPostExecute(final Void result) {
    }
  }

  public void onCancel(final DialogInterface dialog) {
    this.m_ProgressDialog.dismiss();
    this.finish();
  }

  /**
   * Sets a Yes/No dialog.
   * @param message the Message to display.
   */
  protected void buildYNDialog(final String message) {
    AlertHelper.setPositiveButtonLabel(RConf.getStr(R.string.btn_yes));
    AlertHelper.setNegativeButtonLabel(RConf.getStr(R.string.btn_no));
    AlertHelper.setMessage(message);
  }
}
