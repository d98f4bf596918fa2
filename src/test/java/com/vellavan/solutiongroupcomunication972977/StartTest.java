/*
 * Covers the launch path and the shared helpers of AppsBuilderApplication. The launch tests cover
 * a normal launch to home with device registration and caching of the app, a failed download that
 * falls back to the stored app, and a launch from a push message. The helper tests cover the
 * category-tree lookup, the location client and the message bar. Launches go through the harness,
 * while the helper tests build a bare Activity with Robolectric and give setJsonApp a copy of the
 * served app JSON.
 */
package com.vellavan.solutiongroupcomunication972977;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.vellavan.solutiongroupcomunication972977.Other.MessageBar;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

    @Test
    public void releaseLaunchReachesHomeRegistersTheDeviceAndCachesTheApp() throws Exception {
        final AppsBuilderMain main = launch(new Intent());
        // Also waits for the builder id, because device registration can finish after home is
        // shown.
        idleUntil(() -> atHome(main) && !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        ListView home = (ListView) main.findViewById(R.id.home);
        // The two top-level categories in the served data become the two home list rows, in order.
        assertEquals(2, home.getAdapter().getCount());
        assertEquals("News", home.getAdapter().getItem(0));
        assertEquals("Contacts", home.getAdapter().getItem(1));
        // The server builds ids as "AB" plus the count of known devices, so the first device gets
        // AB1, keyed by its device id.
        assertEquals("AB1", AppsBuilderApplication.getAppsBuilderId(app));
        assertEquals("AB1", server.devices.get("device-1"));
        assertNull("no promo message, no popup", main.findViewById(R.id.promopopupContainer));

        // A cold start: nothing in memory or in the preferences, the cache file remains.
        forgetJsonApp();
        // Also removing the "json" preference leaves getJsonApp only the cache file to read.
        // Reading back the second category name shows that the file holds the downloaded
        // categories.
        app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("json").commit();
        assertEquals("Contacts", AppsBuilderApplication.getJsonApp(app).getJSONArray("categories").getJSONObject(1).getString("name"));
    }

    @Test
    public void failedDownloadShowsTheAlertAndGoesOnWithTheStoredApp() throws Exception {
        // Stores a copy of the app first, so there is something to fall back on.
        AppsBuilderApplication.setJsonApp(app, new JSONObject(server.data.getJSONObject("app").toString()));
        // Changes app_id so the app the client asks for no longer matches, and the download fails.
        server.data.put("app_id", 1);
        final AppsBuilderMain main = launch(new Intent());
        idleUntil(() -> shows(main, R.id.messageBar));
        assertEquals("The app could not be loaded.", text(main, R.id.mbMessage));
        // Dismissing the alert goes on to home with the stored app.
        main.findViewById(R.id.mbButton).performClick();
        idleUntil(() -> atHome(main));
    }

    @Test
    public void pushLaunchShowsThePushThenTheStoredAppWithoutRegistering() throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject(server.data.getJSONObject("app").toString()));
        // The push extra is shown at once as the message bar text.
        final AppsBuilderMain main = launch(new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Open today"));
        assertEquals("Open today", text(main, R.id.mbMessage));
        main.findViewById(R.id.mbButton).performClick();
        idleUntil(() -> atHome(main));
        // After a pause, the only request logged is the promo check, so a push launch neither
        // downloads the app nor registers the device.
        Thread.sleep(300);
        assertTrue(server.devices.isEmpty());
        assertEquals("[GET /api/promo/972977 {}]", server.requests.toString());
    }

    @Test
    public void categoryTreeIsWalkedAndExtended() throws Exception {
        // getABCategory and addContentToTree take an index path from the top. For example, [0, 0]
        // is the first child of the first category.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppsBuilderApplication.setJsonApp(app, new JSONObject(server.data.getJSONObject("app").toString()));
        assertEquals("Events", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 0))).getString("name"));
        // Appends children under the node at [0, 0], so [0, 0, 0] then resolves to the added
        // "Talks".
        app.addContentToTree(activity, new ArrayList<>(Arrays.asList(0, 0)), new JSONArray("[{\"name\": \"Talks\"}]"));
        assertEquals("Talks", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 0, 0))).getString("name"));
        // A path with no node at its end gives null rather than throwing. Here [1, 0] finds
        // nothing under the second category, and [0, 0, 0, 0] goes past the new leaf.
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 0))));
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 0, 0, 0))));
    }

    @Test
    public void locationClientGivesTheDevicesLastLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.46);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The client returns the very Location object set on the shadowed LocationManager for the
        // GPS provider.
        assertSame(location, AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation());
    }

    @Test
    public void messageBarShowsItsTextAndItsButtonHidesItAndCallsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] clicked = { false };
        // The bar is attached to the given activity, so its views are found through
        // activity.findViewById.
        MessageBar bar = app.getAbMessageBar(activity, true);
        bar.show("Saved", "UNDO", -1, () -> clicked[0] = true);
        assertTrue(activity.findViewById(R.id.messageBar).isShown());
        assertEquals("Saved", ((android.widget.TextView) activity.findViewById(R.id.mbMessage)).getText().toString());
        // One click both runs the listener and hides the bar.
        activity.findViewById(R.id.mbButton).performClick();
        assertTrue(clicked[0]);
        assertTrue(!activity.findViewById(R.id.messageBar).isShown());
    }
}
