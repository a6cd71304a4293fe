/*
 * Runs a playlist screen for audio tracks. It lists the tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloaded copies, and mirrors playback
 * in the play, pause, seek, time and title controls. The playlist is built from resource arrays,
 * or it is loaded and expanded by Audio565272_PlaylistManager. That manager hands results back
 * through its static current playlist and a local broadcast, which PlaylistManagerReceiver
 * handles. onStart binds the audio service and registers three local receivers, and onStop
 * releases them. Service broadcasts, and the live values in the controls, apply only while
 * isPlayingThisPlaylist holds. Shuffle and repeat modes persist in a shared preferences file, the
 * list scroll position in the activity's own preferences, and dialog and track-info state in the
 * saved instance state.
 */
package com.soltevo.aghany_husa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the local playlist, the two service bindings and the controls. It also acts
 * as click, row-click, context-menu and track-info owner for its own views and for
 * PlaylistAdapter, which is why this is passed three times when the adapter is built.
 */
public class Audio565272 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, TrackInfoOwner {
	/**
	 * Created in onCreate and never replaced. Its adapter is created lazily by
	 * refreshPlaylistView, so code that reads getAdapter() must allow for null.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only between onStart and onStop; the null check in onStart keeps it from being
	 * registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Background pass that reconciles cache records for every playlist item with the files on disk
	 * and, when the audio service is bound, with the live playback state. doInBackground returns
	 * true if any record was rewritten. onPostExecute then redraws the list on the UI thread so
	 * the rows show the new states. It reads everything through the activity field and does
	 * nothing when the playlist or the cache service is missing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Back-reference through which the task reaches the playlist, both services and the list
		 * view. The task has no state of its own beyond it.
		 */
		Audio565272 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			// Both the playlist and the cache service are needed. Without either, the result stays
			// false and the list is not redrawn.
			if (playlist != null && activity.audioCacheService != null) {
				boolean hasWiFi = NetworkChecker.isAvailable();
				boolean queueDownloads = NetworkChecker.isDownloadAllowed();
				// With a bound audio service the pass also stops stale playing rows and mirrors
				// the current item's state. Without one, only the file checks further down run.
				if (activity.audioService != null) {
					// When the service plays another playlist, current becomes an empty item, so
					// the comparison below does not pick a row of this playlist as the one
					// playing.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop end the loop early through
					// cancel(true), without waiting for the remaining items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = (item.isSameAs(current));
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A record flagged as downloaded keeps that flag only if all
									// of these hold: NetworkChecker.isAvailable() is true, fileName
									// is non-empty, and the file exists under the cache path.
									// Otherwise the flag is cleared.
									boolean downloaded = (hasWiFi && activity.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (!downloaded) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = (hasWiFi && activity.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (downloaded) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only while
								// NetworkChecker.isDownloadAllowed() is true, and never for live
								// streams or items that are not downloadable.
								if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrent) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This block sits outside the isDownloaded check, so the current
							// item's status is written even when it had no cache record. A stopped
							// service leaves the status untouched. Only playing (streaming or not)
							// and paused are mirrored.
							if (isCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Same file reconciliation as above for when no audio service is bound. Queued
					// downloads are not started and no playback state is mirrored here.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean downloaded = (hasWiFi && activity.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (!downloaded) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = (hasWiFi && activity.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (downloaded) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the UI thread. A cancelled task skips the redraw, and an unchanged result
			// avoids a full notifyDataSetChanged.
			if (!isCancelled()) {
				if (changed && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Held so onStop can cancel a pass still running when the screen goes away.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set when the connection arrives and cleared in onDestroy. Most code paths test it for null,
	 * because binding is asynchronous and playback commands can be tried before it is set.
	 */
	private AudioService audioService;
	/**
	 * Connection for AudioService. On connect it refreshes the controls, resumes the paused-time
	 * blink, and reconciles the playlists. Then it runs any pending auto-play and redraws the
	 * shuffle and repeat indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service is reached through the binder's serviceRef, and later steps check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A playlist paused before this screen attached would otherwise show a steady time.
			// Restarting the blinker marks the paused state the same way a Paused broadcast does.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null) {
				blinkTask.start();
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this playlist as is, from position 0 and without
				// auto-resume.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// An explicit track index from the launching intent wins over plain autoplay. As in
				// refreshPlaylistView, either starts only when the service is stopped, or is paused
				// on a different playlist. Both are cleared afterwards so a later reconnect does
				// not start playback again. If the playlist has not loaded yet,
				// refreshPlaylistView runs the same step once it has.
				boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
				if (autoPlayTrack >= 0) {
					if (canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. The audioService reference stays until onDestroy, so
			// checks on audioService alone do not reveal a lost connection.
			serviceBound = false;
		}
	};

	/**
	 * Cache service reached through the second binding. CacheSyncTask and the download, cancel,
	 * reset and remove context actions use it when set, and fall back to starting the service with
	 * an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// selectFile runs before loadAndMerge, so the per-activity cache file is merged into
			// the shared one just selected.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio565272_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. It is consumed,
	 * and cleared, by whichever of refreshPlaylistView and the service connection first finds both
	 * the playlist and the service, so that playback starts at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, that is, while the
	 * activity is being recreated for a configuration change.
	 */
	private boolean retainingConfig;
	/**
	 * Whether the track arrays need the playlist manager to expand them. It decides between
	 * loading through the manager and building from resources in onCreate, and gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The track-info fields hold the text shown by dialog 2. They are filled by showTrackInfo or
	 * the info listeners, read by onPrepareDialog, and carried across recreation in the saved
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track-info dialog. It is saved only while the dialog is
	 * showing and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose track info is being fetched. It is non-null from the context menu action until a
	 * result or a failure clears it, and is saved so a recreated activity can restart the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, which the progress dialog's cancel and onDestroy cancel.
	 */
	TrackInfoTask infoTask;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu existed.
	 * onCreateOptionsMenu then applies it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * URL of the last stream page fetch that failed. isNewHtml compares against it, so that URL is
	 * not fetched again. It is volatile because setLastBadHtml may be called from a fetch callback
	 * off the UI thread.
	 */
	volatile String lastBadHtml;
	static private boolean enabled = true;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * 0xffffffff marks the name resource as not yet looked up. onCreate resolves it once through
	 * AppInfo.getNameResId.
	 */
	int appNameResId = 0xffffffff;
	/**
	 * pendingPermissionType and pendingTrackIndex carry a sound request across the permission and
	 * settings round trips. -1 in either means nothing is pending. onActivityResult resumes only
	 * when both are set.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private static NavigationHelper navigationHelper = new NavigationHelper();
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheApi cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * activeColor and inactiveColor start equal and are recomputed by applyThemeColors. The
	 * indicators use activeColor for an enabled mode and inactiveColor otherwise.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop unbinds. It stops onStart and
	 * playTrack from binding twice while a connection is still pending.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the context menu entries and, for the sound actions, recheck the choice in
	 * onContextItemSelected. Each is true here and nothing in this class changes them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the blink. It is flipped on each blinker tick and restored to a visible label by
	 * stopBlinking.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last title given to setTrackTitle. Several checks compare it with the no_track placeholder
	 * to decide whether a real title is showing.
	 */
	private String statusText;
	/**
	 * Handler created on the thread that builds the activity. Results from fetches are posted
	 * through it so the dialogs change on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index asked for by the launching intent's AutoPlayTrack extra, or -1. It takes
	 * priority over autoPlayPending and is cleared once used.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;

	/**
	 * Each tick shows or hides the current-time label and flips blinkVisible, so the label blinks
	 * while playback is paused. stopBlinking stops the ticks and leaves the label visible.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and the current-time label to the service position. It reposts itself
	 * every 1000 ms only while the service is playing, so a pause or stop ends the loop after one
	 * more run. A position of -1 shows as "0:00".
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Builds the share text for an item. It gives the title followed by any of album, artist and
	 * year in parentheses, separated by commas and in that order, then the URI when
	 * hasShareableUri holds. For example, title "T", no album, artist "R" and year "Y" give "T (R,
	 * Y)", and with a shareable URI "u" they give "T (R, Y) u". Without a title the URI alone is
	 * used. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			nowPlaying = item.title;
			if (hasAlbum || hasArtist || hasYear) {
				nowPlaying += " (";
				if (hasAlbum) {
					nowPlaying += album;
					if (hasArtist) {
						nowPlaying += ", " + artist;
					}
					if (hasYear) {
						nowPlaying += ", " + year;
					}
				} else if (hasArtist) {
					nowPlaying += artist;
					if (hasYear) {
						nowPlaying += ", " + year;
					}
				} else {
					nowPlaying += year;
				}
				nowPlaying += ")";
			}
			if (item.hasShareableUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			nowPlaying = item.uri;
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Starts a fresh expansion of the track arrays. A playlist shell with the fixed id and the
	 * current modes is placed in the manager's static slot first, so the service finds it when it
	 * starts. The intent then passes the four resource arrays and the file name, and asks for a
	 * save afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
	 * refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.soltevo.aghany_husa.Audio565272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565272_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio565272/playlist_1005635_865048_565272";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio565272_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565272_track_files);
		intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565272_track_titles);
		intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565272_track_descriptions);
		intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565272_track_types);
		intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565272_playlist.json");
		intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on first use and swapping its
	 * playlist afterwards. It restores the scroll position kept by savePlaylistState. Then it
	 * consumes any pending auto-play once both playlist and service exist.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565272));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Without a service yet, auto-play is left pending, and the service connection runs
			// the same step when it arrives.
			if (playlist == null || audioService == null) {
				return;
			}
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is idle, or is paused on some other
				// playlist. A track this screen already has playing or paused is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named file for the shuffle and repeat modes, shared by every activity that opens it under
	 * this name. The list position goes to getPreferences instead, which is private to this
	 * activity.
	 */
	private SharedPreferences getPreferencesStore() {
		return getSharedPreferences("com.soltevo.aghany_husa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stored mode name, defaulting to OFF. Enum valueOf never returns null and throws
	 * IllegalArgumentException on an unknown name, so the fallbacks below run only if
	 * getSharedPreferences returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPreferencesStore();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
	 * SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPreferencesStore();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current index when a
	 * playlist exists. Nothing is written before the layout manager is created in onCreate.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, and is stored as 0 so scrollToPosition always gets
			// a valid index.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = (firstVisibleItem != RecyclerView.NO_POSITION ? firstVisibleItem : 0);

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist by isSamePlaylist. Most UI updates driven by the service use this as their guard.
	 */
	private boolean isPlayingThisPlaylist() {
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		return (audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist));
	}

	/**
	 * Shows dialog 2 for a live stream. It can be called from a fetch callback, so the work is
	 * posted to uiHandler. The pending task and item are cleared at once, so the progress dialog's
	 * cancel handler finds nothing to cancel. With stream data, the title becomes the item title,
	 * a blank line, and the stream title: "T" and "S" give "T", line break, line break, "S". The
	 * stream statistics fill trackInfoShoutcast. The artist, album and year fields are blanked.
	 */
	public void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		if (Audio565272.this.uiHandler != null) {
			Audio565272.this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removing dialog 3 drops the progress spinner before the result dialog
					// appears.
					removeDialog(3);
					String allShoutcastText = "";
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");
						String streamTitle = streamInfo.getStreamTitle();
						Audio565272.this.trackInfoTitle = (streamTitle.length() > 0 ? item.title + nl + nl + streamTitle : item.title);
						// A nonzero status counts as online.
						String onlineStatus = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						allShoutcastText = onlineStatus + nl
							+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl
							+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl
							+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						Audio565272.this.trackInfoTitle = item.title;
					}
					Audio565272.this.trackInfoShoutcast = allShoutcastText;
					Audio565272.this.trackInfoArtist = "";
					Audio565272.this.trackInfoAlbum = "";
					Audio565272.this.trackInfoYear = "";
					Audio565272.this.trackInfoDescription = item.description;
					Audio565272.this.trackInfoScrollY = 0;
					Audio565272.this.showingTrackInfo = true;
					showDialog(2);
					Audio565272.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/** The file tags of an asset or URL item: the title and description come from the item. */
	public void showTrackTags(AudioItem item, TrackInfo trackInfo) {
		// The listener fills the track-info fields from the tags and the item, as it does for a
		// task result.
		new TrackInfoReadyListener(this, item).onTrackInfo(trackInfo);
	}

	/**
	 * Recorded by the stream fetch when a page cannot be used, so later requests for that URL skip
	 * straight to showTrackInfo with empty stream info.
	 */
	public void setLastBadHtml(String url) {
		lastBadHtml = url;
	}

	/**
	 * Draws the shuffle indicator. SHUFFLE keeps the current drawable with the active color.
	 * SEQUENTIAL and any other mode reset the drawable and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int colorFilter = inactiveColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
				case SHUFFLE:
					colorFilter = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local and the service playlists, redraws the indicator,
	 * persists the mode and shows the optional toast. A null or empty message skips the toast,
	 * which the options menu relies on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service copy is reshuffled only if its order differs from the local one. When
			// both hold the same order after the local shuffle, it is not shuffled a second time.
			// Without a local playlist it is always reshuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Picks the repeat icon and color for the mode. ONE_TRACK uses its own icon, and ALL_TRACKS
	 * and OFF share the plain repeat icon. The color filter set at the end decides the final tint
	 * for the three known modes.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int colorFilter = inactiveColor;
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					colorFilter = activeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator, persists it
	 * under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one handler, which tells them apart by the button code. A back or outside
	 * tap goes to cancelHandler instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler);
		builder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
	 * service holds this playlist. Callers pass whether the service is playing:
	 * true, false or audioService.isPlaying().
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. The views are looked up lazily, because onStop
		// does not clear these two fields and they stay valid.
		boolean isPlaying = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml, and true otherwise. onPrepareDialog uses
	 * it to decide whether a stream page is worth fetching.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Stores the pending sound request, then asks the user to open the system write-settings
	 * screen for this package. Request code 50 brings the user back through onActivityResult,
	 * which retries startSetSound. A declined or cancelled dialog clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.soltevo.aghany_husa"));
						startActivityForResult(settingsIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so rapid messages replace each other instead of queueing.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Recomputes the control colors. An argument of 0xffffffff derives the active color from the
	 * toolbar theme's primary text color, and any other value is used directly. The inactive color
	 * is the theme's secondary text color, with the active color as fallback. Both are then
	 * applied to the buttons, times and indicators.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == 0xffffffff) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.resolveStyle(this, toolbarTheme));
			}
		} else {
			activeColor = toolbarColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveStyle(this, toolbarTheme), activeColor);
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}
		TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Sets a ringtone (1), notification (2) or alarm (3) sound for the track at position. The
	 * sound type also serves as the permission request code, so onRequestPermissionsResult can
	 * tell the three apart. The pending pair is kept while a permission answer is outstanding and
	 * cleared once the service is started.
	 */
	private void startSetSound(final int soundType, final int position) {
		pendingPermissionType = soundType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The platform asks for a rationale after an earlier denial, and the system request is
			// made only after the user confirms this dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio565272.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			switch (soundType) {
				case 1:
					startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and, for ringtones, that the device has telephony. It
	 * stops with a long toast at the first failure and otherwise starts SetRingtoneService.
	 */
	private void startSetRingtoneService(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			final AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 there is no runtime WRITE_SETTINGS check, so it reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows the refresh spinner as the refresh item's action view. Before the menu exists the flag
	 * stays true, and onCreateOptionsMenu applies the spinner once the item is found.
	 */
	private void updateRefreshAction() {
		startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Clears the spinner and the deferred request, so a later menu rebuild does not bring it back.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the controls from the service. The seek bar is looked up again each time because
	 * onStop drops it. When the service is not playing this playlist, everything resets to "0:00"
	 * and the no_track title, and the rows are redrawn. Otherwise the bar gets the duration and
	 * position, and seekUpdater is scheduled while playing. A listener then sends user drags to
	 * the service.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlaying = (audioService != null && isPlayingThisPlaylist());
			if (!isPlaying) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A title already set, for example from a NOW_PLAYING_TEXT broadcast, is kept.
					// Only a missing view, no title, or the placeholder is replaced by the service
					// text.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String currentTimeText = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTimeText);

					int totalTime = audioService.getDuration();
					String totalTimeText = "0:00";
					if (totalTime != -1) {
						totalTimeText = TimeFormat.format(totalTime);
					}
					setTotalTime(totalTimeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. Changes from setProgress carry fromUser false and
						// do not loop back into the service.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stops the blink and forces the time label visible, so it is not left hidden mid-blink.
	 * Nothing happens before the label has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is set even when the view is missing, so the saved instance state and the
	 * placeholder checks still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Plays a track by index. The index moves the local cursor and selects the adapter item. The
	 * service then receives this playlist, position 0 and no auto-resume, followed by a play
	 * intent with TRACK_INDEX. If the service is not bound yet, the same intent is used to bind,
	 * and the controls refresh on connect. Otherwise they refresh now.
	 */
	private void playTrack(int childIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(childIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(childIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio565272.this, audioService.getClass());
			intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", childIndex);
			startService(intent);

			// Dropping the title view makes the next setTrackTitle look it up again.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/** Brings the service's playlist in line with a newly loaded one and hands it to the service. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Work is needed only when the service holds something other than the local
				// playlist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist in the service is left alone, and the method returns
					// before handing over the new one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it still points at the
					// service's current item. Otherwise the item is searched in the new playlist
					// first by identity and then by URI. A null current item gives -1, which
					// leaves the new playlist's index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the rows show it before any broadcast
				// arrives.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the play request falls back to track 0.
				intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int childIndex) {
		if (childIndex < 0) {
			return;
		}
		playTrack(childIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int childIndex) {
		if (playlist != null && playlist.isValidIndex(childIndex)) {
			AudioItem audioItem = playlist.getItem(childIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, childIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(1, childIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, childIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, childIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, childIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index. -1 marks an item this class did not add, and it goes to
		// the superclass.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						// Storing the item before showDialog(3) matters, because onPrepareDialog
						// reads pendingItem to start the fetch.
						pendingItem = item;
						showDialog(3);
					}
				}
				return true;
			}
			case 1: {
				if (ringtoneMenuEnabled) {
					// With write access to system settings the sound is set at once. Otherwise the
					// settings round trip runs first and resumes through onActivityResult.
					if (canWriteSettings()) {
						startSetSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						startSetSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						startSetSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							// An empty text falls back to the app name.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			// Downloads the track, then plays it. The play intent carries the track index,
			// playlist id, manager prefix and title, and holds a PendingIntent that reloads the
			// saved playlist. It is wrapped in its own PendingIntent and given to the cache
			// service, which can fire it when the download finishes. Each PendingIntent gets a
			// fresh request code from IdGenerator, because PendingIntents with equal request codes
			// and equal intents are matched and reused by the platform.
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						String caption = item.title;
						Intent actionIntent = new Intent("com.soltevo.aghany_husa.audio.action.PLAY", null, this, AudioService.class);
						actionIntent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", position);
						actionIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							actionIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_ID", playlist.id);
						}
						actionIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_MANAGER_PREFIX", Audio565272_PlaylistManager.getActionPrefix());
						if (caption != null && !caption.isEmpty()) {
							actionIntent.putExtra("com.soltevo.aghany_husa.extra.TITLE", caption);
						}
						Intent loadIntent = Audio565272_PlaylistManager.createLoadIntent(this, "Audio565272_playlist.json");
						actionIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly. Otherwise the same request
							// goes out as a DOWNLOAD intent with the AUTOPLAY flag.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			// Plain download without auto-play. It does nothing for live streams or items that are
			// not downloadable.
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
						} else {
							Intent downloadIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service. Without one the action has no effect,
			// though it still counts as handled.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pauses only if the chosen row is the current track of the playlist the service
			// holds. Pause on any other row is ignored.
			case 16: {
				boolean doPause = (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (doPause) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 17: {
				boolean doStop = (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (doStop) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			// Resets the saved progress of a track to 0. For the track the service is on, playback
			// also seeks to 0. For any other track, only the cache record is reset, and only when
			// the cache service is bound. The rows are redrawn only when something was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.removeCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}

		// Reached only through a break from a disabled or unsuccessful action, which still reports
		// the item as handled.
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio565272_activity_title);
		// The controls layout is inflated from the stub at run time. With View.NO_ID the inflated
		// view keeps the id from its own layout.
		final ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == 0xffffffff) {
			appNameResId = AppInfo.getNameResId(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The saved key is "LastBad7Html", and it has to match onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh launch, so recreation after rotation does
			// not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from the playback notification returns to the screen without starting the first
		// track.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// While the manager is loading or expanding, starting another load would race it, so the
		// else branch only shows what the manager already holds.
		if (!Audio565272_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio565272_track_types, R.array.Audio565272_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 forces a reload. Otherwise a saved playlist up to a day old is reused.
				long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
				loadPlaylistService(maxAgeMillisecs);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio565272/playlist_1005635_865048_565272";
				builder = builder.fromResources(this, R.array.Audio565272_track_files, R.array.Audio565272_track_titles,
					R.array.Audio565272_track_descriptions, R.array.Audio565272_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio565272_track_types, R.array.Audio565272_track_files);
				// After recreation the saved value of playlistExpandable is kept, and on a fresh
				// launch it is computed again.
				needRefreshAction = playlistExpandable;
			}
			if (Audio565272_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
			// Until the manager's broadcast arrives, the playlist it already holds is shown.
			playlist = Audio565272_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// The display rotation is recorded at creation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// 0xffffffff makes applyThemeColors take the colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyThemeColors(0xffffffff);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// playerType is refreshed from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.soltevo.aghany_husa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.broadcast.STATE_CHANGED");
			filter.addAction("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED");
			filter.addAction("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED");
			filter.addAction("com.soltevo.aghany_husa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soltevo.aghany_husa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio565272_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind whose connection has not arrived yet is released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleOption != null) {
			SubMenu shuffleMenu = shuffleOption.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
		if (repeatOption != null) {
			SubMenu repeatMenu = repeatOption.getSubMenu();
			if (repeatMenu != null) {
				int optionId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						optionId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						optionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						optionId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(optionId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean itemHandled = false;
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
			case R.id.share: {
				String nowPlaying = "";
				// With a prepared service, the share text comes from the service's now-playing
				// text, leaving out the placeholder, plus the current item's shareable URI.
				// Otherwise it comes from the local playlist's current item, and otherwise from
				// the app name.
				if (audioService != null && audioService.isPrepared()) {
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlaying);
					} else {
						nowPlaying = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				itemHandled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expansion replaces the playlist, so
				// refreshPlaylistView can scroll back to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				setShuffleMode((itemId == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL), null);
				break;
			}
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				// The repeat entries do nothing before a playlist exists, and in that case the
				// item also reaches the superclass.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					if (itemId == R.id.repeat_mode_off) {
						repeatMode = Playlist.RepeatMode.OFF;
					} else if (itemId == R.id.repeat_mode_single) {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
					} else if (itemId == R.id.repeat_mode_all) {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					}
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				itemHandled = true;
				break;
			}
		}
		if (!itemHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(Audio565272.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(Audio565272.this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}
			default:
				break;
		}
		return (dialog != null ? dialog : super.onCreateDialog(id));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView trackTitleText = trackInfoView.findViewById(R.id.title_text);
						if (trackTitleText != null) {
							trackTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
						View albumHeader = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						View yearHeader = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
						View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The scroll is posted, so it runs after the new text is laid out.
								// An immediate scrollTo would be clamped to the old content
								// height.
								final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			// Starts the fetch for pendingItem. The progress dialog is removed when the result
			// arrives, and also, with a failure toast, when there is no item.
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// A stream URL that failed before is shown at once with empty stream info. A
					// new URL starts a page fetch, and TrackLoadListener handles its result.
					if (item.type.isLiveStream()) {
						if (!isNewHtml(item.uri)) {
							showTrackInfo(item, StreamInfo.empty());
						} else {
							pendingItem = item;
							HtmlFetchTask.Listener handler = new TrackLoadListener(this, item);
							HtmlFetchTask task = new HtmlFetchTask(handler);
							infoTask = task;
							task.execute(new String[] {item.uri});
						}
					} else {
						pendingItem = item;
						TrackInfoListener trackInfoTaskCallback = new TrackInfoLoadListener(this, item);
						// Asset items are opened from the APK assets, under the playlist folder
						// when one is set. For example, folder "f" and URI "a.mp3" give "f/a.mp3".
						// If the file cannot be opened, the fields are cleared and
						// ShowTrackInfoTask is posted to show the item without tags.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskCallback);
							infoTask = assetInfoTask;
							try {
								String audioFile = item.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									audioFile = folder + "/" + audioFile;
								}
								assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(audioFile)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new ShowTrackInfoTask(this, item));
								}
							}
						} else {
							// Anything else is read from its URL by UrlInfoTask, reporting to the
							// same listener.
							UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoTaskCallback);
							infoTask = urlInfoTask;
							urlInfoTask.execute(new String[] {item.uri});
						}
					}
				} else {
					if (uiHandler != null) {
						uiHandler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts, because
	 * the service reads it from there. It is saved under the same file name that loading uses.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.soltevo.aghany_husa.Audio565272.PlaylistManager.action.SAVE", null, this, Audio565272_PlaylistManager.class);
		intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565272_playlist.json");
		Audio565272_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file. A file older than maxAgeMillisecs is not
	 * reused, and a 0 forces a fresh load. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistService(long maxAgeMillisecs) {
		Intent intent = new Intent("com.soltevo.aghany_husa.Audio565272.PlaylistManager.action.LOAD", null, this, Audio565272_PlaylistManager.class);
		intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565272_playlist.json");
		intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int typeNameId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeNameId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeNameId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeNameId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(typeNameId);
	}

	/**
	 * Receives the ringtone service's success and error broadcasts. It compares the action, and
	 * the UI does not change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!"com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.soltevo.aghany_husa.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls. All of them are dropped unless the service
	 * is playing this playlist, so playback from another screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.soltevo.aghany_husa.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.soltevo.aghany_husa.extra.STATE");
				intent.getIntExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button and resets the position,
					// before the duration is known.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button and starts the time blink.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					}
					// Stopped resets the position and the buttons. A real title is blanked, while
					// the no_track placeholder is left as it is.
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows, so the row for the current track shows the
				// new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.soltevo.aghany_husa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.soltevo.aghany_husa.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder. A real text that arrives after the
				// service has stopped is blanked while a real title is showing, so a stale track
				// name does not come back.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.soltevo.aghany_husa.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.soltevo.aghany_husa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the playlist manager's results. For loaded and expanded playlists, it adopts the
	 * manager's playlist, keeps the stored shuffle and repeat modes over the loaded ones, and
	 * reconciles the service. A missing saved playlist triggers expansion, and only an expansion
	 * error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service follows this playlist is decided before playlist is
				// replaced. Afterwards the comparison would be made against the new object.
				final boolean serviceFollowsPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio565272_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again at once, and the service is given it only
					// if it was following the old one.
					savePlaylist();
					if (serviceFollowsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// A service already paused on this playlist gets the blink back after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null) {
						blinkTask.start();
					}
				}
			} else if ("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file leads to a full expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean serviceFollowsPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio565272_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceFollowsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager holds no playlist.
				hideRefreshAction();
			} else if ("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					startSetSound(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio565272_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// 0xffffffff means the swatch has no background color, and the controls keep their
		// background. textColor is handled the same way by applyThemeColors.
		if (backgroundColor != 0xffffffff) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) {
			return;
		}
		AdManager.reset();
		PlaylistStatus status = Audio565272_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylistService(DateUtils.DAY_IN_MILLIS);
		}
	}
}
