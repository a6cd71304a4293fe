package com.soltevo.aghany_husa;

/**
 * Title and description always come from the item. Artist, album and year come from info, or are
 * empty when info is null, and the Shoutcast text is always empty.
 */
final class TrackInfoReceiver implements TrackInfoListener {

	TrackInfoReceiver(Audio565267 activity, AudioItem current) {
		owner = activity;
		item = current;
	}

	final Audio565267 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
        owner.showDialog(2);
	}

}
