package com.welrotec.cnslibrary.mediatransport;

/**
 * This class is used to hold upload configurations like Minimum Chunk, Maximum Chunk, Start Chunk, Pattern and
 * Success Upload Repeat Count
 */
public class UploadConfig {
    private long mMinChunkSize;
    private long mMaxChunkSize;
    private long mStartChunkSize;
    private String mPattern;
    private long[] mChunkSizeArray;
    private int mSuccessUploadRepeatCount;

    public long getMinChunkSize() {
        return mMinChunkSize;
    }

    public void setMinChunkSize(long minChunkSize) {
        this.mMinChunkSize = minChunkSize;
    }

    public long getMaxChunkSize() {
        return mMaxChunkSize;
    }

    public void setMaxChunkSize(long maxChunkSize) {
        this.mMaxChunkSize = maxChunkSize;
    }

    public long getStartChunkSize() {
        return mStartChunkSize;
    }

    public void setStartChunkSize(long startChunkSize) {
        this.mStartChunkSize = startChunkSize;
    }

    public String getPattern() {
        return mPattern;
    }

    /**
     * The chunk sizes are computed from the minimum chunk size as it is when this runs.
     * setMinChunkSize must be called first, and changing it later does not recompute them. For
     * example, a minimum of 1024 and the pattern "1,2,4" give 1024, 2048 and 4096.
     */
    public void setPattern(String pattern) {
        this.mPattern = pattern;
        String[] chunkSizePatternArray = pattern.split("\\,");

        //To Hold Pattern Chunk size value in converted to actual Chunk Size form
        this.mChunkSizeArray = new long[chunkSizePatternArray.length];

        //Now Converts chunk size pattern in actual Chunk Size form (multiples of the minimum chunk size)
        for (int i = 0; i < chunkSizePatternArray.length; i++) {
            // Integer.parseInt does not trim, so an entry such as " 2" in "1, 2" throws
            // NumberFormatException. A null pattern fails at split.
            int factor = Integer.parseInt(chunkSizePatternArray[i]);
            this.mChunkSizeArray[i] = this.mMinChunkSize * factor;
        }
    }

    public long[] getChunkSizeArray() {
        return mChunkSizeArray;
    }

    public int getSuccessUploadRepeatCount() {
        return mSuccessUploadRepeatCount;
    }

    public void setSuccessUploadRepeatCount(int successUploadRepeatCount) {
        this.mSuccessUploadRepeatCount = successUploadRepeatCount;
    }
}
