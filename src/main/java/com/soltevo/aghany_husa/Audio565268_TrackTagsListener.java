/*
 * Turns the TrackInfo tags for one AudioItem into Audio565268's track-info state and shows it. The
 * gather-data dialog is removed and the pending task is dropped. Title and description come from
 * the item, and artist, album and year come from the tags. Last, the track-info dialog is opened.
 */
package com.soltevo.aghany_husa;

final class Audio565268_TrackTagsListener implements TrackInfoListener {

	/**
	 * The screen that shows the track info.
	 */
	final Audio565268 owner;

	/**
	 * The current track.
	 */
	final AudioItem item;

	Audio565268_TrackTagsListener(
		final Audio565268 owner,
		final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		owner.removeDialog(Audio565268.DIALOG_GATHER_DATA);

		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			// With a null result these become empty strings, so values from an earlier track are
			// not kept.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path, whatever the result holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Each newly shown track starts scrolled to the top.
		owner.trackInfoScrollY = 0;

		// The flag is set before showDialog(DIALOG_TRACK_INFO) so the dialog sees the track info
		// as showing.
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(Audio565268.DIALOG_TRACK_INFO);
	}

}
