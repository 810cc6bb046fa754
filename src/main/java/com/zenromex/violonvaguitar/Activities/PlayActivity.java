/*
 * Shows the song being played by AudioPlayerService and controls it, keeping the screen and the
 * service in step through StorageUtil and broadcasts. onCreate takes a song list from the intent,
 * or fetches one from the server, and playSong stores the list and index before it either starts
 * and binds the service or broadcasts a request to play new audio. The service calls back into
 * setActiveSongData, setPlayUI and setMoreSong, and at the end of a paged list setMoreSong fetches
 * the next page, which getSongs appends and hands to the service. A Handler loop refreshes the
 * time labels and seek bar every 100 ms while the service runs. The download, delete, share and
 * ringtone actions rewrite the current Song to local files or restore its remote sources, then
 * rebuild the spinner menu.
 */
package com.zenromex.violonvaguitar.Activities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdView;
import com.zenromex.violonvaguitar.Cache.DBAdapter;
import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.R;
import com.zenromex.violonvaguitar.Utils.AdMobManager;
import com.zenromex.violonvaguitar.Utils.AudioPlayerService;
import com.zenromex.violonvaguitar.Utils.Constants;
import com.zenromex.violonvaguitar.Utils.DownloadSongTask;
import com.zenromex.violonvaguitar.Utils.LanguageUtil;
import com.zenromex.violonvaguitar.Utils.SharedKeys;
import com.zenromex.violonvaguitar.Utils.SharedManager;
import com.zenromex.violonvaguitar.Utils.Statistics;
import com.zenromex.violonvaguitar.Utils.StorageUtil;
import com.zenromex.violonvaguitar.Utils.Utils;
import com.zenromex.violonvaguitar.Views.BlurTransformation;
import com.zenromex.violonvaguitar.Views.MySpinner;
import com.zenromex.violonvaguitar.Visualizer.CircleBarVisualizer;
import com.zenromex.violonvaguitar.WebManager.APIClient;
import com.zenromex.violonvaguitar.WebManager.APIInterface;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is itself the click listener and seek bar listener for every control;
 * setupClickListener registers it once the views exist.
 */
public class PlayActivity extends MyActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = PlayActivity.class.getSimpleName();

    /**
     * Set to this in onCreate and used as the Context and listener, including inside anonymous
     * classes where "this" would mean the inner object.
     */
    private PlayActivity playActivity;
    private DBAdapter db;
    private Utils mUtils;
    /**
     * Index into mSongs that is handed to the service through StorageUtil. Code that acts on the
     * song now playing reads getCurrentSongIndex() instead, because the service can move on
     * without updating this field.
     */
    private int songIndex = 0;
    private SharedManager shared;
    private boolean isRepeat = false;
    private boolean isShuffle = false;
    /**
     * Separates a selection the user made by touch from the programmatic setSelection in
     * setupSpinner, so that only real taps run a menu action.
     */
    private boolean isSpinnerTouched = false;
    private Category mCategory;
    private String title;
    /**
     * Created when the activity is constructed, so it posts to the main thread; mUpdateTimeTask
     * runs on it and can touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Next server page to request. getSongs reads it and then increments it, so it always points
     * one page past what has been loaded.
     */
    private int pageIndex = 1;
    /**
     * The remote url and thumbnail of each song downloaded here, by id, given back when it is deleted.
     */
    private HashMap<String, String[]> mRemoteSources = new HashMap<>();
    /**
     * True when the last page received was full (at least PAGE_COUNT songs), which suggests the
     * server may have another page.
     */
    private boolean isMoreSong;
    /**
     * Counts next and previous taps together; on the seventh tap an interstitial is shown before
     * the skip and the count starts again.
     */
    private int skipCount = 0;
    /**
     * Static so it outlives this instance. onCreate compares it with the saved language to detect
     * that the activity was recreated after a language change.
     */
    private static String lang;
    private AdView adView;

    // list
    private ArrayList<Song> mSongs;
    /**
     * Ids of songs whose download tasks are running. checkDLState scans it to show the progress
     * bar instead of the download button.
     */
    private ArrayList<String> mDownloadingSongsId;

    // views
    private CircleImageView mIcon_song;
    private TextView mTitle;
    private TextView mArtist_song;
    private TextView mName_song;
    private TextView mStart_time;
    private TextView mEnd_time;
    private ImageView mPrevious;
    private ImageView mNext;
    private ImageView mPlay_icon;
    private ImageView mBtn_repeat;
    private ImageView mBtn_shuffle;
    private ImageView mBtn_download;
    private ImageView mBtn_share;
    private RelativeLayout mLayout_play;
    private SeekBar mSeek_bar;
    private ProgressBar mProgress_bar;
    private LinearLayout mLayout_back;
    private LinearLayout mLayout_option;
    private LinearLayout mLayout_previous;
    private LinearLayout mLayout_next;
    private LinearLayout mLayout_shuffle;
    private LinearLayout mLayout_repeat;
    private LinearLayout mLayout_dl;
    private LinearLayout mLayout_share;
    private MySpinner mSpinner;
    private CircleBarVisualizer mVisualizer;
    /**
     * Request code for the RECORD_AUDIO prompt, matched again in onRequestPermissionsResult.
     */
    private static final int RECORD_AUDIO_REQUEST = 101;

    // visualizer
    private BroadcastReceiver visualizerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The session id defaults to -1 when the extra is absent. The visualizer captures
                // that session, which needs RECORD_AUDIO; without it the permission is asked for
                // and the grant sends the broadcast again.
                int sessionId = intent.getIntExtra(Statistics.INTENT_AUDIO_SESSION_ID, -1);
                // Logged at error level so the session id is easy to see in logcat while the
                // visualizer is tested.
                Log.e("getAudioSessionId:", sessionId + "");
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    mVisualizer.setPlayer(sessionId);
                else
                    ActivityCompat.requestPermissions(PlayActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences are read before super.onCreate so the saved locale is applied before the
        // layout is inflated; an empty stored language leaves the device locale in place.
        shared = new SharedManager(this);
        if (!shared.getLanguage().equals("")) {
            LanguageUtil.changeLanguage(this, shared.getLanguage());
        }

        // A different language from the last instance means the screen was recreated for the new
        // locale. Clearing serviceBound makes playSong start and bind the service again rather
        // than reuse the old connection.
        if (lang != null && !lang.equalsIgnoreCase(shared.getLanguage())) {
            serviceBound = false;
        }
        lang = shared.getLanguage();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        playActivity = this;
        db = DBAdapter.getInstance(this);
        mSongs = new ArrayList<Song>();
        mDownloadingSongsId = new ArrayList<>();
        mUtils = new Utils();
        // Only one of mCategory and title is set here. title is read only to label the header when
        // the song list comes with the intent; the fetch paths read mCategory.
        if (getIntent().getSerializableExtra(Statistics.CATEGORY) != null)
            mCategory = (Category) getIntent().getSerializableExtra(Statistics.CATEGORY);
        else
            title = getIntent().getStringExtra(Statistics.TITLE);

        // Views must be looked up before setupValues, which writes the header and may start
        // playback.
        initView();
        setupValues();
    }

    /**
     * init layout views
     */
    private void initView() {
        mIcon_song = findViewById(R.id.mIcon_song);
        mTitle = findViewById(R.id.mTitle);
        mArtist_song = findViewById(R.id.mArtist_song);
        mName_song = findViewById(R.id.mName_song);
        mStart_time = findViewById(R.id.mStart_time);
        mEnd_time = findViewById(R.id.mEnd_time);
        mPrevious = findViewById(R.id.mPrevious);
        mNext = findViewById(R.id.mNext);
        mPlay_icon = findViewById(R.id.mPlay_icon);
        mBtn_repeat = findViewById(R.id.mBtn_repeat);
        mBtn_shuffle = findViewById(R.id.mBtn_shuffle);
        mBtn_download = findViewById(R.id.mBtn_download);
        mBtn_share = findViewById(R.id.mBtn_share);
        mLayout_play = findViewById(R.id.mLayout_play);
        mSeek_bar = findViewById(R.id.mSeek_bar);
        mProgress_bar = findViewById(R.id.mProgress_bar);
        mLayout_back = findViewById(R.id.mLayout_back);
        mLayout_option = findViewById(R.id.mLayout_option);
        mLayout_previous = findViewById(R.id.mLayout_previous);
        mLayout_next = findViewById(R.id.mLayout_next);
        mLayout_shuffle = findViewById(R.id.mLayout_shuffle);
        mLayout_repeat = findViewById(R.id.mLayout_repeat);
        mLayout_dl = findViewById(R.id.mLayout_dl);
        mLayout_share = findViewById(R.id.mLayout_share);
        mSpinner = findViewById(R.id.mSpinner);
        mVisualizer = findViewById(R.id.mVisualizer);
    }

    /**
     * setup views values
     */
    private void setupValues() {
        try {
            // With no list in the intent the songs are fetched. The validation value chooses
            // between the paged category endpoint, starting at page 1, and a single unpaged
            // domestic request.
            if (getIntent().getSerializableExtra(Statistics.SONGS) == null) {
                if (shared.getValidationValue())
                    sendRequestSongs(1);
                else
                    sendRequestSongsDomestic();
            } else {
                // An intent list is played straight away at the requested index, which defaults to
                // 0 when SONG_INDEX is missing.
                mSongs = (ArrayList<Song>) getIntent().getSerializableExtra(Statistics.SONGS);
                songIndex = getIntent().getIntExtra(Statistics.SONG_INDEX, 0);
                if (mCategory != null)
                    mTitle.setText(mCategory.getName());
                else
                    mTitle.setText(title);
                // If PAGE_COUNT were 20, a passed list of 45 songs would set isMoreSong true and
                // pageIndex to 45 / 20 + 1 = 3, so reaching the end asks for page 3.
                isMoreSong = mSongs.size() >= Statistics.PAGE_COUNT;
                // The passed pages are held, so the end of the list asks for the page after them.
                pageIndex = mSongs.size() / Statistics.PAGE_COUNT + 1;
                playSong(songIndex);
            }
            // Listeners are attached on both paths. On the fetch path they are in place before
            // mSongs has any songs.
            setupClickListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * init click listener
     */
    private void setupClickListener() {
        mNext.setOnClickListener(playActivity);
        mPrevious.setOnClickListener(playActivity);
        mLayout_play.setOnClickListener(playActivity);
        mBtn_repeat.setOnClickListener(playActivity);
        mBtn_shuffle.setOnClickListener(playActivity);
        mBtn_download.setOnClickListener(playActivity);
        mBtn_share.setOnClickListener(playActivity);
        mLayout_option.setOnClickListener(playActivity);
        mLayout_back.setOnClickListener(playActivity);
        mLayout_previous.setOnClickListener(playActivity);
        mLayout_next.setOnClickListener(playActivity);
        mLayout_shuffle.setOnClickListener(playActivity);
        mLayout_repeat.setOnClickListener(playActivity);
        mLayout_dl.setOnClickListener(playActivity);
        mLayout_share.setOnClickListener(playActivity);
        mSeek_bar.setOnSeekBarChangeListener(playActivity);
        // Records that the user touched the spinner. Returning false lets the spinner handle the
        // touch as usual and open its drop-down.
        mSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSpinnerTouched = true;
                return false;
            }
        });
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Nothing can be done without a row view, so the call returns before touching the
                // flag.
                if (view == null) return;
                try {
                    ((TextView) view).setText(null);
                    // A selection that no touch preceded, such as setupSpinner's setSelection(0,
                    // true), stops here after clearing the text.
                    if (!isSpinnerTouched) return;
                    Object item = adapterView.getItemAtPosition(position);
                    if (item != null) {
                        // The song comes from the stored index, which is the one the service is
                        // playing, and not from songIndex.
                        Song song = mSongs.get(getCurrentSongIndex());
                        // Items are matched by their displayed strings, which setupSpinner builds
                        // from the same resources. Any other item falls through to the ringtone
                        // dialog.
                        if (item.toString().equals(getString(R.string.share)))
                            setupShareAd();
                        else if (item.toString().equals(getString(R.string.delete)))
                            deleteSongDialog(song);
                        else if (item.toString().equals(getString(R.string.download)))
                            setupDownload();
                        else
                            setRingtoneDialog(song);
                    }
                    // Resetting the flag makes the next programmatic selection a no-op again.
                    isSpinnerTouched = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /* networking */

    /**
     * submit request for category songs
     *
     * @param pageIndex
     */
    private void sendRequestSongs(int pageIndex) {
        try {
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            // A category named like the random string uses the best-songs endpoint with argument 2
            // and ignores pageIndex, so each later call appends another batch from that endpoint.
            if (mCategory.getName().equals(getString(R.string.random))) {
                Call<ArrayList<Song>> call = apiInterface.getBestSongs(2);
                call.enqueue(new Callback<ArrayList<Song>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Song>> call, Response<ArrayList<Song>> response) {
                        // requestCode is set only on this branch's response.
                        requestCode = Statistics.GET_SONGS_CODE;
                        if (response.isSuccessful()) {
                            ArrayList<Song> songs = response.body();
                            // The server sends relative paths. The base address is prepended to
                            // both the audio url and the thumbnail so the player and Picasso can
                            // load them.
                            for (Song song : songs) {
                                song.setUrl("http://songs.example/" + song.getUrl());
                                song.setThumbnail("http://songs.example/" + song.getThumbnail());
                            }
                            // A full page means another may exist; a shorter one ends paging.
                            isMoreSong = songs.size() >= Statistics.PAGE_COUNT;
                            // New songs are appended so the indexes of songs already handed to the
                            // service stay valid.
                            mSongs.addAll(songs);
                            getSongs();
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Song>> call, Throwable t) {
                        Log.e(TAG, "onFailure: ");
                    }
                });
            } else {
                // The category id is parsed before the request is built, so a non-numeric id
                // throws here, inside the outer try, and nothing is sent.
                Call<ArrayList<Song>> call = apiInterface.getSongs(Integer.parseInt(mCategory.getId()), pageIndex);
                call.enqueue(new Callback<ArrayList<Song>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Song>> call, Response<ArrayList<Song>> response) {
                        // An unsuccessful response leaves mSongs and pageIndex unchanged. A
                        // failure is only logged, so the end-of-list state stays as it was.
                        if (response.isSuccessful()) {
                            ArrayList<Song> songs = response.body();
                            for (Song song : songs) {
                                song.setUrl("http://songs.example/" + song.getUrl());
                                song.setThumbnail("http://songs.example/" + song.getThumbnail());
                            }
                            isMoreSong = songs.size() >= Statistics.PAGE_COUNT;
                            mSongs.addAll(songs);
                            getSongs();
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Song>> call, Throwable t) {
                        Log.e(TAG, "onFailure: " + t.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * submit request for category songs (domestic)
     */
    private void sendRequestSongsDomestic() {
        try {
            // Random prefixes a list already held; with none held, it is fetched like the others.
            if (mCategory.getName().equals(getString(R.string.random)) && !mSongs.isEmpty()) {
                for (Song song : mSongs) {
                    song.setUrl("http://songs.example/" + song.getUrl());
                    song.setThumbnail("http://songs.example/" + song.getThumbnail());
                }
                // The list already held decides isMoreSong, and getSongs is called as if a page
                // had arrived.
                isMoreSong = mSongs.size() >= Statistics.PAGE_COUNT;
                getSongs();
            } else {
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                // A single unpaged request. setMoreSong restarts at index 0 whenever the
                // validation value is false, and setPlayUI calls it only when that value is true,
                // so this flag never leads to a further request in this mode.
                Call<ArrayList<Song>> call = apiInterface.getSongsDomestic();
                call.enqueue(new Callback<ArrayList<Song>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Song>> call, Response<ArrayList<Song>> response) {
                        if (response.isSuccessful()) {
                            ArrayList<Song> songs = response.body();
                            for (Song song : songs) {
                                song.setUrl("http://songs.example/" + song.getUrl());
                                song.setThumbnail("http://songs.example/" + song.getThumbnail());
                            }
                            // The flag set here does not lead to paging, for the same reason.
                            isMoreSong = songs.size() >= Statistics.PAGE_COUNT;
                            mSongs.addAll(songs);
                            getSongs();
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Song>> call, Throwable t) {
                        Log.e(TAG, "onFailure: " + t.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * manage received songs
     */
    private void getSongs() {
        try {
            // Logs the list size after each addition, which helps follow paging in logcat.
            Log.e(TAG, "getSongs: " + mSongs.size());
            // Page 1 is the first list received: the header is set and playback starts at the
            // first song. Later pages are handed to the running service instead.
            if (pageIndex == 1) {
                // This path reads mCategory, which the fetch path needs to be set.
                mTitle.setText(mCategory.getName());
                songIndex = 0;
                playSong(0);
            } else {
                // Points at the first song of the page just added, assuming earlier pages were
                // full: with PAGE_COUNT 20 and pageIndex 3, 3 * 20 - 20 = 40.
                songIndex = (pageIndex * Statistics.PAGE_COUNT) - Statistics.PAGE_COUNT;
                StorageUtil storage = new StorageUtil(getApplicationContext());
                // The cached playlist is cleared before the grown list and new index are stored,
                // so the service reloads exactly this list when it gets
                // Broadcast_PLAY_NEW_LIST_AUDIO.
                storage.clearCachedSongPlaylist();
                storage.storeSong(mSongs);
                storage.storeSongIndex(songIndex);
                Intent broadcastIntent = new Intent(Statistics.Broadcast_PLAY_NEW_LIST_AUDIO);
                sendBroadcast(broadcastIntent);
            }
            // Undoes the dimming setPlayUI applies at the end of a list. Its alpha check then
            // works as a latch again, so the next end of list can trigger setMoreSong.
            mNext.setAlpha(1f);
            // Incremented only after use, so the page just handled is never requested twice.
            pageIndex++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* play song */

    /**
     * send request service the play specified index
     *
     * @param songIndex
     */
    private void playSong(int songIndex) {
        try {
            // Logs the index and binding state to trace whether a call starts the service or only
            // broadcasts.
            Log.e(TAG, "playSong: " + songIndex + "   serviceBound: " + serviceBound);
            StorageUtil storage = new StorageUtil(getApplicationContext());
            // The whole list is stored on every call, so the service always reads the list this
            // screen holds.
            storage.storeSong(mSongs);
            // Before binding, the index is stored and the service is started and then bound.
            // Starting it keeps it running after the activity unbinds; binding gives this screen
            // the player object.
            if (!serviceBound) {
                storage.storeSongIndex(songIndex);
                Intent playerIntent = new Intent(this, AudioPlayerService.class);
                startService(playerIntent);
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // to check if current song is same as new or not
                if (mCategory != null) {
                    // With a category, songs are compared by id. A new song is requested only when
                    // the service has an active song and it differs; with no active song nothing
                    // is broadcast here.
                    if (player.getActiveSong() != null && !mSongs.get(songIndex).getId().equalsIgnoreCase(player.getActiveSong().getId())) {
                        playNewAudio();
                    }
                } else if (player.getActiveSong() == null || !(mSongs.get(songIndex).getUrl() + mSongs.get(songIndex).getData())
                        .equals(player.getActiveSong().getUrl() + player.getActiveSong().getData())) {
                    // The list was just replaced, so the index alone can't tell: a downloaded song is
                    // known by its local path (url) and a device song by its content uri (data).
                    playNewAudio();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * send broadcasting for play specified index
     */
    private void playNewAudio() {
        // playSong's parameter hides the field, so the index stored here is the field. Every
        // caller in this class sets the field to the same value before calling playSong.
        try {
            StorageUtil storage = new StorageUtil(this);
            storage.storeSongIndex(songIndex);
            // The index and the new-list flag are written before the broadcast, so both are stored
            // by the time the service handles Broadcast_PLAY_NEW_AUDIO.
            storage.storeStateInitNewList(true);
            Intent broadcastIntent = new Intent(Statistics.Broadcast_PLAY_NEW_AUDIO);
            sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* setup click listener */

    /**
     * setup share ad
     */
    private void setupShareAd() {
        // Sharing does not start here. It starts in onShowInterstitialResult once the interstitial
        // flow reports back under this key.
        showInterstitialAd(Constants.key_ad_click_share);
    }

    /**
     * Starts sharing for the share key whether or not the ad was actually shown, because result is
     * not checked.
     */
    @Override
    public void onShowInterstitialResult(String key, boolean result) {
        super.onShowInterstitialResult(key, result);
        try {
            if (key.equalsIgnoreCase(Constants.key_ad_click_share))
                setupShare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setup play layout view
     */
    private void setupPlay() {
        try {
            // The player is null until the service is bound, so taps before then do nothing.
            if (player != null) {
                // The icon is set here for a quick response; setPlayUI sets it again from the
                // player's state when the service calls back.
                if (player.isPlaying()) {
                    mPlay_icon.setImageResource(R.drawable.btn_pause);
                    player.pauseMedia();
                } else {
                    mPlay_icon.setImageResource(R.drawable.btn_play);
                    player.resumeMedia();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setup play option
     */
    private void setupRepeat() {
        // Each toggle is saved to preferences and pushed to the player, with repeat sent as
        // REPEAT_MODE_ONE or REPEAT_MODE_OFF.
        try {
            if (isRepeat) {
                isRepeat = false;
                mBtn_repeat.setImageResource(R.drawable.btn_repeat_de);
                mUtils.savePreferencesBool(playActivity, SharedKeys.IS_REPEAT, false);
            } else {
                isRepeat = true;
                mBtn_repeat.setImageResource(R.drawable.btn_repeat_ac);
                mUtils.savePreferencesBool(playActivity, SharedKeys.IS_REPEAT, true);
            }
            // Before the service is bound only the preference changes, and the player applies it
            // later.
            if (player != null)
                player.setRepeat(isRepeat ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setup play option
     */
    private void setupShuffle() {
        try {
            if (isShuffle) {
                isShuffle = false;
                mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_de);
                mUtils.savePreferencesBool(playActivity, SharedKeys.IS_SHUFFLE, false);
            } else {
                isShuffle = true;
                mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_ac);
                mUtils.savePreferencesBool(playActivity, SharedKeys.IS_SHUFFLE, true);
            }
            // Shuffle is sent as a boolean, unlike repeat, which uses player modes.
            if (player != null)
                player.setShuffle(isShuffle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * download song
     */
    private void setupDownload() {
        try {
            // Acts on the song the service is playing, read from the stored index.
            Song song = mSongs.get(getCurrentSongIndex());
            // A song whose file already exists is not downloaded again, and the tap does nothing.
            if (!Utils.isFileExist(song, playActivity)) {
                if (mUtils.isConnection(playActivity)) {
                    // The task receives the url, the id and the thumbnail in this order, and both
                    // stages below get the same list.
                    List<String> downloadData = new ArrayList<>();
                    downloadData.add(song.getUrl());
                    downloadData.add(song.getId());
                    downloadData.add(song.getThumbnail());
                    // Built from uptime, cast to int, and shared by both stages, so the thumbnail
                    // download uses the same notification id as the audio download.
                    final int notificationId = (int) SystemClock.uptimeMillis();
                    // Downloads in two stages: the MP3 first, then on success the PNG thumbnail.
                    // Only after the second stage finishes is the song inserted and the menu
                    // rebuilt. Both callbacks capture the same Song object held in mSongs.
                    DownloadSongTask downloadSongTask = new DownloadSongTask(new DownloadSongTask.AsyncDLResponse() {
                        @Override
                        public void processFinish(boolean isSuccess) {
                            // Removed when the first stage ends. The second stage's processStart
                            // adds the id back, so checkDLState keeps showing progress while the
                            // thumbnail downloads.
                            mDownloadingSongsId.remove(song.getId());
                            if (isSuccess) {
                                DownloadSongTask downloadSongTask = new DownloadSongTask(new DownloadSongTask.AsyncDLResponse() {
                                    @Override
                                    public void processFinish(boolean isSuccess) {
                                        mDownloadingSongsId.remove(song.getId());
                                        mProgress_bar.setVisibility(View.GONE);
                                        mBtn_download.setImageResource(R.drawable.download_ac);
                                        mBtn_download.setVisibility(View.VISIBLE);
                                        // setupInsertSong rewrites the song's url and thumbnail to
                                        // local paths before setupSpinner checks for the file, so
                                        // the menu switches to share, ringtone and delete.
                                        setupInsertSong(song);
                                        setupSpinner(song);
                                        Toast.makeText(playActivity, getString(R.string.dl_completed), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void processStart() {
                                        mDownloadingSongsId.add(song.getId());
                                    }
                                }, Statistics.PNG, playActivity, notificationId);
                                // Runs on the thread pool rather than AsyncTask's serial default,
                                // so it is not queued behind other AsyncTasks.
                                downloadSongTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadData);
                            } else {
                                // On failure the progress bar is replaced by the download icon
                                // again, so the user can retry.
                                mProgress_bar.setVisibility(View.GONE);
                                mBtn_download.setImageResource(R.drawable.btn_download_de);
                                mBtn_download.setVisibility(View.VISIBLE);
                                Toast.makeText(playActivity, getString(R.string.dl_failed), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void processStart() {
                            // The id is recorded as soon as the task starts, so moving to another
                            // song and back still shows the progress bar.
                            mDownloadingSongsId.add(song.getId());
                            mBtn_download.setVisibility(View.GONE);
                            mProgress_bar.setVisibility(View.VISIBLE);
                        }
                    }, Statistics.MP3, playActivity, notificationId);
                    // Run on the thread pool, like the thumbnail stage, so downloads of different
                    // songs can overlap.
                    downloadSongTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadData);
                } else {
                    // Without a connection no task starts; the user only sees a toast.
                    Toast.makeText(playActivity, getString(R.string.connection_dialog_desc), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Failures are logged with a non-null message; concatenating with "" turns a null
            // message into text.
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * show share dialog
     */
    private void setupShare() {
        try {
            // Shares the song the service is playing, read from the stored index.
            Song song = mSongs.get(getCurrentSongIndex());
            // The cover shown on screen is shared, not the remote thumbnail. If the ImageView does
            // not hold a BitmapDrawable, the cast fails and the catch below only logs it.
            Bitmap icon = ((BitmapDrawable) mIcon_song.getDrawable()).getBitmap();
            // The bitmap is written to a file using the thumbnail's extension, so the shared file
            // type follows the source image.
            File bitmapFile = mUtils.getBitmapFile(icon, mUtils.GetUrlExt(song.getThumbnail()), playActivity);
            // The authority is the package name plus ".provider", which has to match the
            // FileProvider declared for the app.
            Uri imageUri = FileProvider.getUriForFile(playActivity, getApplicationContext().getPackageName() + ".provider", bitmapFile);
            // The shared text is the song name and artist joined by a space.
            mUtils.shareSong(imageUri, playActivity, song.getName() + " " + song.getArtist());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /* etc */

    /**
     * setup spinner data depending on file state
     *
     * @param song
     */
    private void setupSpinner(Song song) {
        try {
            String[] arraySpinner;
            // A non-empty data value marks a song on the device. It can only be shared, and its
            // download icon shows as done.
            if (!song.getData().isEmpty()) {
                arraySpinner = new String[]{
                        getString(R.string.share)
                };
                mBtn_download.setImageResource(R.drawable.download_ac);
            } else if (Utils.isFileExist(song, playActivity)) {
                arraySpinner = new String[]{
                        getString(R.string.share), getString(R.string.ringtone), getString(R.string.delete)
                };
            } else {
                arraySpinner = new String[]{
                        getString(R.string.share), getString(R.string.download)
                };
            }
            // spinner_text is the row layout for both the closed spinner and its list.
            ArrayAdapter<CharSequence> mAdapter = new ArrayAdapter<>(playActivity, R.layout.spinner_text, arraySpinner);
            mSpinner.setAdapter(mAdapter);
            mSpinner.setSelected(false);
            // Selecting the first row, with animation, fires onItemSelected. Because
            // isSpinnerTouched is cleared next, that callback only clears the label.
            mSpinner.setSelection(0, true);
            isSpinnerTouched = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * checking play depending on shared key
     */
    private void checkPlayOptions() {
        try {
            // The isRepeat and isShuffle fields follow the icons, so a tap turns what is shown. When
            // both preferences are stored as true, repeat wins and shuffle is shown as off.
            isRepeat = mUtils.loadPreferencesBool(playActivity, SharedKeys.IS_REPEAT);
            // Only the preferences and icons are read here; the player is updated when the user
            // toggles repeat or shuffle.
            isShuffle = !isRepeat && mUtils.loadPreferencesBool(playActivity, SharedKeys.IS_SHUFFLE);
            if (isRepeat) {
                mBtn_repeat.setImageResource(R.drawable.btn_repeat_ac);
                mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_de);
            } else if (isShuffle) {
                mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_ac);
                mBtn_repeat.setImageResource(R.drawable.btn_repeat_de);
            } else {
                mBtn_repeat.setImageResource(R.drawable.btn_repeat_de);
                mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_de);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * checking clicked song state
     */
    private void checkDLState(Song song) {
        try {
            // Device songs are skipped, so their icon stays as setupSpinner left it.
            boolean isUserSong = !song.getData().isEmpty();
            if (!isUserSong) {
                boolean isDownloading = false;
                // A linear scan over the running downloads; a match shows the progress bar in
                // place of the button.
                for (String songId : mDownloadingSongsId) {
                    if (song.getId().equals(songId)) {
                        mProgress_bar.setVisibility(View.VISIBLE);
                        mBtn_download.setVisibility(View.GONE);
                        isDownloading = true;
                        break;
                    }
                }

                // When the song is not downloading, the button's image shows whether the file is
                // already on disk.
                if (!isDownloading) {
                    mProgress_bar.setVisibility(View.GONE);
                    mBtn_download.setVisibility(View.VISIBLE);
                    if (Utils.isFileExist(song, playActivity))
                        mBtn_download.setImageResource(R.drawable.download_ac);
                    else
                        mBtn_download.setImageResource(R.drawable.btn_download_de);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * while the player service runs, refreshes the time labels and seek bar
     * and schedules itself again
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Runs on mHandler's main thread, so it can write to views directly.
        public void run() {
            try {
                // Each tick checks that the service is still running. When it is not, the task
                // does not reschedule itself and the loop stops until updateProgressBar is called
                // again.
                if (isMyServiceRunning(AudioPlayerService.class)) {
                    // Read from the shared static player; the duration is used for the end label
                    // and as the base of the seek bar percentage.
                    int totalDuration = MyActivity.player.getDuration();
                    long currentDuration = MyActivity.player.getPosition();

                    // Displaying Total Duration time
                    mEnd_time.setText(mUtils.milliSecondsToTimer(totalDuration));
                    // Displaying time completed playing
                    mStart_time.setText(mUtils.milliSecondsToTimer(currentDuration));

                    // Updating progress bar
                    int progress = mUtils.getProgressPercentage(currentDuration, totalDuration);
                    mSeek_bar.setProgress(progress);
                    // Queues the next tick about 100 ms later, replacing any pending one.
                    updateProgressBar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /* handle player */

    /**
     * updating player progress
     */
    private void updateProgressBar() {
        // The runnable is posted rather than run directly, so the first refresh comes 100 ms
        // later. A pending one is removed first, so each song change doesn't start another loop.
        runOnUiThread(() -> {
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 100);
        });
    }

    /**
     * get current song index
     *
     * @return int
     */
    private int getCurrentSongIndex() {
        try {
            // Reads the index last stored in StorageUtil by any writer. If reading throws, 0 is
            // returned and the first song is used.
            StorageUtil storage = new StorageUtil(getApplicationContext());
            return storage.loadSongIndex();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * to check if service is running or not
     *
     * @param serviceClass
     * @return boolean
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        try {
            // Compares class names of the running services. The count limit is Integer.MAX_VALUE,
            // so no service is cut off from the list.
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /* database manager */

    /**
     * point the song at its downloaded files and insert it
     *
     * @param song
     */
    private void setupInsertSong(Song song) {
        try {
            // Local paths are built from the app files directory and the song id.
            // setActiveSongData and setPlayUI look for the thumbnail at the same place.
            String url = playActivity.getFilesDir() + "/" + song.getId() + ".mp3";
            String thumbnail = playActivity.getFilesDir() + "/" + song.getId() + mUtils.GetUrlExt(song.getThumbnail());
            // The remote url and thumbnail are saved before they are overwritten, so
            // deleteSongDialog can point the song back at the server.
            mRemoteSources.put(song.getId(), new String[]{song.getUrl(), song.getThumbnail()});
            song.setUrl(url);
            song.setThumbnail(thumbnail);
            // The same Song object held in mSongs is inserted, so the list entry now refers to the
            // local files too.
            db.insertSong(playActivity, song);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* dialogs */

    /**
     * show deleting dialog
     */
    private void deleteSongDialog(Song song) {
        try {
            AlertDialog mDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.delete_dialog_desc))
                    .setPositiveButton(getString(R.string.apply), (dialog, which) -> {
                        // Removes the file, then the database row, then restores the remote
                        // sources, before the menu and download state are refreshed from the
                        // changed song.
                        mUtils.deleteFile(song, playActivity);
                        db.deleteSong(song);
                        // A song downloaded on this screen can be played and downloaded again from its address.
                        String[] remote = mRemoteSources.remove(song.getId());
                        if (remote != null) {
                            song.setUrl(remote[0]);
                            song.setThumbnail(remote[1]);
                        }
                        // Rebuilt after the url is restored, so isFileExist sees no file and the
                        // menu offers download again.
                        setupSpinner(song);
                        checkDLState(song);
                        Toast.makeText(playActivity, getString(R.string.delete_completed), Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton(getString(R.string.cancel), null).show();

            // The dialog is styled after show(), because its buttons and message view exist only
            // once it has been shown.
            Typeface faceBold = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
            Typeface faceRegular = Typeface.createFromAsset(getAssets(), "font/IRANYekanRegular.ttf");
            TextView message = mDialog.findViewById(android.R.id.message);
            // The android.app.AlertDialog constants are the DialogInterface button ids that the
            // androidx dialog's getButton also takes.
            Button positiveButton = mDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = mDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);

            if (message != null)
                message.setTypeface(faceBold);
            positiveButton.setTypeface(faceBold);
            negativeButton.setTypeface(faceRegular);

            negativeButton.setTextColor(getResources().getColor(R.color.colorArtist));
            positiveButton.setTextColor(getResources().getColor(R.color.colorAccent));
            if (message != null)
                message.setTextColor(getResources().getColor(R.color.colorCatTitle));

            // button layout
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 8.0f;
            params.gravity = Gravity.START;
            negativeButton.setLayoutParams(params);
            positiveButton.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * show setting as ringtone dialog
     */
    private void setRingtoneDialog(Song song) {
        try {
            AlertDialog mDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.ringtone_dialog_desc))
                    .setPositiveButton(getString(R.string.apply), (dialog, which) -> {
                        // Device songs pass their content data; other songs pass their url, which
                        // after a download is the local file path.
                        if (!song.getData().isEmpty())
                            mUtils.setAsRingtone(song.getData(), playActivity);
                        else
                            mUtils.setAsRingtone(song.getUrl(), playActivity);
                    })
                    .setNegativeButton(getString(R.string.cancel), null).show();

            // Styled after show() for the same reason as the delete dialog, with the same fonts,
            // colours and layout.
            Typeface faceBold = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
            Typeface faceRegular = Typeface.createFromAsset(getAssets(), "font/IRANYekanRegular.ttf");
            TextView message = mDialog.findViewById(android.R.id.message);
            Button positiveButton = mDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = mDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);

            if (message != null)
                message.setTypeface(faceBold);
            positiveButton.setTypeface(faceBold);
            negativeButton.setTypeface(faceRegular);

            negativeButton.setTextColor(getResources().getColor(R.color.colorArtist));
            positiveButton.setTextColor(getResources().getColor(R.color.colorAccent));
            if (message != null)
                message.setTextColor(getResources().getColor(R.color.colorCatTitle));

            // button layout
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 8.0f;
            params.gravity = Gravity.START;
            negativeButton.setLayoutParams(params);
            positiveButton.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* callback */

    /**
     * set active song data
     */
    @Override
    public void setActiveSongData(Song activeSong) {
        // Called by the service when the active song changes. A null song leaves the screen as it
        // is.
        if (activeSong != null) {
            try {
                // A downloaded thumbnail in the files directory is preferred; otherwise the song's
                // thumbnail value is loaded.
                File imgFile = new File(playActivity.getFilesDir() + "/" + activeSong.getId() + mUtils.GetUrlExt(activeSong.getThumbnail()));
                if (imgFile.exists()) {
                    Picasso.get()
                            .load(imgFile)
                            .placeholder(R.drawable.thumbnail)
                            .error(R.drawable.thumbnail)
                            .into(mIcon_song);
                } else {
                    Picasso.get()
                            .load(activeSong.getThumbnail())
                            .placeholder(R.drawable.thumbnail)
                            .error(R.drawable.thumbnail)
                            .into(mIcon_song);
                }
                mName_song.setText(activeSong.getName());
                mArtist_song.setText(activeSong.getArtist());
                // Restarts the refresh loop for the new song; updateProgressBar removes any
                // pending tick first.
                updateProgressBar();
                // The menu is rebuilt before checkDLState sets the download button, so both
                // reflect the new song.
                setupSpinner(activeSong);
                checkDLState(activeSong);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * set play/pause layout view
     */
    @Override
    public void setPlayUI(Song activeSong) {
        try {
            if (activeSong != null) {
                // Same local thumbnail path as setupInsertSong. When that file exists it is used
                // in both states.
                File imgFile = new File(playActivity.getFilesDir() + "/" + activeSong.getId() + mUtils.GetUrlExt(activeSong.getThumbnail()));
                // While playing, the cover is shown sharp with the pause icon; when paused, the
                // cover is blurred and the play icon shown at full alpha.
                if (player.isPlaying()) {
                    mPlay_icon.setImageResource(R.drawable.btn_pause);
                    if (imgFile.exists()) {
                        Picasso.get()
                                .load(imgFile)
                                .placeholder(R.drawable.thumbnail)
                                .error(R.drawable.thumbnail)
                                .into(mIcon_song);
                    } else {
                        // When the validation value is false and the thumbnail does not start with
                        // http, it is treated as a path on the device and loaded as a File.
                        if (shared.getValidationValue() || activeSong.getThumbnail().startsWith("http")) {
                            Picasso.get()
                                    .load(activeSong.getThumbnail())
                                    .placeholder(R.drawable.thumbnail)
                                    .error(R.drawable.thumbnail)
                                    .into(mIcon_song);
                        } else {
                            Picasso.get()
                                    .load(new File(activeSong.getThumbnail()))
                                    .placeholder(R.drawable.thumbnail)
                                    .error(R.drawable.thumbnail)
                                    .into(mIcon_song);
                        }
                    }
                    // Two seconds after play starts, the play icon fades to 0.55 alpha; pausing
                    // sets it back to 1 straight away.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> mPlay_icon.setAlpha(0.55f), 2000);
                } else {
                    mPlay_icon.setImageResource(R.drawable.btn_play);
                    mPlay_icon.setAlpha(1f);
                    if (imgFile.exists()) {
                        Picasso.get()
                                .load(imgFile)
                                .placeholder(R.drawable.thumbnail)
                                .error(R.drawable.thumbnail)
                                .transform(new BlurTransformation(player))
                                .into(mIcon_song);
                    } else {
                        if (shared.getValidationValue() || activeSong.getThumbnail().startsWith("http")) {
                            Picasso.get()
                                    .load(activeSong.getThumbnail())
                                    .placeholder(R.drawable.thumbnail)
                                    .error(R.drawable.thumbnail)
                                    .transform(new BlurTransformation(player))
                                    .into(mIcon_song);
                        } else {
                            Picasso.get()
                                    .load(new File(activeSong.getThumbnail()))
                                    .placeholder(R.drawable.thumbnail)
                                    .error(R.drawable.thumbnail)
                                    .transform(new BlurTransformation(player))
                                    .into(mIcon_song);
                        }
                    }
                }
            }

            // getNextIndex of -1 means there is no next song. The next button's alpha works as a
            // latch: only when it is exactly 1 is it dimmed and setMoreSong called, so repeated
            // callbacks at the end request once, and getSongs resets the alpha to 1.
            if (player != null) {
                if (player.getNextIndex() == -1) {
                    if (Float.compare(mNext.getAlpha(), 1f) == 0) {
                        mNext.setAlpha(0.55f);
                        // Paging is asked for only when the last page was full and the validation
                        // value is true.
                        if (isMoreSong && shared.getValidationValue())
                            setMoreSong();
                    }
                } else {
                    // Once a next song exists again, the button is brightened, but only from the
                    // exact dimmed value this method set.
                    if (Float.compare(mNext.getAlpha(), 0.55f) == 0) {
                        mNext.setAlpha(1f);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Banners on this screen are set up in onResume, so this callback does nothing here.
     */
    @Override
    public void setAd() {

    }

    /**
     * manage end of song list moreSong
     */
    @Override
    public void setMoreSong() {
        try {
            if (shared.getValidationValue()) {
                // In paged mode with a category and possibly more songs, the next page is fetched;
                // otherwise playback wraps to the first song.
                if (isMoreSong && mCategory != null) {
                    sendRequestSongs(pageIndex);
                } else {
                    songIndex = 0;
                    // songIndex is set first because playNewAudio stores the field, not the
                    // parameter.
                    playSong(0);
                }
            } else {
                songIndex = 0;
                playSong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* listener */

    @Override
    public void onClick(View view) {
        try {
            // Each control and its surrounding layout share one case, so tapping either gives the
            // same action.
            switch (view.getId()) {
                case R.id.mLayout_share:
                case R.id.mBtn_share:
                    setupShareAd();
                    break;
                case R.id.mLayout_dl:
                case R.id.mBtn_download:
                    setupDownload();
                    break;
                case R.id.mLayout_play:
                    setupPlay();
                    break;
                case R.id.mLayout_repeat:
                case R.id.mBtn_repeat:
                    setupRepeat();
                    break;
                case R.id.mLayout_shuffle:
                case R.id.mBtn_shuffle:
                    setupShuffle();
                    break;
                case R.id.mLayout_back:
                    onBackPressed();
                    break;
                case R.id.mLayout_next:
                case R.id.mNext:
                    // The skip happens either after the ad closes or right away if no ad is
                    // loaded, so the tap is never lost while the ad manager exists.
                    skipCount++;
                    if (skipCount == 7 && adMobManager != null) {
                        skipCount = 0;
                        adMobManager.showInterstitialAd(this, appBrainManager, new AdMobManager.IInterstitialListener() {
                            @Override
                            public void onAdClosed() {
                                if (player != null)
                                    player.skipToNext();
                            }

                            @Override
                            public void onAdNotLoaded() {
                                if (player != null)
                                    player.skipToNext();
                            }
                        });
                    } else {
                        if (player != null)
                            player.skipToNext();
                    }
                    break;
                case R.id.mLayout_previous:
                case R.id.mPrevious:
                    // Previous taps advance the same counter as next taps.
                    skipCount++;
                    if (skipCount == 7 && adMobManager != null) {
                        skipCount = 0;
                        adMobManager.showInterstitialAd(this, appBrainManager, new AdMobManager.IInterstitialListener() {
                            @Override
                            public void onAdClosed() {
                                if (player != null)
                                    player.skipToPrevious();
                            }

                            @Override
                            public void onAdNotLoaded() {
                                if (player != null)
                                    player.skipToPrevious();
                            }
                        });
                    } else {
                        if (player != null)
                            player.skipToPrevious();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The service may already be bound from before. Its callbacks are pointed at this
            // instance again, and it is asked to announce its audio session for the visualizer.
            if (player != null) {
                player.setCallbacks(this);
                player.setVisualizerBroadcast();
            }
            // The receiver listens on the local broadcast manager, so only broadcasts sent inside
            // the app reach it.
            LocalBroadcastManager.getInstance(this).registerReceiver(visualizerReceiver, new IntentFilter(Statistics.Broadcast_START_VISUALIZER));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Repeat and shuffle icons are loaded once the window is attached, after onCreate has
            // looked up the views.
            checkPlayOptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The banner is paused with the activity.
            if (adView != null)
                adView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null)
                adView.destroy();
            // Stops the refresh loop and removes the visualizer receiver, so neither touches this
            // activity after it is destroyed.
            mHandler.removeCallbacks(mUpdateTimeTask);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(visualizerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the stored banner key to the ad manager on each resume.
        if (adMobManager != null)
            adMobManager.checkBanner(this, shared.get_string_value(Constants.admob_banner_key_shared));

        RelativeLayout adContainer = findViewById(R.id.adContainer);
        // With no ad config, or with the Google flag set, any previous AdView is destroyed and a
        // new one created before the banner is set up, so old banners don't pile up across
        // resumes.
        if (ad == null || ad.isIs_google_admob()) {
            if (adView != null)
                adView.destroy();
            adView = new AdView(this);
            if (ad != null && ad.isIs_google_admob())
                adMobManager.showFirstBanner(adContainer);
            else
                Utils.setupBannerAd(this, adContainer, adView);
        } else if (ad != null && ad.isIs_google_appbrain()) {
            Utils.set_appBrain_banner(this, adContainer);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once RECORD_AUDIO is granted, the service is asked to broadcast its session again, so
        // visualizerReceiver can attach the visualizer.
        if (requestCode == RECORD_AUDIO_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && player != null)
            player.setVisualizerBroadcast();
    }

    /**
     * Dragging changes only the thumb; the seek is applied in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        try {
            // Stops the refresh loop while the thumb is dragged, so the loop does not move it
            // back.
            mHandler.removeCallbacks(mUpdateTimeTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {
            mHandler.removeCallbacks(mUpdateTimeTask);
            if (player != null) {
                int totalDuration = player.getDuration();
                // The seek bar value is converted back to a time in the current song with
                // progressToTimer, and the player seeks before the loop restarts.
                int currentPosition = mUtils.progressToTimer(seekBar.getProgress(), totalDuration);
                player.seek(currentPosition);
                updateProgressBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
