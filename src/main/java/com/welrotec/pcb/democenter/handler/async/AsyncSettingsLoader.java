/*
 * Loads sync settings in the background and passes the handler's return code to the callback as a
 * string. doInBackground stores the result in a field instead of returning it, and onPostExecute
 * reads that field. A null result is reported as NETWORK_ERROR with a connection-error code.
 * Anything else is reported as obj.returnCode with success.
 */
package com.welrotec.pcb.democenter.handler.async;

import android.content.Context;
import android.os.AsyncTask;

import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.util.SettingsResponseObject;

public class AsyncSettingsLoader extends AsyncTask {

	private Context context;
	private AsyncCallBack callback;
	/**
	 * Written on the worker thread and read in onPostExecute; AsyncTask runs those two in that
	 * order.
	 */
	private SettingsResponseObject obj;

	public AsyncSettingsLoader(Context context, AsyncCallBack callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (obj == null) {
			callback.httpDone(AsyncCallBack.ACTION_LOAD_SETTINGS, String
					.valueOf(SyncSettingsHandler.NETWORK_ERROR),
					AsyncCallBack.RETCODE_CONNECTION_ERROR);
		} else {
			callback.httpDone(AsyncCallBack.ACTION_LOAD_SETTINGS, String
					.valueOf(obj.returnCode), AsyncCallBack.RETCODE_SUCCESS);
		}
		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object... params) {

		obj = SyncSettingsHandler.getInstance(context).retrieveSettings(-1);
		return null;
	}
}
