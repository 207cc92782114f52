/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. It also stores a status name in shared
 * preferences, so readStatus and the is* helpers can query it from any component. A load reads a
 * Playlist.PlaylistFile, checks its age and publishes it as the static current playlist. An expand
 * rebuilds that current playlist with a PlaylistBuilder from four string-array resources and may
 * then save it, and a save writes the current playlist to a file. A cancel request is acted on in
 * onStartCommand on the main thread: it sets volatile flags and the file or builder state, which
 * the worker checks after each step.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594062731_53e1d9f3cd_PlaylistManager extends IntentService {
	/**
	 * PREFIX builds the action and broadcast names, and PREFS_NAME names the preferences file that
	 * holds the status. The extras below use their own, different prefix.
	 */
	private static final String PREFIX = "com.alvaza.laguaurelhermansyahoffline.donate.Audioplayer_1594062731_53e1d9f3cd.PlaylistManager.";
	private static final String PREFS_NAME = "com.alvaza.laguaurelhermansyahoffline.donate.Audioplayer_1594062731_53e1d9f3cd.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.alvaza.laguaurelhermansyahoffline.donate.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Preference key under which setStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1594062731_53e1d9f3cd_PlaylistManager() {
		super("Audioplayer_1594062731_53e1d9f3cd_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted copy, so it works without a running service; it returns UNKNOWN when the
	 * preferences or the key are absent.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
		);
		if (pref != null && pref.contains(STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, matching the expand path,
	 * which can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * If a load intent omits the max-age extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		// The intent is explicit to this class, so starting it delivers ACTION_LOAD to
		// onHandleIntent.
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the playlist expiration check
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Receivers get the current status name, which tells them which step failed; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates the field and the preference together; commit writes synchronously, so a later
	 * readStatus sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences pref = this.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
		);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file. A cancelled or
	 * FAILED read sets no status, so the status is left at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();
		try {
			// The time is taken before reading, so the read itself doesn't add to the age.
			long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			if (!playlistFile.isCancelled() &&
					playlistFile.state != Playlist.PlaylistFile.FileState.FAILED
					) {
				// Example: with the one-day default of 86,400,000 ms and a timestamp two hours
				// old, age is 7,200,000 and the playlist is FRESH. A timestamp in the future gives
				// a negative age, which counts as STALE whenever the check is enforced.
				long age = now - playlistFile.timestamp;
				// If maxAgeMillisecs is > zero, enforce check
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					result = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent makes it
					// current or broadcasts it.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A cancel is handled here because the worker runs one intent at a time, so a cancel
			// queued behind a long load would arrive only after that load ends. It is still queued
			// afterwards by the super call, where its branch does nothing.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a builder that is still pending
				// or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Abort pending file work unless a save is in progress
			if (playlistFile != null &&
					(playlistFile.state == Playlist.PlaylistFile.FileState.READING ||
							playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)
					) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		// The builder is cancelled even while a save is in progress; only the file work is spared.
		if (playlistBuilder != null && (
				playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
						playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING
		)) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips reading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load never becomes
					// the current playlist, even if loadPlaylist returned one.
					if (this.cancelled ||
							playlistFile != null && playlistFile.isCancelled() ||
							playlistBuilder != null && playlistBuilder.isCancelled()
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is made current before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried here can be STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the read ended FAILED.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = getCurrentPlaylist();
				if (current != null) {
					final String playlistId = current.id;
					Playlist playlist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test, since null is not equal to "", but
					// savePlaylist then rejects it and ends at ERROR_SAVING.
					final boolean save =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the current id and title and copies its
							// description, shuffle mode, artwork and repeat mode; its tracks come
							// from the four resource arrays.
							playlistBuilder = new Playlist.PlaylistBuilder(
									current.id, current.title
							);
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistBuilder.description = current.description;
							playlistBuilder.shuffleMode = current.shuffleMode;
							playlistBuilder.artwork = current.artwork;
							playlistBuilder.repeatMode = current.repeatMode;
							playlist = playlistBuilder
									.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// onStartCommand or onDestroy can cancel the builder while it is building.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set first, so onDestroy won't cancel the file work of this save.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Only a successful write returns early. A null playlist, a null or empty filename, or an
		// IOException all fall through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced, so a later cancel or onDestroy acts on the file being written
			// rather than on an earlier read.
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
