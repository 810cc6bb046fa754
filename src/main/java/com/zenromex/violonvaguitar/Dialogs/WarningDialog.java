/*
 * Non-cancelable dialog with a single button that closes it and then calls ExitAppListener.onExit.
 * The constructor's flag picks the texts: 1 swaps in the connection description and a retry label,
 * and any other value keeps the layout's defaults.
 */
package com.zenromex.violonvaguitar.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.zenromex.violonvaguitar.Interfaces.ExitAppListener;
import com.zenromex.violonvaguitar.R;

public class WarningDialog extends Dialog {
    private ExitAppListener listener;
    private int flag;

    public WarningDialog(Context context, ExitAppListener _listener, int flag) {
        super(context);
        listener = _listener;
        this.flag = flag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_warning_dialog);
        setCancelable(false);

        // flag 1 turns the dialog into a connection warning with a retry button
        if (flag == 1) {
            TextView txt_desc_warning_dlg = findViewById(R.id.txt_desc_warning_dlg);
            TextView txt_event_warning_dl = findViewById(R.id.txt_event_warning_dl);
            txt_desc_warning_dlg.setText(getContext().getResources().getString(R.string.connection_dialog_desc));
            txt_event_warning_dl.setText(getContext().getResources().getString(R.string.retry));
        }

        findViewById(R.id.lExit_warning).setOnClickListener(view -> {
            // Dismissed first, so the dialog is already closing when onExit runs; with a null
            // listener the button just closes it.
            dismiss();
            if (listener != null) {
                listener.onExit();
            }
        });

    }

}
