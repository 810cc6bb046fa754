/*
 * Shared string keys and fixed values: SharedPreferences key names, the two language codes and a
 * base address. SharedManager reads and writes key_ad_object, key_language, key_show_dialog_lang
 * and key_validation_value. LanguageDialog compares stored languages against EN and FA.
 */
package com.zenromex.violonvaguitar.Utils;

public class Constants {

    public final static String admob_banner_key_shared = "admobBanner";
    public final static String admob_interstitial_id_key_shared = "admobInterstitialId";
    public final static String admob_rate_id_key_shared = "admobRateId";
    public final static String admob_reward_id_key_shared = "admobRewardId";
    public final static String admob_native_id_key_shared = "admobNativeId";


    /**
     * Ends with a slash so relative paths can be appended directly.
     */
    public final static String BASEURL = "http://api.adserver.example/";
    /**
     * Saved under key_language; when preselecting, LanguageDialog treats any stored value other
     * than EN as Persian.
     */
    public final static String FA = "fa";
    public final static String EN = "en";
    public final static String request_two = "requestTwo";
    public final static String url_two = "urlTwo";
    public final static String reques_one = "requestOne";
    public final static String url_one = "urlOne";
    public final static String key_btn_ad = "btnAd";
    public final static String key_splash_activity_ad = "splashActivityAd";
    public final static String key_counter_login_user = "counterLoginUser";
    public final static String key_ad_object = "adObject";
    public final static String key_pc1 = "pc1";
    public final static String key_tn = "tn";
    public final static String key_language = "language";
    public final static String key_show_dialog_lang = "showDialogLang";

    public final static String key_validation_value = "validationValue";

    public final static String key_ad_click_category = "adClickCategory";
    public final static String key_ad_click_first_cat = "adClickFirstCat";
    public final static String key_ad_click_item = "adClickItem";
    public final static String key_ad_click_share = "adClickShare";

}
