package com.soltevo.aghany_husa;

import android.widget.Toast;

/**
 * Removes dialog 3, then reports the failure with a long toast.
 */
final class TrackInfoFailureToast implements Runnable {
	
	final Audio565266 audio;
	
	TrackInfoFailureToast(Audio565266 p_audio) {
		audio = p_audio;
	}
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
