/*
 * Shows an update prompt whose texts and cancelability come from the AutoUpdate part of an Ad. The
 * constructor picks that AutoUpdate, and onCreate inflates the layout, applies the force setting,
 * wires both buttons and then overrides labels. Both buttons end by cancelling the dialog. The
 * update button first hands its context to Utils.openAppRating.
 */
package com.zenromex.violonvaguitar.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenromex.violonvaguitar.Entities.Ad;
import com.zenromex.violonvaguitar.Entities.AutoUpdate;
import com.zenromex.violonvaguitar.R;
import com.zenromex.violonvaguitar.Utils.Utils;

public class AutoUpdateDialog extends Dialog  {
    LinearLayout  lCancel_au;
    LinearLayout  lUpdate_au;
    /**
     * Default object so onCreate still has something to read when the constructor receives a null
     * Ad.
     */
    private AutoUpdate autoUpdate = new AutoUpdate();

    public AutoUpdateDialog(Context context,Ad ad) {
        super(context);
        if (ad != null)
            autoUpdate = ad.getAutoUpdate();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because window features can't be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_force_update_dialog);
        // A forced update can't be closed by back or an outside touch; an optional one can.
        setCancelable(!autoUpdate.isAuto_update_isForce());
        lCancel_au = findViewById(R.id.lCancel_force_update);
        lUpdate_au = findViewById(R.id.lUpdate_force);


        // cancel rather than dismiss, so a cancel listener set by the caller also fires before the
        // dialog closes.
        lCancel_au.setOnClickListener(v -> cancel());
        lUpdate_au.setOnClickListener(v -> {
            Utils.openAppRating(getContext());
            cancel();
        });

        TextView title_au = findViewById(R.id.title_auto_update);
        TextView desc_au = findViewById(R.id.desc_auto_update);
        TextView title_btn_cancel_au = findViewById(R.id.title_btn_cancel_auto_update);
        TextView title_btn_ok_au = findViewById(R.id.title_btn_ok_auto_update);

        // Server-provided texts override the layout defaults only when present
        if (autoUpdate.getDialog_title()!=null && !autoUpdate.getDialog_title().equalsIgnoreCase(""))
            title_au.setText(autoUpdate.getDialog_title());
        if (autoUpdate.getDialog_description()!=null && !autoUpdate.getDialog_description().equalsIgnoreCase(""))
            desc_au.setText(autoUpdate.getDialog_description());
        if (autoUpdate.getBotton_ok()!=null && !autoUpdate.getBotton_ok().equalsIgnoreCase(""))
            title_btn_ok_au.setText(autoUpdate.getBotton_ok());
        if (autoUpdate.getButton_cancel()!=null && !autoUpdate.getButton_cancel().equalsIgnoreCase(""))
            title_btn_cancel_au.setText(autoUpdate.getButton_cancel());

    }
}
