package com.cylevan.core.syncml.handler;

/**
 * Called on the posting thread by EventHandler.postEvent, so long work here delays the remaining
 * listeners.
 */
public interface EventListener {

    /**
     * this event gets fired if an event, the listener registered for, gets fired
     *
     * @param eventID ID of the event
     */
    public void notifyEvent(int eventID, int arg0, int arg1, Object obj1, Object obj2);

}
