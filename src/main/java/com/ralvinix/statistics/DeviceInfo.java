package com.ralvinix.statistics;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.welrotec.pcb.democenter.SyncApp;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;

import java.util.Locale;

/**
 * Device details sent with the statistics events.
 */
class DeviceInfo {

    public static String getCarrier(Context context) {
        return AndroidEnvironmentHandler.getCarrier(context);
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getOS() {
        return "Android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return the screen size as "WxH", e.g. "480x800"
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * @return the installation id as 16 hex characters
     */
    public static String getTrackingID(Context context) {
        return String.format("%016x", Long.parseLong(SyncApp.getInstallationId()));
    }
}
