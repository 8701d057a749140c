/*
 * Runs playlist load, expand and save jobs in the background as an IntentService, handling one
 * intent at a time and reporting each outcome through local broadcasts. Loading reads a stored
 * playlist and accepts it only if its timestamp is within the requested age. Expanding builds a
 * playlist from the shared current playlist plus four string-array resources, and can save the
 * result afterwards. Each step records its PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can read progress through the static status queries. The
 * static currentPlaylist is the hand-off point: callers set it before an expand or save, and a
 * successful load or expand replaces it.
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

public class Audioplayer_1613712600_b62e209a04_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared by every instance and caller; expand and save read it, and broadcastPlaylistLoaded
	 * and broadcastPlaylistExpanded replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * writes these fields from the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a cancel intent; the load and expand paths read it to report a CANCELLED status.
	 */
	private volatile boolean cancelRequested;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1613712600_b62e209a04_PlaylistManager() {
		super("Audioplayer_1613712600_b62e209a04_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that every broadcast helper can use it, since those helpers only run
		// after onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a load that is running or pending is marked
		// cancelled, so the load path reports it as cancelled.
		if (status != PlaylistStatus.SAVING) {
			boolean cancelStore = false;
			if (playlistStore != null) {
				if (playlistStore.isRunning()) {
					cancelStore = true;
				} else if (playlistStore.isPending()) {
					cancelStore = true;
				}
			}
			if (cancelStore) {
				playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()) {
				playlistExpander.cancel();
			} else if (playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job that
		// onHandleIntent is still working on instead of waiting behind it in the queue.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including cancel, is still queued; the queued cancel does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the limit is 86400000 ms. createLoadIntent passes 0,
				// which loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a playlist that finished loading before
					// the cancel arrived is still reported as cancelled, not loaded.
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Also reached when the store failed without an exception, with
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename never reaches the store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the shared playlist, so a later setCurrentPlaylist call does not
				// change which playlist is expanded.
				Playlist originalPlaylist = currentPlaylist;
				String originalPlaylistId = null;
				String fileName = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					Resources resources = null;
					// All four array IDs must be supplied, because the default 0 names no resource
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME); 
					// Saving is only considered for a non-empty filename. savePlaylist checks null
					// and empty again and reports ERROR_SAVING in those cases.
					final boolean saveAfterExpanding = !"".equals(fileName) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null
							&& (resources = getResources()) != null)
					{
						// Kept in the field so onStartCommand or onDestroy can cancel it
						// mid-expansion; it takes the original's id, title and metadata.
						playlistExpander = new Playlist.PlaylistExpander(
								originalPlaylist.id, originalPlaylist.title);
						final String[] filesArray = resources
								.getStringArray(filesResId);
						final String[] titlesArray = resources
								.getStringArray(titlesResId);
						final String[] descriptionsArray = resources
								.getStringArray(descriptionsResId);
						final String[] trackTypesArray = resources
								.getStringArray(trackTypesResId);
						playlistExpander.description = originalPlaylist.description;
						playlistExpander.imageUri = originalPlaylist.imageUri;
						playlistExpander.author = originalPlaylist.author;
						playlistExpander.category = originalPlaylist.category;
						playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
								.build();
					}
					// A cancelled expander takes priority over a built playlist, in the same way
					// as the load path.
					if  (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which the broadcast also makes
						// current.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Attempts to load the playlist, and determines its freshness.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Each load gets a new store, kept in the field so a cancel or onDestroy can mark it
		// cancelled.
		playlistStore = new Playlist.PlaylistStore();
		try {
			// Taken before the read, so the time spent loading is not counted in the age.
			final long now = System.currentTimeMillis();
			playlistStore.load(this, fileName);
			// A cancelled load sets no status here, which leaves LOADING for onHandleIntent to
			// replace with CANCELLED_LOADING.
			if (!playlistStore.isCancelled()) {
				if (!playlistStore.hasFailed()) {
					final long ageMillisecs = now - playlistStore.timestamp;
					// With a limit of 86400000 and a timestamp 1000 ms before now, the age is 1000
					// and the playlist is FRESH. A timestamp after now gives a negative age, which
					// is STALE. A limit of 0 or less skips the check.
					if (maxAgeMillisecs <= 0
							|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)
						)
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Must be caught before IOException, of which it is a subclass, to report NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Broadcasts a message indicating that the specified
	 * playlist has been loaded and passes the id of the playlist as
	 * an extra.
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the shared playlist before sending, so receivers calling getCurrentPlaylist
			// see the loaded one.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Broadcasts a message indicating that the playlist could not
	 * be loaded.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so receivers
		// can tell why nothing was loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves this playlist to the file with the specified name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty filename, a null playlist, or a failed save all fall through to
		// ERROR_SAVING and an error broadcast; the early return keeps a success from reaching
		// them.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field while the status is SAVING means onDestroy leaves this store
			// alone.
			playlistStore = new Playlist.PlaylistStore(playlist);
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts an error message carrying the current status.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which job failed and in which way, such as
		// CANCELLED_EXPANDING or ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts a message indicating that the specified
	 * playlist has been expanded and passes the id of the expanded
	 * playlist as an extra.
	 */
	private void broadcastPlaylistExpanded(Playlist rootPlaylist) {
		if (rootPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = rootPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, rootPlaylist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so that the static getStatus can report progress to components that have no
		// reference to this service.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String statusEntryName, PlaylistStatus status) {
		SharedPreferences prefsContext = getSharedPreferences("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager", MODE_PRIVATE);
		if (prefsContext != null) {
			SharedPreferences.Editor editor = prefsContext.edit();
			if (editor != null) {
				editor.putString(statusEntryName, status.name());
				// commit runs synchronously on the worker thread, so getStatus already sees the
				// new value when the following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefsContext = contextWrapper.getSharedPreferences("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager", MODE_PRIVATE);
		if (prefsContext != null && prefsContext.contains("STATUS")) {
			// Returns UNKNOWN when nothing has been stored yet; valueOf throws
			// IllegalArgumentException if the stored string names no constant.
			status = PlaylistStatus.valueOf(prefsContext.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates and returns an intent for invoking this service to load a playlist
	 * regardless of its age.
	 * @param context The current context.
	 * @param fileName The name of the playlist file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp
		// is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613712600_b62e209a04_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the prefix shared by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() { return "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712600_b62e209a04.PlaylistManager."; }
}
