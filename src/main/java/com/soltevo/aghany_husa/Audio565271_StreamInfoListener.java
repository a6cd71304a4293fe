/*
 * Handles an HTML fetch for one AudioItem on Audio565271. On success the StreamInfo goes with the
 * item to showTrackInfo, and on failure the URL may be kept in lastBadHtml.
 */
package com.soltevo.aghany_husa;

final class Audio565271_StreamInfoListener implements HtmlFetchTask.Listener {
	final Audio565271 activity;
	final AudioItem item;

	Audio565271_StreamInfoListener(Audio565271 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL. All other error codes are ignored.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = url;
		}
	}
}
