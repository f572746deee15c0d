/*
 * Wraps one SCLEngine reference in a public, mutable field that starts null.
 */
package com.cylevan.core.syncml.datatypes;

/**
 * @mobile
 *
 */
public class SCLEngineHolder {

    public SCLEngine
            value;

}
