/*
 * Runs one set of Robolectric tests against each of three playlist manager services, each loaded
 * by reflection from an id, with its own status method name and one playlist field that its expand
 * must keep. Each test starts the service with action intents built from that manager's prefix and
 * collects the local broadcasts that a receiver registered in setUp hears. The first broadcast
 * after a start marks the end of that job. The manager's current playlist is static state reached
 * through call, and setUp sets it to null so that every test starts without one. Status checks use
 * a broadcast's STATUS extra when it has one, else the manager's stored status.
 */
package com.Lorvorix.CarSoundRIngtones;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the three playlist managers, started by intents as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this constant plus a name and are the same for all three managers, while
     * actions and broadcasts use each manager's own prefix.
     */
    static final String EXTRA = "com.Lorvorix.CarSoundRIngtones.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives the id that names the manager class and its action prefix, the name of
        // its static status method, and the Playlist field checked after an expand; "{0}" labels
        // each run with its id.
        return Arrays.asList(new Object[][] {
            {"1613712525_2ec8fbf8ff", "getStatus", "metadata"},
            {"1613712578_8edbfab516", "readStatus", "author"},
            {"1613712600_b62e209a04", "getStatus", "category"},
        });
    }

    final String prefix;
    final String statusMethod;
    /** A field of the playlist that this manager's EXPAND keeps. */
    final String keptField;
    final Class<?> manager;
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Adds each matching broadcast to the list in arrival order, so index 0 is the earliest one
     * not yet taken.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    ServiceController<? extends Service> service;
    /**
     * Raised before each startCommand so every start of the service gets a new start id.
     */
    int startId;

    public PlaylistManagerTest(String id, String statusMethod, String keptField) throws Exception {
        this.prefix = "com.Lorvorix.CarSoundRIngtones.Audioplayer_" + id + ".PlaylistManager.";
        this.statusMethod = statusMethod;
        this.keptField = keptField;
        // Class.forName throws if no class exists for the id, so a bad row fails at construction
        // and not inside a test.
        this.manager = Class.forName("com.Lorvorix.CarSoundRIngtones.Audioplayer_" + id + "_PlaylistManager");
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Every category an intent carries must be in the filter for it to match, so this lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create runs here; each job is started later through startCommand on this same
        // controller.
        service = Robolectric.buildService((Class<? extends Service>) manager).create();
        // The manager is reached with a null receiver, so its state is static and outlives a test;
        // clearing it here keeps one test's playlist out of the next.
        call("setCurrentPlaylist", (Object) null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.destroy();
    }

    Object call(String method, Object... args) {
        try {
            // Takes the first declared method with a matching name and argument count, without
            // checking argument types.
            for (Method m : manager.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // A null receiver means only static methods can be called this way.
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, and exceptions thrown inside the invoked method, surface as an
            // AssertionError that fails the test.
            throw new AssertionError(e);
        }
    }

    PlaylistStatus status() {
        // The status method's name differs between managers, and both forms take the application
        // as their context.
        return (PlaylistStatus) call(statusMethod, app);
    }

    Playlist current() {
        return (Playlist) call("getCurrentPlaylist");
    }

    Intent intent(String action) {
        // An explicit intent aimed at the manager class, with the action name appended to the
        // manager's prefix.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    /** Starts the manager with intent and returns the broadcast that ends the job. */
    Intent run(Intent intent) throws InterruptedException {
        // Clearing first keeps a leftover broadcast from an earlier job from being taken as this
        // job's result.
        broadcasts.clear();
        service.withIntent(intent).startCommand(0, ++startId);
        AudioCacheServiceTest.await(() -> !broadcasts.isEmpty());
        // Only the first broadcast is removed, so a later one from the same job, such as a save
        // after an expand, stays in the list.
        return broadcasts.remove(0);
    }

    /** Checks the status an error or not-loaded broadcast carries, else the status stored. */
    void assertBroadcast(String name, PlaylistStatus status, Intent broadcast) {
        assertEquals(prefix + "broadcast." + name, broadcast.getAction());
        if (status != null) {
            String carried = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, if a PLAYLIST_SAVED broadcast has no STATUS extra, the expected SAVED
            // is compared with status() instead.
            assertEquals(status.name(), carried != null ? carried : status().name());
        }
    }

    static Playlist root() {
        Playlist root = new Playlist();
        root.id = "root";
        root.name = "Root";
        root.title = "Car sounds";
        root.author = "Lorvorix";
        root.description = "Sounds of cars";
        root.category = "Cars";
        root.metadata = "v1";
        return root;
    }

    Intent expandIntent() {
        // The four resource ids point at parallel arrays of files, titles, descriptions and types
        // that the expand turns into tracks.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void expandFillsTracksKeepsFieldsAndSavesForLaterLoad() throws Exception {
        Playlist root = root();
        call("setCurrentPlaylist", root);
        // With SAVE_AFTER_EXPANDING the job sends PLAYLIST_EXPANDED and then, later,
        // PLAYLIST_SAVED.
        Intent expanded = run(expandIntent().putExtra(EXTRA + "FILENAME", "cars.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertBroadcast("PLAYLIST_EXPANDED", null, expanded);
        assertEquals("root", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        Field played = AudioService.class.getDeclaredField("currentPlaylist");
        played.setAccessible(true);
        // The player's static current playlist must be the very object the manager now holds, not
        // a copy.
        assertSame(playlist, played.get(null));
        // The kept field is read from the public field of both playlists, so each manager is held
        // to its own field.
        assertEquals(Playlist.class.getField(keptField).get(root), Playlist.class.getField(keptField).get(playlist));
        String[] files = app.getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, playlist.tracks.size());
        // Checking the last track shows that all four arrays stayed aligned to their end.
        AudioItem last = playlist.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.location);
        assertEquals("Tyre screech", last.title);
        assertEquals("Tyres screeching on a hard stop", last.description);
        assertEquals("audio/mpeg", last.type);
        // run already removed the expand broadcast, so this waits for the save that follows it.
        AudioCacheServiceTest.await(() -> !broadcasts.isEmpty());
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, broadcasts.get(0));
        assertFalse((Boolean) call("isSavingOrExpanding", app));

        // With no current playlist left, the tracks checked below can only come from the saved
        // file.
        call("setCurrentPlaylist", (Object) null);
        Intent loaded = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "cars.json"));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, loaded);
        assertEquals("root", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(files.length, current().tracks.size());
        assertEquals("Engine start", current().tracks.get(0).title);
        assertFalse((Boolean) call("isLoadingOrExpanding", app));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        Playlist root = root();
        root.tracks.add(new AudioItem("Horn", "/sdcard/Ringtones/horn.mp3", "A horn", "audio/mpeg"));
        call("setCurrentPlaylist", root);
        Intent saved = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, saved);
        assertEquals("saved.json", saved.getStringExtra(EXTRA + "FILENAME"));
        try (InputStream in = app.openFileInput("saved.json")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("horn.mp3"));
        }
    }

    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        call("setCurrentPlaylist", root());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // The file is at least 20 ms old when loaded, past the 10 ms limit, so the load reports
        // STALE.
        Thread.sleep(20);
        Intent stale = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, stale);
        // createLoadIntent loads whatever the age.
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, run((Intent) call("createLoadIntent", app, "old.json")));

        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json")));
        // A LOAD with no FILENAME gives an ERROR broadcast, while the unreadable file below gives
        // PLAYLIST_NOT_LOADED with the same status.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, run(intent("LOAD")));
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, run(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json")));
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() throws Exception {
        // setUp left no current playlist, so both jobs fail.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, run(expandIntent()));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run(intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
    }

    @Test
    public void cancelStopsRunningLoadAndLaterExpand() throws Exception {
        // The file is a pipe: the load waits on it until the test writes the playlist.
        File pipe = app.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        // Needs the mkfifo command; an exit code of 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        broadcasts.clear();
        // Started directly instead of through run, because no broadcast comes while the load is
        // blocked on the pipe.
        service.withIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", "pipe.json")).startCommand(0, ++startId);
        // LOADING shows the load has begun and is waiting on the pipe.
        AudioCacheServiceTest.await(() -> status() == PlaylistStatus.LOADING);
        assertTrue((Boolean) call("isLoadingOrExpanding", app));
        assertFalse((Boolean) call("isExpanding", app));

        service.withIntent(intent("CANCEL")).startCommand(0, ++startId);
        // The cancelled load may close the pipe before reading it, or never open it.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write("{\"id\":\"piped\",\"timestamp\":0,\"tracks\":[]}".getBytes("UTF-8"));
            } catch (IOException e) {
                // Broken pipe: nothing read it.
            }
        });
        // Opening a pipe for writing blocks until a reader opens it, so a daemon thread keeps a
        // writer nobody reads from from holding the JVM open.
        writer.setDaemon(true);
        writer.start();
        AudioCacheServiceTest.await(() -> !broadcasts.isEmpty());
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, broadcasts.get(0));
        // Nothing from the pipe was applied, so the current playlist stays null.
        assertNull(current());

        call("setCurrentPlaylist", root());
        // The cancel also stops this expand, which was started after it; the root playlist's empty
        // track list stays empty.
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, run(expandIntent()));
        assertEquals(0, current().tracks.size());
        // A later job's broadcast comes after all of the cancelled expand's: it sent no other.
        service.withIntent(intent("SAVE").putExtra(EXTRA + "FILENAME", "after.json")).startCommand(0, ++startId);
        AudioCacheServiceTest.await(() -> !broadcasts.isEmpty());
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, broadcasts.get(0));
    }
}
