package com.cylevan.core.syncml;

import android.content.Context;

import com.welrotec.cnslibrary.mediatransport.MediaUpload;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;

import java.util.Map;

/**
 * MediaBackUp implements the logic for uploading Media files to CnS. After
 * initiating the instance with MediaSyncEngine interface, setTotalItemsToBackup
 * has to be invoked and then doMediaUpload with File metadata has to be
 * called to start the upload to CnS server. Upload requests get an X-Part
 * header with the current item index and the total item count.
 */
public class MediaBackUp extends MediaUpload {

	/**
	 * Indicates which item is processed currently in the list of backup items
	 */
	private int mCurrentItemIndex = 0;

	/**
	 * Total items to backup
	 */
	private int mTotalItems = 0;

	/**
	 * Invokes MediaUpload(Context ctx, String baseURL) constructor
	 * 
	 * @param ctx
	 * @param baseURL
	 */
	public MediaBackUp(Context ctx, String baseURL) {

		super(ctx, baseURL);
	}

	/**
	 * Sets the total number of items to backup
	 * 
	 * @param totalItems
	 */
	public void setTotalItemsToBackup(int totalItems) {

		this.mTotalItems = totalItems;
	}

	/**
	 * Sets the index of the current item to backup
	 * 
	 * @param index
	 */
	public void setCurrentItemIndex(int index) {

		this.mCurrentItemIndex = index;
	}

	@Override
	protected Request createEndPointRequest(RequestType requestType) {
		Request req = super.createEndPointRequest(requestType);

		// Only these four upload request types get the X-Part header. Any other request type is
		// returned as built by the superclass.
		switch (requestType) {
		case INITIATE_FILE_UPLOAD_SESSION:
		case UPLOAD_FILE_CONTENT:
		case CANCEL_FILE_UPLOAD:
		case REQUEST_UPLOAD_STATUS: {
			Map<String, String> headers = req.getHeaders();
			// The item index is zero-based, so one is added: index 2 of 5 items gives "3/5". If
			// setTotalItemsToBackup was never called, the total stays 0 and the header reads
			// "3/0".
			String headerXPartForStatus = String.format("%1$s/%2$s",
					mCurrentItemIndex + 1, mTotalItems);
			headers.put("X-Part", headerXPartForStatus);
		}
			break;
		}

		return req;
	}
}
