/*
 * Walks the legacy contacts provider on its own thread, hashing each person's serialized vCard
 * string into a map from contact id to hash. The map, or null after a cancel, goes to
 * ContactHashCalculator.hashingComplete. Progress is published through the inherited static
 * counters so other code can poll it while the thread runs.
 */
package com.welrotec.pcb.democenter.services;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.welrotec.pcb.democenter.util.VCardFormat;

import java.util.Hashtable;

/**
 * Calculates hashes by launching an asynchronous thread that creates a
 * list of hashes by itself.
 */
public class AsyncContactHasher1x extends AsyncContactHasher {

	private Context context;
	/**
	 * Volatile because cancel and interrupt set it from another thread while the loop reads it
	 * once per row.
	 */
	private volatile boolean stopCalculation;
	private Hashtable<Integer,Integer> currentHashes; //current hash List
	

	public AsyncContactHasher1x(Context context) {
		this.context = context;
	}
	
	public void interrupt() {
		stopCalculation = true;
		super.interrupt();
	}

	@Override
	public void run() {
		stopCalculation = false;
		currentHashes = generateHashList();
		ContactHashCalculator.hashingComplete(currentHashes);
	}

	/**
	 * Builds a map of contact id to vCard hash; returns null when cancelled.
	 */
	private Hashtable<Integer,Integer> generateHashList() {
		//Constant
		final String[] projection = {Contacts.People._ID, Contacts.People.DISPLAY_NAME};
		
		Hashtable<Integer,Integer> hashList = new Hashtable<Integer, Integer>();
		
		Uri uri= Contacts.People.CONTENT_URI;
		ContentResolver cr = context.getContentResolver();
		
		Cursor people = cr.query(uri, projection, null, null, null);
		int id;

		setCurrentHashIndex(0);
		setHashCount(people.getCount());
		while(people.moveToNext()){
			if(stopCalculation) {
				//reset stat variables
				setCurrentHashIndex(0);
				setHashCount(0);
				people.close();
				return null;
			}
			int idIdx = people.getColumnIndex(Contacts.People._ID);

			id = people.getInt(idIdx);

			int hash = VCardFormat.serializeToString(context, String.valueOf(id), true).hashCode();
			hashList.put(new Integer(id), new Integer(hash));
			// Index is position plus one after each hash, so with 3 rows it reads 1, 2, 3 while
			// the hash count stays 3.
			setCurrentHashIndex(people.getPosition() + 1);

		} 
		
		// A zero hash count marks the run as finished, as in the cancel path.
		setHashCount(0);
		people.close();
		return hashList;
	}
	
	public void cancel() {
		stopCalculation = true;
	}
}
