/*
 * Static helpers for the application and the launcher. getRemoteFile is the single HTTP path:
 * device registration, logout, login and the launcher's app download all go through it, using urls
 * that serverUrl builds from the server base plus a string resource that takes the app id. The
 * cached app JSON is one file under the cache directory. The sign-in lives in the application's
 * auth timeout, user profile and logout button; signedIn sets them and logout clears them.
 * checkForAppAuth builds the login screen from inflateLoginView, prepareDialogStyle and
 * prepareRunnableAuth.
 */
package com.vellavan.solutiongroupcomunication972977;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.ABResult;
import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.DownloadData;
import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.OnABAuthListener;
import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.OnSuccessListener;
import com.vellavan.solutiongroupcomunication972977.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers of the application and its screens: server requests, the cached app JSON, the login view
 * and the device's network and Bluetooth.
 */
public class Utilities {

    /**
     * A queue of file downloads, handed to an OnAsyncDownloadQueueCompleteListener.
     */
    public static class FileRequestQueue {
    }

    /**
     * The cast fails if the activity's Application is not an AppsBuilderApplication.
     */
    private static AppsBuilderApplication app(Activity activity) {
        return (AppsBuilderApplication) activity.getApplication();
    }

    /** The server's url for a path string that takes the app id. */
    static String serverUrl(Activity activity, int path) {
        // The app id fills the path's format string. For example, server "S", path "/app/%s" and
        // app id 7 give "S/app/7".
        return app(activity).getServer() + String.format(activity.getString(path), AppsBuilderApplication.getAppId(activity));
    }

    /**
     * Sends this device's id to the server and stores the builder id that it answers.
     */
    public static void registerDevice(final Activity activity) {
        // The device id is sent as the form field device_id.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        getRemoteFile(activity, serverUrl(activity, R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try {
                    // A failed request (null _result) or an answer without appsbuilderid throws
                    // here; the exception is only printed and the stored id is left as it was.
                    AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, false);
    }

    private static File cacheJsonFile(Context context) {
        // The path is cacheDir/<path_cache formatted with the app_id resource>/app.json, so it
        // uses the resource id rather than getAppId.
        return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache),
                context.getString(R.string.app_id)) + "/app.json");
    }

    /**
     * Returns the cached app JSON, or "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        try {
            // A missing or unreadable file throws IOException and gives "".
            return new String(Files.readAllBytes(cacheJsonFile(context).toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static void setCacheJsonFile(Context context, String json) {
        File file = cacheJsonFile(context);
        // Files.write does not create parent folders, so the folder is made first.
        file.getParentFile().mkdirs();
        try {
            // The file is created or overwritten; a failed write is only printed, and the old
            // cache may then be lost or partly written.
            Files.write(file.toPath(), json.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no active network, which counts as
        // unavailable.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Downloads the url, with a form POST of postData when it is given, else a GET. The listener,
     * when there is one, gets the body in _result (null when the request failed) and the posted
     * fields in _args. The request runs on a background thread unless sync is true.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> postData,
            final OnAsyncDownloadCompleteListener listener, boolean sync) {
        // The whole request is one Runnable so it can run either on the caller's thread or on a
        // new thread.
        Runnable request = new Runnable() {
            @Override
            public void run() {
                DownloadData response = new DownloadData();
                // _args is never null; it stays empty for a GET.
                response._args = new Bundle();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (postData != null) {
                        StringBuilder form = new StringBuilder();
                        // HashMap order is not fixed, so the fields may be sent in any order. For
                        // example, email a@b and password "p w" give email=a%40b&password=p+w.
                        for (Map.Entry<String, String> field : postData.entrySet()) {
                            response._args.putString(field.getKey(), field.getValue());
                            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                                    .append('=').append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
                        }
                        // setDoOutput switches HttpURLConnection from GET to POST.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    // Any status other than 200 leaves _result null and the body unread; callers
                    // treat null as a failure.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // Reads the body in chunks of up to 8192 bytes until read returns -1.
                        for (int n; (n = in.read(buffer)) != -1;) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                        response._result = body.toString("UTF-8");
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The listener runs on whichever thread ran the request: a new background thread
                // unless sync is true.
                if (listener != null) {
                    listener.onAsyncDownloadComplete(response);
                }
            }
        };
        if (sync) {
            // With sync set, the caller's thread blocks until the response is handled.
            request.run();
        } else {
            new Thread(request).start();
        }
    }

    /**
     * True when Bluetooth is there and on. When it is off, the message bar asks to switch it on,
     * where Bluetooth notifications are enabled.
     */
    public static void verifyBluetooth(final Activity activity, OnSuccessListener listener) {
        // getDefaultAdapter is null on a device without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.callback(false);
        } else if (adapter.isEnabled()) {
            listener.callback(true);
        } else {
            // The bar appears only when Bluetooth notifications are enabled; its ON button opens
            // the system request to switch Bluetooth on.
            if (app(activity).isEnabledBluetoothNotification(activity)) {
                app(activity).getAbMessageBar(activity, false).show("Switch on Bluetooth to find the beacons.", "ON", -1,
                        new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                            }
                        });
            }
            // The listener gets false at once; it does not wait for the user's answer to the bar.
            listener.callback(false);
        }
    }

    /**
     * Tells the server, forgets the stored sign-in, profile and logout button, then calls the
     * listener with the server's answer.
     */
    public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
        AppsBuilderApplication app = app(activity);
        HashMap<String, String> data = new HashMap<String, String>();
        // The profile is read before setUserProfile clears it, so the server receives the profile
        // of the user who is signing out.
        data.put("user_profile", app.getUserProfile(activity));
        // Removing auth_timeout ends the stored sign-in, so checkForAppAuth shows the login view
        // again.
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove("auth_timeout").commit();
        app.setUserProfile(activity, "");
        app.setButtonLogout(activity, false, false);
        // The request is sent after the local state is cleared, so a failed request still leaves
        // the user signed out; the listener then gets a null _result.
        getRemoteFile(activity, serverUrl(activity, R.string.auth_logout), data, listener, false);
    }

    /**
     * SUCCESS at once when a sign-in is stored; else the login view asks for e-mail and password
     * (or Facebook, where the app's auth has a facebook_id) and the server checks them. Cancel gives
     * FAILED.
     */
    public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, final boolean isHome) {
        final AppsBuilderApplication app = app(activity);
        // -1 means no sign-in is stored; with any other value the listener is called right away
        // and no view is shown.
        if (app.getTimeoutAuthentication(activity) != -1) {
            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }
        final View login = inflateLoginView(activity);
        prepareDialogStyle(activity, login);
        ((TextView) login.findViewById(R.id.message)).setText("Sign in to go on.");
        final EditText email = (EditText) login.findViewById(R.id.email);
        final EditText password = (EditText) login.findViewById(R.id.password);
        // The login view is reused between calls, so both fields are cleared each time.
        email.setText("");
        password.setText("");

        // optString gives "" when the auth object has no facebook_id, and the Facebook button then
        // stays hidden.
        final String facebookId = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth")
                .optString("facebook_id");
        View facebook = login.findViewById(R.id.facebook);
        facebook.setVisibility(TextUtils.isEmpty(facebookId) ? View.GONE : View.VISIBLE);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.facebookLoginClicked(activity, facebookId, null, new OnABAuthListener() {
                    @Override
                    public void onAuthListener(ABResult result) {
                        // Passes no profile, so the stored profile is kept, and then forwards
                        // whatever result the Facebook login gave.
                        signedIn(activity, login, null, isHome);
                        listener.onAuthListener(result);
                    }
                });
            }
        });

        Runnable yes = new Runnable() {
            @Override
            public void run() {
                hideSoftwareKeyboard(activity);
                // An empty field shows an alert and keeps the login view open for another try.
                if (TextUtils.isEmpty(email.getText()) || TextUtils.isEmpty(password.getText())) {
                    app.getAbMessageBar(activity, true).show("Please insert e-mail and password.", "OK", -1, null);
                    return;
                }
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("email", email.getText().toString());
                data.put("password", password.getText().toString());
                // The credentials are posted to auth_login; the answer arrives on the request
                // thread and is moved to the main thread before any view is touched.
                getRemoteFile(activity, serverUrl(activity, R.string.auth_login), data, new OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(final DownloadData response) {
                        AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
                            @Override
                            public void run() {
                                JSONObject profile = null;
                                try {
                                    // A sign-in counts only when the answer holds a user_profile
                                    // object; a failed request or a body without one leaves
                                    // profile null.
                                    profile = new JSONObject(response._result).optJSONObject("user_profile");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (profile == null) {
                                    app.getAbMessageBar(activity, true).show("Wrong e-mail or password.", "OK", -1, null);
                                } else {
                                    // The profile is stored as JSON text, and the login view is
                                    // hidden before the listener hears SUCCESS.
                                    signedIn(activity, login, profile.toString(), isHome);
                                    listener.onAuthListener(ABResult.SUCCESS);
                                }
                            }
                        });
                    }
                }, false);
            }
        };
        // Runs after Cancel has already hidden the view.
        Runnable no = new Runnable() {
            @Override
            public void run() {
                listener.onAuthListener(ABResult.FAILED);
            }
        };
        // true keeps the password field visible.
        prepareRunnableAuth(activity, login, yes, no, true);
    }

    private static void signedIn(Activity activity, View login, String profile, boolean isHome) {
        AppsBuilderApplication app = app(activity);
        // Records the sign-in so that the next checkForAppAuth returns SUCCESS without asking
        // again.
        app.setTimeoutAuthentication(activity);
        if (profile != null) {
            app.setUserProfile(activity, profile);
        }
        app.setButtonLogout(activity, true, isHome);
        login.setVisibility(View.GONE);
    }

    /**
     * The app JSON's mailinglist object, or null.
     */
    public static JSONObject getMailingListEnabled(Activity activity) {
        // optJSONObject gives null when mailinglist is missing or is not an object.
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailinglist");
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token, and nothing is hidden.
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Shows the login view in the activity's content, added there the first time.
     */
    public static View inflateLoginView(Activity activity) {
        // The view is added to the content the first time and found again on later calls. inflate
        // with a root returns that root, which is why the login view is looked up afterwards.
        View login = activity.findViewById(R.id.login);
        if (login == null) {
            login = activity.getLayoutInflater().inflate(R.layout.login, (ViewGroup) activity.findViewById(android.R.id.content))
                    .findViewById(R.id.login);
        }
        // The Facebook button starts hidden on every call; a caller shows it again when it
        // applies.
        login.findViewById(R.id.facebook).setVisibility(View.GONE);
        login.setVisibility(View.VISIBLE);
        return login;
    }

    /**
     * Makes the view stand over the page like a dialog: the page behind is dimmed and takes no
     * touches.
     */
    public static void prepareDialogStyle(Activity activity, View view) {
        // Alpha 0xAA over black dims the page, and making the view clickable keeps touches from
        // reaching the views beneath it.
        view.setBackgroundColor(0xAA000000);
        view.setClickable(true);
        view.bringToFront();
    }

    /**
     * OK runs yes; Cancel hides the view and runs no. The password field shows only when password
     * is true.
     */
    public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
        view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
        // Both click listeners are replaced on each call, so runnables from an earlier call never
        // fire. OK does not hide the view; yes has to do that itself.
        view.findViewById(R.id.loginOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yes.run();
            }
        });
        view.findViewById(R.id.loginCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftwareKeyboard(activity);
                view.setVisibility(View.GONE);
                no.run();
            }
        });
    }
}
