package com.braviren.athanmadina;

// What a bound client of AudioCacheService (see ServiceBinder) sets to hear of the cache.
public interface AudioCacheApi {
    // told of every change of an item's status
    interface StatusListener {
        void onStatusChanged(String id, CacheItem.ItemStatus status);
    }

    void setStatusListener(StatusListener listener);
}
