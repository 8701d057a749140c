package com.Lorvorix.CarSoundRIngtones;

/**
 * A source of cache events: its listeners hear of every status change of a cached URI.
 */
public interface CacheEventSource {

    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
