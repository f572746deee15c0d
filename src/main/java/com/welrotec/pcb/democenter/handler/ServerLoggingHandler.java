package com.welrotec.pcb.democenter.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.welrotec.pcb.democenter.SyncApp;
import com.welrotec.pcb.democenter.customization.RConf;
import com.cylevan.core.mobile.datatypes.IntHolder;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.SSLException;

/**
 * Handles sending certain error messages.
 * 
 */
public class ServerLoggingHandler {

	private static ServerLoggingHandler instance;
	private StringBuffer fixedParams = null;
	private String loggingUrl = null;
	
	private SyncSettingsHandler httpSettingsHandler;
	
	private static final String PARAM_SEP = "\r\n";
	private static final String PARAM_VAL_ID = "SyncML";
	private static final String PARAM_VAL_YES = "YES";
	private static final String PARAM_VAL_NO = "NO";

	private static final String PARAM_NAMEVAL_SEP = ": ";
	// Fixed params
	
	/**
	 * Identifies the instance of the application. It can be use to match logs
	 * corresponding to the same application, even if some params change (like
	 * the certificate)
	 */
	private static final String PARAM_NAME_INST_ID = "InstID" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_MAN = "Man" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_MOD = "Mod" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_OS = "OSVer" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_ID = "ID" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_VER = "AppVer" + PARAM_NAMEVAL_SEP;

	// Variable params
	private static final String PARAM_NAME_TIME = "Time" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_CERTIF = "Cert" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_ERR_MSG = "ErrMsg" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_WIFI = "WifiCon" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_ROAMING = "RoamingCon" + PARAM_NAMEVAL_SEP;
	private static final String PARAM_NAME_HTTPS_POSSIBLE = "HTTPSConnWasPossible" + PARAM_NAMEVAL_SEP;

	private Context ctx;

	public static ServerLoggingHandler getInstance(Context ctx, SyncSettingsHandler settingsHandler) {
		if (instance == null) {
			instance = new ServerLoggingHandler(ctx, settingsHandler);
		}
		return instance;
	}

	private ServerLoggingHandler(Context ctx, SyncSettingsHandler settingsHandler) {
                this.ctx = ctx;
		loggingUrl = RConf.getFeatureValue("HTTPSFailureLogging", AndroidProfileStorageHandler.getInstance(ctx).getSelectedProfile(), "");
		fixedParams = getFixedParams();
		this.httpSettingsHandler = settingsHandler;
	}

	/**
	 * Sends an error report to the logging server, informing that a HTTPS
	 * connection failed.
	 * 
	 * @param sslException
	 *                the exception raised by the failed connection
	 */
	public void sendHTTPSErrorLogs(SSLException sslException, boolean wasWiFi, boolean wasRoaming) {
		StringBuffer params = new StringBuffer();
		try {
			params.append(fixedParams);
			// Date
			Date currentDate = new Date();
			DateFormat currentDateFormat = new SimpleDateFormat("ddMMyyyy:HH:mm:ss");
			String currentDateText = currentDateFormat.format(currentDate);
			addParamPair(params, PARAM_NAME_TIME, currentDateText);
			addParamPair(params, PARAM_NAME_CERTIF, getCertificates().toString());
			addParamPair(params, PARAM_NAME_ERR_MSG, String.valueOf(sslException.getMessage()));
			addParamPair(params, PARAM_NAME_WIFI, wasWiFi ? PARAM_VAL_YES : PARAM_VAL_NO);
			addParamPair(params, PARAM_NAME_ROAMING, wasRoaming ? PARAM_VAL_YES : PARAM_VAL_NO);
			addParamPair(params, PARAM_NAME_HTTPS_POSSIBLE, wasHttpsBefore() ? PARAM_VAL_YES : PARAM_VAL_NO);

			httpSettingsHandler.sendRequest(loggingUrl, params, new IntHolder());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Obtains a string with the certificates of the key store, separated by "#".
	 * 
	 * @return the certificates
	 */
	private StringBuffer getCertificates() {
		StringBuffer certificates = new StringBuffer();
		try {
			KeyStore ks;
			ks = KeyStore.getInstance("BKS");
			ks.load(null, null);

			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate c = ks.getCertificate(alias);
				certificates.append(alias + " : " + c.toString() + "#");
			}

		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return certificates;
	}

	/**
	 * Obtains the fixed parameters used for this logger.
	 * 
	 * @return the fixed parameters
	 */
	private StringBuffer getFixedParams() {
		StringBuffer params = new StringBuffer();
		
		params.append(PARAM_NAME_INST_ID + SyncApp.getInstallationId());
		addParamPair(params, PARAM_NAME_MAN, Build.MANUFACTURER);
		addParamPair(params, PARAM_NAME_MOD, Build.MODEL);
		addParamPair(params, PARAM_NAME_OS, Build.VERSION.RELEASE);
		addParamPair(params, PARAM_NAME_ID, PARAM_VAL_ID);
		addParamPair(params, PARAM_NAME_VER, AndroidEnvironmentHandler.getVersionName(ctx) + "." + RConf.getVersion());

		return params;
	}

        private boolean wasHttpsBefore() {
            SharedPreferences sp = ctx.getSharedPreferences("O3SISPrefs", 0);
            return sp.getBoolean("had_https_conn", false);
        }

	/**
	 * Appends a new pair (param-value) to the buffer. If the buffer is null, it
	 * creates a new string.
	 * 
	 * @param params
	 *            string where to add the pair
	 * @param paramName
	 *            Name of the parameter (including ":" and the separating space
	 *            in the server, if necessary)
	 * @param paramValue
	 *            value
	 */
	private void addParamPair(StringBuffer params, String paramName, String paramValue) {
		if (params == null) {
			params = new StringBuffer();
		}
		params.append(PARAM_SEP).append(paramName).append(paramValue.replace(PARAM_SEP, "\n "));
	}
}
