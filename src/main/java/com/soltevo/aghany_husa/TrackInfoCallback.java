/*
 * Fills the owner's track-info fields from the item and an optional TrackInfo, then swaps dialog 3
 * for dialog 2. A null TrackInfo leaves artist, album and year empty, while title and description
 * always come from the item.
 */
package com.soltevo.aghany_husa;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio565262 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio565262 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
		public final void onTrackInfo(TrackInfo ti) {
			owner.removeDialog(3);
			owner.pendingTask = null;
			owner.trackInfoTitle = item.title;
			if (ti != null) {
				owner.trackInfoArtist = ti.artist;
				owner.trackInfoAlbum = ti.album;
				owner.trackInfoYear = ti.year;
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
