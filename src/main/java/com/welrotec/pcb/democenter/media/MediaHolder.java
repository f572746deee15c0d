/*
 * Serves as the abstract base for the image and video holders. It stores the id, path, modified
 * date and size, and each subclass turns the id into a content URI. Only those four values cross a
 * Parcel, written and read in the same order. The strategy is not parcelled, so subclasses must
 * set it in each constructor. Equality goes by URI, not by path.
 */
package com.welrotec.pcb.democenter.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welrotec.pcb.democenter.media.strategies.MediaStrategy;
import com.cylevan.core.media.MediaItem;

import java.io.File;
import java.util.Comparator;

/**
 * Class representation of all the media Objects
 */
public abstract class MediaHolder implements MediaItem, Parcelable {
	/**
	 * Subclasses append this id to a MediaStore content URI in getUri.
	 */
	protected String id;
	private long modifiedDate;
	private String path;
	private MediaStrategy strategy;
	private long size;

	public static final Comparator<MediaHolder> byLocation = new Comparator<MediaHolder>() {
		@Override
		public int compare(MediaHolder v1, MediaHolder v2) {
			// Treats every pair as equal, so sorting with this comparator keeps the existing
			// order.
			return 0;
		}
	};

	public static final Comparator<MediaHolder> byDate = new Comparator<MediaHolder>() {

		@Override
		public int compare(MediaHolder v1, MediaHolder v2) {
			// Sorts in ascending modified-date order, oldest first.
			return (int) (v1.getModifiedDate() - v2.getModifiedDate());
		}
	};

	public MediaHolder() {
	}

	public MediaHolder(String id) {
		this.id = id;
	}

	public abstract Uri getUri();
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor below. A new field
		// needs both sides changed together.
		dest.writeString(id);
		dest.writeLong(modifiedDate);
		dest.writeString(path);
		dest.writeLong(size);
	}

	public MediaHolder(Parcel in) {
		this.id = in.readString();
		this.modifiedDate = in.readLong();
		this.path = in.readString();
		this.size = in.readLong();
	}

	@Override
	public long getModifiedDate() {
		return modifiedDate;
	}

	@Override
	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		// Returns false when this holder's path is null, even if the URIs would match. Otherwise
		// two holders are equal when getUri gives equal URIs.
		if (o instanceof MediaHolder && this.path != null) {
			MediaHolder h = (MediaHolder) o;
			Uri myUri = this.getUri();
			Uri hisUri = h.getUri();
			ret = myUri.equals(hisUri);
		}
		return ret;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	public MediaStrategy getStrategy() {
		return strategy;
	}

	public void setStrategy(MediaStrategy strategy) {
		this.strategy = strategy;
	}

	@Override
	public long getSize() {
		return this.size;
	}

	@Override
	public void setSize(long size) {
		this.size = size;
	}
	
	@Override
	public String getFileName() {
		// Returns the text after the last separator, so "/sdcard/DCIM/a.jpg" gives "a.jpg". A path
		// with no separator is returned whole.
		return getPath().substring(getPath().lastIndexOf(File.separator) + 1);
	}
}
