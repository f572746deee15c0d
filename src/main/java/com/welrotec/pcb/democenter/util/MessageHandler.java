package com.welrotec.pcb.democenter.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.customization.RConf;

/**
 * Utility class to display different messages
 * 
 */
public class MessageHandler {

	/***
	 * Display Toast Message for no network connection
	 * @param context
	 */
	public static void showNoConnectionToast(Context context)
	{
		// All three canned messages use the short duration and the centred layout of showToast.
		showToast(context, RConf.getStr(R.string.alert_no_connection), Toast.LENGTH_SHORT);
	}
	
	/***
	 * Display Toast Message for Authentication is failed
	 * @param context
	 */
	public static void showAuthenticationFailedToast(Context context)
	{
		showToast(context, RConf.getStr(R.string.sync_result_auth_failed), Toast.LENGTH_SHORT);
	}
	
	/***
	 * Display Toast Message instructing user to retry later with proper network
	 * @param context
	 */
	public static void showTryLaterToast(Context context)
	{
		showToast(context, RConf.getStr( R.string.alert_retry), Toast.LENGTH_SHORT);
	}
	
	/***
	 * Display toast message
	 * 
	 * @param context
	 * @param message
	 * @param showTime
	 */
	public static void showToast(Context context, String message, int showTime)
	{
		// Toast.makeText needs a thread with a Looper, normally the UI thread.
		Toast sequenceToast = Toast.makeText(context, message, showTime);
		// Centred on screen with no offset instead of the default placement.
		sequenceToast.setGravity(Gravity.CENTER, 0, 0);
		sequenceToast.show();
	}
}
