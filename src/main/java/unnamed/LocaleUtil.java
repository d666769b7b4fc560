package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Applies the "language" setting: a code like "de" or "pt_BR" becomes the locale of a wrapped
 * context (Configuration.setLocale + createConfigurationContext).
 */
public class LocaleUtil {
    /** Codes the language setting offers, in the order the language dialog lists them. */
    private static final String[] LANGUAGE_CODES = {"en", "de", "es", "fr", "it", "nl", "pl", "pt_BR",
            "ru", "tr", "ja", "ko", "zh_CN", "zh_TW"};

    public static Locale getLocale(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    public static Context applyLanguage(Context context, String language) {
        return applyLocale(context, toLocale(language));
    }

    public static Context applyLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /** Sets the locale on the context's own resources (the application after a setting change). */
    @SuppressWarnings("deprecation")
    public static void updateLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** The language's name in itself, or "" for no code. */
    public static String getLanguageName(String language) {
        if (TextUtils.isEmpty(language)) {
            return "";
        }
        Locale locale = toLocale(language);
        String name = locale.getDisplayName(locale);
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /** Language name (in itself) to code, in offer order. */
    public static Map<String, String> getLanguageMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String code : LANGUAGE_CODES) {
            map.put(getLanguageName(code), code);
        }
        return map;
    }

    private static Locale toLocale(String language) {
        String[] parts = language.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
