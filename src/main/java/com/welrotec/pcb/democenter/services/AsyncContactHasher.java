package com.welrotec.pcb.democenter.services;

/**
 * Calculates hashes by launching an asynchronous thread that creates a
 * list of hashes by itself.
 * Implementations should take care of managing the recalculation of Hashes!
 */
public abstract class AsyncContactHasher extends Thread {

	//Interface towards contact hasher
	private static int currentHashIndex = 0;
	/**
	 * This is -1 until a hasher first sets it. Hashers set it to the contact count at start, and
	 * to 0 when they finish or are cancelled.
	 */
	private static int hashCount = -1;

	/**
	 * Gets for how many contacts the Hash Calculator has calculated the hash
	 */
	public static int getCurrentHashIndex() {
		return currentHashIndex;
	}

	/**
	 * updates currentHashIndex
	 */
	protected void setCurrentHashIndex(int currentHashIndex) {
		AsyncContactHasher.currentHashIndex = currentHashIndex;
	}

	/**
	 * returns HashCount
	 */
	public static int getHashCount() {
		return hashCount;
	}

	protected void setHashCount(int hashCount) {
		AsyncContactHasher.hashCount = hashCount;
	}

	/**
	 * Called to cancel the contact hashing.
	 */
	protected abstract void cancel();

}
