package com.soltevo.aghany_husa;

/**
 * Ties fetch results to the activity and to the item that was current when the fetch started.
 */
final class MetadataLoadListener implements HtmlFetchTask.Listener {

	MetadataLoadListener(Audio565267 activity, AudioItem current) {
		outer = activity;
		item = current;
	}

	final Audio565267 outer;
	final AudioItem item;

	@Override
	public final void onLoaded(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int result) {
		// Only result codes -3 and -1 keep the URL.
		if (result != -3 && result != -1) {
			return;
		}
		outer.lastBadHtml = message;
	}

}
