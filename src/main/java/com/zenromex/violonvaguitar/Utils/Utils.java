/*
 * Collects helpers used across the app; they share no state beyond the "MusicShared" preferences
 * file and the key halves read through SharedManager. encrypt and decrypt build a fresh AES/CBC
 * cipher for each call from two stored halves and carry its bytes as Base64, and parse_ad_json
 * turns settings JSON into an Ad. The file helpers follow DownloadSongTask's naming, <id>.mp3 and
 * <id><ext> in the files folder. The time helpers convert between player milliseconds, display
 * text and seek-bar percents.
 */
package com.zenromex.violonvaguitar.Utils;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appbrain.AppBrainBanner;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenromex.violonvaguitar.Connections.NetworkUtil;
import com.zenromex.violonvaguitar.Entities.Ad;
import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the screens and the player: preferences, the ad server's cipher, files,
 * sharing, ringtone, store pages and time formatting.
 */
public class Utils {
    private static final String PREF_NAME = "MusicShared";

    //===================Preferences===================//
    public static void savePreferencesInt(Context context, String key, int value) {
        // Mode 0 is Context.MODE_PRIVATE.
        context.getSharedPreferences(PREF_NAME, 0).edit().putInt(key, value).apply();
    }

    public static int loadPreferencesInt(Context context, String key) {
        // A missing key reads as 0.
        return context.getSharedPreferences(PREF_NAME, 0).getInt(key, 0);
    }

    public void savePreferencesBool(Context context, String key, boolean value) {
        context.getSharedPreferences(PREF_NAME, 0).edit().putBoolean(key, value).apply();
    }

    public boolean loadPreferencesBool(Context context, String key) {
        // A missing key reads as false.
        return context.getSharedPreferences(PREF_NAME, 0).getBoolean(key, false);
    }

    //===================Ad server===================//

    /**
     * AES over the ad server's tokens, keyed (key and iv alike) by the two halves that
     * SplashActivity stores.
     */
    private static Cipher cipher(Context context, int mode, String one, String two)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, UnsupportedEncodingException {
        SharedManager shared = new SharedManager(context);
        // The two halves' UTF-8 bytes serve as both the key and the IV; CBC needs a 16-byte IV, so
        // the halves together must come to exactly 16 bytes, or init throws.
        byte[] key = (shared.get_string_value(one) + shared.get_string_value(two)).getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher;
    }

    public static String encrypt(String text, Context context) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // Encryption takes the request halves and decryption the url halves, so decrypt reads a
        // value from encrypt only when the two pairs hold the same text.
        Cipher cipher = cipher(context, Cipher.ENCRYPT_MODE, Constants.reques_one, Constants.request_two);
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, and these are part
        // of the returned string.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }

    public static String decrypt(String text, Context context) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = cipher(context, Cipher.DECRYPT_MODE, Constants.url_one, Constants.url_two);
        // Text encrypted under other key bytes usually fails here with BadPaddingException.
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
    }

    /**
     * Hex digest of the app's signing certificate, or "" when it has none.
     */
    @SuppressWarnings("deprecation")
    public static String get_sign_App(Context context, String algorithm) {
        try {
            // Only the first signature in the array is digested.
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) return "";
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray())) {
                // Each byte becomes two uppercase hex digits with no separator; for example, bytes
                // 0x0A and 0xFF give "0AFF", and SHA-1 gives 40 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // An unknown algorithm or a missing package also ends here with "".
            return "";
        }
    }

    /**
     * The ad settings, or null when the text doesn't parse.
     */
    public static Ad parse_ad_json(String json) {
        try {
            // Malformed JSON throws JsonSyntaxException, a JsonParseException, and null text gives
            // null.
            return new Gson().fromJson(json, Ad.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    //===================Ads===================//
    public static void setupBannerAd(Context context, RelativeLayout container, AdView adView) {
        String id = new SharedManager(context).get_string_value(Constants.admob_banner_key_shared);
        adView.setAdSize(AdSize.BANNER);
        // Same fallback as AdMobManager: the stored id when it is present, otherwise the resource
        // default.
        adView.setAdUnitId(TextUtils.isEmpty(id) ? context.getString(R.string.admob_banner_id) : id);
        container.addView(adView);
        // An AdView takes its size and unit id only once, so it must be fresh; HomeActivity passes
        // a new one on each resume.
        adView.loadAd(new AdRequest.Builder().build());
    }

    public static void set_appBrain_banner(Context context, RelativeLayout container) {
        // Adds another banner on every call without clearing the container first.
        container.addView(new AppBrainBanner(context));
    }

    //===================Links===================//
    public static void openAppRating(Context context) {
        String id = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void privacyPolicy(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_url)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void showSnackBar(View view, int resId, Context context) {
        Snackbar.make(view, context.getString(resId), Snackbar.LENGTH_SHORT).show();
    }

    public boolean isConnection(Context context) {
        // Builds a new checker on each call.
        return NetworkUtil.getInstance(context).haveNetworkConnection();
    }

    //===================Files===================//

    /**
     * A song is downloaded when <files>/<id>.mp3 exists.
     */
    public static boolean isFileExist(Song song, Context context) {
        // Only the audio file is checked; a missing cover doesn't matter.
        return new File(context.getFilesDir(), song.getId() + ".mp3").exists();
    }

    /**
     * The url's extension with its dot (".png"), or "" when it has none.
     */
    public String GetUrlExt(String url) {
        int dot = url.lastIndexOf('.');
        return dot < 0 || dot < url.lastIndexOf('/') ? "" : url.substring(dot);
    }

    /**
     * Writes the bitmap into the cache folder that the FileProvider's paths cover.
     */
    public File getBitmapFile(Bitmap bitmap, String ext, Context context) {
        // One file name per extension, so each share overwrites the previous image.
        File file = new File(context.getCacheDir(), "share" + ext);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any extension other than .png is written as JPEG at quality 100, which PNG ignores;
            // on an IOException the file is still returned, possibly empty.
            bitmap.compress(ext.equalsIgnoreCase(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public void shareSong(Uri imageUri, Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, imageUri)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)));
    }

    /**
     * Removes a downloaded song's audio and cover from the app's files.
     */
    public void deleteFile(Song song, Context context) {
        new File(context.getFilesDir(), song.getId() + ".mp3").delete();
        // The cover's name is rebuilt from the thumbnail url's extension just as DownloadSongTask
        // built it; a file that is absent is skipped quietly.
        new File(context.getFilesDir(), song.getId() + GetUrlExt(song.getThumbnail())).delete();
    }

    /**
     * Makes the file (a path or a content uri) the default ringtone. Without the write-settings
     * permission the user is sent to grant it first.
     */
    public void setAsRingtone(String path, Context context) {
        // From Android 6, changing the default ringtone needs the write-settings permission
        // granted by the user; this call stops after opening that settings page, so it must be
        // repeated once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        Uri uri;
        if (path.startsWith("content://")) {
            // A device song's content uri is used as it is.
            uri = Uri.parse(path);
        } else {
            File file = new File(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            // The ringtone setting takes a content uri, so a file path first gets a MediaStore row
            // that points at it with IS_RINGTONE set.
            uri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        Toast.makeText(context, context.getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
    }

    //===================Player time===================//

    /**
     * A duration in ms as "m:ss", with the hours in front ("h:mm:ss") when there are any.
     */
    public String milliSecondsToTimer(long milliseconds) {
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        // For example, 3,725,000 ms gives 1 h, 2 min and 5 s, so "1:02:05", while 65,000 ms gives
        // "1:05"; minutes are padded only when hours come before them.
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * The position as a percent of the whole; 0 while the whole is unknown.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) return 0;
        // For example, 30,000 of 120,000 ms gives 25; the product is a long, so it can't overflow.
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * A seek-bar percent back to ms of the whole.
     */
    public int progressToTimer(int progress, int totalDuration) {
        // Widened to long before multiplying, because 50 × 3,000,000 ms would exceed an int; 50
        // percent of 180,000 ms gives 90,000.
        return (int) ((long) progress * totalDuration / 100);
    }
}
