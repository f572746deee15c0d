/*
 * Checks that the Robolectric application is SyncApp and that RConf already holds the raw settings
 * at start: the stub server as base URL and the ConvergedMediaSync feature enabled.
 */
package com.welrotec.pcb.democenter.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrotec.pcb.democenter.SyncApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RConfTest {

    @Test
    public void applicationStartsWithRawSettings() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SyncApp);
        assertEquals("http://localhost:18090", RConf.getStr("BaseURL", ""));
        assertTrue(RConf.isFeatureEnabled("ConvergedMediaSync", false));
    }
}
