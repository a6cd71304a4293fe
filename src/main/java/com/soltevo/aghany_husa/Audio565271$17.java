package com.soltevo.aghany_husa;

final class Audio565271$17 implements TrackInfoCallback {
	final Audio565271 activity;
	final AudioItem item;

	Audio565271$17(Audio565271 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio565271.access$5300(activity);

		activity.trackTitle = item.title;

		// With null info, artist, album and year are blanked so values from a previous track don't
		// remain.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		// The shoutcast title is always cleared here.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		Audio565271.access$5100(activity);
		activity.showingTrackInfo = true;

		Audio565271.access$5500(activity);
		activity.showDialog(2);
	}
}
