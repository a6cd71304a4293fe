package com.soltevo.aghany_husa;

/**
 * Class that listens on data being loaded from track metas: the stream status of a live item,
 * for the screens that share it (Audio565263, Audio565269, Audio565272).
 */
final class TrackLoadListener implements
		HtmlFetchTask.Listener {

	/** The screen that shows the track info. */
	final TrackInfoOwner owner;
	/** The item. */
	final AudioItem item;

	TrackLoadListener(final TrackInfoOwner owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// The Metadata was successfully loaded.
	@Override
	public final void onLoaded(final StreamInfo info) {
		// Passes along the item bound at construction, so the owner can tie the loaded metadata to
		// that track.
		owner.showTrackInfo(this.item, info);
	} // End of Listener.onLoaded().

	// There was an error loading the Metadata.
	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 keep the URL on the owner; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			owner.setLastBadHtml(url);
			break;
		}
	} // End of Listener.onError().
} // End of class TrackLoadListener.
