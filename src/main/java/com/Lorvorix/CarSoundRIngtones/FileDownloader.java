/*
 * Downloads run one at a time on the IntentService worker thread, while onStartCommand runs on the
 * main thread and can record a cancel at any moment. The two threads share only cancelTimes, a
 * concurrent map from URI to cancel time, which the worker checks before it connects and again
 * after each read. Bytes go to a ".part" file beside TO_PATH, and a rename puts them in place. Any
 * IOException removes the part file and becomes an ERROR broadcast with the message. Each
 * broadcast is local and carries the request's extras, so receivers can match it to their request.
 */
package com.Lorvorix.CarSoundRIngtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on its worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras.
 * The file is written beside TO_PATH and moved there only when it is complete.
 */
public class FileDownloader extends IntentService {

    /**
     * The action, extra and broadcast names are all built on this prefix, so senders and receivers
     * must use the same strings.
     */
    private static final String PREFIX = "com.Lorvorix.CarSoundRIngtones.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Progress broadcasts are at least this far apart, except for the one that reaches the total.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the last cancel request of each URI: downloads asked for before it stop. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, so it exists before any request is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is recorded here on the main thread, so it reaches a download that is running.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // A cancel with no TIMESTAMP takes the current time, so it stops every download of
            // that URI requested up to now. The entry is replaced by later cancels and is never
            // removed here.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // With a cancel at 1000, requests stamped 1000 or earlier stop, and one stamped 1500 runs.
        // A download with no TIMESTAMP counts as 0, so any recorded cancel of its URI stops it.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private Intent broadcastIntent(String name, Intent request) {
        return new Intent(PREFIX + "FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A download has no action; CANCEL was already recorded in onStartCommand.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // The same missing-timestamp default of 0 is what isCancelled compares against.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File toFile = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (isCancelled(fromUri, requestTime)) {
                broadcastManager.sendBroadcast(broadcastIntent("CANCELLED", intent));
                return;
            }
            broadcastManager.sendBroadcast(broadcastIntent("DOWNLOADING", intent));
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(fromUri + ": unacceptable type " + type);
            }
            // This is -1 when the length is unknown, and then only the time interval triggers
            // progress.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, requestTime)) {
                        out.close();
                        // A cancelled download leaves neither the part file nor the target behind.
                        partFile.delete();
                        broadcastManager.sendBroadcast(broadcastIntent("CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    // For a 20000-byte file read as 8192, 8192 and 3616 bytes, the last read makes
                    // progressBytes 20000, which equals the total, so it is reported even inside
                    // the interval.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(broadcastIntent("PROGRESS", intent)
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // The target appears only when it is complete, so a file at TO_PATH is never a partial
            // download from here.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to move " + partFile + " to " + toFile);
            }
            broadcastManager.sendBroadcast(broadcastIntent("DOWNLOADED", intent));
        } catch (IOException e) {
            partFile.delete();
            broadcastManager.sendBroadcast(broadcastIntent("ERROR", intent)
                    .putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
