/*
 * Pairs a tag name with its integer token in two public, mutable fields.
 */
package com.cylevan.core.syncml.datatypes;

public class SyncMLTag {
    
    public SyncMLTag(String _tagName, int _token) {
        this.token = _token;
        this.tagName = _tagName;
    }
    
    public int token;
    public String tagName;
}
