/*
 * Sends HTTP GET and POST requests through OkHttpClient and fills caller-supplied holders with the
 * reply bytes, reply length and status code. Each call builds its own client, routes it through an
 * HTTP proxy unless the configured port is -1, and copies the caller's header table onto the
 * connection. It then reads the body in 1 KB chunks into a doubling buffer and writes the trimmed
 * bytes to the reply stream. Errors are caught and turned into a false return. connect only
 * reports whether WiFi or an APN link is up, and close and abort do nothing, so the handler keeps
 * no per-connection state between calls.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.Context;

import com.welrotec.pcb.democenter.localization.Defaults;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PerfLogger;
import com.squareup.okhttp.OkHttpClient;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.syncml.handler.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class AndroidHttpHandler implements HttpHandler {

	private Context context;

	/**
	 * Static counter shared by all instances; postAsyncEx bumps it for each POST whose URL
	 * contains "/syncml", and this class never resets it.
	 */
	public static int syncHttpCount = 0;

	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes; it is set only as the connect timeout, so reads
	 * have no timeout from this class.
	 */
	private static final int CONN_TIMEOUT = 5 * 60 * 1000;

	public AndroidHttpHandler(Context context) {
		this.context = context;
	}

	public void abort() {
	}

	public boolean close() {

		return true;
	}

	public boolean connect(String url) {
		// The url argument is ignored; this only checks that some network link is available.
		return AndroidEnvironmentHandler.isWiFiConnected(context) || AndroidEnvironmentHandler.isAPNConnected(context);
	}

	public boolean getAsyncEx(String requestUrl, ByteArrayOutputStream reply,
		IntHolder replyLen, IntHolder resultCode, Hashtable headers) {

		Log.debug("HTTP GET: " + requestUrl);
		boolean result = true;
		InputStream bis = null;

		long start = System.currentTimeMillis();

		OkHttpClient client = new OkHttpClient();

		try {

			URL url = new URL(requestUrl);

			String host = Defaults.PROXY_HOST();
			int port = Defaults.PROXY_PORT(context);

			// A port of -1 means no proxy is configured, so the client connects directly.
			if (port != -1) {
				Log.debug("HTTP USING PROXY: " + host + ":" + port);
				InetSocketAddress proxyAddr = new InetSocketAddress(host, port);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
				client.setProxy(proxy);
			} else {
				Log.debug("HTTP NOT USING PROXY");
			}

			HttpURLConnection conn = client.open(url);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONN_TIMEOUT);

			// headers must be non-null, and a key or value that is not a String fails the cast,
			// which the generic catch turns into a false result.
			Enumeration e = headers.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = (String) headers.get(key);
				conn.setRequestProperty(key, value);
			}

			conn.connect();

			// For an error status getInputStream typically throws, so resultCode is written here
			// only on a readable response; the failure branch below then sets it to -1.
			bis = conn.getInputStream();

			if (resultCode != null) {
				resultCode.value = conn.getResponseCode();
				Log.debug("HTTP RECEIVED RESPONSE CODE " + resultCode.value + " FROM: " + url);
			} else {
				Log.debug("HTTP RECEIVED RESPONSE FROM: " + url);
			}

			int length;
			int offset = 0;

			// Growth example: after ten 1024-byte reads, offset is 10240; the eleventh needs 11264
			// > 10240, so the buffer doubles to 20480. One doubling always suffices because a read
			// adds at most 1024 bytes.
			byte[] total = new byte[10 * 1024];

			// read the input stream
			do {

				// intermediate buffer to read
				byte[] b = new byte[1024];
				// read returns -1 at end of stream, which ends the loop; it never returns 0 here
				// because the buffer is non-empty.
				length = bis.read(b);

				if (length > 0) {

					// ensure there is enough space in the target buffer
					if (total.length < offset + length) {

						// enlarge target buffer to double its size
						byte[] tmp = new byte[total.length * 2];
						System.arraycopy(total, 0, tmp, 0, total.length);
						total = tmp;
					}

					// append bytes read to buffer
					System.arraycopy(b, 0, total, offset, length);
					offset += length;
				}

			} while (length > 0);

			// and now copy these bytes without spared space to the real target
			// buffer
			byte[] tmp = new byte[offset];
			// Copies only the filled offset bytes, so the reply carries no unused buffer space.
			System.arraycopy(total, 0, tmp, 0, offset);

			reply.write(tmp);

			// Unlike resultCode, replyLen is not null-checked and must be supplied.
			replyLen.value = offset;

			Log.debug("HTTP RESPONSE LENGTH: " + offset);

			if (Log.TRACE_FILE_LOG) {
				Log.debug("HTTP RESPONSE: " + new String(tmp));
			}

		} catch (MalformedURLException mue) {
			result = false;
			Log.debug("HTTP ERROR: message => " + mue.getMessage() + " Exception => " + mue);
		} catch (IOException ioe) {
			result = false;
			Log.debug("HTTP ERROR: message => " + ioe.getMessage() + " Exception => " + ioe);
		} catch (Exception ex) {
			result = false;
			Log.debug("HTTP ERROR: message => " + ex.getMessage() + " Exception => " + ex);
		} finally {

			long end = System.currentTimeMillis();
			Log.debug("HTTP GET duration: " + (end - start) + "ms");

			try {
				// bis is still null if the request failed before the stream was opened; the
				// resulting NullPointerException is swallowed by the second catch.
				bis.close();
			} catch (IOException io) {
			} catch (Exception e) {
			}
		}

		// report the failure through an invalid result code
		if (result == false) {
			// -1 tells callers that no valid HTTP status was obtained.
			if (resultCode != null) {
				resultCode.value = -1;
			}
		}

		return result;
	}

	public Hashtable getDefaultHeader() {
		Hashtable<String,String> defaultHeader = new Hashtable<String,String>();

		defaultHeader.put("Cache-Control", "no-cache, no-store");
		defaultHeader.put("Pragma", "no-cache");
		defaultHeader.put("Accept", "*/*");

		// On non-WiFi links the header asks the server to close the connection after the reply
		// rather than keep it open.
		if (!AndroidEnvironmentHandler.isWiFiConnected(context)) {
			defaultHeader.put("Connection", "Close");
		}


		return defaultHeader;
	}

	public boolean postAsyncEx(String requestUrl, byte[] req, int reqLen, ByteArrayOutputStream reply,
		IntHolder replyLen, IntHolder resultCode, Hashtable headers) {

		OkHttpClient client = new OkHttpClient();

		Log.debug("HTTP POST: " + requestUrl);

		if (requestUrl.indexOf("/syncml") != -1) {
			syncHttpCount++;
			Log.debug("HTTP SYNCML CALL COUNT: " + syncHttpCount);
		}

		long start = System.currentTimeMillis();

		boolean result = true;

		InputStream is = null;
		HttpURLConnection conn = null;

		try {

			URL url = new URL(requestUrl);

			String host = Defaults.PROXY_HOST();
			int port = Defaults.PROXY_PORT(context);

			if (port != -1) {
				Log.debug("HTTP USING PROXY: " + host + ":" + port);
				InetSocketAddress proxyAddr = new InetSocketAddress(host, port);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
				client.setProxy(proxy);
			} else {
				Log.debug("HTTP NOT USING PROXY");
			}

			conn = client.open(url);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONN_TIMEOUT);

			// This static setter changes the default for every HttpURLConnection created
			// afterwards, not only this request.
			HttpURLConnection.setFollowRedirects(true);

			Enumeration e = headers.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = (String) headers.get(key);
				conn.setRequestProperty(key, value);
				Log.debug("HTTP ADDING HEADER: " + key + "=>" + value);
			}

			// A connect failure is only logged; getOutputStream below then retries the connection
			// or throws into the outer catch.
			try {
				conn.connect();
			}
			catch(IOException ee) {
				Log.debug("HTTP ERROR: message => " + ee.getMessage() + " Exception => " + ee);
			}

			// The request size is recorded as sent before the write happens, so it is counted even
			// if writing fails.
			PerfLogger.dataExchanged(req.length, true);
			OutputStream os = conn.getOutputStream();
			os.write(req);
			os.flush();

			try {
				os.close();
			} catch (Exception bb) {
				bb.printStackTrace();
				// This return still runs the finally block, and resultCode is left unchanged
				// rather than set to -1.
				return false;
			}

			is = conn.getInputStream();

			if (resultCode != null) {
				resultCode.value = conn.getResponseCode();
				Log.debug("HTTP RECEIVED RESPONSE CODE " + resultCode.value + " FROM: " + url);
			} else {
				Log.debug("HTTP RECEIVED RESPONSE FROM: " + url);
			}

			int length;
			int offset = 0;

			byte[] total = new byte[10 * 1024];

			// read the input stream
			do {

				// intermediate buffer to read
				byte[] b = new byte[1024];
				length = is.read(b);

				if (length > 0) {

					// ensure there is enough space in the target buffer
					if (total.length < offset + length) {

						// enlarge target buffer to double its size
						byte[] tmp = new byte[total.length * 2];
						System.arraycopy(total, 0, tmp, 0, total.length);
						total = tmp;
					}

					// append bytes read to buffer
					System.arraycopy(b, 0, total, offset, length);
					offset += length;
				}

			} while (length > 0);

			// and now copy these bytes without spared space to the real target
			// buffer
			byte[] tmp = new byte[offset];
			System.arraycopy(total, 0, tmp, 0, offset);

			// The false flag records these bytes as received, pairing with the earlier sent count.
			PerfLogger.dataExchanged(offset, false);

			reply.write(tmp);

			Log.debug("HTTP RESPONSE LENGTH: " + offset);
			replyLen.value = offset;

		} catch (MalformedURLException mue) {
			result = false;
			Log.debug("HTTP ERROR: message => " + mue.getMessage() + " Exception => " + mue);
		} catch (IOException ioe) {
			result = false;
			Log.debug("HTTP ERROR: message => " + ioe.getMessage() + " Exception => " + ioe);
			ioe.printStackTrace();
		} catch (Exception ex) {
			result = false;
			Log.debug("HTTP ERROR: message => " + ex.getMessage() + " Exception => " + ex);
		} finally {

			long end = System.currentTimeMillis();
			Log.debug("HTTP GET duration: " + (end - start) + "ms");

			// A return inside this finally replaces any earlier result or return: if close throws,
			// the method returns false without disconnecting.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception bb) {
				// A close failure here overrides a successful result, and disconnect below is
				// skipped.
				return false;
			}

			conn.disconnect();
		}
		return result;
	}

	/**
	 * Strips a trailing "/syncml.osp" from the given URL.
	 */
	public static String getService(String url) {
		String updateURL = url;

		if (url.endsWith("/syncml.osp")) {
			updateURL = url.substring(0, url.indexOf("/syncml.osp"));
		}

		return updateURL;
	}

}
