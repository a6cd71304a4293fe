package com.soltevo.aghany_husa;

/**
 * Passes the stream info loaded for an item, or the URL of a failed fetch, on to the activity.
 */
final class AudioItemLoadListener implements HtmlFetchTask.Listener {
	
	AudioItemLoadListener(Audio565266 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	final Audio565266 audio;
	final AudioItem item;

	@Override
    public final void onLoaded(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }
	
    /**
     * Keeps the failed URL when the error code is -3 or -1.
     *
     * @param url
     * @param code
     */
    @Override
public final void onError(String url, int code) {
        switch (code) {
            case -3:
                // fall through
            case -1:
                // Overwrites any earlier bad URL, so only the latest one is kept; other codes
                // leave it untouched.
                audio.lastBadHtml = url;
        }
    }
}
