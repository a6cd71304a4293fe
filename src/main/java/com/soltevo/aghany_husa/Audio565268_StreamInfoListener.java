package com.soltevo.aghany_husa;

/**
 * Listener for an HTML fetch made for one track.
 */
final class Audio565268_StreamInfoListener implements HtmlFetchTask.Listener {

	/**
	 * Outer class.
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
	public final void onError(final String fetchedHtml, final int removeCustomDialogId) {
		// Only fetches tagged -3 or -1 update lastBadHtml. Other ids are ignored.
		if (removeCustomDialogId == -3
			|| removeCustomDialogId == -1) {
			owner.lastBadHtml = fetchedHtml;
		} 
	}
}
