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
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
