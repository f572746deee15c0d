/*
 * Fetches billing information on a background thread and hands a billing message to the callback
 * on the UI thread. doInBackground reads the selected profile's SSO session id and the pricing
 * URL, then builds a Billing object allowed three retries. It keeps that object in a field,
 * because onPostExecute reuses it to turn a 200 response body into the message. So the background
 * step must finish before the result is handled, which AsyncTask guarantees.
 */
package com.welrotec.pcb.democenter.handler.async;

import android.content.Context;
import android.os.AsyncTask;

import com.welrotec.cnslibrary.request.Response;
import com.welrotec.pcb.democenter.billing.Billing;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.cylevan.core.syncml.datatypes.SyncProfile;

public class AsyncBillingInfo extends AsyncTask<Void, Void, Response> {

	private Context context;
	private AsyncCallBack callback;
	private static final int mRetryCount = 3;
	private Billing billing;

	public AsyncBillingInfo(Context context, AsyncCallBack callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);

		if (callback != null) {
			// Any status other than 200 is reported as a connection error with a null message, so
			// a failed billing call produces no text at all.
			if (result.getResponseCode() == 200) {

				String msg = billing.createBillingMessage(result
						.getResponseBody());
				callback.httpDone(AsyncCallBack.ACTION_BILLING_INFO, msg,
						AsyncCallBack.RETCODE_SUCCESS);

			} else {
				callback.httpDone(AsyncCallBack.ACTION_BILLING_INFO, null,
						AsyncCallBack.RETCODE_CONNECTION_ERROR);
			}

		}
	}

	@Override
	protected Response doInBackground(Void... params) {

		SyncProfile profile = AndroidProfileStorageHandler.getInstance(context)
				.getSelectedProfile();
		String casSid = profile.getSSOSessionID(context);

		String priceInfoUrl = RConf.getMediaLibValue("PricingInfoURL", null);
		// Kept in a field rather than a local, since onPostExecute needs the same instance to
		// build the message.
		billing = new Billing(context, priceInfoUrl);
		billing.setMaxRetryCount(mRetryCount);

		Response response = billing.getBillingInfo(casSid);
		return response;
	}

}
