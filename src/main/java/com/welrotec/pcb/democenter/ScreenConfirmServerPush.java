/*
 * Asks the user in a dialog whether to synchronise after the remote data has changed. Yes starts
 * the BackgroundSync service and closes the screen; No, or cancelling the dialog, just closes it,
 * so the activity never stays open without its dialog.
 */
package com.welrotec.pcb.democenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.services.BackgroundSync;
import com.welrotec.pcb.democenter.util.Log;

public class ScreenConfirmServerPush extends PCBBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isSlideMenuSupported = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_confirm_server_push);

        AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(RConf.getStr(R.string.conf_remote_data_changed))
        .setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startBackGroundSync();
            }
        })
        .setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create();

        // Touching outside does not dismiss the dialog, so only the buttons or a cancel, such as
        // the back key, end it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Finishing on cancel keeps the activity from being left open with no dialog shown.
            public void onCancel(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    private void startBackGroundSync() {
        Log.debug("BACKGROUND SYNC STARTED BY ConfirmServerPushScreen");

        Intent backgroundSyncIntent = new Intent(this, BackgroundSync.class);
        backgroundSyncIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        backgroundSyncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These extras are read by BackgroundSync to configure this run.
        backgroundSyncIntent.putExtra("noMedia", false);
        backgroundSyncIntent.putExtra("isSas", true);
        startService(backgroundSyncIntent);
        // The screen closes once the service has been started.
        finish();
    }
}
