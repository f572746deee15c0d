/*
 * Process-wide publish/subscribe hub keyed by integer event IDs: listeners register per ID, and
 * postEvent calls each registered listener's notifyEvent on the caller's thread with the caller's
 * arguments. The single instance comes from getInstance. Its table maps each ID to a Vector of
 * listeners, which is created on the first registration for that ID and is never removed from the
 * table.
 */
package com.cylevan.core.syncml.handler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventHandler {

    public static final int EVENT_ABORT = 0;
    public static final int REMOTE_CUSTOMIZATION_PROGRESS_FINISHED = 1;
    public static final int REMOTE_CUSTOMIZATION_PROGRESS = 2;
    public static final int RELOAD_REMOTE_CUSTOMIZATION = 3;
    public static final int RELOAD_MISSING_REMOTE_CUSTOMIZATION_IMAGES = 4;
    public static final int START_FOREGROUND_SYNC = 5;

    public static final int CLIENT_IS_RUNNING = 6;
    public static final int CLIENT_IS_TERMINATING = 7;
    public static final int CLIENT_IS_SYNCHRONISING = 8;
    public static final int CLIENT_FINISHED_SYNCHRONISING = 9;

    public static final int CONFIGURATION_CHANGED = 10;
    public static final int REMOTE_CUSTOMIZATION_PROGRESS_ERROR = 11;
    public static final int PLUGIN_PUT_CONFIG = 12;

    private static EventHandler instance = null;
    private Hashtable listeners = new Hashtable();

    public static synchronized EventHandler getInstance() {
        if (instance == null) {
            instance = new EventHandler();
        }
        return instance;
    }

    public void registerEventListener(EventListener listener, int eventID) {
        Vector listenerHolder = (Vector) listeners.get(new Integer(eventID));
        if (listenerHolder == null) {
            listenerHolder = new Vector();
            listeners.put(new Integer(eventID), listenerHolder);
        }
        // There is no duplicate check, so a listener registered twice for one ID is notified twice
        // per post.
        listenerHolder.addElement(listener);

    }

    public void postEvent(int eventID, int arg0, int arg1, Object obj1, Object obj2) {
        Vector listenerHolder = (Vector) listeners.get(new Integer(eventID));
        if (listenerHolder != null) {
            // Iterating over a clone means a listener that registers or deregisters during
            // notification does not change the Vector being enumerated.
            Enumeration listOfListeners = ((Vector) listenerHolder.clone()).elements();
            while (listOfListeners.hasMoreElements()) {
                EventListener eventListener = (EventListener) listOfListeners.nextElement();
                // Null entries are skipped, because addElement accepts a null listener.
                if (eventListener != null) {
                    eventListener.notifyEvent(eventID, arg0, arg1, obj1, obj2);
                }
            }
        }
    }

    public void deregisterEventListener(EventListener listener, int eventID) {
        Vector listenerHolder = (Vector) listeners.get(new Integer(eventID));
        if (listenerHolder != null) {
            // Only the first equal entry is removed, and an emptied Vector stays in the table.
            listenerHolder.removeElement(listener);
        }
    }

}
