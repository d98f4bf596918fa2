package com.vellavan.solutiongroupcomunication972977;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the stand-in server, started fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected AppServer server;
    protected AppsBuilderApplication app;

    @Before
    public void startApp() throws Exception {
        server = AppServer.start();
        // Robolectric keeps the app's static fields from one test to the next.
        forgetJsonApp();
        AppsBuilderApplication.mLocationClient = null;
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        // The host's device has no id of its own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** Empties the app JSON held in memory, as a new process has it. */
    protected static void forgetJsonApp() throws Exception {
        Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
        jsonApp.setAccessible(true);
        jsonApp.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected AppsBuilderMain launch(Intent intent) {
        return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
    }

    /**
     * Runs what other threads posted to the main looper, moving its clock along, until done holds,
     * for ten seconds at most.
     */
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected static boolean shows(AppsBuilderMain main, int id) {
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    protected static boolean atHome(AppsBuilderMain main) {
        return ((ListView) main.findViewById(R.id.home)).getAdapter() != null;
    }

    /** Home, or a view that waits for the user, or the activity closed. */
    protected static boolean settled(AppsBuilderMain main) {
        return atHome(main) || shows(main, R.id.login) || shows(main, R.id.promopopupContainer)
                || shows(main, R.id.messageBar) || main.isFinishing();
    }

    protected static String text(AppsBuilderMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The texts that the screen shows, one a line. */
    protected static String screenText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof EditText) {
            text.append("[").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append("\n");
        } else if (view instanceof WebView) {
            text.append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data).append("\n");
        } else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); ++i) {
                text.append("- ").append(((ListView) view).getAdapter().getItem(i)).append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
