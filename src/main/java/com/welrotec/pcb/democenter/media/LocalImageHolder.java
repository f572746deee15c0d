/*
 * Models an image stored on the device as a MediaHolder and attaches a LocalImageStrategy built
 * around this holder. MediaHolder does not write the strategy to the parcel, so the Parcel
 * constructor builds it again, just as the id constructor does.
 */
package com.welrotec.pcb.democenter.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.welrotec.pcb.democenter.media.strategies.LocalImageStrategy;

/**
 * Model class for Images
 *
 */
public class LocalImageHolder extends MediaHolder {

    public LocalImageHolder(String imgId) {
        super(imgId);
        setStrategy(new LocalImageStrategy(this));
    }

    @Override
    public Uri getUri() {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The id becomes the last path segment of the external images content URI. For id "42" the
        // result is that URI followed by "/42". MediaHolder.equals compares holders through this
        // URI.
        return Uri.withAppendedPath(baseUri, id);
    }

    public LocalImageHolder(Parcel in) {
        super(in);
        setStrategy(new LocalImageStrategy(this));
    }

    /**
     * Parcel restore goes through the Parcel constructor, so each restored holder gets a fresh
     * strategy.
     */
    public static final Parcelable.Creator<LocalImageHolder> CREATOR = new Parcelable.Creator<LocalImageHolder>() {
        @Override
        public LocalImageHolder createFromParcel(Parcel source) {
            return new LocalImageHolder(source);
        }

        @Override
        public LocalImageHolder[] newArray(int size) {
            return new LocalImageHolder[size];
        }
    };
}
