package com.welrotec.pcb.democenter.media.loaders;

/**
 * Size codes and pixel edge lengths; fetch compares layout widths against these and decodes toward
 * them.
 */
public class ThumbnailsConstants {
	
	public static final String FIXED_HEIGHT = "fh";
	public static final int SMALL_IMAGE_SIZE = 70; // For small image
	public static final int MEDIUM_IMAGE_SIZE = 160;// For medium image
	public static final int LARGE_IMAGE_SIZE = 320;// For large image 
	public static final int FIXED_IMAGE_SIZE = 130;//For fixed image sizes
	public static final String SMALL = "s";
	public static final String MEDIUM = "m";
	public static final String LARGE = "l";

}
