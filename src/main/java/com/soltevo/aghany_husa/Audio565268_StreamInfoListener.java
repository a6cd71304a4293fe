/*
 * Receives the outcome of an HTML fetch made for one AudioItem. A loaded StreamInfo is handed,
 * together with that item, to the owner's showTrackInfo. A failed fetch may leave its URL in the
 * owner's lastBadHtml.
 */
package com.soltevo.aghany_husa;

/**
 * Listener for an HTML fetch made for one track.
 */
final class Audio565268_StreamInfoListener implements HtmlFetchTask.Listener {

	/**
	 * The screen that shows the track info.
	 */
	final Audio565268 owner;

	/**
	 * The current track.
	 */
	final AudioItem item;

	Audio565268_StreamInfoListener(
		final Audio565268 owner,
		final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 update lastBadHtml. Other codes are ignored.
		if (code == -3
			|| code == -1) {
			owner.lastBadHtml = url;
		} 
	}
}
