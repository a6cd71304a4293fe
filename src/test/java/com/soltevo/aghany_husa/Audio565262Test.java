/*
 * Drives the Audio565262 screen under Robolectric through ScreenHarness, with one test per job:
 * listing and playing tracks, the transport buttons and seek bar, shuffle and repeat, stop, track
 * info, sharing, setting a sound and the playback receiver. A new harness is built in open before
 * every test, and close calls ScreenHarness.closeAll after it, so no screen carries over from one
 * test to the next. Local StreamServer and FeedServer instances serve the stream and the feed, and
 * each is stopped in a finally block, which lets a test check both a served lookup and a failed
 * one. Expected track-info strings join the dialog's rows with " | ", as ScreenHarness.rows and
 * trackInfo return them.
 */
package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import podcasthost.FeedServer;
import radio.StreamServer;

/** Each job of the Audio565262 screen, opened from the launcher, and the rules its receivers follow. */
@RunWith(RobolectricTestRunner.class)
public class Audio565262Test {
    private static final String P = ScreenHarness.P;
    private ScreenHarness<Audio565262> h;

    @Before
    public void open() throws Exception {
        // Some tests reassign this field to reopen or turn the screen. close relies on the static
        // ScreenHarness.closeAll rather than on the field, so a replaced harness is still torn
        // down.
        h = new ScreenHarness<>(Audio565262.class);
    }

    @After
    public void close() {
        ScreenHarness.closeAll();
    }

    /**
     * Reads the text of one view in a list row. For example, rowText(0, R.id.row_title) gives the
     * first track's shown title.
     */
    private String rowText(int position, int id) {
        return ((TextView) h.row(position).findViewById(id)).getText().toString();
    }

    /**
     * A row counts as current only when its row_state view is VISIBLE. GONE and INVISIBLE both
     * read as unmarked.
     */
    private boolean marked(int position) {
        return h.row(position).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    /**
     * Compares every row against both string arrays by the same index, so the arrays and the shown
     * list must line up. Only row 0 is marked because the first track plays on open. The home item
     * must then start Activity000 and finish this screen.
     */
    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        String[] titles = h.screen.getResources().getStringArray(R.array.Audio565262_track_titles);
        String[] descriptions = h.screen.getResources().getStringArray(R.array.Audio565262_track_descriptions);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowText(i, R.id.row_title));
            assertEquals(descriptions[i], rowText(i, R.id.row_description));
            assertEquals(i == 0, marked(i));
        }
        assertEquals("Playlist 565262", h.screen.getSupportActionBar().getTitle());
        assertEquals("Tone A", h.text(R.id.track_title));
        assertTrue(h.service.isPlaying());

        // The up button is sent through the options menu as android.R.id.home.
        h.menu(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(h.screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(h.screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysIt() {
        h.row(4).performClick();
        h.run();
        assertEquals("Remote tone", h.service.getCurrentItem().title);
        assertEquals("Remote tone", h.text(R.id.track_title));
        // The total of 0:02 and the seek bar maximum of 2000 agree because the bar counts
        // milliseconds. After 1000 ms of main-looper time, the current time reads 0:01.
        assertEquals("0:02", h.text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", h.text(R.id.time_current));
        assertEquals(2000, ((SeekBar) h.screen.findViewById(R.id.seekbar)).getMax());
        // The marker moves with playback: row 4 gains it and row 0 loses it. While playing, pause
        // is shown in place of play.
        assertTrue(marked(4) && !marked(0));
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, h.screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousAndNext() {
        // Pausing swaps the buttons, and the current row's icon is made from ic_pause_black_24dp
        // rather than hidden, so the paused row stays marked.
        h.click(R.id.pause);
        assertTrue(h.service.isPaused());
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_pause_black_24dp,
                shadowOf(((ImageView) h.row(0).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
        h.click(R.id.play);
        assertTrue(h.service.isPlaying());
        // Next follows list order here, from Tone A in row 0 to Tone C in row 1, and prev goes
        // back to Tone A.
        h.click(R.id.next);
        assertEquals("Tone C", h.text(R.id.track_title));
        h.click(R.id.prev);
        assertEquals("Tone A", h.service.getCurrentItem().title);
        assertTrue(marked(0) && !marked(1));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        h.row(4).performClick();
        h.run();
        SeekBar seekBar = (SeekBar) h.screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would call it. At
        // 1500 ms the time shows 0:01 because it is shown in whole seconds with the half second
        // dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        h.run();
        assertEquals(1500, h.service.getCurrentPosition());
        assertEquals("0:01", h.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuStayAfterARestart() throws Exception {
        // The indicator buttons and the menu items set the same service modes. Only the buttons
        // are checked for a confirming toast.
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
        h.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.service.getShuffleMode());
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.service.getRepeatMode());
        // These last two choices, repeat all and shuffle on, are the ones that must come back
        // after the restart.
        h.menu(R.id.repeat_mode_all);
        h.menu(R.id.shuffle_mode_on);

        // Closing every screen and building a new harness reopens the screen, so the modes
        // asserted next must have been kept outside the closed screen.
        ScreenHarness.closeAll();
        h = new ScreenHarness<>(Audio565262.class);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheMenu() {
        // Stopping empties the title and shows play. With nothing current, asking for the current
        // track only shows a toast.
        h.menu(R.id.stop);
        assertTrue(h.service.isStopped());
        assertEquals("", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.play).getVisibility());
        h.menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatusAndSkipsAServerThatFailed() throws Exception {
        // The 32 and 64 passed to StreamServer come back in the expected text as "Maximum
        // listeners: 32" and "Bitrate: 64 kbps".
        HttpServer server = ScreenHarness.fixedPort(() -> new StreamServer(new File("stubs/radio/tone.wav"), 32, 64).start(8000));
        try {
            // Row 3 is the live stream. Its info holds the title, a blank line and the server's
            // status rows, then the remaining columns, with the description last.
            assertEquals("Live radio\n\ntone | - | - | - | Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                    + "Maximum listeners: 32\nBitrate: 64 kbps | The live stream of the radio server.", h.trackInfo(3));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the lookup fails and every tag column shows "-", but the item's
        // title and description remain.
        assertEquals("Live radio | - | - | - | - | The live stream of the radio server.", h.trackInfo(3));
        // removeDialog drops the managed dialog, so the next request builds a fresh one instead of
        // reusing the open one.
        h.screen.removeDialog(2);
        h.contextItem(3, R.string.audio_context_menu_track_info);
        // A null pendingTask shows that no new lookup was started for the stream that failed, yet
        // the dialog still shows the item's own fields.
        assertNull(h.screen.pendingTask);
        assertEquals("Live radio | - | - | - | - | The live stream of the radio server.", ScreenHarness.rows(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() throws Exception {
        String asset = ScreenHarness.asset("tone_c.wav");
        // The four tags on the tone_c asset fill the title, artist, album and year columns, and
        // the tag title "C" is shown in place of the item's "Tone C".
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "C");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertEquals("C | Oscillator | Tones | 2024 | - | A bundled one-second tone at 523 Hz.", h.trackInfo(1));

        // Only an artist tag exists for the remote URI, so the item keeps its own title and the
        // other columns show "-".
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/remote.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        assertEquals("Remote tone | Host | - | - | - | A one-second tone at 587 Hz on the podcast host.", h.trackInfo(4));

        // An asset that can't be opened still shows its title and description.
        h.managerLoads(ScreenHarness.playlist(Audio565262.class, "asset", "lost.wav"));
        // After loading, row 0 is "lost.wav". The info falls back to the generated "Track 0" and
        // "About track 0".
        assertEquals("Track 0 | - | - | - | - | About track 0", h.trackInfo(0));
    }

    @Test
    public void gettingTrackInfoWithNoTrackLeftSaysItFailed() {
        // Dialog 3 is shown with no track chosen, so the test expects the failure toast.
        h.screen.showDialog(3);
        h.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackWithItsDetails() throws Exception {
        // The shared text is "Listening to" followed by the current title.
        h.menu(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(h.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort(). The server stops right after loading, so the share below uses
        // only details already held by the loaded items.
        HttpServer server = FeedServer.start(new File("stubs/podcasthost/files"), 0);
        try {
            h.managerLoads(ScreenHarness.playlist(Audio565262.class, "feed",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/podcast.xml"));
        } finally {
            server.stop(0);
        }
        h.contextItem(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 1 is the feed's second episode. Its share text adds the feed's details in
        // parentheses and then the episode's URI.
        assertEquals("Listening to Episode 2: Middle tone (Tone Podcast, Guest Host, 2025) http://127.0.0.1:8765/episode2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Sets the OP_WRITE_SETTINGS app-op mode for this app's uid and package through Robolectric's
     * AppOpsManager shadow. The test switches it between MODE_ERRORED and MODE_ALLOWED to steer
     * the screen's write-settings check.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), mode);
    }

    @Test
    public void settingASoundAsksForPermissionsAndRefusesALiveStreamOrMissingStorage() {
        // With writing settings refused, the ringtone item first asks in a dialog. Its positive
        // button opens ACTION_MANAGE_WRITE_SETTINGS for this package.
        writeSettings(AppOpsManager.MODE_ERRORED);
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        h.run();
        Intent settings = shadowOf(h.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.soltevo.aghany_husa", settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, yet the screen goes on. With the op now allowed, it
        // requests storage permission using TYPE_RINGTONE as the request code.
        shadowOf(h.screen).receiveResult(settings, 0, null);
        assertEquals(RingtoneManager.TYPE_RINGTONE, shadowOf(h.screen).getLastRequestedPermission().requestCode);

        // The grant is replayed with that same request code while storage is removed, so the
        // screen refuses with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        h.screen.onRequestPermissionsResult(RingtoneManager.TYPE_RINGTONE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Can't set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, and the screen refuses it as an alarm sound.
        h.contextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        h.contextItem(2, R.string.audio_context_menu_notification_sound);
        // The notification-sound request is the last started intent. It goes to SetRingtoneService
        // and carries the type and the AudioItem as prefixed extras.
        Intent set = h.started.get(h.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone E", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void rotationKeepsTheTrackAndTheOpenTrackInfo() throws Exception {
        // Row 2 is Tone E. Its info dialog is open when the screen turns.
        h.row(2).performClick();
        h.run();
        h.trackInfo(2);
        // Both the screen's title and the service's current item must still be Tone E after the
        // turn.
        h.rotate();
        assertEquals("Tone E", h.text(R.id.track_title));
        assertEquals("Tone E", h.service.getCurrentItem().title);
        // Android shows the open dialog again from the saved state; Robolectric leaves that to the test.
        h.screen.showDialog(2);
        assertEquals("Tone E | - | - | - | - | A bundled one-second tone at 659 Hz.", ScreenHarness.rows(ShadowDialog.getLatestDialog()));
        assertTrue(marked(2));
    }

    /** Every screen turned while its manager expands: the playlist the manager holds stays in the list. */
    @Test
    public void eachScreenTurnedWhileItsManagerIsBusyKeepsTheManagersPlaylist() throws Exception {
        // Every screen in Activity000.SCREENS gets a two-tone playlist, and its manager is set to
        // EXPANDING before the turn.
        for (Class<?> type : Activity000.SCREENS) {
            ScreenHarness<? extends Activity> screen = new ScreenHarness<>(type.asSubclass(Activity.class))
                    .managerLoads(ScreenHarness.playlist(type, "asset asset", "tone_a.wav", "tone_c.wav"));
            ScreenHarness.managerStatus(type, PlaylistStatus.EXPANDING);
            RecyclerView.Adapter<?> list = ((RecyclerView) screen.rotate().screen.findViewById(R.id.recycler)).getAdapter();
            // A null adapter counts as zero items, so a failure names the screen in its message
            // instead of throwing. The expected 2 is the two tones the manager holds.
            assertEquals(type.getSimpleName(), 2, list == null ? 0 : list.getItemCount());
        }
    }

    @Test
    public void openingAgainLeavesThePlayingTrackAndTurningDoesNotReplayTheAutoPlayTrack() throws Exception {
        // The screen opened before the test is closed first, so the helper starts with no screen
        // open.
        ScreenHarness.closeAll();
        ScreenHarness.reopenThenTurnWithAutoPlayTrack(Audio565262.class);
    }

    @Test
    public void theReceiverFollowsEachPlaybackBroadcast() {
        h.row(4).performClick();
        h.run();
        // "Paused" shows the play button.
        h.broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Paused"));
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.play).getVisibility());
        View time = h.screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused, the current time blinks: one Blinker.INTERVAL_MILLIS later its visibility
        // has changed. "Playing" makes it VISIBLE again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Blinker.INTERVAL_MILLIS));
        assertTrue(before != time.getVisibility());
        h.broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Playing"));
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());
        // A seek position of 1500 ms shows as 0:01.
        h.broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", 1500));
        assertEquals("0:01", h.text(R.id.time_current));
        h.broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", "News"));
        assertEquals("News", h.text(R.id.track_title));
        // A text-changed broadcast without its text extra falls back to "No track selected".
        h.broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
        assertEquals("No track selected", h.text(R.id.track_title));
        // "Preparing" puts the current item's title back and resets the time to 0:00.
        h.broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Preparing"));
        assertEquals("Remote tone", h.text(R.id.track_title));
        assertEquals("0:00", h.text(R.id.time_current));
        // An error message replaces the title.
        h.broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Unable to play"));
        assertEquals("Unable to play", h.text(R.id.track_title));
        // "Stopped" empties the title and shows play.
        h.broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Stopped"));
        assertEquals("", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.play).getVisibility());

        // Broadcasts of a player on another playlist are not this screen's.
        h.service.setPlaylist(null);
        h.broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Elsewhere"));
        assertEquals("", h.text(R.id.track_title));
    }

    @Test
    public void theReceiverTakesTheManagersPlaylistsAndExpandsWhenNoneWasLoaded() throws Exception {
        // Repeat all is chosen before any playlist is expanded, and the expanded playlist comes
        // back with ALL_TRACKS, so the mode is carried into it.
        h.menu(R.id.repeat_mode_all);
        // PLAYLIST_NOT_LOADED makes the screen start the manager's EXPAND action, which is checked
        // as the last started intent.
        h.broadcast(new Intent(P + "Audio565262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals(P + "Audio565262.PlaylistManager.action.EXPAND", h.started.get(h.started.size() - 1).getAction());
        h.manager("EXPAND");
        Playlist expanded = Audio565262_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // The service holds the very object the manager expanded, not an equal copy.
        assertSame(expanded, h.service.getPlaylist());
    }
}
