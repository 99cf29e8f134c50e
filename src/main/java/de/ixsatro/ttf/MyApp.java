/*
 * Makes the application reachable through a static instance and lazily creates the shared
 * preferences, the database handle and the speech wrapper the first time each is requested.
 * attachBaseContext sets the instance and clears the cached preferences and speech wrapper before
 * onCreate runs, so the statics are rebuilt from the new application. onCreate then applies a
 * stored night-mode choice. Helpers report the installed version code of a companion package, a
 * fixed version string, and whether two purchase keys exist in preferences.
 */
package de.ixsatro.ttf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatDelegate;

public final class MyApp extends Application {


    /**
     * Lazily creates one wrapper shared by every caller until attachBaseContext clears it; the
     * caller still has to call initialize on it before it can speak.
     */
    static TTSWrapper getTTSWrapper() {
        if (mTtsWrapper == null) {
            mTtsWrapper = new TTSWrapper();
        }
        return mTtsWrapper;
    }

    private DB mDb;
    private static MyApp sInstance;
    private static SharedPreferences sPrefs;
    public static final String PREF_KEY = "project_schedule_prefs";
    public static final String PREF_LAST_BACKUP = "android_backup_last";
    static TTSWrapper mTtsWrapper;
    public static final boolean GOOGLE_PLAY = true;

    /**
     * Rethrows the given throwable unchanged, so callers must catch or declare Throwable.
     */
    public static void logExceptionSilently(Throwable e) throws Throwable {
        throw e;
    }

    public static void logException(Throwable e) {
    }


    public static MyApp getInstance() {
        return sInstance;
    }

    /**
     * Relies on getInstance, so a call made before attachBaseContext has set the instance throws a
     * NullPointerException.
     */
    public static SharedPreferences getDefaultPrefs() {
        if (sPrefs == null) {
            sPrefs = getInstance().getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    public static String getDefaultPrefsName() {
        return PREF_KEY;
    }

    public DB getDB() {
        if (mDb == null) {
            mDb = DB.get();
        }
        return mDb;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // The stored value defaults to the current default night mode, and only the four
        // recognised mode constants are applied, so an unknown stored number leaves the mode
        // unchanged.
        int theme = MyApp.getDefaultPrefs().getInt("main_theme",
                AppCompatDelegate.getDefaultNightMode());
        if (theme == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                || theme == AppCompatDelegate.MODE_NIGHT_NO
                || theme == AppCompatDelegate.MODE_NIGHT_YES
                || theme == AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY) {
            AppCompatDelegate.setDefaultNightMode(theme);
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here too: Robolectric creates the manifest's receivers before onCreate, and
        // OverdueWidgetProvider's companion reads the instance. A new application (one per
        // Robolectric test) reads its own preferences and speaks through its own engine.
        sInstance = this;
        sPrefs = null;
        mTtsWrapper = null;
        NotificationChannelHelper.createNotificationChannel(base);
    }

    /**
     * Returns the companion package's versionCode, or -1 when that package is not installed.
     */
    public int getSiSyVersion(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo("de.ixsatro.tt.plugin.simplesync", 0);
            if (info != null) {
                return info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        return -1;
    }

    public String getAppVersion() {
        return "2.10";
    }

    /**
     * Reports paid when both the purchase JSON key and the signature key are present; the stored
     * values themselves are not checked here.
     */
    public boolean isPaid() {
        return getDefaultPrefs().contains("de.ixsatro.tt.themed.purchaseJson")
                && getDefaultPrefs().contains("de.ixsatro.tt.themed.purchaseSignature");
    }

    /**
     * Prefixes the package name to a suffix, so ".contacts/get" becomes
     * "de.ixsatro.ttf.contacts/get".
     */
    public String makeAuthority(String authority) {
        return "de.ixsatro.ttf" + authority;
    }

}
