package com.ralvinix.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the prime class capturing the recorded actions. A single instance of this
 * class is used to enable tracking for one app.
 *
 * You MUST enable tracking using {@link WelrotecStatistics#enable()} before actions are recorded.
 *
 * Actions are recorded using the {@link #recordAction(String, String)} methods.
 */
public class WelrotecStatistics {
    /**
     * Static and shared by all instances. init() sets it, and isEnable() stays false while it is
     * null.
     */
    public static String CID;
    /**
     * Static and already URL-encoded. Each constructor call overwrites it.
     */
    public static String basicPara;
    /**
     * The enable_ flag indicates if WelrotecStatistics has been started properly.
     */
    protected boolean enable_;

    private ConnectionQueue queue_;

    private EventQueue eventQueue_;

    /**
     * dispatchInterval
     */
    private int dispatchInterval = 60;
    /**
     * maxBuffer
     */
    private int maxBuffer = 10;
    /**
     * maxConnectionRetry.
     */
    private int maxConnectionRetry = 0;

    private Timer timer_;

    protected WelrotecStatistics() {
    }

    /**
     * Construct Statistics instance, initialize the application context as well as the base information list.
     * @param context   Application Context
     * @param tokenAuth  Statistics authentication token
     * @param serverUrl  Statistics server URL
     * @param siteID    Unique id for application
     * @param maxBuffer event number buffered before sending to server immediately
     * @param maxConnectionRetry the retry count during the network issue
     * @param dispatchInterval the dispatch interval
     */
    protected WelrotecStatistics(Context context, String tokenAuth, String serverUrl, int siteID, int maxBuffer, int maxConnectionRetry, int dispatchInterval) {

        this.dispatchInterval = dispatchInterval;
        this.maxConnectionRetry = maxConnectionRetry;

        this.maxBuffer = maxBuffer;

        queue_ = new ConnectionQueue(maxConnectionRetry);
        eventQueue_ = new EventQueue(context, siteID);

        // The first run comes one interval after construction, then one comes every interval. For
        // example, 60 gives 60000 ms. java.util.Timer rejects a period of zero or less, so
        // dispatchInterval must be positive.
        timer_ = new Timer();
        timer_.schedule(new TimerTask() {
            public void run() {
                onTimer();
            }
        }, this.dispatchInterval * 1000, this.dispatchInterval * 1000);
        init(context, serverUrl, tokenAuth);
        String carrier = DeviceInfo.getCarrier(context);
        // Stays "unknown" if the package lookup fails.
        String version = "unknown";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The keys are the custom variable slots. Slot "2" is left out when the carrier is null or
        // blank. getCustomVariables keeps at most five entries, so all of these fit.
        Hashtable<String, String[]> values = new Hashtable<String, String[]>();
        values.put("1", new String[]{"_sdk_version", "1.0"});
        if (carrier != null && carrier.trim().length() != 0) {
            values.put("2", new String[]{"_carrier", carrier});
        }
        values.put("3", new String[]{"_app_identifier", context.getApplicationContext().getPackageName() + ":" + version});
        values.put("4", new String[]{"_locale", DeviceInfo.getLocale()});
        values.put("5", new String[]{"_os", DeviceInfo.getOS() + ":" + DeviceInfo.getOSVersion()});
        basicPara = URLEncoder.encode(getCustomVariables(values));
    }

    /**
     * Enable the recording of app usage information. You MUST call this before
     * any actions are recorded by the WelrotecStatistics class.
     */
    public void enable() {
        enable_ = true;
    }

    /**
     * Use this method to send the data earlier than the dispatch interval.
     */
    public void forceSend() {
        // Only the connection queue is ticked. Events still buffered in eventQueue_ wait for the
        // timer or for maxBuffer.
        if (queue_ != null)
            queue_.tick();
    }

    /**
     * custom variables parsing method
     *
     * @param variables Map<String, String[]> variables mapping.
     * @return String process the custom variable mapping.
     */
    public static String getCustomVariables(Map<String, String[]> variables) {

        // Serialises a map into the form {"key":["name","value"]}. For example, {"1": ["a","b"]}
        // gives {"1":["a","b"]}. Each array needs at least two elements. A third element is
        // appended untruncated, and any further elements are ignored.
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        Iterator<String> enumVariables = variables.keySet().iterator();
        int counter = 0;
        // Only the first five entries in the map's iteration order are written; the rest are
        // dropped.
        while (enumVariables.hasNext() && counter < 5) {
            String key = enumVariables.next();
            String[] values = variables.get(key);

            sb.append("\"");
            sb.append(key);
            sb.append("\":");
            sb.append("[");

            // Values longer than 200 characters are cut to 200. The cut is written back into the
            // caller's array.
            if (values[0].length() > 200) {
                values[0] = values[0].substring(0, 200);
            }

            sb.append("\"");
            sb.append(values[0]);
            sb.append("\",");

            if (values[1].length() > 200) {
                values[1] = values[1].substring(0, 200);
            }

            sb.append("\"");
            sb.append(values[1]);
            sb.append("\"");

            if (values.length >= 3) {
                sb.append(",\"");
                sb.append(values[2]);
                sb.append("\"");
            }
            sb.append("]");

            if (enumVariables.hasNext() && counter < 4) {
                sb.append(",");
            }

            counter++;
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Get the enable state of the App.
     *
     * @return true if tracking is enabled and a tracking ID is available
     */
    public boolean isEnable() {
        // Both enable() and a non-null tracking ID are required.
        return enable_ && null != CID;
    }

    /**
     * Return the Welrotec Statistics Android SDK version.
     */
    public String getVersion() {
        return "1.0";
    }

    /**
     * Initialize the application context as well as the base information list.
     *
     * @param context   Application Context
     * @param serverURL  Statistics server URL
     * @param appKey    Statistics authentication token
     */
    private void init(Context context, String serverURL, String appKey) {
        queue_.setContext(context);
        queue_.setServerURL(serverURL);
        queue_.setAppKey(appKey);
        CID = DeviceInfo.getTrackingID(context);
    }

    /**
     * Records an action without duration.
     *
     * @param key      1. Key is a name for the entity (string, required).
     * 2. In action tracking, key may be used to represent the action name, or to describe the action with details, such as ActionName, Title, etc. In any case, this should be meaningful and clear.
     * @param url      Url attribute of the record
     */
    public void recordAction(String key, String url) {
        recordAction(key, url, null, 0);
    }

    /**
     * Add and record 'href tag', as well as the duration of the action.
     * @param key      Key is a name for the entity (string, required).
     * @param url      Url attribute of the record
     * @param duration Duration of each event.
     */
    public void recordAction(String key, String url, long duration) {
        recordAction(key, url, null, duration);
    }

    /**
     * Records users' action, including the name, URL of the app page that had completed loading.
     *
     * @param key      Key is a name for the entity (string, required).
     * @param url      Url attribute of the record
     * @param segmentation Other attributes of the event.
     * @param duration Duration of each event.
     */
    public void recordAction(String key, String url, Map<String, String[]> segmentation, long duration) {
        // While tracking is not enabled, actions are silently discarded.
        if (isEnable()) {
            Log.d("WelrotecStatistics", "statistics: recordAction " + url);
            eventQueue_.recordEvent(key, url, segmentation, duration);

            // The buffer is flushed as soon as it reaches maxBuffer; with 10, the tenth event
            // triggers the send. size() and events() lock separately, so a concurrent flush in
            // between only makes this batch smaller or empty.
            if (eventQueue_.size() >= maxBuffer) {
                queue_.recordEvents(eventQueue_.events());
            }
        }
    }


    /*
       timer process, invoked every dispatch interval: buffered events are handed to the connection queue, otherwise the connection queue is ticked.
     */
    private void onTimer() {
        // Runs on the Timer thread, not the caller's.
        if (eventQueue_.size() > 0) {
            queue_.recordEvents(eventQueue_.events());
        } else {
            queue_.tick();
        }
    }
}
