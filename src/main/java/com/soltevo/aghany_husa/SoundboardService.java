/*
 * Plays soundboard clips as an audio service with media usage and music content, built on
 * AudioService. onStartCommand maps the soundboard action strings to base-class playback
 * operations. A PLAY that arrives while a clip is already playing first seeks to zero, so the clip
 * restarts. Audio focus goes through focusListener: a cached AudioFocusRequest is used on API 26
 * and up, and a stream-based call is used below that, with focusState changing only when a call
 * succeeds. A receiver registered in onCreate and unregistered in onDestroy turns the
 * becoming-noisy broadcast into a PAUSE intent that is passed straight to onStartCommand.
 */
package com.soltevo.aghany_husa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest audioFocusRequest = null;
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This broadcast arrives when output is about to move from headphones to the speaker,
            // so playback pauses instead of suddenly playing out loud.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is never sent; it goes directly into onStartCommand, which routes
                // only on its action and calls pause(true).
                Intent stateIntent = new Intent("com.soltevo.aghany_husa.soundboard.action.PAUSE", null, context, AudioService.class);
                stateIntent.putExtra("com.soltevo.aghany_husa.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(stateIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onStreamInfo(String name, long status) {

    }

    /**
     * Media usage and music content describe the clips to the base service.
     */
    @Override
    final int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    protected final void onUrlChanged(String url) {

    }

    /**
     * These action strings must match those compared in onStartCommand, or the requests they name
     * will be silently ignored.
     */
    @Override
    public final String getPlayAction() {
        return "com.soltevo.aghany_husa.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.soltevo.aghany_husa.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.soltevo.aghany_husa.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.soltevo.aghany_husa.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.soltevo.aghany_husa.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Built once and cached, so requestFocus and releaseFocus pass the same request object.
        // AudioFocusRequest needs API 26, and its callers reach this only on the
        // Build.VERSION_CODES.O branch. Because of setWillPauseWhenDucked, the system does not
        // duck automatically and leaves it to the listener. Accepting delayed gain requires a
        // listener at build time.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void onPlayRequested(Intent intent) {
        // restart from the beginning when already playing
        if (playbackState == PlaybackState.Playing && currentPlayer != null
                && currentPlayer.supports(PlayerCapabilities.PlayerFeature.SEEK_TO)) {
            currentPlayer.seekTo(0);
        }
        super.onPlayRequested(intent);
    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackResumed() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    final void releaseFocus() {
        // release the audio focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing the cached request lets the system match it to the earlier request; if
            // abandoning fails, focusState stays Focused.
            if (focusState == FocusState.Focused && focusListener != null
                    && focusListener.abandonFocusRequest(buildFocusRequest()))
                focusState = FocusState.NoFocus;
        } else {
            //noinspection deprecation
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus())
                focusState = FocusState.NoFocus;
        }
    }

    @Override
    final void requestFocus() {

        // request audio focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The guard skips a second request while focus is held, and focusState changes only
            // when the request is granted.
            if (focusState != FocusState.Focused && focusListener != null
                    && focusListener.requestFocusWith(buildFocusRequest()))
                focusState = FocusState.Focused;

        } else // noinspection deprecation
        {
            if (focusState != FocusState.Focused && focusListener != null
                    && focusListener.requestFocusForStream(
                    AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registers on the application context, matching the unregister in onDestroy; any
            // failure to register is swallowed.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws, and that exception is
            // swallowed here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Once the player is prepared, the state becomes Playing and the notification shows the
        // title followed by the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or an unknown action is ignored; only the service's start mode is
        // returned.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.soltevo.aghany_husa.soundboard.action.PLAY".equals(action)) {
                onPlayRequested(intent);
            } else if ("com.soltevo.aghany_husa.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.soltevo.aghany_husa.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.soltevo.aghany_husa.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.soltevo.aghany_husa.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.soltevo.aghany_husa.soundboard.action.URL".equals(action)) {
                // The URL action hands the entire intent to playUrl, which reads what it needs
                // from it.
                playUrl(intent);
            } else if ("com.soltevo.aghany_husa.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.soltevo.aghany_husa.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

}
