package com.soltevo.aghany_husa;

/**
 * Class that listens on data being loaded from track metas.
 * 
 */
final class TrackLoadListenerAlt implements
		HtmlFetchTask.Listener {

	/** The screen that shows the track info. */
	final Audio565264 owner;
	/** The item. */
	final AudioItem item;

	TrackLoadListenerAlt(final Audio565264 owner, final AudioItem item) {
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
			owner.lastBadHtml = url;
			break;
		}
	} // End of Listener.onError().
} // End of class TrackLoadListenerAlt.
