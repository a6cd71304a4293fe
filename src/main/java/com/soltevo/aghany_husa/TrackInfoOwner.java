package com.soltevo.aghany_husa;

/**
 * A screen that shows the track info dialog, as the listeners it shares with other screens
 * (TrackLoadListener, TrackInfoLoadListener) see it. Each method runs on the main thread.
 */
interface TrackInfoOwner {

	/**
	 * Clears the pending lookup, then swaps dialog 3 for dialog 2 with item and the stream status
	 * in info (none when null or StreamInfo.empty()).
	 */
	void showTrackInfo(AudioItem item, StreamInfo info);

	/**
	 * Clears the pending lookup, then swaps dialog 3 for dialog 2 with item and the file tags in
	 * info (none when null).
	 */
	void showTrackTags(AudioItem item, TrackInfo info);

	/** Remembers url as a stream whose status lookup failed, so it is not looked up again. */
	void setLastBadHtml(String url);
}
