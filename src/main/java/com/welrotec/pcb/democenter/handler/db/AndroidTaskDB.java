/*
 * Implements the item-handler interface for tasks with empty behaviour: every boolean method
 * returns false, read returns null, getOverallLength returns 0 and each void method does nothing.
 * A task datastore backed by this class therefore reports no items and refuses every add, update,
 * move, delete and write.
 */
package com.welrotec.pcb.democenter.handler.db;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.ItemDBHandler;

import java.util.Vector;

public class AndroidTaskDB implements ItemDBHandler {

	public void closeStreams() {
	}

	public boolean add(SyncItem item) {
		return false;
	}

	public void close(SyncItem syncItem, boolean copy, String fileName) {
	}

	public boolean del(SyncItem item) {
		return false;
	}

	public void finalizeItem(SyncItem item) {
	}

	public void finish() {
	}

	/**
	 * Returning false from both listing methods leaves dataList untouched.
	 */
	public boolean getAllItems(Vector dataList, DataStoreItem dataStoreItem) {
		return false;
	}

	public boolean getChangedItems(Vector dataList) {
		return false;
	}

	public long getOverallLength(SyncItem syncItem, boolean streaming) {
		return 0;
	}

	public void init() {
	}

	public boolean loadData(SyncItem item) {
		return false;
	}

	public boolean mov(SyncItem item) {
		return false;
	}

	public void notifyEvent(int eventID, int arg0, int arg1, Object obj1,
			Object obj2) {
	}

	public boolean open(SyncItem syncItem, String clientID, String serverID) {
		return false;
	}

	public void processItems(Vector items) {
	}

	public char[] read(SyncItem syncItem, long requestedDataLen) {
		return null;
	}

	public void removeAllItems() {
	}

	public boolean upd(SyncItem item) {
		return false;
	}

	public boolean write(SyncItem syncItem, char[] data, int len) {
		return false;
	}
	

}
