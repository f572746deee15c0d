package com.cylevan.core.syncml;

/**
 * Interface used per sync session
 */
public interface ProgressListener {

	/**
	 * Gets progress max
	 * 
	 * @return the maximum number of items
	 */
	public int getProgressMaximum();

	/**
	 * Sets progress maximum
	 * 
	 * @param nNewMax - max number of items
	 */
	public void setProgressMaximum(int nNewMax);

	/**
	 * Gets current progress bar position
	 * 
	 * @return the current progress bar position
	 */
	public int getCurrentProgressValue();

	/**
	 * Sets current progress bar position
	 * 
	 * @param nNewPos - progress bar new position
	 */
	public void setCurrentProgressValue(int nNewPos);

	/**
	 * Increases current progress bar position
	 * 
	 * @param nDelta - number of items that are processed in current step
	 */
	public void incCurrentProgressValue(int nDelta);

}
