package com.welrotec.pcb.democenter.services;

import android.content.Context;
import android.os.Build;

import com.welrotec.pcb.democenter.util.Log;

import java.util.Hashtable;

/**
 * Static helper class for creating Contact Hashes.
 * A Seperate Tread is started in the Background to create contact hashes, and the results will be given back to
 * the ContactHashCalculator Class.
 * It also checks if the hash list is already created and is currently available or not.
 */
public class ContactHashCalculator {

	private static volatile Hashtable<Integer, Integer> currentHashList;
	public static AsyncContactHasher asyncContactHasher = null;
	private static volatile boolean isWorking = false;
	private static Context ctx = null;

	/**
	 * Restarts a asynchronous task (Thread) to generate a hash list. The resulting hash list will be stored in ContactHashCalculator.currentHashList.
	 */
	public static synchronized void restartHashing(Context context) {
		// Restarting drops any finished list and cancels a running hasher, so only the newest
		// thread ever reports through hashingComplete.
		Log.debug("RESTARTING HASHLIST GENERATION!");
		ctx = context;
		isWorking = true;
		// Cleared before the new thread starts, so getHashList never returns a list from an
		// earlier run.
		currentHashList = null;
		if (asyncContactHasher != null) {
			asyncContactHasher.cancel();
		}
		//decide which api is needed
		if((new Integer(Build.VERSION.SDK).intValue())>=5){
			// Chosen when the SDK level parsed from Build.VERSION.SDK is 5 or higher; lower levels
			// use the 1x hasher.
			asyncContactHasher = new AsyncContactHasher2x(context); //API-Version 2.x
		}else{
			asyncContactHasher = new AsyncContactHasher1x(context); //API-Version 1.x
		}
		asyncContactHasher.setPriority(Thread.MIN_PRIORITY);
		asyncContactHasher.start();
	}

	/**
	 * This will be called upon completion of the thread created in the restartHashing() method.
	 * @param hashList
	 */
	protected static synchronized void hashingComplete(Hashtable<Integer, Integer> hashList) {
		if (Thread.currentThread() != asyncContactHasher)
			return;
		Log.debug("HASHLIST GENERATION FINISHED!");

		currentHashList = hashList;

		if (currentHashList != null)
			Log.debug("hashlist contains: " + currentHashList.size() + " items");

		// Cleared only after the list is stored, so a caller waiting in getHashList sees the new
		// list.
		isWorking = false;
	}

    public static Hashtable<Integer, Integer> getHashList(Context ctx) {
        // Blocks the calling thread, polling every 3 seconds, until hashingComplete or stopHashing
        // clears isWorking.
        while (isWorking) {
            Log.debug("Contact Hasher ...still working... checking again in 3 seconds...");
            try {
                // Wait 3 seconds before doing it all over again...
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return currentHashList;
    }

	/**
	 * stops the Thread that is calculating the contact hashes
	 */
	public static synchronized void stopHashing() {
		// Clearing the flag releases callers waiting in getHashList; they then get currentHashList
		// as it stands, which is null after a restart.
		if (isWorking)
			isWorking = !isWorking;
		if (asyncContactHasher != null)
			asyncContactHasher.cancel();
	}
	
}
