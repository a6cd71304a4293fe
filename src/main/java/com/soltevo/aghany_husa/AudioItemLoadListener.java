package com.soltevo.aghany_husa;

/**
 * Passes the stream info loaded for an item, or the response of a failed fetch, on to the activity.
 */
final class AudioItemLoadListener implements HtmlFetchTask.Listener {
	
	AudioItemLoadListener(Audio565266 f_audio, AudioItem p_item)
	{
		audio = f_audio;
		item = p_item;
	}
	final Audio565266 audio;
	final AudioItem item;

	@Override
    public final void onLoaded(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }
	
    /**
     * Keeps the failed URL when the response code is -3 or -1.
     *
     * @param html
     * @param responseCode
     */
    @Override
public final void onError(String html, int responseCode) {
        switch (responseCode) {
            case -3:
                // fall through
            case -1:
                // Overwrites any earlier bad response, so only the latest URL is kept; other codes
                // leave it untouched.
                audio.lastBadHtml = html;
        }
    }
}
