/*
 * Runs an Android service that plays a list of Song objects through a single ExoPlayer instance,
 * and can be both started and bound. A start intent or a play-new-audio broadcast fills songList
 * from an extra or from StorageUtil, picks activeSong by the stored index, asks for audio focus
 * and calls initMediaPlayer. initMediaPlayer builds one source per song, joins them and prepares
 * the player at that index. Bound clients reach the service through LocalBinder and drive it with
 * play, pause, seek and skip calls, while ServiceCallbacks hears back about the active song and
 * the play state. Player events, focus changes, headphone unplugging and call state all act on the
 * same player, songIndex and activeSong fields.
 */
package com.zenromex.violonvaguitar.Utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.IllegalSeekPositionException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.Interfaces.ServiceCallbacks;
import com.zenromex.violonvaguitar.R;

import java.util.ArrayList;

/**
 * The service is its own audio focus listener and its own ExoPlayer event listener, so focus
 * changes and player state changes arrive as calls on the instance that owns the player field.
 */
public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, Player.EventListener {
    public static final String TAG = AudioPlayerService.class.getSimpleName();
    /**
     * Returned by onBind to each client; its getService hands back this instance, so clients in
     * the same process call the public methods directly.
     */
    private final IBinder iBinder = new AudioPlayerService.LocalBinder();

    /**
     * Created lazily in initMediaPlayer and set back to null on permanent focus loss and on
     * teardown, which is why most public methods check it for null first.
     */
    private SimpleExoPlayer player;
    /**
     * Holds the concatenation built in initMediaPlayer; addNewList appends to it, so it must have
     * been built before that call.
     */
    private ConcatenatingMediaSource concatenatingMediaSource;
    /**
     * Filled in songList order by initMediaPlayer, so a window index in the player matches an
     * index into songList.
     */
    private MediaSource[] mediaSources;

    //List of available audio files
    private ArrayList<Song> songList = new ArrayList<>();
    /**
     * Starting index read from StorageUtil; -1 means none, and each load path asks the service to
     * stop when it is -1 or not below songList.size().
     */
    private int songIndex = -1;
    /**
     * The song passed to every ServiceCallbacks call; updated on load, on skip and on window
     * changes in onPositionDiscontinuity.
     */
    private Song activeSong;
    /**
     * Position in ms within the current window, captured by set_pause and seek.
     */
    private int resumePosition;

    //Handle incoming phone calls
    private boolean ongoingCall = false;
    /**
     * Kept in fields so that onDestroy and onTaskRemoved can unregister the listener with
     * LISTEN_NONE.
     */
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Set by requestAudioFocus; removeAudioFocus abandons focus only when this is non-null.
     */
    private AudioManager audioManager;
    /**
     * Used in initMediaPlayer to read the repeat and shuffle preferences.
     */
    private Utils mUtils = new Utils();

    //Shared data
    private SharedManager shared;
    //UI callbacks
    private ServiceCallbacks serviceCallbacks;

    /**
     * Runs once per instance, before any start or bind, and registers the call listener, the
     * noisy-output receiver and the two playlist receivers that onDestroy and onTaskRemoved later
     * unregister.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Perform one-time setup procedures

        if (mUtils == null)
            mUtils = new Utils();

        //Shared preference manager
        shared = new SharedManager(getApplicationContext());

        // Manage incoming phone calls during playback.
        // Pause MediaPlayer on incoming call,
        // Resume on hang up.
        callStateListener();
        //ACTION_AUDIO_BECOMING_NOISY -- change in audio outputs -- BroadcastReceiver
        registerBecomingNoisyReceiver();
        //Listen for new Audio to play -- BroadcastReceiver
        registerPlayNewAudio();
        registerPlayNewListAudio();
    }

    /**
     * Loads the playlist and start index, takes audio focus and starts playback. Example: with
     * three songs stored and index 2, activeSong is the third song; with index 3 or -1, stopSelf
     * is requested. The return value comes from the base Service class.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent makes hasExtra throw a NullPointerException, which is caught here and only
        // asks the service to stop.
        try {
            // The song list is passed through putExtra() or loaded from storage
            StorageUtil storage = new StorageUtil(getApplicationContext());
            songList.clear();
            if (intent.hasExtra("songs")) {
                // The extra is cast to an ArrayList of Song, so a sender must put a serializable
                // ArrayList under the key songs. When present, it takes the place of the stored
                // list.
                songList.addAll((ArrayList<Song>) intent.getSerializableExtra("songs"));
            } else {
                songList.addAll(storage.loadSong());
            }
            songIndex = storage.loadSongIndex();
            if (songIndex != -1 && songIndex < songList.size()) {
                activeSong = songList.get(songIndex);
            } else {
                stopSelf();
            }
        } catch (NullPointerException e) {
            stopSelf();
        }
        //Request audio focus
        if (requestAudioFocus() == false) {
            //Could not gain focus
            stopSelf();
        }
        // Also reached after a stopSelf request above, because stopSelf returns and this method
        // goes on.
        initMediaPlayer();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds one media source per song and prepares the player on songIndex, with playback set to
     * begin once it is ready. The player is made once and then reused; later calls only replace
     * its sources. When the validation value is true, a song in the download category, or one
     * whose file exists, is read from its URL as a local file, and any other song is streamed
     * through the cache. Otherwise each song is read from its data path. Any exception is only
     * printed.
     */
    private void initMediaPlayer() {
        try {
            if (player == null) {
                // 1. Create a default TrackSelector
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
                // Limits selected video tracks to standard-definition size and keeps the other
                // selector defaults.
                trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd());
                // 2. Create the player
                player = new SimpleExoPlayer.Builder(this)
                        .setTrackSelector(trackSelector)
                        .build();

            }
            // Sized from songList, so an empty list gives an empty array and an empty
            // concatenation.
            mediaSources = new MediaSource[songList.size()];
            if (shared.getValidationValue()) {
                for (int i = 0; i < mediaSources.length; i++) {
                    Song song = songList.get(i);
                    // The category name is compared, ignoring case, with the cat_download string
                    // resource.
                    if (song.getCategoryName().equalsIgnoreCase(getResources().getString(R.string.cat_download))
                            || Utils.isFileExist(song, getApplicationContext())) {
                        mediaSources[i] = buildMediaSourceFile(Uri.parse(song.getUrl()));
                    } else {
                        mediaSources[i] = buildMediaSource(Uri.parse(song.getUrl()));

                    }
                }
            } else {
                for (int i = 0; i < mediaSources.length; i++) {
                    Song song = songList.get(i);
                    // Logs the data path if it is non-empty, otherwise the URL.
                    Log.e("player=> ", (!song.getData().isEmpty() ? "Data: " + song.getData() : "Url: " + song.getUrl()));
                    // file stored in local disk
                    mediaSources[i] = buildMediaSourceFile(Uri.parse(song.getData()));
                }
            }

            // Plays the provided [mediaSource]
            MediaSource mediaSource = concatenatingMediaSource = new ConcatenatingMediaSource(mediaSources);
            // With exactly one song, that source is prepared directly in place of a one-item
            // concatenation; concatenatingMediaSource still refers to the concatenation in both
            // cases.
            if (mediaSources.length == 1)
                mediaSource = mediaSources[0];

            // The repeat preference maps to repeating the current song or to no repeat; no
            // repeat-all mode is chosen here.
            setRepeat(mUtils.loadPreferencesBool(getApplicationContext(), SharedKeys.IS_REPEAT) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            setShuffle(mUtils.loadPreferencesBool(getApplicationContext(), SharedKeys.IS_SHUFFLE));

            // Sets the player to be prepared to play the source with index [windowIndex]
            // and seek to [positionMs] within it
            try {
                // Seeking before prepare picks the start window, and C.TIME_UNSET starts at that
                // window's default position. If the current timeline rejects the index, an
                // IllegalSeekPositionException is thrown and the player starts from the first song
                // at 0 ms.
                player.seekTo(songIndex, C.TIME_UNSET);
            } catch (IllegalSeekPositionException e) {
                e.printStackTrace();
                player.seekTo(0, 0L);
            }

            // Register the event listener
            player.addListener(this);

            // The two false flags keep the seek position set above and keep the player's state, so
            // neither is reset by prepare.
            player.prepare(mediaSource, false, false);

            // Playback begins as soon as buffering brings the player to the ready state.
            player.setPlayWhenReady(true);
            /// Observer to send Broadcast to show active Visualizer in the Fragment
            try {
                // Sends the audio session id to visualizer listeners; if this throws, the service
                // asks to stop.
                setVisualizerBroadcast();
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams a remote URL over HTTP with the user agent exoPlayer, wrapped in a cache data source
     * from AudioCatch so bytes already fetched can be read from the cache. The final argument 0
     * passes no cache flags.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DataSource.Factory dataSourceFactory;
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory("exoPlayer");
        // 200 * 1024 * 1024 is 209,715,200 bytes, which fits in int before it widens to long.
        long cacheSize = 200 * 1024 * 1024;
        if (cacheSize > 0) {
            dataSourceFactory = new CacheDataSourceFactory(AudioCatch.getInstance(this),
                    httpDataSourceFactory, 0);
        } else {
            dataSourceFactory = httpDataSourceFactory;
        }
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri);
    }

    /**
     * Reads a local file or content URI through DefaultDataSourceFactory, which picks the
     * underlying data source from the URI scheme.
     */
    private MediaSource buildMediaSourceFile(Uri uri) {
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), "exoPlayer");
        return new ProgressiveMediaSource.Factory(defaultDataSourceFactory)
                .createMediaSource(uri);
    }


    /**
     * Takes a Player repeat mode constant. A null player throws inside the try and is only
     * printed, so calls made before initMediaPlayer change nothing.
     */
    public void setRepeat(int repeatMode) {
        try {
            player.setRepeatMode(repeatMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guarded the same way as setRepeat; the player itself keeps the shuffle order used by next
     * and previous.
     */
    public void setShuffle(boolean enabled) {
        try {
            player.setShuffleModeEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts playback only when the player is not already playing, going through set_play so the
     * UI is refreshed too.
     */
    private void playMedia() {
        try {
            if (player == null) return;
            if (!player.isPlaying()) {
                set_play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while playing. Stop leaves ExoPlayer idle, so it has to be prepared again before
     * it can play; the UI is refreshed with the active song.
     */
    public void stopMedia() {
        try {
            if (player == null) return;
            if (player.isPlaying()) {
                player.stop();
                if (serviceCallbacks != null) {
                    serviceCallbacks.setPlayUI(activeSong);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the noisy-output receiver and the call listener; pausing through set_pause records
     * resumePosition.
     */
    public void pauseMedia() {
        try {
            if (player == null) return;
            if (player.isPlaying()) {
                set_pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks back to the saved position in the current window, then sets play. Example: paused at
     * 42,000 ms and then resumed, it seeks to 42,000 ms and continues from there.
     */
    public void resumeMedia() {
        try {
            if (player == null) return;
            if (!player.isPlaying()) {
                // resumePosition is measured within the current window and stays 0 until the first
                // pause or seek.
                player.seekTo(resumePosition);
                set_play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to the next window as set by the repeat and shuffle modes, then reads the index back
     * from the player rather than adding one, so shuffle order is followed. The index is stored
     * and a bound UI is told. When there is no next window, next does nothing and the same index
     * is stored again. Any exception asks the service to stop.
     */
    public void skipToNext() {
        try {
            player.next();
            songIndex = player.getCurrentWindowIndex();
            activeSong = songList.get(songIndex);
            //Update stored index
            StorageUtil storage = new StorageUtil(getApplicationContext());
            storage.storeSongIndex(songIndex);

            if (serviceCallbacks != null) {
                serviceCallbacks.setActiveSongData(activeSong);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //Skip is more than the number of songs
            stopSelf();
        }
    }

    /**
     * Mirrors skipToNext for the previous window; at the first song with repeat off, no move
     * happens and the same index is stored.
     */
    public void skipToPrevious() {
        try {
            player.previous();
            songIndex = player.getCurrentWindowIndex();
            activeSong = songList.get(songIndex);
            //Update stored index
            StorageUtil storage = new StorageUtil(getApplicationContext());
            storage.storeSongIndex(songIndex);

            if (serviceCallbacks != null) {
                serviceCallbacks.setActiveSongData(activeSong);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //Skip is more than the number of songs
            stopSelf();
        }
    }

    /**
     * True only while ExoPlayer is actually playing: ready, with play-when-ready set and playback
     * not suppressed.
     */
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Position in ms within the current window, narrowed to int; 0 when there is no player.
     */
    public int getPosition() {
        try {
            if (player == null) return 0;
            return (int) player.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Duration in ms of the current window, narrowed to int.
     */
    public int getDuration() {
        try {
            if (player == null) return 0;
            // While the duration is unknown the player reports C.TIME_UNSET, given as 0 like no player.
            return player.getDuration() == C.TIME_UNSET ? 0 : (int) player.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Seeks within the current window to newPosition ms. With a null player the call throws inside
     * the try, so resumePosition is left as it was.
     */
    public void seek(int newPosition) {
        try {
            Log.e("seek", "position: " + newPosition);
            player.seekTo(newPosition);
            // A seek made while paused is where resumeMedia goes on from.
            resumePosition = newPosition;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by play, resume, focus gain and the end-of-list case. Only play-when-ready changes
     * here, and the UI is refreshed so the play control matches.
     */
    private void set_play() {
        try {
            // Start playback when media has buffered enough
            // (whenBuffered is true).
            player.setPlayWhenReady(true);
            if (serviceCallbacks != null) {
                serviceCallbacks.setPlayUI(activeSong);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position is read after play-when-ready is cleared, so it records where playback halted.
     */
    private void set_pause() {
        try {
            // Pause the current media and remember the position
            player.setPlayWhenReady(false);
            resumePosition = (int) player.getCurrentPosition();
            if (serviceCallbacks != null) {
                serviceCallbacks.setPlayUI(activeSong);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The window the player would move to next, given repeat and shuffle; ExoPlayer gives
     * C.INDEX_UNSET when there is none, and this returns 0 when there is no player.
     */
    public int getNextIndex() {
        return player != null ? player.getNextWindowIndex() : 0;
    }

    /**
     * Stops while playing without refreshing the UI, unlike stopMedia.
     */
    public void set_stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public Song getActiveSong() {
        return activeSong;
    }


    //Pass Media to player
    private void addNewList(ArrayList<Song> _songList) {
        // Appends sources to the existing concatenation, so the player picks them up without a new
        // prepare. When the validation value is true, only songs from the stored index onward are
        // built and appended, each at its own slot in mediaSources. Example: four songs and stored
        // index 2 append songs 2 and 3. Otherwise each song of songList becomes a local file
        // source. Any exception, including the case where no concatenation exists yet, is only
        // printed.
        try {
            mediaSources = new MediaSource[_songList.size()];
            StorageUtil storage = new StorageUtil(getApplicationContext());
            songIndex = storage.loadSongIndex();
            if (shared.getValidationValue()) {
                for (int i = songIndex; i < _songList.size(); i++) {
                    Song song = _songList.get(i);
                    if (song.getCategoryName().equalsIgnoreCase(getResources().getString(R.string.cat_download)) || Utils.isFileExist(song, getApplicationContext())) {
                        mediaSources[i] = buildMediaSourceFile(Uri.parse(song.getUrl()));
                    } else {
                        mediaSources[i] = buildMediaSource(Uri.parse(song.getUrl()));
                    }
                    // Each append adds one window to the player's timeline, after the windows
                    // already there.
                    concatenatingMediaSource.addMediaSource(mediaSources[i]);
                }
            } else {
                for (int i = 0; i < mediaSources.length; i++) {
                    Song song = songList.get(i);
                    Log.e("player=> ", (!song.getData().isEmpty() ? "Data: " + song.getData() : "Url: " + song.getUrl()));
                    // file stored in local disk
                    mediaSources[i] = buildMediaSourceFile(Uri.parse(song.getData()));
                    concatenatingMediaSource.addMediaSource(mediaSources[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * CallBack Section
     */
    public void setCallbacks(ServiceCallbacks callbacks) {
        // Passing null detaches the screen. A non-null callback is sent the active song and the
        // play state at once, so a newly bound screen shows the current song without waiting for a
        // player event.
        this.serviceCallbacks = callbacks;
        if (callbacks != null) {
            callbacks.setActiveSongData(activeSong);
            serviceCallbacks.setPlayUI(activeSong);
        }
    }


    /**
     * Broadcast Receiver Section
     */

    private BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        // Does the same load as onStartCommand for a service that is already running: refill
        // songList, pick activeSong, take focus, then rebuild sources in initMediaPlayer, which
        // reuses the existing player.
        @Override
        public void onReceive(Context context, Intent intent) {
            //Get the new media index form SharedPreferences
            try {
                StorageUtil storage = new StorageUtil(getApplicationContext());
                songList.clear();
                if (intent.hasExtra("songs")) {
                    songList.addAll((ArrayList<Song>) intent.getSerializableExtra("songs"));
                } else {
                    songList.addAll(storage.loadSong());
                }
                songIndex = storage.loadSongIndex();
                if (songIndex != -1 && songIndex < songList.size()) {
                    //index is in a valid range
                    activeSong = songList.get(songIndex);
                } else {
                    stopSelf();
                }
            } catch (NullPointerException e) {
                stopSelf();
            }
            if (requestAudioFocus() == false) {
                //Could not gain focus
                stopSelf();
            }

            initMediaPlayer();
            // A screen bound before this broadcast was handed the song that played before.
            if (serviceCallbacks != null) {
                serviceCallbacks.setActiveSongData(activeSong);
            }
            Log.e("playNewAudio", "...songIndex: " + songIndex);
        }
    };

    /**
     * Reloads the list from StorageUtil only, then appends sources through addNewList instead of
     * rebuilding, so the current playback is not prepared again.
     */
    private BroadcastReceiver playNewListAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Get the new media index form SharedPreferences
            try {
                StorageUtil storage = new StorageUtil(getApplicationContext());
                songList.clear();
                songList.addAll(storage.loadSong());
                songIndex = storage.loadSongIndex();
                if (songIndex != -1 && songIndex < songList.size()) {
                    //index is in a valid range
                    activeSong = songList.get(songIndex);
                } else {
                    stopSelf();
                }
            } catch (NullPointerException e) {
                stopSelf();
            }
            if (requestAudioFocus() == false) {
                //Could not gain focus
                stopSelf();
            }

            addNewList(songList);
            Log.e("playNewListAudio", "...songIndex: " + songIndex);
        }
    };

    /**
     * ContextCompat.RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from this app.
     */
    private void registerPlayNewAudio() {
        IntentFilter filter = new IntentFilter(Statistics.Broadcast_PLAY_NEW_AUDIO);
        ContextCompat.registerReceiver(this, playNewAudio, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Registered as not exported, in the same way as the play-new-audio receiver.
     */
    private void registerPlayNewListAudio() {
        IntentFilter filter = new IntentFilter(Statistics.Broadcast_PLAY_NEW_LIST_AUDIO);
        ContextCompat.registerReceiver(this, playNewListAudio, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * BecomingNoisyReceiver and Register
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //pause audio on ACTION_AUDIO_BECOMING_NOISY
            pauseMedia();
        }
    };

    //    Handle headphone disconnect
    private void registerBecomingNoisyReceiver() {
        // The system sends this intent when audio output is about to move to the speaker, for
        // example when headphones are unplugged.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    //    Handle incoming phone calls
    private void callStateListener() {
        //Get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //Starting listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Resumes only when this listener paused the song for the call;
                        // resumeMedia seeks back to the position saved by that pause.
                        if (player != null) {
                            if (ongoingCall) {
                                ongoingCall = false;
                                resumeMedia();
                            }
                        }
                        break;
                    // Both ringing and an active call pause playback. ongoingCall is set only when
                    // a song was playing, so a song the user paused stays paused.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (player != null && player.isPlaying()) {
                            pauseMedia();
                            ongoingCall = true;
                        }
                        break;
                }
            }
        };

        //Register the listener wit the telephony manager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    /**
     * Sends through LocalBroadcastManager, so only receivers in this process get it. The extra
     * carries the player's audio session id; when there is no player, songIndex is put there
     * instead.
     */
    public void setVisualizerBroadcast() {
        Intent intent = new Intent(Statistics.Broadcast_START_VISUALIZER);
        intent.putExtra(Statistics.INTENT_AUDIO_SESSION_ID, player != null ? player.getAudioSessionId() : songIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Service Binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder.
        return iBinder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Only calls the base implementation.
        super.unbindService(conn);
    }

    /**
     * The base onUnbind returns false, so onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        //Invoked when all clients have unbound from the service
        return super.onUnbind(intent);
    }

    /**
     * Hands back the service object itself, which works only for clients in the same process.
     */
    public class LocalBinder extends Binder {

        public AudioPlayerService getService() {
            //Return this instance of AudioPlayerService so clients can call public methods
            return AudioPlayerService.this;
        }
    }


    /**
     * Implement AudioManager.OnAudioFocusChangeListener
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        //Invoked when the audio focus of the system is updated
        // A loss with no player, for example after a permanent loss released it, has nothing to stop.
        if (player == null && focusChange != AudioManager.AUDIOFOCUS_GAIN) return;
        // The player check above lets only a gain through when there is no player, so each loss
        // case below has a player to act on.
        switch (focusChange) {
            // On gain, a released player is rebuilt and prepared by initMediaPlayer from the
            // current songList and songIndex; otherwise a paused player starts again. Volume
            // returns to full in both cases, undoing any duck.
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (player == null) initMediaPlayer();
                else if (!player.isPlaying()) set_play();
                player.setVolume(1.0f);
                break;
            // Once released, the player field is null, so the next gain builds a new player.
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time.
                // stop playback and release media player
                if (player.isPlaying()) player.stop();
                player.release();
                player = null;
                break;
            // Pausing through set_pause saves resumePosition; a later gain only sets play, which
            // continues from where the paused player stands.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Loss focus for a short time. Pause playback
                if (player.isPlaying()) set_pause();
                break;
            // A volume of 0.1 is a tenth of full; the gain case puts it back to 1.0.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time,
                // but its ok to keep playing at an attenuated level.
                if (player.isPlaying()) player.setVolume(0.1f);
                break;
        }
    }


    /**
     * AudioFocus Management
     **/
    private boolean requestAudioFocus() {
        // Asks for permanent media focus with this service as the listener. On Android O and above
        // an AudioFocusRequest is used, which also accepts delayed gain. A delayed grant returns
        // AUDIOFOCUS_REQUEST_DELAYED, which counts as false here, and the focus arrives later
        // through onAudioFocusChange.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result;
        // Request audio focus for playback, this registers the afChangeListener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFocusRequest mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(mAudioFocusRequest);
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            // Request audio focus for playback
            result = audioManager != null ? audioManager.requestAudioFocus(
                    this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN) : 0;
        }
        // Before O, a null manager gives 0, which is the failed code rather than the granted one,
        // so the result is false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The listener form of abandonAudioFocus releases the focus held under this listener.
     */
    private void removeAudioFocus() {
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
    }


    /*
     * Actions on destroy
     */
    @Override
    public void onDestroy() {
        // Tears down in order: stop and release the player, drop focus, stop listening for calls,
        // unregister the three receivers, then clear the cached playlist. All steps share one try,
        // so an exception stops the steps after it.
        super.onDestroy();
        try {
            if (player != null) {
                stopMedia();
                player.removeListener(this);
                player.release();
                player = null;
            }
            removeAudioFocus();
            // Disable the phone listener
            if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (becomingNoisyReceiver != null) unregisterReceiver(becomingNoisyReceiver);
            // Unregister BroadcastReceivers
            if (playNewAudio != null) {
                unregisterReceiver(playNewAudio);
            }
            if (playNewListAudio != null) {
                unregisterReceiver(playNewListAudio);
            }
            //Clear the cached playlist
            StorageUtil storage = new StorageUtil(getApplicationContext());
            storage.clearCachedSongPlaylist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs the same teardown as onDestroy when the app's task is removed, without calling
        // stopSelf.
        super.onTaskRemoved(rootIntent);
        try {
            if (player != null) {
                stopMedia();
                player.removeListener(this);
                player.release();
                player = null;
            }
            removeAudioFocus();
            // Disable the phone listener
            if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (becomingNoisyReceiver != null) unregisterReceiver(becomingNoisyReceiver);
            // Unregister BroadcastReceivers
            if (playNewAudio != null) {
                unregisterReceiver(playNewAudio);
            }
            if (playNewListAudio != null) {
                unregisterReceiver(playNewListAudio);
            }
            //Clear the cached playlist
            StorageUtil storage = new StorageUtil(getApplicationContext());
            storage.clearCachedSongPlaylist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps the state to a label for the log. STATE_ENDED comes after the last window when no
     * repeat continues playback. The player then goes back to songIndex at 0 ms. If StorageUtil
     * marks a new list as pending, the flag is cleared, playback starts and the UI is given the
     * active song; otherwise the player pauses there.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String stateString;
        switch (playbackState) {
            case Player.STATE_IDLE:
                stateString = "ExoPlayer.STATE_IDLE      -";
                break;
            case Player.STATE_BUFFERING:
                stateString = "ExoPlayer.STATE_BUFFERING -";
                break;
            case Player.STATE_READY:
                stateString = "ExoPlayer.STATE_READY     -";
                break;
            case Player.STATE_ENDED:
                stateString = "ExoPlayer.STATE_ENDED     -";
                try {
                    // songIndex is the index from the last load or skip; window changes in
                    // onPositionDiscontinuity do not update it.
                    player.seekTo(songIndex, 0); // Start playback from the beginning.
                    StorageUtil storage = new StorageUtil(getApplicationContext());
                    if (storage.isInitNewList()) {
                        storage.storeStateInitNewList(false);
                        set_play();
                        if (serviceCallbacks != null) {
                            serviceCallbacks.setActiveSongData(activeSong);
                        }
                    } else {
                        set_pause();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                stateString = "UNKNOWN_STATE             -";
                break;
        }
        Log.e(TAG, "onPlayerStateChanged: changed state to " + stateString
                + " playWhenReady: " + playWhenReady);
    }

    /**
     * Like the timeline event, the track, loading, suppression, repeat, shuffle, parameter and
     * seek-processed events are only logged.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Log.e(TAG, "onTimelineChanged...");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.e(TAG, "onTracksChanged...");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.e(TAG, "onLoadingChanged...");
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Log.e(TAG, "onPlaybackSuppressionReasonChanged...");
    }

    /**
     * Each start or stop of actual playback, including buffering stalls, refreshes the play
     * control through setPlayUI.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Log.e(TAG, "onIsPlayingChanged..." + isPlaying + " ,CurrentWindowIndex: " + player.getCurrentWindowIndex());
        try {
            if (serviceCallbacks != null) {
                serviceCallbacks.setPlayUI(activeSong);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.e(TAG, "onRepeatModeChanged...");
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.e(TAG, "onShuffleModeEnabledChanged...");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        try {
            // Each error type has its own getter for the cause; ExoPlayer throws
            // IllegalStateException when the getter for a different type is called.
            switch (error.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    Log.e(TAG, "onPlayerError... TYPE_SOURCE: "
                            + error.getSourceException().getMessage());
                    break;

                case ExoPlaybackException.TYPE_RENDERER:
                    Log.e(TAG, "onPlayerError... TYPE_RENDERER: "
                            + error.getRendererException().getMessage());
                    break;

                case ExoPlaybackException.TYPE_UNEXPECTED:
                    Log.e(TAG, "onPlayerError... TYPE_UNEXPECTED: "
                            + error.getUnexpectedException().getMessage());
                    break;
            }
            // After logging by type, the failed song is passed for the next one, which the player
            // prepares again from the failed state. At the last song the player stays stopped.
            if (player.hasNext()) {
                player.next();
                player.retry();
            }
            Log.e(TAG, "onPlayerError..." + error.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Fires on automatic moves to the next song as well as on seeks and skips. The log shows
        // the window, the next window, the list size and songIndex.
        try {
            Log.e(TAG, "onPositionDiscontinuity..." + player.getCurrentWindowIndex() + "\n, NextWindowIndex: " + player.getNextWindowIndex()
                    + "\n, songsList: " + songList.size() + "\n, songIndex: " + songIndex
            );
            // A move to another window, in either direction, makes its song the active one, and a
            // bound UI is told. songIndex itself is not updated here, but the stored index follows
            // the active song, so the screen's menu and download act on it.
            if (songList.get(player.getCurrentWindowIndex()) != activeSong) {
                // Songs are compared by reference, so a move counts only when it lands on a
                // different Song object in songList.
                activeSong = songList.get(player.getCurrentWindowIndex());
                new StorageUtil(getApplicationContext()).storeSongIndex(player.getCurrentWindowIndex());
                if (serviceCallbacks != null) {
                    serviceCallbacks.setActiveSongData(activeSong);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Only logged, as with the other listener events that carry no handling.
        Log.e(TAG, "onPlaybackParametersChanged...");
    }

    @Override
    public void onSeekProcessed() {
        Log.e(TAG, "onSeekProcessed...");
    }

}
