/*
 * Models a video stored on the device as a MediaHolder and attaches a LocalVideoStrategy built
 * around this holder. Both constructors set the strategy because the parcel carries only the id,
 * date, path and size.
 */
package com.welrotec.pcb.democenter.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.welrotec.pcb.democenter.media.strategies.LocalVideoStrategy;

public class LocalVideoHolder extends MediaHolder {

    public LocalVideoHolder(String vidid) {
        super(vidid);
        setStrategy(new LocalVideoStrategy(this));
    }

    @Override
    public Uri getUri() {
        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // For id "7" this gives the external video content URI followed by "/7", which equals()
        // uses to compare holders.
        return Uri.withAppendedPath(baseUri, id);
    }

    public LocalVideoHolder(Parcel in) {
        super(in);
        setStrategy(new LocalVideoStrategy(this));
    }

    /**
     * createFromParcel uses the Parcel constructor, which rebuilds the strategy.
     */
    public static final Parcelable.Creator<LocalVideoHolder> CREATOR = new Parcelable.Creator<LocalVideoHolder>() {

        @Override
        public LocalVideoHolder[] newArray(int size) {
            return new LocalVideoHolder[size];
        }

        @Override
        public LocalVideoHolder createFromParcel(Parcel source) {
            return new LocalVideoHolder(source);
        }
    };
}
