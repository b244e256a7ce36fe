package lanbenor.nohadev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Playback service. Plays the items of the playlist it holds with a {@link MediaPlayer}: bundled
 * assets from the playlist folder, a downloaded copy when the audio cache has one, otherwise the
 * web file or live stream. Commands arrive as intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT), state
 * goes out as local broadcasts, and bound clients reach it through {@link LocalBinder}.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY     = "lanbenor.nohadev.audio.action.PLAY";
    static final String ACTION_PAUSE    = "lanbenor.nohadev.audio.action.PAUSE";
    static final String ACTION_STOP     = "lanbenor.nohadev.audio.action.STOP";
    static final String ACTION_PREVIOUS = "lanbenor.nohadev.audio.action.PREVIOUS";
    static final String ACTION_NEXT     = "lanbenor.nohadev.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX          = "lanbenor.nohadev.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID          = "lanbenor.nohadev.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "lanbenor.nohadev.extra.PLAYLIST_LOAD_INTENT";

    /** The running instance, reached by {@link #playlistLoaded} from the playlist manager. */
    private static volatile AudioService instance;

    /** Track to start once the awaited playlist arrives (see {@link #setAutoPlay}). */
    public int startIndex;

    /**
     * Created with the service on the main thread, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** True when the current track is played from the network, not from an asset or the cache. */
    private boolean streaming;
    /** True while a PLAY waits for the playlist {@link #pendingPlaylistId} to be loaded. */
    private boolean autoPlay;
    private String pendingPlaylistId;

    /** Called by the playlist manager when it has loaded a playlist, on its worker thread. */
    static void playlistLoaded(final Playlist loaded)
    {
        // Copied to a local so that onDestroy clearing the field between the check and the post
        // has no effect.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A playlist other than the awaited one, or one that arrives after the wait
                    // was cancelled, is ignored.
                    if (service.autoPlay && service.pendingPlaylistId.equals(loaded.id)) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /** Called by the playlist manager when it has expanded a playlist; handled as a load. */
    static void playlistExpanded(Playlist expanded)
    {
        playlistLoaded(expanded);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // Notification channels exist only from Android 8; creating an existing channel again
        // leaves its settings as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy()
    {
        // Cleared first so playlistLoaded no longer posts work to a service that is going away.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without an index, track 0 is played.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A null id, or the id of the playlist already held, plays from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have it loaded, playlistLoaded then starts the track.
                pendingPlaylistId = playlistId;
                startIndex = index;
                autoPlay = true;
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE has no effect while preparing or stopped.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                // false leaves foreground but keeps the notification; the paused service may then
                // be stopped by the system.
                stopForeground(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // A killed service is not restarted, so playback never resumes on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Foreground starts only once sound actually plays.
        mp.start();
        setState(State.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /** A finished track moves on by the playlist's repeat and shuffle modes, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPrevAction() { return ACTION_PREVIOUS; }

    public String getNextAction() { return ACTION_NEXT; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** False cancels a PLAY that waits for its playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public State getState() { return state; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    /** True while the current track plays from the network. */
    public boolean isStreaming() { return isPlaying() && streaming; }

    /** True when the current track comes from the network rather than an asset or the cache. */
    public boolean isStreamingItem() { return streaming; }

    /** True when a track is loaded in the player (preparing, playing or paused). */
    public boolean hasTrack() { return state != State.Stopped; }

    /** The item last started; it stays set after a stop. */
    public AudioItem getCurrentItem() { return currentItem; }

    public String getTrackTitle() { return currentItem != null ? currentItem.title : ""; }

    /** Position in milliseconds, -1 when no track is prepared. */
    public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    /** Duration in milliseconds, -1 when no track is prepared. */
    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    public void seekTo(int millis)
    {
        if (isPrepared()) {
            player.seekTo(millis);
            broadcast(new Intent("lanbenor.nohadev.broadcast.POSITION_CHANGED")
                    .putExtra("lanbenor.nohadev.extra.SEEK_POSITION", millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getDefaultShuffle()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getDefaultRepeat()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Makes the item at index current and plays it; a paused track asked for again resumes.
     */
    private void play(int index)
    {
        // An invalid index, or no playlist, leaves everything unchanged.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // The index is set before the resume check, so the playlist points at the requested track
        // in both cases.
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        // The same normalized address while paused resumes from the paused position instead of
        // restarting.
        if (state == State.Paused && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(State.Playing);
            startForeground(R.id.audio_playback_notification, buildNotification());
            return;
        }
        // The previous player is released before a new one is made, so only one player ever
        // exists.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached copy takes precedence over both the asset and the network.
            final String cachedPath = getCachedPath(item.uri);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource is done with the descriptor once it returns; closing it is left to
                // the caller.
                afd.close();
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so listeners see it before the Playing
            // sent by onPrepared.
            setState(State.Preparing);
            broadcast(new Intent("lanbenor.nohadev.broadcast.TRACK_CHANGED"));
            broadcast(new Intent("lanbenor.nohadev.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("lanbenor.nohadev.extra.NOW_PLAYING_TEXT", getTrackTitle()));
            // Preparation runs off the main thread; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    /** The downloaded copy of uri from the audio cache, or null when there is none on disk. */
    private String getCachedPath(String uri)
    {
        // Only the map registered as "audio_cache.dat" is consulted.
        final AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(uri)) {
            final String path = map.getPath(uri);
            // An entry marked cached whose file is gone falls back to the asset or the network.
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    private void stop()
    {
        releasePlayer();
        setState(State.Stopped);
        // true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    /** Stops and reports that the current track could not be played. */
    private void fail()
    {
        // currentItem survives stop, so the error message still names the track.
        stop();
        broadcast(new Intent("lanbenor.nohadev.broadcast.ERROR")
                .putExtra("lanbenor.nohadev.extra.ERROR_MESSAGE",
                        getString(R.string.audio_unable_to_play, getTrackTitle())));
    }

    private boolean isPrepared()
    {
        // While Preparing the player has no valid position or duration, so it counts as not
        // prepared.
        return state == State.Playing || state == State.Paused;
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state, mirrors it into the playlist and broadcasts it. */
    private void setState(State newState)
    {
        state = newState;
        // The playlist mirrors the state so that users of it see the same state without asking the
        // service.
        if (playlist != null) playlist.playbackState = newState;
        broadcast(new Intent("lanbenor.nohadev.broadcast.STATE_CHANGED")
                .putExtra("lanbenor.nohadev.extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The playing notification: names the track and opens the player activity. */
    private Notification buildNotification()
    {
        final Intent open = new Intent(this, Audio454791.class)
                .putExtra(Audio454791.EXTRA_OPENED_FROM_NOTIFICATION, true);
        // Request code 0 and no flags make every build reuse one PendingIntent; its extra never
        // changes, so the reused extras match.
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
    }
}
