/*
 * Receives a lookup's file tags for one AudioItem and loads them into the owner screen's track
 * info fields, then swaps dialog 3 for dialog 2 to show them.
 */
package com.soltevo.aghany_husa;

/**
 * Listener that is notified when track info has been loaded.
 * 
 */
final class TrackInfoLoadedListener implements
		TrackInfoListener {

	/** The screen that shows the track info. */
	final Audio565263 owner;

	/** The item. */
	final AudioItem item;

	TrackInfoLoadedListener(final Audio565263 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	// Called when track info has been loaded asynchronously.
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		owner.removeDialog(3);
		// Clearing the task field means the screen no longer holds, or cancels, the finished
		// lookup.
		owner.trackInfoTask = null;
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so no values
		// from a previous track remain.
		if (null != track) {
			owner.trackArtist = track.artist;
			owner.trackAlbum = track.album;
			owner.trackYear = track.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// File tags carry no stream status, so that field is blanked, and the dialog opens
		// scrolled to the top.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		// All fields are set and the lookup forgotten before the dialog opens, so it shows this
		// track's values.
		owner.showDialog(2);
	} // End of TrackInfoListener.onTrackInfo().
} // End of class TrackInfoLoadedListener.
