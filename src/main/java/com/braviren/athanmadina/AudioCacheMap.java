package com.braviren.athanmadina;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

// The items of one audio cache file, keyed by url. The map is read and written on the helper
// services' threads too, so it is a concurrent one.
public class AudioCacheMap {
    public interface DeleteResultCallback {
        void onDeleteResult(String url, String filePath, boolean deleted);
    }

    // the map that stands for "no cache"
    public static final AudioCacheMap NULL_MAP = new AudioCacheMap(0, null);

    // told when setCached(url, false) has deleted (or failed to delete) an item's file
    public DeleteResultCallback deleteCallback;
    // told of every change of an item's status
    public AudioCacheApi.StatusListener statusCallback;

    private final ConcurrentHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteResultCallback deleteCallback) {
        this.items = new ConcurrentHashMap<>(capacity);
        this.deleteCallback = deleteCallback;
    }

    private CacheItem find(String url) {
        return url == null ? null : items.get(url);
    }

    // the item of the url, added if the map doesn't hold it yet
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            items.putIfAbsent(url, new CacheItem(url));
            item = items.get(url);
        }
        return item;
    }

    public boolean hasItem(String url) {
        return find(url) != null;
    }

    public boolean isCached(String url) {
        CacheItem item = find(url);
        return item != null && item.cached;
    }

    public String getFilePath(String url) {
        CacheItem item = find(url);
        return item != null ? item.filePath : "";
    }

    public String getFileName(String url) {
        return new File(getFilePath(url)).getName();
    }

    // Android sets java.io.tmpdir to the app's cache folder
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        return item != null ? item : CacheItem.nullItem();
    }

    // Uncaching an item whose file exists deletes that file, and deleteCallback hears the outcome.
    public void setCached(final String url, boolean cached) {
        CacheItem item = item(url);
        final String path = item.filePath;
        boolean wasCached = item.cached;
        item.cached = cached;
        if (wasCached && !cached && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    if (deleteCallback != null) deleteCallback.onDeleteResult(url, path, deleted);
                }
            }).execute(path);
        }
    }

    public void setStatus(String url, CacheItem.ItemStatus status) {
        CacheItem item = item(url);
        CacheItem.ItemStatus previous = item.status;
        item.status = status;
        if (previous != status && statusCallback != null) statusCallback.onStatusChanged(url, status);
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.ItemStatus status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    public void setFilePath(String url, String path) {
        item(url).filePath = path;
    }

    // a path in the cache folder, named after the url's last segment, that neither a file nor
    // another item has yet: "athan.mp3", then "athan-1.mp3", "athan-2.mp3" ...
    public String createFilePath(String url) {
        String name = url.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        if (name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists() || isPathInUse(file.getPath()); i++) {
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) return true;
        }
        return false;
    }

    // adds the other map's items that this one lacks
    public void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.items.values()) {
            items.putIfAbsent(item.url, item);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("url", item.url).put("path", item.filePath)
                        .put("cached", item.cached).put("progress", item.progress)
                        .put("status", item.status.name()));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // adds the items written by writeTo
    public void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = item(object.getString("url"));
                item.filePath = object.getString("path");
                item.cached = object.getBoolean("cached");
                item.progress = object.getInt("progress");
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
