package com.cylevan.core.media;

/**
 * Contains data about a media item.<br> 
 */
public interface MediaItem {	
	/**
	 * Returns the id of the media.	
	 * @return the id
	 */
	public String getId();
	/**
	 * Returns the FileName of the media item.<br>
	 * @return FileName
	 */
	public String getFileName();
	
	/**
	 * Returns the filesystem path of the media item.<br>
	 * @return filesystem path
	 */
	public String getPath();
	/**
	 * Sets the file system path of this specified media file.<br>
	 * @param path the path to be set
	 */
	public void setPath(String path);
	/**
	 * Returns the size of this specified media file in Bytes.
	 * @return size in bytes
	 */
	public long getSize();
	/**
	 * set the size in bytes of this specified media file.<br> 
	 * @param size the size to be set
	 */
	public void setSize(long size);
	/**
	 * sets the modified date
	 * @param modifiedDate
	 */
	public void setModifiedDate(long modifiedDate);
	/**
	 * returns the modification date as a timestamp.<br> 
	 * @return the modification date 
	 */
	public long getModifiedDate();
}
