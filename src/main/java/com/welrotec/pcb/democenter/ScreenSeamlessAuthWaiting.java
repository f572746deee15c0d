/*
 * Waits for a broadcast that signals a received authentication SMS, and offers fallbacks when it
 * does not come. onCreate registers ReadSMSReceiver for READ_SMS and starts a 20 s timer on
 * timeoutHandler. When that timer fires, it shows the buttons for switching to credential login or
 * requesting authentication again. The receiver only sends a message to hasSMSChecker, which shows
 * a success dialog whose OK or cancel closes the screen. onNewIntent hides the buttons and
 * restarts the wait at 30 s, onDestroy unregisters the receiver and clears pending timers, and
 * Back stores credentials as the auth scheme and returns to ScreenMain.
 */
package com.welrotec.pcb.democenter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.util.MessageHandler;

public class ScreenSeamlessAuthWaiting extends PCBBaseActivity {

    public static final String READ_SMS = "com.welrotec.pcb.democenter.read_sms";
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while this screen
     * exists.
     */
    private ReadSMSReceiver receiver = new ReadSMSReceiver();

    private TextView txtAuthMessage;

    private TextView btnSwitchToCredentials;

    private TextView btnTryAgain;

    /**
     * Holds the pending timeout; onNewIntent and onDestroy clear it with
     * removeCallbacksAndMessages(null).
     */
    private Handler timeoutHandler = new Handler();

    /**
     * Any message reaching this handler shows the success dialog; the message content is not read.
     */
    private Handler hasSMSChecker = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // No dialog is shown once the activity is finishing, so a late broadcast does not open
            // a dialog on a closing screen.
            if (!ScreenSeamlessAuthWaiting.this.isFinishing()) {
                AlertDialog dialog = new AlertDialog.Builder(ScreenSeamlessAuthWaiting.this)
                        .setMessage(
                                RConf.getStr(R.string.account_sid_decrypt_success_message))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ScreenSeamlessAuthWaiting.this.finish();
                            }
                        })
                        .setPositiveButton(RConf.getStr(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScreenSeamlessAuthWaiting.this.finish();
                                    }
                                }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        isSlideMenuSupported = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_waiting);
        setTitle(RConf.getStr(R.string.account));
        setProgressBarIndeterminateVisibility(true);

        txtAuthMessage = (TextView) findViewById(R.id.txtAuthMessage);
        txtAuthMessage.setText(RConf.getStr(R.string.account_auth_message));

        IntentFilter filter = new IntentFilter(READ_SMS);
        this.registerReceiver(receiver, filter);

        // wait 20 seconds for the session id reception
        Handler handler = timeoutHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // show other option buttons after 20 seconds
                showButtons();
                setProgressBarIndeterminateVisibility(false);
            }
        }, 20000);
    }

    /**
     * Also called when a new intent arrives; it turns the spinner back on, undoing what the
     * timeout runnable turned off.
     */
    private void hideButtons() {
        setProgressBarIndeterminateVisibility(true);
        btnSwitchToCredentials = (TextView) findViewById(R.id.btnSwitchToCredentials);
        btnSwitchToCredentials.setVisibility(View.GONE);
        btnTryAgain = (TextView) findViewById(R.id.btnTryAgain);
        btnTryAgain.setVisibility(View.GONE);
    }

    private void showButtons() {

        btnSwitchToCredentials = (TextView) findViewById(R.id.btnSwitchToCredentials);
        String htmlString1 = "<u>"
                + RConf.getStr(R.string.btn_switch_to_credentials_login)
                        + "</u>";
        btnSwitchToCredentials.setText(Html.fromHtml(htmlString1));

        btnSwitchToCredentials.setVisibility(View.VISIBLE);
        btnSwitchToCredentials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes before starting the login screen, so Back from there does not return to
                // this waiting screen.
                finish();

                Intent i = new Intent(ScreenSeamlessAuthWaiting.this, ScreenRegistrationLogin.class);
                i.putExtra("com.welrotec.pcb.democenter.auth_type",
                                               2);
                i.putExtra("MANUAL", true);
                startActivity(i);
            }
        });

        btnTryAgain = (TextView) findViewById(R.id.btnTryAgain);
        String htmlString2 = "<u>"
                + RConf.getStr(R.string.btn_request_auth_again)
                        + "</u>";
        btnTryAgain.setText(Html.fromHtml(htmlString2));
        btnTryAgain.setVisibility(View.VISIBLE);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast only informs the user; the settings request below is started whether
                // or not a network is available.
                if (!AndroidEnvironmentHandler.isNetworkAvailable(ScreenSeamlessAuthWaiting.this)) {
                    MessageHandler.showNoConnectionToast(ScreenSeamlessAuthWaiting.this);
                }

                // retrieveSettings runs on a new thread, off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncSettingsHandler.getInstance(ScreenSeamlessAuthWaiting.this)
                                .retrieveSettings(3);
                    }
                }).start();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Drops any pending timeout so showButtons never runs after the screen is destroyed.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // save as default auth Basic
        SyncSettingsHandler.getInstance(this).setCurrentAuthScheme(
                SyncSettingsHandler.AUTH_CREDENTIALS);

        this.setResult(RESULT_CANCELED);
        // super.onBackPressed finishes this screen; ScreenMain is then started with
        // FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top of the stack is reused.
        super.onBackPressed();
        Intent i = new Intent(this, ScreenMain.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        hideButtons();

        // wait 30 seconds for the timeout of the SMS
        Handler handler = timeoutHandler;
        // Cancels the earlier timer first, so only the new 30 s timeout shows the buttons.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // show other option buttons after 30 secs timeout
                showButtons();
                setProgressBarIndeterminateVisibility(false);
            }
        }, 30000);
    }
    
    public class ReadSMSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only hands off to hasSMSChecker; the broadcast's intent and extras are not read.
            hasSMSChecker.sendEmptyMessage(-1);
        }
    }
}
