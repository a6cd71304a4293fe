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
	 * Unlike the tag path, this clears the pending item before the fields are set, and it
	 * always leaves artist, album and year blank.
	 */
	public final void run() 
	{
		this.owner.removeDialog(3);
    	this.owner.metadataTask = null;
    	this.owner.pendingItem = null;
    	this.owner.trackInfoTitle = this.item.title;
    	this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
    	this.owner.trackInfoShoutcast = "";
    	this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);	
	}
}
