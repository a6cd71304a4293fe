/*
 * doInBackground reads the tags on AsyncTask's worker thread, and onPostExecute passes the result,
 * or null, to the listener on the main thread.
 */
package com.soltevo.aghany_husa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, given by its http(s) URL, and hands them to its listener: null
 * when the file can't be had or read.
 */
class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	UrlInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is read; the empty header map adds no request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a file the retriever can read.
			return null;
		} finally {
			try {
				// release runs on success and on failure; its own error is only printed, so it
				// never changes the result.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
