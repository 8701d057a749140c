/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist, rejects it as
 * stale when it is older than a max age, and on success makes it the static current playlist. An
 * expand builds a fuller playlist from the current one plus four string-array resources, makes it
 * current and can then save it; a save writes the current playlist to a named file. Every status
 * change goes through setStatus, which also stores it in shared preferences so the static
 * is-helpers can read progress from any context. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags the store or expander in use while the worker is still busy.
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

public class Audioplayer_1613712578_8edbfab516_PlaylistManager extends IntentService
{

	/**
	 * Store and expander of the job in progress; volatile because onStartCommand and onDestroy
	 * read and cancel them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so once it is set, later LOAD and
	 * EXPAND intents handled by the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, SAVE
	 * writes it, and other classes reach it through the accessors below.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1613712578_8edbfab516_PlaylistManager()
	{
		super("Audioplayer_1613712578_8edbfab516_PlaylistManager");
		// Only the field is set here; the stored preference keeps its previous value until the
		// first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// When the status is SAVING the store is left alone so the write can complete; otherwise a
		// loading or saving store is marked cancelled, and a started or running expander is
		// cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
		// intent arrives, while onHandleIntent would only see it after the current job finished.
		if(intent != null && "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();
		if("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns the
			// age check in loadPlaylist off.
			long maxAge = intent.getLongExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else
			{
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result, so a playlist read just before a
				// CANCEL is dropped and reported as CANCELLED_LOADING.
				if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else
				if(playlist == null)
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				} else
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Becomes current only on a successful, uncancelled load; failures leave the
					// previous current playlist in place.
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILENAME", fileName);
					loadedIntent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}
			}
		} else
		if("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so a concurrent setCurrentPlaylist cannot change the source
			// midway; expansion needs a playlist loaded or set beforehand.
			Playlist original = currentPlaylist;
			if(original == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = original.id;
			int filesResId = intent.getIntExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILENAME");
			// Saving is requested only with SAVE_AFTER_EXPANDING true and a file name that is not
			// empty; savePlaylist still rejects a null name with ERROR_SAVING.
			boolean saveAfterExpanding = false;
			if(!"".equals(fileName) && intent.getBooleanExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				saveAfterExpanding = true;
			Playlist expanded = null;
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else
			if(original != null)
			{
				Resources resources = getResources();
				if(resources != null)
				{
					// Each of the four resource ids must name an existing string array, since the
					// int extras default to 0, which names none and makes getStringArray throw.
					playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
					String files[] = resources.getStringArray(filesResId);
					String titles[] = resources.getStringArray(titlesResId);
					String descriptions[] = resources.getStringArray(descriptionsResId);
					String trackTypes[] = resources.getStringArray(trackTypesResId);
					playlistExpander.title = original.title;
					playlistExpander.author = original.author;
					playlistExpander.description = original.description;
					playlistExpander.imageUri = original.imageUri;
					// The expanded playlist keeps the original's id, name, title, author,
					// description and image, and takes its tracks from the four arrays.
					expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			// Checked before the result, so a CANCEL during addTracks or build reports
			// CANCELLED_EXPANDING even if a playlist was built.
			if(playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else
			if(expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the expansion first, then the playlist becomes current and
				// is broadcast; the save, when asked for, runs last.
				AudioService.onPlaylistExpanded(expanded);
				Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expanded;
				expandedIntent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				localBroadcastManager.sendBroadcast(expandedIntent);
				if(saveAfterExpanding)
					savePlaylist(expanded, fileName);
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else
		if("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at this moment; a null playlist or a missing name
			// ends as ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILENAME"));
		} else
		if("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		playlistLoader = new Playlist.PlaylistStore();
		Playlist playlist = null;
		try
		{
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// A cancelled load sets no status here and returns null; onHandleIntent then reports
			// it as CANCELLED_LOADING.
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
			{
				// Example: maxAge 86400000 and a timestamp 25 hours before now give age 90000000,
				// which exceeds maxAge, so the status becomes STALE and null is returned.
				long age = now - playlistLoader.timestamp;
				// A positive max age rejects playlists that are too old or dated in the future
				if (maxAge > 0L && (age < 0L || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
				} else
				{
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistLoader.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException filenotfoundexception)
		{
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// gets its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;

	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The store becomes playlistLoader so a CANCEL during the write can flag it; onDestroy
		// leaves it alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistStore(playlist);
		try
		{
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
			// Returning here skips the error path below, which is reached only when save throws.
			return;
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		// Every status change is stored at once, so readStatus in other components sees the latest
		// state.
		writeStatusPreference("STATUS", status);
	}

	private void writeStatusPreference(String key, PlaylistStatus playliststatus)
	{
		SharedPreferences sharedpreferences = getSharedPreferences("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager", MODE_PRIVATE);
		if(sharedpreferences == null)
			return;
		SharedPreferences.Editor editor = sharedpreferences.edit();
		if(editor != null)
		{
			editor.putString(key, playliststatus.name());
			// commit writes synchronously on the worker thread, so the stored value is in place
			// before the next step runs.
			editor.commit();
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	{
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager", MODE_PRIVATE);
		// A null preferences object or an absent key yields UNKNOWN; the stored text is the enum
		// name written by writeStatusPreference.
		if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
			return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		else
			return PlaylistStatus.UNKNOWN;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.action.LOAD", null, context, Audioplayer_1613712578_8edbfab516_PlaylistManager.class);
		intent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 disables the staleness check, so intents built here load a playlist of
		// any age.
		intent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell which step failed and
		// how.
		intent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null)
			intent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null)
			intent.putExtra("com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Prefix of the action and broadcast names only; extra keys use the shorter
	 * "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra." prefix.
	 */
	public static String getNamePrefix()
	{
		return "com.Lorvorix.CarSoundRIngtones.Audioplayer_1613712578_8edbfab516.PlaylistManager.";
	}

}
