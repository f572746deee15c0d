/*
 * Reads a WBXML-encoded SyncML or DevInf message into a tree of SCLItem nodes, each holding a
 * token, code page, child list and optional character data, and lets callers search that tree or
 * build a new one and write it back out as WBXML or XML text. Parsing walks a private copy of the
 * input with a single cursor (m_CurrPtr) that every read helper advances through moveBytes. It
 * also records the document's version, default code page and string table, which the writers later
 * reuse. Building starts with initSyncML or initDevInfo, which clear the tree, set version and
 * default code page, and return the child list under which callers add nodes with addChild.
 * getDoc, getBinDoc or dump then serialize the current tree, with m_CurrCodePage tracking the
 * active code page while writing.
 */
package com.cylevan.core.syncml;

import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.mobile.datatypes.ByteArrayHolder;
import com.cylevan.core.mobile.datatypes.CharArrayHolder;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.mobile.datatypes.StringHolder;
import com.cylevan.core.syncml.datatypes.SCLItem;
import com.cylevan.core.syncml.handler.FileHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One instance holds one document at a time: parse and the init methods both clear m_ItemTree and
 * overwrite version and code-page state, so a tree obtained earlier shares state with whatever is
 * parsed or built next.
 */
class SCLParser {

    /**
     * Formal public identifiers; getDefCodePageAndVersion compares a string-table identifier
     * against these case-insensitively, and writeBinHeader and the init methods write or size them
     * by m_SyncMLVer.
     */
    private final static String DTDDevInf10 = "-//SYNCML//DTD DevInf 1.0//EN";

    private final static String DTDDevInf11 = "-//SYNCML//DTD DevInf 1.1//EN";

    private final static String DTDDevInf12 = "-//SYNCML//DTD DevInf 1.2//EN";

    private final static String DTDSyncML10 = "-//SYNCML//DTD SyncML 1.0//EN";

    private final static String DTDSyncML11 = "-//SYNCML//DTD SyncML 1.1//EN";

    private final static String DTDSyncML12 = "-//SYNCML//DTD SyncML 1.2//EN";

    /**
     * Numeric public identifiers matched by readPublicID when the header carries the identifier as
     * a multi-byte integer rather than a string-table index.
     */
    private final static int DevInf10ID = 4050;

    private final static int DevInf11ID = 4052;

    private final static int DevInf12ID = 4611;

    private final static int SyncML10ID = 4049;

    private final static int SyncML11ID = 4051;

    private final static int SyncML12ID = 4609;

    private final static int fEndOfBuffer = 1;

    private final static int fInvalidDoc = 3;

    /**
     * Version codes stored in m_SyncMLVer; its initial value 0 equals fVUnknown, for which the
     * writers use an empty DTD and initSyncML omits the version tags.
     */
    private final static int fV10 = 1;

    protected final static int fV11 = 2;

    protected final static int fV12 = 3;

    private final static int fVUnknown = 0;

    private final static int fWrongVersion = 2;

    /**
     * Top-level items of the current document; findItem and findItemEx search it when passed a
     * null tree, and the addChild methods append here when their tree argument is null.
     */
    private Vector m_ItemTree = new Vector();

    /**
     * Charset value read from the WBXML header; it is stored only, and writeBinHeader always
     * writes 0x6a regardless of it.
     */
    private int m_CharSet;

    /**
     * Code page in effect at the cursor while reading (stamped on each new SCLItem) or at the
     * write position while serializing (compared to decide when a switch is needed).
     */
    private int m_CurrCodePage;

    /**
     * Read cursor into m_Buffer; moveBytes keeps it between 0 and m_Buffer.length inclusive, where
     * the end position reads as -1.
     */
    private int m_CurrPtr;

    /**
     * 0 for SyncML and 2 for DevInf; it replaces a switch to page 0, picks the DTD family in
     * writeBinHeader and suppresses the XML declaration in getAsciiDoc.
     */
    private int m_DefCodePage;

    /**
     * Private copy of the parsed input, so the caller may reuse its own array after parse returns.
     */
    private byte[] m_Buffer = null;

    private int m_Len = 0;

    /**
     * Code page of the most recently added node, used only to estimate whether a code-page switch
     * adds bytes to m_OutLen.
     */
    private int m_LastCodePage;

    /**
     * String table copied from the header with one extra zero byte after it; null when the table
     * is empty.
     */
    private byte[] m_StrTable = null;

    private int m_TableLen;

    /**
     * Numeric public identifier, or 0 when the header points into the string table instead.
     */
    private int m_PublicID;

    /**
     * Offset in the string table where the public identifier string begins.
     */
    private int m_PublicIDStr;

    /**
     * Size estimate in bytes: parse sets it to the input length, the init methods to the header
     * size, and each addChild call adds its node's share.
     */
    private int m_OutLen = 0;

    // true, if a WBXML document was parsed before
    private boolean m_IsWBXML = true;

    // the SyncML version of the document that was parsed or created before
    private int m_SyncMLVer = 0;

    /**
     * Handler used by dump; while it is null, dump and writeFile return false.
     */
    private FileHandler m_fh;

    /**
     * Constructor for class SCLParser
     */
    protected SCLParser(FileHandler fh) {
        m_fh = fh;
    }

    /**
     * Returns the running estimate from the build methods, not a length measured from an actual
     * encoding.
     */
    public int getOutLen() {
        return m_OutLen;
    }

    public int getLen() {
        return m_Len;
    }

    /**
     * Returns true only when a header and at least one top-level item were read; on failure the
     * tree keeps whatever was added before the error. bufLen must not exceed buffer.length, or the
     * copy throws.
     */
    protected boolean parse(byte[] buffer, int bufLen)
    {
        if (m_Buffer != null)
        	m_Buffer = null;
        m_Len = bufLen;
        m_OutLen = bufLen;
        m_Buffer = new byte[m_Len];
        // Copying first means every later read is bounded by m_Buffer.length instead of the
        // caller's array.
        System.arraycopy(buffer, 0, m_Buffer, 0, m_Len);
        m_ItemTree.removeAllElements();
        if (m_StrTable != null)
            m_StrTable = null;
        m_StrTable = null;
        m_TableLen = 0;
        m_CurrPtr = 0;
        m_CurrCodePage = 0;
        m_DefCodePage = 0;
        
        // Moves the cursor to the first 0x02 byte, skipping any leading bytes before the WBXML
        // version byte; example: input 0x00 0x02 ... starts at index 1. Without a 0x02 byte the
        // cursor stays at 0 and the text branch is taken.
        for (int i = 0; i < m_Len; i++) {
            int b = readByte(i); 

            if (b == 0x02) {
                m_CurrPtr = i;
                break;
            }
        }

        int tok = readByte();

        // Only a version byte of 0x02 selects the binary reader; m_IsWBXML records the branch so
        // getDoc answers in the same format.
        if (tok == 0x02) {
            m_IsWBXML = true;

            if (!readHeader())
                return false;
    
            if (!readItems(m_ItemTree, null, 0))
                return false;
        } else {
            m_IsWBXML = false;
    
            if (!readXMLHeader())
                return false;
    
            if (!readXMLItems(m_ItemTree, null, 0))
                return false;
        }
    
        // A single root element is read at level 0, so success means the root was found.
        if (m_ItemTree.size() != 0) {
            return true;
        } else {
            return false;
        }
    }   

    /**
     * Accepts negative counts as long as the cursor stays at or above 0; on failure the cursor is
     * left unchanged. Example: length 10, cursor 8: count 2 reaches 10 and succeeds, count 3
     * fails.
     */
    private boolean moveBytes(int count)
    {
        if ((count > m_Buffer.length - m_CurrPtr) || (count < -m_CurrPtr)) {
            return false;
        } else {
            m_CurrPtr += count;
            return true;
        }
        
    }

    private int readByte()
    {
        return readByte(m_CurrPtr);
    }

    private int readByte(int pos)
    {
        return readByte(pos, m_Buffer);
    }

    /**
     * Returns the byte as 0 to 255, or -1 outside the array; -1 matches none of the global-token
     * tests, so readers at the end of input fall through to a moveBytes that fails.
     */
    private int readByte(int pos, byte[] array)
    {
        if (pos < 0 || pos >= array.length) {
            return -1;
        }
        
        int retval = (array[pos]); 
        return retval & 0xFF;
    }

    /**
     * Counts bytes before the first zero starting at offset; returns 0 also when no zero byte
     * appears before the end of the array.
     */
    private int strlen(byte[] array, int offset) 
    {
        int max = array.length - offset;
        int retval = 0;

        for(int count = 0; count < max; count++) {
            int value = readByte(offset + count, array);

            if (value == 0) {
                retval = count;    
                break;
            }
        }

        return retval;
    }

    /**
     * Decodes up to the first zero byte or the end of the array as ISO-8859-1, which maps each
     * byte to exactly one char; readString relies on that to advance the cursor by the returned
     * length plus the terminator.
     */
    private char[] getStr(byte[] array, int offset)
    {
		String ret = null;
		int length = array.length - offset;

		// the string ends at the first zero byte
		for (int count = 0; count < length; count++) {
			if (array[offset + count] == 0) {
				length = count;
				break;
			}
		}

		// ISO-8859-1 is a charset every Java platform must support, so the catch branch is not
		// reached in practice.
		try {
			ret = new String(array, offset, length, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return ret.toCharArray();
    }

    private char[] getStr(char[] array, int offset)
    {
        int max = array.length - offset;
        StringBuffer buf = new StringBuffer();
        byte[] tmpbyte = new byte[array.length - offset];

        for(int count = 0; count < max; count++) {
            char c = array[count];

            if (c == 0) {
                break;
            }
            else
            {
            	tmpbyte[count] = (byte) array[count];
            	buf.append(c);
            }
        }
        return buf.toString().toCharArray();
    }

    /**
     * Decodes exactly length bytes, zero bytes included, so opaque content keeps every byte as one
     * char.
     */
    private char[] getStr(byte[] array, int offset, int length)
    {
		String ret = null;
		try {
			ret = new String(array, offset, length, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return ret.toCharArray();

	}

    /**
     * Reads a WBXML multi-byte integer: seven bits per byte, most significant group first, high
     * bit meaning more bytes follow. Example: 0x81 0x20 gives (1 << 7) | 0x20 = 160, leaving the
     * cursor after 0x20. Returns false if the input ends before a byte with the high bit clear.
     */
    private boolean parseInt(IntHolder ret)
    {
        int b;
        boolean ok = false;
        ret.value = 0;

        do {
            b = readByte();
            ret.value = ((ret.value << 7) | (b & 0x7f));

            if ((b & 0x80) == 0) {
                // last char of integer parsed
                return moveBytes(1);
            }
        } while (moveBytes(1));

        // no end of integer reached
        return ok;
    }

    /**
     * The checks follow the WBXML header order and short-circuit, so a failure leaves the cursor
     * at the failing field.
     */
    private boolean readHeader()
    {
        return (checkVersion() && readPublicID() && readCharSet() && readStrTable());
    }

    /**
     * Major is the high nibble plus one and minor the low nibble; example: 0x02 gives 1.2 and
     * passes, while 0x03 gives 1.3 and is rejected.
     */
    private boolean checkVersion()
    {
        int header = readByte();
        int minor = header & 0x0f;
        int major = (header >> 4) + 1;
        
        if ((major != 1) || (minor > 2))
            return false;
        else
            return moveBytes(1);
    }

    /**
     * A nonzero first byte starts a multi-byte numeric identifier; a zero byte means the
     * identifier is a string-table offset, resolved later by readStrTable through getDTD.
     */
    private boolean readPublicID()
    {
        boolean ok = false;
        IntHolder holder = new IntHolder();
        holder.value = 0;

        m_PublicID = 0;
        m_PublicIDStr = 0;

        if (readByte() != 0) {
            // public identifier is in list

            if (!parseInt(holder))
                return ok;
            
            m_PublicID = holder.value;

            // The DevInf identifiers, plus 4131 treated like DevInf 1.2, select default code page
            // 2; any other number is treated as SyncML with page 0, and an unmatched number leaves
            // m_SyncMLVer as it was.
            if ((m_PublicID == DevInf10ID) || (m_PublicID == DevInf11ID) || (m_PublicID == DevInf12ID) || (m_PublicID == 4131)) {
                switch (m_PublicID) {
                    case DevInf10ID:// public ID of DevInf 1.0?
                        m_SyncMLVer = fV10;
                        break;
                    
                    case DevInf11ID:// public ID of DevInf 1.1?
                        m_SyncMLVer = fV11;
                        break;
                    
                    case DevInf12ID:// public ID of DevInf 1.2?
                    case 4131:
                        m_SyncMLVer = fV12;
                        break;
                    
                    default:
                        m_SyncMLVer = fV10;
                        break;
                }

                // default codepage of DevInf always default codepage 2
                m_DefCodePage = 2;
            } else { // it must be a SyncML document
                switch (m_PublicID) {
                    case SyncML10ID:// public ID of SyncML 1.0?
                        m_SyncMLVer = fV10;
                        break;
                    
                    case SyncML11ID:// public ID of SyncML 1.1?
                        m_SyncMLVer = fV11;
                        break;
                    
                    case SyncML12ID:// public ID of SyncML 1.2?
                        m_SyncMLVer = fV12;
                        break;
                    default:
                        break;
                }
                // default codepage of SyncML always default codepage 0
                m_DefCodePage = 0;
            }
        } else {// public identifier is in string table
            // Skips the zero marker, then reads the offset; m_PublicID stays 0, which makes
            // readStrTable resolve the DTD.
            if (!moveBytes(1))
                return ok;

            if (!parseInt(holder))
                return ok;

            m_PublicIDStr = holder.value;
        }

        return true;
    }

    private boolean readCharSet()
    {
        boolean ok;
        IntHolder holder = new IntHolder();

        if (parseInt(holder)) {
            m_CharSet = holder.value;
            ok = true;
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * Reads the table length and copies that many bytes; the DTD lookup must come after the copy
     * because its offset points into the table, and m_CurrCodePage is set last because getDTD may
     * change the default page.
     */
    private boolean readStrTable()
    {
        boolean ok = false;
        m_StrTable = null;
        IntHolder lenHolder = new IntHolder();

        if (parseInt(lenHolder)) {
            m_TableLen = lenHolder.value;

            if (m_TableLen > 0) {
                // Rejects a declared length longer than the remaining input before anything is
                // allocated or copied.
                if (m_TableLen > m_Buffer.length - m_CurrPtr)
                    return ok; // String table length is greater than real length

                // The extra zero byte terminates the last table entry for getStr.
                m_StrTable = new byte[m_TableLen + 1];
                m_StrTable[m_TableLen] = 0;
                
                
                for(int i = 0; i < m_TableLen; i++) {
                    int pos =  m_CurrPtr + i;
                    int b = readByte(pos);
                    
                    m_StrTable[i] = (byte) b;
                }

                moveBytes(m_TableLen);
            }

            // With an empty table and offset 0, getDTD yields an empty string, which
            // getDefCodePageAndVersion treats as SyncML with default page 0.
            if (m_PublicID == 0) {
                BooleanHolder IsStrDTD = new BooleanHolder();
                StringHolder DTD = new StringHolder();

                if (!getDTD(DTD, IsStrDTD))
                    return ok;
            }
            // Items before the first code-page switch belong to the default page, 0 for SyncML and
            // 2 for DevInf.
            m_CurrCodePage = m_DefCodePage;
            ok = true;
        }
        return ok;
    }

    /**
     * Compares case-insensitively; example: "-//syncml//dtd devinf 1.1//en" gives fV11 and page 2.
     * Any string that is not a DevInf DTD gives page 0, and an unrecognised one leaves m_SyncMLVer
     * unchanged.
     */
    private void getDefCodePageAndVersion(String DTD)
    {
        String DevInf10Up = DTDDevInf10.toUpperCase();

        String SyncML10Up = DTDSyncML10.toUpperCase();
        
        String DevInf11Up = DTDDevInf11.toUpperCase();
        
        String SyncML11Up = DTDSyncML11.toUpperCase();
        
        String DevInf12Up = DTDDevInf12.toUpperCase();
        
        String SyncML12Up = DTDSyncML12.toUpperCase();
        
        String CheckMe = DTD.toUpperCase();
       
        if(CheckMe.equals(DevInf10Up) || CheckMe.equals(DevInf11Up) || CheckMe.equals(DevInf12Up)) {
            if (CheckMe.equals(DevInf12Up)) {
                m_SyncMLVer = fV12;
            } else if (CheckMe.equals(DevInf11Up)) {
                m_SyncMLVer = fV11;
            } else if (CheckMe.equals(DevInf10Up)) {
                m_SyncMLVer = fV10;
            }
           
            m_DefCodePage = 2;
        
        } else {
            if (CheckMe.equals(SyncML12Up)) {
                m_SyncMLVer = fV12;
            } else if (CheckMe.equals(SyncML11Up)) {
                m_SyncMLVer = fV11;
            } else if (CheckMe.equals(SyncML10Up)) {
                m_SyncMLVer = fV10;
            }
  
            m_DefCodePage = 0;
        }
    }

    /**
     * Reads the children of parent into list at the given depth, calling itself for each tag with
     * content. A string or opaque value ends the level at once, becomes the parent's data and
     * leaves the END byte in place. Each END that closes a child is therefore consumed by the
     * caller one level up.
     */
    private boolean readItems(Vector list, SCLItem parent, int level)
    {
        boolean ok;
        SCLItem newItem;
        IntHolder tok = new IntHolder();
        CharArrayHolder buf = new CharArrayHolder();
        IntHolder len = new IntHolder();
        len.value = 0;
        boolean openTag = false;

        while (nextTok(tok)) {
            // At level 0 the root's END is left unconsumed and the loop ends, so only one root
            // element is read.
            if (IS_END(tok.value)) {
                // an end token without an open child closes this level
                if (!openTag)
                    return level > 0;

                openTag = false;

                if (level == 0)
                    break;

                if (!moveBytes(1))
                    return false;
            } else if (IS_STRING(tok.value) || IS_OPAQUE(tok.value)) {
                // Character data is only valid inside an element; at level 0 the parse fails.
                if (level != 0) {
                    if (IS_STRING(tok.value))
                        ok = readString(buf, len);
                    else
                        ok = readOpaque(buf, len);

                    if (ok) {
                        parent.setM_Data(buf.value);
                        parent.setM_IsString(IS_STRING(tok.value));
                        return true;
                    }
                }
                return false;
            } else if (IS_SWITCH(tok.value)) {
                ok = switchPage();

                if (!ok)
                    return ok;
            } else {
                // Global tokens are tested first here and in nextTok, so byte values whose
                // identity is 0 to 4 are never read as tags. Example: 0x6D gives identity 0x2D
                // (45) and content bit 0x40, so its children are read at level + 1.
                int useTok = IDENTITY(tok.value);
                newItem = new SCLItem(useTok, level, m_CurrCodePage);
                list.addElement(newItem);
    
                if (HAS_ATTRIBUTES(tok.value) != 0)
                    ok = skipAttribute();
                else
                    ok = moveBytes(1);

                if (!ok)
                    return false;

                // Setting openTag makes the next END close this child; without content, a level-0
                // tag is the whole document.
                if (HAS_CONTENT(tok.value) != 0) {
                    ok = readItems(newItem.getM_Children(), newItem, level + 1);
                    openTag = true;
                } else {
                    if (level == 0)
                        break;
                }

                if (!ok)
                    return false;
            }
        }

        // Running out of tokens with a child still open is a failure.
        return !openTag;
    }

    /**
     * Skips processing instructions, extensions and entities until another byte appears, then
     * returns that byte without consuming it; callers advance the cursor themselves.
     */
    private boolean nextTok(IntHolder retTok)
    {
        boolean isOK = true;

        while (isOK) {
            if (IS_PI(readByte()))
                isOK = skipPI();
            else if (IS_EXTENSION(readByte()))
                isOK = skipExtension();
            else if (IS_ENTITY(readByte()))
                isOK = skipEntity();
            else
                break;
        }

        if (isOK) {
            retTok.value = readByte();
        }
        
        return isOK;
    }

    /**
     * A processing instruction ends with END like an attribute list, so the same skipping applies.
     */
    private boolean skipPI()
    {
        return skipAttribute();
    }

    /**
     * Single-byte extensions 0xC0 to 0xC2 are skipped alone, 0x40 to 0x42 are followed by a
     * zero-terminated inline string, and the remaining forms read a multi-byte integer and skip
     * that many further bytes.
     */
    private boolean skipExtension()
    {
        IntHolder lengthHolder;
        boolean ok = false;

        if (IS_EXT(readByte())) {
            if (!moveBytes(1))
                return ok;
        } else {
            if (IS_EXT_I(readByte())) {
                if(!moveBytes(1)) 
                    return ok;
                
                int count = strlen(m_Buffer, m_CurrPtr);
                
                if(!moveBytes(count + 1)) 
                    return ok;
            } else {
                lengthHolder = new IntHolder();
                lengthHolder.value = 0;
              
                if(!moveBytes(1)) 
                    return ok;

                // get length
                if(!parseInt(lengthHolder)) 
                    return ok;

                if(!moveBytes(lengthHolder.value)) 
                    return ok;
            }
        }
        
        return true;
    }

    /**
     * Skips the entity token and its multi-byte character code; the character is discarded.
     */
    private boolean skipEntity()
    {
        IntHolder entityHolder = new IntHolder();;
        entityHolder.value = 0;

        return (moveBytes(1) && parseInt(entityHolder));
    }

    /**
     * Consumes attribute tokens up to and including the END byte, reading strings, opaque data and
     * literal indexes only to step past them; reaching the end of input makes moveBytes fail and
     * returns false.
     */
    private boolean skipAttribute()
    {
        CharArrayHolder buf = new CharArrayHolder();
        IntHolder len = new IntHolder();
        len.value = 0;
        boolean ok;

        while (!IS_END(readByte())) {
            ok = true;

            if (IS_STRING(readByte())) {
                ok = readString(buf, len);
            } else {
                if (IS_EXTENSION(readByte()))
                    ok = skipExtension();
                else {
                    if (IS_ENTITY(readByte()))
                        ok = skipEntity();
                    else {
                        if (IS_OPAQUE(readByte()))
                            ok = readOpaque(buf, len);
                        else {
                            // IS_LITERAL tests the identity bits, so 0x04, 0x44, 0x84 and 0xC4 all
                            // take this branch and their table index is read and dropped.
                            if (IS_LITERAL(readByte())) {
                                if (!moveBytes(1))
                                    return false;

                                if (!parseInt(len))
                                    return false;
                            } else {
                                if (IS_SWITCH(readByte()))
                                    ok = switchPage();
                                else
                                    ok = moveBytes(1);
                            }
                        }
                    }
                }
            }

            if (!ok) {
                return ok;
            }
        }
        ok = moveBytes(1);
        
        return ok;
    }

    /**
     * Inline strings are read from the input and the cursor moves past the terminator; table
     * strings are looked up by offset and run to the next zero byte in the table. An inline string
     * without a terminator makes moveBytes fail.
     */
    private boolean readString(CharArrayHolder buf, IntHolder len)
    {
        boolean ok = false;

        if (IS_STR_I(readByte())) {
            // get pointer to the string and compute length
            if (!moveBytes(1))
                return ok;
            
            // With one char per byte, the char count equals the bytes consumed; example: 0x03 'a'
            // 'b' 0x00 gives length 2 and moves 3.
            buf.value = getStr(m_Buffer, m_CurrPtr);
            len.value = buf.value.length;

            if (!moveBytes(len.value + 1))
                return ok;
                
        } else {// string is in string table
            IntHolder offset = new IntHolder();
            offset.value = 0;
        
            if (!moveBytes(1))
                return ok;
                        
            if (!parseInt(offset))
                return ok;
            
            // An empty table leaves m_TableLen at 0, so every offset fails this test before
            // m_StrTable is touched.
            if (offset.value >= 0 && offset.value < m_TableLen) {
                buf.value = getStr(m_StrTable, offset.value);
                len.value = buf.value.length;
            } else {
                // string table offset is greater than the length of the whole table
                return ok;
            }
        }
        return true;
    }

    /**
     * Reads 0xC3, a multi-byte length, then that many raw bytes; example: C3 03 41 42 43 gives
     * "ABC". A length beyond the remaining input fails.
     */
    private boolean readOpaque(CharArrayHolder buf, IntHolder len)
    {
        boolean ok = false;

        if (moveBytes(1) && parseInt(len)) {
            if (len.value >= 0 && len.value <= m_Len - m_CurrPtr) {
                buf.value = getStr(m_Buffer, m_CurrPtr, len.value);
                ok = moveBytes(len.value);
            }
        }

        return ok;
    }

    /**
     * Page 0 is replaced by the default page, so in a DevInf document a switch to page 0 stamps
     * following items with page 2.
     */
    private boolean switchPage()
    {
        boolean ok;

        if (!moveBytes(1)) {
            ok = false;
        } else {

            m_CurrCodePage = (byte) readByte();

            // change the current codepage (0 if there is no leading code page)
            if (m_CurrCodePage == 0)
                m_CurrCodePage = m_DefCodePage;    

            ok = moveBytes(1);
        }

        return ok;
    }

    /**
     * From readStrTable it is reached only with m_PublicID 0, so the string-table branch runs; the
     * string ends at a zero byte or at the table end.
     */
    private boolean getDTD(StringHolder DTD, BooleanHolder isStrDTD)
    {
        boolean ok = false;
        
        if (m_PublicID <= 0) {
            // An offset equal to the table length is allowed and yields an empty string.
            if (m_PublicIDStr < 0 || m_PublicIDStr > m_TableLen)
                return ok;

            int max = m_TableLen - m_PublicIDStr;

            byte[] DTDstr = new byte[m_TableLen];

            int count;
            
            for(count = 0; count < max; count++) {
                byte b = m_StrTable[m_PublicIDStr + count];

                if (b == 0)
                    break;

                DTDstr[count] = b;
            }
            
            DTD.value = new String(DTDstr, 0, count);
            
            isStrDTD.value = true;

        } else {
            DTD.value = Integer.toString(m_PublicID);
            isStrDTD.value = false;
        }
        // we have got the DTD and we can determine the correct default codepage
        getDefCodePageAndVersion(DTD.value);
        
        return true;
    }

    // helper functions to read data from the tree

    protected Vector getSubTreeEx(Vector itemTree, int tok, int codePage)
    {
        // Deep search like findItemEx; returns the match's child list, or null when no item
        // matches.
        SCLItem item = findItemEx(itemTree, tok, codePage);

        if (item != null)
            return item.getM_Children();
        else
            return null;
    }

    /**
     * On a miss, or a match without data, data is set to "" and false is returned.
     */
    protected boolean getItemValueEx(Vector itemTree, int tok, int codePage, StringHolder data)
    {
        SCLItem item = findItemEx(itemTree, tok, codePage);
        boolean ok;
        
        if ((item != null) && (item.getM_Data() != null)) {
            data.value = String.valueOf(item.getM_Data());
            ok = true;
          } else {
            data.value = "";
            ok = false;
          }

        return ok;
    }

    /**
     * data keeps its old value whenever false is returned.
     */
    protected boolean getItemValueEx(Vector itemTree, int tok, int codePage, IntHolder data)
    {
        boolean ok;
        StringHolder str = new StringHolder();

        if (getItemValueEx(itemTree, tok, codePage, str)) {
            // Integer.parseInt throws NumberFormatException when the item text is not a decimal
            // number, and then false is returned.
            try {
                data.value = Integer.parseInt(str.value);
                ok = true;
            } catch (NumberFormatException e) {
                ok = false;
            }
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * Searches only the given level, without descending; returns the first item with the same
     * token and code page, or null.
     */
    protected SCLItem findItem(Vector itemTree, int tok, int codePage)
    {
        SCLItem item = null;

        if (itemTree == null)
            itemTree = m_ItemTree;

        Enumeration pos = itemTree.elements();

        while(pos.hasMoreElements()) {
            item = (SCLItem) pos.nextElement();
            
            if ((item.getM_Tok() == tok) && (item.getM_CodePage() == codePage))
                break;
            item = null;
        }

        return item;
    }

    /**
     * Depth-first: each item is tested and its subtree searched before the next sibling, so a
     * match inside an earlier sibling wins over a later top-level match.
     */
    protected SCLItem findItemEx(Vector itemTree, int tok, int codePage)
    {
        if (itemTree == null)
            itemTree = m_ItemTree;

        SCLItem item = null;
        Enumeration pos = itemTree.elements();

        while(pos.hasMoreElements()) {
            item = (SCLItem) pos.nextElement();
    
            if ((item.getM_Tok() == tok) && (item.getM_CodePage() == codePage))
                break;
    
            item = findItemEx(item.getM_Children(), tok, codePage);
    
            if (item != null)
                break;
        }

        return item;
    }

    // helper functions to create a new tree

    protected Vector initSyncML(int syncMLVer, String sessionID, int msgID, String serverURL, String handyURL, String creds, String locName, int maxMsgSize, int maxObjSize, String type, String format, boolean isAuthenticated)
    {
        String DTD;

        // Builds the SyncML root and header, then returns the child list of the SyncBody for the
        // caller's commands. Every String argument written as data must be non-null, because
        // addChild calls toCharArray on it.
        m_SyncMLVer = syncMLVer;

        // set the DTD
        if (m_SyncMLVer == fV12)
            DTD = DTDSyncML12;
        else if (m_SyncMLVer == fV11)
            DTD = DTDSyncML11;
        else if (m_SyncMLVer == fV10)
            DTD = DTDSyncML10;
        else
            DTD = "";
    
        // Counts writeBinHeader's four fixed bytes, the length integer and the DTD; example: the
        // 29-char SyncML 1.2 DTD gives 29 + 4 + 1 = 34.
        m_OutLen =  DTD.length() + 4 + getMBIntByteCount(DTD.length());
        m_LastCodePage = 0;
        m_DefCodePage = 0;
    
        m_ItemTree.removeAllElements();
    
        // add <SyncML> tag
        Vector result;
        // Each addChild returns the new node's child list, so passing that list to the next call
        // nests tags.
        Vector m = addChild(null, 45, 0, null);
        result = m;

        // <SyncML>/<SyncHdr>
        m = addChild(m, 44, 0, null);
    
        // add <SyncML>/<SyncHdr>/<VerDTD>
        if (m_SyncMLVer == fV12)
            addChild(m, 49, 0, "1.2", null);
        else if (m_SyncMLVer == fV11)
            addChild(m, 49, 0, "1.1", null);
        else if (m_SyncMLVer == fV10)
            addChild(m, 49, 0, "1.0", null);
    
        // add <SyncML>/<SyncHdr>/<VerProto>
        if (m_SyncMLVer == fV12)
            addChild(m, 50, 0, "SyncML/1.2", null);
        else if (m_SyncMLVer == fV11)
            addChild(m, 50, 0, "SyncML/1.1", null);
        else if (m_SyncMLVer == fV10)
            addChild(m, 50, 0, "SyncML/1.0", null);
    
        // add <SyncML>/<SyncHdr>/<SessionID>
        addChild(m, 37, 0, sessionID, null);
    
        // add <SyncML>/<SyncHdr>/<MsgID>
        addChild(m, 27, 0, msgID, null);
    
        // add <SyncML>/<SyncHdr>/<Source>
        Vector tree = addChild(m, 39, 0, null);
    
        addChild(tree, 23, 0, handyURL, null);
        addChild(tree, 22, 0, locName, null);
    
        // add <SyncML>/<SyncHdr>/<Target>
        tree = addChild(m, 46, 0, null);
        addChild(tree, 23, 0, serverURL, null);
    
        // add <SyncML>/<SyncHdr>/<Meta>
        tree = addChild(m, 26, 0, null);
        // Meta values use code page 1, and MaxObjSize is added only above version 1.0 and when it
        // is not -1.
        addChild(tree, 12, 1, maxMsgSize, null);
        if (m_SyncMLVer > fV10)
            if ( maxObjSize != -1) {
                addChild(tree, 21, 1, maxObjSize, null);
            }

        // <SyncML>/<SyncHdr>/<Cred>
        if (!isAuthenticated)
        {
	        // The credential block is written only when isAuthenticated is false.
	        tree = addChild(m, 14, 0, null);
	        Vector tree1 = addChild(tree, 26, 0, null);
	        addChild(tree1, 19, 1, type, null);
	        addChild(tree1, 7, 1, format, null);
	        addChild(tree, 15, 0, creds, null);
        }
    
        // add <SyncML>/<SyncBody>
        return addChild(result, 43, 0, null);

    }

    /**
     * Starts a DevInf tree with default page 2 and returns the child list of the root token 10.
     */
    protected Vector initDevInfo(int syncMLVer)
    {
        String DTD;

        m_SyncMLVer = syncMLVer;

        // set the DTD
        if (m_SyncMLVer == fV12)
            DTD = DTDDevInf12;
        else if (m_SyncMLVer == fV11)
            DTD = DTDDevInf11;
        else if (m_SyncMLVer == fV10)
            DTD = DTDDevInf10;
        else
            DTD = "";
    
        // Same header estimate as initSyncML; m_LastCodePage is 2, so nodes on page 2 add no
        // switch bytes.
        m_OutLen =  DTD.length() + 4 + getMBIntByteCount(DTD.length());
        m_LastCodePage = 2;
        m_DefCodePage = 2;
    
        m_ItemTree.removeAllElements();

        // add <DevInf> tag
        return addChild(null, 10, 2, null);
    }

    /**
     * Adds a node without data; newItem is not used.
     */
    protected Vector addChild(Vector tree, int tok, int codePage, SCLItem newItem)
    {
        return addChild(tree, tok, codePage, null, 0, newItem);
    }

    /**
     * Stores the number as decimal text; example: 5 becomes "5".
     */
    protected Vector addChild(Vector tree, int tok, int codePage, int data, SCLItem newItem)
    {
        return addChild(tree, tok, codePage, Integer.toString(data), newItem);
    }

    /**
     * data must be non-null; its full length is used.
     */
    protected Vector addChild(Vector tree, int tok, int codePage, String data, SCLItem newItem)
    {
        return addChild(tree, tok, codePage, data.toCharArray(), data.length(), newItem);
    }


    /**
     * Estimates two bytes per node, two more when the page differs from the previous addition, and
     * dataLen + 1 plus the length integer for data. Example: "1.2" on the same page adds 2 + 4 + 1
     * = 7. The estimate follows the order of calls, not tree order.
     */
    protected Vector addChild(Vector tree, int tok, int codePage, char[] data, int dataLen, SCLItem newItemArg)
    {
        SCLItem newItem;
    
        // add the length for a new token
        m_OutLen += 2;
        // add the length for a new code page
        if (m_LastCodePage != codePage)
            m_OutLen += 2;

        m_LastCodePage = codePage;

        // add the length for the data
        if (data != null) {
            // Covers the data bytes plus terminator and the multi-byte length.
            m_OutLen += dataLen + 1;
            m_OutLen += getMBIntByteCount(dataLen);
         }

        // add new item to the item tree
        newItem = new SCLItem(tok, 0, codePage);

        Vector newTree = newItem.getM_Children();

        if (data != null) newItem.setData(data, dataLen);
        // add item to tree
        if (tree == null)    
            m_ItemTree.addElement(newItem);
        else {
            tree.addElement(newItem);
        }

        
        // Returns the new node's child list, not the list it was added to.
        return newTree;
    }

    /**
     * A null string is stored as empty; the estimate adds len + 2 for data with no length integer.
     * Example: "abc" on the same page adds 2 + 3 + 2 = 7.
     */
    protected void addChildStr(Vector tree, int tok, int codePage, String str)
    {
        SCLItem newItem;
        
        if (str == null)
            str = "";
        int len = str.length();

        // add the length for a new token
        m_OutLen += 2;

        // add the length for a new code page
        if (m_LastCodePage != codePage)
            m_OutLen += 2;

        m_LastCodePage = codePage;

        // add the length for the data
        m_OutLen += len + 2;

        // add new item to the item tree

        newItem = new SCLItem(tok, 0, codePage);

        newItem.setData(str);

        if (tree == null)    
            m_ItemTree.addElement(newItem);
        else
            tree.addElement(newItem);
    }

    /**
     * Uses binary output unless the last parse took the text branch; m_IsWBXML starts true, so
     * built trees are written as WBXML.
     */
    public void getDoc(ByteArrayOutputStream retBuf, IntHolder retLen)
    {
        if (m_IsWBXML) {
            getBinDoc(retBuf, retLen, false);
        } else {
            getAsciiDoc(retBuf);
        }
    }

    /**
     * Resetting the page matches readStrTable, which starts at the default page, so no switch is
     * written before default-page items. retLen is the buffer's total size, including bytes it
     * held before the call.
     */
    protected void getBinDoc(ByteArrayOutputStream retBuffer, IntHolder retLen, boolean forceString)
    {    
        m_CurrCodePage = m_DefCodePage;
        
        writeBinHeader(retBuffer);

        writeBinTree(retBuffer, m_ItemTree, forceString);
        retLen.value = retBuffer.size();

    }

    /**
     * Writes the public identifier as string-table offset 0 and a table holding just the DTD with
     * no terminator, so getDTD reads it back up to the table end.
     */
    private void writeBinHeader(ByteArrayOutputStream out)
    {    
        String DTD = "";

        out.write(0x02);    // WBXML version 1.2
        out.write(0);       // public identifier is in the string table
        out.write(0);       // at offset 0

        // charset UTF-8
        out.write(0x6a);

        // Page 0 selects the SyncML DTD, any other page the DevInf DTD; an unknown version writes
        // an empty table.
        if (m_DefCodePage == 0) {
            if (m_SyncMLVer == fV12)
                DTD = DTDSyncML12;
            else if (m_SyncMLVer == fV11)
                DTD = DTDSyncML11;
            else if ( m_SyncMLVer == fV10)
                DTD = DTDSyncML10;
        } else {
            if (m_SyncMLVer == fV12)
                DTD = DTDDevInf12;
            else if (m_SyncMLVer == fV11)
                DTD = DTDDevInf11;
            else if (m_SyncMLVer == fV10)
                DTD = DTDDevInf10;
        }

        // write length of DTD to buffer
        writeMBInt(DTD.length(), out);

        byte[] dtdBytes = DTD.getBytes();
        // write DTD to buffer
        out.write(dtdBytes, 0, dtdBytes.length);
    }

    /**
     * Returns 1 below 128, 2 below 16384 and 3 below 2097152; larger values return 0. Example: 200
     * needs 2 bytes.
     */
    private int getMBIntByteCount(int value) 
    {
        int thresHold = 128;
        int thresHoldCount = 1;
        int bytesNeeded = 0;
        
        for (int i = 1; i < 4; i++) {
            thresHoldCount = thresHoldCount * thresHold;
            
            if (value < thresHoldCount) {
                bytesNeeded = i;
                break;
            }
        }

        return bytesNeeded;
    }

    /**
     * Splits the value into seven-bit groups, most significant first, setting 0x80 on all but the
     * last. Example: 200 gives 0x81 0x48, which parseInt reads back as (1 << 7) | 72.
     */
    private void getMBIntArray(int value, ByteArrayHolder retArray, IntHolder retLen)
    {
        int i = 0;
        int bytesNeeded = getMBIntByteCount(value);

        byte[] array = new byte[bytesNeeded];
        
        for (i = 1; i <= bytesNeeded; i++)  {
            if (bytesNeeded == i)
                array[i-1] = (byte) ((value & 0x7f)   );
            
            else
                array[i-1]  = (byte) (((value >> ((bytesNeeded - i) * 7)) &  0x7f) | 0x80);
        }
        
        retArray.value = array;
        retLen.value = bytesNeeded;
    }

    /**
     * An IOException is logged and not rethrown, so the caller cannot tell that bytes are missing.
     */
    private void writeMBInt(int value, OutputStream out)
    {
        IntHolder bytes = new IntHolder();
        ByteArrayHolder array = new ByteArrayHolder();
        bytes.value = 0;

        getMBIntArray(value,array, bytes);
        try {
            out.write(array.value, 0, bytes.value);
        } catch (IOException e) {
            Log.debug(e.getClass().getName()+":"+e.getMessage()+ "[SCLParser::writeMBInt]");
        }
    }

    private void writeBinTree(ByteArrayOutputStream baos, Vector itemTree, boolean forceString)
    {
        Enumeration pos = itemTree.elements();
        SCLItem item;

        while (pos.hasMoreElements()) {
            item = (SCLItem) pos.nextElement();

            // code page stuff
            if (item.getM_CodePage() != m_CurrCodePage)    {
                // m_CurrCodePage carries over across siblings and into children and is not
                // restored afterwards, so a switch is written only where the page changes in
                // document order.
                baos.write(0);
                baos.write(item.getM_CodePage());
                m_CurrCodePage = item.getM_CodePage();
            }

            // token stuff
            int b = item.getM_Tok();
   
            // Children take precedence over data when a node has both; either sets the content bit
            // 0x40.
            if ((item.getM_Children().size() > 0) || (item.getM_Data() != null)) {
                b = b | 0x40;
                
                baos.write(b);

                if (item.getM_Children().size() > 0) {
                    writeBinTree(baos, item.getM_Children(), forceString);
                } else {
                    // forceString writes all data as inline strings; otherwise only nodes flagged
                    // as strings are written inline.
                    if ((item.isM_IsString() == true) || (forceString == true))    {
                        b = (int) 0x03;
                        baos.write(b);
                        
                        byte[] bytes;
        				try {
        					bytes = (new String(item.getM_Data())).getBytes("ISO-8859-1");
        				} catch (UnsupportedEncodingException e) {
        					bytes = (new String(item.getM_Data())).getBytes();
        				}
                        baos.write(bytes, 0, bytes.length);
                        baos.write(0);
                    } else {
                        // Opaque data is written with its char count as the length; ISO-8859-1
                        // encodes each char as one byte, so the length matches the bytes written.
                        b = (int) 0xc3;
                        baos.write(b);
                 
                        writeMBInt(item.getM_Data().length, baos);
                        
                        byte[] bytes;
        				try {
        					bytes = (new String(item.getM_Data())).getBytes("ISO-8859-1");
        				} catch (UnsupportedEncodingException e) {
        					bytes = (new String(item.getM_Data())).getBytes();
        				}
                        
                        baos.write(bytes, 0, bytes.length);

                    }
                }
                // The END byte closes the element opened with the content bit.
                baos.write(1);

            } else {
                baos.write(b);
            }
        }
    }

    private boolean readXMLHeader()
    {
        return false;
    }

    private boolean readXMLItems(Vector list, SCLItem parent, int level)
    {
        return false;
    }

    /**
     * Writes empty nodes as self-closing tags and other nodes as open tag, content, close tag.
     * Data takes precedence over children here; this is the reverse of writeBinTree.
     */
    private void writeSubTree(ByteArrayOutputStream itemStr, Vector itemTree)
    {
        Enumeration pos = itemTree.elements();
        SCLItem item;

        while (pos.hasMoreElements()) {
            item = (SCLItem) pos.nextElement();
    
            // The tag name is looked up from the token and code page together.
            String tagName = SyncMLTags.getTagName(item.getM_Tok(), item.getM_CodePage());

   
            if ((item.getM_Children().size() == 0) && (item.getM_Data() == null)) {
                appendString(itemStr, "<");
                appendString(itemStr, tagName);
                writeCodepageInfo(itemStr, item);
                appendString(itemStr, "/>\n");
            } else {
                appendString(itemStr, "<");
                appendString(itemStr, tagName);
                
                writeCodepageInfo(itemStr, item);

                appendString(itemStr, ">");
                
                // m_CurrCodePage holds the parent's page while its children are written and is
                // restored afterwards, so writeCodepageInfo compares each child against its
                // parent.
                if (item.getM_Data() == null) {
                    int codePage = m_CurrCodePage;
                    m_CurrCodePage = item.getM_CodePage();
                    writeSubTree(itemStr, item.getM_Children());
                    m_CurrCodePage = codePage;
                } else {
                    if (item.isCData()) {
                        appendString(itemStr, "<![CDATA[");
                        appendString(itemStr, item.getM_Data());
                        appendString(itemStr, "]]>");
                    } else {
                       
                        appendString(itemStr, getData(item.getM_Data()));
                    }
                }
    
                appendString(itemStr, "</");
                appendString(itemStr, tagName);
                
                appendString(itemStr, ">\n");
            }
        }
    }

    /**
     * Adds a namespace on the SyncML root only for SyncML documents, on the DevInf root, and on
     * any page-1 node whose parent is on another page; example: each MaxMsgSize under a page-0
     * Meta gets the metinf namespace.
     */
    private void writeCodepageInfo(ByteArrayOutputStream itemStr, SCLItem item)
    {
        if (item.getM_Tok() == 45 && m_DefCodePage == 0) {// <SyncML>
            if (m_SyncMLVer == fV12)
                appendString(itemStr, " xmlns=\'SYNCML:SYNCML1.2\'");
            else if (m_SyncMLVer == fV11)
                appendString(itemStr, " xmlns=\'SYNCML:SYNCML1.1\'");
            else if (m_SyncMLVer == fV10)
                appendString(itemStr, " xmlns=\'SYNCML:SYNCML1.0\'");
        } else if (item.getM_Tok() == 10 && item.getM_CodePage() == 2) {// <DevInf>
            appendString(itemStr, " xmlns=\'syncml:devinf\'");
        } else if (item.getM_CodePage() != m_CurrCodePage && item.getM_CodePage() == 1) {
            appendString(itemStr, " xmlns=\'syncml:metinf\'");
        }
    }

	/**
	 * Escapes the five XML special characters; example: "a<b" becomes "a&lt;b".
	 */
	public String getData(char[] buf)
	{
        String retval = new String(buf);

        // '&' must go first, otherwise the '&' in entities added later would be escaped again,
        // turning "&lt;" into "&amp;lt;".
        retval = replace(retval, '&', "&amp;");
        retval = replace(retval, '>', "&gt;");
        retval = replace(retval, '<', "&lt;");
        retval = replace(retval, '\"', "&quot;");
        retval = replace(retval, '\'', "&apos;");

        return retval;
	}

	/**
	 * Returns a copy with every occurrence of oldChar replaced; with no occurrence the text comes
	 * back unchanged.
	 */
	private String replace(String strData,
            char oldChar,
            String charReplacer) {
		StringBuffer resultBuffer = new StringBuffer(strData);
		int oldCharPos = strData.indexOf(oldChar, 0);
		int previousPos = 0;
		/*
		 * charReplacer may be a string in the replace method so append to the
		 * position of the old Char String length for next iteration
		 */
		do {
		 if (oldCharPos >= 0) {
		     resultBuffer.deleteCharAt(oldCharPos);
		     resultBuffer.insert(oldCharPos, charReplacer);
		     previousPos = oldCharPos;
		     // The next search starts after the inserted text, so a replacement that itself
		     // contains oldChar is not rescanned. Example: "a&b" becomes "a&amp;b", and the search
		     // resumes at index 1 + 5 = 6.
		     oldCharPos = resultBuffer.indexOf(String.valueOf(oldChar), charReplacer.length()
		             + previousPos);
		 }
		} while (oldCharPos >= 0);
		return resultBuffer.toString();
	}

    /**
     * Encodes with the platform's default charset.
     */
    private void appendString(ByteArrayOutputStream buf, String string)
    {
        byte[] tmp = string.getBytes();
        buf.write(tmp, 0, tmp.length);
    }

    private void appendString(ByteArrayOutputStream buf, char[] chars)
    {
        appendString(buf, new String(chars));
    }

    /**
     * The XML declaration is written only for SyncML (default page 0, not 2), with no line break
     * after it.
     */
    private void getAsciiDoc(ByteArrayOutputStream retBuffer)
    {

        m_CurrCodePage = m_DefCodePage;
        if (m_DefCodePage != 2) // no XML declaration for DevInf documents
            appendString(retBuffer, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

         writeSubTree(retBuffer, m_ItemTree);
    }

    /**
     * Writes the text form regardless of m_IsWBXML; returns false without a handler, otherwise the
     * handler's result.
     */
    protected boolean dump(String outfile)
    {
        boolean ok = false;
        
        if (m_fh != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            IntHolder length = new IntHolder();
            length.value = 0;
            m_CurrCodePage = m_DefCodePage;
            getAsciiDoc(buf);
            
            ok = writeFile(outfile, buf);
        }

        return ok;        
    }

    /**
     * Delegates to the handler; a null handler returns false.
     */
    private boolean writeFile(String path, ByteArrayOutputStream data)
    {
        if (m_fh != null)
            return m_fh.writeFile(path, data);
            
        return false;
    }

    /**
     * Passing null makes dump and writeFile return false.
     */
    public void setFileHandler(FileHandler fh)
    {
        m_fh = fh;
    }


// helper functions for reading binary data

    private static final int HAS_CONTENT(int tag)
    {
        // Nonzero (0x40) when the tag has content ending with END; callers test against 0.
        return tag & 0x40;
    }
    
    private static final int HAS_ATTRIBUTES(int tag)
    {
        return tag & 0x80;
    }

    private static final int IDENTITY(int tag)
    {
        // Keeps the low six bits; example: 0xED gives 0x2D.
        return tag & 0x3F;
    }

// token analyzation stuff
    private static final boolean IS_SWITCH(int tok)
    {
        // The single-byte global tokens: 0x00 switches code page, 0x01 ends an element or
        // attribute list, 0x02 starts an entity and 0x03 an inline string.
        return  (tok == 0x00);
    }

    private static final boolean IS_END(int tok)
    {
        return (tok == 0x01);
    }

    private static final boolean IS_ENTITY(int tok)

    {
        return (tok == 0x02);
    }

    private static final boolean IS_STR_I(int tok)

    {
        return (tok == 0x03);
    }

    private static final boolean IS_LITERAL(int tok)

    {
        // Compares only the identity bits, so the literal token matches whatever its top two bits
        // are.
        return (IDENTITY(tok) == 0x04); 
    }

    private static final boolean IS_EXT_I(int tok)
    {
         // Extensions come in three groups of three: 0x40 to 0x42 with an inline string, 0x80 to
         // 0x82 with an integer, 0xC0 to 0xC2 alone.
         return   (tok == 0x40 || tok == 0x41 || tok == 0x42); 
    }

    private static final boolean IS_PI(int tok)

    {
        return (tok == 0x43);    
    }

    private static final boolean IS_EXT_T(int tok)

    {
        return  (tok == 0x80 || tok == 0x81 || tok == 0x82);  
    }

    private static final boolean IS_STR_T(int tok)

    {
          return (tok == 0x83);
    }

    private static final boolean IS_EXT(int tok)
    {
        return      (tok == 0xc0 || tok == 0xc1 || tok == 0xc2);
    }

    private static final boolean IS_OPAQUE(int tok)
    {
        return      (tok == 0xc3);
    }

    private static final boolean IS_STRING(int tok)
    {
        // True for both inline (0x03) and string-table (0x83) strings, which readString tells
        // apart by the byte.
        return  IS_STR_I(tok) || IS_STR_T(tok);
    }

    private static final boolean IS_EXTENSION(int tok)
    {
        return IS_EXT_I(tok) || IS_EXT_T(tok) || IS_EXT(tok);
    }

    private static final int IS_ATTRIBUTE_VALUE(int tok)
    {
        return (tok & 0x80);
    }

}
