/*
 * Sets up the application on process start and then serves as a static access point to the app
 * context, resources, assets and lazily created shared managers. onCreate compares the version
 * code stored under "VERSION" with the current one to tell a fresh install, an update and an
 * ordinary launch apart, then logs analytics and does the cleanup for that case. Every static
 * helper reads appContext, so none of them may run before onCreate has assigned it.
 */
package com.solnolia.droid;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solnolia.droid.api.ApiManager;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.preferences.AppPreferences;
import com.solnolia.droid.preferences.ConfigurationPreferences;
import com.solnolia.droid.preferences.ExternalStorage;
import com.solnolia.droid.preferences.PurchasePreferences;
import com.solnolia.droid.util.DeviceUtils;
import com.solnolia.droid.util.image.ImageCache;
import com.solnolia.droid.util.Logger.Analytics;
import com.solnolia.droid.util.Logger.AppLog;

import java.io.InputStream;
import java.util.Locale;

import net.hockeyapp.android.Constants;

public class YomuApp extends Application
{
    /**
     * Assigned once in onCreate and read by every static helper below; before that it is null and
     * those helpers fail.
     */
    private static Context appContext;
    /**
     * Reset on both install and update, so its settings start fresh for each new version code.
     */
    private static ConfigurationPreferences installTracker;
    private static AppPreferences preferences;
    private static ApiManager apiManager;
    private static YomuDataManager dataCache;


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Setup globals.
        appContext = getApplicationContext();

        // Get the version code from the launch.
        AppPreferences localPrefs = getPreferences();
        int version = DeviceUtils.getVersionCode();
        // The -1 default marks a first install, because no version has been stored yet.
        int prevVersion = localPrefs.getInt("VERSION", -1);
        // The current version is written straight away, so the next start compares against this
        // launch.
        localPrefs.putInt("VERSION", version);

        // Initialize analytics.
        String edition = PurchasePreferences.isPro() ? "Pro" : "Free";
        Analytics.init(appContext);
        Analytics.trackScreen(edition);
        Analytics.trackScreenView("Yomu");

        // Initialize hockey.
        Constants.loadFromContext(this);

        String versionName = DeviceUtils.getVersionName();
        // With prev -1 the install branch runs; with prev 40 and version 41 the update branch
        // runs; with prev 41 and version 41 the plain launch branch runs. A stored version higher
        // than the current one also ends up in the launch branch.
        if (prevVersion < 0)
        {
            AppLog.logInfo(String.format(Locale.US, "Yomu install version %s.", versionName));
            Analytics.trackEvent("App", "Install", versionName);
            getInstallTracker().reset();
            // This flag is only set here; it records that this start was a fresh install.
            getPreferences().putBoolean("launch_install", true);
        }
        else if (prevVersion < version)
        {
            AppLog.logInfo(String.format(Locale.US, "Yomu update version %s.", versionName));
            Analytics.trackEvent("App", "Update", versionName);
            getInstallTracker().reset();

            // Clear caches.
            Book.clearCache();
            CoverCache.clearCovers();
            // Deleting the API cache directory means the next ApiManager.refresh finds no cache
            // file and downloads every endpoint again.
            ApiManager.clearCache();
            ImageCache.clearCache();

            getPreferences().putBoolean("launch_update", true);
        }
        else
        {
            AppLog.logInfo(String.format(Locale.US, "Yomu launch version %s.", versionName));
            Analytics.trackEvent("App", "Launch", versionName);

            // Some cleanup.
            ImportCache.clearImportDir();
            ExternalStorage.clearExternalStorage();
        }
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    public static Context getAppContext()
    {
        return appContext;
    }


    public static Resources getAppResources()
    {
        return appContext.getResources();
    }


    public static String getStringById(int stringId)
    {
        Resources res = appContext.getResources();
        return res.getString(stringId);
    }


    /**
     * Decodes a fresh Bitmap on every call; nothing is cached here.
     */
    public static Bitmap getBitmapById(int imageId)
    {
        Resources res = appContext.getResources();
        return BitmapFactory.decodeResource(res, imageId);
    }


    /**
     * Returns the asset as text, or an empty string if any step fails. ApiManager.applyTemplate
     * relies on this and then yields an empty page.
     */
    public static String readAssetString(String filename)
    {
        String content = "";

        try
        {
            AssetManager assets = appContext.getAssets();
            InputStream stream = assets.open(filename);

            // The buffer is sized from available() and filled by a single read. The bytes are then
            // decoded with the platform default charset.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            content = new String(buffer);
        }
        catch (Exception ex)
        {
            AppLog.logError("YomuApp", "asset_string", ex);
        }

        return content;
    }


    /**
     * The instance is created on first use and the same one is returned afterwards; the check is
     * not synchronized.
     */
    public static AppPreferences getPreferences()
    {
        if (preferences == null)
            preferences = new AppPreferences();

        return preferences;
    }


    public static ConfigurationPreferences getInstallTracker()
    {
        if (installTracker == null)
            installTracker = new ConfigurationPreferences();

        return installTracker;
    }


    /**
     * The manager is built with appContext, so the first call must come after onCreate.
     */
    public static YomuDataManager getDataCache()
    {
        if (dataCache == null)
            dataCache = new YomuDataManager(appContext);

        return dataCache;
    }


    public static ApiManager getApiManager()
    {
        if (apiManager == null)
            apiManager = new ApiManager();

        return apiManager;
    }
}
