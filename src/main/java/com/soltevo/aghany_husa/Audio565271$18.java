package com.soltevo.aghany_husa;

final class Audio565271$18 implements Runnable {
	final Audio565271 activity;
	final AudioItem item;

	Audio565271$18(Audio565271 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio565271.access$5300(activity);
		Audio565271.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio565271.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
