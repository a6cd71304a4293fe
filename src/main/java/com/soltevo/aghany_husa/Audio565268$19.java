package com.soltevo.aghany_husa;

import android.widget.Toast;

final class Audio565268$19 implements Runnable {

	/**
	 * Outer class.
	 */
	final Audio565268 owner;

	Audio565268$19(final Audio565268 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
