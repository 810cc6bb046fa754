/*
 * Shows a full-screen splash, settles the UI language, fetches ad settings from a remote endpoint,
 * configures AdMob, checks a remote validation flag and then opens either the home or the playlist
 * screen. onCreate does first-launch bookkeeping and then calls setupLanguage, whose branches
 * (saved language, device language, IP lookup) each end in prepare_request. That call goes through
 * request_get_remote_plus or straight to initial_ad; initial_ad sets up ads and calls
 * checkValidation, which stores the validation flag and calls startNextActivity. The SharedManager
 * in shared and the timeout field carry data between these asynchronous steps, so shared must
 * exist before setupLanguage runs.
 */
package com.zenromex.violonvaguitar.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.zenromex.violonvaguitar.Cache.DBAdapter;
import com.zenromex.violonvaguitar.Connections.APIClient;
import com.zenromex.violonvaguitar.Connections.APIInterface;
import com.zenromex.violonvaguitar.Connections.NetworkUtil;
import com.zenromex.violonvaguitar.Connections.OkHttpConnection;
import com.zenromex.violonvaguitar.Dialogs.WarningDialog;
import com.zenromex.violonvaguitar.Entities.Ad;
import com.zenromex.violonvaguitar.R;
import com.zenromex.violonvaguitar.Utils.AdMobManager;
import com.zenromex.violonvaguitar.Utils.Constants;
import com.zenromex.violonvaguitar.Utils.LanguageUtil;
import com.zenromex.violonvaguitar.Utils.SharedKeys;
import com.zenromex.violonvaguitar.Utils.SharedManager;
import com.zenromex.violonvaguitar.Utils.Statistics;
import com.zenromex.violonvaguitar.Utils.Utils;
import com.zenromex.violonvaguitar.WebManager.IpChecker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends MyActivity {
    public static final String TAG = SplashActivity.class.getSimpleName();
    private Utils mUtils;
    private SharedManager shared;
    /**
     * Delay in milliseconds before the splash interstitial is shown; it starts from the timeout
     * string resource and is replaced by the server ad's timeout when a response parses, so both
     * must hold numbers or Long.valueOf throws.
     */
    private Long timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        timeout = Long.valueOf(getString(R.string.timeout));
        // Must run before super.onCreate and setContentView, because requestWindowFeature throws
        // once content has been added.
        hideStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Clears the splash-ad flag for this launch; it becomes 1 later only if the splash
        // interstitial is actually closed.
        Utils.savePreferencesInt(this, SharedKeys.SPLASH_AD, 0);
        // Sets the static database name before anything later in this flow opens DBAdapter.
        DBAdapter.DATABASE_NAME = getString(R.string.db_name);
        mUtils = new Utils();
        // Needs mUtils from the previous line for its boolean preference calls.
        runUpdates();
        shared = new SharedManager(this);
        // Writes fixed values under four keys on every launch, overwriting whatever was stored
        // there.
        shared.set_string_value("requestOne", "$#rCTk(c");
        shared.set_string_value("urlTwo", "#Nd&Q/g4");
        shared.set_string_value("urlOne", "$#rCTk(c");
        shared.set_string_value("requestTwo", "#Nd&Q/g4");
        setupLanguage();
    }

    /**
     * Picks the splash image and app language, saving the choice only when it had to be derived;
     * every branch ends in prepare_request, the IP branch only after the asynchronous lookup
     * answers.
     */
    private void setupLanguage() {
        String lang = shared.getLanguage();
        String currentLang = Locale.getDefault().getLanguage();

        // A saved language wins over the device locale and is applied without being saved again.
        if (!lang.isEmpty()) {
            //saved language
            if (lang.equals(Constants.FA)) {
                ((ImageView) findViewById(R.id.bgSplash)).setImageResource(R.drawable.splashfa);
            } else {
                ((ImageView) findViewById(R.id.bgSplash)).setImageResource(R.drawable.splash);
            }

            LanguageUtil.changeLanguage(this, lang);
            prepare_request();
        } else if (currentLang.equals(Constants.FA)) {
            ((ImageView) findViewById(R.id.bgSplash)).setImageResource(R.drawable.splashfa);
            lang = Constants.FA;
            LanguageUtil.changeLanguage(this, lang);
            shared.setLanguage(lang);
            prepare_request();
        } else {
            //device language is not fa, pick the language by IP
            Volley.newRequestQueue(this).add(new IpChecker(ipStatus -> {
                // The lookup result decides between Persian and English; the outside case has no
                // statements and falls through into failed, so both give English.
                switch (ipStatus) {
                    case iran:
                        ((ImageView) findViewById(R.id.bgSplash)).setImageResource(R.drawable.splashfa);
                        String language = Constants.FA;
                        LanguageUtil.changeLanguage(this, language);
                        shared.setLanguage(language);
                        prepare_request();
                        break;
                    case outside:

                    case failed: {
                        language = Constants.EN;
                        LanguageUtil.changeLanguage(this, language);
                        shared.setLanguage(language);
                        ((ImageView) findViewById(R.id.bgSplash)).setImageResource(R.drawable.splash);
                        prepare_request();
                    }
                    break;
                }
            }));
        }
    }

    //===================check the internet===================//
    private void prepare_request() {
        // With no network the remote ad request is skipped and initial_ad uses whatever ad
        // settings an earlier run stored.
        boolean connectionToServer = NetworkUtil.getInstance(this).haveNetworkConnection();
        if (connectionToServer) {
            request_get_remote_plus();
        } else {
            initial_ad();
        }
    }

    private void hideStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Detects a new install or app update by comparing the stored version code. Example: stored 5
     * and installed 6 resets FIRST_OPENING, saves 6, and the block below then sets RATE_COUNT to
     * RATE_STEP; when they match nothing changes. If the package lookup fails, codeVersion stays
     * 0.
     */
    private void runUpdates() {
        int codeVersion = 0;
        try {
            codeVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (Utils.loadPreferencesInt(this, SharedKeys.VERSION_CODE) != codeVersion) {
            mUtils.savePreferencesBool(this, SharedKeys.FIRST_OPENING, false);
            Utils.savePreferencesInt(this, SharedKeys.VERSION_CODE, codeVersion);
        }

        // False here means first run of this version, so the rating counter is reset once and the
        // flag set.
        boolean wasOpened = mUtils.loadPreferencesBool(this, SharedKeys.FIRST_OPENING);
        if (!wasOpened) {
            Utils.savePreferencesInt(this, SharedKeys.RATE_COUNT, Statistics.RATE_STEP);
            mUtils.savePreferencesBool(this, SharedKeys.FIRST_OPENING, true);
        }
    }

    //===================AD Connection===================//
    private void request_get_remote_plus() {
        // Stays empty if any decryption exception is caught, which sends the flow to the warning
        // dialog below.
        String decrypt_url = "";
        try {
            decrypt_url = Utils.decrypt(getResources().getString(R.string.my_url), this);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String SHA1 = Utils.get_sign_App(this, "SHA1");

        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);

        // Without the endpoint URL or the signing certificate hash no request is made and the
        // warning dialog with flag 0 is shown, whose callback finishes the activity.
        if (TextUtils.isEmpty(decrypt_url) || TextUtils.isEmpty(SHA1)) {
            if (TextUtils.isEmpty(decrypt_url)) {
                Log.e(TAG, "decrypt_url is empty...");
            } else {
                Log.e(TAG, "SHA1 is empty...");
            }
            show_warning_ad_dialog(0);
        } else {
            // The package name goes in the URL query and is also passed to getAdInfo as its own
            // argument.
            decrypt_url = decrypt_url + "?package=" + getPackageName();
            try {
                String encrypt = Utils.encrypt(getPackageName() + "_" + SHA1, this);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("pc1", SHA1);
                // Newline characters are stripped from the encrypted value before it becomes the
                // tn header.
                headers.put("tn", encrypt.replace("\n", ""));
                Call<ResponseBody> call = apiInterface.getAdInfo(decrypt_url, headers, getPackageName());
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                // A null parse result or an IOException leaves the stored ad and
                                // timeout unchanged, but initial_ad still runs below.
                                Ad ad = Utils.parse_ad_json(response.body().string());
                                if (ad != null) {
                                    // Saved so later runs without network can reuse these settings
                                    // in initial_ad.
                                    shared.set_ad_object(ad);
                                    timeout = Long.valueOf(ad.getTimeout());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            initial_ad();
                        } else {
                            // An HTTP error status stops the flow at the warning dialog, while a
                            // transport failure in onFailure falls back to initial_ad with stored
                            // settings.
                            Log.e(TAG, "onResponse: must stay at splash");
                            show_warning_ad_dialog(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "onFailure!");
                        initial_ad();
                    }
                });

            } catch (Exception e) {
                // An encryption or request-building error also falls back to the stored ad
                // settings.
                e.printStackTrace();
                initial_ad();
            }
        }
    }

    /**
     * flag 0 makes the dialog's callback finish the activity; any other flag retries
     * checkValidation. Exceptions while building or showing the dialog are only printed, leaving
     * the user on the splash.
     */
    private void show_warning_ad_dialog(int flag) {
        try {
            WarningDialog warningDialog = new WarningDialog(this, () -> {
                if (flag == 0) {
                    finish();
                } else {
                    checkValidation();
                }
            }, flag);
            Window window = warningDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            warningDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the ad settings stored by this or an earlier run. With AdMob enabled,
     * initial_admob_ads ends in manageAdmobIds; with no stored ad, manageAdmobIds runs directly; a
     * stored ad with AdMob disabled skips AdMob setup. checkValidation runs last in every case.
     */
    private void initial_ad() {
        Ad ad = shared.get_ad_object();
        if (ad != null) {
            if (ad.isIs_google_admob()) {
                initial_admob_ads(ad);
            }
            if (ad.isIs_google_appbrain()) {
                check_appbrain_instance();
            }
        } else {
            manageAdmobIds();
        }
        initial_ad_object();
        checkValidation();
    }

    /**
     * Fetches the validation URL and expects JSON with a boolean is_valid. A parse error or
     * missing key shows the warning dialog with flag 1, whose callback calls this method again, so
     * it repeats until a valid answer arrives.
     */
    private void checkValidation() {
        OkHttpConnection okHttpConnection = new OkHttpConnection();
        okHttpConnection.getValueOfIsValid(result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                boolean isValid = jsonObject.getBoolean("is_valid");
                shared.setValidationValue(isValid);
                startNextActivity();
            } catch (JSONException e) {
                e.printStackTrace();
                show_warning_ad_dialog(1);
            }
        }, getResources().getString(R.string.validation_url));
    }

    @Override
    public void onBackPressed() {
        //disable
    }

    @Override
    public void onShowInterstitialResult(String key, boolean result) {
        super.onShowInterstitialResult(key, result);
        // Only the splash interstitial's result moves on; other keys get just the superclass
        // handling above.
        if (key.equalsIgnoreCase(Constants.key_splash_activity_ad)) {    //splash interstitial finished
            startNextActivity();
        }
    }

    //===================AD Initial===================//
    private void initial_admob_ads(Ad ad) {
        // All five IDs are decoded before any is stored, so a decoding error in any one skips
        // storing all five; blank results are not stored, keeping earlier values.
        try {
            String admob_banner_id = new String(android.util.Base64.decode(ad.getAdmob_banner_Id(), android.util.Base64.DEFAULT), "UTF-8");
            String admob_interstitial_id = new String(android.util.Base64.decode(ad.getAdmob_interstitial_Id(), android.util.Base64.DEFAULT), "UTF-8");
            String admob_rate_id = new String(android.util.Base64.decode(ad.getAdmob_rate_id(), android.util.Base64.DEFAULT), "UTF-8");
            String admob_native_id = new String(android.util.Base64.decode(ad.getAdmob_native_id(), android.util.Base64.DEFAULT), "UTF-8");
            String admob_reward_id = new String(android.util.Base64.decode(ad.getAdmob_reward_id(), android.util.Base64.DEFAULT), "UTF-8");
            if (!TextUtils.isEmpty(admob_banner_id)) {
                shared.set_string_value(Constants.admob_banner_key_shared, admob_banner_id);
            }
            if (!TextUtils.isEmpty(admob_interstitial_id)) {
                shared.set_string_value(Constants.admob_interstitial_id_key_shared, admob_interstitial_id);
            }
            if (!TextUtils.isEmpty(admob_rate_id)) {
                shared.set_string_value(Constants.admob_rate_id_key_shared, admob_rate_id);
            }
            if (!TextUtils.isEmpty(admob_native_id)) {
                shared.set_string_value(Constants.admob_native_id_key_shared, admob_native_id);
            }
            if (!TextUtils.isEmpty(admob_reward_id)) {
                shared.set_string_value(Constants.admob_reward_id_key_shared, admob_reward_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a decode error, so AdMob is still set up with the IDs already in
        // storage.
        manageAdmobIds();
    }

    private void manageAdmobIds() {
        RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration();
        try {
            // These strings count as no rating, so no maximum content rating is set; a null stored
            // ad or null rating throws and the catch gives the same default configuration.
            String[] bad_crs = {"null", "", " "};
            String admob_content_rating = shared.get_ad_object().getContent_rating();
            if ((Arrays.asList(bad_crs).contains(admob_content_rating)) || (admob_content_rating.isEmpty())) {
                requestConfiguration = requestConfiguration.toBuilder().build();
            } else {
                requestConfiguration = requestConfiguration.toBuilder().setMaxAdContentRating(admob_content_rating).build();
            }
        } catch (Exception e) {
            e.printStackTrace();
            requestConfiguration = requestConfiguration.toBuilder().build();
        }
        // Applied before MobileAds.initialize and before the banner loads below.
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(this, initializationStatus -> {
        });

        check_admob_instance();
        //===================Base AdMob Banner===================//
        adMobManager        //first init and get a banner
                .loadFirstBanner(this, shared.get_string_value(Constants.admob_banner_key_shared));
        // The rate banner loads only when RATE_COUNT equals RATE_STEP, which runUpdates sets on
        // the first run after an install or update; -1 skips it.
        int rate_count = Utils.loadPreferencesInt(this, SharedKeys.RATE_COUNT);
        if (rate_count != -1) {
            if (rate_count == Statistics.RATE_STEP)
            //===================Admob Rate===================//
            {
                adMobManager
                        .loadRateBanner(this, shared.get_string_value(Constants.admob_rate_id_key_shared));
            }
        }
    }

    /**
     * Resets the inherited serviceBound flag, then routes on the stored validation flag: valid
     * goes to HomeActivity, otherwise PlayListActivity.
     */
    private void startNextActivity() {
        serviceBound = false;
        if (shared.getValidationValue()) {
            start_home_activity();
        } else {
            start_playList_activity();
        }
    }

    //===================First Interstitial on first activity===================//
    private void start_home_activity() {
        // A loaded ad with AdMob disabled goes straight on. Otherwise the interstitial is shown
        // after timeout milliseconds, so a server timeout of 3000 waits three seconds. Both
        // listener paths open the next screen, record in SPLASH_AD whether the ad was shown (1
        // closed, 0 not loaded) and finish 100 ms later.
        if ((ad != null) && (!ad.isIs_google_admob())) {
            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                            adMobManager.showInterstitialAd(this, null, new AdMobManager.IInterstitialListener() {
                                @Override
                                public void onAdClosed() {
                                    Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    Utils.savePreferencesInt(SplashActivity.this, SharedKeys.SPLASH_AD, 1);
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 100L);
                                }

                                @Override
                                public void onAdNotLoaded() {
                                    Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    Utils.savePreferencesInt(SplashActivity.this, SharedKeys.SPLASH_AD, 0);
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 100L);
                                }
                            })
                    , timeout);
        }
    }

    //===================First Interstitial on second activity===================//
    private void start_playList_activity() {
        // Same flow as start_home_activity, with PlayListActivity as the target.
        if ((ad != null) && (!ad.isIs_google_admob())) {
            Intent intent = new Intent(SplashActivity.this, PlayListActivity.class);
            startActivity(intent);
            finish();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> adMobManager.showInterstitialAd(this, null, new AdMobManager.IInterstitialListener() {
                        @Override
                        public void onAdClosed() {
                            Intent intent = new Intent(SplashActivity.this, PlayListActivity.class);
                            startActivity(intent);
                            Utils.savePreferencesInt(SplashActivity.this, SharedKeys.SPLASH_AD, 1);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 100L);
                        }

                        @Override
                        public void onAdNotLoaded() {
                            Intent intent = new Intent(SplashActivity.this, PlayListActivity.class);
                            startActivity(intent);
                            Utils.savePreferencesInt(SplashActivity.this, SharedKeys.SPLASH_AD, 0);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 100L);
                        }
                    })
                    , timeout);
        }
    }

}
