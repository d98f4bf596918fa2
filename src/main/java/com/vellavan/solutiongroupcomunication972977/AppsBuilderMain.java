/*
 * Starts the app and walks it through its startup steps up to the home screen. onCreate calls the
 * application's init; its mode callback either shows the push text first or downloads the app
 * JSON, which is cached and stored once it passes the integrity check. startChain then runs the
 * sign-in check, and on success runs the mailing list, promo popup and beacons steps in that order
 * before listing the category names on the home screen. Each step after sign-in is a Runnable that
 * the step before it hands to then(), so the next step is posted to the UI thread whenever that
 * step calls back. Logging out from the options menu clears the sign-in and calls startChain
 * again.
 */
package com.vellavan.solutiongroupcomunication972977;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.ABMode;
import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.ABResult;
import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.DownloadData;
import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.OnABAuthListener;
import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.OnJobCompleteListener;
import com.vellavan.solutiongroupcomunication972977.Other.MessageBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher. It starts the app with init, then runs the startup chain: the app JSON, the sign-in,
 * the mailing list, the promo popup and the beacons, up to the home screen with the categories.
 */
public class AppsBuilderMain extends Activity {

    /**
     * Callback through which init reports the mode the app is starting in.
     */
    public static interface OnABModeListener {
        public void callback(ABMode mode);
    }

    private AppsBuilderApplication app;
    private ListView home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        home = (ListView) findViewById(R.id.home);
        app = (AppsBuilderApplication) getApplication();
        app.init(this, new OnABModeListener() {
            @Override
            public void callback(ABMode mode) {
                if (mode == ABMode.PUSH) {
                    // The push's text first; OK goes on with the stored app JSON.
                    app.getAbMessageBar(AppsBuilderMain.this, false).show(
                            getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1,
                            new MessageBar.OnMessageClickListener() {
                                @Override
                                public void onMessageClick() {
                                    startChain();
                                }
                            });
                } else {
                    // Any mode other than PUSH fetches a fresh app JSON before the chain runs.
                    downloadApp();
                }
            }
        });
    }

    private void downloadApp() {
        // A GET, because postData is null, run on a background thread because sync is false, so
        // the listener runs off the UI thread and has to post its work back with runOnUiThread.
        Utilities.getRemoteFile(this, Utilities.serverUrl(this, R.string.get_app_json), null, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(final DownloadData response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the body does not parse (including a failed request, whose _result
                        // is null), json stays null and is handed to checkForIntegrity as it is.
                        JSONObject json = null;
                        try {
                            json = new JSONObject(response._result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (app.checkForIntegrity(AppsBuilderMain.this, json) == ABResult.SUCCESS) {
                            // The raw text goes to the cache file and the parsed object is stored
                            // for this run, both before the chain reads it back through
                            // getJsonApp.
                            Utilities.setCacheJsonFile(AppsBuilderMain.this, response._result);
                            AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, json);
                            startChain();
                        } else {
                            // OK goes on with the stored app JSON, when there is one.
                            app.getAbMessageBar(AppsBuilderMain.this, true).show("The app could not be loaded.", "OK", -1,
                                    new MessageBar.OnMessageClickListener() {
                                        @Override
                                        public void onMessageClick() {
                                            startChain();
                                        }
                                    });
                        }
                    }
                });
            }
        }, false);
    }

    /**
     * Runs the startup chain on the stored app JSON, when there is one that is whole.
     */
    private void startChain() {
        // Only FAILED stops the chain here; any other result goes on to authentication.
        if (app.checkForIntegrity(this, AppsBuilderApplication.getJsonApp(this)) == ABResult.FAILED) {
            return;
        }
        app.checkForAuth(this);
        app.checkAuthApp(this, home, AppsBuilderApplication.getJsonApp(this), new OnABAuthListener() {
            @Override
            public void onAuthListener(ABResult result) {
                if (result == ABResult.FAILED) {
                    // A refused or cancelled sign-in closes the launcher.
                    finish();
                } else {
                    // Rebuilds the menu so the Logout and Profile items match the new sign-in
                    // state.
                    invalidateOptionsMenu();
                    app.mailingList(AppsBuilderMain.this, then(promoPopup));
                }
            }
        }, true);
    }

    /**
     * A listener that runs the next step of the chain on the UI thread.
     */
    private OnJobCompleteListener then(final Runnable next) {
        // The result is ignored, so the next step runs whether the step before it succeeded or
        // not.
        return new OnJobCompleteListener() {
            @Override
            public void callback(ABResult result) {
                runOnUiThread(next);
            }
        };
    }

    private final Runnable showHome = new Runnable() {
        @Override
        public void run() {
            // Category names are listed in the order of the categories array, and optString gives
            // "" for an entry that has no name.
            JSONArray categories = AppsBuilderApplication.getABCategory(AppsBuilderMain.this, null).optJSONArray("categories");
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < categories.length(); ++i) {
                names.add(categories.optJSONObject(i).optString("name"));
            }
            home.setAdapter(new ArrayAdapter<String>(AppsBuilderMain.this, android.R.layout.simple_list_item_1, names));
        }
    };

    /**
     * Runs after the promo popup and hands showHome on as the last step. The field is read only
     * when run() is called, so declaring it after showHome does not matter.
     */
    private final Runnable beacons = new Runnable() {
        @Override
        public void run() {
            app.beacons(AppsBuilderMain.this, then(showHome));
        }
    };

    /**
     * First step after the mailing list; it hands beacons on as the next step.
     */
    private final Runnable promoPopup = new Runnable() {
        @Override
        public void run() {
            app.promoPopup(AppsBuilderMain.this, then(beacons));
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each invalidateOptionsMenu, so items are never added
        // twice.
        menu.clear();
        if (app.getButtonLogoutEnabled(this)) {
            menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
        }
        if (app.enabledUserProfile(this)) {
            menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
            // The Facebook logout runs only when Facebook auth is on; the server logout below runs
            // in every case.
            if (app.getFacebookAuthenticate()) {
                app.onClickLogout(this);
            }
            // Signed out, the chain asks for the sign-in again.
            app.logout(this, new OnAsyncDownloadCompleteListener() {
                @Override
                public void onAsyncDownloadComplete(DownloadData response) {
                    // logout calls back on its request thread, so the menu and chain updates are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateOptionsMenu();
                            startChain();
                        }
                    });
                }
            });
            return true;
        } else if (item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
            // Shows the stored profile string exactly as saved, with no action on OK.
            app.getAbMessageBar(this, false).show(app.getUserProfile(this), "OK", -1, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
