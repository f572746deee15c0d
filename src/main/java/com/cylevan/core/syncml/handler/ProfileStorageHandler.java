/*
 * Contract for keeping sync profiles: lookup and existence check by name, creation of unsaved
 * empty profiles, a Hashtable of profiles, a selected profile, and update, save and removal.
 */
package com.cylevan.core.syncml.handler;

import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;

public interface ProfileStorageHandler {
	public SyncProfile getProfile(String name);
	public boolean profileExists(String name) ;
	/**
	 * Creates a new, empty, not yet persisted SyncProfile with the given name.
	 */
	public SyncProfile createEmptySyncProfile(String profileName);
	public Hashtable getSyncProfileList();
	public SyncProfile getSelectedProfile();
	public void setSelectedProfile(SyncProfile profile);
	/**
	 * Overload that selects by name instead of by profile object.
	 */
	public void setSelectedProfile(String selectedProfile);
	public void updateProfile(SyncProfile profile);
	public void removeProfile(SyncProfile profile);
	public void removeProfile(String name);
	public boolean profileUpdateRequired(SyncProfile profile);
	public void saveProfile(SyncProfile profile);
}
