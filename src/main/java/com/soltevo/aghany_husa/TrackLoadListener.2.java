package com.soltevo.aghany_husa;

final class TrackLoadListener implements MetadataLoadTask.LoadListener {
    final Audio565269 owner;
    final AudioItem item;

    TrackLoadListener(Audio565269 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onLoaded(LoadedTrack track) {
        owner.onTrackInfoLoaded(item, track);
    }

    @Override
    public void onError(String message, int code)
    {
    	// Only codes -3 and -1 keep the message; other errors are ignored.
    	if (code == -3 || code == -1) {
            owner.lastBadHtml = message;
    	}
    }
}
