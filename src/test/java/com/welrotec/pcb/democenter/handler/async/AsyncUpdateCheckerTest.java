/*
 * Checks which update, if any, AsyncUpdateChecker reports for an app version against the versions
 * the stub server offers. Each check sets the server's optional and mandatory versions through its
 * control URL, then calls doInBackground directly on the test thread and maps the returned table
 * to none, optional or mandatory.
 */
package com.welrotec.pcb.democenter.handler.async;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which server version counts as newer than the app's (its last version field is not compared). */
@RunWith(RobolectricTestRunner.class)
public class AsyncUpdateCheckerTest {

    private static String check(String app, String server) throws Exception {
        new URL("http://localhost:18090/stub/set?" + server).openStream().close();
        Hashtable<String, String> found = new AsyncUpdateChecker(RuntimeEnvironment.getApplication(), null)
                .doInBackground(app);
        // A null table means no update; otherwise only the MandatoryUpdateVersion key decides
        // between mandatory and optional.
        return found == null ? "none" : found.containsKey("MandatoryUpdateVersion") ? "mandatory" : "optional";
    }

    @After
    public void clear() throws Exception {
        // Empties both server versions after each test, so no offer is left for the next one.
        check("1", "update.optional=&update.mandatory=");
    }

    @Test
    public void versionRules() throws Exception {
        assertEquals("none", check("1.2.7", "update.optional="));
        assertEquals("optional", check("1.2.7", "update.optional=1.3"));
        // 1.10 must count as newer than 1.2.7, so the fields are compared as numbers; as text, 1.1
        // would sort before 1.2.
        assertEquals("optional", check("1.2.7", "update.optional=1.10"));
        assertEquals("optional", check("1.2.7", "update.optional=2"));
        assertEquals("optional", check("1.2.7", "update.optional=1.2.0"));
        assertEquals("none", check("1.2.7", "update.optional=1.2"));
        assertEquals("none", check("1.2.7", "update.optional=1.1.9"));
        assertEquals("none", check("1.2.7", "update.optional=1"));
        assertEquals("optional", check("1.2.7", "update.optional=1.x.1"));
        // A newer mandatory version wins; when it is not newer, as with 1.2 below, the optional
        // version is still judged on its own.
        assertEquals("mandatory", check("1.2.7", "update.mandatory=1.3&update.optional=1.4"));
        assertEquals("optional", check("1.2.7", "update.mandatory=1.2&update.optional=1.4"));
        assertEquals("none", check("1.2.7", "update.mandatory=1.2&update.optional=1.1"));
    }
}
