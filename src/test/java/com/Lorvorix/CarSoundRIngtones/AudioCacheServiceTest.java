/*
 * Tests AudioCacheService through Robolectric, with a local HTTP server as the source of the
 * downloads. The server sends fixed bytes and holds "/slow" responses at 1000 bytes until the
 * release latch opens. A receiver collects the cache's local broadcasts in a list. Each test
 * drives the service with start intents through command, or by calling its bound methods. It then
 * runs the services the cache starts with runNext and polls with await, which also drains the main
 * looper. Because broadcasts are only added to, a test that expects a second broadcast of the same
 * action must clear the list first.
 */
package com.Lorvorix.CarSoundRIngtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService as the app starts it, with Robolectric running the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String P = "com.Lorvorix.CarSoundRIngtones.";
    /**
     * The file the server sends; it is large enough to be split into a held first part and a later
     * rest.
     */
    static final byte[] SOUND = new byte[20000];

    HttpServer server;
    final CountDownLatch release = new CountDownLatch(1);
    final List<Intent> broadcasts = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    ServiceController<AudioCacheService> cache;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Fills the bytes 0, 1, … 127, -128, … in turn, so a truncated or reordered download fails
        // assertArrayEquals.
        for (int i = 0; i < SOUND.length; i++) SOUND[i] = (byte) i;
        // Port 0 lets the system choose a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a "/slow" exchange blocked on the latch does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares all 20000 bytes up front; the first test expects this length as the
            // notification's progress maximum.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing the first 1000 bytes lets the download report progress above zero while
                // the rest is held.
                out.write(SOUND, 0, 1000);
                out.flush();
                // "/slow" paths hold the rest back until the test releases it.
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    // Bounded at 10 seconds. tearDown also counts down, so no server thread stays
                    // blocked after a test.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(SOUND, 1000, SOUND.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent matches only if the filter holds every one of its categories, so broadcasts
        // that carry the default category need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but not started; start commands come later through command.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(cache);
    }

    /** LocalBroadcastManager outlives a test: its receivers are removed after each. */
    @After
    public void tearDown() {
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind must return a ServiceBinder, whose getService hands back the same service
        // instance the controller holds.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends an intent to the already created service with flags 0 and start id 1, as Android would
     * for a start request.
     */
    void command(String action, String extra, String value) {
        cache.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, idling the main looper each time so that posted
        // work and local broadcasts reach the receiver.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    Intent awaitBroadcast(String name) throws InterruptedException {
        String action = P + "AudioCache.broadcast." + name;
        await(() -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())));
        // Returns the first matching broadcast. A repeated action therefore gives the older intent
        // unless the list was cleared.
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /** Runs the next service started of class cls, as Android would, skipping others. */
    static <S extends Service> ServiceController<S> runNext(Class<S> cls) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each started service is taken off the queue whether it matches or not, so a skipped
            // start of another class is lost for later calls.
            for (Intent i; found[0] == null
                    && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return Robolectric.buildService(cls, found[0]).create().startCommand(0, 1);
    }

    String download(String uri) throws InterruptedException {
        command("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        return awaitBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadRunsInForegroundWithProgressAndLandsInCache() throws Exception {
        String uri = url("/slow/engine.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // The foreground notification is posted when the command arrives, before any downloader
        // has run.
        assertEquals(R.id.audio_download_notification, shadowOf(cache.get()).getLastForegroundNotificationId());
        runNext(FileDownloader.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Can only succeed while the "/slow" server holds the response after its first 1000 bytes.
        await(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        assertEquals(SOUND.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        release.countDown();

        String path = awaitBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        // Foreground ends once the download has finished and been broadcast.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void cachedUriIsNotFetchedAgainAndOfflineStartsNothing() throws Exception {
        String uri = url("/engine.mp3");
        String path = download(uri);
        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A cached URI starts no downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline; both download and delete then return
        // false without starting anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/horn.mp3")));
        assertFalse(service.deleteCachedFile(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void htmlResponseEndsInErrorAndNoFile() throws Exception {
        String uri = url("/engine.html");
        command("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        String message = awaitBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        // Neither the final file nor its ".part" file may remain after the rejected content type.
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertFalse(new File(service.getCachePath(uri) + ".part").exists());
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        String uri = url("/slow/brake.mp3");
        service.download(uri);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uri);
        // The cancel request arrives as another started intent. Here it goes to the running
        // downloader with start id 2 rather than to a new instance.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Lets the held server thread finish, so the downloader's blocked read returns and it can
        // notice the cancel.
        release.countDown();
        await(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertFalse(new File(service.getCachePath(uri) + ".part").exists());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = url("/engine.mp3");
        String path = download(uri);
        command("DELETE", "FROM_URI", uri);
        assertEquals(path, awaitBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsAfterRestartAndMergesAnotherFile() throws Exception {
        String uri = url("/engine.mp3");
        download(uri);
        command("SAVE_CACHE", "FILENAME", "main.cache");
        runNext(AudioCacheSaver.class);
        assertEquals("main.cache", awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        cache.destroy();
        // A new process starts with an empty registry of maps.
        AudioCacheService.registerCacheMap("main.cache", null);

        cache = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(cache);
        // The new instance must not know the URI until the saved file has been loaded.
        assertFalse(service.isDownloaded(uri));
        service.selectFile("main.cache");
        runNext(AudioCacheLoader.class);
        assertEquals("main.cache", awaitBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isDownloaded(uri));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath("http://other/horn.mp3", "/ringtones/horn.mp3");
        other.setPinned("http://other/horn.mp3", true);
        File otherFile = app.getFileStreamPath("other.cache");
        other.writeTo(otherFile);
        // Cleared so that the wait below finds the LOADED broadcast for "other.cache", not the
        // earlier one for "main.cache".
        broadcasts.clear();
        service.loadAndMerge("other.cache");
        runNext(AudioCacheLoader.class);
        assertEquals("other.cache", awaitBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isDownloaded(uri));
        assertTrue(service.isDownloaded("http://other/horn.mp3"));
        // The merge source file is removed after a successful merge, so asking for the same merge
        // again starts no loader.
        await(() -> !otherFile.exists());
        service.loadAndMerge("other.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingCacheFileIsReported() throws Exception {
        service.selectFile("missing.cache");
        runNext(AudioCacheLoader.class);
        // For a missing selected file, the ERROR broadcast carries an empty FILE extra.
        assertEquals("", awaitBroadcast("ERROR").getStringExtra(P + "extra.FILE"));

        service.loadAndMerge("gone.cache");
        runNext(AudioCacheLoader.class);
        // A missing merge source is only flagged, and not asked for again.
        await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.cache", false));
        service.loadAndMerge("gone.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThereByUpdater() throws Exception {
        // The download is requested while "a.cache" is selected, and the selection changes before
        // the downloader runs. The updater then writes the result to "a.cache", and the current
        // map never sees it.
        service.selectFile("a.cache");
        String uri = url("/engine.mp3");
        service.download(uri);
        service.selectFile("b.cache");
        runNext(FileDownloader.class);
        runNext(AudioCacheUpdater.class);
        awaitBroadcast("DOWNLOADED");
        AudioCacheMap a = new AudioCacheMap(10, null);
        // Reads "a.cache" with a separate map, so the check does not depend on the service's own
        // state.
        a.readFrom(app.getFileStreamPath("a.cache"));
        assertTrue(a.isDownloaded(uri));
        assertFalse(service.isDownloaded(uri));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }
}
