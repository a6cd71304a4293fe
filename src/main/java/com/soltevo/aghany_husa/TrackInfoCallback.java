package com.soltevo.aghany_husa;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio565262 outer;
	final AudioItem item;
	
	TrackInfoCallback(Audio565262 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
		public final void onTrackInfo(TrackInfo ti) {
			outer.removeDialog(3);
			outer.pendingTask = null;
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
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.trackInfoItem = null;
			outer.showDialog(2);
		}
}
