package com.zenromex.violonvaguitar.Entities;

/**
 * The update prompt's part of the ad settings: the version it offers and the dialog's texts.
 */
public class AutoUpdate {
    private boolean auto_update_isForce;
    private int auto_update_version_code;
    private String dialog_title;
    private String dialog_description;
    private String botton_ok;
    private String button_cancel;

    public boolean isAuto_update_isForce() {
        return auto_update_isForce;
    }

    public int getAuto_update_version_code() {
        return auto_update_version_code;
    }

    public String getDialog_title() {
        return dialog_title;
    }

    public String getDialog_description() {
        return dialog_description;
    }

    public String getBotton_ok() {
        return botton_ok;
    }

    public String getButton_cancel() {
        return button_cancel;
    }
}
