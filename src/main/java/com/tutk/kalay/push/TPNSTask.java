/*
 * The constructor builds the whole GET URL from the command index, the phone and app details, and
 * the UID. start() runs the request on a new thread. run() reads the whole body, using the error
 * stream for codes of 400 and above so the server's error text still reaches the listener, and
 * posts the body to the main looper. The listener is one static field read when the post runs, so
 * the latest registration gets every reply, even one from a task started before it.
 */
package com.tutk.kalay.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One request to the push server (TPNSManager.URL) for this phone: its id, language and model,
 * the app and a device UID. The reply body goes to the registered listener on the UI thread
 * ("" when the server could not be reached).
 */
public class TPNSTask implements Runnable {
	/**
	 * When set, replaces the scheme, host and port of the push URLs (e.g. "http://127.0.0.1:8080").
	 */
	public static final String URL_BASE_PROPERTY = "tpns.url";
	/**
	 * Indexed by the type argument: 0 register, 1 mapping, 2 unmapping, 3 syncmapping; any other
	 * type throws ArrayIndexOutOfBoundsException in the constructor.
	 */
	private static final String[] CMD = {"register", "mapping", "unmapping", "syncmapping"};
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10000;
	private static ResponseListener mListener = null;
	private final String mUrl;

	public interface ResponseListener {
		void httpResponse(String response);
	}

	/**
	 * The last registration wins.
	 */
	public static void registResponseListener(ResponseListener listener) {
		mListener = listener;
	}

	/**
	 * @param type one of TPNSManager.TPNS_TYPE_*
	 */
	public TPNSTask(Context context, int type, String uid) {
		String base = TPNSManager.URL;
		String host = System.getProperty(URL_BASE_PROPERTY);
		if (host != null && host.length() > 0)
			base = base.replaceFirst("^[a-zA-Z]+://[^/]+", host);
		// get_model() has already encoded the model's spaces.
		mUrl = base + "cmd=" + CMD[type] + "&appid=" + encode(context.getPackageName())
				+ "&udid=" + encode(TPNSManager.getUDID(context)) + "&uid=" + encode(uid) + "&os=android"
				+ "&lang=" + encode(TPNSManager.getLanguage()) + "&model=" + TPNSManager.get_model();
	}

	public void start() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		String body = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				in.close();
				body = out.toString("UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		final String response = body;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.httpResponse(response);
			}
		});
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
