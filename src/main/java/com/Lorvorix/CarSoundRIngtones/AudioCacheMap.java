package com.Lorvorix.CarSoundRIngtones;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of downloaded audio: URI to CacheItem, least recently used first. Past maxSize entries
 * the least recently used unpinned entry is evicted and its file deleted. The saver, loader and
 * updater services write and read it as one line of JSON in a private file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String toPath, boolean deleted);
    }

    /** A map that is never the current one: AudioCacheService replaces it before use. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public DeleteListener deleteListener;
    public CacheEventSource.CacheStatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** Returns the item of uri, adding it, and evicting past maxSize, if it is new. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict(uri);
        }
        return item;
    }

    private void evict(String newUri) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (!item.pinned && !entry.getKey().equals(newUri)) {
                it.remove();
                File file = new File(item.filePath);
                if (item.filePath.length() > 0 && file.exists() && deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), item.filePath, file.delete());
                }
            }
        }
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filePath.length() > 0;
    }

    /** A downloaded file is pinned: the download sets the pin and deleting the file clears it. */
    public synchronized boolean isDownloaded(String uri) {
        return isCached(uri) && items.get(uri).pinned;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    /** The path a download of uri would take: its file's path, or a new one. */
    public synchronized String getDownloadPath(String uri) {
        return isCached(uri) ? getFilePath(uri) : generateFilePath(uri);
    }

    /** A file in getDirectory() named after the URI's last segment, behind the URI's hash. */
    public String generateFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** The device's public Ringtones folder. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath();
    }

    /** Copies every entry of other into this map, replacing the entries of the same URIs. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem to = item(entry.getKey());
                to.filePath = from.filePath;
                to.status = from.status;
                to.progress = from.progress;
                to.pinned = from.pinned;
            }
        }
    }

    public synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.filePath)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("pinned", item.pinned));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /** Adds the entries of a file that writeTo wrote; a missing file throws FileNotFoundException. */
    public synchronized void readFrom(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
        try {
            JSONArray array = new JSONArray(String.valueOf(reader.readLine()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = item(o.getString("uri"));
                item.filePath = o.getString("path");
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.pinned = o.getBoolean("pinned");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        } finally {
            reader.close();
        }
    }
}
