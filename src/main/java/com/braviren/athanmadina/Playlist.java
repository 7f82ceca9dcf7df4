/*
 * A Playlist is built either by PlaylistLoader.load, which parses a saved JSON file and sets the
 * loader's state, timestamp and playlist, or by PlaylistExpander, which collects header fields and
 * parallel track arrays until build. save writes the loader's playlist back with a fresh
 * timestamp. Both helpers keep a volatile state that another thread may set to CANCELLED; load and
 * setTracks check it as they go, and neither done nor build turns CANCELLED into DONE.
 */
package com.braviren.athanmadina;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads one from, and writes one to, a JSON file in the
 * app's files folder (or at an absolute path); PlaylistExpander builds one from track arrays.
 */
public class Playlist {

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file= file;
            this.title= title;
            this.description= description;
            this.trackType= trackType;
        }
    }

    public final String id;
    public final String name;
    public final String description;
    public final String artwork;
    public final String author;
    public final String category;
    /**
     * The list is stored as given: every Playlist made from one loader shares that loader's list,
     * while build passes in a fresh copy.
     */
    public final List<Track> tracks;

    private Playlist(String id, String name, String description, String artwork, String author,
                     String category, List<Track> tracks) {
        this.id= id;
        this.name= name;
        this.description= description;
        this.artwork= artwork;
        this.author= author;
        this.category= category;
        this.tracks= tracks;
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader) {
        // loader.playlist stays null until a load succeeds unless the loader was given a playlist;
        // if it is null, this throws NullPointerException.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.description,
                loader.playlist.artwork, loader.playlist.author, loader.playlist.category,
                loader.playlist.tracks);
    }

    public static class PlaylistLoader {

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // CANCELLED may be set from another thread while a load runs
        public volatile FileState state= FileState.PENDING;
        // when the file was saved, in milliseconds since the epoch
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist= playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * An absolute name is used as is; a relative one such as "list.json" is resolved in the
         * app's files folder.
         */
        private static File file(Context context, String name) {
            File file= new File(name);
            return file.isAbsolute() ? file : new File(context.getFilesDir(), name);
        }

        private void done() {
            if (!isCancelled())
                state= FileState.DONE;
        }

        public void load(Context context, String name) throws IOException {
            // RUNNING is set without a check, so a CANCELLED state set before load starts is
            // overwritten and the load goes ahead.
            state= FileState.RUNNING;
            StringBuilder text= new StringBuilder();
            try (Reader reader= new InputStreamReader(new FileInputStream(file(context, name)), "UTF-8")) {
                char[] buffer= new char[8192];
                for (int count; (count= reader.read(buffer)) >= 0; ) {
                    // Checked after each read: a cancelled load returns with state CANCELLED,
                    // leaving timestamp and playlist as they were.
                    if (isCancelled())
                        return;
                    text.append(buffer, 0, count);
                }
            }
            try {
                // JSON errors are not thrown: the caller sees them only as state FAILED, while
                // read errors above propagate as IOException.
                JSONObject object= new JSONObject(text.toString());
                JSONArray array= object.getJSONArray("tracks");
                List<Track> tracks= new ArrayList<>();
                for (int i= 0; i < array.length(); i++) {
                    JSONObject track= array.getJSONObject(i);
                    // optString with a null fallback leaves absent fields null rather than empty.
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // A missing timestamp fails before anything is stored; a missing id fails after
                // timestamp is set, with playlist unchanged.
                timestamp= object.getLong("timestamp");
                playlist= new Playlist(object.getString("id"), object.optString("name", null),
                        object.optString("description", null), object.optString("artwork", null),
                        object.optString("author", null), object.optString("category", null), tracks);
                done();
            } catch (JSONException e) {
                state= FileState.FAILED;
            }
        }

        public void save(Context context, String name) throws IOException {
            state= FileState.RUNNING;
            // Taken before the write and kept even if the write fails.
            timestamp= System.currentTimeMillis();
            try {
                JSONArray tracks= new JSONArray();
                for (Track track : playlist.tracks) {
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out of the file and load reads them back as null.
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject object= new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("author", playlist.author)
                        .put("category", playlist.category).put("tracks", tracks);
                try (OutputStream out= new FileOutputStream(file(context, name))) {
                    out.write(object.toString().getBytes("UTF-8"));
                }
                done();
            } catch (JSONException e) {
                // Unlike load, save both marks FAILED and throws.
                state= FileState.FAILED;
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        // CANCELLED may be set from another thread while the expander runs
        public volatile ExpandState state= ExpandState.PENDING;
        /**
         * Read only by build, so they can be set any time before it.
         */
        public String description;
        public String artwork;
        public String author;
        public String category;
        private final String id;
        private final String name;
        private final List<Track> tracks= new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id= id;
            this.name= name;
        }

        public void cancel() {
            state= ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Item i of each array makes track i; an array's items past the shortest one's are left
         * out.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a cancelled expander stays CANCELLED
            // and ends with no tracks, since the list is cleared before the loop.
            if (state == ExpandState.PENDING)
                state= ExpandState.RUNNING;
            // For example 3 files, 3 titles, 2 descriptions and 3 types give 2 tracks.
            int count= Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
            // Each call replaces the tracks rather than adding to them.
            tracks.clear();
            for (int i= 0; i < count && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            // A cancelled expander still returns a playlist holding whatever tracks were added;
            // isCancelled tells the caller which case it got.
            if (!isCancelled())
                state= ExpandState.DONE;
            // The copy keeps a later setTracks on this expander from changing a playlist already
            // built.
            return new Playlist(id, name, description, artwork, author, category, new ArrayList<>(tracks));
        }
    }
}
