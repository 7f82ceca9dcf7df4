package com.braviren.athanmadina;

// One url of the audio cache: where its file is kept, whether that file is cached, and how far
// its download has come.
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String filePath = "";
    public boolean cached;
    public int progress;
    public ItemStatus status = ItemStatus.READY;

    public CacheItem(String url) {
        this.url = url;
    }

    // the item reported for a url that the cache doesn't hold
    public static CacheItem nullItem() {
        return new CacheItem("");
    }
}
