package com.Lorvorix.CarSoundRIngtones;

/**
 * One cached URI: the path of its file, its download status and progress, and whether it is
 * pinned. A pinned item keeps its file when the cache map evicts entries.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
