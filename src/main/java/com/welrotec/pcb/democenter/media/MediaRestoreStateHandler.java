/*
 * Tracks which remote media the user chose to restore, as a process-wide singleton that stores the
 * chosen ids through PersistentMediaStateHandler. Items are keyed by getId(), unlike the backup
 * handler, which keys by path. Callers supply the server's image and video metadata lists through
 * the setters. Marked ids are then matched against those lists, case-insensitively, to split them
 * by type and to add up their file sizes. Restore has no synced state, so the sync-state methods
 * return false or do nothing.
 */
package com.welrotec.pcb.democenter.media;

import android.content.Context;

import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaStateHandler;
import com.cylevan.core.syncml.datatypes.SCLEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaRestoreStateHandler extends PersistentMediaStateHandler
		implements MediaStateHandler {

	private static final String KEY_MARKED_MEDIA_FOR_RESTORE = "mediastate.markedForRestore";

	/**
	 * Holds media ids. It stays null when nothing valid is stored, so each reader checks for null.
	 */
	private Set<String> markedMediaForRestore;

	private static MediaRestoreStateHandler instance;

	/**
	 * These are private copies made by the setters, and every lookup scans them in order.
	 */
	private List<FileMetaData> imagesList;
	private List<FileMetaData> videosList;

	/**
	 * The set is reloaded only while it is null. When storage holds nothing usable, the loader
	 * returns null again and the next call retries.
	 */
	public static synchronized MediaStateHandler getInstance(final Context context) {

		if (instance == null) {
			instance = new MediaRestoreStateHandler(context);
		}
		if (instance.markedMediaForRestore == null) {
			instance.markedMediaForRestore = instance
					.loadMarkedMediaForRestore();
		}
		return instance;
	}

	private MediaRestoreStateHandler(final Context context) {
		super(context);
	}

	@Override
	public boolean isMediaSynced(final MediaItem media) {
		return false;
	}

	@Override
	public boolean isMediaMarkedForSync(final MediaItem media) {
		// Looks up by id, despite the parameter name of the overload it calls.
		return isMediaMarkedForSync(media.getId());
	}

	@Override
	public boolean isMediaMarkedForSync(String mediaPath) {
		return markedMediaForRestore == null ? false : markedMediaForRestore
				.contains(mediaPath);
	}

	@Override
	public void markMediaForSync(final String path, final boolean saveState) {
		// Created on first mark, so marking works even when nothing was loaded.
		if (markedMediaForRestore == null) {
			markedMediaForRestore = new HashSet<String>();
		}
		markedMediaForRestore.add(path);

		if (saveState) {
			saveMediaStates();
		}
	}

	@Override
	public void markMediaForSync(final MediaItem media, final boolean saveState) {
		markMediaForSync(media.getId(), saveState);
	}

	@Override
	public void unmarkMediaForSync(final String path, final boolean saveState) {
		// When the set is null, nothing is removed and nothing is saved, even if saveState is
		// true.
		if (markedMediaForRestore != null) {
			markedMediaForRestore.remove(path);
			if (saveState) {
				saveMediaStates();
			}
		}
	}

	@Override
	public void unmarkMediaForSync(final MediaItem media,
			final boolean saveState) {
		unmarkMediaForSync(media.getId(), saveState);
	}

	@Override
	public void setMediaSynced(final String mediaPath) {
		// Do nothing
	}

	@Override
	public void setMediaSynced(final MediaItem item) {
		// Do nothing
	}

	@Override
	public void saveMediaStates() {
		if (markedMediaForRestore != null) {
			final String unmarkedMediaStr = serialize(markedMediaForRestore);
			saveToStorage(KEY_MARKED_MEDIA_FOR_RESTORE, unmarkedMediaStr);
		}
	}

	@Override
	public void revertMediaStates() {
		markedMediaForRestore = loadMarkedMediaForRestore();
	}

	private Set<String> loadMarkedMediaForRestore() {

		// Drops null and empty entries and returns null rather than an empty set. A stored "a;b;"
		// gives {a, b}.
		Set<String> tempSet = loadStoredMedia(KEY_MARKED_MEDIA_FOR_RESTORE);
		Set<String> retval = null;
		for (String string : tempSet) {
			if (string != null && string.length() > 0) {
				if (retval == null) {
					retval = new HashSet<String>();
				}
				retval.add(string);
			}
		}
		return retval;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach this handler. A
	 * null argument leaves no list, and every id lookup against it then fails.
	 */
	public void setImagesList(List<FileMetaData> imagesList) {
		if (this.imagesList != null) {
			this.imagesList.clear();
			this.imagesList = null;
		}
		if (imagesList != null) {
			this.imagesList = new ArrayList<FileMetaData>();
			this.imagesList.addAll(imagesList);
		}
	}

	public void setVideosList(List<FileMetaData> videosList) {
		if (this.videosList != null) {
			this.videosList.clear();
			this.videosList = null;
		}
		if (videosList != null) {
			this.videosList = new ArrayList<FileMetaData>();
			this.videosList.addAll(videosList);
		}
	}

	/**
	 * Returns null, not an empty set, when no marked id matches an image entry.
	 */
	public Set<String> getMarkedImagesForRestore() {

		Set<String> retval = null;
		if (markedMediaForRestore != null) {

			for (String string : markedMediaForRestore) {

				boolean isImagePresent = isMediaPresentInImagesList(string);

				if (isImagePresent) {
					if (retval == null) {
						retval = new HashSet<String>();
					}
					retval.add(string);
				}
			}
		}
		return retval;
	}

	/**
	 * Matches ids regardless of case and stops at the first hit.
	 */
	private boolean isMediaPresentInImagesList(String mediaID) {

		boolean ret = false;
		if (imagesList != null) {
			Iterator<FileMetaData> it;
			it = imagesList.iterator();
			while (it.hasNext()) {
				FileMetaData fileData = it.next();
				if (mediaID.equalsIgnoreCase(fileData.getId())) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Returns null when no marked id is found in the videos list.
	 */
	public Set<String> getMarkedVideosForRestore() {

		Set<String> retval = null;
		if (markedMediaForRestore != null) {

			for (String string : markedMediaForRestore) {

				boolean isImagePresent = isMediaPresentInVideosList(string);

				if (isImagePresent) {
					if (retval == null) {
						retval = new HashSet<String>();
					}
					retval.add(string);
				}
			}
		}
		return retval;
	}

	private boolean isMediaPresentInVideosList(String mediaID) {

		boolean ret = false;
		if (videosList != null) {
			Iterator<FileMetaData> it;
			it = videosList.iterator();
			while (it.hasNext()) {
				FileMetaData fileData = it.next();
				if (mediaID.equalsIgnoreCase(fileData.getId())) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	@Override
	public int getMarkedMediaCount() {
		int ret = 0;
		if (null != markedMediaForRestore) {
			ret = markedMediaForRestore.size();
		}
		return ret;
	}

	/**
	 * Adds the file sizes of marked ids found in each list. An id present in both lists is counted
	 * twice. For example, one marked image of 2000 bytes and one video of 5000 bytes give 7000.
	 */
	public long getMarkedMediaItemsSize() {

		long totalSize = 0;

		Set<String> markedVideos = getMarkedVideosForRestore();
		Set<String> markedImages = getMarkedImagesForRestore();

		if (markedImages != null) {
			for (String mediaID : markedImages) {
				FileMetaData metaData = getFileMetaDataForID(mediaID, SCLEngine.fImages);
				if (metaData != null) {
					long size = metaData.getFileSize();
					totalSize = totalSize + size;
				}
			}
		}

		if (markedVideos != null) {
			for (String mediaID : markedVideos) {
				FileMetaData metaData = getFileMetaDataForID(mediaID, SCLEngine.fVideo);
				if (metaData != null) {
					long size = metaData.getFileSize();
					totalSize = totalSize + size;
				}
			}
		}
		return totalSize;
	}

	/**
	 * Looks up the metadata for a media id; dataType 32 searches the images
	 * list, 64 the videos list.
	 */
	public FileMetaData getFileMetaDataForID(String mediaID, int dataType) {

		Iterator<FileMetaData> it;
		FileMetaData fileMetaData = null;

		// Any other dataType returns null. Within a list the first entry with a case-insensitive
		// id match wins.
		if (dataType == SCLEngine.fImages) {

			if (imagesList != null) {
				it = imagesList.iterator();
				while (it.hasNext()) {
					FileMetaData fileData = it.next();
					if (mediaID.equalsIgnoreCase(fileData.getId())) {
						fileMetaData = fileData;
						break;
					}
				}
			}
		} else if (dataType == SCLEngine.fVideo) {
			if (videosList != null) {
				it = videosList.iterator();
				while (it.hasNext()) {
					FileMetaData fileData = it.next();
					if (mediaID.equalsIgnoreCase(fileData.getId())) {
						fileMetaData = fileData;
						break;
					}
				}
			}

		}

		return fileMetaData;

	}

}
