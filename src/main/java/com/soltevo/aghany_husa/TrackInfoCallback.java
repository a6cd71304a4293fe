package com.soltevo.aghany_husa;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio565262 outer;
	final AudioItem item;
	
	TrackInfoCallback(Audio565262 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
		public final void onTrackInfoReceived(TrackInfo ti) {
			outer.removeDialog(3);
			outer.resetTrackInfo();
			outer.trackInfoTitle = item.title;
			if (ti != null) {
				outer.trackInfoArtist = ti.artist;
				outer.trackInfoAlbum = ti.album;
				outer.trackInfoYear = ti.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoViews();
			outer.showingTrackInfo = true;
			outer.beginTrackInfoShow();
			outer.showDialog(2);
		}
}
