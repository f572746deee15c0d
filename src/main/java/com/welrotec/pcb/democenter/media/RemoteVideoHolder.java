/*
 * Models a video held remotely as a MediaHolder with a RemoteVideoStrategy, set in both
 * constructors because the parcel carries only the id, date, path and size. Its URI uses the
 * external video content base, as LocalVideoHolder does, so remote and local video holders with
 * equal ids compare equal.
 */
package com.welrotec.pcb.democenter.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.welrotec.pcb.democenter.media.strategies.RemoteVideoStrategy;

public class RemoteVideoHolder extends MediaHolder {
    
    public RemoteVideoHolder(String vidId) {
        super(vidId);
        setStrategy(new RemoteVideoStrategy(this));
    }
    
    @Override
    public Uri getUri() {
        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // For id "7" the result is the external video content URI followed by "/7".
        return Uri.withAppendedPath(baseUri, id);
    }
    
    public RemoteVideoHolder(Parcel in) {
        super(in);
        setStrategy(new RemoteVideoStrategy(this));
    }
    
    /**
     * createFromParcel delegates to the Parcel constructor, which attaches the strategy again.
     */
    public static final Parcelable.Creator<RemoteVideoHolder> CREATOR = new Parcelable.Creator<RemoteVideoHolder>() {
        
        @Override
        public RemoteVideoHolder[] newArray(int size) {
            return new RemoteVideoHolder[size];
        }
        
        @Override
        public RemoteVideoHolder createFromParcel(Parcel source) {
            return new RemoteVideoHolder(source);
        }
    };
    
}
