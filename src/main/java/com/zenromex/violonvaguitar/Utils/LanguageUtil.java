/*
 * Sets the default Locale and the configuration of both the given context's resources and the
 * application's, so strings loaded from either afterwards come in the chosen language. Views built
 * earlier keep their text; HomeActivity calls it before super.onCreate.
 */
package com.zenromex.violonvaguitar.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Sets the app's locale, so that what is built afterwards shows that language.
 */
public class LanguageUtil {

    @SuppressWarnings("deprecation")
    public static void changeLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // An activity and its application hold separate Resources objects, so both must be
        // updated.
        for (Resources resources : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
