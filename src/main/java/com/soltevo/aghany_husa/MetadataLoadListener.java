/*
 * Passes fetched stream info with its item to the activity's showTrackInfo, and stores a failed
 * URL on the activity only for error codes -3 and -1.
 */
package com.soltevo.aghany_husa;

final class MetadataLoadListener implements HtmlFetchTask.Listener {

	MetadataLoadListener(Audio565267 activity, AudioItem current) {
		owner = activity;
		item = current;
	}

	final Audio565267 owner;
	final AudioItem item;

	@Override
	public final void onLoaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastBadHtml = url;
	}

}
