/*
 * Checks a server-side update file and tells a listener whether a mandatory or optional app
 * upgrade exists. execute takes the current version name. The task GETs the URL from the
 * AutoUpdate feature and pull-parses three known tags into a table. It keeps only the entry that
 * is newer than the installed version, and onPostExecute turns that table into one listener call.
 */
package com.welrotec.pcb.democenter.handler.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.welrotec.cnslibrary.request.HttpHandler;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AsyncUpdateChecker extends
		AsyncTask<String, Void, Hashtable<String, String>> {

	public interface AppUpgradeListener {
		/**
		 * Invoked when a listener discovers that an update is available.
		 *
		 * @param url
		 *            The URL to the new APK file
		 * @param isMandatory
		 *            <code>true</code> if the upgrade is mandatory,
		 *            <code>false</code> otherwise.
		 */
		public abstract void onUpdateAvailable(String url, boolean isMandatory);
	}

	private final static String TAG_DOWNLOAD_URL = "DownloadUrl";
	private final static String TAG_MANDATORY_UPDATE_VERSION = "MandatoryUpdateVersion";
	private final static String TAG_OPTIONAL_UPDATE_VERSION = "OptionalUpdateVersion";
	private final static String DOT = ".";
	/**
	 * Passed as the retry argument to executeRequest.
	 */
	private final static int NO_RETRY = 0;

	private final Context context;
	private final AppUpgradeListener listener;

	public AsyncUpdateChecker(final Context context,
			final AppUpgradeListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(final Hashtable<String, String> response) {
		// Nothing is reported when no upgrade applies or no listener was set; because
		// checkForUpgrade leaves at most one version key, the mandatory test first decides which
		// flag is sent.
		if ((response != null) && (listener != null)) {
			if (response.containsKey(TAG_MANDATORY_UPDATE_VERSION)) {
				listener.onUpdateAvailable(
						response.get(TAG_DOWNLOAD_URL), true);
			} else if (response.containsKey(TAG_OPTIONAL_UPDATE_VERSION)) {
				listener.onUpdateAvailable(
						response.get(TAG_DOWNLOAD_URL), false);
			}
		}
	}

	@Override
	protected Hashtable<String, String> doInBackground(final String... params) {
		if (params.length != 1) {
			throw new IllegalArgumentException(
					"Call to execute() method must pass one parameter with app version name");
		}
		final String versionName = params[0];

		final com.welrotec.cnslibrary.request.Request req = createUpgradeCheckRequest();

		final HttpHandler handler = new HttpHandler();

		final com.welrotec.cnslibrary.request.Response response = handler
				.executeRequest(req, NO_RETRY);
		Hashtable<String, String> hashtable = null;
		// A non-200 status leaves the result null, so onPostExecute notifies nobody.
		if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
			final Hashtable<String, String> updateInfo = parseUpdateFile(response
					.getResponseBody());
			hashtable = checkForUpgrade(versionName, updateInfo);
		}
		return hashtable;
	}

	/**
	 * Builds a GET request to the AutoUpdate URL of the selected profile with a User-Agent naming
	 * the Android release.
	 */
	private com.welrotec.cnslibrary.request.Request createUpgradeCheckRequest() {
		final SyncProfile profile = AndroidProfileStorageHandler.getInstance(
				context).getSelectedProfile();
		final String url = RConf.getFeatureValue("AutoUpdate", profile, null);

		final com.welrotec.cnslibrary.request.Request request = new com.welrotec.cnslibrary.request.Request();
		request.setUrl(url);
		request.setMethodType("GET");
		String releaseVersion = android.os.Build.VERSION.RELEASE;
		// For release "9" this gives "Welrotec CloudConvergenceClient 1.0 / Android 9".
		String userAgentHeaderValue = String.format(
				"Welrotec CloudConvergenceClient 1.0 / Android %1$s",
				releaseVersion);
		final HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", userAgentHeaderValue);
		request.setHeaders(headers);
		return request;
	}

	private Hashtable<String, String> parseUpdateFile(String contentsToParse) {
		Hashtable<String, String> retval = new Hashtable<String, String>();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			// Tracks the enclosing element so text is recorded only while inside one of the three
			// known tags.
			String currentTag = "";

			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(contentsToParse));
			int eventType;
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					// Reset on every end tag, so whitespace between elements is not stored under
					// the previous tag.
					currentTag = "";
				} else if (eventType == XmlPullParser.TEXT) {
					if (currentTag.equals(TAG_MANDATORY_UPDATE_VERSION)
							|| currentTag.equals(TAG_OPTIONAL_UPDATE_VERSION)
							|| currentTag.equals(TAG_DOWNLOAD_URL)) {

						// A repeated tag overwrites the earlier value, so the last occurrence
						// wins.
						retval.put(currentTag, xpp.getText());
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}

		return retval;
	}

	/**
	 * Keeps only the applicable upgrade entry of the parsed update info.
	 *
	 * @return the update info, or <code>null</code> if no upgrade is available
	 */
	private Hashtable<String, String> checkForUpgrade(final String versionName,
			final Hashtable<String, String> updateInfo) {
		// Mandatory is checked first; the optional version is consulted only when no mandatory
		// upgrade applies.
		Hashtable<String, String> hashtable = null;
		final String mandatoryVersion = updateInfo
				.get(TAG_MANDATORY_UPDATE_VERSION);
		if ((mandatoryVersion != null)
				&& isUpgradeAvailable(versionName, mandatoryVersion)) {
			hashtable = updateInfo;
			Log.debug("Mandatory Upgrade Version: " + mandatoryVersion);
			// The optional key is dropped so the table carries only the mandatory entry; this
			// edits updateInfo itself, which is the same object returned.
			hashtable.remove(TAG_OPTIONAL_UPDATE_VERSION);
		} else {
			final String optionalVersion = updateInfo
					.get(TAG_OPTIONAL_UPDATE_VERSION);
			if ((optionalVersion != null)
					&& isUpgradeAvailable(versionName, optionalVersion)) {
				hashtable = updateInfo;
				Log.debug("Optional Upgrade Version: " + optionalVersion);
				// Without this removal, onPostExecute would find the mandatory key first and
				// report an optional upgrade as mandatory.
				hashtable.remove(TAG_MANDATORY_UPDATE_VERSION);
			}
		}
		return hashtable;
	}

	/**
	 * Aux method to compare device version and server version
	 *
	 * @param currentVersionName
	 * @param serverVersion
	 * @return boolean indicating if update is available on server
	 */
	private boolean isUpgradeAvailable(final String currentVersionName,
			String serverVersion) {
		boolean ret = false;
		String currentVersion;

		// The last field of the app version name is not compared
		int nLastDotPosition = currentVersionName.lastIndexOf(DOT);

		if (nLastDotPosition != -1) {
			currentVersion = currentVersionName.substring(0, nLastDotPosition);
		} else {
			currentVersion = currentVersionName;
		}

		// Dot is escaped because split takes a regular expression, where a bare dot matches any
		// character.
		String[] dataFieldsServer = serverVersion.split("\\" + DOT);
		String[] dataFieldsDevice = currentVersion.split("\\" + DOT);

		int currentField = 0;
		// Compares field by field from the left; the first unequal numeric field decides, for
		// example device "2.3.1" against server "2.4" returns true at the second field.
		for (; currentField < dataFieldsDevice.length; currentField++) {
			try {
				int devVersion = Integer
						.valueOf(dataFieldsDevice[currentField]);
				int serverField = Integer
						.valueOf(dataFieldsServer[currentField]);

				// If a new update available just stop here and return TRUE;
				if (devVersion < serverField) {
					return true;
				}
				// If a latest version is installed stop here and return FALSE;
				if (devVersion > serverField) {
					return false;
				}
			} catch (NumberFormatException e) {
				// Non-numeric fields are skipped
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.debug("Server Version has an extra field...");
				// currentField stays at the index where the server fields ran out, so the length
				// check below fails.
				break;
			}
		}

		// All compared fields are equal: an update is available only if the
		// server version has more fields
		if (currentField + 1 <= dataFieldsServer.length) {
			ret = true;
		}
		return ret;
	}
}
