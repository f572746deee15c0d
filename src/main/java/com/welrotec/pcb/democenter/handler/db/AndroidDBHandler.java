/*
 * Routes each SyncML data-store call to one of seven per-type item stores (contacts, appointments,
 * tasks, images, video, audio, bookmarks), picked by an SCLEngine data-type constant. initialize
 * creates a type's store on first use and inits it, so it must run for a type before the other
 * calls for that type; most of them dereference the field with no null check. Most operations
 * first read the shared client's sync-aborted flag and then do nothing or return false. select
 * clears the caller's vector and fills it with changed items or with all items. processServerData,
 * loadData and getItemDB skip the abort check and tolerate a missing store.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.Context;
import android.os.Build;

import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.DBHandler;
import com.cylevan.core.syncml.handler.ItemDBHandler;

import java.util.Vector;

public class AndroidDBHandler implements DBHandler {

	/**
	 * Handed to every store constructor except the task store, which is built without it.
	 */
	private Context context;
	private ItemDBHandler contactDB;
	private ItemDBHandler appointmentDB;
	private ItemDBHandler taskDB;
	private ItemDBHandler imageDB;
	/**
	 * Held as concrete classes, yet also assigned to ItemDBHandler variables below, so they
	 * satisfy that interface.
	 */
	private AndroidAudioDB audioDB;
	private AndroidVideoDB videoDB;
	private ItemDBHandler bookmarkDB;

	public AndroidDBHandler(Context context) {
		this.context = context;
	}

	@Override
	public void finalizeitem(int dataType, SyncItem aItem) {
		// When the sync is aborted nothing is finalized. There is no bookmarks case here, so
		// bookmark items and unknown types pass through without any action.
		if (!syncAborted()) {

			switch (dataType) {
			case SCLEngine.fContacts:
				contactDB.finalizeItem(aItem);
				break;
			case SCLEngine.fAppointments:
				appointmentDB.finalizeItem(aItem);
				break;
			case SCLEngine.fTasks:
				taskDB.finalizeItem(aItem);
				break;
			case SCLEngine.fImages:
				imageDB.finalizeItem(aItem);
				break;
			case SCLEngine.fVideo:
				videoDB.finalizeItem(aItem);
				break;
			case SCLEngine.fAudio:
				audioDB.finalizeItem(aItem);
				break;
			}
		}
	}

	/**
	 * Reads the flag from the client singleton on every call, so an abort raised mid-sync takes
	 * effect at the very next operation.
	 */
	private boolean syncAborted() {
		return SyncMLClient.getInstance().getSyncTriggerHandler()
				.isSyncAborted();
	}

	@Override
	public void removeAllItems(DataStoreItem dataStoreItem) {
		// As in finish below, an aborted sync or an unlisted type leaves the store untouched.
		if (!syncAborted()) {

			switch (dataStoreItem.getDataType()) {
			case SCLEngine.fContacts:
				contactDB.removeAllItems();
				break;
			case SCLEngine.fAppointments:
				appointmentDB.removeAllItems();
				break;
			case SCLEngine.fTasks:
				taskDB.removeAllItems();
				break;
			case SCLEngine.fImages:
				imageDB.removeAllItems();
				break;
			case SCLEngine.fVideo:
				videoDB.removeAllItems();
				break;
			case SCLEngine.fAudio:
				audioDB.removeAllItems();
				break;
			case SCLEngine.fBookmarks:
				bookmarkDB.removeAllItems();
				break;
			}
		}
	}

	@Override
	public boolean select(DataStoreItem datastoreitem, int ddfDataTypes, boolean changedItemsOnly,
			Vector aItems) {
		boolean returnVal = true;

		// On abort the caller's vector is left as it was, not cleared.
		if (syncAborted()) {
			returnVal = false;
		} else {
			// Cleared first so that entries from an earlier select are never returned with the new
			// ones.
			aItems.removeAllElements();

			// The changed-items path takes the type from datastoreitem, while the full path uses
			// ddfDataTypes, so the two sources of the type must agree.
			if (changedItemsOnly) {
				returnVal = getChangedItems(datastoreitem, aItems);
			} else {
				returnVal = getAllPIMItems(ddfDataTypes, aItems, datastoreitem);
			}
		}
		return returnVal;
	}

	@Override
	public void finish(DataStoreItem storeitem) {
		if (!syncAborted()) {

			switch (storeitem.getDataType()) {
			case SCLEngine.fContacts:
				contactDB.finish();
				break;
			case SCLEngine.fAppointments:
				appointmentDB.finish();
				break;
			case SCLEngine.fTasks:
				taskDB.finish();
				break;
			case SCLEngine.fImages:
				imageDB.finish();
				break;
			case SCLEngine.fVideo:
				videoDB.finish();
				break;
			case SCLEngine.fAudio:
				audioDB.finish();
				break;
			case SCLEngine.fBookmarks:
				bookmarkDB.finish();
				break;
			}
		}
	}

	@Override
	public boolean add(int dataType, SyncItem aItem) {
		boolean returnVal = true;

		// The abort flag is checked again here even though the engine may have checked it already.
		// An unknown type falls to the default branch and reports false, as in upd and del.
		if (!syncAborted()) {
			switch (dataType) {
			case SCLEngine.fContacts:
				returnVal = contactDB.add(aItem);
				break;
			case SCLEngine.fAppointments:
				returnVal = appointmentDB.add(aItem);
				break;
			case SCLEngine.fTasks:
				returnVal = taskDB.add(aItem);
				break;
			case SCLEngine.fImages:
				returnVal = imageDB.add(aItem);
				break;
			case SCLEngine.fVideo:
				returnVal = videoDB.add(aItem);
				break;
			case SCLEngine.fAudio:
				returnVal = audioDB.add(aItem);
				break;
			case SCLEngine.fBookmarks:
				returnVal = bookmarkDB.add(aItem);
				break;
			default:
				returnVal = false;
			}
		} else {
			returnVal = false;
		}
		return returnVal;
	}

	@Override
	public boolean upd(int dataType, SyncItem aItem) {
		boolean returnVal = true;

		if (!syncAborted()) {
			switch (dataType) {
			case SCLEngine.fContacts:
				returnVal = contactDB.upd(aItem);
				break;
			case SCLEngine.fAppointments:
				returnVal = appointmentDB.upd(aItem);
				break;
			case SCLEngine.fTasks:
				returnVal = taskDB.upd(aItem);
				break;
			case SCLEngine.fImages:
				returnVal = imageDB.upd(aItem);
				break;
			case SCLEngine.fVideo:
				returnVal = videoDB.upd(aItem);
				break;
			case SCLEngine.fAudio:
				returnVal = audioDB.upd(aItem);
				break;
			case SCLEngine.fBookmarks:
				returnVal = bookmarkDB.upd(aItem);
				break;
			default:
				returnVal = false;
			}
		} else {
			returnVal = false;
		}
		return returnVal;
	}

	@Override
	public boolean del(int dataType, SyncItem aItem) {
		boolean returnVal = true;

		if (!syncAborted()) {
			switch (dataType) {
			case SCLEngine.fContacts:
				returnVal = contactDB.del(aItem);
				break;
			case SCLEngine.fAppointments:
				returnVal = appointmentDB.del(aItem);
				break;
			case SCLEngine.fTasks:
				returnVal = taskDB.del(aItem);
				break;
			case SCLEngine.fImages:
				returnVal = imageDB.del(aItem);
				break;
			case SCLEngine.fVideo:
				returnVal = videoDB.del(aItem);
				break;
			case SCLEngine.fAudio:
				returnVal = audioDB.del(aItem);
				break;
			case SCLEngine.fBookmarks:
				returnVal = bookmarkDB.del(aItem);
				break;
			default:
				returnVal = false;
			}
		} else {
			returnVal = false;
		}
		return returnVal;
	}

	@Override
	public boolean mov(int dataType, SyncItem aItem) {
		// Both branches return false, so no store ever accepts a move.
		if (syncAborted()) {
			return false;
		}
		return false;
	}

	/**
	 * Called only from select in the shown code. returnVal starts false, so an aborted sync or an
	 * unlisted type reports failure with the vector still empty.
	 */
	boolean getAllPIMItems(int dataType, Vector aItemStorage,
			DataStoreItem dataStoreItem) {
		boolean returnVal = false;
		if (!syncAborted()) {
			switch (dataType) {
			case SCLEngine.fContacts:
				returnVal = contactDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case SCLEngine.fAppointments:
				returnVal = appointmentDB
						.getAllItems(aItemStorage, dataStoreItem);
				break;
			case SCLEngine.fTasks:
				returnVal = taskDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case SCLEngine.fImages:
				returnVal = imageDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case SCLEngine.fVideo:
				returnVal = videoDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case SCLEngine.fAudio:
				returnVal = audioDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case SCLEngine.fBookmarks:
				returnVal = bookmarkDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			}
		}
		return returnVal;
	}

	/**
	 * Same pattern as getAllPIMItems but driven by the store item's own type. Each store decides
	 * which items count as changed.
	 */
	boolean getChangedItems(DataStoreItem datastoreitem, Vector aItemStorage) {
		boolean returnVal = false;
		if (!syncAborted()) {
			switch (datastoreitem.getDataType()) {
			case SCLEngine.fContacts:
				returnVal = contactDB.getChangedItems(aItemStorage);
				break;
			case SCLEngine.fAppointments:
				returnVal = appointmentDB.getChangedItems(aItemStorage);
				break;
			case SCLEngine.fTasks:
				returnVal = taskDB.getChangedItems(aItemStorage);
				break;
			case SCLEngine.fImages:
				returnVal = imageDB.getChangedItems(aItemStorage);
				break;
			case SCLEngine.fVideo:
				returnVal = videoDB.getChangedItems(aItemStorage);
				break;
			case SCLEngine.fAudio:
				returnVal = audioDB.getChangedItems(aItemStorage);
				break;
			case SCLEngine.fBookmarks:
				returnVal = bookmarkDB.getChangedItems(aItemStorage);
				break;

			}
		}
		return returnVal;
	}

	@Override
	public void initialize(DataStoreItem storeitem) {
		// An aborted sync skips both creation and init, so a store that was never created stays
		// null.
		if (!syncAborted()) {
			// Any exception, from a constructor or from init, is swallowed. A failed constructor
			// leaves the field null, and a failed init leaves the store assigned but not
			// initialized; the caller is not told in either case.
			try {
				switch (storeitem.getDataType()) {
				case SCLEngine.fContacts:
					// Stores are created once per handler instance and reused, but init() runs on
					// every initialize call for the type.
					if (contactDB == null) {
						// Build.VERSION.SDK is a string that is parsed to an int. For example "4"
						// selects AndroidContactDB and "7" selects AndroidContactDB20; the choice
						// is made only when the field is first filled.
						Integer version = new Integer(Build.VERSION.SDK); // Android
																			// 2.0
																			// and
																			// above
																			// has
																			// new
																			// API
						if (version.intValue() >= 5) {
							contactDB = new AndroidContactDB20(context);
						} else {
							contactDB = new AndroidContactDB(context);
						}

					}
					contactDB.init();
					break;
				case SCLEngine.fAppointments:
					if (appointmentDB == null) {
						appointmentDB = new AndroidAppointmentDB(context);
					}
					appointmentDB.init();
					break;
				case SCLEngine.fTasks:
					if (taskDB == null) {
						taskDB = new AndroidTaskDB();
					}
					taskDB.init();
					break;
				case SCLEngine.fImages:
					if (imageDB == null) {
						imageDB = new AndroidImageDB(context);
					}
					imageDB.init();
					break;
				case SCLEngine.fVideo:
					if (videoDB == null) {
						videoDB = new AndroidVideoDB(context);
					}
					videoDB.init();
					break;
				case SCLEngine.fAudio:
					if (audioDB == null) {
						audioDB = new AndroidAudioDB(context);
					}
					audioDB.init();
					break;
				case SCLEngine.fBookmarks:
					if (bookmarkDB == null) {
						bookmarkDB = new AndroidBookmarkDB(context);
					}
					bookmarkDB.init();
					break;
				}
			} catch (Exception e) {
				// initialisation failures are ignored
			}
		}
	}

	@Override
	public void processServerData(int dataType, Vector aItems) {
		// No abort check here. An unknown type or a store not yet created leaves itemDB null, and
		// the items are then dropped without error.
		ItemDBHandler itemDB = null;
		switch (dataType) {
		case SCLEngine.fContacts:
			itemDB = contactDB;
			break;
		case SCLEngine.fAppointments:
			itemDB = appointmentDB;
			break;
		case SCLEngine.fTasks:
			itemDB = taskDB;
			break;
		case SCLEngine.fImages:
			itemDB = imageDB;
			break;
		case SCLEngine.fVideo:
			itemDB = videoDB;
			break;
		case SCLEngine.fAudio:
			itemDB = audioDB;
			break;
		case SCLEngine.fBookmarks:
			itemDB = bookmarkDB;
			break;
		}

		if (itemDB != null)
			itemDB.processItems(aItems);
	}

	@Override
	public boolean loadData(int dataType, SyncItem returnItem) {
		ItemDBHandler itemDB = null;
		// Starts true, so image, video, audio, bookmark and unknown types, or a store not yet
		// created, report success without loading anything.
		boolean ret = true;

		switch (dataType) {
		case SCLEngine.fContacts:
			itemDB = contactDB;
			break;
		case SCLEngine.fAppointments:
			itemDB = appointmentDB;
			break;
		case SCLEngine.fTasks:
			itemDB = taskDB;
			break;
		}

		if (itemDB != null)
			ret = itemDB.loadData(returnItem);

		return ret;
	}

	@Override
	public ItemDBHandler getItemDB(int dataType) {
		// Returns null for an unknown type or for a store that initialize has not yet created.
		ItemDBHandler itemDB = null;
		switch (dataType) {
		case SCLEngine.fContacts:
			itemDB = contactDB;
			break;
		case SCLEngine.fAppointments:
			itemDB = appointmentDB;
			break;
		case SCLEngine.fTasks:
			itemDB = taskDB;
			break;
		case SCLEngine.fImages:
			itemDB = imageDB;
			break;
		case SCLEngine.fVideo:
			itemDB = videoDB;
			break;
		case SCLEngine.fAudio:
			itemDB = audioDB;
			break;
		case SCLEngine.fBookmarks:
			itemDB = bookmarkDB;
			break;
		}
		return itemDB;
	}
}
