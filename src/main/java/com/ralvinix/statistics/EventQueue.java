package com.ralvinix.statistics;

import android.content.Context;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Class for managing event queue record
 */
class EventQueue {
    /**
     * Used when each event is encoded, to read the current screen resolution for the "res"
     * parameter.
     */
    private Context context_;
    /**
     * event list of the event queue.
     */
    private ArrayList<Event> events_;

    /**
     * the site ID the events are recorded for.
     */
    private int siteID_;

    private DateFormat dateFormat;


    public EventQueue(Context context, int siteID) {
        events_ = new ArrayList<Event>();
        siteID_ = siteID;
        // Event timestamps are always sent in GMT, whatever the device time zone. For example,
        // timestamp 0 is sent as "1970-01-01 00:00:00".
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        context_ = context;
    }

    /**
     * get the counter of the event queue list
     *
     * @return int, the counter of the event queue list
     */
    public int size() {
        synchronized (this) {
            return events_.size();
        }
    }

    /**
     * encode events queue to request URL.
     * @return Vector, the vector contains the encoded url.
     */
    public Vector<String> events() {
        // Builds one query string per buffered event and empties the buffer under the same lock as
        // recordEvent. An event recorded concurrently therefore lands in this batch or the next,
        // never in both or neither.
        Vector<String> retval = new Vector<String>();
        synchronized (this) {
            for (int i = 0; i < events_.size(); i++) {
                Event event = events_.get(i);
                String url = event.url;
                String title = event.key;
                StringBuffer sb = new StringBuffer();
                sb.append("?idsite=").append(siteID_).append("&rec=1").append("&url=").append(URLEncoder.encode(url)).append("&action_name=")
                        .append(URLEncoder.encode(title)).append("&res=").append(URLEncoder.encode(DeviceInfo.getResolution(context_)))
                        .append("&cid=").append(WelrotecStatistics.CID).append("&cdt=").append(URLEncoder.encode(dateFormat.format(new Date(event.timestamp))));
                // A duration of 0, as passed by the two-argument recordAction, means no duration
                // and adds no parameter.
                if (event.duration > 0) {
                    sb.append("&gt_ms=").append(event.duration);
                }
                if (event.segmentation != null && event.segmentation.size() > 0) {
                    sb.append("&cvar=").append(URLEncoder.encode(WelrotecStatistics.getCustomVariables(event.segmentation)));
                }
                // basicPara is already URL-encoded by the constructor, so it is appended as is.
                sb.append("&_cvar=").append(WelrotecStatistics.basicPara);
                retval.addElement(sb.toString());
            }
            events_.clear();
        }
        return retval;
    }


    /**
     * record the event, buffer the event into event queue.
     * @param key - Event key
     * @param url - Event url
     * @param segmentation - Event segmentation
     * @param duration - Event duration
     */
    public void recordEvent(String key, String url, Map<String, String[]> segmentation, long duration) {
        synchronized (this) {
            Event event = new Event();
            event.key = key;
            event.url = url;
            event.segmentation = segmentation;
            event.duration = duration;
            // The timestamp is taken when the event is recorded, not when it is sent.
            event.timestamp = System.currentTimeMillis();
            events_.add(event);
        }
    }
}
