/*
 * Ties the generic PlayerActivity to one playlist manager and shows details of a chosen track. The
 * manager hooks forward to static methods of Audioplayer_1613712578_8edbfab516_PlaylistManager, so
 * the current playlist is kept there and not in the activity. A track info request gets a
 * LookupListener bound to the chosen item. Its result reaches handleTrackResult on the lookup's
 * thread, which posts one of three runnables to the main thread. Those runnables either fill the
 * dialog fields that trackInfoTitle and trackInfoText read and show dialog 2, or show a toast on
 * failure.
 */
package com.Lorvorix.CarSoundRIngtones;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player that lists the tracks of Audioplayer_1613712578_8edbfab516_PlaylistManager's playlist
 * and shows a chosen track's title, artist, album, genre and description.
 */
public class Audioplayer_1613712578_8edbfab516 extends PlayerActivity {

    /**
     * The dialog fields are written only on the main thread, by InfoCallback or InfoRunnable, just
     * before showDialog(2), so dialog 2 shows the last track chosen.
     */
    String dialogTitle = "";
    String dialogArtist = "";
    String dialogAlbum = "";
    String dialogGenre = "";
    String dialogComment = "";
    String dialogDescription = "";
    /** Set once the dialog fields hold the chosen track's info. */
    boolean showingTrackInfo;
    /** The last error message of a lookup. */
    String errorMessage;

    /**
     * Each manager hook forwards to the manager's statics, so every instance of this activity sees
     * the same playlist.
     */
    @Override
    String managerPrefix() {
        return Audioplayer_1613712578_8edbfab516_PlaylistManager.getNamePrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1613712578_8edbfab516_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613712578_8edbfab516_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1613712578_8edbfab516_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1613712578_8edbfab516_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A new listener for each lookup holds the AudioItem, so a late result still describes the
     * track that was asked for.
     */
    @Override
    TrackLookup.Listener trackLookupListener(AudioItem item) {
        return new LookupListener(this, item);
    }

    @Override
    CharSequence trackInfoTitle() {
        return dialogTitle;
    }

    @Override
    CharSequence trackInfoText() {
        // The format string takes five arguments in this order. dialogComment is always empty
        // here, because both fillers clear it.
        return getString(R.string.track_tags_with_genre, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription);
    }

    /** Called on the lookup's thread: the main thread shows the tags, the bare item, or a toast. */
    private void handleTrackResult(final AudioItem item, final TrackLookupResult result) {
        // A failed read comes first: when succeeded is false the toast is shown even if info is
        // set.
        if (!result.succeeded) {
            runOnUiThread(new ErrorToastRunnable(this));
        } else if (result.info == null) {
            runOnUiThread(new InfoRunnable(this, item));
        } else {
            runOnUiThread(() -> new InfoCallback(this, item).onTrackInfo(result.info));
        }
    }

    static final class LookupListener implements TrackLookup.Listener {
        final AudioItem item;
        final Audioplayer_1613712578_8edbfab516 player;

        LookupListener(Audioplayer_1613712578_8edbfab516 activity, AudioItem item) {
            player = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackLookupResult result) {
            player.handleTrackResult(item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 store the message as errorMessage. Every other code is ignored.
            if (code == -3 || code == TrackLookup.ERROR) {
                player.errorMessage = message;
            }
        }
    }

    /** Fills the dialog fields from a lookup result and shows dialog 2. */
    static final class InfoCallback implements TrackInfoListener {
        final AudioItem item;
        final Audioplayer_1613712578_8edbfab516 player;

        InfoCallback(Audioplayer_1613712578_8edbfab516 activity, AudioItem item) {
            player = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Each runnable removes dialog 3 first, so that dialog is gone before dialog 2 or the
            // toast appears.
            player.removeDialog(3);
            player.stopTrackInfoLoading();
            player.dialogTitle = item.title;
            // A null info clears the tags, so values from an earlier track never stay beside this
            // title.
            if (info != null) {
                player.dialogArtist = info.artist;
                player.dialogAlbum = info.album;
                player.dialogGenre = info.genre;
            } else {
                player.dialogArtist = "";
                player.dialogAlbum = "";
                player.dialogGenre = "";
            }
            player.dialogComment = "";
            player.dialogDescription = item.description;
            player.updateTrackInfoViews();
            player.showingTrackInfo = true;
            // Unlike InfoRunnable, this releases the lookup only after the fields and views are
            // updated.
            player.releaseTrackInfoLookup();
            player.showDialog(2);
        }
    }

    /** Shows dialog 2 with only the item's title and description, without lookup data. */
    static final class InfoRunnable implements Runnable {
        final AudioItem item;
        final Audioplayer_1613712578_8edbfab516 player;

        InfoRunnable(Audioplayer_1613712578_8edbfab516 activity, AudioItem item) {
            player = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            player.stopTrackInfoLoading();
            player.releaseTrackInfoLookup();
            player.dialogTitle = item.title;
            player.dialogArtist = "";
            player.dialogAlbum = "";
            player.dialogGenre = "";
            player.dialogComment = "";
            player.dialogDescription = item.description;
            player.updateTrackInfoViews();
            player.showingTrackInfo = true;
            player.showDialog(2);
        }
    }

    static final class ErrorToastRunnable implements Runnable {
        final Audioplayer_1613712578_8edbfab516 player;

        ErrorToastRunnable(Audioplayer_1613712578_8edbfab516 activity) {
            player = activity;
        }

        @Override
        public final void run() {
            // Only dialog 3 goes away. The dialog fields and showingTrackInfo keep the previous
            // track's values.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
