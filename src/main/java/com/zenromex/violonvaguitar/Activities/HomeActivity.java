/*
 * Builds the home grid of categories. A downloads tile is placed first, and the categories
 * returned by an asynchronous Retrofit call are appended after it. A tap stores the category and
 * asks the base activity for the category interstitial. When the base activity reports back
 * through onShowInterstitialResult, the stored category opens: the downloads tile in
 * PlayListActivity, any other in PlayActivity. onCreate applies the saved language before the base
 * activity builds and may then show the language and update dialogs. onResume refreshes the banner
 * for the ad network that the stored settings choose.
 */
package com.zenromex.violonvaguitar.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.ads.AdView;
import com.zenromex.violonvaguitar.Adapters.CategoryAdapter;
import com.zenromex.violonvaguitar.BuildConfig;
import com.zenromex.violonvaguitar.Dialogs.AutoUpdateDialog;
import com.zenromex.violonvaguitar.Dialogs.LanguageDialog;
import com.zenromex.violonvaguitar.Entities.Ad;
import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.R;
import com.zenromex.violonvaguitar.Utils.Constants;
import com.zenromex.violonvaguitar.Utils.LanguageUtil;
import com.zenromex.violonvaguitar.Utils.SharedManager;
import com.zenromex.violonvaguitar.Utils.Statistics;
import com.zenromex.violonvaguitar.Utils.Utils;
import com.zenromex.violonvaguitar.WebManager.APIClient;
import com.zenromex.violonvaguitar.WebManager.APIInterface;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The category grid: the downloads tile first, then the catalog's categories. A tap shows the
 * category interstitial, then opens the category.
 */
public class HomeActivity extends MyActivity implements CategoryAdapter.OnItemClickListener {
    public static final String TAG = HomeActivity.class.getSimpleName();
    private SharedManager shared;
    /**
     * Backs the adapter and is only appended to in place, so index 0 stays the downloads tile and
     * the fetched categories follow it once notifyDataSetChanged runs.
     */
    private ArrayList<Category> mCategories;
    private CategoryAdapter mAdapter_category;
    /**
     * The category tapped before the interstitial, opened once it is done.
     */
    private Category category;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate because the language check below needs it.
        shared = new SharedManager(this);
        // Applied before super.onCreate so that the base layout and every string read here come
        // out in the saved language; an empty value means none was chosen, and the system locale
        // stays.
        if (!shared.getLanguage().equals(""))
            LanguageUtil.changeLanguage(this, shared.getLanguage());
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.activity_home, null, false);
        // Inserted at index 0, so this screen's content comes before the children the base
        // activity already put into mDrawer_layout.
        mDrawer_layout.addView(rootView, 0);
        mTitle_toolbar.setText(getString(R.string.app_name));

        mCategories = new ArrayList<>();
        // The downloads tile is built locally with id "0", and its thumbnail holds the drawable's
        // resource id as a decimal string rather than a URL.
        mCategories.add(new Category("0", getString(R.string.my_downloded), String.valueOf(R.drawable.my_downloads)));
        RecyclerView mRecycler_category = findViewById(R.id.mRecycler_category);
        // Two columns that scroll vertically, with tiles of uneven height packed into them.
        mRecycler_category.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mAdapter_category = new CategoryAdapter(this, mCategories);
        mAdapter_category.setOnItemClickListener(this);
        mRecycler_category.setAdapter(mAdapter_category);
        // Sent only after the adapter is attached, so that the response appends to the very list
        // the grid shows.
        sendRequestCategories();

        // Picking a language recreates the activity, so onCreate runs again and applies that
        // language at its start.
        if (!shared.isShowDialogLang())
            showDialog(new LanguageDialog(this, lang -> recreate(), true));
        Ad storedAd = shared.get_ad_object();
        // The update prompt needs stored settings with an autoUpdate block whose version code is
        // above this build's; for example, 12 stored against a build of 11 shows it, and 11
        // against 11 does not.
        if (storedAd != null && storedAd.getAutoUpdate() != null
                && storedAd.getAutoUpdate().getAuto_update_version_code() > BuildConfig.VERSION_CODE)
            showDialog(new AutoUpdateDialog(this, storedAd));
    }

    private void showDialog(android.app.Dialog dialog) {
        // The transparent window background keeps the platform's default dialog frame from showing
        // behind the dialog's own layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    private void sendRequestCategories() {
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        apiInterface.getCategories().enqueue(new Callback<ArrayList<Category>>() {
            @Override
            public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
                // A failed status or an empty body leaves only the downloads tile in the grid, and
                // no retry follows.
                if (response.isSuccessful() && response.body() != null) {
                    mCategories.addAll(response.body());
                    mAdapter_category.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
                // A network failure is only logged, and the grid keeps just the downloads tile.
                Log.e(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    @Override
    public void onItemClick(Category category) {
        // Kept in a field because the category opens only later, when the interstitial result
        // comes back.
        this.category = category;
        showInterstitialAd(Constants.key_ad_click_category);
    }

    @Override
    public void onShowInterstitialResult(String key, boolean result) {
        super.onShowInterstitialResult(key, result);
        // Results for other keys are left to the base class; for this key the category opens
        // whether or not an ad was shown.
        if (key.equalsIgnoreCase(Constants.key_ad_click_category)) {
            // The downloads tile is recognised by its localized name, not by its id "0".
            if (category.getName().equals(getString(R.string.my_downloded))) {
                startActivity(new Intent(this, PlayListActivity.class));
            } else {
                // Category is Serializable, so the whole object travels as the Statistics.CATEGORY
                // extra.
                startActivity(new Intent(this, PlayActivity.class).putExtra(Statistics.CATEGORY, category));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared banner is reloaded only when it has not loaded yet, using the stored banner
        // id.
        if (adMobManager != null)
            adMobManager.checkBanner(this, shared.get_string_value(Constants.admob_banner_key_shared));
        RelativeLayout adContainer = findViewById(R.id.adContainer);
        // With no settings, or with settings that choose AdMob, a new AdView replaces the old one;
        // AppBrain settings get an AppBrain banner; settings that choose neither get no banner.
        if (ad == null || ad.isIs_google_admob()) {
            // onResume runs every time the screen comes back, so the previous AdView is destroyed
            // before it is replaced.
            if (adView != null)
                adView.destroy();
            adView = new AdView(this);
            // AdMob settings move the process-wide banner from AdMobManager into this container;
            // without settings, the local adView is given the stored or default id and added.
            if (ad != null && ad.isIs_google_admob())
                adMobManager.showFirstBanner(adContainer);
            else
                Utils.setupBannerAd(this, adContainer, adView);
        } else if (ad.isIs_google_appbrain()) {
            Utils.set_appBrain_banner(this, adContainer);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the local AdView's resources together with the activity.
        if (adView != null)
            adView.destroy();
    }
}
