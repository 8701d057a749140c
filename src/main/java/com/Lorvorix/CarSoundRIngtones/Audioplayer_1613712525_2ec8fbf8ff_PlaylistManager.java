/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A load reads a stored
 * playlist, rejects it as stale when it is older than a maximum age, and publishes it as the
 * process-wide current playlist. An expand builds a new playlist from the current one plus string
 * arrays taken from resources, and can then save it. Every step records a status in a volatile
 * field and in private shared preferences, so other components can query progress through the
 * static helpers. Cancel intents are acted on in onStartCommand on the calling thread, so they can
 * reach work already running on the worker thread.
 */
package com.Lorvorix.CarSoundRIngtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613712525_2ec8fbf8ff_PlaylistManager extends IntentService {
	/**
	 * Written from onStartCommand on the main thread and read by the worker thread, hence
	 * volatile. Nothing in this class clears it, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The latest status set by setStatus. It is also persisted to preferences and copied into the
	 * EXTRA_STATUS of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store from the latest load or save. It is kept in a field so that cancel requests
	 * and onDestroy can reach it while it is running.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and is shared with any caller in the same
	 * process.
	 */
	private static Playlist currentPlaylist;
	public Audioplayer_1613712525_2ec8fbf8ff_PlaylistManager() {
		super(
		"Audioplayer_1613712525_2ec8fbf8ff_PlaylistManager");
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * A running store is cancelled unless the status is SAVING, so a save in progress is allowed
	 * to finish. A running expander is cancelled in every case.
	 */
	@Override public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
		(
		loader.isStarted() ||
		loader.isRunning()
		)) {
			loader.state =
			Playlist.PlaylistStore.FileState.CANCELLED;
		}
		if ((expander != null) &&
		(
		expander.isStarted() ||
		expander.isRunning()
		)) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Runs before the intent is queued. A cancel can therefore flag the loader and expander while
	 * onHandleIntent is still busy with earlier work. The cancel intent is still passed to super,
	 * and onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int
	flags, int startId) {
		if ((intent != null) &&
		ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state =
			Playlist.PlaylistStore.FileState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
				EXTRA_FILENAME);
				// When the extra is missing, the default of 86400000 ms (24 hours) applies.
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename,
				maxAgeMillisecs);
				// Checked after the load returns, so a playlist that was produced is still
				// discarded if a cancel arrived. By this point loadPlaylist has already passed it
				// to AudioService.onPlaylistLoaded.
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers that call getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist last set, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist expanded;
				final Playlist playlist = currentPlaylist;
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,
					null);
					return;
				}
				final String playlistId = playlist.id;
				final int tracksResId = intent.getIntExtra(
				EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
				EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0);
				final String outFilename = intent.getStringExtra(
				EXTRA_FILENAME);
				// A null filename passes this test. For example, with a null filename and the flag
				// true, savePlaylist is still called, rejects the null and broadcasts
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(outFilename)
				&& intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null,
					playlist.id);
					return;
				} else if (playlist == null) {
					expanded = null;
				} else {
					final Resources resources = getResources();
					if (resources == null) {
						expanded = null;
					} else {
						// Stored in the field before the slow resource reads and build, so a
						// cancel arriving meanwhile can stop it.
						expander = new Playlist.PlaylistExpander(playlist.id,
						playlist.title);
						final String[] tracks =
						resources.getStringArray(tracksResId);
						final String[] titles =
						resources.getStringArray(titlesResId);
						final String[] descriptions =
						resources.getStringArray(descriptionsResId);
						final String[] trackTypes =
						resources.getStringArray(trackTypesResId);
						// Copies these fields from the source so the expanded playlist keeps its
						// metadata, extras, options and settings.
						expander.metadata = playlist.metadata;
						expander.extras = playlist.extras;
						expander.options = playlist.options;
						expander.settings = playlist.settings;
						expanded = expander.addTracks(tracks, titles, descriptions,
						trackTypes).build();
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null,
					playlistId);
					return;
				}
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,
					playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before it replaces currentPlaylist
				// and before the broadcast goes out.
				AudioService.onPlaylistExpanded(expanded);
				final Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expanded;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
				expanded.id);
				broadcastManager.sendBroadcast(expandedIntent);
				// Runs after the EXPANDED broadcast, so receivers get that first and then either
				// SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(expanded, outFilename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist =
				currentPlaylist;
				final String outFilename = intent.getStringExtra(
				EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, outFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	private Playlist loadPlaylist(final String filename, final
	long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		try {
			// The time is taken before loading, so the time spent reading does not count toward
			// the playlist's age.
			final long nowMillisecs =
			System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long loadedAgeMillisecs = nowMillisecs -
				loader.timestamp;
				// The age check is skipped when the maximum is 0 or less. For example, with a
				// maximum of 86400000 and a timestamp 7200000 ms old, the playlist is FRESH. A
				// timestamp in the future gives a negative age and is treated as STALE. If the
				// store was cancelled without failing, null is returned and the status stays
				// LOADING.
				if ((maxAgeMillisecs > 0L) && ((loadedAgeMillisecs <
				0L) || (loadedAgeMillisecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException x) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	private void savePlaylist(final Playlist playlist, final
	String filename) {
		// Each rejected input skips the store and falls through to the error path below, as does
		// an IOException from save.
		if ((playlist != null) && (filename != null) && !"".equals(
		filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. Because the status is SAVING, onDestroy leaves this store
			// running.
			loader = new Playlist.PlaylistStore(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (final IOException x) {
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	/**
	 * Every transition is persisted right away, so the static status queries reflect progress
	 * while work runs.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(SHARED_PREF_KEY_STATUS, status);
	}
	private void saveStatusPreference(final String key, final
	PlaylistStatus status) {
		final SharedPreferences sharedPref =
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			final SharedPreferences.Editor sharedPrefEditor =
			sharedPref.edit();
			if (sharedPrefEditor != null) {
				sharedPrefEditor.putString(key, status.name());
				// commit() writes synchronously. That is acceptable here because callers run on
				// the worker thread, apart from onCreate-time work.
				sharedPrefEditor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws if the stored string is not a
	 * PlaylistStatus constant name. Because the value persists in preferences, a status left
	 * behind by a run that never finished is still reported.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus savedStatus =
		PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref =
		ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains(
		SHARED_PREF_KEY_STATUS)) {
			savedStatus =
			PlaylistStatus.valueOf(
			sharedPref.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper
	ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status ==
		PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status ==
		PlaylistStatus.EXPANDING);
	}
	/**
	 * A maximum age of 0 disables the staleness check, so any stored playlist that reads
	 * successfully is loaded.
	 */
	static Intent createLoadIntent(final Context context, final
	String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
			context, Audioplayer_1613712525_2ec8fbf8ff_PlaylistManager.class);
		intent.putExtra(Audioplayer_1613712525_2ec8fbf8ff_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1613712525_2ec8fbf8ff_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The status extra gives the reason for the error. The filename and playlist ID are added only
	 * when they are non-null.
	 */
	private void sendErrorBroadcast(final String filename, final
	String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME,
		filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID,
		playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * The preferences file holding the persisted status. Writer and readers must use the same
	 * name.
	 */
	private static final String
	PREFS_NAME = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712525_2ec8fbf8ff.PlaylistManager";
	public static final String
	ACTION_PREFIX = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712525_2ec8fbf8ff.PlaylistManager.";
	public static final String
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX +
	"action.SAVE";
	public static final String
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String
	BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
	"broadcast.PLAYLIST_LOADED";
	public static final String
	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
	"broadcast.PLAYLIST_NOT_LOADED";
	public static final String
	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
	"broadcast.PLAYLIST_EXPANDED";
	public static final String
	BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX +
	"broadcast.ERROR";
	private static final long DEFAULT_MAX_AGE_MILLISECS =
	86400000L;
	/**
	 * Extras use a shorter prefix than actions, so senders and receivers must use these constants
	 * rather than build the keys from ACTION_PREFIX.
	 */
	private static final String
	EXTRA_PREFIX = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.";
	public static final String
	EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String
	EXTRA_MAX_AGE_MILLISECS =
	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String
	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String
	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
	"extra.DESCRIPTIONS_RES_ID";
	public static final String
	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
	"extra.TRACK_TYPES_RES_ID";
	public static final String
	EXTRA_SAVE_AFTER_EXPANDING =
	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String
	EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String
	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String SHARED_PREF_KEY_STATUS =
	"STATUS";
}
