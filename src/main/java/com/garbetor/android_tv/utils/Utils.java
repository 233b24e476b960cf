/*
 * Holds process-wide static state that every request reads: the API base URL, the auth token and
 * the language. loadSettings restores the language and token from the default SharedPreferences,
 * so requests made before it runs use the built-in language and no token. The rest covers
 * preference helpers, locale setup, duration formatting and starting the GET and POST tasks.
 */
package com.garbetor.android_tv.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Utils {
    /**
     * These keys live in the default SharedPreferences, so renaming one loses values saved under
     * the old name.
     */
    public static final String PREF_LANGUAGE = "language";
    public static final String PREF_SUBTITLE_LANGUAGE = "subtitleLanguage";
    public static final String PREF_TOKEN = "token";
    public static final String PREF_REFRESH_TOKEN = "refresh_token";
    public static final String PREF_USER_ID = "user_id";
    public static final String PREF_REFRESH_DATE = "refresh_date";
    public static final String PREF_SIGN_IN_DATE = "sign_in_date";

    public static final String CONTENT_TYPE_JSON = "application/json";

    // API Path
    public static final String CHANNEL_LIST_API = "get-channel-list";
    public static final String VIDEOS_BY_CHANNEL_API = "get-videos-of-channel";
    public static final String VIDEOS_BY_CATEGORY_API = "get-videos-by-category";
    public static final String VIDEOS_BY_RECENT_API = "get-all-videos-with-recommended";
    public static final String VIDEO_URL_API = "get-video-url";
    public static final String VIDEO_DETAIL_API = "get-video-details";
    public static final String COUNT_VIDEO_VIEW_API = "set-vvc";
    public static final String EXTEND_TOKEN_API = "extend-token";
    public static final String GET_USER_PROFILE_API = "getuserprofile";
    public static final String CHECK_TV_CODE_API = "check-tv-code";
    public static final String GENERATE_TV_CODE_API = "generate-tv-code";

    private static String mApiUrl = "https://api.example/v1/cdkapi/";
    /**
     * Stays null until loadSettings or setAuthToken sets it; while null, requests go out without
     * an Authorization header.
     */
    private static String mToken = null;

    public static final String DRM_SERVER_URL = "https://license.example/api-1.0/license-server?";

    /**
     * Also the fallback in loadSettings when no language has been saved.
     */
    private static String mLanguage = "en-US";

    /**
     * This is plain concatenation, so the base must end with "/" for names like VIDEO_URL_API to
     * form a valid path.
     */
    public static String getApiUrl(String api) {
        return mApiUrl + api;
    }

    public static String getAuthToken() {
        return mToken;
    }

    public static String getLanguage() {
        return mLanguage;
    }

    /**
     * Only requests made after this call use the new base.
     */
    public static void setApiUrl(String value) {
        mApiUrl = value;
    }

    public static void setAuthToken(String token) {
        mToken = token;
    }

    /**
     * commit writes the language to disk before the relaunch, so the new process or activity reads
     * the new value when it loads settings.
     */
    public static void applyLanguage(Context context, String lang) {
        mLanguage = lang;
        Utils.saveSettingsSync(context, Utils.PREF_LANGUAGE, lang);

        // re-launch activity
        Intent it = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app with only a TV launcher entry has no regular launch intent, so the leanback
        // intent is tried next.
        if (it == null) {
            it = context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName());
        }

        // With neither intent, the language is changed and saved but the screen is not restarted.
        if (it == null) {
            return;
        }

        // If the launch activity is already in the task, CLEAR_TOP removes the activities above it
        // so the UI rebuilds with the new locale.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(it);
    }

    /**
     * Loads the saved language and auth token.
     */
    public static void loadSettings(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // An absent key keeps the current language; the token defaults to null, so a removed token
        // also clears it in memory.
        mLanguage = settings.getString(PREF_LANGUAGE, mLanguage);
        mToken = settings.getString(PREF_TOKEN, null);
    }

    public static String getSettings(Context context, String key, String defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(key, defaultValue);
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a String rather than a long.
     */
    public static long getSettings(Context context, String key, long defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getLong(key, defaultValue);
    }

    /**
     * apply writes asynchronously; saveSettingsSync uses commit when the value must be on disk
     * before the next step.
     */
    public static void saveSettings(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveSettings(Context context, String key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void saveSettingsSync(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * With no keys passed, this applies an empty edit.
     */
    public static void removeSettings(Context context, String... key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String k : key) {
            editor.remove(k);
        }
        editor.apply();
    }

    /**
     * Returns a context configured with the selected language's locale.
     */
    public static Context attachLanguageToContext(Context baseContext) {
        Locale locale = Utils.getLocale();
        // Sets the JVM-wide default used by later String.format and date formatting calls that
        // take no explicit Locale.
        Locale.setDefault(locale);

        Resources resources = baseContext.getResources();
        Configuration config = resources.getConfiguration();
        // On API 24+ a new context is created and must be used by the caller; older releases
        // change the shared Resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            config.setLayoutDirection(locale);

            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);

            baseContext = baseContext.createConfigurationContext(config);
        } else {
            config.locale = locale;
            config.setLayoutDirection(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        return baseContext;
    }

    /**
     * Expects seconds; 3725 gives h=1, m=2, s=5 and so "1:02:05", while 125 gives "02:05", because
     * the hour part is dropped when it is zero.
     */
    public static String formatDuration(int duration) {
        int seconds = duration % 60;
        int minutes = (duration / 60) % 60;
        int hours = (duration / 60 / 60);
        String ret;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the current default locale is.
            ret = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            ret = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
        return ret;
    }

    /**
     * Convert language string to Locale obj
     */
    public static Locale getLocale() {
        Locale ret = null;
        switch (mLanguage) {
            case "en-US":
                ret = Locale.US;
                break;
            case "zh-CN":
                ret = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-TW":
                ret = Locale.TRADITIONAL_CHINESE;
                break;
            case "ja-JP":
                ret = Locale.JAPAN;
                break;
            case "es-ES":
                ret = new Locale("es", "ES");
                break;
            case "pt-BR":
                ret = new Locale("pt", "BR");
                break;
            case "de-DE":
                ret = Locale.GERMANY;
                break;
            case "fr-FR":
                ret = Locale.FRANCE;
                break;
            case "ru-RU":
                ret = new Locale("ru", "RU");
                break;
            case "vi-VN":
                ret = new Locale("vi", "VN");
                break;
            case "ko-KR":
                ret = Locale.KOREA;
                break;
            case "uk-UA":
                ret = new Locale("uk", "UA");
                break;
            case "it-IT":
                ret = Locale.ITALY;
                break;
            default: // English
                ret = Locale.US;
                break;
        }

        return ret;
    }

    public interface OnDataListener {
        void onData(String content);
    }

    /**
     * Decodes with the platform default charset and does not close the stream. If a read fails,
     * returns null, as a partial body is no reply.
     */
    public static String streamToString(InputStream is) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The stream is read in 4096-byte chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[4096];
        int length;

        try {
            while ((length = is.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return result.toString();
    }

    /**
     * Each call makes a new task, because an AsyncTask runs only once; execute must be called on
     * the main thread, and on the default executor tasks run one at a time.
     */
    public static void fetchUrl(String url, String token, OnDataListener listener) {
        new UrlGetTask(token, listener).execute(url);
    }

    /**
     * The arguments are passed as params[0], [1] and [2] in the order url, contentType, postMsg;
     * postMsg must be non-null.
     */
    public static void postUrl(String url, String token, OnDataListener listener, String contentType, String postMsg) {
        new UrlPostTask(token, listener).execute(url, contentType, postMsg);
    }
}
