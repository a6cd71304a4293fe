package com.soltevo.aghany_husa;

/**
 * Sends loaded stream info to the screen for display. Code -3 or -1 stores the URL in lastBadHtml,
 * and other codes are ignored.
 */
final class AudioLoadCallback implements HtmlFetchTask.Listener {
	final Audio565262 owner;
	final AudioItem item;
	
	AudioLoadCallback(Audio565262 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadHtml = url;
		}
	}
}
