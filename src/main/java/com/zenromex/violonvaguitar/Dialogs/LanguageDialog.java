/*
 * Non-cancelable picker between English and Persian that saves the choice through SharedManager
 * and reports it to a LanguageListener. onCreate reads the stored language to preselect a row. On
 * a first run it shows no selection and greys out the save button. Tapping a row, its label or its
 * icon sets flag and highlights that row. Save then writes the language and the dialog-state flag
 * and calls the listener, but only when the choice differs from what is stored.
 */
package com.zenromex.violonvaguitar.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenromex.violonvaguitar.Interfaces.LanguageListener;
import com.zenromex.violonvaguitar.R;
import com.zenromex.violonvaguitar.Utils.Constants;
import com.zenromex.violonvaguitar.Utils.SharedManager;

public class LanguageDialog extends Dialog {
    private LanguageListener listener;
    private LinearLayout layout_save, layout_english, layout_persian;
    /**
     * True when the dialog opens with nothing preselected; onCreate reads it to choose between
     * preselecting and the greyed first-run look.
     */
    private boolean isFirst;
    // -1: nothing selected, 0: English, 1: Persian
    private int flag = -1;
    private SharedManager shared;
    private TextView txt_ok;


    public LanguageDialog(Context context, LanguageListener _listener, boolean first) {
        super(context);
        listener = _listener;
        isFirst = first;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_language_dialog);
        setCancelable(false);

        shared = new SharedManager(getContext());

        layout_save = findViewById(R.id.layout_save_lang_dialog);
        txt_ok = findViewById(R.id.txt_save_language_dialog);
        layout_english = findViewById(R.id.layout_english);
        layout_persian = findViewById(R.id.layout_persian);
        if (!isFirst) {
            String lang;
            // An empty stored language counts as English, so a fresh install opened with first
            // false preselects English.
            if(!shared.getLanguage().equals("")) {
                lang = shared.getLanguage();
            } else {
                lang = Constants.EN;
            }
            if (lang.equals(Constants.EN)) {
                flag = 0;
                layout_english.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary_transparent));
                layout_persian.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            } else {
                flag = 1;
                layout_english.setBackgroundColor(getContext().getResources().getColor(R.color.white));
                layout_persian.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary_transparent));
            }
        } else {
            // Save is only greyed here; it stays clickable and shows the toast until a row is
            // picked and flag leaves -1.
            layout_english.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            layout_persian.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            layout_save.setBackgroundColor(getContext().getResources().getColor(R.color.gray_2));
            txt_ok.setTextColor(getContext().getResources().getColor(R.color.gray_3));
        }

        // Row, label and icon share one handler, so selection doesn't depend on which of them
        // receives the tap.
        layout_english.setOnClickListener(view -> event_click_english());
        findViewById(R.id.txtLanguage_english).setOnClickListener(view -> event_click_english());
        findViewById(R.id.imgLanguage_english).setOnClickListener(view -> event_click_english());

        layout_persian.setOnClickListener(view -> event_click_persian());
        findViewById(R.id.txtLanguage_persian).setOnClickListener(view -> event_click_persian());
        findViewById(R.id.imgLanguage_persian).setOnClickListener(view -> event_click_persian());

        layout_save.setOnClickListener(view -> {
            // Example: "fa" is stored and English is tapped, so flag is 0. The stored value isn't
            // "en", so the state flag and "en" are saved, onClickLang("en") runs and the dialog
            // closes. With "en" already stored, it just closes.
            if (flag == 0) {
                if (!shared.getLanguage().equalsIgnoreCase(Constants.EN)) {
                    // Written only when the language actually changes; re-saving the current
                    // choice leaves preferences untouched.
                    shared.setStateShowDialogLang(true);
                    shared.setLanguage(Constants.EN);
                    if (listener != null) {
                        listener.onClickLang(Constants.EN);
                    }
                    dismiss();
                } else dismiss();
            } else if (flag == 1) {
                if (!shared.getLanguage().equalsIgnoreCase(Constants.FA)) {
                    shared.setStateShowDialogLang(true);
                    shared.setLanguage(Constants.FA);
                    if (listener != null) {
                        listener.onClickLang(Constants.FA);
                    }
                    dismiss();
                } else dismiss();
            } else
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_language), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Besides selecting English, restores the accent background and white text on save that
     * first-run mode greyed out.
     */
    private void event_click_english() {
        isFirst = true;
        flag = 0;
        layout_english.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary_transparent));
        layout_persian.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        layout_save.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
        txt_ok.setTextColor(getContext().getResources().getColor(R.color.white));

    }

    /**
     * Mirrors event_click_english, with flag 1 and the Persian row highlighted.
     */
    private void event_click_persian() {
        isFirst = true;
        flag = 1;
        layout_persian.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary_transparent));
        layout_english.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        layout_save.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
        txt_ok.setTextColor(getContext().getResources().getColor(R.color.white));

    }

}
