package com.Lorvorix.CarSoundRIngtones;

/**
 * What a TrackLookup found: whether the file could be read, and its tags, null where it has none.
 */
final class TrackLookupResult {

    final boolean succeeded;
    final TrackInfo info;

    TrackLookupResult(boolean succeeded, TrackInfo info) {
        this.succeeded = succeeded;
        this.info = info;
    }
}
