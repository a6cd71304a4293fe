package com.soltevo.aghany_husa;

/**
 * The file tags of an asset or URL item, for the screens that share it (Audio565272, Audio565274).
 */
final class TrackInfoLoadListener implements TrackInfoListener
{	
	private final TrackInfoOwner owner;
	
	private final AudioItem item;
	
	TrackInfoLoadListener(TrackInfoOwner owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * The owner shows dialog 2 with the tags; a null trackInfo blanks artist, album and year
	 * instead of keeping earlier values.
	 */
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		this.owner.showTrackTags(this.item, trackInfo);
	}
}
