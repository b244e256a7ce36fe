package lanbenor.nohadev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generated audio streaming activity.
 *
 * <p>This activity displays the audio track list, hosts the music controls bar,
 * and wires up the playback, caching, ringtone, and playlist manager services.
 * All playback operations are delegated to {@link AudioService} and
 * {@link AudioCacheService}; this activity coordinates their lifecycle and UI.
 */
public class Audio454791 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener
{
    // -----------------------------------------------------------------------
    // Intent and preference constants
    // -----------------------------------------------------------------------

    /** Package prefix used for the named preferences file. */
    static final String PREFS_NAME_PREFIX     = "lanbenor.nohadev";
    /** Intent extra: index of the track to auto-play on launch. */
    static final String EXTRA_AUTOPLAY_TRACK  = "AutoPlayTrack";
    /** Intent extra: true when the activity was opened from a notification. */
    static final String EXTRA_OPENED_FROM_NOTIFICATION = "fromNotification";

    /** Request code used for the WRITE_SETTINGS system-settings screen. */
    private static final int REQUEST_CODE_WRITE_SETTINGS    = 50;

    // -----------------------------------------------------------------------
    // Bundle key constants
    // -----------------------------------------------------------------------

    static final String BUNDLE_GETTING_INFO_ITEM            = "GettingTrackInfo";
    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate; a key renamed
     * on only one side makes that value come back as null, false or zero after a rotation.
     */
    static final String BUNDLE_SHOWING_INFO                 = "ShowingTrackInfo";
    /**
     * Stores lastBadStreamUri, so a stream already known to give no metadata is not queried again
     * after the activity is recreated.
     */
    static final String BUNDLE_LAST_BAD7_HTML               = "LastBad7Html";
    static final String BUNDLE_TRACK_INFO_SCROLL_Y          = "TrackInfoScrollY";
    static final String BUNDLE_TRACK_INFO_TITLE             = "TrackInfoTitle";
    static final String BUNDLE_TRACK_INFO_ALBUM             = "TrackInfoAlbum";
    static final String BUNDLE_TRACK_INFO_ARTIST            = "TrackInfoArtist";
    static final String BUNDLE_TRACK_INFO_YEAR              = "TrackInfoYear";
    static final String BUNDLE_TRACK_INFO_SHOUTCAST         = "TrackInfoShoutcast";
    static final String BUNDLE_TRACK_INFO_DESCRIPTION       = "TrackInfoDescription";
    /**
     * Stores progressWhenReady, which lets onCreateOptionsMenu start the refresh spinner for an
     * expansion that began before the menu existed.
     */
    static final String BUNDLE_START_PROGRESS_WHEN_READY    = "StartProgressWhenActionReady";
    static final String BUNDLE_NEED_REFRESH_ACTION          = "NeedRefreshAction";
    static final String BUNDLE_STATUS_TEXT                  = "StatusText";
    /**
     * Stores playlistExpandable; onCreate reads it only when restoring, while a fresh launch
     * recomputes it from whether a saved playlist file exists.
     */
    static final String BUNDLE_PLAYLIST_IS_EXPANDABLE       = "PlaylistIsExpandable";

    // -----------------------------------------------------------------------
    // Dialog IDs
    // -----------------------------------------------------------------------

    static final int DIALOG_TRACK_INFO                      = 2;
    /**
     * showDialog with this id makes onPrepareDialog start the fetch task for pendingItem, and
     * showTrackInfo removes this dialog before it shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_GETTING_TRACK_INFO              = 3;

    // -----------------------------------------------------------------------
    // Context-menu group identifiers
    // -----------------------------------------------------------------------

    static final int ID_CONTEXT_MENU_RINGTONE               = 1;
    /**
     * onContextItemSelected switches on these group ids, while the item id of each entry carries
     * the row index. The ringtone, notification and alarm values also serve as permission request
     * codes and as pendingPermissionCode, so onRequestPermissionsResult can tell which sound type
     * to set.
     */
    static final int ID_CONTEXT_MENU_NOTIFICATION           = 2;
    static final int ID_CONTEXT_MENU_ALARM                  = 3;
    static final int ID_CONTEXT_MENU_SHARE                  = 4;
    static final int ID_CONTEXT_MENU_INFO                   = 6;
    /**
     * Both play ids reach the same branch of onContextItemSelected, which calls playTrackAt for
     * the row.
     */
    static final int ID_CONTEXT_MENU_PLAY                   = 14;
    static final int ID_CONTEXT_MENU_PLAY_FROM_START        = 15;
    static final int ID_CONTEXT_MENU_PAUSE                  = 16;
    static final int ID_CONTEXT_MENU_STOP                   = 17;
    static final int ID_CONTEXT_MENU_RESTART_FROM_BEGINNING = 18;
    /**
     * These values are case labels of one switch, so each must stay distinct from every other
     * group id here.
     */
    static final int ID_CONTEXT_MENU_START_DOWNLOAD          = 11;
    static final int ID_CONTEXT_MENU_DOWNLOAD_LATER          = 12;
    static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD         = 13;
    static final int ID_CONTEXT_MENU_DELETE_DOWNLOADED       = 19;

    // -----------------------------------------------------------------------
    // SharedPreferences keys
    // -----------------------------------------------------------------------

    /** Key used to persist the shuffle/playlist mode. */
    private static final String KEY_PLAYLIST_MODE           = "PLAYLIST_MODE";
    /** Key used to persist the repeat mode. */
    private static final String KEY_REPEAT_MODE             = "REPEAT_MODE";

    // -----------------------------------------------------------------------
    // Parent-activity hierarchy lookup
    // -----------------------------------------------------------------------

    /** Provides parent-activity availability checks. */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // -----------------------------------------------------------------------
    // Instance fields
    // -----------------------------------------------------------------------

    /** Index of this activity in the activity_000_classes array, or -1. */
    int activityIndex = -1;
    /** Pending context-menu action code awaiting a permission. */
    private int pendingPermissionCode = -1;
    /** Pending track index for a deferred sound-settings action. */
    private int pendingTrackIndex = -1;
    /** Background color of the music controls bar, taken from the toolbar swatch. */
    private int toolbarColor;
    /** Player type read from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;
    /** Lazily created toast reused for status messages. */
    private Toast toast = null;
    /** Color applied to the playback controls; updated from the theme. */
    private int accentColor = -536870913;
    /** Color used for inactive indicator icons; updated from the theme. */
    private int iconTint = -536870913;
    /** Title text currently shown in the track info panel. */
    String trackInfoTitle;
    /** Album string currently shown in the track info panel. */
    String trackInfoAlbum;
    /** Artist string currently shown in the track info panel. */
    String trackInfoArtist;
    /** Publish-year string currently shown in the track info panel. */
    String trackInfoYear;
    /** Shoutcast metadata string currently shown in the track info panel. */
    String trackInfoShoutcast;
    /** Item description currently shown in the track info panel. */
    String trackInfoDescription;
    /** Scroll position of the track info panel, restored after rotation. */
    int trackInfoScrollY;
    /** Background task that fetches metadata for the selected item. */
    MetadataTask infoTask;
    /** The audio item whose track info is being fetched. */
    AudioItem pendingItem;

    /** Last stream address that produced no usable metadata. */
    volatile String lastBadStreamUri;
    /** True when the playlist is managed by the playlist manager and can be refreshed. */
    private boolean playlistExpandable;
    /** True while the activity should auto-play the first track on the next load. */
    private boolean shouldAutoPlay;
    /** True when this activity instance retains state across a configuration change. */
    private boolean retainingInstance;
    /** True while the track info dialog is displayed. */
    boolean showingTrackInfo;

    // -----------------------------------------------------------------------
    // Views
    // -----------------------------------------------------------------------

    /** The view hosting the track info content, held for dialog re-use. */
    private View trackInfoView;
    /** The toolbar refresh action, or null when it is not shown. */
    private MenuItem refreshMenuItem;
    /** True when the refresh animation should start as soon as the menu item is ready. */
    private boolean progressWhenReady;
    /** True when a refresh toolbar action should be shown. */
    private boolean needRefreshAction;
    /** Status message displayed in the track title label. */
    private String statusText;
    /** Handler used for posting UI callbacks. */
    private final Handler handler = new Handler();
    /** Sound-settings switch: show the ringtone option in the context menu. */
    private boolean ringtoneEnabled = true;
    /** Sound-settings switch: show the notification sound option in the context menu. */
    private boolean notificationEnabled = true;
    /** Sound-settings switch: show the alarm sound option in the context menu. */
    private boolean alarmEnabled = true;
    /** Sound-settings switch: show the share option in the context menu. */
    private boolean shareEnabled = true;
    /** Shows the share item as a toolbar action instead of removing it. */
    private boolean shareInMenu = true;

    /** Visibility toggled by the blinker while playback is paused. */
    private boolean blinkVisible = false;

    /** Display rotation recorded when the activity was created. */
    private int lastRotation = -1;

    // -----------------------------------------------------------------------
    // Service and receiver state
    // -----------------------------------------------------------------------

    /** When >= 0: start this track as soon as the service connects. */
    private int autoPlayTrack = -1;

    /** Currently loaded playlist; may be null before the first load completes. */
    private Playlist playlist;
    /** Cache listener; cleared when the caching service disconnects. */
    private AudioCacheApi.StatusListener cacheListener;

    /** Bound reference to the playback service; null when not bound. */
    private AudioService audioService;
    /** Bound reference to the caching service; null when not bound. */
    private AudioCacheService audioCacheService;
    /** True after a successful bind to {@link #audioService}. */
    private boolean serviceBound = false;
    /** True after a successful bind to {@link #audioCacheService}. */
    private boolean cacheBound;
    /** Local broadcast receiver for audio-service state changes. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Local broadcast receiver for ringtone-set results. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Local broadcast receiver for playlist-manager results. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Tracks whether the service bind has been submitted. */
    private boolean bindRequested = false;
    /** Shared local broadcast manager for this activity's receivers. */
    private LocalBroadcastManager localBroadcastManager;

    /** Scrollable list of audio tracks. */
    protected RecyclerView recyclerView;
    /** Linear layout manager attached to {@link #recyclerView}. */
    protected LinearLayoutManager layoutManager;

    /** SeekBar showing playback progress. */
    private SeekBar seekBar;
    /** TextView displaying the current playback time. */
    private TextView currentTimeView;
    /** TextView displaying the total duration. */
    private TextView totalTimeView;
    /** TextView displaying the currently playing track title. */
    private TextView trackTitleView;
    /** Play button in the music controls bar. */
    private ImageButton playButton;
    /** Pause button in the music controls bar. */
    private ImageButton pauseButton;

    // -----------------------------------------------------------------------
    // Background tasks
    // -----------------------------------------------------------------------

    /** Task that brings the cache states of the playlist items in sync. */
    private TrackCacheTask trackCacheTask;

    // -----------------------------------------------------------------------
    // Service receiver inner classes
    // -----------------------------------------------------------------------

    /**
     * Local broadcast receiver that forwards audio-service events to the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies playback-service events to the control bar; it is registered in onStart and
         * unregistered in onStop, so no events arrive while the activity is stopped.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each action is handled in its own block that returns, so one broadcast updates only
            // the views tied to its action.
            final String action = intent.getAction();

            // Ignore broadcasts from a different playlist.
            if (!isPlaylistPlaying()) {
                // isPlaylistPlaying is false while the service is unbound or holds another
                // playlist, so every event, errors included, is dropped in those cases.
                return;
            }

            if ("lanbenor.nohadev.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("lanbenor.nohadev.extra.STATE");
                // valueOf throws when the extra is missing or names no State constant, so the
                // service must always send a valid state name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                // All four states set the play/pause buttons; only Paused starts the blinker, and
                // the other three cancel it.
                switch (state) {
                    // Preparing resets progress to zero before the new track's position is known
                    // and shows the service's title.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked only when it is not already the "no track" text, so
                    // that placeholder stays visible after a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // refreshPlayerUi reloads duration, position and title from the service and
                    // restarts the one-second ticker, which stops reposting itself once the
                    // service no longer reports playing.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused has no matching stop call here; the blinker runs until a later
                        // Preparing, Playing or Stopped state cancels it.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they can reflect the new player
                // state; recyclerView is set in onCreate and is used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("lanbenor.nohadev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // refreshPlayerUi takes from getDuration, and TimeFormat turns it into the
                    // label text.
                    final int pos = intent.getIntExtra("lanbenor.nohadev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                return;
            }

            if ("lanbenor.nohadev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("lanbenor.nohadev.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the "no track" placeholder. A non-empty text is
                // blanked when the service is stopped and the label shows something other than the
                // placeholder, so a title arriving after Stopped leaves the label empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Accepted by the filter and consumed without changing any view.
            if ("lanbenor.nohadev.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("lanbenor.nohadev.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place; otherwise the error text
                // replaces it and becomes statusText.
                final String msg = intent.getStringExtra("lanbenor.nohadev.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
                return;
            }
        }
    }

    /** Local broadcast receiver for ringtone-set results. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered for the ringtone service's two result actions in onStart and unregistered in
         * onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // No UI feedback is given for either result.
            if ("lanbenor.nohadev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("lanbenor.nohadev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Local broadcast receiver for playlist-manager events: loaded, not loaded,
     * expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies the playlist manager's results: a loaded or expanded playlist replaces the
         * activity's playlist, a missing saved file triggers an expansion, and expansion errors
         * stop the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares against the playlist
                // the service may be playing. It is true only when the service is bound and either
                // has no playlist or holds one that isSameAs the old one; with the service unbound
                // it is false.
                final boolean playingOurs = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                         !audioService.getPlaylist().isSameAs(playlist)));

                // Preserve the modes from before the reload.
                final Playlist.RepeatMode preservedRepeat = getRepeatMode();
                final Playlist.ShuffleMode preservedShuffle = getShuffleMode();

                // The manager passes the playlist through its static current-playlist holder
                // rather than through the intent; a null holder leaves the old playlist and the
                // views untouched.
                final Playlist loaded = Audio454791_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The modes are written after the swap, so the values read from preferences
                    // win over whatever the file held.
                    playlist.repeatMode = preservedRepeat;
                    playlist.shuffleMode = preservedShuffle;
                    // mergePlaylist hands the new object to the service and moves its current
                    // index to the service's track; it returns early while the service is unbound,
                    // and the list and indicators are redrawn either way.
                    mergePlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    // The loaded copy is written back through the manager; the expanded branch
                    // below does not save, and expandPlaylist sets SAVE_AFTER_EXPANDING for the
                    // manager.
                    savePlaylist();
                    // startIndex is reset to 0 each time the activity hands a playlist to the
                    // service, here and at every other hand-over.
                    if (playingOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused service playlist restarts the blinker, since refreshPlayerUi never
                    // starts it.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }

            } else if ("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist yet — expand it from the resources.
                expandPlaylist();

            } else if ("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as the loaded case, without saving, followed by stopping the
                // spinner that expandPlaylist started.
                final boolean playingOurs = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                         !audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode preservedRepeat = getRepeatMode();
                final Playlist.ShuffleMode preservedShuffle = getShuffleMode();

                final Playlist expanded = Audio454791_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = preservedRepeat;
                    playlist.shuffleMode = preservedShuffle;
                    mergePlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    if (playingOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager's holder is null, so the spinner stops after any
                // expansion result.
                stopRefreshAnimation();

            } else if ("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do in the UI.

            } else if ("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a name that matches no PlaylistStatus constant, so the
                // manager must send constant names. Only ERROR_EXPANDING changes the UI, by
                // stopping the spinner; save and load errors leave it as is.
                final String statusName = intent.getStringExtra(
                        "lanbenor.nohadev.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Local broadcast receiver for caching-service updates. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // -----------------------------------------------------------------------
    // Service connections
    // -----------------------------------------------------------------------

    /** Lifecycle binding to {@link AudioService}; updates UI once the service connects. */
    private ServiceConnection audioServiceConnection    = new ServiceConnection()
    {
        // Runs on the main thread once the bind succeeds; it shows the service's state, reconciles
        // the two playlists and performs any pending auto-play once.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes from the binder's serviceReference; the code below still checks
            // audioService for null before using it.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Done before the playlist reconciliation, so a service already playing this playlist
            // shows its position and buttons at once.
            refreshPlayerUi();
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // Hand the current playlist to the service, or adopt the service's
            // playlist when it is the same one.
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that isSameAs ours is adopted, so both sides share
                // its current index and shuffle order. A different non-empty one is left alone,
                // and an empty or missing one is replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // setAutoPlay(false) here; playback starts below only through playTrackAt.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track from the launch intent wins over the fresh-launch flag, and both flags
                // are cleared so auto-play happens once. For example, AutoPlayTrack 3 calls
                // playTrackAt(3), then autoPlayTrack becomes -1 and shouldAutoPlay false. With
                // playlist still null, updatePlaylistView does this once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }
            // Runs even without a playlist, using the modes read from preferences.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; bindRequested stays set, so onStart does not bind
            // again until onStop has unbound.
            serviceBound = false;
        }
    };
    /** Lifecycle binding to {@link AudioCacheService}; opens the cache files once connected. */
    private ServiceConnection cacheConnection       = new ServiceConnection()
    {
        // Points the cache service at the shared cache file, merges this activity's own cache file
        // into it, then starts the task that reconciles row cache states.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            AudioCacheService cache = audioCacheService;
            String cacheFileName = "audio_cache.dat";
            // The file name is a non-empty literal, so this branch always runs.
            if (cacheFileName.length() > 0) {
                // Four outcomes: no map loaded gives setCurrentFile(name, false); a map with no
                // current name gives setCurrentFile(name, true); a map on another file saves that
                // file first and then switches; a map already on this file is kept.
                if (cache.cacheMap != null) {
                    if (!cacheFileName.equals(cache.currentFilename)) {
                        if (cache.currentFilename == null || cache.currentFilename.length() <= 0) {
                            cache.setCurrentFile(cacheFileName, true);
                        } else {
                            // Save and release the previous cache file before switching.
                            cache.saveCache(cache.currentFilename);
                            cache.setCurrentFile(cacheFileName, false);
                        }
                    }
                } else {
                    cache.setCurrentFile(cacheFileName, false);
                }
            }
            // The activity's cache file is merged into the current one and deleted by
            // AudioCacheLoader, unless the service has marked it not found or it already is the
            // current file.
            String activityCacheName = "Audio454791_cache.dat";
            if (activityCacheName.length() > 0 && !AudioCacheService.isMarkedNotFound(cache, activityCacheName)
                    && !activityCacheName.equals(cache.currentFilename)) {
                Intent intent = new Intent(cache, AudioCacheLoader.class);
                intent.putExtra("lanbenor.nohadev.extra.FILENAME", activityCacheName);
                intent.putExtra("lanbenor.nohadev.extra.MERGE_AND_DELETE", true);
                cache.startService(intent);
            }
            // Bring the rows' cache states in sync now that the cache service is here.
            trackCacheTask = new TrackCacheTask();
            // doInBackground dereferences activity, so it must be assigned before execute.
            trackCacheTask.activity = Audio454791.this;
            trackCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheBound false makes the next onStart bind the cache service again.
            cacheBound = false;
            cacheListener = null;
        }
    };
    /** Drives the blinking effect on the current-time label when the player is paused. */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run()
        {
            // Each run flips the label and blinkVisible, so two runs bring it back to where it
            // started; stopBlinking forces it visible. Nothing happens while the label has not
            // been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Periodic ticker that synchronizes the {@link SeekBar} with the audio position
     * while the player is active. Runs on the UI thread; reposts itself once per second.
     */
    private Runnable progressUpdater       = new Runnable()
    {
        // Started from refreshPlayerUi; it reposts only while the service reports playing, so
        // pausing or stopping ends the ticks, and it quits without reposting once the service
        // reference is gone.
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            // Update SeekBar from the playback position.
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The post goes through the seek bar, so clearing seekBar in onStop also ends the
                // ticks.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // -----------------------------------------------------------------------
    // PlaylistAdapter.OnItemClickListener / OnContextMenuListener
    // -----------------------------------------------------------------------

    /**
     * Called by {@link PlaylistAdapter} when the user taps a track row.
     *
     * @param index the adapter position (playlist index) of the tapped row
     */
    @Override
    public final void onItemClick(int index)
    {
        // A negative index such as -1 is ignored.
        if (index < 0)
            return;
        // playTrackAt moves the playlist's current index before it checks the service, so the
        // selection moves even when the service is unbound.
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called by {@link PlaylistAdapter} to build a context menu for the
     * long-pressed track row.
     *
     * @param menu    the context menu to populate
     * @param index   the adapter position of the long-pressed row
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // No entries at all for a missing playlist or an out-of-range row.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        final AudioItem item = playlist.getItem(index);
        // Track info is offered only for rows with an item; a null item gets the generic header
        // title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ID_CONTEXT_MENU_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Pause, stop and restart act on the track the service is playing or has paused from this
        // playlist; every other row offers play.
        final boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isPlayable(index) && index == playlist.getCurrentIndex()
                && (audioService.isPlaying() || audioService.isPaused());
        // Play on the playing track starts it again.
        if (current && audioService.isPlaying()) {
            // Example: the service is playing row 2 of this playlist; long-pressing row 2 gives
            // Pause, Play from start, Stop and Restart, while row 3 gives only Play. If row 2 were
            // paused instead, it would get Play, Stop and Restart.
            menu.add(ID_CONTEXT_MENU_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(ID_CONTEXT_MENU_PLAY_FROM_START, index, Menu.NONE, R.string.audio_context_menu_play_from_start);
        } else {
            menu.add(ID_CONTEXT_MENU_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (current) {
            menu.add(ID_CONTEXT_MENU_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(ID_CONTEXT_MENU_RESTART_FROM_BEGINNING, index, Menu.NONE, R.string.audio_context_menu_restart_from_beginning);
        }
        // Only non-live streams are downloaded; the entries follow the row's cache state.
        if (item != null && item.isStream() && !item.streamType.isLive()) {
            // With the cache service unbound, the entry comes from CacheItem.empty() and the
            // cached check is skipped, so unless that entry is queued or downloading the start and
            // later entries are offered.
            final CacheItem cached = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            // Cancel for queued or active downloads, delete for cached files, otherwise start now
            // or queue for later; these three choices are exclusive.
            if (cached.state == CacheItem.State.QUEUED || cached.state == CacheItem.State.DOWNLOADING) {
                menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService != null && audioCacheService.isItemCached(item.uri)) {
                menu.add(ID_CONTEXT_MENU_DELETE_DOWNLOADED, index, Menu.NONE, R.string.audio_context_menu_delete_downloaded);
            } else {
                menu.add(ID_CONTEXT_MENU_START_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_start_download);
                menu.add(ID_CONTEXT_MENU_DOWNLOAD_LATER, index, Menu.NONE, R.string.audio_context_menu_download_later);
            }
        }
        // The ringtone entry needs a device with a phone type, or one whose TelephonyManager is
        // unavailable, which isPhoneAvailable counts as a phone.
        if (ringtoneEnabled && isPhoneAvailable())
            menu.add(ID_CONTEXT_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(ID_CONTEXT_MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(ID_CONTEXT_MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(ID_CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    // -----------------------------------------------------------------------
    // Activity abstract method implementations
    // -----------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio454791_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Also read in onCreate to find activityIndex, which supplies the activity title for share
     * text.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /** Audio player is a top-level activity, not a detail activity. */
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return sParentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    // -----------------------------------------------------------------------
    // Permission helpers
    // -----------------------------------------------------------------------

    /**
     * Activity result handler for the WRITE_SETTINGS system-settings screen.
     *
     * @param requestCode {@link #REQUEST_CODE_WRITE_SETTINGS} for the settings screen
     * @param resultCode  ignored
     * @param data        ignored
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here; its result code is ignored and
        // canWriteSettings is checked again. Example: Ringtone on row 4 without write access
        // stores code 1 and index 4, and after returning with the grant ensureStoragePermission(1,
        // 4) runs.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending fields must still be set; a refusal clears them to -1 and nothing
                // is retried.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // -----------------------------------------------------------------------
    // onBackPressed
    // -----------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // -----------------------------------------------------------------------
    // OnClickListener
    // -----------------------------------------------------------------------

    /**
     * Handles taps on all playback control buttons.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v)
    {
        // Each control sends an action intent to the playback service through startService, with
        // the action names taken from the service object's getters.
        if (v == null)
            return;
        final int id = v.getId();

        // Needs a bound service; the activity's playlist is handed over first so the intent's
        // index refers to it. The index is the playlist's current index, or 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            final Intent svc = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            final int index = (playlist != null)
                    ? playlist.getCurrentIndex()
                    : 0;
            svc.putExtra("lanbenor.nohadev.extra.TRACK_INDEX", index);
            svc.putExtra("lanbenor.nohadev.extra.PLAYER_TYPE", 0);
            startService(svc);
            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService == null)
                return;
            final Intent svc = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(svc);
            return;

        } else if (id == R.id.stop) {
            if (audioService == null)
                return;
            final Intent svc = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(svc);
            return;

        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves to the previous track itself;
            // otherwise only the activity's current index moves back and the list redraws, without
            // starting playback. Without a playlist a toast reports it.
            if (isPlaylistPlaying()) {
                final Intent svc = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Mirrors the previous button with advance(MANUAL); only the service's own next action
            // starts playback.
            if (isPlaylistPlaying()) {
                final Intent svc = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; each switch saves the
            // mode and shows its toast.
            final Playlist.ShuffleMode current = getShuffleMode();
            if (current == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the mode and toasting
            // it at each step.
            final Playlist.RepeatMode current = getRepeatMode();
            switch (current) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Context menu item selection
    // -----------------------------------------------------------------------

    /**
     * Handles all context-menu actions for a playlist row: play, download,
     * ringtone, notification, alarm, share, track info, and cache management.
     *
     * @param item the selected {@link MenuItem}; its group ID selects the action
     *             and its item ID holds the playlist index
     * @return true if the event was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every row entry carries its row index as item id, so an id of -1 is passed to the base
        // class untouched.
        final int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        final int category = item.getGroupId();
        switch (category) {

            // ---- Track info ------------------------------------------------
            case ID_CONTEXT_MENU_INFO:
                // pendingItem is set before showDialog because onPrepareDialog reads it to choose
                // and start the fetch task; a null row item shows no dialog.
                if (playlist != null) {
                    final AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        ai.streamType.isLive();
                        pendingItem = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // ---- Download management ---------------------------------------
            case ID_CONTEXT_MENU_START_DOWNLOAD:
                // Only non-live streams reach the download; other rows fall to the break, and the
                // event still counts as handled.
                if (playlist != null) {
                    final AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isStream() && !ai.streamType.isLive()) {
                        // Each PendingIntent gets a new request code from RequestCodes, because
                        // for equal intents with an equal code Android returns the existing
                        // PendingIntent and, with flags 0, keeps its old extras.
                        final int reqCode = RequestCodes.next();
                        final String title = ai.title;
                        // Build the play intent delivered when the download completes.
                        Intent playIntent = new Intent("lanbenor.nohadev.audio.action.PLAY", null,
                                this, AudioService.class);
                        // The play intent carries the row index, playlist id, manager prefix, an
                        // optional title and a nested PendingIntent that starts the manager's load
                        // of the playlist file.
                        playIntent.putExtra("lanbenor.nohadev.extra.TRACK_INDEX", index);
                        playIntent.putExtra("lanbenor.nohadev.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("lanbenor.nohadev.extra.PLAYLIST_ID",
                                    playlist.id);
                        playIntent.putExtra("lanbenor.nohadev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio454791_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("lanbenor.nohadev.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio454791_PlaylistManager.createLoadIntent(
                                this, "Audio454791_playlist.json");
                        playIntent.putExtra("lanbenor.nohadev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(
                                this, reqCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the same PendingIntent starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(
                                        ai.uri, false, true, pi);
                            } else {
                                Intent svc = new Intent(
                                        "lanbenor.nohadev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                svc.putExtra("lanbenor.nohadev.extra.FROM_URI", ai.uri);
                                svc.putExtra("lanbenor.nohadev.extra.AUTOPLAY", true);
                                // The cache service delivers the play intent when the download completes.
                                svc.putExtra("lanbenor.nohadev.extra.AUTOPLAY_INTENT", pi);
                                startService(svc);
                            }
                        } else {
                            // A null PendingIntent shows the toast and returns, so no download is
                            // requested.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues the download without playing; with the cache service unbound, the DOWNLOAD
            // intent goes out with AUTOPLAY false and no play intent.
            case ID_CONTEXT_MENU_DOWNLOAD_LATER:
                if (playlist != null) {
                    final AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isStream() && !ai.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(ai.uri);
                            return true;
                        }
                        Intent svc = new Intent("lanbenor.nohadev.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("lanbenor.nohadev.extra.FROM_URI", ai.uri);
                        svc.putExtra("lanbenor.nohadev.extra.AUTOPLAY", false);
                        startService(svc);
                        return true;
                    }
                }
                break;

            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Needs a bound cache service with a loaded map, a non-empty key and a queued or
                // active download; the cancel goes to FileDownloader through the cache service's
                // context with a timestamp and the current cache file name.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        final AudioCacheService cache = audioCacheService;
                        final String key = ai.uri;
                        if (cache.cacheMap != null && key != null && key.length() > 0) {
                            CacheItem.State s = cache.cacheMap.getState(key);
                            if (s == CacheItem.State.QUEUED || s == CacheItem.State.DOWNLOADING) {
                                Intent svc = new Intent("lanbenor.nohadev.FileDownloader.action.CANCEL", null,
                                        cache.getApplicationContext(), FileDownloader.class);
                                svc.putExtra("lanbenor.nohadev.extra.FROM_URI", key);
                                svc.putExtra("lanbenor.nohadev.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                svc.putExtra("lanbenor.nohadev.extra.AUDIO_CACHE_FILENAME",
                                        cache.currentFilename);
                                cache.startService(svc);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Deletes the downloaded file directly when the cache is bound, else through a DELETE
            // intent to the cache service.
            case ID_CONTEXT_MENU_DELETE_DOWNLOADED:
                if (playlist != null) {
                    final AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                            return true;
                        }
                        Intent svc = new Intent("lanbenor.nohadev.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("lanbenor.nohadev.extra.FROM_URI", ai.uri);
                        startService(svc);
                        return true;
                    }
                }
                break;

            // Both play entries share this branch and call playTrackAt with the row index.
            case ID_CONTEXT_MENU_PLAY_FROM_START:
            case ID_CONTEXT_MENU_PLAY:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // The pause acts on whatever track the service is on, provided it holds this playlist
            // and the row is playable; the row index is not sent.
            case ID_CONTEXT_MENU_PAUSE:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent svc = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(svc);
                    return true;
                }
                break;

            // Same conditions as pause, sending the stop action.
            case ID_CONTEXT_MENU_STOP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent svc = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svc);
                    return true;
                }
                break;

            // When the service holds this playlist, it seeks its current track to zero and the
            // row's stored progress is reset; otherwise only the stored progress is reset.
            // Example: a row of a playlist the service is not holding, with the cache bound, only
            // gets setItemProgress(uri, 0).
            case ID_CONTEXT_MENU_RESTART_FROM_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(index), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(index), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // ---- Set as ringtone / notification / alarm --------------------
            case ID_CONTEXT_MENU_RINGTONE:
                // Setting a sound needs two grants in order, write-settings and then storage; each
                // missing one stores the action and row and resumes from its own result callback.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ID_CONTEXT_MENU_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(ID_CONTEXT_MENU_RINGTONE, index);
                    }
                    return true;
                }
                break;

            case ID_CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ID_CONTEXT_MENU_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(ID_CONTEXT_MENU_NOTIFICATION, index);
                    }
                    return true;
                }
                break;

            case ID_CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ID_CONTEXT_MENU_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(ID_CONTEXT_MENU_ALARM, index);
                    }
                    return true;
                }
                break;

            // ---- Share a single track --------------------------------------
            case ID_CONTEXT_MENU_SHARE:
                // The share text is built from the row's title, album, artist, year and address;
                // an empty result falls back to "listening to" with the activity title.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            String text = buildListeningText(ai);
                            if (text.length() == 0) {
                                String caption = ActivityNames.getTitle(this, activityIndex);
                                text = getString(R.string.listening_to, caption);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every break in the switch lands here, so an entry whose conditions failed still counts
        // as handled and is not passed to the base class.
        return true;
    }

    // -----------------------------------------------------------------------
    // Activity lifecycle
    // -----------------------------------------------------------------------

    /**
     * Initializes the UI, restores state and loads or builds the playlist.
     *
     * @param savedInstanceState previous activity state, or null on first launch
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454791_activity_title);
        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // from its own layout file instead of taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on each state change; the other buttons only need a click listener.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) prevBtn.setOnClickListener(this);
        final ImageButton nextBtn = findViewById(R.id.next);
        if (nextBtn != null) nextBtn.setOnClickListener(this);

        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) shuffleBtn.setOnClickListener(this);
        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) repeatBtn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // recyclerView must exist in the audio_main layout; it is used without a null check here
        // and in many methods below.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve this activity's index so that the "listening to" share
        // text can supply the activity title.
        if (activityIndex == -1) {
            // Example: with package name lanbenor.nohadev, an entry "Audio454791" becomes
            // lanbenor.nohadev.Audio454791 and matches this class's name. No match leaves the
            // index at -1.
            final String[] activityClasses = getResources()
                    .getStringArray(R.array.activity_000_classes);
            final String thisClass = getClass().getName();
            final String packagePrefix = getPackageName() + ".";
            int found = -1;
            for (int idx = 0; idx < activityClasses.length; ++idx) {
                if (thisClass.equals(packagePrefix + activityClasses[idx])) {
                    found = idx;
                    break;
                }
            }
            activityIndex = found;
        }

        // Restore state from a previous instance if available.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending becomes true when the info dialog was showing or a fetch item was
            // saved.
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadStreamUri = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_INFO_ITEM);
            if (pendingItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            // The scroll key is written only while the dialog shows, so it is often absent and the
            // default 0 applies.
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // setTrackTitle stores the same text back into statusText and shows it, so a recreated
            // screen keeps its last message.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // Auto-play only on a fresh launch that did not come from a notification.
        final Intent intent = getIntent();
        boolean openedFromNotification;
        if (intent != null) {
            // Absent extras give -1 for the track and false for the notification flag.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            openedFromNotification = intent.getBooleanExtra(EXTRA_OPENED_FROM_NOTIFICATION, false);
        } else {
            openedFromNotification = false;
        }
        shouldAutoPlay = savedInstanceState == null && !openedFromNotification;

        // While the manager is loading or expanding, no new request is started; the result reaches
        // the receiver registered in onStart, so only the flags and spinner are restored here.
        if (!Audio454791_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            // With a saved file the refresh action appears and the file is loaded asynchronously;
            // without one the playlist is built at once from the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept any saved file age while track info is pending; otherwise one day.
                final long maxAgeMillis = (!showingTrackInfo && !trackInfoPending)
                        ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: a fresh launch passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, while
                // pending track info passes 0.
                loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                // The key is the same literal that expandPlaylist uses.
                builder.key = "Audio454791/playlist_881410_772763_454791";
                builder.kind = Playlist.Builder.Kind.LIST;
                final Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio454791_track_files),
                        res.getStringArray(R.array.Audio454791_track_titles),
                        res.getStringArray(R.array.Audio454791_track_descriptions),
                        res.getStringArray(R.array.Audio454791_track_types));
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                // The modes come from preferences, so the list reopens with the last chosen
                // shuffle and repeat.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // On a restore these flags came from the bundle; only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio454791_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Route hardware volume keys to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad and record the display rotation.
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks for colors from the toolbar theme now; onToolbarSwatchReady repeats this later
        // with the swatch's text color.
        applyToolbarTheme(-1);
    }

    // -----------------------------------------------------------------------
    // Dialog creation and preparation
    // -----------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built once per id and reused by later showDialog calls until
        // removeDialog; onPrepareDialog refreshes their content each time.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // trackInfoView is kept because onPrepareDialog fills its fields and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Clearing the flag on OK and on cancel keeps onSaveInstanceState
                                // from recording the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch task with interruption and removes the dialog so the
                // next request builds a new one; nothing happens when no task is recorded.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the audio_list_options_menu resource and optionally shows the
     * share item as a toolbar action.
     *
     * @param menu the options menu to populate
     * @return true to display the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInMenu the share item is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh action is wanted; a spinner requested
        // before the menu existed, flagged by progressWhenReady, starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch task is cancelled and the pending references dropped; the service
        // binding was released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu item taps: refresh, goto-current, stop, share,
     * shuffle, and repeat mode selection.
     *
     * @param item the selected menu item
     * @return true if the event was consumed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int id = item.getItemId();

        // Always answers with the "no current track" toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;

        } else if (id == R.id.refresh) {
            // The list position is saved before the expansion replaces the list, so
            // updatePlaylistView can scroll back to it.
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;

        } else if (id == R.id.repeat_mode_all) {
            // The repeat items count as handled only with a playlist; without one they go to the
            // base class and the mode is unchanged.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }

        } else if (id == R.id.share) {
            // Build "listening to {track}" text and hand it to the share sheet.
            String sharedText = "";
            // With a track in the service, the text is "listening to" plus the service's title,
            // then the item address after a space; a "no track" title is skipped, leaving only the
            // address. Example: title "Song" and address "a.mp3" give the listening-to text for
            // "Song" followed by " a.mp3".
            if (audioService != null && audioService.hasTrack()) {
                final String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    sharedText = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasUri()) {
                    if (sharedText.length() > 0) sharedText += " ";
                    sharedText += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem current = playlist.getCurrentItem();
                sharedText = buildListeningText(current);
            }
            // Empty text falls back to "listening to" with the activity title found through
            // activityIndex.
            if (sharedText.length() == 0) {
                String caption = ActivityNames.getTitle(this, activityIndex);
                sharedText = getString(R.string.listening_to, caption);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(shareIntent);
            consumed = true;

        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave consumed false, so after the mode change the item still goes
            // to the base class.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.stop) {
            // The stop item counts as handled even without a bound service.
            if (audioService != null) {
                final Intent svc = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(svc);
            }
            consumed = true;
        }

        if (!consumed)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /** Persists the current list position. */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position, player state and current track each time the screen leaves the
        // foreground.
        savePlaybackPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again before a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Called when a dialog is about to show. Populates the track-info views
     * or starts fetching the track info for {@link #pendingItem}.
     *
     * @param id     dialog identifier
     * @param dialog dialog instance
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showing of a managed dialog, so it repeats each time the info or
        // progress dialog is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Returns early unless showTrackInfo has set showingTrackInfo and onCreateDialog
                // has inflated the view.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // A missing title shows the "has no title" text instead of an empty line.
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and text only when it has
                // text; otherwise all three are hidden. Example: applyTrackInfo sets the artist to
                // "", so the artist section is hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if( headingView != null) headingView.setVisibility(View.VISIBLE);
                    if( lineView != null) lineView.setVisibility(View.VISIBLE);
                    if( tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( headingView != null) headingView.setVisibility(View.GONE);
                    if( lineView != null) lineView.setVisibility(View.GONE);
                    if( tv != null) tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if( headingView != null) headingView.setVisibility(View.VISIBLE);
                    if( lineView != null) lineView.setVisibility(View.VISIBLE);
                    if( tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( headingView != null) headingView.setVisibility(View.GONE);
                    if( lineView != null) lineView.setVisibility(View.GONE);
                    if( tv != null) tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if( headingView != null) headingView.setVisibility(View.VISIBLE);
                    if( lineView != null) lineView.setVisibility(View.VISIBLE);
                    if( tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( headingView != null) headingView.setVisibility(View.GONE);
                    if( lineView != null) lineView.setVisibility(View.GONE);
                    if( tv != null) tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                // The listener and bitrate block built by applyTrackInfo goes here; it is empty
                // when applyTrackInfo got no info, so the section hides.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if( headingView != null) headingView.setVisibility(View.VISIBLE);
                    if( lineView != null) lineView.setVisibility(View.VISIBLE);
                    if( tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( headingView != null) headingView.setVisibility(View.GONE);
                    if( lineView != null) lineView.setVisibility(View.GONE);
                    if( tv != null) tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if( headingView != null) headingView.setVisibility(View.VISIBLE);
                    if( lineView != null) lineView.setVisibility(View.VISIBLE);
                    if( tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position after the layout pass.
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // trackInfoScrollY is 0 after a fresh showTrackInfo and the saved
                            // value after a rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                // With no item, the progress dialog is removed on a posted message, after this
                // prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // A live stream is queried only when its address differs from lastBadStreamUri,
                // and the task receives the address as its only argument.
                if (item.streamType.isLive()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoCallback(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // No usable metadata for this stream — show the basic info.
                        handler.post(new ShowBasicTrackInfo(this, item));
                    }
                } else {
                    // Non-live items use a tag reader: assets through a file descriptor, all
                    // others through their address.
                    pendingItem = item;
                    TrackTagsCallback cb = new TrackTagsCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
                        infoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a
                            // null or empty folder opens "a.mp3". openFd needs the asset stored
                            // uncompressed or it throws IOException.
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + assetPath
                                    : assetPath;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the dialog is removed on a later message, with a toast.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoUnavailable(this));
                            }
                        }
                    } else {
                        WebInfoTask webTask = new WebInfoTask(cb);
                        infoTask = webTask;
                        webTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    // -----------------------------------------------------------------------
    // onPrepareOptionsMenu
    // -----------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Mark the current shuffle mode radio button.
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        // Checks the radio item matching the saved shuffle mode; any mode other than SEQUENTIAL
        // checks "on".
        if (shuffleParent != null) {
            SubMenu subMenu = shuffleParent.getSubMenu();
            if (subMenu != null) {
                MenuItem radioItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        // Mark the current repeat mode radio button.
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu subMenu = repeatParent.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId;
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem radioItem = subMenu.findItem(selectedId);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // -----------------------------------------------------------------------
    // onRequestPermissionsResult
    // -----------------------------------------------------------------------

    /**
     * Completes the pending set-as-sound action after the storage permission dialog.
     *
     * @param requestCode  the same code used in requestPermissions()
     * @param permissions  the permissions that were requested
     * @param grantResults parallel array of PERMISSION_GRANTED / PERMISSION_DENIED
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // The request code is the context-menu id that ensureStoragePermission passed on, and the
        // row comes from pendingTrackIndex; only the first result is read because one permission
        // is requested.
        switch (requestCode) {
            case ID_CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ID_CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ID_CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, granted or denied, for any request
        // code.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    // -----------------------------------------------------------------------
    // onRestart / onResume
    // -----------------------------------------------------------------------

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only playlists backed by a saved file are refreshed on return. The manager status picks
        // the step: EXPANDED expands again, SAVED reloads a file up to one day old, and any other
        // status does nothing.
        if (!playlistExpandable)
            return;
        AdHelper.refresh();
        PlaylistStatus status = Audio454791_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // All state is restored in onCreate.
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // -----------------------------------------------------------------------
    // onRetainCustomNonConfigurationInstance
    // -----------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // -----------------------------------------------------------------------
    // onSaveInstanceState
    // -----------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The fetch item is stored only while a fetch is pending, and onCreate treats its presence
        // as pending track info.
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_INFO_ITEM, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadStreamUri);
        outState.putBoolean(BUNDLE_SHOWING_INFO, showingTrackInfo);
        // The scroll position is read live only while the dialog shows; otherwise no key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The status text is saved so onCreate can show the last title or message again.
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    // -----------------------------------------------------------------------
    // onStart / onStop
    // -----------------------------------------------------------------------

    /**
     * Binds the playback service, registers broadcast receivers, and refreshes the player UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the playback service.
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so a second onStart before the connection
            // arrives does not bind twice.
            bindRequested = true;
            final Intent svc = new Intent("lanbenor.nohadev.audio.action.START",
                    null, this, AudioService.class);
            svc.putExtra("lanbenor.nohadev.extra.PLAYER_TYPE", 0);
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the caching service.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the audio state receiver.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters and nulls them, so every start registers a fresh set.
            IntentFilter filter = new IntentFilter("lanbenor.nohadev.broadcast.STATE_CHANGED");
            filter.addAction("lanbenor.nohadev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lanbenor.nohadev.broadcast.POSITION_CHANGED");
            filter.addAction("lanbenor.nohadev.broadcast.TRACK_CHANGED");
            filter.addAction("lanbenor.nohadev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register the ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lanbenor.nohadev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanbenor.nohadev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register the playlist-manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanbenor.nohadev.Audio454791.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the state known so far; before the service connects this is the disabled "no
        // track" look until onServiceConnected refreshes it.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist, unbinds the playback service, unregisters all receivers,
     * and clears UI references until the activity comes back to the foreground.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so a second save
        // does not overlap one in progress.
        if (playlistExpandable &&
            !Audio454791_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache task is cancelled because the cache service is unbound just below.
        if (trackCacheTask != null) {
            trackCacheTask.cancel(true);
            trackCacheTask = null;
        }
        // A binding is released whether it connected, is still in progress or was disconnected;
        // onStart binds again. The cache service is bound in every onStart.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the views makes later calls look them up again, and with seekBar null the
        // progress ticker stops reposting.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color, which keeps the control bar's current background.
        if (color != -1) {
            toolbarColor = color;
            // Give the music controls bar the toolbar color.
            LinearLayout buttons = findViewById(R.id.music_controls);
            if (buttons != null)
                buttons.setBackgroundColor(toolbarColor);
        }
        // Update the control colors so they contrast with the background.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // -----------------------------------------------------------------------
    // Helper methods
    // -----------------------------------------------------------------------

    /**
     * Asks the playlist manager to load the saved playlist file.
     *
     * <p>The result arrives as a local broadcast handled by {@link PlaylistManagerReceiver}.
     *
     * @param maxAgeMillis maximum accepted age of the saved file
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver reacts
        // to the latter by expanding the playlist from resources.
        Intent intent = new Intent("lanbenor.nohadev.Audio454791.PlaylistManager.action.LOAD", null,
                this, Audio454791_PlaylistManager.class);
        intent.putExtra("lanbenor.nohadev.PlaylistManager.extra.FILENAME", "Audio454791_playlist.json");
        intent.putExtra("lanbenor.nohadev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Fills the track info fields for the given item and its metadata. */
    private void applyTrackInfo(AudioItem item, TrackInfo info)
    {
        String title;
        String shoutcastInfo;

        // info counts as missing when null or the TrackInfo.empty() object itself, compared by
        // identity; then only the title and description are set.
        if (info != null && info != TrackInfo.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: title "Song" with description "Live" gives "Song", two line separators,
            // then "Live"; an empty description leaves just "Song".
            title = info.getDescription().length() > 0
                    ? item.title + nl + nl + info.getDescription()
                    : item.title;

            // Five lines: online or offline status, current of total listeners, peak, maximum
            // listeners and bitrate, joined by the platform line separator with none after the
            // last.
            StringBuilder shout = new StringBuilder();
            shout.append(getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(nl);
            shout.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.totalListeners)).append(nl);
            shout.append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(nl);
            shout.append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(nl);
            shout.append(getString(R.string.metadata_bitrate,
                    info.bitrate));
            shoutcastInfo = shout.toString();
        } else {
            title = item.title;
            shoutcastInfo = "";
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blank here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Closes the progress dialog and shows the track info dialog for the given item. */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Cleared at once so the progress dialog's cancel listener and onSaveInstanceState no
        // longer see a pending fetch; the view work is posted to the main-thread handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog returns
                    // early while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE tints the current icon with the accent color; every other mode resets the
        // shuffle icon and uses the inactive tint.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;
        // ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
        // in the accent color; OFF and any other mode use the plain icon in the inactive tint.
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the shuffle mode to the playlists, updates the indicator,
     * persists the setting to SharedPreferences, and optionally shows a toast.
     *
     * @param mode the new shuffle mode
     * @param toastText optional toast to display
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The local playlist is reshuffled on every switch to SHUFFLE, so each switch draws a new
        // order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service playlist.
                boolean preserveOrder = false;
                // The service copy reuses the local shuffle order when the service has no items or
                // the same item count; otherwise it shuffles on its own. Example: a local order of
                // 5 entries and a service playlist of 5 items share the order; with 6 items the
                // service reshuffles.
                if (playlist != null &&
                        playlist.shuffleOrder != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() ==
                                        servicePlaylist.items.size())) {
                    // A new list is made so a later change to one order does not alter the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(
                            playlist.shuffleOrder);
                    preserveOrder = true;
                }
                if (!preserveOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator, the saved mode and the toast follow even when neither playlist exists.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                // commit writes before returning, so a later getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode, updates the playlist object,
     * persists the setting to SharedPreferences, and optionally shows a toast.
     *
     * @param mode the new repeat mode
     * @param toastText optional toast to display
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service gets the mode even when it holds another playlist; the activity's playlist
        // and the indicator follow, and the mode is saved.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Expands the playlist from the track resources via
     * {@link Audio454791_PlaylistManager}. The result is delivered through a local
     * broadcast and handled by {@link PlaylistManagerReceiver}.
     */
    private void expandPlaylist()
    {
        // Before the service starts, the manager's holder gets a new playlist with this screen's
        // key, modes and owner, and the intent passes the four track resource array ids rather
        // than their contents.
        Intent intent = new Intent("lanbenor.nohadev.Audio454791.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio454791_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio454791/playlist_881410_772763_454791";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio454791_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("lanbenor.nohadev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454791_track_files);
        intent.putExtra("lanbenor.nohadev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454791_track_titles);
        intent.putExtra("lanbenor.nohadev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454791_track_descriptions);
        intent.putExtra("lanbenor.nohadev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454791_track_types);
        intent.putExtra("lanbenor.nohadev.PlaylistManager.extra.FILENAME", "Audio454791_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager is asked to write the expanded list to the
        // playlist file.
        intent.putExtra("lanbenor.nohadev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Starts the spinner now, or flags it for onCreateOptionsMenu; the receiver stops it on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        updateRefreshItem();
    }

    /**
     * Ensures WRITE_EXTERNAL_STORAGE is granted before setting a track as a sound.
     *
     * <p>If the permission is already granted, the action is performed
     * immediately. Otherwise, the permission is requested and the
     * {@code requestCode} and {@code index} are stored for use in
     * onRequestPermissionsResult.
     *
     * @param requestCode one of the ID_CONTEXT_MENU_* constants identifying
     *                    the intended action (ringtone, notification, or alarm)
     * @param index       the playlist index of the track to set as the sound
     */
    private void ensureStoragePermission(int requestCode, int index)
    {
        // The pending fields are set before any check because the later paths read them: the
        // rationale dialog uses pendingPermissionCode as request code, and
        // onRequestPermissionsResult uses pendingTrackIndex.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        // Three outcomes: a granted permission runs the action now; a rationale case explains
        // first and asks only after OK; otherwise the system request starts at once with
        // requestCode.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case ID_CONTEXT_MENU_RINGTONE:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ID_CONTEXT_MENU_NOTIFICATION:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ID_CONTEXT_MENU_ALARM:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The operation was performed synchronously, so clear the pending fields now.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String rationale = getString(R.string.file_save_permission_request);
            showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio454791.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingPermissionCode);
                            break;
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
        }
    }

    /**
     * Returns true when the given cached file exists on disk.
     *
     * @param cacheKey the cache key of the audio file
     * @return true when the cached audio file exists on disk
     */
    private boolean isFileCached(String cacheKey)
    {
        // Returns true only with a bound cache service, a non-empty key and a file present at the
        // service's path for it; TrackCacheTask calls it from its background thread.
        if (audioCacheService == null)
            return false;
        if (cacheKey == null || cacheKey.length() <= 0)
            return false;
        File file = new File(audioCacheService.getItemPath(cacheKey));
        return file.exists();
    }

    /**
     * Returns true when the given address differs from the last one that
     * produced no usable metadata.
     *
     * @param uri the address to compare
     * @return true when the address differs from the stored one
     */
    private boolean differsFromLastBad(String uri)
    {
        // Example: with lastBadStreamUri null, any non-null address differs, while a null address
        // never differs, so it is never queried.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    private static String getEventName()
    {
        // Yields "audio_event": the lowercase "audio" followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the pending action and track index, then explains why the
     * WRITE_SETTINGS permission is needed and opens the system settings screen.
     *
     * @param requestCode the context-menu action to retry after permission is granted
     * @param position    the selected track index
     */
    private void requestWriteSettingsPermission(int requestCode, final int position)
    {
        // Both fields are stored for onActivityResult, which resumes the action after the settings
        // screen; OK opens the write-settings screen for this package, while the negative button
        // or a cancel drops the pending action.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = position;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:lanbenor.nohadev");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Displays a permission rationale dialog with a confirm and a cancel button.
     *
     * @param message        the body text explaining why the permission is needed
     * @param okListener     called when the user taps either button
     * @param cancelListener called when the user dismisses the dialog
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // The negative button gets okListener too; each listener passed in tells the buttons apart
        // by its which argument and treats anything but BUTTON_POSITIVE as a refusal.
        android.support.v7.app.AlertDialog.Builder builder = new
                android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing true if the player is currently playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when the service reports playing and holds this playlist; otherwise
        // play shows, so one of the two is visible when both views exist.
        playing = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies colors derived from the toolbar theme to all playback controls.
     *
     * @param toolbarTextColor the text color for the toolbar background, or -1 to
     *                         take it from the theme
     */
    private void applyToolbarTheme(int toolbarTextColor)
    {
        // With -1 the accent is the contrast color of the toolbar_theme, and when that attribute
        // is 0 the accent keeps its previous value; any other argument becomes the accent
        // directly.
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeById(this, themeId));
                accentColor = toolbarTextColor;
            }
        } else {
            accentColor = toolbarTextColor;
        }
        // The inactive tint starts as the accent and, with a toolbar theme, becomes the accent
        // blended with that theme.
        iconTint = accentColor;

        // Secondary tint for inactive indicator icons from the toolbar_theme attribute.
        int themeId = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
        if (themeId != 0)
            iconTint = ThemeUtils.blendWithTheme(ThemeUtils.getThemeById(this, themeId), accentColor);

        // The accent goes to the play, pause, previous and next icons and the three text labels;
        // the inactive tint goes to the shuffle and repeat indicators, which
        // updateShuffleIndicator and updateRepeatIndicator later recolor by mode.
        ImageView playIv = findViewById(R.id.play);
        if (playIv != null) playIv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIv = findViewById(R.id.pause);
        if (pauseIv != null) pauseIv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleTv = findViewById(R.id.track_title);
        if (titleTv != null) titleTv.setTextColor(accentColor);

        TextView timeTv = findViewById(R.id.time_current);
        if (timeTv != null) timeTv.setTextColor(accentColor);

        ImageView prevIv = findViewById(R.id.prev);
        if (prevIv != null) prevIv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIv = findViewById(R.id.next);
        if (nextIv != null) nextIv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIv = findViewById(R.id.indicator_shuffle);
        if (shuffleIv != null) shuffleIv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        ImageView repeatIv = findViewById(R.id.indicator_repeat);
        if (repeatIv != null) repeatIv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        TextView totalTv = findViewById(R.id.time_total);
        if (totalTv != null) totalTv.setTextColor(accentColor);
    }

    /**
     * Updates the total-duration TextView.
     *
     * @param text the formatted duration string
     */
    private void setTotalTimeText(String text)
    {
        // The label is looked up lazily and cached; nothing happens when the layout lacks it.
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Updates the current-time TextView.
     *
     * @param text the formatted time string (e.g. "3:47")
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Remembers the given text as the status text and shows it in the
     * track-title TextView.
     *
     * @param text the text to display
     */
    private void setTrackTitle(String text)
    {
        // statusText changes even when the label is missing, so the saved state and the "no track"
        // comparisons follow the last text set.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Hands the playlist to the playback service and starts the track at the given index.
     *
     * @param index zero-based track index within the playlist
     */
    private void playTrackAt(int index)
    {
        // The playlist's current index moves before the checks, so even a call that returns early
        // leaves the selection on this row.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's playlist, not the activity's; a missing adapter,
        // adapter playlist or row item means no playback.
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item == null)
            return;

        if (audioService == null)
            return;
        // The whole playlist is handed over before the play intent so its index points into it.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        final Intent svc = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        svc.putExtra("lanbenor.nohadev.extra.TRACK_INDEX", index);
        startService(svc);
        // Clearing trackTitleView makes refreshPlayerUi accept the service's title.
        trackTitleView = null;
        // While not bound, the same play intent is used to bind; when bound, the UI is refreshed
        // at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    private void savePlaylist()
    {
        // The playlist is published through the manager's static holder before the service starts,
        // because the SAVE intent carries only the file name.
        Intent intent = new Intent("lanbenor.nohadev.Audio454791.PlaylistManager.action.SAVE", null,
                this, Audio454791_PlaylistManager.class);
        intent.putExtra("lanbenor.nohadev.PlaylistManager.extra.FILENAME", "Audio454791_playlist.json");
        Audio454791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first visible list position, the player state and the current
     * track index to the activity preferences.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager == null)
            return;
        // NO_POSITION becomes 0, so updatePlaylistView scrolls to the top next time.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;
        // getPreferences uses a file private to this activity class, separate from the shared file
        // that holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    // Player state and current track are saved only with a playlist; listIndex is
                    // saved regardless.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Starts blinking the current-time TextView to indicate that the player is paused.
     */
    private void startBlinking()
    {
        if (blinker != null) {
            // The running flag keeps a second call from posting the runnable twice; the first
            // toggle comes after the helper's interval.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Cancels the blinker and makes the current-time TextView fully visible.
     */
    void stopBlinking()
    {
        // While the time label has not been looked up yet, the method returns without clearing the
        // running flag.
        if (blinker == null || currentTimeView == null)
            return;
        blinker.handler.removeCallbacks(blinker.runnable);
        blinker.running = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the shuffle and repeat indicator icons to reflect the current modes.
     */
    private void updateIndicators()
    {
        // Both icons follow the saved modes from preferences, not the playlist's own fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Formats the "listening to" text for a single item.
     *
     * @param item the item to format
     * @return the "listening to" text with "title (album, artist, year)" and the address
     */
    private String buildListeningText(AudioItem item)
    {
        // Example: title "Song", album "Album" and artist "Band" give "Song (Album, Band)", then a
        // space and the address if the item has one. Without a title the address alone is used, a
        // null item gives empty content, and every case is wrapped in the listening_to text.
        String content = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts keep the order album, artist, year, joined by ", ", and only present ones
                // appear; artist "Band" alone gives "Song (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    t += " (";
                    if (hasAlbum) {
                        t += album;
                        if (hasArtist)
                            t += ", " + artist;
                        if (hasYear)
                            t += ", " + year;
                    } else if (hasArtist) {
                        t += artist;
                        if (hasYear)
                            t += ", " + year;
                    } else if (hasYear) {
                        t += year;
                    }
                    t += ")";
                }
                if (item.hasUri()) {
                    if (t.length() > 0)
                        t += " ";
                    t += item.uri;
                }
                content = t;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    content = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, content);
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds a playlist that isSameAs this one, whatever its play state;
        // false while either is missing.
        if (audioService == null) {
            return false;
        } else if (playlist == null) {
            return false;
        } else {
            return playlist.isSameAs(audioService.getPlaylist());
        }
    }

    /** Stops the refresh action animation and clears the pending flag. */
    private void stopRefreshAnimation()
    {
        // Removing the action view brings back the refresh icon, and the cleared flag keeps
        // onCreateOptionsMenu from starting the spinner again.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Nothing saved yields SEQUENTIAL, and a stored name matching no constant makes valueOf
        // throw; the playlist and service fallbacks apply only when no preferences object is
        // returned.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String modeName = prefs.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getDefaultShuffle();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same scheme as getShuffleMode, with OFF as the default.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String modeName = prefs.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getDefaultRepeat();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private SharedPreferences getPrefs()
    {
        // The file name has no activity-specific part, unlike the getPreferences file used for the
        // list position.
        return getSharedPreferences(PREFS_NAME_PREFIX + ".AudioActivity",
                MODE_PRIVATE);
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped; one Toast object is reused, with its text replaced
        // before each show.
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void refreshPlayerUi()
    {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: this playlist is in a bound service. The bar is enabled with the
            // duration as its maximum, and the position and total time are shown; -1 for either
            // shows 0:00.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Take the track title from the service only when no track is shown yet.
                    if (trackTitleView == null || statusText == null ||statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The ticker starts only while playing and then reposts itself every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only user drags seek, and only while the
                // service holds this playlist, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Inactive branch: bar, times and buttons reset, the placeholder title shows,
                // blinking stops, and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the incoming playlist to the playback service, keeping the
     * currently playing track and player state when the playlists differ.
     */
    private void mergePlaylist(Playlist incoming)
    {
        // Nothing happens without a bound service or an incoming playlist.
        if (audioService == null || incoming == null)
            return;
        Playlist existing = audioService.getPlaylist();
        if (existing != null) {
            Playlist.refreshIds();
            Playlist current = playlist;
            boolean playlistsEqual = true;
            // The activity's playlist field, not incoming, is compared field by field with the
            // service's playlist; callers assign incoming to that field first, so both name the
            // same object.
            if (current != existing) {
                if (current instanceof Playlist) {
                    playlistsEqual =
                            ObjectUtils.equals(existing.sourceType, current.sourceType) &&
                                    ObjectUtils.equals(existing.id, current.id) &&
                                    ObjectUtils.equals(existing.ownerClass, current.ownerClass) &&
                                    ObjectUtils.equals(existing.folder, current.folder) &&
                                    ObjectUtils.equals(existing.shuffleMode, current.shuffleMode) &&
                                    ObjectUtils.equals(existing.key, current.key) &&
                                    ObjectUtils.equals(existing.repeatMode, current.repeatMode) &&
                                    ObjectUtils.equals(existing.extra, current.extra) &&
                                    ObjectUtils.equals(existing.items, current.items) &&
                                    ObjectUtils.equals(existing.shuffleOrder, current.shuffleOrder);
                } else {
                    playlistsEqual = false;
                }
            }
            // When they differ and the service's playlist fails isSameAs with incoming, the
            // service keeps its own and the method returns. Otherwise the service's index is kept
            // if it still points at the playing item, else the playing item is searched in
            // incoming, by equals and then by case-insensitive address.
            if (!playlistsEqual) {
                if (!existing.isSameAs(incoming))
                    return;
                int newIndex = existing.getCurrentIndex();
                if (newIndex == -1 ||
                        !AudioItem.isSameTrack(existing.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        // Example: the service plays "b.mp3" and incoming lists an equal item
                        // third, so index 2 is chosen; if equals finds nothing, a row with "B.MP3"
                        // still matches by address.
                        newIndex = indexOfItem(incoming.items, playingItem);
                        if (newIndex == -1) {
                            newIndex = indexOfUriIgnoreCase(incoming.items, playingItem.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                // An index outside incoming, -1 included, leaves its current index unchanged.
                if (incoming.isValidIndex(newIndex)) {
                    incoming.setCurrentIndex(newIndex);
                }
            }
            // incoming takes the service's player state, then replaces the service's playlist with
            // startIndex 0.
            incoming.playbackState = audioService.getState();
        }
        audioService.setPlaylist(incoming);
        audioService.startIndex = 0;
    }

    private int indexOfItem(List<AudioItem> items, AudioItem target)
    {
        // Returns the first index whose item equals target, or -1 for no match or null input.
        if (items != null && target != null) {
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                if (target.equals(items.get(i)))
                    return i;
            }
        }
        return -1;
    }

    private int indexOfUriIgnoreCase(List<AudioItem> items, String uri)
    {
        if (items != null && uri != null) {
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                // equalsIgnoreCase returns false for a null item address, so such rows are
                // skipped.
                if (uri.equalsIgnoreCase(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    void updatePlaylistView()
    {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls pass it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the position savePlaybackPosition stored, or 0 when none was saved.
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
        // Auto-play needs both a playlist and a bound service; otherwise the flags wait for
        // onServiceConnected.
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0) {
            boolean playing = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is streaming, or when
            // it is paused on another playlist. Example: a service neither streaming nor paused
            // plays nothing, and autoPlayTrack is still cleared.
            if (audioService.isStreaming() || audioService.isPaused() && !playing) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a launch track, auto-play runs only on a fresh launch, and shouldAutoPlay is
            // cleared once this point is passed.
            if (!shouldAutoPlay)
                return;
            boolean playing = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStreaming() || audioService.isPaused() && !playing) {
                playTrackAt(0);
            }
        }
        shouldAutoPlay = false;
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, while PHONE_TYPE_NONE counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh action animation, or remembers to start it once the
     * menu item is ready.
     */
    void updateRefreshItem()
    {
        // A ProgressBar replaces the refresh icon as its action view; with no menu item yet,
        // progressWhenReady defers the spinner to onCreateOptionsMenu and is kept across rotation
        // in the bundle.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private boolean canWriteSettings()
    {
        // Before API level M, writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Asks {@link SetRingtoneService} to set the given track as a ringtone,
     * notification or alarm sound.
     *
     * @param trackIndex   the playlist position of the track
     * @param ringtoneType one of the {@link RingtoneManager}.TYPE_* values
     */
    private void setItemAsSound(int trackIndex, int ringtoneType)
    {
        // External storage must be mounted writable; each failure shows a toast, the storage and
        // live-stream ones naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Check order: writable external storage, a playlist, a valid row, a non-live item,
            // then a phone for ringtones; the first failure stops with a toast.
            String typeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.streamType.isLive()) {
            String typeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone needs a phone, while notification and alarm sounds do not.
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist folder and the sound type go to SetRingtoneService in one intent.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("lanbenor.nohadev.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("lanbenor.nohadev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("lanbenor.nohadev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Brings the cache states of the playlist items in sync with the files on
     * disk and the state of the playback service.
     */
    final class TrackCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio454791 activity;

        /**
         * Iterates through every playlist item and adjusts its
         * {@link CacheItem.State} based on the file system and the service.
         *
         * @param voids unused
         * @return true when one or more items were updated
         */
        @Override
        protected Boolean doInBackground(Void[] voids)
        {
            // Runs off the main thread and returns false at once without a playlist or a bound
            // cache service.
            if (activity.playlist == null || activity.audioCacheService == null)
                return false;

            boolean updated = false;

            final String extStatus = Environment.getExternalStorageState();
            // Read-only media counts as mounted because only file existence is checked.
            final boolean mounted = Environment.MEDIA_MOUNTED.equals(extStatus) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStatus);
            // On an unmetered network, queued downloads are requested again below.
            final boolean unmetered = ConnectivityChecker.isUnmeteredNetwork(activity.getApplicationContext());

            if (activity.audioService != null) {
                final boolean playlistsEqual =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service holds another playlist, currentItem is AudioItem.none() and
                // playlistsEqual is false, so no row is mirrored and active states are reset to
                // STOPPED.
                final AudioItem currentItem = playlistsEqual
                        ? activity.audioService.getCurrentItem() : AudioItem.none();
                final int n = activity.playlist.size();
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    final String uri = item.uri;
                    boolean currentTrack = false;
                    if (currentItem != null &&
                            item.uri != null && currentItem.uri != null) {
                        // Addresses are normalized and compared without regard to case, so the
                        // same track in different letter case still counts as current.
                        currentTrack = AudioItem.normalizeUri(item.uri)
                                .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                    }

                    // Only rows the cache service already knows are reconciled; others are left
                    // alone.
                    if (activity.audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // Check the persisted flag and download state against the file on disk.
                        if (cacheItem.persisted) {
                            // Example: a persisted entry whose file is gone, or whose storage is
                            // unmounted, loses its persisted flag; a DOWNLOADED entry becomes
                            // persisted when its file exists, else returns to NONE.
                            final boolean exists = mounted && activity.isFileCached(uri);
                            if (!exists) {
                                activity.audioCacheService.setItemPersisted(uri, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                            final boolean exists = mounted && activity.isFileCached(uri);
                            if (exists) {
                                activity.audioCacheService.setItemPersisted(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                            }
                            updated = true;
                        }

                        // The next step is chosen from the state in cacheItem as fetched above.
                        final CacheItem.State state = cacheItem.state;
                        // Queued non-live streams are queued again only on an unmetered network.
                        if (unmetered && state == CacheItem.State.QUEUED) {
                            if (item.isStream() && !item.streamType.isLive()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        } else if ((state == CacheItem.State.PLAYING ||
                                state == CacheItem.State.STREAMING) &&
                                (!playlistsEqual || !currentTrack)) {
                            // No item other than the current track stays in an active state.
                            activity.audioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                            updated = true;
                        }
                    }

                    // For the current track of this playlist, the cache entry mirrors the service:
                    // playing becomes STREAMING or PLAYING, paused becomes PAUSED, and any other
                    // state leaves the entry unchanged.
                    if (playlistsEqual && currentTrack) {
                        // Mirror the service play state into the cache entry.
                        final CacheItem.State newState;
                        if (activity.audioService.isPlaying()) {
                            newState = activity.audioService.isStreamingItem()
                                    ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.State.PAUSED;
                        } else {
                            continue;
                        }
                        activity.audioCacheService.setItemStatus(uri, newState);
                        updated = true;
                    }
                }
            } else {
                // Unbound branch: only the persisted and DOWNLOADED checks run, and continue skips
                // rows that need no change, so they do not set updated.
                final int n = activity.playlist.size();
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    final String uri = item.uri;
                    if (activity.audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.persisted) {
                            if (!(mounted && activity.isFileCached(uri))) {
                                activity.audioCacheService.setItemPersisted(uri, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                            final boolean exists = mounted && activity.isFileCached(uri);
                            if (exists) {
                                activity.audioCacheService.setItemPersisted(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                            }
                        } else {
                            continue;
                        }
                        updated = true;
                    }
                }
            }

            // true makes onPostExecute redraw the list.
            return updated;
        }

        /**
         * Refreshes the list when any cache state changed.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override protected void onCancelled() {}
    }
}
