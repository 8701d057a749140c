/*
 * Runs each generated player activity, found by reflection from its id, together with the playlist
 * manager service it starts. Each run builds the activity with setup, runs the manager starts
 * through AudioCacheServiceTest.runNext, and waits on the track list's adapter. One test covers
 * the first start and the later reload from a saved file. The other tests save a one-track
 * playlist, click the track, and check the dialog or toast built from the tags that Robolectric's
 * metadata shadow supplies. The two parameter rows differ only in which tag line and item field
 * their player shows.
 */
package com.Lorvorix.CarSoundRIngtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** Each player activity as Android starts a launcher activity, with its playlist manager run. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Names each run by its player id; the other two columns are the expected lines of the track
     * dialog.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {
            {"1613712600_b62e209a04", "Year: 1968", "/sdcard/Ringtones/engine_start.mp3"},
            {"1613712578_8edbfab516", "Genre: Rock", "A V8 engine starting up"},
        });
    }

    final Class<? extends PlayerActivity> player;
    final Class<? extends Service> manager;
    /** The line of dialog 2 that is this player's own, and the item's field it shows. */
    final String tagLine;
    final String itemLine;
    ActivityController<? extends PlayerActivity> controller;

    @SuppressWarnings("unchecked")
    public PlayerTest(String id, String tagLine, String itemLine) throws Exception {
        // The activity and its manager are found from the id alone, through the class-name pattern
        // shown here.
        player = (Class<? extends PlayerActivity>) Class.forName("com.Lorvorix.CarSoundRIngtones.Audioplayer_" + id);
        manager = (Class<? extends Service>) Class.forName("com.Lorvorix.CarSoundRIngtones.Audioplayer_" + id + "_PlaylistManager");
        this.tagLine = tagLine;
        this.itemLine = itemLine;
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void firstStartExpandsAndSavesThenLaterStartLoads() throws Exception {
        controller = Robolectric.buildActivity(player).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.track_list);
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        // A first start must be followed by two manager starts; runNext would time out waiting for
        // the second if it never came.
        AudioCacheServiceTest.runNext(manager);
        AudioCacheServiceTest.runNext(manager);
        AudioCacheServiceTest.await(() -> list.getAdapter().getItemCount() == 3);
        AudioCacheServiceTest.await(() -> controller.get().getFileStreamPath(controller.get().playlistFilename()).exists());
        // Advances the main looper by a second so that the list lays out its children before child
        // 0 is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Engine start", ((TextView) list.getChildAt(0)).getText().toString());
        controller.destroy();

        controller = Robolectric.buildActivity(player).setup();
        RecyclerView reloaded = (RecyclerView) controller.get().findViewById(R.id.track_list);
        AudioCacheServiceTest.runNext(manager);
        AudioCacheServiceTest.await(() -> reloaded.getAdapter().getItemCount() == 3);
        // The second start starts the manager once, and no further service starts after that.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Starts the player from its saved playlist and chooses the first track. */
    void chooseFirstTrack() throws Exception {
        Playlist saved = new Playlist();
        saved.id = "root";
        saved.tracks.add(new AudioItem("Engine start", "/sdcard/Ringtones/engine_start.mp3", "A V8 engine starting up", "audio/mpeg"));
        // Saved under the name the player reads, so the list then shows this single track without
        // expanding.
        new Playlist.PlaylistStore(saved).save(RuntimeEnvironment.getApplication(), player.getSimpleName() + ".playlist");
        controller = Robolectric.buildActivity(player).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.track_list);
        AudioCacheServiceTest.runNext(manager);
        AudioCacheServiceTest.await(() -> list.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.getChildAt(0).performClick();
        // The progress dialog shows while the track lookup runs in the background.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits for dialog 2, checks it shows the track's title, and returns its message. */
    String awaitTrackInfo() throws Exception {
        // Finishes once a dialog other than the progress dialog is the latest one.
        AudioCacheServiceTest.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dialog 3 must never have been created in either the tagged or the untagged case.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertEquals("Engine start", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void chosenTrackShowsItsTags() throws Exception {
        String location = "/sdcard/Ringtones/engine_start.mp3";
        // The shadow returns these tags for this path, so the lookup reads them without a real
        // file.
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lorvorix");
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garage");
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_YEAR, "1968");
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        chooseFirstTrack();
        String message = awaitTrackInfo();
        // tagLine is "Year: 1968" for one player and "Genre: Rock" for the other. itemLine is the
        // track's location or description, matching what each player shows.
        assertTrue(message, message.contains("Artist: Lorvorix\nAlbum: Garage\n" + tagLine));
        assertTrue(message, message.endsWith(itemLine));
    }

    @Test
    public void untaggedTrackShowsItsItemOnlyAndUnreadableOneAToast() throws Exception {
        chooseFirstTrack();
        String message = awaitTrackInfo();
        // With no tags registered, the dialog still appears, with empty artist and album lines.
        assertTrue(message, message.startsWith("Artist: \nAlbum: \n"));
        assertTrue(message, message.endsWith(itemLine));

        // Setting a data source for this path now throws, so the lookup reports a status error
        // instead of a result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Ringtones/engine_start.mp3"),
                new IllegalArgumentException("unreadable"));
        // The first activity is destroyed here because chooseFirstTrack replaces controller, and
        // tearDown destroys only the last one.
        controller.destroy();
        chooseFirstTrack();
        AudioCacheServiceTest.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }
}
