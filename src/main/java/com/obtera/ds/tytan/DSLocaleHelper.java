/*
 * Builds a context whose resources use a chosen language. wrapContext sets the JVM default locale,
 * writes the locale into the context's configuration with the setter that suits the API level, and
 * returns the result wrapped in a DSLocaleHelper.
 */
package com.obtera.ds.tytan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class DSLocaleHelper extends ContextWrapper {
    public DSLocaleHelper(Context base) {
        super(base);
    }

    /**
     * An empty language leaves the context as passed but still wrapped. On an exception the
     * message is logged and whatever context was reached is wrapped and returned.
     */
    public static ContextWrapper wrapContext(Context context, String language) {

        try {
            Configuration configuration = context.getResources().getConfiguration();
            if (!language.equals("")) {
                Locale sysLocale = new Locale(language);
                Locale.setDefault(sysLocale);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setLocaleApi24(configuration, sysLocale);
                } else {
                    setLocaleLegacy(configuration, sysLocale);
                }

                // From API 17 the layout direction follows the locale and a new configured context
                // replaces the original; older versions update the existing resources in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    configuration.setLayoutDirection(sysLocale);
                    context = context.createConfigurationContext(configuration);
                } else {
                    context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
                }
            }
        } catch (Exception e)
        {
            Log.debug(MainActivity.logTag,"DSLocaleHelper wrap() Exception:"+e.toString());
        }

        return new DSLocaleHelper(context);
    }

    @SuppressWarnings("deprecation")
    public static void setLocaleLegacy(Configuration config, Locale locale) {
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setLocaleApi24(Configuration config, Locale locale) {
        config.setLocale(locale);
    }


}
