package com.soltevo.aghany_husa;

/**
 * Title and description always come from the item. Artist, album and year come from info, or are
 * empty when info is null, and the Shoutcast text is always empty.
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
		outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
        outer.showDialog(2);
	}

}
