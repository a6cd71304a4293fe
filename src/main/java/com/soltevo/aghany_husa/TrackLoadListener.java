package com.soltevo.aghany_husa;

/**
 * Class that listens on data being loaded from track metas: the stream status of a live item,
 * for the screens that share it (63, 69, 72).
 */
final class TrackLoadListener implements
		HtmlFetchTask.Listener {

	/** The screen that shows the track info. */
	final TrackInfoOwner owner;
	/** The item. */
	final AudioItem item;

	TrackLoadListener(final TrackInfoOwner a, final AudioItem i) {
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
			owner.setLastBadHtml(html);
			break;
		}
	} // End of Listener.onError().
} // End of class TrackLoadListener.
