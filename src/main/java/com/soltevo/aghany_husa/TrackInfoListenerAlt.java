package com.soltevo.aghany_husa;

/**
 * Listener that is notified when track info has been loaded.
 * 
 */
final class TrackInfoListenerAlt implements
		TrackInfoListener {

	/** The screen that shows the track info. */
	final Audio565264 owner;

	/** The item. */
	final AudioItem item;

	TrackInfoListenerAlt(final Audio565264 owner,
			final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	// Called when track info has been loaded asynchronously.
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the trackInfo artist, album and year blanked
		// so nothing from a previous track remains.
		if (null != track) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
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
		// All fields are set and the lookup forgotten before the dialog opens, so it shows this
		// track's values.
		owner.showDialog(2);
	} // End of TrackInfoListener.onTrackInfo().
} // End of class TrackInfoListenerAlt.
