/*
 * Keeps the state of one request at a time in places that must agree. setStatus mirrors every
 * status into SharedPreferences so static checks can read it without a service reference; the
 * loader and expander fields let onStartCommand and onDestroy on the main thread cancel work on
 * the worker thread; and the static currentPlaylist is what EXPAND starts from, what SAVE writes
 * and what LOAD and EXPAND replace. Each request sets its status first, then works, then sets the
 * final status before the broadcast that reports it.
 */
package com.selredor.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * IntentService that loads, expands and saves playlists one request at a time on a worker thread.
 * It reports results as local broadcasts and keeps the active playlist in a static field.
 */
public class PlaylistManager extends IntentService {
    /**
     * Public so other components can send it; onStartCommand acts on it at once rather than
     * waiting in the queue.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /**
     * Read with getLongExtra, so the value must be put as a long; an int under this key is not
     * read and the one-day default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Private, unlike the other broadcasts, so code outside this class cannot name these two
     * actions and MainActivity does not listen for them.
     */
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Currently active playlist
     */
    private static Playlist currentPlaylist;
    private static final String PREFS_FILE_NAME = "com.example.player.Audioplayer_1604751723_6b3b9ff404.PlaylistManager";
    /**
     * If non-null, this will be used to cancel a playlist expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this instance ends cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Used to send out local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * If non-null, this will be used to cancel loading a playlist.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0L, a long, turns the age check in loadPlaylist off.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Each id names a string array resource; the four arrays are read as parallel lists of files,
     * titles, descriptions and track types.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int trackTypesResId, String filename, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }
    /**
     * Carries only the file name: the playlist saved is whatever currentPlaylist holds when the
     * request is handled, not when it is made.
     */
    static Intent createSaveIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_SAVE, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }
    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and the status then
     * says which. The loader is kept in a field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A fresh loader per load, so a cancel marked on an earlier one does not stop this load.
        loader = new Playlist.PlaylistFile();
        PlaylistStatus errorStatus = null;
        try {
            // Captured before load, so age is measured from when loading started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns normally; skipping here leaves the playlist null and the
            // status at LOADING, and onHandleIntent then reports CANCELLED_LOADING.
            if (!loader.isCancelled() && loader.state == Playlist.PlaylistFile.FileState.DONE) {
                long age = now - loader.timestamp;
                // A maxAge of 0 or less turns the age check off. A negative age means the
                // file's timestamp lies in the future, which also counts as stale. Example:
                // maxAge 86,400,000 (one day) and a file written 25 hours earlier give age
                // 90,000,000, so STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The new playlist gets this service as its context, so its cache and files
                // folders are this app's.
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent's cancel check, so it
                // keeps it even when that check then reports CANCELLED_LOADING.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one: FileNotFoundException is its
            // subclass, and the reverse order does not compile.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // A successful load has already set FRESH; only the caught failures get their status here,
        // once the loader is done.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string must be an exact constant name as written by saveStatus.
                // valueOf throws IllegalArgumentException otherwise, for example after a constant
                // is renamed.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * A static method returning a literal, so the static constants above can call it while the
     * class initializes.
     */
    public static String getPrefix() { return "com.example.player.Audioplayer_1604751723_6b3b9ff404.PlaylistManager."; }
    /**
     * Changes the field alone, with no status and no broadcast; MainActivity calls it on the main
     * thread before asking for an expansion.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist, or a null or empty filename, falls through to ERROR_SAVING plus an error
     * broadcast. Only a completed save returns early with SAVED. The loader field is replaced so
     * that a cancel targets this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling isSavingOrExpanding
                // already sees false.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                // The exception is only printed; the failure falls through to ERROR_SAVING below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Every status change is persisted so the static isLoadingOrExpanding-style checks can read it
     * from other components. The stored value outlives the process, so a status left by a killed
     * service stays until the next setStatus.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written before the preference, so onDestroy on the main thread sees the new
        // status even while the commit is still running.
        this.status = status;
        saveStatus("STATUS", status);
    }
    /**
     * Carries the file name only; receivers get the playlist itself from getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    private void saveStatus(String key, PlaylistStatus value) {
        // Opens the same private preferences file readStatus reads.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so the stored status is
                // current before the following broadcast goes out.
                editor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so setStatus must be called before broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // File name and playlist id are added only when given, so receivers must allow either to
        // be missing.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Read from any thread without a lock; null until a load or expansion succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * These checks read the stored status, so they need no reference to a running service; states
     * such as SAVED or EXPANDED count as neither.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While the status is SAVING the file is left alone; otherwise a file still loading or
        // saving is marked cancelled. An expander is cancelled only while expanding or resolving.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.PlaylistFile.FileState.LOADING
                        || loader.state == Playlist.PlaylistFile.FileState.SAVING) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        // Only an expander mid-build is cancelled; one still READY or already DONE is left alone.
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING
                    || expander.state == Playlist.PlaylistExpander.ExpanderState.RESOLVING) {
                expander.cancel();
            }
        }
        // Called last: IntentService stops its worker loop here, and a request still running only
        // ends at its own next cancel check.
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true from the
                // moment the intent is handled.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the request has no MAX_AGE extra; TimeUnit gives 86,400,000
                // milliseconds.
                final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = TimeUnit.DAYS.toMillis(1);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // No load is tried; the error broadcast carries ERROR_LOADING, and the name
                    // when it is not null.
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // The cancel flag is checked after loading, so a cancel that arrives after the
                // playlist is built still wins. CANCELLED_LOADING is reported and currentPlaylist
                // is left unchanged.
                if (cancelled
                        || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so a receiver calling getCurrentPlaylist finds the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // MainActivity treats this broadcast as a first run and builds the playlist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored before any check, so isExpanding holds from the start of the request
                // until a later status replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts below, which name the playlist that was to be
                // expanded.
                String originalPlaylistId = originalPlaylist.id;
                Playlist playlist = null;
                // All four resource IDs must be supplied. 0 is never a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                String[] descriptions = null;
                String[] trackTypes = null;
                // A null filename passes this test, so the flag rests on the extra alone;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that came before this request was handled stops it before any resource
                // is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    // Create and launch expander
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander per request; its id and directory come from the original,
                        // so the expanded playlist keeps both.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.directory);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        // Context, folders and options are copied so the built playlist matches
                        // the original in all but its tracks.
                        expander.context = originalPlaylist.context;
                        expander.cacheDir = originalPlaylist.cacheDir;
                        expander.filesDir = originalPlaylist.filesDir;
                        expander.options = originalPlaylist.options;
                        // build returns null only when cancelled, which the check below reports.
                        playlist = expander.withResources(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked before publishing, so a cancelled expansion never replaces
                // currentPlaylist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, before currentPlaylist is
                    // switched to the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers see the expanded playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // Saving follows the expanded broadcast, so the status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // The name comes from the EXPAND request; savePlaylist sends its own SAVED
                        // or error broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached only when getResources returned null, since a null from build means
                    // a cancel, which the check above has already reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; a null currentPlaylist or name
                // then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Cancellation is handled here because onStartCommand runs on the main thread as soon as the
     * intent arrives. onHandleIntent only sees queued intents, one at a time, after the current
     * work finishes. The intent still goes to super, so it is also queued and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread while the worker may be mid-request; the worker reads it
                // after a load and before an expansion.
                cancelled = true;
                if (loader != null) {
                    // Unlike onDestroy, this marks the loader whatever its state; a save in
                    // progress ignores the mark and still ends DONE.
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf brings on onDestroy, which repeats the cancellation and ends the worker
                // loop.
                stopSelf();
            }
        }
        // IntentService queues the intent and, with redelivery off by default, returns
        // START_NOT_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }
}
