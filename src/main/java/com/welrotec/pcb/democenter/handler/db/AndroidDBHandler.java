package com.welrotec.pcb.democenter.handler.db;

import android.content.Context;
import android.os.Build;

import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.DBHandler;
import com.cylevan.core.syncml.handler.ItemDBHandler;

import java.util.Vector;

/**
 * Routes each call to one handler per data type, keyed by 1, 2, 4, 32, 64, 128 and 256. Handlers
 * stay null until initialize() has run for their type, so initialize must come first for any type
 * used here.
 */
public class AndroidDBHandler implements DBHandler {

	private Context context;
	private ItemDBHandler contactDB;
	private ItemDBHandler appointmentDB;
	private ItemDBHandler taskDB;
	private ItemDBHandler imageDB;
	private AndroidAudioDB audioDB;
	private AndroidVideoDB videoDB;
	private ItemDBHandler bookmarkDB;

	public AndroidDBHandler(Context context) {
		this.context = context;
	}

	@Override
	public void finalizeitem(int dataType, SyncItem aItem) {
		if (!syncAborted()) {

			switch (dataType) {
			case 1:
				contactDB.finalizeItem(aItem);
				break;
			case 2:
				appointmentDB.finalizeItem(aItem);
				break;
			case 4:
				taskDB.finalizeItem(aItem);
				break;
			case 32:
				imageDB.finalizeItem(aItem);
				break;
			case 64:
				videoDB.finalizeItem(aItem);
				break;
			case 128:
				audioDB.finalizeItem(aItem);
				break;
			}
		}
	}

	/**
	 * Checked once at the start of each operation, so an abort during a handler call is not seen
	 * until the next call.
	 */
	private boolean syncAborted() {
		return SyncMLClient.getInstance().getSyncTriggerHandler()
				.isSyncAborted();
	}

	@Override
	public void removeAllItems(DataStoreItem dataStoreItem) {
		if (!syncAborted()) {

			switch (dataStoreItem.getDataType()) {
			case 1:
				contactDB.removeAllItems();
				break;
			case 2:
				appointmentDB.removeAllItems();
				break;
			case 4:
				taskDB.removeAllItems();
				break;
			case 32:
				imageDB.removeAllItems();
				break;
			case 64:
				videoDB.removeAllItems();
				break;
			case 128:
				audioDB.removeAllItems();
				break;
			case 256:
				bookmarkDB.removeAllItems();
				break;
			}
		}
	}

	@Override
	public boolean select(DataStoreItem datastoreitem, int ddfDataTypes, boolean changedItemsOnly,
			Vector aItems) {
		boolean returnVal = true;

		if (syncAborted()) {
			returnVal = false;
		} else {
			// The vector is cleared first so it holds only this call's items. When the sync is
			// aborted, it is left as it was and false is returned.
			aItems.removeAllElements();

			if (changedItemsOnly) {
				returnVal = getChangedItems(datastoreitem, aItems);
			} else {
				// Dispatches on ddfDataTypes, not on the store's own data type.
				returnVal = getAllPIMItems(ddfDataTypes, aItems, datastoreitem);
			}
		}
		return returnVal;
	}

	@Override
	public void finish(DataStoreItem storeitem) {
		if (!syncAborted()) {

			switch (storeitem.getDataType()) {
			case 1:
				contactDB.finish();
				break;
			case 2:
				appointmentDB.finish();
				break;
			case 4:
				taskDB.finish();
				break;
			case 32:
				imageDB.finish();
				break;
			case 64:
				videoDB.finish();
				break;
			case 128:
				audioDB.finish();
				break;
			case 256:
				bookmarkDB.finish();
				break;
			}
		}
	}

	@Override
	public boolean add(int dataType, SyncItem aItem) {
		boolean returnVal = true;

		if (!syncAborted()) {
			switch (dataType) {
			case 1:
				returnVal = contactDB.add(aItem);
				break;
			case 2:
				returnVal = appointmentDB.add(aItem);
				break;
			case 4:
				returnVal = taskDB.add(aItem);
				break;
			case 32:
				returnVal = imageDB.add(aItem);
				break;
			case 64:
				returnVal = videoDB.add(aItem);
				break;
			case 128:
				returnVal = audioDB.add(aItem);
				break;
			case 256:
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
			case 1:
				returnVal = contactDB.upd(aItem);
				break;
			case 2:
				returnVal = appointmentDB.upd(aItem);
				break;
			case 4:
				returnVal = taskDB.upd(aItem);
				break;
			case 32:
				returnVal = imageDB.upd(aItem);
				break;
			case 64:
				returnVal = videoDB.upd(aItem);
				break;
			case 128:
				returnVal = audioDB.upd(aItem);
				break;
			case 256:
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
			case 1:
				returnVal = contactDB.del(aItem);
				break;
			case 2:
				returnVal = appointmentDB.del(aItem);
				break;
			case 4:
				returnVal = taskDB.del(aItem);
				break;
			case 32:
				returnVal = imageDB.del(aItem);
				break;
			case 64:
				returnVal = videoDB.del(aItem);
				break;
			case 128:
				returnVal = audioDB.del(aItem);
				break;
			case 256:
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
		if (syncAborted()) {
			return false;
		}
		// Moves are never supported: the result is false whether or not the sync was aborted.
		return false;
	}

	boolean getAllPIMItems(int dataType, Vector aItemStorage,
			DataStoreItem dataStoreItem) {
		// Unknown types and aborted syncs return false and leave aItemStorage untouched.
		boolean returnVal = false;
		if (!syncAborted()) {
			switch (dataType) {
			case 1:
				returnVal = contactDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case 2:
				returnVal = appointmentDB
						.getAllItems(aItemStorage, dataStoreItem);
				break;
			case 4:
				returnVal = taskDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case 32:
				returnVal = imageDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case 64:
				returnVal = videoDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case 128:
				returnVal = audioDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			case 256:
				returnVal = bookmarkDB.getAllItems(aItemStorage, dataStoreItem);
				break;
			}
		}
		return returnVal;
	}

	boolean getChangedItems(DataStoreItem datastoreitem, Vector aItemStorage) {
		boolean returnVal = false;
		if (!syncAborted()) {
			switch (datastoreitem.getDataType()) {
			case 1:
				returnVal = contactDB.getChangedItems(aItemStorage);
				break;
			case 2:
				returnVal = appointmentDB.getChangedItems(aItemStorage);
				break;
			case 4:
				returnVal = taskDB.getChangedItems(aItemStorage);
				break;
			case 32:
				returnVal = imageDB.getChangedItems(aItemStorage);
				break;
			case 64:
				returnVal = videoDB.getChangedItems(aItemStorage);
				break;
			case 128:
				returnVal = audioDB.getChangedItems(aItemStorage);
				break;
			case 256:
				returnVal = bookmarkDB.getChangedItems(aItemStorage);
				break;

			}
		}
		return returnVal;
	}

	@Override
	public void initialize(DataStoreItem storeitem) {
		if (!syncAborted()) {
			// Any exception from creating or initializing a handler is swallowed, so the handler
			// may stay null or only partly set up.
			try {
				switch (storeitem.getDataType()) {
				case 1:
					if (contactDB == null) {
						// Build.VERSION.SDK is a string, so a non-numeric value throws here; the
						// catch below then leaves contactDB null. For example, "5" gives
						// AndroidContactDB20 and "4" gives AndroidContactDB.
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
					// init() runs on every initialize call, but each handler is created only once
					// and reused after that.
					contactDB.init();
					break;
				case 2:
					if (appointmentDB == null) {
						appointmentDB = new AndroidAppointmentDB(context);
					}
					appointmentDB.init();
					break;
				case 4:
					if (taskDB == null) {
						taskDB = new AndroidTaskDB();
					}
					taskDB.init();
					break;
				case 32:
					if (imageDB == null) {
						imageDB = new AndroidImageDB(context);
					}
					imageDB.init();
					break;
				case 64:
					if (videoDB == null) {
						videoDB = new AndroidVideoDB(context);
					}
					videoDB.init();
					break;
				case 128:
					if (audioDB == null) {
						audioDB = new AndroidAudioDB(context);
					}
					audioDB.init();
					break;
				case 256:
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
		ItemDBHandler itemDB = null;
		switch (dataType) {
		case 1:
			itemDB = contactDB;
			break;
		case 2:
			itemDB = appointmentDB;
			break;
		case 4:
			itemDB = taskDB;
			break;
		case 32:
			itemDB = imageDB;
			break;
		case 64:
			itemDB = videoDB;
			break;
		case 128:
			itemDB = audioDB;
			break;
		case 256:
			itemDB = bookmarkDB;
			break;
		}

		if (itemDB != null)
			itemDB.processItems(aItems);
	}

	@Override
	public boolean loadData(int dataType, SyncItem returnItem) {
		ItemDBHandler itemDB = null;
		boolean ret = true;

		switch (dataType) {
		case 1:
			itemDB = contactDB;
			break;
		case 2:
			itemDB = appointmentDB;
			break;
		case 4:
			itemDB = taskDB;
			break;
		}

		if (itemDB != null)
			ret = itemDB.loadData(returnItem);

		return ret;
	}

	@Override
	public ItemDBHandler getItemDB(int dataType) {
		ItemDBHandler itemDB = null;
		switch (dataType) {
		case 1:
			itemDB = contactDB;
			break;
		case 2:
			itemDB = appointmentDB;
			break;
		case 4:
			itemDB = taskDB;
			break;
		case 32:
			itemDB = imageDB;
			break;
		case 64:
			itemDB = videoDB;
			break;
		case 128:
			itemDB = audioDB;
			break;
		case 256:
			itemDB = bookmarkDB;
			break;
		}
		return itemDB;
	}
}
