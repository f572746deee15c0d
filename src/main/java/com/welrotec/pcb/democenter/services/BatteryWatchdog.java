/*
 * Tracks charging state and battery level in static fields for other code to read. Starting the
 * service registers a receiver for battery-changed broadcasts and then calls stopSelf, and
 * onDestroy unregisters that same receiver.
 */
package com.welrotec.pcb.democenter.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * keeps track of the battery level and the charging state
 * 
 */
public class BatteryWatchdog extends Service {
	/**
	 * is the device charging ?
	 */
	public static boolean isCharging = false;

	/**
	 * battery level in percent
	 */
	public static int percentage = 101;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Held at 101 until the next broadcast sets a computed level.
		percentage = 101;
		registerReceiver(batteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		stopSelf();
	}

	public static BroadcastReceiver batteryInfo = new BroadcastReceiver() {

		private int status;

		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra("level", 0);
			percentage = intent.getIntExtra("scale", 100);
			int usbPlug = intent.getIntExtra("plugged", 0);
			// Only AC and USB plugs count as charging; any other plugged value clears the flag.
			if (usbPlug == BatteryManager.BATTERY_PLUGGED_AC || usbPlug == BatteryManager.BATTERY_PLUGGED_USB) {
				isCharging = true;
			} else {
				isCharging = false;
			}
			// The field briefly holds the scale before the level is scaled to percent with integer
			// division: level 50 with scale 200 gives 25.
			percentage = (level * 100 / percentage);
		}
	};

	public void onDestroy() {
		unregisterReceiver(batteryInfo);
		super.onDestroy();
	}

}
