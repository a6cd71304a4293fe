/*
 * Runs once to show Audio565268's track-info dialog from the AudioItem alone. It removes the
 * gather-data dialog, drops the pending task and item, and takes the title and description from
 * the item. Artist, album, year and shoutcast are left empty, and then the track-info dialog is
 * opened.
 */
package com.soltevo.aghany_husa;

final class Audio565268_ItemInfoRunnable implements Runnable {

	/**
	 * The screen that shows the track info.
	 */
	final Audio565268 owner;

	/**
	 * The current track.
	 */
	final AudioItem item;

	Audio565268_ItemInfoRunnable(
		final Audio565268 owner,
		final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio565268.DIALOG_GATHER_DATA);

		owner.trackInfoTask = null;
		// Here the pending item is cleared before the fields are set, the reverse of the
		// TrackInfoListener path.
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every newly shown track starts scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio565268.DIALOG_TRACK_INFO);
	}
}
