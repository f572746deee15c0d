package com.ralvinix.statistics;

import android.content.Context;

import com.welrotec.pcb.democenter.handler.AndroidHttpHandler;
import com.cylevan.core.mobile.datatypes.IntHolder;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends the encoded events to the statistics server, one HTTP GET per event (server URL plus the
 * event's query string plus the auth token), on its own thread. An event that still fails after
 * maxRetry retries stays pending, and the sending stops until the next tick.
 */
class ConnectionQueue {
    private final ConcurrentLinkedQueue<String> queue_ = new ConcurrentLinkedQueue<String>();
    private final int maxRetry_;
    private Thread thread_;
    private Context context_;
    private String serverURL_;
    private String appKey_;

    public ConnectionQueue(int maxRetry) {
        maxRetry_ = maxRetry;
    }

    public void setContext(Context context) {
        context_ = context;
    }

    public void setServerURL(String serverURL) {
        serverURL_ = serverURL;
    }

    public void setAppKey(String appKey) {
        appKey_ = appKey;
    }

    /**
     * Queues the events and starts sending them.
     */
    public void recordEvents(Vector<String> events) {
        queue_.addAll(events);
        tick();
    }

    /**
     * Starts a sending thread for the pending events, unless one is still running.
     */
    public synchronized void tick() {
        if (queue_.isEmpty() || (thread_ != null && thread_.isAlive())) {
            return;
        }
        thread_ = new Thread() {
            public void run() {
                String event;
                while (true) {
                    while ((event = queue_.peek()) != null && send(event)) {
                        queue_.poll();
                    }
                    synchronized (ConnectionQueue.this) {
                        if (event != null || queue_.isEmpty()) {
                            thread_ = null;
                            return;
                        }
                    }
                }
            }
        };
        thread_.start();
    }

    private boolean send(String event) {
        String url = serverURL_ + event + "&token_auth=" + URLEncoder.encode(appKey_);
        AndroidHttpHandler http = new AndroidHttpHandler(context_);
        for (int i = 0; i <= maxRetry_; i++) {
            if (http.getAsyncEx(url, new ByteArrayOutputStream(), new IntHolder(), null, new Hashtable())) {
                return true;
            }
        }
        return false;
    }
}
