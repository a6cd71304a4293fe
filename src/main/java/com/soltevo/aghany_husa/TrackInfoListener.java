package com.soltevo.aghany_husa;

/** Listener for a file-tag lookup (AssetInfoTask, UrlInfoTask), called on the main thread. */
interface TrackInfoListener {

	/** The file's tags, or null when the file can't be read. */
	void onTrackInfo(TrackInfo info);
}
