package com.soltevo.aghany_husa;

final class TrackInfoLoadListener implements TrackInfoListener
{	
	private final Audio565274 owner;
	
	private final AudioItem item;
	
	TrackInfoLoadListener(Audio565274 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * A null trackInfo blanks artist, album and year instead of keeping earlier values. All fields
	 * are set before showDialog(2) so the dialog displays them.
	 */
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		this.owner.removeDialog(3);
    	Audio565274.resetTitleBlink(this.owner);
    	this.owner.trackInfoTitle = this.item.title;
    	if (trackInfo != null) {
    		this.owner.trackInfoArtist = trackInfo.artist;
    		this.owner.trackInfoAlbum = trackInfo.album;
    		this.owner.trackInfoYear = trackInfo.year;
    	} else {
    		this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
    	}
    	this.owner.trackInfoShoutcast = "";
    	this.owner.trackInfoDescription = this.item.description;
        Audio565274.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio565274.resetTrackInfoState(this.owner);
        this.owner.showDialog(2);		
	}
}
