/*
 * Plain holder pairing a source ID and database with a target ID and database; each of the four
 * strings has a getter and setter, starts null and is stored without checks or copying.
 */
package com.cylevan.core.syncml.datatypes;

public class SCLMapItem {
    
    /**
     * Nothing here keeps the source and target sides consistent, so callers must fill both through
     * the setters before the pairing means anything.
     */
    private String m_SourceID;
    private String m_TargetID;
    private String m_SourceDB;
    private String m_TargetDB;
    
    
    /**
     * @mobile
     * @return
     */
    public String getM_TargetDB() {
        return m_TargetDB;
    }
    
    
    /**
     * @mobile
     * @param m_TargetDB
     */
    public void setM_TargetDB(String m_TargetDB) {
        this.m_TargetDB = m_TargetDB;
    }
    
    
    /**
     * @mobile
     * @return
     */
    public String getM_SourceDB() {
        return m_SourceDB;
    }
    
    
    /**
     * @mobile
     * @param m_SourceDB
     */
    public void setM_SourceDB(String m_SourceDB) {
        this.m_SourceDB = m_SourceDB;
    }
    
    
    /**
     * @mobile
     * @return
     */
    public String getM_TargetID() {
        return m_TargetID;
    }
    
    
    /**
     * @mobile
     * @param m_TargetID
     */
    public void setM_TargetID(String m_TargetID) {
        this.m_TargetID = m_TargetID;
    }
    
    
    /**
     * @mobile
     * @return
     */
    public String getM_SourceID() {
        return m_SourceID;
    }
    
    
    /**
     * @mobile
     * @param m_SourceID
     */
    public void setM_SourceID(String m_SourceID) {
        this.m_SourceID = m_SourceID;
    }
}
