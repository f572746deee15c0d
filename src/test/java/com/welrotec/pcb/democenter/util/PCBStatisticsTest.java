/*
 * Checks that the app-open statistics event is sent again after failures, using a local statistics
 * server on port 18090 that logs every request it receives. The test makes that server fail the
 * app's first two requests and launches the main screen. It then waits for two failed attempts,
 * tears the screen down, and expects a third, successful attempt that repeats the same request.
 */
package com.welrotec.pcb.democenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.welrotec.pcb.democenter.ScreenMain;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PCBStatisticsTest {

    /** This app's app-open requests that reached the statistics stand-in since it had received {@code from} chars. */
    private static List<String> appOpens(int from, int count) throws Exception {
        List<String> found = new ArrayList<String>();
        // Polls for up to about 30 s (300 tries, 100 ms apart) and stops once count matches
        // arrive. It rebuilds the list on each pass, so a timeout returns fewer lines than asked
        // for.
        for (int i = 0; i < 300 && found.size() < count; i++) {
            Thread.sleep(100);
            found.clear();
            for (String line : received().substring(from).split("\n")) {
                // The trailing "&" on both tests makes them match whole parameter values, not
                // prefixes of longer ones.
                if (line.contains("action_name=mobileapp%2Fapp%2Fopen&") && line.contains("&cid=" + PCBStatistics.CID + "&")) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    private static String received() throws Exception {
        try (InputStream in = new URL("http://localhost:18090/statistics/received").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void appOpenIsRetriedAndSentOnForceSend() throws Exception {
        // Only log text after this offset counts, so requests from earlier tests are ignored.
        int before = received().length();
        Context app = RuntimeEnvironment.getApplication();
        // The statistics server answers the next two requests that contain "&cid=<CID>" with
        // failures.
        new URL("http://localhost:18090/stub/set?statistics.fail=2&statistics.failfor=%26cid%3D" + PCBStatistics.CID).openStream().close();
        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", 1).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ScreenMain> main = Robolectric.buildActivity(ScreenMain.class, launch).setup();
        assertEquals(2, appOpens(before, 2).size());
        // The third attempt is expected only after the screen has been paused, stopped and
        // destroyed.
        main.pause().stop().destroy();
        List<String> sent = appOpens(before, 3);
        // Each log line begins with a three-digit status and a space. For example, "500 GET
        // /statistics?..." becomes "GET /statistics?...".
        String event = sent.get(0).substring(4);
        assertEquals("[500 " + event + ", 500 " + event + ", 200 " + event + "]", sent.toString());
        assertTrue(event, event.matches("GET /statistics\\?idsite=1&rec=1&url=http%3A%2F%2Flocalhost%3A18090%2Fstatistics%2F"
                + "mobileapp%2Fapp%2Fopen&action_name=mobileapp%2Fapp%2Fopen&res=\\d+x\\d+&cid=" + PCBStatistics.CID
                + "&cdt=[-+%A0-9]+&_cvar=" + PCBStatistics.basicPara.replace("%", "\\%") + "&token_auth=localtoken"));
    }
}
