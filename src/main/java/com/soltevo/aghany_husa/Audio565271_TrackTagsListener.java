/*
 * Turns the TrackInfo tags for one AudioItem into Audio565271's track-info state and shows it. The
 * gather-data dialog is removed and the pending task is dropped. Title and description come from
 * the item, and artist, album and year come from the tags, before the track-info dialog is opened.
 */
package com.soltevo.aghany_husa;

final class Audio565271_TrackTagsListener implements TrackInfoListener {
	final Audio565271 activity;
	final AudioItem item;

	Audio565271_TrackTagsListener(Audio565271 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(Audio565271.DIALOG_GATHER_DATA);
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;

		// With null info, artist, album and year are blanked so values from a previous track don't
		// remain.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// The shoutcast title is always cleared here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Each newly shown track starts scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.trackInfoItem = null;
		activity.showDialog(Audio565271.DIALOG_TRACK_INFO);
	}
}
