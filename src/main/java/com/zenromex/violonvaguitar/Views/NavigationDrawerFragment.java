/*
 * Builds the side-drawer menu and wires each of its rows to an action: privacy policy, app rating,
 * clearing the audio cache, or choosing a language. Every row handler first closes the drawer,
 * then runs its action. The hosting activity must call setUpNavigation with its DrawerLayout
 * before any row is tapped, because setupClose uses the stored layout. The cache and language rows
 * open dialogs. The cache dialog reports success through the custom toast in showToast.
 */
package com.zenromex.violonvaguitar.Views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zenromex.violonvaguitar.Dialogs.LanguageDialog;
import com.zenromex.violonvaguitar.Interfaces.LanguageListener;
import com.zenromex.violonvaguitar.R;
import com.zenromex.violonvaguitar.Utils.AudioCatch;
import com.zenromex.violonvaguitar.Utils.Constants;
import com.zenromex.violonvaguitar.Utils.SharedManager;
import com.zenromex.violonvaguitar.Utils.Utils;

/**
 * Drawer content fragment; mDrawerLayout is set only by setUpNavigation, not by the view
 * lifecycle.
 */
public class NavigationDrawerFragment extends Fragment {

    public static final String TAG = NavigationDrawerFragment.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private LinearLayout mLayout_close, mLayout_rate, mLayout_privacy, mLayout_clear_cash, mLayout_select_lang;
    private ImageView img_lang;


    public NavigationDrawerFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
                R.layout.fragment_navigation_drawer,
                container,
                false
        );

        initView(view);

        // The flag reflects the stored language: a value matching Constants.EN, in any case, shows
        // the English flag, and every other value shows the other flag.
        String language = new SharedManager(getActivity()).getLanguage();
        img_lang.setImageResource(language.toLowerCase().equalsIgnoreCase(Constants.EN) ?
                R.drawable.flag_en :
                R.drawable.flag_fa
        );

        mLayout_close.setOnClickListener(v -> setupClose());

        mLayout_privacy.setOnClickListener(v -> {
            setupClose();

            Utils.privacyPolicy(getActivity());

        });

        mLayout_rate.setOnClickListener(v -> {
            setupClose();
            Utils.openAppRating(getActivity());
        });

        mLayout_clear_cash.setOnClickListener(v -> {
            setupClose();
            clearCacheDialog();
        });
        // Each handler closes the drawer before acting, so the dialog or external screen is not
        // left behind an open drawer.
        mLayout_select_lang.setOnClickListener(v -> {
            setupClose();
            showLanguageDialog();
        });

        return view;
    }

    /**
     * Opens the language picker; once a language is chosen, the listener recreates the activity so
     * its screens are rebuilt with the new setting.
     */
    private void showLanguageDialog() {

        Context context = getActivity();
        LanguageListener listener = lang -> {
            getActivity().recreate();
        };
        LanguageDialog languageDialog = new LanguageDialog(context, listener, false);

        //noinspection ConstantConditions
        languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        languageDialog.show();

    }

    /**
     * Binds the menu rows and flag image; it must run before onCreateView attaches listeners or
     * reads img_lang.
     */
    private void initView(View view) {
        mLayout_close = view.findViewById(R.id.mLayout_close);
        mLayout_rate = view.findViewById(R.id.mLayout_rate);
        mLayout_privacy = view.findViewById(R.id.mLayout_privacy);
        mLayout_clear_cash = view.findViewById(R.id.mLayout_clear_cash);
        mLayout_select_lang = view.findViewById(R.id.mLayout_select_lang);
        img_lang = view.findViewById(R.id.img_lang);
    }

    /**
     * Stores the drawer for later closing and attaches a toggle tied to the toolbar; both open and
     * close ask the activity to rebuild its options menu.
     */
    public void setUpNavigation(DrawerLayout mDrawerLayout, Toolbar toolbar) {
        this.mDrawerLayout = mDrawerLayout;
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                toolbar,
                R.string.delete,
                R.string.delete
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        this.mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Acts only on the drawer at the END edge, and does nothing if it is already closed.
     */
    private void setupClose() {
        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * Asks for confirmation before emptying the audio cache, then restyles the dialog. show() is
     * called in the builder chain because the message view and buttons are only available once the
     * dialog is shown.
     */
    private void clearCacheDialog() {

        //noinspection ConstantConditions
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.cash_dialog_desc))

                .setPositiveButton(getString(R.string.submit), (dialog, which) -> {
                    // Empties the cache before dismissing, so the toast only appears after the
                    // clear call returns.
                    AudioCatch.empty_simpleCache();
                    dialog.dismiss();
                    showToast(getResources().getString(R.string.cash_clear));

                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();

        Typeface faceBold = Typeface.createFromAsset(
                getActivity().getAssets(),
                "font/IRANYekanBold.ttf"
        );
        Typeface faceRegular = Typeface.createFromAsset(
                getActivity().getAssets(),
                "font/IRANYekanRegular.ttf"
        );

        // The message view may be absent, hence the null checks below; the buttons are used
        // directly.
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (messageText != null) {
            messageText.setTypeface(faceBold);
        }
        positiveButton.setTypeface(faceBold);
        negativeButton.setTypeface(faceRegular);

        negativeButton.setTextColor(getResources().getColor(R.color.colorAccent));
        positiveButton.setTextColor(getResources().getColor(R.color.colorFade));

        if (messageText != null) {
            messageText.setTextColor(getResources().getColor(R.color.colorBackground));
        }

        // Both buttons share the same layout params
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Both buttons get the same full-width params with weight 8, so neither takes more space
        // than the other.
        buttonParams.weight = 8;
        buttonParams.gravity = Gravity.START;
        negativeButton.setLayoutParams(buttonParams);

        positiveButton.setLayoutParams(buttonParams);

    }

    /**
     * Shows a short custom-layout toast centred 40 pixels down from the middle; any exception
     * while building it, such as the fragment no longer being attached, is printed and the toast
     * is skipped.
     */
    public void showToast(String message) {

        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

            TextView text = layout.findViewById(R.id.txtCustomToast);
            text.setText(message);

            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER, 0, 40);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
