/*
 * Builds two events through EventQueue with a fixed client id and fixed basic parameters, then
 * checks each query string field by field. The timestamp changes from run to run. So the first
 * event is split around it, and the parsed time only has to fall within five seconds of now.
 */
package com.ralvinix.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    @Test
    public void eventStrings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String cid = WelrotecStatistics.CID, basic = WelrotecStatistics.basicPara;
        // CID and basicPara are static. They are saved above and restored once the events are
        // built, so later tests see their own values.
        WelrotecStatistics.CID = "00000000000000ab";
        WelrotecStatistics.basicPara = "BASIC";
        TimeZone zone = TimeZone.getDefault();
        // The GMT+05:30 default is in force only while the queue is constructed. The cdt value is
        // then parsed as GMT and must lie within five seconds of now, which a 5.5-hour offset
        // would break.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        EventQueue queue = new EventQueue(app, 7);
        TimeZone.setDefault(zone);
        Hashtable<String, String[]> fields = new Hashtable<String, String[]>();
        fields.put("1", new String[] {"Network", "Wifi"});
        queue.recordEvent("mobileapp/app/open", "http://h/s/mobileapp/app/open", fields, 1500);
        queue.recordEvent("a b", "u", null, 0);
        assertEquals(2, queue.size());
        // events() also empties the queue, as the size of 0 afterwards shows.
        Vector<String> events = queue.events();
        WelrotecStatistics.CID = cid;
        WelrotecStatistics.basicPara = basic;
        assertEquals(0, queue.size());

        String res = DeviceInfo.getResolution(app);
        // Splitting on "&cdt=" or "&gt_ms=" gives three parts: the fields before the time, the
        // encoded time, and everything from the gt_ms value onward.
        String[] first = events.get(0).split("&cdt=|&gt_ms=");
        assertEquals("?idsite=7&rec=1&url=http%3A%2F%2Fh%2Fs%2Fmobileapp%2Fapp%2Fopen&action_name=mobileapp%2Fapp%2Fopen"
                + "&res=" + res + "&cid=00000000000000ab", first[0]);
        // 1500 is the passed time in ms. cvar is the field table as URL-encoded JSON,
        // {"1":["Network","Wifi"]}.
        assertEquals("1500&cvar=%7B%221%22%3A%5B%22Network%22%2C%22Wifi%22%5D%7D&_cvar=BASIC", first[2]);
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long sent = gmt.parse(URLDecoder.decode(first[1], "UTF-8")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 5000);
        // The second event, with a null field table and a time of 0, is expected to carry neither
        // gt_ms nor cvar. The space in "a b" becomes "+", and its time is matched only for shape.
        assertTrue(events.get(1).matches("\\?idsite=7&rec=1&url=u&action_name=a\\+b&res=" + res
                + "&cid=00000000000000ab&cdt=\\d{4}-\\d\\d-\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d&_cvar=BASIC"));
    }
}
