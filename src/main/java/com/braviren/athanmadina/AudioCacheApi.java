package com.braviren.athanmadina;

import android.app.PendingIntent;

// What a bound client can ask of AudioCacheService (see ServiceBinder).
public interface AudioCacheApi {
    // told of every change of an item's status
    interface StatusListener {
        void onStatusChanged(String id, CacheItem.ItemStatus status);
    }

    void setStatusListener(StatusListener listener);

    boolean hasItem(String url);

    boolean isFileCached(String url);

    String getFilePath(String url);

    String getFileName(String url);

    String getCacheDirectory();

    CacheItem getItem(String url);

    void setItemFlag(String url, boolean isCached);

    void setItemProgressStatus(String url, int progress, CacheItem.ItemStatus status);

    void setItemStatus(String url, CacheItem.ItemStatus status);

    void setItemProgress(String url, int progress);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean deleteFile(String fileId);
}
