package com.soltevo.aghany_husa;

import android.widget.Toast;

final class Audio565271$19 implements Runnable {
	final Audio565271 activity;

	Audio565271$19(Audio565271 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
