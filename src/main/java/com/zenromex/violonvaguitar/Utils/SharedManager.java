/*
 * Wraps the app's private "MusicShared" preferences file with typed getters and setters for the
 * language, the dialog and validation flags, generic strings and ints, and a Gson-serialized Ad.
 * One editor is made in the constructor and reused by every setter. Each setter calls apply, so
 * writes reach disk asynchronously but are visible to getters right away.
 */
package com.zenromex.violonvaguitar.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenromex.violonvaguitar.Entities.Ad;

public class SharedManager {
    private static final String PREF_NAME = "MusicShared" ;
    private SharedPreferences.Editor editor;
    private SharedPreferences pref;
    private Context mContext;

    public SharedManager(Context mContext) {
        this.mContext = mContext;
        pref = mContext.getSharedPreferences(PREF_NAME , Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void set_string_value(String key_name, String value) {
        editor.putString(key_name, value);
        editor.apply();
    }

    public String get_string_value(String key_name) {
        // Missing keys read as the empty string; get_int_value likewise falls back to 0 and the
        // boolean getters to false.
        return pref.getString(key_name, "");
    }

    public void set_int_value(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public int get_int_value(String key) {
        return pref.getInt(key, 0);
    }

    public void set_ad_object(Ad ad) {
        editor.putString(Constants.key_ad_object, new Gson().toJson(ad));
        editor.apply();
    }

    public Ad get_ad_object() {
        Gson gson = new Gson();
        // The Ad is stored as JSON under key_ad_object; before any set_ad_object the stored value
        // is empty, and Gson returns null for it.
        return gson.fromJson(pref.getString(Constants.key_ad_object, ""), Ad.class);
    }

    public boolean isShowDialogLang() {
        return pref.getBoolean(Constants.key_show_dialog_lang, false);
    }

    public void setStateShowDialogLang (boolean state){
        editor.putBoolean(Constants.key_show_dialog_lang,state);
        editor.apply();

    }

    public String getLanguage() {
        // Empty until setLanguage runs, which LanguageDialog treats as English.
        return pref.getString(Constants.key_language,"");
    }

    public void setLanguage(String language) {
        editor.putString(Constants.key_language,language).apply();
    }

    public void setValidationValue(boolean isValid){
        editor.putBoolean(Constants.key_validation_value,isValid).apply();
    }
    public boolean getValidationValue(){
        return pref.getBoolean(Constants.key_validation_value,false);
    }
}
