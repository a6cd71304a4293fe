package com.soltevo.aghany_husa;

/**
 * Sends loaded stream info to outer for display. Status -3 or -1 stores the path in lastBadHtml,
 * and other statuses are ignored.
 */
final class AudioLoadCallback implements HtmlFetchTask.Listener {
	final Audio565262 outer;
	final AudioItem item;
	
	AudioLoadCallback(Audio565262 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamInfo si) {
		outer.showTrackInfo(item, si);
	}

	@Override
	public final void onError(String path, int status) {
		if (status == -3 || status == -1) {
			outer.lastBadHtml = path;
		}
	}
}
