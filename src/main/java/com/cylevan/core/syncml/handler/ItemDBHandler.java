/*
 * Contract for an item store: whole or changed item lists fill a Vector the caller supplies, and
 * SyncItems are added, deleted, updated and moved. Item data moves in chunks through open, read,
 * write and close.
 */
package com.cylevan.core.syncml.handler;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;

import java.util.Vector;

public interface ItemDBHandler {
	public void init();

	public void finish();

    public boolean getAllItems(Vector items, DataStoreItem datastore);

    public boolean getChangedItems(Vector items);

    public boolean add(SyncItem item);

    public boolean del(SyncItem item);

    public boolean upd(SyncItem item);

    public boolean mov(SyncItem item);

	public boolean open(SyncItem item, String path, String property);

    public boolean loadData(SyncItem item);
    
    /**
     * dataLen is the number of chars the caller asks for next.
     */
    public char[] read(SyncItem item, long dataLen);
    
    public boolean write(SyncItem item, char[] data, int length);
    
    public long getOverallLength(SyncItem item, boolean fullLength);
    
    public void close(SyncItem item, boolean processed, String fileName);

    public void closeStreams();

    public void processItems(Vector items);

    public void finalizeItem(SyncItem item);

    public void removeAllItems();

    /**
     * Same signature as EventListener.notifyEvent, although this interface does not extend
     * EventListener.
     */
    public void notifyEvent(int eventID, int arg0, int arg1, Object obj1, Object obj2);
}
