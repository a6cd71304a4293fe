package com.soltevo.aghany_husa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	private final Audio565274 owner;
	
	TrackInfoErrorRunnable(Audio565274 owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		// Dialog 3 is removed first so it does not stay open behind the toast.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
