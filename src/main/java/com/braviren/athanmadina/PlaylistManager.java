/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences under "STATUS", so other components can check progress
 * with the static isLoading, isExpanding and isSaving helpers. A successful load or expand is kept
 * in the static lastPlaylist, and both EXPAND and SAVE use that as their source, so a LOAD or
 * setLastPlaylist has to come first. A CANCEL request is caught in onStartCommand, where it sets
 * the cancelled flag, cancels the current loader or expander and stops the service.
 */
package com.braviren.athanmadina;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME=
            "com.braviren.athanmadina.";
    /**
     * Also prefixes every action and broadcast name below, so changing it changes those names as
     * well.
     */
    private static final String PREFS_NAME=
            PACKAGE_NAME + "Audioplayer_1610389988_de09810cf2.PlaylistManager";

    //region Messages

    public static final String BROADCAST_AFFIX=
            ".broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED=
            PREFS_NAME + BROADCAST_AFFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED=
            PREFS_NAME + BROADCAST_AFFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFS_NAME + BROADCAST_AFFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED=
            PREFS_NAME + BROADCAST_AFFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR=
            PREFS_NAME + BROADCAST_AFFIX + "ERROR";

    //endregion

    //region Commands

    private static final String ACTION_AFFIX=
            ".action.";
    public static final String ACTION_LOAD=
            PREFS_NAME + ACTION_AFFIX + "LOAD";
    public static final String ACTION_EXPAND=
            PREFS_NAME + ACTION_AFFIX + "EXPAND";
    public static final String ACTION_SAVE =
            PREFS_NAME + ACTION_AFFIX + "SAVE";
    public static final String ACTION_CANCEL =
            PREFS_NAME + ACTION_AFFIX + "CANCEL";

    //endregion

    //region Extras

    private static final String EXTRA_AFFIX=
            "PlaylistManager.extra.";
    /**
     * Extra keys start with PACKAGE_NAME, unlike actions and broadcasts, which start with
     * PREFS_NAME.
     */
    private static final String EXTRA_FILENAME =
            PACKAGE_NAME + EXTRA_AFFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS=
            PACKAGE_NAME + EXTRA_AFFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            PACKAGE_NAME + EXTRA_AFFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PACKAGE_NAME + EXTRA_AFFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE_NAME + EXTRA_AFFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE_NAME + EXTRA_AFFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE_NAME + EXTRA_AFFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            PACKAGE_NAME + EXTRA_AFFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            PACKAGE_NAME + EXTRA_AFFIX + "PLAYLIST_ID";

    //endregion

    // api shared state
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile so the main
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, which run on the main thread, set this loader
     * or expander to cancelled while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request; checked after a load and before an expansion is built.
     */
    private volatile boolean cancelled;

    // last loaded or expanded playlist, kept in memory
    private static Playlist lastPlaylist;

    public PlaylistManager() {
        // The name given to the IntentService is used for its worker thread.
        super("PlaylistManager");
    }

    //region Private methods

    private Playlist loadPlaylist(String pathFileName, long maxAge) {

        // Returns a playlist only when the load was not cancelled, did not fail and passed the age
        // check; otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or
        // still LOADING after a cancel or a FAILED state.
        Playlist result= null;

        // Stored in the field before loading starts, so a cancel arriving during the load can
        // reach this loader.
        fileLoader= new Playlist.PlaylistLoader();

        try {

            long now= System.currentTimeMillis();

            fileLoader.load(this, pathFileName);

            if ((!fileLoader.isCancelled()) &&
                    (fileLoader.state != Playlist.PlaylistLoader.FileState.FAILED)) {

                long elapsed= now - fileLoader.timestamp;

                // A maxAge of zero or below turns the age check off. With the default of
                // 86,400,000 ms (24 hours), a timestamp 25 hours old gives an elapsed time of
                // 90,000,000 and the playlist is STALE; a timestamp later than now gives a
                // negative elapsed time and is STALE too.
                if ((maxAge <= 0L) || ((elapsed >= 0L) &&
                        (elapsed <= maxAge))) {

                    result= new Playlist(fileLoader);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);

                } else {

                    setStatus(PlaylistStatus.STALE);
                }
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    //endregion

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, then the same value is written to preferences, so the static
        // readers and this instance agree.
        this.status= status;
        saveStatus("STATUS", status);
    }

    private void savePlaylist(Playlist playlist, String pathAndFileName) {

        // A null playlist (no LOAD yet) or a null or empty name ends with ERROR_SAVING and an
        // error broadcast that carries no playlist id.
        if ((playlist == null) ||
                (pathAndFileName == null) ||
                ("".equals(pathAndFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(pathAndFileName, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces fileLoader; while status is SAVING, onDestroy leaves this loader running.
            fileLoader= new Playlist.PlaylistLoader(playlist);

            try {

                fileLoader.save(this, pathAndFileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(pathAndFileName);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(pathAndFileName, null);

            }
        }
    }

    /**
     * Carries the current status name so a receiver can tell which step failed; the file name and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent= new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME,filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String pathFileName) {
        Intent intent= new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, pathFileName);
        broadcastManager.sendBroadcast(intent);
    }

    //region API

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist value) {
        lastPlaylist= value;
    }

    /**
     * Sets a max age of 0, so a file built from this intent loads regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String pathFileName) {

        Intent result= new Intent(ACTION_LOAD, null, context, PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, pathFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts both as loading and as saving, because an expansion may end with a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status=readStatus(wrapper);
        return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status= readStatus(wrapper);
        return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    /**
     * The name of the preferences that hold the status (see saveStatus and readStatus).
     */
    public static String getPrefsName() { return PREFS_NAME; }

    //endregion

    //region Shared preferences

    private void saveStatus(String statusKey, PlaylistStatus status) {

        // The key must match the "STATUS" key read in readStatus.
        SharedPreferences prefs=getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        // commit writes synchronously, so the new status is stored before the request moves on.
        SharedPreferences.Editor editor= null;

        if (prefs != null) {
            editor= prefs.edit();
            if (editor!=null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus result= PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")) ) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    //endregion

    //region Overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this, so they only work after onCreate has run.
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running or pending load is cancelled when the service is destroyed, but not while
        // saving, so a save is never cut short here.
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null) && ((fileLoader.state == Playlist.PlaylistLoader.FileState.PENDING) ||
                    (fileLoader.state == Playlist.PlaylistLoader.FileState.RUNNING)))

                fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

        }

        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))

            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Called on the worker thread for one queued intent at a time; a CANCEL intent reaching
        // here does nothing.
        if (intent!=null) {

            String action= intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String pathAndFileName= intent.getStringExtra(EXTRA_FILENAME);

                // With no max-age extra the default is 24 hours, that is 86,400,000 ms.
                long maxAge= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 1000 * 60 * 60);

                if ((pathAndFileName==null) || ("".equals( pathAndFileName))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(pathAndFileName, null);

                } else {

                    Playlist playlist= loadPlaylist(pathAndFileName, maxAge);

                    // Cancellation is checked before the result, so a playlist that did load is
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            ((fileLoader != null) && (fileLoader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(pathAndFileName, null);

                    } else if (playlist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The in-memory playlist is replaced only on success, so a failed load
                        // leaves the previous one in place.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, pathAndFileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast= new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed or was cancelled.
                        broadcast.putExtra(EXTRA_STATUS,status.name());
                        broadcast.putExtra(EXTRA_FILENAME, pathAndFileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read into a local once, so a concurrent setLastPlaylist cannot change the source
                // halfway through.
                Playlist sourcePlaylist= lastPlaylist;

                if (sourcePlaylist != null) {

                    String sourcePlaylistId = sourcePlaylist.id;

                    boolean savePlaylist= false;

                    // A missing id extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0 );
                    int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String pathAndFileName= intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, so with the flag set the later save ends
                    // in ERROR_SAVING.
                    if ((!"".equals(pathAndFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        savePlaylist= true;
                    }

                    Playlist playlist= null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);

                    } else {

                        Resources resources= getResources();

                        if (resources != null) {
                            expander= new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;

                            playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked again after the build because a cancel from the main thread can land
                    // while setTracks and build are running.
                    if ((expander != null) && (expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylistId);

                    } else if (playlist != null) {

                        // Status goes to EXPANDED before the broadcast and may move on to SAVING
                        // and SAVED if the save below runs.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist= playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        if (savePlaylist) {
                            savePlaylist(playlist, pathAndFileName);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null,  sourcePlaylistId);

                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever lastPlaylist holds; if no playlist is loaded yet, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileToSave= intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist,fileToSave);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
     * worker is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean stop = false;

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled= true;

                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stop = true;
            }
        }

        if (stop) {
            // stopSelf leads to onDestroy, which cancels any pending or running expansion and any
            // load that is not a save.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //endregion
}
