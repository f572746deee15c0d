/*
 * Handles incoming SMS broadcasts to pick up a session ID for the selected sync profile, but only
 * while neither the current nor the last auth scheme of SyncSettingsHandler is AUTH_CREDENTIALS.
 * Data-SMS bodies are rebuilt from PDU user data, while the text path waits and then scans the
 * inbox, deleting the first message it accepts. Both paths pass the body to processSMSContent. It
 * matches the prefix and the stored request id, decrypts the SID with the stored key, saves it on
 * the profile, clears the pending request and broadcasts a refresh.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.welrotec.pcb.democenter.customization.RConf;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SMSSeamlessAuthReceiver extends BroadcastReceiver {
    private static final String ACTION_PLAIN_TEXT = "android.provider.Telephony.SMS_RECEIVED";
    private static final String ACTION_BINARY = "android.intent.action.DATA_SMS_RECEIVED";

    public static final String VALID_PATTERN = "^.*:2013$";

    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(
            SMS_CONTENT_URI, "inbox");

    @Override
    public void onReceive(Context context, Intent intent) {
        readSMS(context, intent);
    }

    public static void readSMS(Context context, Intent intent) {
        Log.d("O3SIS", "SMS COME : " + intent.getAction());
        // Both auth-scheme checks must pass; the broadcast action must then match the mode chosen
        // by isBinarySMSMode, or nothing happens.
        if(SyncSettingsHandler.getInstance(context).getCurrentAuthScheme() != SyncSettingsHandler.AUTH_CREDENTIALS && SyncSettingsHandler.getInstance(context).getLastAuthScheme(context) != SyncSettingsHandler.AUTH_CREDENTIALS) {
            String action = intent.getAction();
            if (SMSSeamlessAuthReceiver.isBinarySMSMode()) {
                if (action.equals(ACTION_BINARY)) {
                    readBinarySMS(context, intent);
                }
            } else {
                if (action.equals(ACTION_PLAIN_TEXT)) {
                    readPlainTextSMS(context);
                }
            }
        }
    }

    private static void readBinarySMS(final Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            SmsMessage[] msgs;
            StringBuffer body = new StringBuffer();
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                byte[] data = msgs[i].getUserData();
                for (int index = 0; index < data.length; ++index) {
                    body.append(Character.toString((char) data[index]));
                }
            }

            SyncSettingsHandler handler = SyncSettingsHandler.getInstance(context);
            // The result is not acted on here; a data SMS has no inbox row to delete.
            if (processSMSContent(context, handler, body.toString())) {
            }
        }
    }

    private static void readPlainTextSMS(Context context) {
        // wait 4 seconds
        try {
            // An interrupt ends the four-second wait early and is otherwise ignored.
            java.lang.Thread.sleep(4000l);
        } catch (InterruptedException ex) {
        }

        final String WHERE_CONDITION = null;
        final String SORT_ORDER = "date DESC";
        // There is no selection, so every inbox row is read, newest first, and the loop stops at
        // the first body processSMSContent accepts.
        Cursor cursor = context.getContentResolver().query(SMS_INBOX_CONTENT_URI, new String[]{"_id", "thread_id", "address", "person", "date", "body"}, WHERE_CONDITION, null, SORT_ORDER);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                Log.d("seamlessauth", "count: " + count);
                if (count > 0) {
                    String smsBody;
                    long smsId;
                    SyncSettingsHandler handler;
                    while (cursor.moveToNext()) {
                        smsId = cursor.getLong(0);

                        handler = SyncSettingsHandler.getInstance(context);

                        smsBody = cursor.getString(5);
                        if (SMSSeamlessAuthReceiver.processSMSContent(context, handler, smsBody)) {
                            // The row is deleted by its _id through the base SMS URI, and the
                            // break ensures at most one message is consumed per call.
                            int deletedSMS = context.getContentResolver().delete(SMS_CONTENT_URI, "_id == '" + smsId + "'", null);
                            Log.d("seamlessauth", "delete sms : " + deletedSMS + " , " + smsBody);
                            break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    public static boolean processSMSContent(Context context, SyncSettingsHandler handler, String smsBody) {
        final String reqID;

        if (smsBody == null) {
            return false;
        }

        smsBody = smsBody.trim();

        reqID = handler.getAuthReqId(context);
        String key = handler.getAuthKey();

        // Without a pending request id and key there is nothing to match against, so the message
        // is left untouched.
        if (reqID == null || reqID.trim().length() <= 0 || key == null || key.trim().length() <= 0) {
            return false;
        }

        // get current user profile
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

        String seamless_param_root_url = RConf.getFeatureValue("SeamlessAuthentication", profile, "") + "://getSID?";
        Log.d("seamlessauth", "reqID: " + reqID + " , smsBody: " + smsBody);

        if (!smsBody.startsWith(seamless_param_root_url)) {
            return false;
        }

        final String param = smsBody.substring(seamless_param_root_url.length());

        // Cannot find reqID or encryptedSID
        if (param.indexOf("reqId=" + reqID) == -1 || param.indexOf("encryptedSID=") == -1) {
            return false;
        }

        // The value is everything after the first '=' in the matching part.
        String[] buf = StringUtil.split(param, "&", -1);
        for (int i = 0; i < buf.length; ++i) {
            String value = buf[i];
            if (value.startsWith("encryptedSID")) {
                String encryptSID = value.substring(value.indexOf('=') + 1);
                // Only the text after the first 16 characters is decrypted. A 40-character value
                // keeps its last 24 hex digits, which become 12 bytes.
                if(encryptSID.length() > 16) {
                    encryptSID = encryptSID.substring(16);
                }

                try {
                    SecretKeySpec key_spec = new SecretKeySpec(key.getBytes("UTF-8"), "Blowfish");
                    Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
                    // Blowfish has an 8-byte block, so the IV is 8 bytes; every byte of it is
                    // zero. CFB with NoPadding lets the ciphertext be any length.
                    IvParameterSpec IvParameters = new IvParameterSpec(new byte[8]);
                    cipher.init(Cipher.DECRYPT_MODE, key_spec, IvParameters);
                    byte[] decode = cipher.doFinal(hexToBytes(encryptSID));
                    // The bytes are decoded with the platform default charset.
                    String sessionID = new String(decode);

                    profile.setSSOSessionID(context, sessionID);
                    // The stored request id and key are removed before the broadcast, so a later
                    // copy of the same message no longer matches.
                    handler.removeReqId_Key(context);

                    Intent updateSingleProfileIntent = new Intent();
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped applications get the
                    // broadcast too.
                    updateSingleProfileIntent.addFlags(android.content.Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    updateSingleProfileIntent.setAction("com.welrotec.pcb.democenter.read_sms");
                    context.sendBroadcast(updateSingleProfileIntent);

                    return true;
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException | InvalidAlgorithmParameterException ex) {
                    // After a failure the loop moves on to any later encryptedSID part; if none
                    // succeeds, the method returns false.
                    Log.e("seamlessauth", "decrypt SID failed", ex);
                }
            }
        }

        return false;
    }

    /**
     * Returns null for null or fewer than two characters. An odd trailing digit is dropped: "abc"
     * gives size 1, so the result is {0xab}. Non-hex pairs throw NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if(hex == null || hex.length() < 2) {
            return null;
        }

        int size = hex.length() / 2;
        byte[] buffer = new byte[size];
        for(int i = 0; i < size; ++i) {
            Integer value = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            // Values above 127 wrap on the cast: "ff" parses to 255 and is stored as -1.
            byte b = (byte) value.intValue();
            buffer[i] = b;
        }
        return buffer;
    }

    /**
     * Always true, so readSMS acts only on DATA_SMS_RECEIVED broadcasts.
     */
    public final static boolean isBinarySMSMode() {
        return true;
    }

    /**
     * Returns 2013 both when the literal parses and from the fallback.
     */
    public final static int getBinarySMSPort() {
        try {
            return Integer.parseInt("2013");
        } catch(RuntimeException ex) {
            return 2013;
        }
    }
}
