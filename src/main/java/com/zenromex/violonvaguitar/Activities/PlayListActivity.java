/*
 * Shows a list of songs and lets the user play, share, delete or set one as a ringtone. The list
 * comes either from the local database of downloaded songs or from the device's audio library,
 * chosen by a stored validation flag. The song list and the recycler view are filled once the
 * window is attached; reading the device library waits on the storage permission. Item clicks and
 * shares can be routed through an interstitial ad, with the chosen song and position held in
 * fields until the ad result callback arrives. Back presses either go back normally or need a
 * second press within two seconds to leave the app, and some of those exits show a rating prompt.
 */
package com.zenromex.violonvaguitar.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenromex.violonvaguitar.Adapters.PlayListAdapter;
import com.zenromex.violonvaguitar.Cache.DBAdapter;
import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.R;
import com.zenromex.violonvaguitar.Utils.Constants;
import com.zenromex.violonvaguitar.Utils.LanguageUtil;
import com.zenromex.violonvaguitar.Utils.SharedKeys;
import com.zenromex.violonvaguitar.Utils.SharedManager;
import com.zenromex.violonvaguitar.Utils.Statistics;
import com.zenromex.violonvaguitar.Utils.Utils;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PlayListActivity extends MyActivity implements PlayListAdapter.OnItemClickListener {
    public static final String TAG = PlayListActivity.class.getSimpleName();
    /**
     * Holds the same object as this; it is used as the context and listener wherever one is
     * passed.
     */
    private PlayListActivity playListActivity;
    private RecyclerView mRecycler_playlist;
    private PlayListAdapter mAdapter_playlist;
    private TextView mText_noData;
    private DBAdapter db;
    /**
     * Backs the adapter; rows are removed from it in place so the adapter's positions stay matched
     * to it.
     */
    private ArrayList<Song> mSongs;
    /**
     * Holds the song chosen for sharing or playing while an interstitial is shown, so the result
     * callback can act on it.
     */
    private Song song = new Song();
    private Utils mUtils;
    private RelativeLayout mLayout_play_list_act;
    /**
     * The first flag arms the double-press exit for two seconds; isBack is true when the
     * downloaded list is shown, which makes back act normally.
     */
    private boolean doubleBackToExitPressedOnce,isBack;
    /**
     * Index of the clicked row, kept until the interstitial result opens the player.
     */
    private int position=0;
    private SharedManager shared;
    private String title;
    private AdView adView;
    /**
     * Request code checked in onRequestPermissionsResult to match the storage permission answer.
     */
    private static final int MY_PERMISSION_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shared = new SharedManager(this);
        // An empty stored language means none was chosen; the locale is switched before
        // super.onCreate so resources load in that language.
        if(!shared.getLanguage().equals(""))
            LanguageUtil.changeLanguage(this,shared.getLanguage());
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(
                R.layout.activity_play_list, null, false);
        // The screen's layout goes into the inherited drawer layout at index 0, so it sits before
        // the drawer's other children as the main content.
        mDrawer_layout.addView(rootView, 0);
        init();
    }

    private void init() {
        playListActivity = this;
        db = DBAdapter.getInstance(this);
        mSongs = new ArrayList<>();
        mUtils=new Utils();
        initView();
    }

    private void initView(){
        mRecycler_playlist=findViewById(R.id.mRecycler_playlist);
        mText_noData=findViewById(R.id.mText_noData);
        mLayout_play_list_act=findViewById(R.id.mLayout_play_list_act);

    }

    /**
     * Builds a new adapter around the current list each time it runs, so it is called again after
     * the list is refilled.
     */
    private void setupPlaylistRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(playListActivity);
        mRecycler_playlist.setLayoutManager(layoutManager);
        mAdapter_playlist = new PlayListAdapter(playListActivity, mSongs);
        mRecycler_playlist.setAdapter(mAdapter_playlist);
        mAdapter_playlist.setOnItemClickListener(playListActivity);
    }

    /**
     * The thumbnail path is decoded into a bitmap and written to a file by Utils. That file is
     * then wrapped as a FileProvider content URI under the package name plus ".provider", so the
     * receiving app can read it. The share text is the song name and artist.
     */
    private void setupShare(Song song) {
        File sourceFile = new File(song.getThumbnail());
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
        File imageFile=mUtils.getBitmapFile(bitmap,mUtils.GetUrlExt(song.getThumbnail()),playListActivity);
        Uri provider = FileProvider.getUriForFile(playListActivity,
                getApplicationContext().getPackageName() + ".provider", imageFile);
        mUtils.shareSong(provider,playListActivity,song.getName()+ " "+song.getArtist());
    }
    /**
     * The file is deleted before the row is dropped. The range notification renumbers the rows
     * after the removed one, so later clicks report current positions. The database row goes last,
     * and checkPlaylist shows the empty text if this was the final song.
     */
    private void setupDeleteFile(Song song, int position){
        mUtils.deleteFile(song,playListActivity);
        mSongs.remove(position);
        mAdapter_playlist.notifyItemRemoved(position);
        mAdapter_playlist.notifyItemRangeChanged(position, mSongs.size());
        db.deleteSong(song);
        checkPlaylist();
    }
    /**
     * A RATE_COUNT of -1 means the user has already rated, so only the two-press exit applies.
     * Otherwise each confirmed exit adds one to the count. When the count equals RATE_STEP, this
     * back press resets it to 0 and shows the rating dialog instead of arming the exit. For
     * example, with RATE_STEP 3, after three two-press exits the fourth first back press opens the
     * dialog.
     */
    private void setupBack() {
        int rateCount=Utils.loadPreferencesInt(this,SharedKeys.RATE_COUNT);
        if (rateCount!=-1){
            if(rateCount==Statistics.RATE_STEP) {
                Utils.savePreferencesInt(this,SharedKeys.RATE_COUNT,0);
                showExitDialog();
            }else {
                if (doubleBackToExitPressedOnce) {
                    Utils.savePreferencesInt(this,SharedKeys.RATE_COUNT,rateCount+1);
                    finishAffinity();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Utils.showSnackBar(mLayout_play_list_act,R.string.exit_app,this);
                // Clears the flag after 2000 ms, so a second press only exits if it lands within
                // that window.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }else
        {
        if (doubleBackToExitPressedOnce) {
            finishAffinity();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
            Utils.showSnackBar(mLayout_play_list_act,R.string.exit_app,this);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
        }
    }
    /**
     * The whole list and the index are passed, so the player can move between songs; the title
     * goes with them.
     */
    private void openPlayActivity(int position) {
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra(Statistics.SONGS, mSongs);
        intent.putExtra(Statistics.SONG_INDEX, position);
        intent.putExtra(Statistics.TITLE, title);
        startActivity(intent);
    }
    /**
     * Switches between the list and the no-data text according to whether the list is empty.
     */
    private void checkPlaylist() {
        if (mSongs.size() == 0) {
            mRecycler_playlist.setVisibility(View.GONE);
            mText_noData.setVisibility(View.VISIBLE);
        } else {
            mRecycler_playlist.setVisibility(View.VISIBLE);
            mText_noData.setVisibility(View.GONE);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void checkSongType(){
        // When true, songs come from the database and back acts normally. Otherwise the device
        // library is read, and back needs a double press to exit.
        if(shared.getValidationValue()){
            mSongs.clear();
            mSongs.addAll(db.getSongs());
            setupPlaylistRecycler();
            title=getString(R.string.cat_download);
            mTitle_toolbar.setText(title);
            isBack=true;
        }else {
                mSongs.clear();
                title = getString(R.string.my_songs);
                mTitle_toolbar.setText(title);
                // The list stays empty here until permission is granted; the recycler is set up
                // either here or in the permission result.
                getReadPermission();
                isBack=false;
        }
    }

    private void showExitDialog() {
        final View view = getLayoutInflater().inflate(
                R.layout.dialog_exit, null);
        final RatingBar mRating = view.findViewById(R.id.mRating);
        // The key listener returns true for every key, so the dialog consumes all key events and
        // only back dismisses it.
        final AlertDialog rateDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.rate_title) )
                .setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }
                    return true;
                })
                .setView(view).show();
        // Any rating change stores -1 in RATE_COUNT, so setupBack never shows this prompt again.
        // Only five stars opens the store rating page.
        mRating.setOnRatingBarChangeListener((ratingBar, v, b) -> {
            Utils.savePreferencesInt(this,SharedKeys.RATE_COUNT,-1);
            rateDialog.dismiss();
            if (mRating.getRating() == 5){
                Utils.openAppRating(this);
            }else {
                Utils.showSnackBar(mLayout_play_list_act,R.string.rating_bar,this);
            }
        });
        Typeface faceBold = Typeface.createFromAsset(this.getAssets(), "font/IRANYekanBold.ttf");
        RelativeLayout adView_rate = view.findViewById(R.id.adView_rate);
        ProgressBar mProgress = view.findViewById(R.id.mProgress);
        // A loaded ad config that is not AdMob only hides the spinner. With no config, or an AdMob
        // one, a banner loads using the stored rate unit id, falling back to the resource string
        // when none is stored.
        if ((ad != null) && (!ad.isIs_google_admob())) {
         mProgress.setVisibility(View.INVISIBLE);
        } else {
            String rate_banner;
            if (!TextUtils.isEmpty(shared.get_string_value(Constants.admob_rate_id_key_shared))) {
                rate_banner = shared.get_string_value(Constants.admob_rate_id_key_shared);
            } else {
                rate_banner = getResources().getString(R.string.arbnt);
            }
            setupRateBannerAd(adView_rate, mProgress, rate_banner);
        }
        // The dialog's own title view is looked up after show(); it may be absent, so each use is
        // guarded.
        TextView titleView = rateDialog.findViewById(R.id.alertTitle);
        if (titleView!=null){
            titleView.setTypeface(faceBold);
        }
        if (titleView!=null){
            titleView.setTextColor(getResources().getColor(R.color.colorNameSong));
        }
    }

    /**
     * Without the storage permission the songs load later in onRequestPermissionsResult. With it,
     * they load and are shown right away.
     */
    private void getReadPermission() {
        if (ContextCompat.checkSelfPermission(playListActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(playListActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(playListActivity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST);
            } else {
                ActivityCompat.requestPermissions(playListActivity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST);
            }
        } else {
            getUserSongs();
            setupPlaylistRecycler();
        }
    }

    /**
     * Reads in two passes. The first builds a Song for each audio row, using the track's content
     * URI built from its id, and the album id as the thumbnail. A row that throws is skipped. The
     * second pass queries each song's album art.
     */
    private void getUserSongs(){
        ContentResolver resolver = getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri albumUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        Cursor songCursor = resolver.query(songUri, null, null, null, null);
        // moveToFirst returning false means there are no rows; the list then stays empty.
        if (songCursor != null && songCursor.moveToFirst()) {
            int songId = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int songName = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int songArtist = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int songAlbumId = songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

            do {
                 try {
                     String currentName = songCursor.getString(songName);
                     String currentArtist = songCursor.getString(songArtist);
                     String currentAlbumId = songCursor.getString(songAlbumId);
                     long currentId = songCursor.getLong(songId);

                     final Uri trackUri = ContentUris.withAppendedId(
                             MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentId);

                     // The third argument is the album id, which the album query below reads back
                     // as the thumbnail.
                     mSongs.add(new Song(currentName, currentArtist, currentAlbumId, trackUri.toString()));

                 }catch(Exception e){
                     e.printStackTrace();
                 }
            } while (songCursor.moveToNext());
        }
        if (songCursor != null) {
            songCursor.close();
        }
        // The thumbnail holds the album id until it is replaced by the album art path
        for (Song song : mSongs) {
            Cursor albumCursor = getContentResolver().query(albumUri,
                    new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
                    MediaStore.Audio.Albums._ID + "=?",
                    new String[]{song.getThumbnail()},
                    null);
            // A null album art path becomes an empty string; if the album row is not found, the
            // thumbnail is left as it was.
            if (albumCursor != null && albumCursor.moveToFirst()) {
                int artColumn = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                String thumbnail = albumCursor.getString(artColumn);
                if (thumbnail != null) {
                    song.setThumbnail(albumCursor.getString(artColumn));
                }else {
                    song.setThumbnail("");
                }
            }
            if (albumCursor != null) {
                albumCursor.close();
            }
        }
    }

    /**
     * Deleting runs only on the positive button. The dialog is styled after show(), because
     * AlertDialog creates its buttons and message view only once shown.
     */
    private void deleteSongDialog(Song song,int position){
        AlertDialog dialog =  new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_dialog_desc))
                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setupDeleteFile(song,position);
                        Toast.makeText(playListActivity, getString(R.string.delete_completed),Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
        Typeface faceBold = Typeface.createFromAsset(this.getAssets(), "font/IRANYekanBold.ttf");
        Typeface faceRegular = Typeface.createFromAsset(this.getAssets(), "font/IRANYekanRegular.ttf");
        TextView textView = dialog.findViewById(android.R.id.message);
        Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if(textView!=null){
            textView.setTypeface(faceBold);
        }
        buttonPositive.setTypeface(faceBold);
        buttonNegative.setTypeface(faceRegular);

        buttonNegative.setTextColor(getResources().getColor(R.color.colorArtist));
        buttonPositive.setTextColor(getResources().getColor(R.color.colorAccent));
        if(textView!=null){
            textView.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Both buttons get full width, weight 8 and start gravity, so they share the button bar
        // evenly.
        params.weight = 8;
        params.gravity = Gravity.START;
        buttonNegative.setLayoutParams(params);
        buttonPositive.setLayoutParams(params);
    }

    /**
     * Styled the same way as the delete dialog; only the message and positive action differ.
     */
    private void setRingtoneDialog(Song song){
        AlertDialog dialog =  new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ringtone_dialog_desc))
                .setPositiveButton(getString(R.string.apply), (dialogInterface, which) -> {
                    // Prefers the song's local data path and falls back to its URL when that path
                    // is empty.
                    if (!song.getData().isEmpty()) {
                        mUtils.setAsRingtone(song.getData(),playListActivity);
                    } else {
                        mUtils.setAsRingtone(song.getUrl(),playListActivity);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
        Typeface faceBold = Typeface.createFromAsset(this.getAssets(), "font/IRANYekanBold.ttf");
        Typeface faceRegular = Typeface.createFromAsset(this.getAssets(), "font/IRANYekanRegular.ttf");
        TextView textView = dialog.findViewById(android.R.id.message);
        Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if(textView!=null){
            textView.setTypeface(faceBold);
        }
        buttonPositive.setTypeface(faceBold);
        buttonNegative.setTypeface(faceRegular);

        buttonNegative.setTextColor(getResources().getColor(R.color.colorArtist));
        buttonPositive.setTextColor(getResources().getColor(R.color.colorAccent));
        if(textView!=null){
            textView.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.weight = 8;
        params.gravity = Gravity.START;
        buttonNegative.setLayoutParams(params);
        buttonPositive.setLayoutParams(params);
    }

    /**
     * Runs when an interstitial started by this screen finishes, using the song and position
     * stored before it was shown.
     */
    @Override
    public void onShowInterstitialResult(String inter_type, boolean value) {
        super.onShowInterstitialResult(inter_type, value);
        if (inter_type.equalsIgnoreCase(Constants.key_ad_click_share)) {
            setupShare(song);
        } else if (inter_type.equalsIgnoreCase(Constants.key_ad_click_item)) {
            // Stores 0 if the ad was shown and 2 if not. Either way the value is no longer 1, so
            // onItemClick opens the player directly on the next click.
            Utils.savePreferencesInt(this, SharedKeys.SPLASH_AD, value ? 0 : 2);
            openPlayActivity(position);
        }
    }

    /**
     * SPLASH_AD counts clicks: at exactly 1 an interstitial is shown first, and any other value
     * opens the player and adds one. For example, 0 opens and stores 1; the next click shows the
     * ad; a shown ad stores 0 and a failed one stores 2.
     */
    @Override
    public void onItemClick(Song song, int position) {
        int clickCount = Utils.loadPreferencesInt(this, SharedKeys.SPLASH_AD);
        if (clickCount == 1) {
            this.song = song;
            this.position = position;
            showInterstitialAd(Constants.key_ad_click_item);
        } else {
            clickCount++;
            openPlayActivity(position);
            Utils.savePreferencesInt(this, SharedKeys.SPLASH_AD, clickCount);
        }
    }

    @Override
    public void onItemOption(Song song,Object object,int position) {
        if (object.toString().equals(getString(R.string.share))){
            this.song=song;
            showInterstitialAd(Constants.key_ad_click_share);
        }else if(object.toString().equals(getString(R.string.delete))){
            deleteSongDialog(song,position);
        }else{
            setRingtoneDialog(song);
        }
    }

    @Override
    public void setupRateBannerAd(RelativeLayout content, ProgressBar progressBar, String bannerId) {
        super.setupRateBannerAd(content, progressBar, bannerId);
        AdView mAdView = new AdView(this);
        mAdView.setAdUnitId(bannerId);
        mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        content.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The list is loaded here, after the window is attached; checkPlaylist runs right after, so an
     * empty list shows the no-data text.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkSongType();
        checkPlaylist();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the banner with the stored banner id whenever the screen resumes.
        if (adMobManager != null)
            adMobManager.checkBanner(this, shared.get_string_value(Constants.admob_banner_key_shared));
        RelativeLayout ad_container = findViewById(R.id.adContainer);
        // A non-AdMob config shows an AppBrain banner only if AppBrain is flagged. Otherwise any
        // earlier AdView is destroyed and a fresh one made, so resumes do not stack live banners.
        if ((ad != null) && (!ad.isIs_google_admob())) {
            if ((ad != null) && (ad.isIs_google_appbrain())) {
                Utils.set_appBrain_banner(this, ad_container);
            }
        } else {
            if (adView != null)
                adView.destroy();
            adView = new AdView(this);
            if (ad != null && ad.isIs_google_admob()){
                adMobManager.showFirstBanner(ad_container);
            }else
                Utils.setupBannerAd(this,ad_container,adView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if(adView!=null)
                adView.destroy();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Only the device-library mode stops the player. Callbacks are cleared before stopSelf so
        // the service no longer calls back into this finishing activity.
        if(!isBack) {
            try {
                if (serviceBound) {
                    if (player != null) {
                        player.setCallbacks(null);
                        player.stopSelf();
                    }
                    // The flag is cleared before unbinding, so a repeated call does not unbind
                    // twice.
                    serviceBound = false;
                    unbindService(serviceConnection);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banner is paused while the activity is hidden; errors are only logged.
        try {
            if(adView!=null) {
                adView.pause();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // An open end drawer is closed first; the back press does nothing else then.
        if (mDrawer_layout.isDrawerOpen(GravityCompat.END)) {
            mDrawer_layout.closeDrawer(GravityCompat.END);
        } else {
            if(isBack){
                super.onBackPressed();
            }else {
                setupBack();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MY_PERMISSION_REQUEST) {
            // Only the first result is checked, since a single permission was requested. On denial
            // nothing loads and the no-data text stays visible.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserSongs();
                setupPlaylistRecycler();
                checkPlaylist();
            }
        }
    }
}
