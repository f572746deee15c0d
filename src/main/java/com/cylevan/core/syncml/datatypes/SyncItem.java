/*
 * Carries one sync command's item: command, client and server IDs, MIME type, status, size, data
 * and streaming progress. Every constructor sets status 0, command ID -1 and size -1 and stores an
 * ItemDBHandler. openL, close, read, write and getOverallLength forward to that handler and pass
 * the item itself, so the handler can read and update its public fields; closeStreams forwards
 * without the item. appendM_Data grows the in-memory buffer by copying.
 */
package com.cylevan.core.syncml.datatypes;

import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.syncml.handler.ItemDBHandler;

public class SyncItem {

    public static String FILE_PREFIX = "file://";
    // command types...
    public int m_Command;

    public int m_MsgID;
    public String m_ClientID;
    public String m_ServerID;
    public String m_MIMEType;
    public boolean m_Processed;
    public int m_Status;
    public int m_CmdID;
    public long m_DataType;
    /**
     * Set to -1 by every constructor.
     */
    public IntHolder m_Size = new IntHolder();
    public char[] m_Data;
    public String m_ClientParentID;
    public boolean m_IsStreamingItem = false;
    public long m_LastBytesRead;
    public long m_OverallBytesRead = 0;
    public String m_fileName = null;
    public int headerlen = 0;

    public int m_hashCode = 0;

    /**
     * Every I/O method forwards to this handler, so it must be non-null before openL, close, read,
     * write, getOverallLength or closeStreams is called.
     */
    private ItemDBHandler db;


    /**
     * @mobile
     * @param _Command
     * @param _ClientID
     * @param _MIMEType
     * @param _DataType
     */
    public SyncItem(int _Command, String _ClientID, String _MIMEType, long _DataType, ItemDBHandler db) {

        this.headerlen = 0;
        this.m_Command = _Command;
        this.m_ClientID = _ClientID;
        this.m_MIMEType = _MIMEType;
        this.m_Processed = false;
        this.m_Status = 0;
        this.m_CmdID = -1;
        this.m_Size.value = -1;
        this.m_DataType = _DataType;

        this.db = db;
    }

    /**
     * @mobile
     * @param _Command
     * @param _ClientID
     * @param _MIMEType
     * @param _DataType
     */
    public SyncItem(int _Command, String _ClientID,
                    String _MIMEType, long _DataType,
                    boolean isStreamingItem, ItemDBHandler db) {

        // Unlike the first constructor, this one sets the streaming flag and leaves headerlen at
        // its initial 0.
        this.m_Command = _Command;
        this.m_ClientID = _ClientID;
        this.m_MIMEType = _MIMEType;
        this.m_IsStreamingItem = isStreamingItem;
        this.m_Processed = false;
        this.m_Status = 0;
        this.m_CmdID = -1;
        this.m_Size.value = -1;
        this.m_DataType = _DataType;

        this.db = db;
    }

    /**
     * @mobile
     *
     */
    public SyncItem(ItemDBHandler db) {
        // Leaves command, IDs, MIME type and data type at their defaults of 0 or null.
        m_Size.value = -1;
        m_Processed = false;
        m_Status = 0;
        m_CmdID = -1;
        this.headerlen = 0;

        this.db = db;
    }

    /**
     * @mobile
     * @return
     */
    public boolean isStreamingItem() {
        return m_IsStreamingItem;
    }

    /**
     * @mobile
     * @param isStreamingItem
     */
    public void setStreamingItem(boolean isStreamingItem) {
        this.m_IsStreamingItem = isStreamingItem;
    }


    /**
     * @mobile
     * @return
     */
    public char[] getM_Data() {
        return m_Data;
    }

    /**
     * @mobile
     * @param m_Data
     */
    public void setM_Data(char[] m_Data) {
        this.m_Data = m_Data;
    }

    /**
     * @mobile
     * @param additionalData
     */
    public void appendM_Data(char[] additionalData) {

        // With no data yet, the given array is adopted without copying. Otherwise a new array of
        // both lengths is built: 3 existing chars plus 2 new give 5, with the new ones at indexes
        // 3 and 4.
        if ( this.m_Data == null ) {
            this.m_Data = additionalData;
        }
        else {
            
            char[] _tmp = new char[ this.m_Data.length + additionalData.length ];
            System.arraycopy(this.m_Data, 0,_tmp, 0, this.m_Data.length);
            System.arraycopy(additionalData,0,_tmp,this.m_Data.length,additionalData.length);
            
            this.m_Data = _tmp;
        }

    }

    /**
     * @mobile
     *
     * @return
     */
    public boolean openL() {
        // Passes the item plus its client and server IDs, and returns the handler's result.
        return db.open(this, this.m_ClientID, this.m_ServerID);
    }

    /**
     * @mobile
     *
     * @param finalize
     */
    public void close(boolean finalize) {
        // m_fileName is passed as it is and may still hold its initial null.
        db.close(this, finalize, m_fileName);
    }

    /**
     * @mobile
     *
     * @param dataLen
     * @return
     */
    public char[] read(long dataLen) {
        return db.read(this, dataLen);
    }


    /**
     * @mobile
     *
     * @param _Data
     * @param aLen
     * @return
     */
    public boolean write(char[] _Data, int aLen) {
        return db.write(this, _Data, aLen);
    }

    /**
     * @mobile
     *
     * @param inbound
     * @return
     */
    public long getOverallLength(boolean inbound) {
        return db.getOverallLength(this, inbound);
    }

    public void closeStreams() {
        db.closeStreams();
    }

}
