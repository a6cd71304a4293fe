package com.soltevo.aghany_husa;

/**
 * Title and description always come from the item. Artist, album and genre come from info, or are
 * empty when info is null, and the comment is always empty.
 */
final class TrackInfoReceiver implements TrackInfoListener {

	TrackInfoReceiver(Audio565267 activity, AudioItem current) {
		outer = activity;
		item = current;
	}

	final Audio565267 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio565267.access$5300(outer);

        outer.trackTitle = item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;

		Audio565267.access$5100(outer);

		outer.trackInfoRequested = true;
		Audio565267.access$5500(outer);
        outer.showDialog(2);
	}

}
