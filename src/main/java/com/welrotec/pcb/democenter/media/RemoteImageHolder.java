/*
 * Models an image held remotely as a MediaHolder with a RemoteImageStrategy, rebuilt in both
 * constructors because the strategy is not parcelled. Its URI uses the same external images base
 * as LocalImageHolder, so a remote and a local image holder with the same id compare equal.
 */
package com.welrotec.pcb.democenter.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.welrotec.pcb.democenter.media.strategies.RemoteImageStrategy;

public class RemoteImageHolder extends MediaHolder {
    
    public RemoteImageHolder(String imgId) {
        super(imgId);
        setStrategy(new RemoteImageStrategy(this));
    }
    
    @Override
    public Uri getUri() {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // For id "42" the result is the external images content URI followed by "/42".
        return Uri.withAppendedPath(baseUri, id);
    }
    
    public RemoteImageHolder(Parcel in) {
        super(in);
        setStrategy(new RemoteImageStrategy(this));
    }
    
    /**
     * Restoring from a Parcel goes through the Parcel constructor, which sets a new
     * RemoteImageStrategy.
     */
    public static final Parcelable.Creator<RemoteImageHolder> CREATOR = new Parcelable.Creator<RemoteImageHolder>() {
        @Override
        public RemoteImageHolder createFromParcel(Parcel source) {
            return new RemoteImageHolder(source);
        }
        
        @Override
        public RemoteImageHolder[] newArray(int size) {
            return new RemoteImageHolder[size];
        }
    };
    
}
