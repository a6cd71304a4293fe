package com.soltevo.aghany_husa;

final class StreamLoadListener implements HtmlFetchTask.Listener {
	
	private final Audio565274 owner;
	private final AudioItem item;

	StreamLoadListener(Audio565274 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void onLoaded(final StreamInfo stream) {
		this.owner.showTrackInfo(this.item, stream);
	}
	
	/**
	 * Only codes -3 and -1 keep the URL on the owner. Every other code is ignored.
	 */
	public final void onError(final String url, final int code) {
		switch (code) {
		case -3:
		case -1:
			this.owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
