/*
 * Subclasses supply the playlist manager's prefix and class, its load intent, the current playlist
 * and the track-info fields, and this class drives the rest. onCreate registers for the manager's
 * broadcasts and then asks for the saved playlist. A not-loaded reply makes the receiver send an
 * EXPAND request, and the loaded or expanded replies copy the playlist's tracks into the grid. A
 * tap starts a TrackLookup whose listener, from the subclass, fills the fields and calls
 * updateTrackInfoViews and showDialog(2).
 */
package com.Lorvorix.CarSoundRIngtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: lists the tracks of its playlist in a grid and reads the tags of a chosen
 * track, showing dialog 3 while it reads and dialog 2 with what it found. The playlist comes from
 * the screen's own playlist manager: the saved file is loaded, or, the first time, a root playlist
 * is expanded from the app's track arrays and saved.
 */
abstract class PlayerActivity extends Activity {

    /**
     * Extra names use this fixed prefix, not managerPrefix(), so every manager must read the same
     * keys.
     */
    private static final String EXTRA = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.";
    /** The number of columns the grid suggests; large screens may show more. */
    private static final int COLUMNS = 2;

    /**
     * A copy of the current playlist's tracks, which the adapter reads by position.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TrackLookup trackInfoLookup;
    private AlertDialog trackInfoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than PLAYLIST_NOT_LOADED, that is LOADED or EXPANDED, takes the
            // else branch and reads getCurrentPlaylist().
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                Playlist root = new Playlist();
                root.id = "root";
                root.name = getString(R.string.app_name);
                root.title = root.name;
                setCurrentPlaylist(root);
                // The root is made current before EXPAND is sent. The expanded playlist is to be
                // saved under playlistFilename(), the same name onCreate loads from.
                startService(new Intent(managerPrefix() + "action.EXPAND", null, PlayerActivity.this, managerClass())
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA + "FILENAME", playlistFilename())
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                tracks.clear();
                // The list is replaced whole, and notifyDataSetChanged then rebinds every row.
                tracks.addAll(getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /** The manager's action and broadcast prefix, and its class. */
    abstract String managerPrefix();

    abstract Class<?> managerClass();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackLookup.Listener trackLookupListener(AudioItem item);

    abstract CharSequence trackInfoTitle();

    abstract CharSequence trackInfoText();

    String playlistFilename() {
        // getLocalClassName is relative to the package, so for example one subclass loads
        // "Audioplayer_1613712600_b62e209a04.playlist".
        return getLocalClassName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so a quick reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A lookup still running is stopped, so it reports nothing more.
        stopTrackInfoLoading();
        super.onDestroy();
    }

    void showTrackInfo(AudioItem item) {
        // Any earlier lookup is stopped first, so only one runs at a time, and dialog 3 is shown
        // before it starts.
        stopTrackInfoLoading();
        showDialog(3);
        trackInfoLookup = new TrackLookup(item.location, trackLookupListener(item));
        trackInfoLookup.start();
    }

    /** Stops the running lookup, so that it reports nothing more. */
    void stopTrackInfoLoading() {
        if (trackInfoLookup != null) {
            trackInfoLookup.cancel();
        }
    }

    void releaseTrackInfoLookup() {
        // Dropping the reference makes later stopTrackInfoLoading calls do nothing.
        trackInfoLookup = null;
    }

    /** Shows the track fields in dialog 2, once it exists. */
    void updateTrackInfoViews() {
        // The dialog is null until showDialog(2) first creates it. Later showDialog(2) calls reuse
        // the cached dialog without calling onCreateDialog again, so the new fields must be pushed
        // here.
        if (trackInfoDialog != null) {
            trackInfoDialog.setTitle(trackInfoTitle());
            trackInfoDialog.setMessage(trackInfoText());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setIndeterminate(true);
            loading.setMessage(getString(R.string.loading_track_info));
            return loading;
        }
        if (id == 2) {
            // The dialog is kept so updateTrackInfoViews can refresh it.
            trackInfoDialog = new AlertDialog.Builder(this).setTitle(trackInfoTitle()).setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null).create();
            return trackInfoDialog;
        }
        // Ids other than 2 and 3 are left to Activity.
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false)) {
            };
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not bind time, so the click follows
                    // later changes to the list.
                    showTrackInfo(tracks.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
