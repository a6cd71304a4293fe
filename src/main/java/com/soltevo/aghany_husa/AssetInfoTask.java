/*
 * Reads tags in the background from the first descriptor passed to execute and hands the result to
 * the listener on the UI thread. The retriever is released and the descriptor closed in every
 * case.
 */
package com.soltevo.aghany_husa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file, given as the AssetFileDescriptor the screen opened (closed
 * here), and hands them to its listener: null when the file can't be read.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length confine reading to the asset's region of the packaged file that
			// the descriptor covers.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read.
			return null;
		} finally {
			try {
				retriever.release();
				files[0].close();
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
