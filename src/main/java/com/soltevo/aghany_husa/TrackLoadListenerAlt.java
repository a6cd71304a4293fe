package com.soltevo.aghany_husa;

/**
 * Class that listens on data being loaded from track metas.
 * 
 */
final class TrackLoadListenerAlt implements
		HtmlFetchTask.Listener {

	/** The outer audio565264. */
	final Audio565264 owner;
	/** The item. */
	final AudioItem item;

	TrackLoadListenerAlt(final Audio565264 a, final AudioItem i) {
		this.owner = a;
		this.item = i;
	}

	// The Metadata was successfully loaded.
	@Override
	public final void onLoaded(final StreamInfo loadedTrack) {
		// Passes along the item bound at construction, so the owner can tie the loaded metadata to
		// that track.
		owner.showTrackInfo(this.item, loadedTrack);
	} // End of Listener.onLoaded().

	// There was an error loading the Metadata.
	@Override
	public final void onError(final String html, final int errorType) {
		// Only error types -3 and -1 keep the URL on the owner; any other type is ignored.
		switch (errorType) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	} // End of Listener.onError().
} // End of class TrackLoadListenerAlt.
