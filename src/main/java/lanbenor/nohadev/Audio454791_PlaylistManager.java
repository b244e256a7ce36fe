/*
 * Runs playlist load, expand and save jobs as an IntentService: each action intent is handled on
 * the worker thread in onHandleIntent, one at a time, while a cancel intent is acted on at once in
 * onStartCommand on the main thread. Every job records its progress through setStatus, which
 * updates the instance field and persists the status name in shared preferences, so the static
 * status helpers can read it from any component. Results go out as local broadcasts, and error
 * broadcasts carry the status just set. The static current playlist links the jobs: a load stores
 * it, an expansion reads and replaces it, and a save writes it out.
 */
package lanbenor.nohadev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454791_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "lanbenor.nohadev.Audio454791.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "lanbenor.nohadev.Audio454791.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "lanbenor.nohadev.Audio454791.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "lanbenor.nohadev.Audio454791.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "lanbenor.nohadev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "lanbenor.nohadev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "lanbenor.nohadev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "lanbenor.nohadev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "lanbenor.nohadev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "lanbenor.nohadev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "lanbenor.nohadev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "lanbenor.nohadev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "lanbenor.nohadev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "lanbenor.nohadev.Audio454791.PlaylistManager";
    private static final String TAG = "Audio454791_PlaylistManager";
    /**
     * Static so it outlives each service instance and can be read by the static getter; a
     * successful load or expansion replaces it before its broadcast is sent.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set, a load ends as CANCELLED_LOADING and an expansion not yet started ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader are touched from the main thread by onStartCommand and onDestroy
     * while the worker uses them; loader holds the reader of the last load or the writer of the
     * last save.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Loader loader;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio454791_PlaylistManager() {
        super(TAG);
    }

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist compares ages only when
     * the limit is above 0; a load intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio454791_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws; only a cancelled load
     * sets no status here and leaves LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled()) {
                    return null;
                }
                if (this.loader.state == Playlist.Loader.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // The age is measured from the start of the load. Example: a timestamp 25 hours
                // old with a one-day limit gives 90,000,000 > 86,400,000 ms, so STALE; a timestamp
                // later than now gives a negative age, also STALE.
                long ageMillis = now - this.loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is stored and AudioService is told before returning; onHandleIntent makes
                // the playlist current and broadcasts only afterwards.
                playlist = new Playlist(this.loader, this, (byte) 0);
                setStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works from any component holding a ContextWrapper; a
     * missing key gives UNKNOWN, and the stored string must be a PlaylistStatus constant name, as
     * setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Matches the prefix of the action, broadcast and preferences names, but not of the extra
     * keys, which begin with "lanbenor.nohadev.PlaylistManager.".
     */
    public static String getPrefix() {
        return "lanbenor.nohadev.Audio454791.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before the status ever becomes SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader, built around the playlist, acts as the writer; its state moves from RUNNING
        // to FINISHED or FAILED.
        this.loader = new Playlist.Loader(playlist);
        if (this.loader != null) {
            try {
                this.loader.state = Playlist.Loader.State.RUNNING;
                DataOutputStream os = null;
                try {
                    // MODE_PRIVATE replaces any existing file of this name.
                    os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    this.loader.write(os);
                    this.loader.state = Playlist.Loader.State.FINISHED;
                } catch (IOException e) {
                    // Marking FAILED and rethrowing sends control to the outer catch, which falls
                    // through to ERROR_SAVING and the error broadcast.
                    this.loader.state = Playlist.Loader.State.FAILED;
                    throw e;
                } finally {
                    // Close sits in its own finally so it still runs if flush throws; an exception
                    // from either also reaches the outer catch, so a failed flush gives
                    // ERROR_SAVING although the loader already reads FINISHED.
                    if (os != null) {
                        try {
                            os.flush();
                        } finally {
                            os.close();
                        }
                    }
                }
                // SAVED is stored only after the stream has been flushed and closed.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so a
     * getStatus call elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must call setStatus first; filename and playlist id are
     * added only when non-null, so receivers may find either absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they report only the latest state of the last
     * job; once a job has finished or failed they return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this in-process manager; onCreate runs before any intent is
        // delivered, so it is set before first use.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still PENDING or RUNNING is marked CANCELLED unless the status is SAVING, so a
        // save in progress is left to finish; the expander gets cancel() only while pending or
        // running.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null
                || (this.loader.state != Playlist.Loader.State.PENDING
                        && this.loader.state != Playlist.Loader.State.RUNNING))) {
            this.loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (!(this.expander == null || (this.expander.state != Playlist.Expander.State.PENDING
                && this.expander.state != Playlist.Expander.State.RUNNING))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Resources resources;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int typesResId;
            String filename;
            boolean saveAfter;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] typesStr;
            Playlist expandedPlaylist;
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check so isLoadingOrExpanding reports true for the
                // whole job.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This check comes before the playlist test, so any of the three cancel signals
                // yields CANCELLED_LOADING even when a playlist was read.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before the broadcast so a receiver calling getCurrentPlaylist
                    // gets the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                    // loadPlaylist; a cancelled load was already handled above.
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_STATUS, this.status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist; when there is none it ends below with
                // ERROR_EXPANDING and an error broadcast without filename or id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off but a null one does not, since
                    // "".equals(null) is false. Example: no filename extra and the save flag true
                    // gives saveAfter true, and savePlaylist then reports ERROR_SAVING after the
                    // expanded broadcast.
                    saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The new expander takes the current playlist's id, name and metadata,
                            // then appends tracks built from four parallel string arrays read from
                            // resources.
                            this.expander = new Playlist.Expander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                typesStr = resources.getStringArray(typesResId);
                                this.expander.title = playlist.title;
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, typesStr).build();
                            }
                        }
                    }
                    // Cancellation is checked after build, so a cancel arriving during addTracks
                    // discards the expanded playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expansion;
                        // currentPlaylist switches to the expanded one just after.
                        AudioService.playlistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // When a save follows, the status moves on through SAVING to SAVED or
                        // ERROR_SAVING, so EXPANDED is not the last status persisted.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist stores SAVING again on valid input, or ERROR_SAVING on a null
                // playlist or a null or empty filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelled already handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean stopNow = false;
        // Runs on the main thread as the intent is delivered, before it is queued, so a cancel
        // reaches a job already running on the worker; the loader is marked directly while the
        // expander is cancelled through its own method.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopNow = true;
        }
        // stopSelf ends the service without waiting for the queue, and onDestroy then cancels any
        // loader or expander still pending or running.
        if (stopNow) {
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
