/*
 * Fetches and parses one stream's status page in the background, then reports on the main thread.
 * doInBackground stores the URL and any failure code in fields that onPostExecute reads
 * afterwards, so each task serves one lookup. failed() both sets the code and supplies the empty
 * result, so every failure ends in onError and then onLoaded.
 */
package com.soltevo.aghany_husa;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its Shoutcast-style server. Given the stream URL, it reads
 * the status page http://&lt;host:port of that URL&gt;/7.html, whose text is one line:
 * current listeners, status, peak, max, unique, bitrate, title (the title may hold commas).
 * The listener then gets onLoaded with the status, or with StreamInfo.empty() when the lookup
 * failed, after onError has told why.
 */
class HtmlFetchTask extends TrackInfoTask<String, StreamInfo> {

	/** Listener for one lookup; both methods are called on the main thread. */
	interface Listener {

		/** The status, or StreamInfo.empty() when the lookup failed. */
		void onLoaded(StreamInfo info);

		/**
		 * Called before onLoaded when the lookup of the stream at url failed, with code:
		 * <ul>
		 * <li>-1: the status page could not be fetched (server down or unreachable, bad URL);</li>
		 * <li>-2: the server answered with an HTTP error status (busy, full, no such page);</li>
		 * <li>-3: the page holds no status line (too short, or a count that is no number).</li>
		 * </ul>
		 * Listeners remember url for -1 and -3, so the stream is not looked up again.
		 */
		void onError(String url, int code);
	}

	private static final int TIMEOUT_MILLIS = 10000;

	private final Listener listener;
	private String url;
	/**
	 * 0 means success; failed() sets -1, -2 or -3.
	 */
	private int errorCode;

	HtmlFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// getPort() is -1 when the stream URL names no port, and the new http URL then uses
			// the default port 80.
			HttpURLConnection connection = (HttpURLConnection) new URL("http", stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// Shoutcast servers answer a client that names no browser with the stream itself.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Any status other than 200, such as a refusal from a full server, becomes -2.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return failed(-2);
				}
				StreamInfo info = parse(read(connection.getInputStream()));
				return info != null ? info : failed(-3);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Failures in building the URL, connecting or reading, including a 10 s timeout, all
			// end here as -1.
			return failed(-1);
		}
	}

	private StreamInfo failed(int code) {
		errorCode = code;
		return StreamInfo.empty();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				page.write(buffer, 0, n);
			}
			// Decodes as UTF-8 whatever charset the server names.
			return page.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The status that page gives, or null when it gives none. The page's text (tags dropped,
	 * entities decoded, trimmed) must start with six comma-separated whole numbers; what follows
	 * the sixth comma, trimmed, is the title ("" when there is none).
	 */
	static StreamInfo parse(String page) {
		// The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,Live, Loud" gives six
		// counts and the title "Live, Loud". Exactly six fields give the title "".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				fields.length > 6 ? fields[6].trim() : "");
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// The code that failed() set during doInBackground decides whether onError comes first.
		if (errorCode != 0) {
			listener.onError(url, errorCode);
		}
		listener.onLoaded(info);
	}
}
