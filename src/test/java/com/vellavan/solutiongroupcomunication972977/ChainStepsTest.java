/*
 * Drives three optional launch steps through the harness: the mailing-list prompt, the promo popup
 * and the beacon sync. Most tests edit the served data before launching to switch a step on. They
 * then click through the screen and check both what it shows and what the server recorded. The
 * waits use idleUntil because the requests and screen changes being checked are not complete when
 * the click returns. The beacon test instead passes an edited app JSON to setJsonApp and calls
 * app.beacons directly, reading back the local beacon table.
 */
package com.vellavan.solutiongroupcomunication972977;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.vellavan.solutiongroupcomunication972977.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChainStepsTest extends AppHarness {

    /**
     * Sets mailinglist.enable in the served app data so that the launch stops at the login view,
     * which is reused here as the mailing-list form.
     */
    private AppsBuilderMain launchToMailingList() throws Exception {
        server.data.getJSONObject("app").getJSONObject("mailinglist").put("enable", true);
        final AppsBuilderMain main = launch(new Intent());
        idleUntil(() -> shows(main, R.id.login));
        return main;
    }

    @Test
    public void mailingListRetriesAnInvalidEmailThenRegistersAValidOne() throws Exception {
        final AppsBuilderMain main = launchToMailingList();
        // The reused view carries the mailing-list message and has no password field.
        assertEquals("Join our mailing list", text(main, R.id.message));
        assertFalse(shows(main, R.id.password));

        ((EditText) main.findViewById(R.id.email)).setText("not-an-email");
        main.findViewById(R.id.loginOk).performClick();
        assertEquals("Please insert a valid email.", text(main, R.id.mbMessage));
        assertFalse(app.getMailingListRegistered());

        ((EditText) main.findViewById(R.id.email)).setText("ben@example.com");
        main.findViewById(R.id.loginOk).performClick();
        assertEquals("Thank you for joining.", text(main, R.id.mbMessage));
        // The thank-you message appears before the server has the address, so the test waits for
        // the server's list rather than asserting it at once.
        idleUntil(() -> server.mailingList.contains("ben@example.com"));
        // The app stays off the home screen until the message bar's button is pressed.
        assertFalse(atHome(main));
        main.findViewById(R.id.mbButton).performClick();
        idleUntil(() -> atHome(main));
        // Only one entry appears, because the refused address was never sent.
        assertEquals("[ben@example.com]", server.mailingList.toString());
    }

    @Test
    public void decliningTheMailingListGoesOnAndItIsNotAskedAgain() throws Exception {
        final AppsBuilderMain main = launchToMailingList();
        // Cancel goes on to home without registering anything.
        main.findViewById(R.id.loginCancel).performClick();
        idleUntil(() -> atHome(main));
        final List<ABResult> results = new ArrayList<>();
        // Running the step again reports SUCCESS without showing the form, which shows that the
        // refusal was remembered.
        app.mailingList(main, results::add);
        assertEquals("[SUCCESS]", results.toString());
        assertFalse(shows(main, R.id.login));
        assertTrue(server.mailingList.isEmpty());
    }

    @Test
    public void promoMessageShowsThePopupAndOkGoesOn() throws Exception {
        // A promo value in the served data opens the popup, and the HTML reaches the WebView
        // unchanged.
        server.data.put("promo", "<b>Summer offer</b>");
        final AppsBuilderMain main = launch(new Intent());
        idleUntil(() -> shows(main, R.id.promopopupContainer));
        View popup = main.findViewById(R.id.promopopupContainer);
        // Reads back the data last passed to loadDataWithBaseURL through the Robolectric shadow.
        assertEquals("<b>Summer offer</b>", shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
        assertFalse(atHome(main));
        popup.findViewById(R.id.mbButton).performClick();
        idleUntil(() -> atHome(main));
        assertFalse(popup.isShown());
    }

    /**
     * Renders each beacon row as the id, then "+" if enabled or "-" if not, then the message, then
     * a space. For example, id 1 enabled with "Welcome to our office" gives "1+Welcome to our
     * office ". The method closes the cursor it opens.
     */
    private static String beaconRows(DBBeaconsAdapter db) {
        StringBuilder rows = new StringBuilder();
        Cursor c = db.getAllBeacons();
        while (c.moveToNext()) {
            rows.append(c.getInt(c.getColumnIndex("_id"))).append(c.getInt(c.getColumnIndex("enabled")) == 1 ? "+" : "-")
                    .append(c.getString(c.getColumnIndex("message"))).append(" ");
        }
        c.close();
        return rows.toString();
    }

    @Test
    public void beaconsAreAddedUpdatedOrDisabledWithBluetoothOnOrOff() throws Exception {
        final AppsBuilderMain main = launch(new Intent());
        idleUntil(() -> atHome(main));
        // At home the message bar's button asks to enable Bluetooth, and the launch has already
        // stored the one served beacon.
        main.findViewById(R.id.mbButton).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
        assertEquals("1+Welcome to our office ", beaconRows(db));

        // Copies the served app JSON through a string, so the edits below touch this copy and not
        // server.data.
        JSONObject json = new JSONObject(server.data.getJSONObject("app").toString());
        JSONArray beacons = json.getJSONArray("beacons");
        beacons.getJSONObject(0).put("message", "Hello again");
        // Adds a second beacon cloned from the first, with id 2, disabled, and with its own
        // message.
        beacons.put(new JSONObject(beacons.getJSONObject(0).toString()).put("id", 2).put("enabled", false).put("message", "Desk"));
        AppsBuilderApplication.setJsonApp(app, json);
        final List<ABResult> results = new ArrayList<>();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on, beacon 1's message is updated in place, beacon 2 is added disabled,
        // and no message bar appears.
        app.beacons(main, results::add);
        assertEquals("1+Hello again 2-Desk ", beaconRows(db));
        assertFalse(shows(main, R.id.messageBar));

        // Removes beacon 1 from the array held inside json, the object already passed to
        // setJsonApp. The next call then disables that beacon's row rather than deleting it.
        beacons.remove(0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.beacons(main, results::add);
        assertEquals("1-Hello again 2-Desk ", beaconRows(db));
        assertEquals("[SUCCESS, SUCCESS]", results.toString());
        assertTrue(shows(main, R.id.messageBar));
        // With Bluetooth off, the step still reports SUCCESS but asks the user to enable it.
        assertEquals("Switch on Bluetooth to find the beacons.", text(main, R.id.mbMessage));
        db.close();
    }
}
