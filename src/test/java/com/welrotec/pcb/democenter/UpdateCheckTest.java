/*
 * Tests the update dialog the app shows at start, with the stub server on port 18090 supplying the
 * version values and APK URL. startWithUpdate writes those values, sets the two start preferences,
 * builds ScreenMain and polls SyncApp.getUpdateDialog until a dialog shows; each test then checks
 * its message and buttons. clear blanks the optional, mandatory and URL values after every test so
 * the next one starts without an update.
 */
package com.welrotec.pcb.democenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubProcess;

/** The update check at start. The app is made in each test, after the stub server has its versions. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateCheckTest {

    /**
     * StubProcess.ensure runs before the request so the stub server is up; the reply is not read.
     */
    static void stub(String query) throws Exception {
        StubProcess.ensure();
        new URL("http://localhost:18090/stub/set?" + query).openStream().close();
    }

    @After
    public void clear() throws Exception {
        stub("update.optional=&update.mandatory=&update.url=");
    }

    private Activity startWithUpdate(String version) throws Exception {
        stub(version + "&update.url=http%3A%2F%2Flocalhost%3A18090%2Fapp.apk");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", 1).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(ScreenMain.class, launch).setup().get();
        // Up to 200 rounds of a 50 ms sleep and a main-looper idle, about ten seconds, stopping as
        // soon as an update dialog exists.
        for (int i = 0; i < 200 && SyncApp.getUpdateDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(SyncApp.getUpdateDialog().isShowing());
        return main;
    }

    @Test
    public void optionalUpdateAsksOnTheCurrentScreen() throws Exception {
        Activity main = startWithUpdate("update.optional=1.1");
        AlertDialog dialog = SyncApp.getUpdateDialog();
        assertEquals(main.getString(R.string.conf_optional_update_message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining clears the app's stored dialog and leaves the current screen running.
        assertNull(SyncApp.getUpdateDialog());
        assertFalse(main.isFinishing());

        ((SyncApp) main.getApplication()).onUpdateAvailable("http://localhost:18090/app.apk", false);
        SecurityManager none = System.getSecurityManager();
        // The replacement permits every permission, so the original can be put back in finally,
        // and turns System.exit into a SecurityException carrying the status.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exited = null;
        try {
            SyncApp.getUpdateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        } catch (SecurityException e) {
            exited = e.getMessage();
        } finally {
            System.setSecurityManager(none);
        }
        // Accepting must exit with status 0; the browser intent was started on the application
        // before that, so it is read from there.
        assertEquals("exit 0", exited);
        Intent browser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18090/app.apk", browser.getDataString());
    }

    @Test
    public void mandatoryUpdateOffersOnlyOk() throws Exception {
        // With both a mandatory and an optional version set, the mandatory message is shown, with
        // only an OK button and the negative one hidden.
        Activity main = startWithUpdate("update.mandatory=2&update.optional=1.1");
        AlertDialog dialog = SyncApp.getUpdateDialog();
        assertEquals(main.getString(R.string.alert_mandatory_update_message), shadowOf(dialog).getMessage());
        assertEquals(main.getString(R.string.btn_ok), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
