/*
 * Provides the shared persistence for media state handlers: a set of strings is flattened to one
 * separator-joined string in a private SharedPreferences file, and an int can be stored beside it.
 * Subclasses read sets back with loadStoredMedia and write through saveToStorage after serialize.
 */
package com.welrotec.pcb.democenter.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylevan.core.media.MediaStateHandler;

import java.util.HashSet;
import java.util.Set;

public abstract class PersistentMediaStateHandler implements MediaStateHandler {

    /**
     * Every read and write goes through this context's SharedPreferences.
     */
    protected final Context context;

    public static final String MEDIA_STATE_STORAGE_NAME = "stateStorage";
    private static final String MEDIA_SEPARATOR = ";";

    protected PersistentMediaStateHandler(final Context context) {
        this.context = context;
    }
    
    /**
     * Reads the media set stored under the given preference key.
     * 
     * @param envVarKey
     */
    protected Set<String> loadStoredMedia(final String envVarKey) {

        final Set<String> retval = new HashSet<>();

        // A missing key falls back to the default value passed to getString before the split.
        final String[] media = context.getSharedPreferences(MEDIA_STATE_STORAGE_NAME, Context.MODE_PRIVATE).getString(envVarKey, "").split(MEDIA_SEPARATOR);
        try {
            for (final String entry : media) {
                retval.add(entry);
            }
        } catch (Exception e) {
        }
        return retval;
    }

    protected String serialize(final Set<String> mediaPathList) {
        // Each entry is followed by the separator, so {a, b} becomes "a;b;". String.split drops
        // the trailing empty piece when reading back. A path that contains ";" would come back
        // split into two entries.
        final StringBuffer buf = new StringBuffer();
        for (final String mediaPath : mediaPathList) {
            buf.append(mediaPath).append(MEDIA_SEPARATOR);
        }

        return buf.toString();
    }

    protected void saveToStorage(final String key, final String value) {
        // Mode 0 is Context.MODE_PRIVATE, the same file that loadStoredMedia reads.
        final SharedPreferences settings = context.getSharedPreferences(MEDIA_STATE_STORAGE_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread and returns whether the write
        // succeeded. Its result is ignored here.
        editor.commit();
    }

    protected void saveToStorage(final String key, final int value) {
        final SharedPreferences settings = context.getSharedPreferences(MEDIA_STATE_STORAGE_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

}
