/*
 * Carries one sync item between processing steps together with its command ID, source and target,
 * a byte token, a response code and status flags. Both shorter constructors delegate to the full
 * one: the item form sets response code 0 and processItem true, while the status-only form passes
 * a null item and processItem false. done, hasMoreData, noResp and success are not set by any
 * constructor and start false.
 */
package com.cylevan.core.syncml.datatypes;

/**
 * This class is a wrapper for a synced item.  It is used in passing data within
 * the system.
 * 
 *
 */
public class ProcessItem {
	public SyncItem syncItem;
	public boolean done = false;
	public boolean hasMoreData = false;
	public int cmdID;
	public String target;
	public String source;
	public byte tok;
	public int rcCode = 0;
	public boolean processItem = false;
	public boolean noResp = false;
	public boolean success;
	
	public ProcessItem( SyncItem syncItem, String source, String target, int cmdID, int rcCode, byte tok, boolean processItem ) {
		this.syncItem = syncItem;
		this.source = source;
		this.target = target;
		this.cmdID = cmdID;
		this.rcCode = rcCode;
		this.tok = tok;
		this.processItem = processItem;
	}
	
	public ProcessItem( SyncItem syncItem, String source, String target, int cmdID, byte tok  ) {
		this( syncItem, source, target, cmdID, 0, tok, true );
	}
	
	public ProcessItem( String source, String target, int cmdID, int rcCode, byte tok  ) {
		this( null, source, target, cmdID, rcCode, tok, false );
	}
}
