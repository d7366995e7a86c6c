package com.brinerex.sms_free.request;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.brinerex.sms_free.MainApplication;
import com.brinerex.sms_free.NetChecker;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.RingtoneException;
import com.brinerex.sms_free.Utils;
import com.crashlytics.android.Crashlytics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpRequest {

	static {
		// setFollowRedirects is a static default, so it applies to every HttpURLConnection the
		// process creates.
		HttpURLConnection.setFollowRedirects(true);
	}

	/**
	 * isFirst true lets failures be reported to Crashlytics.
	 */
	public static String sendGetServer(String requestURL) {
		return sendGetServer(requestURL, true);
	}

	/**
	 * The body is read while the connection is still open; the finally block disconnects only
	 * after Utils.getString has finished.
	 */
	public static String sendGetServer(String requestURL, boolean isFirst) {
		if (TextUtils.isEmpty(requestURL) || requestURL.contains("/localhost")
				|| requestURL.contains("/127.0.0.1")) {
			return "";
		}

		if (!NetChecker.isOnline(MainApplication.getInstance()
				.getApplicationContext())) {
			return "";
		}

		HttpURLConnection connection = null;

		try {

			connection = (HttpURLConnection) new URL(requestURL)
					.openConnection();

			// Passing the opened connection makes the stream come from it, so the disconnect in
			// finally releases it.
			InputStream is = sendGetInputStream(requestURL, connection, isFirst);
			if (is != null) {
				return Utils.getString(is);
			}
		} catch (Exception e) {
			Utils.LOG(e, "error:");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return "";
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	public static InputStream sendGetInputStream(String fileURL)
			throws Exception {
		return sendGetInputStream(fileURL, null, true);
	}

	private static InputStream sendGetInputStream(String fileURL,
			HttpURLConnection conn, boolean isFirst) throws Exception {
		return sendGetInputStream(fileURL, conn, true, isFirst);
	}

	/**
	 * A retry passes isStorage false. That gives it the 60 s timeout and keeps it out of the
	 * fallback branch, so there is at most one retry.
	 */
	private static InputStream sendGetInputStream(String fileURL,
			HttpURLConnection conn, boolean isStorage, boolean isFirst)
			throws Exception {
		if (TextUtils.isEmpty(fileURL) || fileURL.contains("/localhost")
				|| fileURL.contains("/127.0.0.1")) {
			return null;
		}
		// "mp3" anywhere in the URL marks a music download.
		boolean isMusic = fileURL.contains("mp3");

		try {
            if(conn == null) {
                conn = (HttpURLConnection) new URL(fileURL).openConnection();
            }
            // Examples: a storage call to "x.mp3" gets 60000 ms, a storage call to ".../rest/..."
            // gets 15000 ms, and any retry gets 60000 ms. Only the connect timeout is set.
            int timeout = isStorage && !isMusic ? 15 * 1000 : 60 * 1000;

            conn.setRequestMethod("GET");
            // Sends "TPcom/3.1.0 " followed by the system http.agent value.
            conn.setRequestProperty("User-Agent", USER_AGENT
                    + System.getProperty("http.agent"));
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
            conn.setConnectTimeout(timeout);


            conn.connect();
            try {
                // A gzip-encoded response is wrapped so the caller reads decoded bytes. If this
                // step throws, it is reported when isFirst is true and the raw stream is returned.
                String contentEncode = conn.getContentEncoding();
                if (contentEncode != null && contentEncode.contains("gzip")) {
                    return new GZIPInputStream(conn.getInputStream());
                }
            } catch (Exception e) {
                if (isFirst) {
                    Crashlytics.logException(new RingtoneException(
                            "sendGetInputStream error: " + fileURL + " | \n", e));

                }
            }

            return conn.getInputStream();
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so the contains checks below cannot
			// throw.
			String errorMsg = String.valueOf(e.getMessage());

			// Check network connection
			if (e instanceof SocketException
					|| errorMsg.contains("Network is unreachable")) {
				InternetMonitor.getInstance().counter();
				return null;
			}

			// Only storage calls for mp3 or /rest/ URLs fall back. A DNS failure ("No address
			// associated") is counted and still retried.
			if (isStorage && (isMusic || fileURL.contains("/rest/"))) {

				if (errorMsg.contains("No address associated")) {
					InternetMonitor.getInstance().counter();
				}
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e2) {
						Utils.LOG(e2, "error:");
					}
				}

				// retry once against the fallback domain
				fileURL = getFailedDomain(fileURL);
				if (!TextUtils.isEmpty(fileURL)) {
					return sendGetInputStream(fileURL, null, false, isFirst);
				}
			}
			// Reached after a failed retry, where fileURL is already the fallback URL, or for URLs
			// with no fallback.
			if (isFirst) {
				if (isMusic) {
					Crashlytics
							.logException(new RingtoneException(
									"Download mp3 error: " + fileURL + " | \n",
									e));
				}
				if (fileURL.contains("/rest/")) {
					Crashlytics
							.logException(new RingtoneException(
									"Load data from API error: " + fileURL
											+ " | \n", e));
				}
			}

			Utils.LOG(e, "error:");
		}
        return null;
	}

	private static String getFailedDomain(String fileURL) {
		if (fileURL.contains("mp3")) {
			if (fileURL.contains(URLBuilder.STORAGE_FAILED)) {
				if (URLBuilder.STORAGE_FAILED
						.equalsIgnoreCase(URLBuilder.STORAGE_CONF1)) {
					URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF2;
				} else {
					URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
				}
			}
			String backupURL = fileURL.replace("/ringtonestorage/",
					"/ringstorage/");
			return backupURL.replaceFirst("(http.*)/ringstorage/",
					URLBuilder.STORAGE_FAILED);
		} else if (fileURL.contains("/rest/")) {
			return fileURL.replaceFirst("(http.*)/rest/",
					URLBuilder.SERVER_FAILED) + "&error=true";
		}
		return "";
	}

	/**
	 * Counts network failures inside a two-minute window. A failure arriving more than 120000 ms
	 * after the window start resets the count first. The fifth failure in a window shows a toast
	 * and starts a new window.
	 */
	private static class InternetMonitor {
		private static InternetMonitor instance;

		public static InternetMonitor getInstance() {
			if (instance == null) {
				instance = new InternetMonitor();
			}
			return instance;
		}

		private InternetMonitor() {
			time = System.currentTimeMillis();
			count = 0;
		}

		int count = 0;
		long time = 0;

		public void counter() {
			// reset after 2 minutes
			long cal = System.currentTimeMillis() - time;

			if (cal > 2 * 60000) {
				time = System.currentTimeMillis();
				count = 0;
			}

			count++;
			if (count == 5) {
				time = System.currentTimeMillis();
				count = 0;

				// counter runs on the request thread, so the toast is posted to the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainApplication.getInstance()
										.getApplicationContext(),
								R.string.msg_toast_checking_network,
								Toast.LENGTH_LONG).show();
					}
				});

			}
		}
	}

	private static final String USER_AGENT = "TPcom/3.1.0" + " ";

	/**
	 * Maps a URL hash to its response body. An entry of "" marks a request still in flight.
	 */
	private static final SparseArray<String> cacheData = new SparseArray<>();
	private static final int CACHE_SIZE = 20;


	/**
	 * The key drops everything from "mobileid=" on (only when it sits past index 0) and every
	 * occurrence of the server prefix, then hashes the rest. URLs whose keys collide share one
	 * entry.
	 */
	public static String sendGetUseCache(String requestURL) throws Exception {

		String tmpUrl = requestURL.indexOf("mobileid=") > 0 ? requestURL
				.substring(0, requestURL.indexOf("mobileid=")) : requestURL;
		int id = tmpUrl.replace(URLBuilder.getInstance().getServer(), "")
				.hashCode();
		// The cache is shared by all threads, so it is only touched under its lock.
		synchronized (cacheData) {
			// The "" placeholder of a request still running is no answer: that caller sends its own.
			if (!TextUtils.isEmpty(cacheData.get(id))) {
				return cacheData.get(id);
			}
			// At more than 20 entries, API 19 and later drop the first 10 by index. SparseArray
			// keeps entries sorted by key, so these are the lowest hashes, not the oldest entries.
			// Older APIs clear everything.
			if (cacheData.size() > CACHE_SIZE) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					cacheData.removeAtRange(0, CACHE_SIZE / 2);
				} else {
					cacheData.clear();
				}

			}

			// Marks the request as running.
			cacheData.put(id, "");
		}
		String response = sendGetServer(requestURL);
		synchronized (cacheData) {
			if (!TextUtils.isEmpty(response)) {
				cacheData.put(id, response);
			} else {
				// An empty response removes the in-flight marker, so the next call sends the
				// request again.
				cacheData.remove(id);
			}
		}

		return response;
	}

	/**
	 * Empties the response cache, then asks the JVM to collect garbage.
	 */
	public static void clearCache() {
		synchronized (cacheData) {
			cacheData.clear();
		}
		System.gc();
	}

}
