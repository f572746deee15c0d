package com.ralvinix.statistics;

import java.util.Map;

/**
 * provide the event object model.
 */
class Event {
    /**
     * key of the event, which is user defined.
     */
    public String key = null;

    /**
     * url of the event, which is user defined.
     */
    public String url = null;

    /**
     * segmentation of the event
     */
    public Map<String, String[]> segmentation = null;

    /**
     * duration of the event
     */
    public long duration = 0;

    /**
     * time stamp of the event
     */
    public long timestamp = 0;
}
