/*
 * Runs once to fill Audio565271's track-info fields from the AudioItem alone. It removes the
 * gather-data dialog, clears the pending task and item, blanks artist, album, year and shoutcast,
 * resets the scroll and opens the track-info dialog.
 */
package com.soltevo.aghany_husa;

final class Audio565271_ItemInfoRunnable implements Runnable {
	final Audio565271 activity;
	final AudioItem item;

	Audio565271_ItemInfoRunnable(Audio565271 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio565271.DIALOG_GATHER_DATA);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio565271.DIALOG_TRACK_INFO);
	}
}
