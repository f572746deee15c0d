/*
 * Converts between SyncML tag names and numeric token codes for three code pages (0, 1 and 2).
 * Each code page has a static table ending in an entry with an empty name and token 0. Both
 * lookups choose a table by code page number, scan it from the start until they hit a match or
 * that terminator, and return the field of the entry where they stopped. So an unknown token
 * yields an empty name, and an unknown name yields 0. Any other code page number selects a table
 * that holds only the terminator.
 */
package com.cylevan.core.syncml;

import com.cylevan.core.syncml.datatypes.SyncMLTag;

/**
 * <p>
 * This class maps SyncML tag names to their token codes for each code page.
 * 
 */
public class SyncMLTags {
    
    /**
     * Code page 0 table, with tokens from 0x05 up to 0x3C. The empty-named last entry is the
     * sentinel that stops both scans, so it must stay last, and no real tag may have an empty
     * name.
     */
    private static SyncMLTag[] syncML = {
        new SyncMLTag("Add", 0x005), new SyncMLTag("Alert", 0x006),
        new SyncMLTag("Archive", 0x007), new SyncMLTag("Atomic", 0x008),
        new SyncMLTag("Chal", 0x009), new SyncMLTag("Cmd", 0x00A),
        new SyncMLTag("CmdID", 0x00B), new SyncMLTag("CmdRef", 0x00C),
        new SyncMLTag("Copy", 0x00D), new SyncMLTag("Cred", 0x00E),
        new SyncMLTag("Data", 0x00F), new SyncMLTag("Delete", 0x010),
        new SyncMLTag("Exec", 0x011), new SyncMLTag("Final", 0x012),
        new SyncMLTag("Get", 0x013), new SyncMLTag("Item", 0x014),
        new SyncMLTag("Lang", 0x015), new SyncMLTag("LocName", 0x016),
        new SyncMLTag("LocURI", 0x017), new SyncMLTag("Map", 0x018),
        new SyncMLTag("MapItem", 0x019), new SyncMLTag("Meta", 0x01A),
        new SyncMLTag("MsgID", 0x01B), new SyncMLTag("MsgRef", 0x01C),
        new SyncMLTag("NoResp", 0x01D), new SyncMLTag("NoResults", 0x01E),
        new SyncMLTag("Put", 0x01F), new SyncMLTag("Replace", 0x020),
        new SyncMLTag("RespURI", 0x021), new SyncMLTag("Results", 0x022),
        new SyncMLTag("Search", 0x023), new SyncMLTag("Sequence", 0x024),
        new SyncMLTag("SessionID", 0x025), new SyncMLTag("SftDel", 0x026),
        new SyncMLTag("Source", 0x027), new SyncMLTag("SourceRef", 0x028),
        new SyncMLTag("Status", 0x029), new SyncMLTag("Sync", 0x02A),
        new SyncMLTag("SyncBody", 0x02B), new SyncMLTag("SyncHdr", 0x02C),
        new SyncMLTag("SyncML", 0x02D), new SyncMLTag("Target", 0x02E),
        new SyncMLTag("TargetRef", 0x02F), new SyncMLTag("Reserved", 0x030),
        new SyncMLTag("VerDTD", 0x031), new SyncMLTag("VerProto", 0x032),
        new SyncMLTag("NumberOfChanges", 0x033),
        new SyncMLTag("MoreData", 0x034), new SyncMLTag("Field", 0x035),
        new SyncMLTag("Filter", 0x036), new SyncMLTag("Record", 0x037),
        new SyncMLTag("FilterType", 0x038), new SyncMLTag("SourceParent", 0x039),
        new SyncMLTag("TargetParent", 0x03A), new SyncMLTag("Move", 0x03B),
        new SyncMLTag("Correlator", 0x03C), new SyncMLTag("", 0x0)
    };

    /**
     * Code page 1 table, with the same layout and terminator. Names such as SharedMem and
     * FieldLevel also appear in the code page 2 table with other tokens (0x11 here versus 0x1B
     * there), so a lookup is only correct with the right code page.
     */
    private static SyncMLTag[] metaInfo = {
        new SyncMLTag("Anchor", 0x005), new SyncMLTag("EMI", 0x006),
        new SyncMLTag("Format", 0x007), new SyncMLTag("FreeID", 0x008),
        new SyncMLTag("FreeMem", 0x009), new SyncMLTag("Last", 0x00A),
        new SyncMLTag("Mark", 0x00B), new SyncMLTag("MaxMsgSize", 0x00C),
        new SyncMLTag("Mem", 0x00D), new SyncMLTag("MetInf", 0x00E),
        new SyncMLTag("Next", 0x00F), new SyncMLTag("NextNonce", 0x010),
        new SyncMLTag("SharedMem", 0x011), new SyncMLTag("Size", 0x012),
        new SyncMLTag("Type", 0x013), new SyncMLTag("Version", 0x014),
        new SyncMLTag("MaxObjSize", 0x015), new SyncMLTag("FieldLevel", 0x016),
        new SyncMLTag("", 0x0)
    };

    /**
     * Code page 2 table. Token 0x2F has no entry, so getTagName(0x2F, 2) runs to the terminator
     * and returns an empty string.
     */
    private static SyncMLTag[] devInfo = {
        new SyncMLTag("CTCap", 0x005), new SyncMLTag("CTType", 0x006),
        new SyncMLTag("DataStore", 0x007), new SyncMLTag("DataType", 0x008),
        new SyncMLTag("DevID", 0x009), new SyncMLTag("DevInf", 0x00A),
        new SyncMLTag("DevTyp", 0x00B), new SyncMLTag("DisplayName", 0x00C),
        new SyncMLTag("DSMem", 0x00D), new SyncMLTag("Ext", 0x00E),
        new SyncMLTag("FwV", 0x00F), new SyncMLTag("HwV", 0x010),
        new SyncMLTag("Man", 0x011), new SyncMLTag("MaxGUIDSize", 0x012),
        new SyncMLTag("MaxID", 0x013), new SyncMLTag("MaxMem", 0x014),
        new SyncMLTag("Mod", 0x015), new SyncMLTag("OEM", 0x016),
        new SyncMLTag("ParamName", 0x017), new SyncMLTag("PropName", 0x018),
        new SyncMLTag("Rx", 0x019), new SyncMLTag("Rx-Pref", 0x01A),
        new SyncMLTag("SharedMem", 0x01B), new SyncMLTag("MaxSize", 0x01C),
        new SyncMLTag("SourceRef", 0x01D), new SyncMLTag("SwV", 0x01E),
        new SyncMLTag("SyncCap", 0x01F), new SyncMLTag("SyncType", 0x020),
        new SyncMLTag("Tx", 0x021), new SyncMLTag("Tx-Pref", 0x022),
        new SyncMLTag("ValEnum", 0x023), new SyncMLTag("VerCT", 0x024),
        new SyncMLTag("VerDTD", 0x025), new SyncMLTag("Xnam", 0x026),
        new SyncMLTag("Xval", 0x027), new SyncMLTag("UTC", 0x028),
        new SyncMLTag("SupportNumberOfChanges", 0x029),
        new SyncMLTag("SupportLargeObjs", 0x02A),
        new SyncMLTag("Property", 0x02B), new SyncMLTag("PropParam", 0x02C),
        new SyncMLTag("MaxOcurr", 0x02D), new SyncMLTag("NoTruncate", 0x02E),
        new SyncMLTag("Filter-Rx", 0x030), new SyncMLTag("FilterCap", 0x031),
        new SyncMLTag("FilterKeyword", 0x032), new SyncMLTag("FieldLevel", 0x033),
        new SyncMLTag("SupportHierarchicalSync", 0x034), new SyncMLTag("", 0x0)
    };
    /**
     * Fallback for unrecognised code pages: the scan stops at index 0, returning an empty name or
     * token 0.
     */
    private static SyncMLTag[] dummyTag = {
        new SyncMLTag("", 0x0)
    };

    /**
     * <p>
     * Gets the name of a tag.
     * 
     * @param token
     *            The token code of the tag
     * @param codePage
     *            The codepage which the tag belongs to
     * @return <p>
     *         Returns the tag name. In case of error, an empty string is
     *         returned
     */
    public static String getTagName(int token, int codePage) {
        int index = 0;

        SyncMLTag[] useMe;

        // Code pages map 0 to syncML, 1 to metaInfo, 2 to devInfo; negative or larger numbers fall
        // to dummyTag.
        if (codePage == 0) {
            useMe = syncML;
        } else if (codePage == 1) {
            useMe = metaInfo;
        } else if (codePage == 2) {
            useMe = devInfo;
        } else {
            useMe = dummyTag;
        }

        // The loop stops at the first entry with a matching token or at the terminator, so it
        // never runs past the array end. Example: getTagName(0x06, 1) stops at index 1 and returns
        // "EMI". Token 0 matches nothing before the terminator and also returns an empty name.
        while (useMe[index].tagName.length() > 0 && useMe[index].token != token) {
            index++;
        }

        return useMe[index].tagName;       
    }

    
    /**
     * <p>
     * Gets the token code for a tag name.
     * 
     * @param tagName
     *            The name of the tag
     * @param codePage
     *            The codepage which the tag belongs to
     * @return the token code, or 0 if the tag is not found
     */
    public static int getTagID(String tagName, int codePage) {
        // 0 doubles as the result for a null name and for a name not in the table.
        int tagID = 0;
        int index = 0;

        // A null name returns 0 without touching any table, which avoids calling equals on null.
        if (tagName == null) {
            tagID = 0;
        } else {
            SyncMLTag[] useMe;

            if (codePage == 0) {
                useMe = syncML;
            } else if (codePage == 1) {
                useMe = metaInfo;
            } else if (codePage == 2) {
                useMe = devInfo;
            } else {
                useMe = dummyTag;
            }

            // Matching uses case-sensitive equals. Example: getTagID("MaxMsgSize", 1) stops at
            // index 7 and returns 0x0C, while "maxmsgsize" runs to the terminator.
            while (useMe[index].tagName.length() > 0 && !tagName.equals(useMe[index].tagName)) {
                index++;
            }

            // If the scan reached the terminator, its token 0 becomes the not-found result.
            tagID = useMe[index].token;
        }

        return tagID;
    }
}
