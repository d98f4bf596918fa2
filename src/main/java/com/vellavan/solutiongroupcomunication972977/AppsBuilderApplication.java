/*
 * Application subclass that holds the app's process-wide state and the startup steps built on it.
 * It keeps the app definition JSON, the image request queue and loader, the app id and the demo
 * flag in static fields. Layout flags, the server URL and the media player live on the instance,
 * and most persisted settings are read and written through one private SharedPreferences file.
 * init must run first from the launching activity: it resets the flags, reads the demo and GPS
 * switches from resources, sets the server and reports an ABMode to its callback. Flows such as
 * checkAuthApp, mailingList, promoPopup and beacons report back through listener callbacks,
 * passing SUCCESS on the paths shown here. facebookLoginClicked saves the activity and callback in
 * fields so that the session callback, call, can finish the login later.
 */
package com.vellavan.solutiongroupcomunication972977;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.vellavan.solutiongroupcomunication972977.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * This class is a wrapper for properties and functions of the navigation.
 * 
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
    /**
     * Name of the private SharedPreferences file that every preference read and write in this
     * class uses, including the one-shot feed entries written by setNextFeed.
     */
    public static final String AB_SHARED_PREFERENCES = "com.vellavan.solutiongroupcomunication972977.AB_SHARED_PREFERENCES";

    public static final String AB_BEACONS_SERVICES = "com.vellavan.solutiongroupcomunication972977.intent.action.beacons_services";

    public static final String AB_BROADCAST = "com.vellavan.solutiongroupcomunication972977.intent.action.broadcast";

    public static final String AB_SERVICES = "com.vellavan.solutiongroupcomunication972977.intent.action.services";

    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";

    /**
     * Used as an intent extra key in init: a launching intent that carries this extra makes init
     * report ABMode.PUSH and skip all other setup.
     */
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.vellavan.solutiongroupcomunication972977.PUSH_INTENT";

    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;

    public static final int MENU_LOGOUT = 0x00fffff1;
    public static final int MENU_PROFILE = 0x00fffff2;

    private static final String TAG = "AppsBuilderApplication";
    /**
     * Set only by init from the demo resource; read by isDemoApp and getServer.
     */
    private static boolean demo;
    /**
     * Zero means "not loaded yet": getAppId parses the app_id resource when it finds 0, and
     * setAppId sets it directly.
     */
    private static int APP_ID;
    /**
     * Returned by getGoogleServicesLocationClient; this class never assigns it itself, so it stays
     * null until other code sets it.
     */
    public static LocationClient mLocationClient;
    /**
     * In-memory copy of the app definition, mirrored in the "json" preference by setJsonApp and
     * loaded lazily by getJsonApp.
     */
    private static JSONObject jsonApp;
    private static WebView advWebView;
    /**
     * Created once by getRequestImgQueue and shared by all activities for the life of the process;
     * getImageLoader builds on the same queue.
     */
    private static RequestQueue requestImgQueue;
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
    /**
     * Current base URL; set by setServer and, outside demo mode, overwritten with the baseurl
     * resource by getServer on each call.
     */
    private String server;
    private boolean gpsEnabled;
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean noLandscape;
    private FFmpegMediaPlayer player;
    /**
     * Holds the last feed read by getFeed, or null when that read failed to parse.
     */
    private JSONObject feeds;
    /**
     * Saved by facebookLoginClicked; facebookView uses this activity for the application, the app
     * id and the register request.
     */
    private Activity activity;
    /**
     * Saved by facebookLoginClicked and called with SUCCESS by facebookView once the session is
     * open.
     */
    private OnABAuthListener authCallback;
    /**
     * Set to true when facebookLoginClicked asks for a session to open.
     */
    public boolean facebookSessionStarted = false;
    /**
     * 1024 * 1024 * 4 = 4,194,304, passed as the size to BitmapLruImageCache when getImageLoader
     * first builds the shared loader.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;

    /**
     * True only when the app JSON has a "beacons" entry that is a non-empty array; beacons() uses
     * this to skip the database sync entirely.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean value = false;
        if (getJsonApp(activity).has("beacons")) {
            JSONArray jBeacons = getJsonApp(activity).optJSONArray("beacons");
            if (jBeacons.length() > 0) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Result type shared by all the listener interfaces below.
     */
    public enum ABResult {

        SUCCESS, FAILED
    }

    /**
     * Reported by init: PUSH when launched from a push intent, otherwise DEMO or RELEASE from the
     * demo resource.
     */
    public enum ABMode {
        DEMO, RELEASE, PUSH
    }

    @Override
    public void onCreate() {
		
        super.onCreate();

       // Runs once per process start, before any activity is created.
       registerToExternalPushService(getApplicationContext());

    }

    public void registerToExternalPushService(Context context) {

        getParseInfo(context);

    }

    /**
     * The order of steps matters: the demo flag and server must be set before the callback fires,
     * because the caller's next steps call isDemoApp and getServer.
     */
    public void init(final Activity activity, AppsBuilderMain.OnABModeListener callback) {
        // A push launch returns PUSH at once, without resetting flags, reading resources or
        // registering the device.
        if (activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
            callback.callback(ABMode.PUSH);
        } else {
            // All three layout flags are reset to false on every non-push init; other code is
            // expected to set them after reading the app definition.
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);

            setNoLandscape(false);

            // Demo mode only when the resource string is exactly "1"; a value such as "0" or
            // "true" yields release mode.
            setAppDemo(getString(R.string.demo).equals("1"));
            // A null URL makes setServer fall back to the baseurl resource and persist it under
            // "server".
            setServer(activity, null);

            setGpsEnabled(getString(R.string.gps).equals("1"));
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(activity, this);

            Utilities.registerDevice(activity);
            // Forces the Bluetooth notification preference to true on every non-push init,
            // replacing any false stored earlier.
            this.enableBluetoothNotification(getApplicationContext(), true);

            if (isDemoApp()) {
                callback.callback(ABMode.DEMO);
            } else {
                // In release mode the app id comes from the app_id resource; a non-numeric value
                // throws NumberFormatException here, before the callback is reached.
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                callback.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * Returns the shared message bar, initialized for the given activity.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean alert) {
        // The instance is re-initialised with the given activity on each call, so it is bound to
        // the activity that asked last.
        MessageBar abMessageBar = MessageBar.getInstance(activity);
        abMessageBar.init(activity, alert);
        return abMessageBar;
    }

    /**
     * Initialize LocationClient, using Google Play Services.
     * 
     * @return a LocationClient
     * 
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
        // Only asks AppsBuilderExtra to set up the client while the field is null; the returned
        // value can still be null if that setup has not assigned it.
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean status) {
        demo = status;
    }

    /**
     * Returns whether the application is in DEMO mode.
     * 
     * @return
     */
    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Returns the RequestQueue object used by the application.
     * 
     * @return the RequestQueue object used by the application
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        // Built once: a disk cache in a folder under the app's cache directory, named by
        // formatting the path_cache resource with the app_id resource and appending "/images",
        // plus a network layer over HurlStack.
        if (requestImgQueue == null) {
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache),
                    activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
            // start() launches the queue's dispatchers; without it, requests added later would
            // never be processed.
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    /**
     * Adds a request to your RequestQueue that has been instantiated.
     * 
     * @param req
     *            the request to be inserted
     */
    public static void addImageRequest(Activity activity, ImageRequest req) {
        // Goes through getRequestImgQueue, so the first image request also creates and starts the
        // shared queue.
        getRequestImgQueue(activity).add(req);
    }

    /**
     * Returns the ImageLoader object used by the application.
     * 
     * @return the ImageLoader object used by the application
     */
    public static ImageLoader getImageLoader(Activity activity) {
        // The memory cache and the loader are created together once; the loader sends its fetches
        // through the shared image queue, so memory and disk caching both apply.
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }

    /**
     * Return whether the app is set to not support landscape orientation.
     * 
     * @return whether the app is set to not support landscape orientation
     */
    public boolean noLandscape() {
        return this.noLandscape;
    }

    /**
     * Set whether the app is set to not support landscape orientation.
     * 
     * @param value
     *            whether the app is set to not support landscape orientation
     */
    public void setNoLandscape(boolean value) {
        this.noLandscape = value;
    }

    private void setGpsEnabled(Boolean value) {
        this.gpsEnabled = value;
    }

    /**
     * Returns whether the app is set to get GPS locations.
     * 
     * @return whether the app is set to get GPS locations
     */
    public boolean getGpsEnabled() {
        return this.gpsEnabled;
    }

    /**
     * Persists whether the logout menu entry is enabled and whether it shows on the home screen;
     * both read back false when never stored.
     */
    public void setButtonLogout(Context context, boolean status, boolean home) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Each put is committed separately on the same editor, so the second commit writes the
        // home flag after the first has been saved.
        editor.putBoolean("auth_buttonMenuLogout", status).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
    }

    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    public void enableBluetoothNotification(Context context, boolean status) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("enabled_bluetooth_notification", status).commit();
    }

    /**
     * Reads false only until init first runs, since init stores true.
     */
    public boolean isEnabledBluetoothNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    /**
     * Get whether the app's layout is tab-based.
     * 
     * @return whether the app's layout is tab-based
     */
    public boolean isAppLayoutTab() {
        return this.isLayoutTab;
    }

    /**
     * Reset to false by init; setters and getters here only hold the value in memory, so it is
     * lost with the process.
     */
    public void setAppLayoutFixedMenu(Boolean status) {
        this.isLayoutFixedMenu = status;
    }

    public boolean isAppLayoutFixedMenu() {
        return this.isLayoutFixedMenu;
    }

    /**
     * Set whether the app's layout is tab-based.
     * 
     * @param status
     *            whether the app's layout is tab-based
     */
    public void setAppLayoutTab(Boolean status) {
        this.isLayoutTab = status;
    }

    /**
     * Get whether the fixed menu's layout is tab-based slide.
     * 
     * @return whether the app's layout is tab-based
     */
    public boolean isAppLayoutTabSlide() {
        return this.isLayoutTabSlide;
    }

    /**
     * Set whether the fixed menu's layout is tab-based slide.
     * 
     * @param status
     *            whether the app's layout is tab-based
     */
    public void setAppLayoutTabSlide(Boolean status) {
        this.isLayoutTabSlide = status;
    }

    /**
     * Storing all three values as null removes the "urbanairship" entry; otherwise they are saved
     * as one JSON string.
     */
    public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (gcmSender == null && appKey == null && appSecret == null) {
            editor.remove("urbanairship").commit();
            return;
        }
        JSONObject infos = new JSONObject();
        try {
            // With the platform JSONObject a null value removes the key, so for example gcmSender
            // null with both keys set stores only app_key and app_secret.
            infos.put("gcm_sender", gcmSender);
            infos.put("app_key", appKey);
            infos.put("app_secret", appSecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("urbanairship", infos.toString()).commit();
    }

    /**
     * A missing entry parses the "{}" default into an empty object; stored text that fails to
     * parse makes this return null.
     */
    public JSONObject getUrbanairshipInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject jInfo = null;
        try {
            jInfo = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jInfo;
    }

    /**
     * Same scheme as setUrbanairshipInfo: two nulls remove the "parse" entry, otherwise the two
     * values are stored as JSON, with null values left out.
     */
    public static void setParseInfo(Context context, String applicationId, String clientKey) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (applicationId == null && clientKey == null) {
            editor.remove("parse").commit();
        } else {
            JSONObject infos = new JSONObject();
            try {
                infos.put("application_id", applicationId);
                infos.put("client_key", clientKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("parse", infos.toString()).commit();
        }
    }

    /**
     * Returns an empty object when the entry is missing or unparseable, so the result is not null.
     */
    public JSONObject getParseInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject jInfo = null;
        try {
            jInfo = new JSONObject(settings.getString("parse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            jInfo = new JSONObject();
        }
        return jInfo;
    }

    /**
     * Stores the current time in epoch milliseconds under "auth_timeout"; getTimeoutAuthentication
     * returns -1 until this has run once.
     */
    public void setTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Returns true only for the first call ever made with this preference file, and stores false
     * at once, so a second call in the same session already returns false; callers should call it
     * once and keep the result.
     */
    public boolean isFirstStart(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        Boolean firstStart = settings.getBoolean("first_start", true);
        if (firstStart) {
            settings.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
    }

    /**
     * getAppsBuilderId returns an empty string until a value has been stored here.
     */
    public static void setAppsBuilderId(Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", value).commit();
    }

    public static String getAppsBuilderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("appsbuilderid", "");
    }

    /**
     * Stores the id in the static field so getAppId no longer parses the resource; the context
     * argument is not read.
     */
    public void setAppId(Activity context, int id) {
        APP_ID = id;
    }

    /**
     * A null or empty URL selects the baseurl resource; the chosen value is kept in the field and
     * persisted under "server" for getServer to use in demo mode.
     */
    public void setServer(Activity activity, String url) {

        if (url == null || TextUtils.isEmpty(url)) {
            server = activity.getString(R.string.baseurl);
        } else {
            server = url;
        }

        SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * Get the currently used base server's URL.
     * 
     * @return the currently used base server's URL
     */
    public String getServer() {
        // Outside demo mode the baseurl resource always wins, whatever setServer stored.
        if (!AppsBuilderApplication.isDemoApp()) {
            server = getString(R.string.baseurl);
        } else if (this.server == null) {
            SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            this.server = settings.getString("server", getString(R.string.baseurl));
        }
        return this.server;
    }

    /**
     * Get the id of this app.
     * 
     * @param context
     * 
     * @return the id of this app
     */
    public static int getAppId(Context context) {
        // Zero is the "not loaded" marker, so an app_id resource of "0" is parsed again on every
        // call.
        if (APP_ID == 0) {
            APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        }
        return APP_ID;
    }

    /**
     * Stores the feed in the shared preferences under a time-based key and returns the key.
     */
    public String setNextFeed(Activity activity, JSONObject source) {
        // The key is the current time in milliseconds as a decimal string; two calls within the
        // same millisecond get the same key, and the second overwrites the first.
        String key = String.valueOf(System.currentTimeMillis());
        try {

            // Stored in the shared preference file next to the named settings, so it persists
            // until getFeed reads it.
            activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(key, source.toString()).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;

    }

    /**
     * Reads and removes the feed stored under the given key.
     */
    public JSONObject getFeed(Activity activity, String key) {
        // One-shot read: the entry is removed right after reading, so a second call with the same
        // key gets "", fails to parse and returns null.
        String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
        activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove(key).commit();
        try {
            // The parsed feed, or null on failure, is also kept in the feeds field.
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
            feeds = null;
        }
        return this.feeds;
    }

    /**
     * A null object is ignored and keeps the previous cache; otherwise the object becomes the
     * in-memory copy and is persisted under "json".
     */
    public static void setJsonApp(Context context, JSONObject obj) {
        if (obj != null) {
            jsonApp = obj;
            SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("json", obj.toString()).commit();
        }
    }

    /**
     * Load order: the in-memory copy, then the "json" preference, then the file returned by
     * Utilities.getCacheJsonFile when that preference is empty.
     */
    public static JSONObject getJsonApp(Context context) {

        if (jsonApp == null) {

            SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,Context.MODE_PRIVATE);
            String sInfos = settings.getString("json", "");

            if (TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(context);
            }
            try {
                // If parsing fails, jsonApp stays null and this method returns null; callers such
                // as hasBeacons and beacons use the result directly.
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Writes the loaded object back to the "json" preference; getAppId also loads APP_ID
            // as a side effect of this check.
            if (getAppId(context) != 0) {
                setJsonApp(context, jsonApp);
            }
        }
        return jsonApp;
    }

    // ##################### Methods #####################
    public void setFacebookPreferences(boolean status) {
		
        // "facebookAuth" is set to true by facebookView when a session opens and to false by
        // onClickLogout.
        SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", status).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("facebookAuth", false);
    }

    /**
     * Read by mailingList, which shows its prompt only while this is false; both the accept and
     * decline paths set it to true.
     */
    public void setMailingListRegistered(boolean status) {
        SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", status).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);
    }

    /**
     * Get the app's media player.
     * 
     * @return the app's media player
     */
    public FFmpegMediaPlayer getMediaPlayer() {
        // One player per Application instance, created on first request and reused after that.
        if (player == null) {
            player = new FFmpegMediaPlayer();

        }
        return player;
    }

    /**
     * Checks whether the app contains all the correct data to run, in particular if there are the
     * categories in the loaded json file.
     * 
     * @param activity
     *            the activity that requested the integrity check
     * @param json
     *            the json file to check
     * @return whether the app contains all the correct data to run
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject json) {
        // SUCCESS requires a non-null object with a non-empty "categories" array; the activity
        // argument is not read.
        return json != null && json.has("categories") && json.optJSONArray("categories").length() > 0 ? ABResult.SUCCESS
                : ABResult.FAILED;
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
        Utilities.logout(activity, callback);
    }

    /**
     * An auth check runs only when json.pageoption.auth exists and its "enable" is not false; a
     * missing "enable" counts as true. For example {"pageoption":{"auth":{}}} starts the check,
     * while {"pageoption":{"auth":{"enable":false}}} returns SUCCESS at once.
     */
    public void checkAuthApp(final Activity activity, final View view, JSONObject json, final OnABAuthListener listener, final boolean isHome) {
        JSONObject jsonpageoption = null;
        JSONObject jsonpageoptionsauth = null;

        boolean enable = false;
        // The NullPointerException catch covers a "pageoption" value that is not an object, where
        // optJSONObject returns null and the next lookup throws.
        try {
            if (json != null && json.has("pageoption")) {
                jsonpageoption = json.optJSONObject("pageoption");
                jsonpageoptionsauth = jsonpageoption.optJSONObject("auth");

            }
            if (jsonpageoptionsauth != null) {
                enable = jsonpageoptionsauth.optBoolean("enable", true);
            }
        } catch (NullPointerException nu) {
            nu.printStackTrace();
        }

        if (jsonpageoptionsauth != null && enable) {
            // In this branch the listener is not called here; Utilities.checkForAppAuth runs on
            // the UI thread and is responsible for reporting.
            prepareRunnableMainThread(activity, new Runnable() {
                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, isHome);
                }
            });

        } else {
            listener.onAuthListener(ABResult.SUCCESS);
        }
    }

    /**
     * Run the Runnable in the Main Thread of the activity passed.
     * 
     * @param parent
     *            the activity that call the process
     * @param runnable
     *            the Runnable to push into Main Thread
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
        // With a null parent the runnable is dropped and never runs, so any callback it would make
        // never fires.
        if (parent != null) {
            parent.runOnUiThread(runnable);
        }
    }

    // Disable the logout button settings
    // because pageoption auth not exists in getJsonApp
    public void checkForAuth(Activity activity) {
        // Turns both logout flags off only when "pageoption" exists and has no "auth" key; when
        // "pageoption" is missing the stored flags are left as they are. The catch covers a null
        // app JSON.
        JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
        JSONObject jPageoption = null;
        try {
            jPageoption = jsonApp.optJSONObject("pageoption");
            if (jPageoption != null && !jPageoption.has("auth")) {
                this.setButtonLogout(activity, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prompts only when the mailing list config is present, enabled and not yet registered; in
     * every other case it reports SUCCESS straight away.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
        final JSONObject mailinglist = Utilities.getMailingListEnabled(activity);
        if (mailinglist != null && mailinglist.optBoolean("enable", false) && !getMailingListRegistered()) {
            final String mailingListMessageThanks = mailinglist.optString("message_thx", "");
            final String mailingListMessage = mailinglist.optString("message", "");
            final Runnable yesClick = new Runnable() {
                @Override
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean cancel = false;
                    // Looks the field up in the activity, not in the inflated view, so the login
                    // view must be attached to the activity's content for this lookup to find it.
                    EditText emailView = (EditText) activity.findViewById(R.id.email);
                    String emailSet = emailView.getText().toString();
                    EmailValidator ev = EmailValidator.getInstance();
                    // An empty address or one that EmailValidator rejects keeps the dialog open.
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                        cancel = true;
                    }
                    MessageBar mMessageBar = getAbMessageBar(activity, false);

                    if (cancel) {
                        // The retry message has a no-op click handler and the callback is not
                        // called, so the flow waits for another tap on the accept action.
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                // nothing
                            }
                        });
                    } else {
                        // The flag is stored before the request is sent, so the prompt will not
                        // come back whatever the request's outcome.
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
                        data.put("email", emailSet);
                        // Sends the address to the server plus the mailing_list_register path with
                        // no listener, so the response is not read.
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                // The caller continues only after the user dismisses the thanks
                                // message.
                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }

            };

            final Runnable noClick = new Runnable() {
                @Override
                public void run() {
                    // Declining also marks the user as registered, so the prompt is not shown
                    // again.
                    setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };

            // The dialog is built on the UI thread, since mailingList can be called from other
            // threads.
            AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
                @Override
                public void run() {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);
                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    EditText emailView = (EditText) view.findViewById(R.id.email);
                    messageView.setText(mailingListMessage);
                    emailView.setHint("email@");
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);
                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                }
            });
        } else {
            callback.callback(ABResult.SUCCESS);
        }
    }

    /**
     * Fetches the promo for this app id from the server; an empty "message" or any failure reports
     * SUCCESS at once, otherwise the caller waits until the popup's OK button is tapped.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {

                try {
                    String content = new JSONObject(response._result).optString("message");
                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        // The content root is also the parent that the popup layout is inflated
                        // into.
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        // post() runs the inflation on the UI thread, whichever thread delivers
                        // the download result.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                                // With a parent given, inflate attaches the layout to the
                                // container and returns the container, so findViewById then finds
                                // the popup inside it.
                                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The popup is hidden rather than removed, and the
                                        // caller's listener is called only at this point.
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });
                                // Relative links in the promo HTML resolve against the current
                                // server URL.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });

                    }
                } catch (Exception e) {
                    // Any failure, such as a null result, invalid JSON or a missing view, still
                    // reports SUCCESS, so the popup never stops the caller's sequence.
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /**
     * Replaces the children of the category at the given tree position.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> nodeTree, JSONArray sourceFeed) {
        // The path lists child indices from the top: [2,0] walks to categories[2].child and sets
        // child on its element 0, replacing whatever was there. A null or empty path does nothing.
        if (nodeTree == null || nodeTree.size() == 0) {
            return;
        } else {
            try {
                // The change is made in the object returned by getJsonApp and is not written back
                // to preferences here.
                JSONArray tmp = getJsonApp(activity).getJSONArray("categories");
                int i = 0;
                for (i = 0; i < nodeTree.size() - 1; ++i) {
                    // Cycle through the selected dropdown object to get down the tree to the
                    // deepest selected one
                    tmp = tmp.getJSONObject(nodeTree.get(i)).getJSONArray("child");
                }
                // Put the children into the deepest selected object
                tmp.getJSONObject(nodeTree.get(i)).put("child", sourceFeed);
            } catch (JSONException e) {
                // A bad index or a missing "child" array fails before the final put, so the tree
                // is left unchanged.
                e.printStackTrace();
            }

        }
    }

    /**
     * Uses the same index path as addContentToTree: [1] returns categories[1], [1,3] returns
     * categories[1].child[3], and a null or empty path returns the whole app JSON. A bad path, or
     * a null app JSON, returns null.
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> nodeTree) {
        JSONObject result = AppsBuilderApplication.getJsonApp(activity);
        if (nodeTree != null && nodeTree.size() != 0) {
            try {
                JSONArray tmp = result.getJSONArray("categories");
                int i = 0;
                for (i = 0; i < nodeTree.size() - 1; ++i) {
                    // Cycle through the selected dropdown object to get down the tree to the
                    // deepest selected one
                    tmp = tmp.getJSONObject(nodeTree.get(i)).getJSONArray("child");
                }
                // Get the deepest selected object
                result = tmp.getJSONObject(nodeTree.get(i));
            } catch (NullPointerException e) {
                result = null;
                e.printStackTrace();
            } catch (JSONException e) {
                result = null;
                e.printStackTrace();
            }
        }
        return result;
    }

    // ------- FACEBOOK ---------
    /**
     * Manage the Facebook login process.
     * 
     * @param activity
     * @param facebookId
     * @param savedInstanceState
     * @param callback
     */
    public void facebookLoginClicked(final Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
        // Kept in fields because the session callback, call, has no other way to reach them.
        this.activity = activity;
        this.authCallback = callback;

        Session session = null;
        if (session == null) {
            if (savedInstanceState != null) {
                // A session saved in the bundle is restored first; otherwise a new one is built
                // for the given Facebook app id and made the active session.
                session = Session.restoreSession(activity, null, this, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(activity).setApplicationId(facebookId).build();
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                // A restored session that already has a token is opened right away, with this
                // class receiving its state changes.
                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
        }

        // Login starts only from the CREATED, CLOSED_LOGIN_FAILED or CLOSED states; in any other
        // state, for example while opening, nothing further happens here.
        if (session.getState().equals(SessionState.CREATED) ||
                session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) ||
                session.getState().equals(SessionState.CLOSED)) {

            if (Utilities.isNetworkAvailable(activity)) {
                // In these three states isOpened is false, so closed sessions go through
                // openActiveSession with the login UI allowed, and a CREATED session is opened for
                // read in place.
                if (session.isOpened() || session.isClosed()) {
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                } else {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                }
            } else {
                ((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection",
                        "OK", -1, null);
            }
        }

    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // Every session state change is passed on to facebookView, which decides from the
        // session's own state.
        facebookView(session);
    }

    /**
     * Requires facebookLoginClicked to have run first, since it reads the saved activity and
     * authCallback.
     */
    private void facebookView(final Session session) {
        if (session.isOpened()) {
            setFacebookPreferences(true);
            // The register request runs on its own thread, posting the access token to the
            // facebook_register path for this app id.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
                    data.put("token", session.getAccessToken());
                    Utilities.getRemoteFile(getApplicationContext(), url, data,
                            new OnAsyncDownloadCompleteListener() {
                                @Override
                                public void onAsyncDownloadComplete(DownloadData response) {
                                    String sResponse = response._result;
                                    try {
                                        JSONObject jResponse = new JSONObject(sResponse);
                                        // The returned "user_profile" value is stored as a string;
                                        // when it is missing, opt returns null, toString throws,
                                        // and the exception is swallowed, leaving the old profile.
                                        app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                                    } catch (Exception e) {
                                    }
                                }
                            }, false);
                }
            }).start();
            // Called right after the thread starts, so the caller gets SUCCESS before the register
            // request has finished.
            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()) {

        }

    }

    public void onClickLogout(Activity activity) {

        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        final Session session = Session.getActiveSession();
        // Only a session that is not closed is closed and cleared, and only then is "facebookAuth"
        // reset to false.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    // -------- BEACONS ---------
    /**
     * Manage the Beacons process.
     * 
     * @param activity
     * @param callback
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
        // Copies the app JSON's beacons into the local beacon database, then checks Bluetooth
        // before calling back.
        if (!AppsBuilderApplication.hasBeacons(activity)) {
            callback.callback(ABResult.SUCCESS);
        } else {
            JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");

            if (ibeacons != null && ibeacons.length() > 0) {
                List<Integer> ids = new ArrayList<Integer>();

                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                // Runs before the loop below, so it comes before every update and insert in this
                // sync.
                dbHelper.disableAllBeacons();
                Cursor c = dbHelper.getAllBeacons();
                while (c.moveToNext()) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();

                for (int x = 0; x < ibeacons.length(); ++x) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);
                    // Config entries whose id matches a stored _id are updated, the others are
                    // added: with stored ids [1,2] and config ids [2,5], beacon 2 is updated, 5 is
                    // added and 1 is not touched by the loop.
                    if (ids.contains(ibeacon.optInt("id"))) {
                        // Missing fields fall back to the opt defaults: 0 for ints, false for
                        // booleans, NaN for doubles and "" for strings.
                        dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), //
                                ibeacon.optString("uuid"), //
                                ibeacon.optInt("major"), ibeacon.optInt("minor"), //
                                ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), //
                                ibeacon.optString("message"), //
                                ibeacon.optString("redirect_url"), //
                                ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), //
                                ibeacon.optString("uuid"), //
                                ibeacon.optInt("major"), ibeacon.optInt("minor"), //
                                ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), //
                                ibeacon.optString("message"), //
                                ibeacon.optString("redirect_url"), //
                                ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    }
                }
                dbHelper.close();

                // The success value is not consulted; SUCCESS is reported after the Bluetooth
                // check returns either way.
                Utilities.verifyBluetooth(activity, new OnSuccessListener() {
                    @Override
                    public void callback(boolean success) {
                        callback.callback(ABResult.SUCCESS);
                    }
                });

            }

        }

    }

    // interface

    public static interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    // --------------------USER PROFILE---------------
    public void setUserProfile(Context context, String profile) {
        // Stored as given, usually the raw JSON text from the Facebook register response.
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("user_profile", profile).commit();
    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    public boolean enabledUserProfile(Context context) {
        String profile = getUserProfile(context);
        // Counts as enabled only when the stored text is longer than three characters: "" and "{}"
        // give false, while a profile such as {"a":1} gives true.
        return profile.length() > 3;
    }

    // interface
    public static interface OnABAuthListener {
        /**
         * Receives the result of the auth checks started by checkAuthApp and facebookLoginClicked.
         */
        public void onAuthListener(ABResult result);
    }

    /**
     * Completion callback for the startup flows: mailingList, promoPopup and beacons.
     */
    public static interface OnJobCompleteListener {
        public void callback(ABResult result);
    }

    public static interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData response);
    }

    public static interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject jsonObject);
    }

    public static interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue fileRequestQueue);
    }

    public static interface OnSuccessListener {
        public void callback(boolean success);
    }

    /**
     * Result of a remote fetch: _result holds the response body, which promoPopup and facebookView
     * parse as JSON, and _args holds a Bundle for extra data.
     */
    static final class DownloadData {
        public String _result;
        public Bundle _args;
    }
}
