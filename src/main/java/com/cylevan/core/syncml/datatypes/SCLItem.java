package com.cylevan.core.syncml.datatypes;

import java.util.Vector;

/**
 * @mobile
 *
 */
public class SCLItem {

    /**
     * The getter and setter pass this Vector by reference, so callers share it.
     */
    Vector m_Children;
    char[] m_Data;
    int m_CodePage;
    int m_Tok;
    boolean m_IsString;
    private boolean m_isCData;

    /**
     * @mobile
     * @param aTok
     * @param aType
     * @param currCodePage
     */
    public SCLItem(int aTok, int aType, int currCodePage) {
        // aType is not stored. Data starts null and the children list starts empty.
        m_Tok = aTok;
        m_CodePage = currCodePage;
        m_Children = new Vector();
    }

    /**
     * @mobile
     * @return
     */
    public Vector getM_Children() {
        return m_Children;
    }

    /**
     * @mobile
     * @param m_Children
     */
    public void setM_Children(Vector m_Children) {
        this.m_Children = m_Children;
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
     * @return
     */
    public int getM_CodePage() {
        return m_CodePage;
    }

    /**
     * @mobile
     * @param m_CodePage
     */
    public void setM_CodePage(int m_CodePage) {
        this.m_CodePage = m_CodePage;
    }

    /**
     * @mobile
     * @return
     */
    public int getM_Tok() {
        return m_Tok;
    }

    /**
     * @mobile
     * @param m_Tok
     */
    public void setM_Tok(int m_Tok) {
        this.m_Tok = m_Tok;
    }

    /**
     * @mobile
     * @param _Data
     * @param aLen
     */
    public void setData(char[] _Data, int aLen) {
        // Copies the first aLen chars into a new array. A negative aLen, or one larger than _Data,
        // throws.
        this.m_Data = new char[aLen];
        System.arraycopy(_Data, 0, this.m_Data, 0, aLen);

    }

    /**
     * @mobile
     * @param _Data
     */
    public void setData(String _Data) {
        // A null string throws NullPointerException.
        this.m_Data = _Data.toCharArray();

    }

    /**
     * @mobile
     * @return
     */
    public boolean isM_IsString() {
        return m_IsString;
    }

    /**
     * @mobile
     * @param m_IsString
     */
    public void setM_IsString(boolean m_IsString) {
        this.m_IsString = m_IsString;
    }
    
     /**
      * @mobile
      * @param aBool
      */
     public void setCData(boolean aBool) {
     	m_isCData = aBool;
     }
     
     /**
      * @mobile
      * @return
      */
     public boolean isCData() {
     	return m_isCData;
     }    

}
