/*
 * Reads the artist, album, year and genre tags of one audio file on its own thread, then reports
 * them through its Listener on that same thread. A tag the file lacks becomes an empty string, and
 * a file with all four tags empty gives a successful result with null info. A RuntimeException
 * from the retriever first sends onStatus with ERROR and then a failed result. Each callback is
 * skipped once cancel has been called, so a listener that receives nothing cannot tell a cancel
 * from a lookup still running.
 */
package com.Lorvorix.CarSoundRIngtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of one audio file with the platform's MediaMetadataRetriever on a thread of its
 * own, and hands its listener the result on that thread, unless cancelled first.
 */
final class TrackLookup extends Thread {

    interface Listener {
        void onResult(TrackLookupResult result);

        void onStatus(String message, int code);
    }

    /** The status code of a file that could not be read. */
    static final int ERROR = -1;

    private final String location;
    private final Listener listener;
    private volatile boolean cancelled;

    TrackLookup(String location, Listener listener) {
        super("TrackLookup");
        this.location = location;
        this.listener = listener;
    }

    void cancel() {
        cancelled = true;
    }

    /**
     * extractMetadata gives null for a missing tag; mapping that to "" keeps TrackInfo fields
     * non-null and lets the emptiness check below concatenate them.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackLookupResult result;
        try {
            retriever.setDataSource(location);
            TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
            // Concatenating the four tags is empty only if every tag is empty. For example, a year
            // of "1968" alone keeps the info.
            boolean untagged = (info.artist + info.album + info.year + info.genre).isEmpty();
            result = new TrackLookupResult(true, untagged ? null : info);
        } catch (RuntimeException e) {
            if (!cancelled) {
                listener.onStatus(location + ": " + e.getMessage(), ERROR);
            }
            result = new TrackLookupResult(false, null);
        } finally {
            try {
                // release is declared to throw IOException here. Catching it means the result
                // below is still delivered when releasing fails.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cancellation is checked only at this point and before onStatus. The file read itself is
        // not stopped, only the callbacks.
        if (!cancelled) {
            listener.onResult(result);
        }
    }
}
