/*
 * Checks that a failed HTTPS settings request is reported to the stub server. The raw settings are
 * rewritten so ssomanager.osp is reached over https on port 18091, parsed with RemoteCustoHandler
 * and installed as the app's RConf. ScreenMain and ScreenSettings are then started, and the stub's
 * record of received failure reports is polled until new text appears, which must match one
 * expected line.
 */
package com.welrotec.pcb.democenter.handler;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.cylevan.core.remotecusto.RemoteCustoHandler;
import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.ScreenMain;
import com.welrotec.pcb.democenter.ScreenSettings;
import com.welrotec.pcb.democenter.SyncApp;
import com.welrotec.pcb.democenter.customization.AndroidRemoteCustoHandler;
import com.welrotec.pcb.democenter.customization.RConf;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class ServerLoggingHandlerTest {

    private static String received() throws Exception {
        // The whole text the stub has received on /httpsfailure so far.
        try (InputStream in = new URL("http://localhost:18090/httpsfailure/received").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void sslFailureOfSettingsRequestIsLogged() throws Exception {
        // Only text past this length is checked, so reports from earlier runs do not count.
        int before = received().length();
        Context app = RuntimeEnvironment.getApplication();
        String xml = new String(app.getResources().openRawResource(R.raw.settings).readAllBytes(), StandardCharsets.UTF_8)
                .replace("http://localhost:18090/ssomanager.osp", "https://localhost:18091/ssomanager.osp");
        RemoteCustoHandler variant = new RemoteCustoHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(variant);
        reader.parse(new InputSource(new StringReader(xml)));
        AndroidRemoteCustoHandler.setConfig((RConf) variant.getResponse());

        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", 1).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(ScreenMain.class, launch).setup();
        Robolectric.buildActivity(ScreenSettings.class).setup();
        String log = "";
        // Up to 100 polls 100 ms apart, about ten seconds, until new text appears.
        for (int i = 0; i < 100 && log.isEmpty(); i++) {
            Thread.sleep(100);
            log = received().substring(before).trim();
        }
        // Pipe-separated fields: installation id, device fields, app version 1.0.x, time as eight
        // digits then three two-digit parts, an empty Cert (hence two spaces), roaming NO and
        // HTTPSConnWasPossible NO; the log is the failure message.
        assertTrue(log, log.matches("200 POST /httpsfailure InstID: " + SyncApp.getInstallationId() + " \\| Man: .+ \\| Mod: .+"
                + " \\| OSVer: .+ \\| ID: SyncML \\| AppVer: 1\\.0\\..+ \\| Time: \\d{8}:\\d\\d:\\d\\d:\\d\\d \\| Cert:  \\| ErrMsg: .+"
                + " \\| WifiCon: (YES|NO) \\| RoamingCon: NO \\| HTTPSConnWasPossible: NO"));
    }
}
