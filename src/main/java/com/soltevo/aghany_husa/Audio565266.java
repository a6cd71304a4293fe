/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of media controls, and drives
 * playback by sending intents to a bound AudioService. The playlist is either built straight from
 * resource arrays or requested from the PlaylistManager service, whose local broadcasts hand back
 * a loaded or expanded playlist that is then given to the audio service and the list adapter.
 * onStart binds the audio service and registers the broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so every callback here assumes that pairing. Shuffle and
 * repeat modes live in a private preferences file and are reapplied to each new playlist. The
 * context menu routes ringtone changes through permission checks and also opens the track info
 * dialogs, sharing and cache actions.
 */
package com.soltevo.aghany_husa;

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
import android.media.MediaMetadataRetriever;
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

import com.soltevo.aghany_husa.CacheItem.CacheState;
import com.soltevo.aghany_husa.Playlist.ExpandMode;
import com.soltevo.aghany_husa.Playlist.AdvanceReason;
import com.soltevo.aghany_husa.Playlist.RepeatMode;
import com.soltevo.aghany_husa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the media control buttons, and as the row click and context
 * menu listener that PlaylistAdapter calls back into.
 */
public class Audio565266 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Can be swapped for the service's own Playlist object in onServiceConnected, or for the
	 * PlaylistManager's last playlist when its broadcasts arrive, so it is not always the object
	 * built in onCreate.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, which is why most
	 * methods check it for null before use.
	 */
	private AudioService audioService;
	private SeekBar seekBar;
	/**
	 * A value of -1 means the resource id has not been looked up yet; onCreate fills it in, and
	 * the share actions use it for their fallback text.
	 */
	int appNameResId = -1;

	private String statusText; // Last status text set by setTrackTitle
	/**
	 * Shares one life cycle with pendingPosition: both are -1 when no request is waiting, and
	 * every path that finishes, declines or cancels a request sets both back to -1.
	 */
	private int pendingType = -1; // Menu group of the sound pending permission
	private int pendingPosition = -1; // Position of track pending permission
	private int toolbarColor; // Background color of the music controls, set by onToolbarSwatchReady
	/**
	 * Replaced by applyToolbarColors; when it is called with -1 and the theme has no toolbar_theme
	 * attribute, this starting value stays in use.
	 */
	private int activeColor = -536870913; // Active color, set by applyToolbarColors()
	private int inactiveColor = -536870913; // Inactive color, set by applyToolbarColors()
	private boolean needRefreshAction; // Show refresh action (if expandable
										// playlist)
	private boolean startProgressWhenReady; // Start refresh animation when
											// action's menu item is not null
	private boolean playlistIsExpandable; // Is the playlist expandable?
	/**
	 * Becomes true only once onServiceConnected runs, while bindRequested is set as soon as
	 * bindService is called; onStop unbinds when either one is set.
	 */
	private boolean serviceBound; // Is the audioService bound?
	private boolean bindRequested; // Has bindService been called to bind the
									// audioService?
	private boolean autoPlayFirst; // Should track 0 start automatically when
									// Playlist loads?
	private int autoPlayTrack = -1; // Start playing this track when Playlist
									// loads
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheApi audioCacheApi;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Cancelled and cleared in onStop so that no background reconciliation outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean configChanging; // Will a screen orientation or other
									// configuration change happen?

	// Audio cache
	private boolean audioCacheBound;
	/**
	 * Set only through audioCacheServiceConnection; while it is null, the cache menu actions fall
	 * back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	// Broadcast receivers
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate, so onStart and onStop, which register and unregister the receivers
	 * with it, must run after onCreate.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Toast is defined as field here so repeat toast messages don't queue up
	private Toast toast = null;

	// Track info
	boolean showingTrackInfo;
	/**
	 * Together with the trackInfo strings below, this holds the contents of the track info dialog;
	 * they are written in onSaveInstanceState and read back in onCreate so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Non-null while a lookup is waiting or running; it is saved as a Parcelable so a lookup that
	 * was interrupted by recreation is treated as still showing or getting track info.
	 */
	AudioItem pendingTrackInfoItem; // Does a track info task need a new
									// dialog?
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares each stream address with this value, and it is kept across recreation in
	 * the saved state.
	 */
	volatile String lastBadHtml; // Last html->bad response, do not try again

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * These ids go through the managed dialog calls showDialog and removeDialog, which build the
	 * dialogs in onCreateDialog and fill or start them in onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Blinker
	private boolean blinkState; // Current blink state
	/**
	 * Each tick flips the current time text between visible and invisible; stopBlink sets it back
	 * to VISIBLE so the text never stays hidden after the blinking stops.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkState ? View.VISIBLE
						: View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Handlers
	private final Handler handler = new Handler();
	/**
	 * Posts itself again after 1000 ms only while the service reports playing, so the loop ends by
	 * itself once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int pos = audioService.getCurrentPosition();
			// A position of -1 shows "0:00" instead of formatting -1.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormat.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				// Posted on the seek bar, so the callback runs on that view's UI thread.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Display rotation, read in onCreate.
	private int displayRotation = -1;

	// Default values for context menu options
	private boolean showRingtoneMenu = true; // Set Ringtone
	private boolean showNotificationMenu = true; // Set Notification sound
	private boolean showAlarmMenu = true; // Set Alarm sound
	private boolean showShareMenu = true; // Share track
	private boolean showShareAction = true; // Share Action in Options Menu

	// Returns the SharedPreferences for this activity, used for storing the
	// last-used Playlist order and repeat settings.
	private SharedPreferences getPrefs() {
		// A fixed file name, kept apart from getPreferences(MODE_PRIVATE), which savePlaybackState
		// and refreshPlaylistView use and which the framework names after the activity class.
		return getSharedPreferences(
				"com.soltevo.aghany_husa.AudioActivity",
				Context.MODE_PRIVATE);
	}

	// Returns the last saved repeat mode for this activity
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key falls back to OFF; the stored string is a constant name written by
			// setRepeatMode, and valueOf turns it back into the enum.
			String repeatModeStr = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeStr);
		}
		// Reached only when getPrefs returns null, because valueOf never returns null; the
		// fallback order is then the playlist's mode, the service's mode, and finally OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				// Use a sensible default
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Returns the last saved shuffle mode for this activity
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The "PLAYLIST_MODE" key holds the shuffle mode and is written by setPlaylistMode; a
			// missing key means SEQUENTIAL.
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
		}
		// As with repeat mode, this fallback chain runs only when there are no preferences.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				// Use a sensible default
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Saves the list position, player state and current track to preferences
	private void savePlaybackState() {
		// When no row is fully visible, NO_POSITION becomes 0, so the list reopens at the top.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			// Written to the activity's own preferences; refreshPlaylistView reads listIndex back
			// to restore the scroll position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The list index is always saved, but the player state and current track are
					// saved only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	// Returns whether the currently playing track is in the current playlist
	private boolean isPlayingCurrentPlaylist() {
		// Compares playlists with isSamePlaylist rather than by reference, and gives false
		// whenever the service is unbound or there is no playlist yet.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Return whether this app can write settings such as ringtones or
	// notification sounds
	private boolean canWriteSettings() {
		boolean result = true;
		// Settings.System.canWrite exists from API 23 on; on older versions the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// Return whether the device is a phone or its phone type cannot be
	// determined.
	private boolean isPhoneCapable() {
		boolean result = true;
		// The result stays true when the TelephonyManager is not available; only PHONE_TYPE_NONE,
		// as on a device without telephony, makes it false.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	// Redirect user to Settings to request WRITE_SETTINGS permission
	private void requestWriteSettings(final int type, final int position) {
		// Remembered so that onActivityResult, on request code 50, can retry the same menu action
		// once the user returns from Settings.
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Redirect to Settings
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens this app's own write-settings page rather than
							// the general list.
							intent.setData(Uri.parse("package:com.soltevo.aghany_husa"));
							// Request code 50 is the one onActivityResult checks for.
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingPosition = -1;
							break;
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
	}

	// Shows the track info dialog for the given item and optional stream info.
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing the task and the pending item first marks the lookup as finished, so the
		// progress dialog's cancel handler and onSaveInstanceState no longer see a pending lookup.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// Posting through the handler, which was created with the activity, runs the dialog
			// calls on the main thread whichever thread delivered the result.
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed rather than dismissed, so onCreateDialog
					// builds a fresh one for the next lookup.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Track and stream info.
					if (info == null || info == StreamInfo.empty()) {
						// No stream status or initial empty stream status.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: for item title "Live" and stream title "Song", the dialog title
						// becomes "Live", two line separators, then "Song"; an empty stream title
						// leaves just "Live".
						String EOL = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + EOL + EOL + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A status of 0 reads as offline and any other value as online, followed
						// by the listener counts and the bitrate, one per line.
						sb.append(getString(info.status == 0 ? R.string.metadata_status_offline
								: R.string.metadata_status_online));
						sb.append(EOL);
						sb.append(getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners));
						sb.append(EOL);
						sb.append(getString(
								R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(EOL);
						sb.append(getString(
								R.string.metadata_max_listeners, info.maxListeners));
						sb.append(EOL);
						sb.append(getString(R.string.metadata_bitrate,
								info.bitrate));
						trackInfoShoutcast = sb.toString();
					}

					// Other track info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog always starts at the top, unlike a restored one, which uses the
					// saved scroll position.
					trackInfoScrollY = 0;

					showingTrackInfo = true; // Must set before calling showDialog
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	// Returns the share text for a track: title with artist, album and year,
	// followed by its address where the item has one
	private String formatTrackText(final AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a
		// space and the address if the item has a shareable one; with no title, only the address
		// is used.
		String trackText = "";
		if (item != null) {
			// Get title text
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				final boolean hasArtist = item.artist != null
						&& item.artist.length() > 0;
				final boolean hasAlbum = item.album != null
						&& item.album.length() > 0;
				final boolean hasYear = item.year != null
						&& item.year.length() > 0;
				// The parentheses appear only when at least one of artist, album or year is
				// present, and the parts are separated by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += item.artist;
						if (hasAlbum) {
							title += ", " + item.album;
						}
						if (hasYear) {
							title += ", " + item.year;
						}
					} else if (hasAlbum) {
						title += item.album;
						if (hasYear) {
							title += ", " + item.year;
						}
					} else if (hasYear) {
						title += item.year;
					}
					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				trackText += title;
			} else {
				// Use the url as the title
				if (item.uri != null && item.uri.length() > 0) {
					trackText += item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to format string, even when it is empty.
		return getString(R.string.listening_to, trackText);
	}

	// Stores the menu group (1 ringtone, 2 notification, 3 alarm) and position
	// and sets the sound once WRITE_EXTERNAL_STORAGE has been granted. The
	// group also serves as the permission request code.
	private void setRingtoneWithPermission(int type, int position) {
		// The menu group is also used as the permission request code, so
		// onRequestPermissionsResult can map codes 1, 2 and 3 back to the matching ringtone type.
		pendingType = type;
		pendingPosition = position;

		// Check permission
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale is shown only when the system says one should be, usually after an
			// earlier denial; the request then waits for the OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Prompt with explanation
				showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission. The result
									// will be received in
									// onRequestPermissionsResult()
									ActivityCompat
											.requestPermissions(
													Audio565266.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingType
											);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingPosition = -1;
									break;
								default:
									pendingType = -1;
									pendingPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
				return;
			}
			// Request the permission. The result will be received in
			// onRequestPermissionsResult()
			ActivityCompat.requestPermissions(
					this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			return;
		}
		// Permission has already been granted, update the sound
		switch (type) {
		case 1:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	// Loads the playlist via PlaylistManager
	private void loadPlaylist(long maxAgeMilliSecs) {
		// The PlaylistManager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
		// which PlaylistManagerReceiver handles.
		Intent intent = new Intent(
				"com.soltevo.aghany_husa.Audio565266.PlaylistManager.action.LOAD", null,
				this, Audio565266_PlaylistManager.class);
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
                "Audio565266_playlist.json");
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(intent);
	}

	// Saves the playlist via PlaylistManager
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.soltevo.aghany_husa.Audio565266.PlaylistManager.action.SAVE", null,
				this, Audio565266_PlaylistManager.class);
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
				"Audio565266_playlist.json");
		// The manager saves whatever playlist is stored here, so it must be set before
		// startService delivers the SAVE intent.
		Audio565266_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	// Starts the PlaylistManager to refresh the expanded Playlist data and
	// starts the refresh animation while it works.
	private void startExpandPlaylist() {
		Intent intent = new Intent(
				"com.soltevo.aghany_husa.Audio565266.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio565266_PlaylistManager.class);

		// Set RepeatMode and ShuffleMode to current values, so the Playlist
		// ends up with these values.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id string as the builder in onCreate, so both paths produce the same playlist
		// identity.
		builder.id = "Audio565266/playlist_1005635_865048_565266";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio565266_PlaylistManager.setLastPlaylist(builder.build());

		// Only resource ids are passed; the manager reads the four arrays of files, titles,
		// descriptions and types and builds the tracks itself.
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio565266_track_files);
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio565266_track_titles);
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio565266_track_descriptions);
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio565266_track_types);
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
                "Audio565266_playlist.json");
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
		// savePlaylist again.
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// If the options menu does not exist yet, the animation is only flagged, and
		// onCreateOptionsMenu starts it later.
		startRefreshAnimation();
	}

	// Creates or updates the RecyclerView, in response to initial creation,
	// orientation change, or expansion
	private void refreshPlaylistView() {
		// Nothing can be shown until onCreate has looked up the RecyclerView.
		if (recyclerView == null) {
			return;
		}

		// Update adapter
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter; later calls keep it and only swap its playlist,
			// so the list is not rebuilt.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio565266));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

	    // Show last-saved list position.
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	    	// Restores the position stored by savePlaybackState; it defaults to the top.
	    	int index = prefs.getInt("listIndex",0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(index);
	    	}
	    }

		if (playlist != null && audioService != null) {
			// A requested track takes priority over auto-playing track 0 and is used only once,
			// because it is reset to -1 whether or not it played.
			if (autoPlayTrack >= 0) {
				// Start playing the autoPlayTrack on the updated playlist, if
				// stopped, or paused on another playlist.
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Example: stopped, or paused on a different playlist, means the track starts;
				// paused on this same playlist leaves the user's paused track alone.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				// On startup, start playing track 0, if stopped, or paused
				// on another playlist.
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// autoPlayFirst is cleared only when both the playlist and the service exist, so
			// without a service the request stays pending for onServiceConnected.
			autoPlayFirst = false;
		}
	}

	// Plays the specified track. Does nothing if the adapter has no item at
	// the index or the audioService is not available.
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the adapter lookup, so the selection moves even when the
			// service is not available.
			playlist.setCurrentIndex(index);
		}
		// recyclerView must already have been looked up in onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// Playback starts from the beginning and does not resume automatically.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The same intent both starts the track and, when not yet bound, binds the service, so
			// a click before binding still connects.
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra(
					"com.soltevo.aghany_husa.extra.TRACK_INDEX",
					index);
			startService(playIntent);
			// Look up the title view again on the next update
			trackTitleText = null;

			// Start listening to the audioService.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateMediaControls();
			}
		}
	}

	// Sets current song time text
	private void setCurrentTime(String time) {
		// The view is looked up once and then kept; unlike trackTitleText and seekBar, onStop does
		// not clear this reference.
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	// Sets total song time text
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	// Sets and remembers the track title text
	private void setTrackTitle(String text) {
		// Remembered even when the title view cannot be found, because updateMediaControls
		// compares it with the no_track text and onSaveInstanceState stores it.
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playback is running on this
	 * playlist, play in every other case.
	 */
	private void updateControls(boolean playing) {
		// Swap the play and pause images
		boolean swap = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (swap) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (swap) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Updates the media controls
	private void updateMediaControls() {
		// Looked up again on each call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service is working on this playlist, so
			// dragging never seeks another playlist's track.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's range is the track duration in the same units as
					// getCurrentPosition, so progress maps directly to a seek position.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown or it reads
					// no_track, so an error text or a newer now-playing text is kept.
					if (trackTitleText == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String timeStr;
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeStr = TimeFormat.format(progress);
					} else {
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTime(timeStr);
					// The same variable is reused for the duration; -1 again shows "0:00".
					progress = audioService.getDuration();
					if (progress != -1) {
						timeStr = TimeFormat.format(progress);
					} else {
						timeStr = "0:00";
					}
					setTotalTime(timeStr);
					// Starts the progressUpdater loop, which keeps going on its own while playback
					// runs.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each update; user drags seek only when this
				// playlist is playing, otherwise only the time text follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar caller,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar caller) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar caller) {

					}
				});

				// Update controls.
				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Update list items
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	// Updates shuffle indicator to match current shuffle mode. Operates even if
	// there is no playlist yet.
	private void updateShuffleIndicator(ShuffleMode mode) {
		// SEQUENTIAL shows the plain icon in the inactive color, SHUFFLE keeps the current icon in
		// the active color, and any other mode falls back to the inactive look.
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the playlist mode to shuffle on or off and updates shuffle
	// indicator. Operates whether or not a playlist already exists. When
	// switching to shuffle, shuffles this activity's playlist and the
	// service's playlist unless it already has the same order.
	private void setPlaylistMode(ShuffleMode mode, String message) {
		// The activity's playlist is reshuffled each time shuffle is chosen; the service's
		// playlist is reshuffled only when its order differs from that result or there is no local
		// playlist, so a playlist object shared by both is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !pl.hasSameOrder(playlist) : true)) {
				pl.shuffle();
			}
		}

		// Update shuffle indicator
		updateShuffleIndicator(mode);

		// Save the new shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Read back by getShuffleMode, so the choice carries over to the next playlist
				// load and the next launch.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Write a toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Updates repeat indicator to match current repeat mode
	private void updateRepeatIndicator(RepeatMode mode) {
		// OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the
		// active color, and ALL_TRACKS the plain icon in the active color, so ALL_TRACKS differs
		// from OFF only by color.
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeAttributes.getColor(this,
						R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets repeat mode and updates repeat indicator. Operates whether or not a
	// playlist or audio service already exists.
	private void setRepeatMode(RepeatMode mode, String message) {
		// The service takes the mode through its setter, while the playlist field is written
		// directly; both happen only when the object exists.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update repeat indicator
		updateRepeatIndicator(mode);

		// Save the new repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Read back by getRepeatMode; onClick and onPrepareOptionsMenu rely on this stored
				// value, not on the playlist's field.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Write a toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Shows a toast message. If the string is null or empty, does nothing.
	// Uses Toast#LENGTH_SHORT duration.
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text; later calls only change the text and show it again, so
			// a new message replaces the old one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Hands a reloaded playlist to the service, keeping the service's current
	// track selected in it
	private void updateServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different version of the same playlist, the service's current
		// track is carried over into the new copy; a different playlist id returns early without
		// handing anything to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				// prepare is called before every isEqualTo check in this class.
				Playlist.prepare();
				if (!pl.isEqualTo(playlist)) {
					if (!pl.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's own index is kept when it still points at the item
					// the service is playing; otherwise the new copy is searched by item first and
					// then by address.
					int index = pl.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(pl.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem cur = audioService.getCurrentItem();
						if (cur != null) {
							index = newPlaylist.indexOf(cur);
							if (index == -1) {
								// Example: the service plays address X, which sat at index 3
								// before and is at index 5 in the reloaded list, so the item
								// search or this address search gives 5.
								index = newPlaylist.indexOfUri(cur.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is still -1, or out of range, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets the new list show the track as playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Returns whether the given cache file exists on the device
	private boolean cacheFileExists(String fileName) {
		// A missing service, or a null or empty name, counts as no file, so CacheSyncTask treats
		// the download as gone.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	// Binds or unbinds to the media service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Later steps check audioService for null before use, so a binder reference that
			// resolves to null only leaves the controls idle.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Update media controls
			updateMediaControls();

			// Blink the time while paused
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service playlist gets this activity's playlist so that tapped rows
				// highlight and play.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Give the service this activity's playlist so tracks
					// will highlight and play
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// Use the service's playlist if it is the same playlist
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// Play the requested track, if any, if stopped, or paused on
				// another playlist, as in the list refresh
				boolean canPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentPlaylist());
				if (autoPlayTrack >= 0) {
					if (canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					// Unlike refreshPlaylistView, both flags are cleared here whichever branch
					// runs, so auto-play is tried only once per connection.
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}

			// Update shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	// Binds to and unbinds from the cache service
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The shared cache map file is selected first and then this activity's own cache file
			// is merged into it; the order decides which file later writes go to.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			audioCacheBound = true;
			// Load map from file
			audioCacheService
					.selectFile("audio_cache.dat");
			audioCacheService
					.loadAndMerge("Audio565266_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCacheApi = null;
		}
	};

	// Reconciles the cache status of the playlist's tracks with the files on
	// the device and the current playback state.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		// Parent activity
		Audio565266 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			// Checks each track's cache entry against the files on disk: a downloaded flag is kept
			// only when NetworkChecker.isAvailable passes and the file exists; an entry in the
			// DOWNLOADED state gets the flag back if its file exists and is otherwise reset to
			// NONE.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifi = NetworkChecker.isAvailable();
				boolean mobile = NetworkChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					// Check whether the track is playing or about to play.
					boolean playingNow = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current track; playingNow is also false then, so no row is treated as
					// current.
					AudioItem cur = playingNow ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					AudioItem item;
					int size = activity.playlist.size();
					// The loop stops early on cancellation; any partial changes are still
					// returned.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(cur);
							if (activity.audioCacheService
									.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(fromUri);
								if (cacheItem.downloaded) {
									if (!(wifi && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService
												.setDownloaded(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService
												.setDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(
												fromUri, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state;
								// QUEUED entries start downloading only when
								// NetworkChecker.isDownloadAllowed passes, and only for cacheable
								// tracks that are not live streams.
								if (mobile && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService
												.downloadFile(item.uri);
									}
								} else if ((state == CacheState.PLAYING
										|| state == CacheState.STREAMING)
										&& (!playingNow || !isCurrent)) {
									activity.audioCacheService
											.setStatus(fromUri,
													CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked STREAMING or PLAYING to match the
							// service, or PAUSED; a stopped service leaves its state as it is.
							if (playingNow && isCurrent) {
								if (activity.audioService.isPlaying()) {
									CacheState state = activity.audioService
											.isStreaming() ? CacheState.STREAMING
											: CacheState.PLAYING;
									activity.audioCacheService.setStatus(
											fromUri, state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(
											fromUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the download status
					// is checked.
					AudioItem item;
					// Without the service only the download flags are reconciled; each continue
					// skips an entry that needs no change, so changed is set only after a cache
					// call.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService
									.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(fromUri);
								if (cacheItem.downloaded) {
									if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService
											.setDownloaded(fromUri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService
												.setDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(
												fromUri, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Runs on the UI thread; the whole list is redrawn only when some entry changed and
			// the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Local broadcast receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored while the service is playing a different playlist, so
			// this screen's controls never show another playlist's progress.
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.soltevo.aghany_husa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.soltevo.aghany_husa.extra.STATE");
				intent.getIntExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
				// The state name must match a PlaybackState constant, because valueOf rejects any
				// other name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				case Playing:
					updateMediaControls();
					updateControls(true);
					stopBlink();
					break;
				case Paused:
					updateControls(false);
					// While paused, the current time text blinks until stopBlink is called on the
					// next state change.
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updateControls(false);
					stopBlink();
					// On stop, a shown track title is blanked, but the no_track text stays.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						// While preparing, the pause button already shows and the time resets to
						// zero, before any position arrives.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					// No updates for other states
					break;
				}

				// Update list items
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only after updateMediaControls or the Stopped case has
				// looked up the seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.soltevo.aghany_husa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.soltevo.aghany_husa.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped and a title is shown,
				// non-empty text is replaced by "" so a stale title does not come back.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.soltevo.aghany_husa.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text and stays until the next status update.
				String errorMessage = intent.getStringExtra("com.soltevo.aghany_husa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Plays the clicked track of the playlist.
	@Override
	public void onItemClick(final int index) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);

		// Track a play event for this track
		String event = getAnalyticsEvent();
		String category = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu,
			int position) {
		// Each entry's item id is the row position and its group names the action (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected finds
		// both again.
		if (playlist != null && playlist.isValidIndex(position)) {
			// Add menu items to groups
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone type, matching the check
			// in setRingtone.
			if (showRingtoneMenu && isPhoneCapable()) {
				menu.add(1, position, 0,
	                    R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0,
	                    R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0,
	                    R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Handles context menu item selection; the group identifies the action and
	// the item id the track position
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An id of -1 marks an entry that does not belong to a playlist row, so it goes to the
		// base class.
		if (itemId == -1) {
			// Non-playlist menu item
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1: // Set Ringtone
			if (showRingtoneMenu) {
				// Writing system settings must be allowed first; if it is not, the user goes to
				// Settings and onActivityResult retries, after which the storage permission is
				// checked.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					// Operation will be attempted in onActivityResult.
					requestWriteSettings(1, itemId);
				}
			}
			return true;
		case 2: // Set Notification sound
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					// Operation will be attempted in onActivityResult.
					requestWriteSettings(2, itemId);
				}
			}
			return true;
		case 3: // Set Alarm sound
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					// Operation will be attempted in onActivityResult.
					requestWriteSettings(3, itemId);
				}
			}
			return true;
		case 4: // Share
			if (showShareMenu) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String text = formatTrackText(selectedItem);
						// An empty share text falls back to the listening_to string with the app's
						// name.
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppInfo.getAppName(this,
                                            appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		case 6: // Track Info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					// Setting the pending item before showDialog matters: onPrepareDialog reads it
					// to start the lookup.
					pendingTrackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		case 11: // Play To Cache
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isCacheable()
						&& !selectedItem.type.isLiveStream()) {
					// Download the file to the cache and play it when done.
					int requestCode = IdGenerator.nextId();
					final Playlist pl = playlist;
					final String filename = selectedItem.title;
					Intent intent = new Intent(
							"com.soltevo.aghany_husa.audio.action.PLAY", null, this,
							AudioService.class);
					intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						intent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_ID",
								pl.id);
					}
					intent.putExtra(
							"com.soltevo.aghany_husa.extra.PLAYLIST_MANAGER_PREFIX",
							Audio565266_PlaylistManager.getPrefix());
					if (filename != null && !filename.isEmpty()) {
						intent.putExtra("com.soltevo.aghany_husa.extra.TITLE", filename);
					}

					// Create an intent to load the latest playlist
					Intent loadIntent = Audio565266_PlaylistManager
							.createLoadIntent(this,
                                    "Audio565266_playlist.json");
					// The play intent carries a PendingIntent that reloads the saved playlist, so
					// the service can rebuild the playlist when the download finishes.
					intent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									IdGenerator.nextId(), loadIntent, 0));

					PendingIntent autoPlayIntent = PendingIntent.getService(this,
							requestCode, intent,
					        0);
					// With a bound cache service the download is requested directly; otherwise a
					// DOWNLOAD intent with the autoplay PendingIntent goes to AudioCacheService.
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(
									selectedItem.uri, false, true,
									autoPlayIntent);
						} else {
							// Ask the cache service to download the file and
							// start playing it
							Intent downloadIntent = new Intent(
									"com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.soltevo.aghany_husa.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra(
									"com.soltevo.aghany_husa.extra.AUTOPLAY", true);
							downloadIntent.putExtra(
									"com.soltevo.aghany_husa.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(downloadIntent);
						}
						// Leaves the switch, so the method ends with the shared tail below and
						// returns true.
						break;
					}
					// Reached only when the autoplay PendingIntent could not be created.
					Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
				}
			}
			return true;
		case 12: // Download To Cache
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isCacheable()
						&& !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(selectedItem.uri);
					} else {
						// Download without autoplay
						Intent intent = new Intent(
								"com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
                                AudioCacheService.class);
						intent.putExtra(
								"com.soltevo.aghany_husa.extra.FROM_URI",
								selectedItem.uri);
						intent.putExtra(
								"com.soltevo.aghany_husa.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		case 13: // Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			return true;
		case 14: // Play
		// Groups 14 and 15 both play the chosen row through playTrack.
		case 15:
			playTrack(itemId);
			break;
		case 16: // Pause
			// Pause and stop apply only when the chosen row is the current track of the playlist
			// the service is playing.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case 17: // Stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case 18: // Reset
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track this seeks to the start and clears the cached progress;
				// for any other track only the cached progress is cleared, and only when a cache
				// service is bound.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Seek to 0 on the current track
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getItemUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19: // Remove From Cache
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService
								.removeCachedFile(selectedItem.uri);
					} else {
						Intent intent = new Intent(
								"com.soltevo.aghany_husa.AudioCache.action.DELETE",
								null, getApplicationContext(),
                                AudioCacheService.class);
						intent.putExtra(
								"com.soltevo.aghany_husa.extra.FROM_URI",
								selectedItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		return true;
	}

	// Starts refresh icon animation
	private void startRefreshAnimation() {
		// When the menu does not exist yet, the flag lets onCreateOptionsMenu start the spinner
		// later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Stops refresh icon animation
	private void stopRefreshAnimation() {
		// The flag is cleared even without a menu item, so a spinner that was requested is not
		// started later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	// Analytics support
	private static String getAnalyticsEvent() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Update View in response to a new toolbar swatch
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, final int textColor) {
		// A background color of -1 keeps the previous background color.
		if (backgroundColor != -1) {
			// The background applies only to a view with the music_controls id; the text colors
			// below apply in both cases.
			toolbarColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	// Sets the active and inactive colors and applies them to the media
	// controls. A color of -1 derives the active color from the toolbar theme.
	private void applyToolbarColors(int textColor) {
		// With -1, the active color is the primary text color of the toolbar theme, if the theme
		// defines one.
		if (textColor == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes
						.resolveStyle(this, toolbarTheme));
			}
		} else {
			activeColor = textColor;
		}
		// The inactive color equals the active one unless the toolbar theme gives a secondary text
		// color, for which the active color is passed as the fallback.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttributes.getResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttributes.getSecondaryTextColor(
					ThemeAttributes.resolveStyle(this, toolbarTheme), activeColor);
		}

		// Apply active color to media controls here
		ImageView imageView = findViewById(R.id.play);
		// Play, pause, prev, next, the title and both time texts take the active color; the
		// shuffle and repeat indicators start out inactive until their update methods color them
		// by mode.
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply inactive color here
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	// Sets a ringtone, notification or alarm sound through
	// SetRingtoneService. Verifies that external storage is mounted.
	private void setRingtone(int index, int type) {
		// Checks run in order (storage mounted, playlist present, valid index, not a live stream,
		// ringtone only on a phone), and each failure shows its own toast and returns before
		// SetRingtoneService is started.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			// An out-of-range index leaves the item null, which leads to the could-not-get-item
			// toast.
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getTypeLabel(type)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
				// Ringtones can only be set on a phone
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
			return;
		}

		// The service receives the item, the playlist's asset folder and the RingtoneManager type.
		Intent intent = new Intent(this,
				SetRingtoneService.class);
		intent.putExtra(
				"com.soltevo.aghany_husa.SetRingtoneService.AUDIO_ITEM",
				item);
		intent.putExtra(
                "com.soltevo.aghany_husa.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
		intent.putExtra(
				"com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_TYPE",
				type);
		startService(intent);
	}

	// Returns the String to use for the ringtone type requested, as in "Alarm
	// sound"
	private String getTypeLabel(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
            // Any value other than the three RingtoneManager types throws; the callers here pass
            // only those three.
            throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	// Receives playlist load, expand, save and error broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The handling is chosen by the action name; the load, expand and error actions match
			// those the manager is sent from this class.
			String action = intent.getAction();
			if ("com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The playlist from the last saved state is now loaded in the
				// PlaylistManager
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Only update playlist and refresh if the new playlist is not
				// null
				Playlist currentPlaylist = Audio565266_PlaylistManager
						.getLastPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// The stored modes override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track is carried into the new copy before the list and
					// the indicators are redrawn.
					updateServicePlaylist(playlist);

					refreshPlaylistView();

					// Update the shuffle and repeat button indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved back, which also makes it the manager's last
					// playlist.
					savePlaylist();

					// Only a service that was on this playlist, or had none, gets the new object
					// as its playlist.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateMediaControls();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist, build and expand it
				startExpandPlaylist();
			} else if ("com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Update playlist after expanding in PlaylistManager
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Only update playlist and refresh if the new playlist is not
				// null
				Playlist currentPlaylist = Audio565266_PlaylistManager
						.getLastPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();

					// Update the shuffle and repeat button indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Unlike the LOADED case there is no save here, because the expand request
					// asked the manager to save after expanding.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Perform no action on this broadcast
			} else if ("com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra(
						"com.soltevo.aghany_husa.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
					// Load and save errors change nothing on screen; only an expand error stops
					// the spinner.
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
                    default:
                        break;
                    }
				}
			}
		}
	}

	// Broadcast receiver for SetRingtoneService results.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.soltevo.aghany_husa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Broadcast receiver for the audioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Handles clicks on the play, pause, stop, previous, next, shuffle and
	// repeat controls.
	@Override
	public void onClick(View caller) {
		if (caller != null) {
			int id = caller.getId();
			// Play hands the service this playlist and starts its current index, or 0 when there
			// is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.soltevo.aghany_husa.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE",
							0);
					startService(intent);

					// Track a play event for this track
					String event = getAnalyticsEvent();
					String category = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist, it changes track itself; otherwise only
				// the selection in the list moves and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Select the previous track in the playlist
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Select the next track in the playlist
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows the
				// matching toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					// Off. Turn on.
					setPlaylistMode(
							ShuffleMode.SHUFFLE,
											getString(R.string.audio_shuffle_is_on));
				} else {
					// On. Turn off.
					setPlaylistMode(
							ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Each click steps OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	// Stops a blink state
	private void stopBlink() {
		// Does nothing until the time text has been looked up; otherwise it stops the blinker and
		// makes sure the text ends up visible.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio565266_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The check is delegated to the shared static helper.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		// Request code 50 comes from requestWriteSettings; a stored request is retried through
		// setRingtoneWithPermission, which may still ask for the storage permission.
		case 50: // Returned from the WRITE_SETTINGS screen
			// Check if permission has been granted
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Shows a confirm dialog
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener that tells them apart by the which argument; back
		// or a tap outside reaches the cancel listener.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create();
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add the share action if it is enabled.
		if (showShareAction) {
			// The share item is forced to show as an icon in the action bar.
			MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Show the share icon
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			// Hide the share icon
			menu.removeItem(R.id.share);
		}

		// Add the refresh action button if the playlist is expandable
		if (needRefreshAction) {
			// The item is kept so the refresh spinner can be attached to it later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the animation requested before the menu existed
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			// Hide the refresh icon
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle menu item.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		// The submenu shows the stored mode as checked, whatever the playlist object holds.
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
				MenuItem shuffleSubMenuItem = submenu.findItem(id);
				if (shuffleSubMenuItem != null) {
					shuffleSubMenuItem.setChecked(true);
				}
			}
		}

		// Check the current repeat menu item.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// Starts at the OFF item, and only ONE_TRACK and ALL_TRACKS move the check.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatSubMenuItem = submenu.findItem(id);
				if (repeatSubMenuItem != null) {
					repeatSubMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = false;
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			result = true;
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			result = false;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			result = false;
		} else if (id == R.id.repeat_mode_off) {
			// Repeat items take effect only when a playlist exists; otherwise they fall through to
			// the base class.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.refresh) {
			// The list position is saved first so the refreshed list reopens where the user was.
			savePlaybackState();
			startExpandPlaylist();

			// Track this event
			String event = getAnalyticsEvent();
			String category = getActivityTitleForAnalytics();
			result = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			result = true;
		} else if (id == R.id.share) {
			String text = "";
			// A prepared service gives the now-playing text and the current item's address;
			// otherwise the playlist's current item is formatted, and an empty result falls back
			// to the app name.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					// Append the url
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					text = formatTrackText(playlist.getCurrentItem());
				}
			}
			// Create a text sharing intent object
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			result = true;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item) ? true : false;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Save playback state
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a lookup is waiting, and onCreate treats its
		// presence as showing or getting track info.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// The key must match the one onCreate reads back.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Get last scroll Y
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll position is read from the live dialog view only while the dialog is
				// showing; otherwise the earlier value is not written.
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read the media player type from preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound) {
			// At most one bind per start: bindRequested stays set until onStop unbinds.
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.soltevo.aghany_husa.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra(
						"com.soltevo.aghany_husa.extra.PLAYER_TYPE",
						0);
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		// Registered only when no receiver is held; onStop clears the fields, so each start
		// registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.soltevo.aghany_husa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soltevo.aghany_husa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager
						.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

        // Listen for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.soltevo.aghany_husa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

		if (playlistManagerReceiver == null) {
			// Listen for playlist load, save and expand results.
			IntentFilter intentFilter = new IntentFilter(
					"com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.soltevo.aghany_husa.Audio565266.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager
						.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		//Update media controls.
		updateMediaControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding it.
		if (playlistIsExpandable) {
			// Save playlist if it's not already being saved or expanded by the
			// manager.
			if (!Audio565266_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind whose connection has not yet arrived, and both flags are
		// reset for the next onStart.
		if (serviceBound || bindRequested) {
			// Also releases a bind whose connection has not arrived yet.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Views are looked up again on the next start
		trackTitleText = null;
		seekBar = null;

		// Turn off playlist refresh progress bar
		stopRefreshAnimation();
	}

	// Activity lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		setToolbarTitle(R.string.Audio565266_activity_title);

		// Inflate the media controls
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls are inflated from their own layout; if inflation gives no view, the
			// stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID is passed, so the inflated controls are not given the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set click event for media controls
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
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		// Use setHasFixedSize(true) if changes in content do not change the
		// layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Cache the app name's string resource id
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}

		// Set restore instance fields
		boolean showingOrGettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Marked as showing or getting track info when the dialog was open or a lookup was
			// pending, which affects the maximum age passed to loadPlaylist.
			showingOrGettingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingOrGettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingOrGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored status text is put back into the title view at once.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Finds auto play values
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The requested track is played on a fresh launch only
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		}

		// Track 0 auto-plays only on a fresh launch that did not come from the notification, so
		// reopening from the notification does not restart playback.
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded from the saved file, while
		// any other playlist is built straight from the resource arrays.
		if (!Audio565266_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio565266_track_types,
                    R.array.Audio565266_track_files);
			if (playlistIsExpandable) {
				// Load the playlist, accepting any age while track info
				// is shown.
				needRefreshAction = true;
				// Either flag set (the restored one, or a pending lookup) passes 0 instead of a
				// day.
				long maxAgeMilliSecs = this.showingTrackInfo || showingOrGettingTrackInfo ? 0
						: DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMilliSecs);
			} else {
				// This playlist is not expandable.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id as in startExpandPlaylist, so both kinds of playlist are identified
				// the same way.
				builder.id = "Audio565266/playlist_1005635_865048_565266";
				builder = builder.fromResources(this,
                        R.array.Audio565266_track_files,
                        R.array.Audio565266_track_titles,
                        R.array.Audio565266_track_descriptions,
                        R.array.Audio565266_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// Update adapter
				refreshPlaylistView();
			}
		} else {
			// The PlaylistManager is already loading or expanding; its
			// broadcast will deliver the playlist.
			if (savedInstanceState == null) {
				// After recreation these flags come from the saved state, so they are recomputed
				// only on a fresh launch.
				needRefreshAction = playlistIsExpandable = Playlist
						.isExpandable(this, R.array.Audio565266_track_types,
								R.array.Audio565266_track_files);
			}
			if (Audio565266_PlaylistManager
					.isExpanding(this)) {
				// A running expansion shows the spinner straight away.
				startRefreshAnimation();
			}
			// Until then, the playlist the manager already holds is shown.
			playlist = Audio565266_PlaylistManager.getLastPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
		}

		// Route volume key changes to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read once here when the window manager gives a display.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the toolbar colors to the media controls.
		applyToolbarColors(-1);
	}

	@Override
	protected void onDestroy() {
		// Cancel any track info task
		if (trackInfoTask != null) {
			// The lookup task is cancelled and the service reference dropped so late callbacks
			// find neither.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int DIALOG_ID) {
		Dialog dialog = null;
		switch (DIALOG_ID) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this)
					.inflate(
                            R.layout.audio_track_info,
							null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(
							R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing with OK or cancelling both clear the flag, so the dialog is
							// not restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops a running lookup and clears its pending
					// item; with no task running it has no effect.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(DIALOG_ID);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int DIALOG_ID, Dialog dialog) {
		super.onPrepareDialog(DIALOG_ID, dialog);

		if (DIALOG_ID == DIALOG_TRACK_INFO) {
			// The fields are applied only while showingTrackInfo is set, which showTrackInfo sets
			// before calling showDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View view;
				textView = trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					// A missing or empty title shows the track_has_no_title text.
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				// Artist
				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView
						.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections each show their
				// heading, divider and text only when the value is non-empty, and hide all three
				// otherwise.
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text has been laid out;
							// scrolling earlier would be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (DIALOG_ID == DIALOG_GETTING_TRACK_INFO) {
			// Starts the lookup matching the item: a stream page fetch for live streams, asset
			// metadata for bundled files, and address metadata for remote files.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live stream
					// A live uri equal to lastBadHtml is not fetched again; the dialog shows the
					// playlist's own info instead.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						// A failed fetch stores the uri as lastBadHtml, so the next request for it
						// skips the fetch.
						HtmlFetchTask.Listener delegate = new AudioItemLoadListener(this, item);
						HtmlFetchTask parseHtmlTask = new HtmlFetchTask(delegate);
						trackInfoTask = parseHtmlTask;
						parseHtmlTask.execute(new String[] { item.uri });
						return;
					}
					// Show current track info only
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				// Prerecorded
				pendingTrackInfoItem = item;
				TrackInfoListener delegate = new TrackInfoHandler(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(delegate);
					trackInfoTask = assetInfoTask;
					try {
						String assetPath = item.uri;
						String folder = playlist.folder;
						// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an
						// empty folder leaves the uri unchanged.
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + assetPath;
						}
						AssetFileDescriptor fd = getAssets()
								.openFd(assetPath);
						assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup is cleared and an empty info
						// task is posted, so the progress dialog still gets closed.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new EmptyTrackInfoTask(this, item));
						}
						return;
					}
				}
				// Remote file
				UrlInfoTask urlInfoTask = new UrlInfoTask(delegate);
				trackInfoTask = urlInfoTask;
				urlInfoTask.execute(new String[] { item.uri });
				return;
			}
			// Nothing to get info for
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	private boolean isNewHtml(String url) {
		// A null address is never new; any other address is new unless it equals the last failed
		// one.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the context menu group
		switch (requestCode) {
		// Codes 1 to 3 come from setRingtoneWithPermission; the sound is set for the position
		// saved in pendingPosition.
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, update the ringtone
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, update the notification sound
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, update the alarm sound
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			// Other requests
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending request is cleared after any result, granted or not.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is reloaded when the activity restarts.
		if (playlistIsExpandable) {
			AdManager.reset();

			// Continue according to the PlaylistManager's last status.
			PlaylistStatus status = Audio565266_PlaylistManager
					.readStatus(this);
			// EXPANDED leads to a fresh expansion and SAVED to a reload that accepts a day-old
			// file; any other status changes nothing.
			if (status == PlaylistStatus.EXPANDED) {
				startExpandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload if more than 24 hours old.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
