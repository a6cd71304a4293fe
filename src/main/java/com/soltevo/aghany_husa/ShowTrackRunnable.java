package com.soltevo.aghany_husa;

final class ShowTrackRunnable implements Runnable {
	final Audio565262 owner;
	final AudioItem item;

	ShowTrackRunnable(Audio565262 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Same display as TrackInfoCallback, but only title and description are filled. Here the
	 * pending item is cleared before the fields are set.
	 */
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
