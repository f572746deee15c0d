package com.welrotec.pcb.democenter.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.welrotec.pcb.democenter.AccountJobsTest;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings server replies as each format version reads them, the profile's state rules and the SMS SID. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsHandlerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AccountJobsTest.forget(SyncSettingsHandler.class, AndroidProfileStorageHandler.class);
    }

    /** The handler a run of the app with SettingsSavedRemotely set to the version picks. */
    SyncSettingsHandler handler(String version) throws Exception {
        AccountJobsTest.settingsXml("version2", version);
        AccountJobsTest.forget(SyncSettingsHandler.class);
        return SyncSettingsHandler.getInstance(app);
    }

    SyncProfile profile() {
        return AndroidProfileStorageHandler.getInstance(app).getSelectedProfile();
    }

    DataStoreItem item(int type) {
        return (DataStoreItem) profile().getDataStoreItemList().get(type);
    }

    @Test
    public void version0Reply() throws Exception {
        SyncSettingsHandler handler = handler("version0");
        assertEquals(1, handler.buildResponseObject("ExceptionCode: 1\r\nContacts: 2\r\n").returnCode);
        assertTrue(item(1).isActive());
        assertEquals(0, handler.buildResponseObject("ExceptionCode: 0\r\nContacts: 1\r\nImages: 0\r\n").returnCode);
        assertTrue(item(1).isActive());
        assertFalse(item(32).isActive());
        assertEquals(0, item(32).getServerState());
        // missing keys count as not allowed
        assertEquals(2, item(2).getServerState());
        assertEquals(2, item(64).getServerState());
        assertEquals(2, profile().getMessageBackup());
        assertEquals(0, profile().getSyncType());
    }

    @Test
    public void version1And2RepliesAndClassOfService() throws Exception {
        for (String version : new String[] {"version1", "version2"}) {
            SyncSettingsHandler handler = handler(version);
            assertEquals(1, handler.buildResponseObject("ExceptionCode: 1\r\n").returnCode);
            assertEquals(1, handler.buildResponseObject("ExceptionCode: 21\r\n").returnCode);
            assertEquals(1, handler.buildResponseObject("ExceptionCode:\r\n").returnCode);
            String reply = "ExceptionCode: 0\r\nCOSContacts: 9\r\nCOSCalendar: 0\r\nCOSImages: 10\r\nCOSVideos: 0\r\n"
                    + "COSSyncType: 1\r\nContacts: 1\r\nImages: 1\r\nVideos: 0\r\nSID: s1\r\n";
            assertEquals(0, handler.buildResponseObject(reply).returnCode);
            assertTrue(item(1).isActive());
            // a class of service of 10 or more does not allow the type, whatever its state
            assertFalse(item(32).isActive());
            assertEquals(2, item(32).getServerState());
            assertFalse(item(64).isActive());
            assertEquals(0, item(64).getServerState());
            // missing optional keys
            assertEquals(2, item(2).getServerState());
            assertEquals(2, profile().getBackgroundSync());
            assertEquals(1, profile().getSyncType());
            assertEquals(version.equals("version2") ? "s1" : "", profile().getSSOSessionID(app));
        }
    }

    @Test
    public void smsSidIsDecryptedWithTheAuthKey() throws Exception {
        SyncSettingsHandler handler = handler("version2");
        handler.setAuthReqId(app, "r1");
        handler.setAuthKey(app, "key-0042");
        Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("key-0042".getBytes(StandardCharsets.UTF_8), "Blowfish"),
                new IvParameterSpec(new byte[8]));
        StringBuilder sms = new StringBuilder("democenter://getSID?reqId=r1&encryptedSID=0123456789abcdef");
        for (byte b : cipher.doFinal("sid-7".getBytes(StandardCharsets.UTF_8))) {
            sms.append(String.format("%02x", b));
        }
        assertFalse(SMSSeamlessAuthReceiver.processSMSContent(app, handler, sms.toString().replace("r1", "r2")));
        assertTrue(SMSSeamlessAuthReceiver.processSMSContent(app, handler, sms.toString()));
        assertEquals("sid-7", profile().getSSOSessionID(app));
        assertEquals("", handler.getAuthKey());
        assertEquals("", handler.getAuthReqId(app));
    }
}
