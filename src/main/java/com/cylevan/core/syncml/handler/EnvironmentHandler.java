package com.cylevan.core.syncml.handler;

import com.cylevan.core.syncml.datatypes.SyncProfile;

/**
 * Device and client facts for the sync engine; only getVendor depends on the profile, so its
 * answer may differ between profiles.
 */
public interface EnvironmentHandler {

    /**
     * Return the actual environment.
     */
    public String getVendor(SyncProfile profile);

    /**
     * Return the actual version of the client
     */
    public String getVersion();

    /**
     * Return the actual model name of the client
     */
    public String getModel();

    /**
     * Return the IMEI, which is a unique number assigned to every device.
     */
    public String getIMEI();

    /**
     * Check is the WiFi is connected
     */
    public boolean isWiFiConnected();

    /**
     * Check is the APN is connected
     */
    public boolean isAPNConnected();
}
