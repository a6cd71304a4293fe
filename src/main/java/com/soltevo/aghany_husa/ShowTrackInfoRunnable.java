package com.soltevo.aghany_husa;

final class ShowTrackInfoRunnable implements Runnable 
{
	private final Audio565274 owner;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio565274 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Unlike TrackInfoLoadListener, this resets track info state before the fields are set, and it
	 * always leaves artist, album and year blank.
	 */
	public final void run() 
	{
		this.owner.removeDialog(3);
    	Audio565274.resetTitleBlink(this.owner);
    	Audio565274.resetTrackInfoState(this.owner);
    	this.owner.trackInfoTitle = this.item.title;
    	this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
    	this.owner.trackInfoShoutcast = "";
    	this.owner.trackInfoDescription = this.item.description;
        Audio565274.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);	
	}
}
