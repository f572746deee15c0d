/*
 * Requests a SAML assertion for the selected profile in the background and reports only success or
 * failure to the callback. The profile is looked up once in the constructor. doInBackground then
 * uses its SSO session id, the SSO manager URL and an optional retry count to call
 * MediaAuthenticate. A response whose error is "0" is stored on the profile before onPostExecute
 * applies the same test to choose the return code.
 */
package com.welrotec.pcb.democenter.handler.async;

import android.content.Context;
import android.os.AsyncTask;

import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.cylevan.core.syncmedia.MediaAuthenticate;
import com.cylevan.core.syncml.datatypes.SyncProfile;

public class AsyncSAMLAssertion extends
		AsyncTask<Void, Void, SAMLAssertionResponse> {

	private Context context;
	private AsyncCallBack callback;
	private SyncProfile profile;

	public AsyncSAMLAssertion(Context context, AsyncCallBack callback) {

		this.context = context;
		this.callback = callback;

		profile = AndroidProfileStorageHandler.getInstance(context)
				.getSelectedProfile();
	}

	@Override
	protected void onPostExecute(SAMLAssertionResponse result) {
		super.onPostExecute(result);

		// Only a response with an error value of "0", in any case, counts as success here. The
		// string result is always null.
		int returnCode = result != null && "0".equalsIgnoreCase(result.getError())
				? AsyncCallBack.RETCODE_SUCCESS
				: AsyncCallBack.RETCODE_GENERAL_ERROR_OR_CORRUPT_DATA;

		callback.httpDone(AsyncCallBack.ACTION_REQ_SAML_ASSERTION, null,
				returnCode);
	}

	@Override
	protected SAMLAssertionResponse doInBackground(Void... params) {

		String casSid = profile.getSSOSessionID(context);
		String ssoUrl = RConf.getStr("SSOManagerURL", null);
		// One attempt by default; with RetryRequest enabled, its feature value (default "1") is
		// parsed, and a non-numeric value makes parseInt throw on the worker thread.
		int retry = 1;
		if (RConf.isFeatureEnabled("RetryRequest", false)) {
			String value = RConf.getFeatureValue("RetryRequest", profile,
					String.valueOf(1));
			retry = Integer.parseInt(value);
		}

		MediaAuthenticate ma = new MediaAuthenticate(context, ssoUrl);
		SAMLAssertionResponse response = ma.requestSAMLAssertion(casSid, retry);

		if (response != null) {
			// Only a successful assertion is written to the profile, so a failed request leaves
			// whatever the profile already held unchanged.
			if (response.getError().equalsIgnoreCase("0")) {
				profile.setSamlAssertionResponse(response);
			}
		}
		return response;
	}
}
