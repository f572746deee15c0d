/*
 * Completion contract for the async tasks in this package: each task calls httpDone once with an
 * ACTION_ code naming the request and a RETCODE_ code naming the outcome.
 */
package com.welrotec.pcb.democenter.handler.async;

public interface AsyncCallBack {

	public static final int ACTION_LOAD_SETTINGS = 666;
	public static final int ACTION_LOAD_BLACKLIST = 667;
	public static final int ACTION_BILLING_INFO = 668;
	public static final int ACTION_REQ_SAML_ASSERTION = 669;
	public static final int RETCODE_SUCCESS = 0;
	public static final int RETCODE_CONNECTION_ERROR = 1;
	public static final int RETCODE_GENERAL_ERROR_OR_CORRUPT_DATA = 2;
	public static final int RETCODE_SUCCESS_SEAMLESS_AUTH = 3;

	/**
	 * stringResult may be null, as the billing error path and every SAML reply pass null.
	 */
	public void httpDone(int action, String stringResult, int returnCode);

}
