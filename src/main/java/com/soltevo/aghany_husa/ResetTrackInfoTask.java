package com.soltevo.aghany_husa;

/**
 * Gives the same fields as a null TrackInfo: title and description from the item and every other
 * field empty, then shows dialog 2.
 */
final class ResetTrackInfoTask implements Runnable {

	ResetTrackInfoTask(Audio565267 activity, AudioItem current) {
		outer = activity;
		item = current;
	}

	final Audio565267 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio565267.access$5300(outer);
		Audio565267.access$5500(outer);

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
		Audio565267.access$5100(outer);
        outer.trackInfoRequested = true;
        outer.showDialog(2);
	}

}
