/*
 * Checks the storage helpers of AppsBuilderApplication: Volley image fetching, the shared
 * ImageLoader cache, the single media player, one-time feed hand-over, and the preferences behind
 * first start, Parse info, user profile and the server choice. The image test runs a temporary JDK
 * HttpServer on a free port serving a generated PNG, and stops it in finally. The other tests call
 * the application directly.
 */
package com.vellavan.solutiongroupcomunication972977;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import wseemann.media.FFmpegMediaPlayer;

public class StoredDataTest extends AppHarness {

    @Test
    public void imagesAreFetchedAndKeptInTheMemoryCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 x 3 image, so the width check below confirms the bitmap was decoded from this PNG.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back into the URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            String url = "http://localhost:" + images.getAddress().getPort() + "/logo.png";
            final AtomicReference<Object> fetched = new AtomicReference<>();
            // The same setter serves as both the success and the error listener, so the wait ends
            // either way. The Bitmap cast below then fails if an error arrived.
            AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url, fetched::set, 0, 0,
                    ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888, fetched::set));
            idleUntil(() -> fetched.get() != null);
            assertEquals(4, ((Bitmap) fetched.get()).getWidth());

            ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
            // getImageLoader gives the same loader on each call, so its cache is shared.
            assertSame(loader, AppsBuilderApplication.getImageLoader(activity));
            // The earlier direct ImageRequest did not fill this loader's cache.
            assertFalse(loader.isCached(url, 0, 0));
            fetched.set(null);
            loader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader can call onResponse with a null bitmap while the
                    // request is still pending, hence the check.
                    if (response.getBitmap() != null) {
                        fetched.set(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    fetched.set(error);
                }
            });
            idleUntil(() -> fetched.get() != null);
            assertTrue(fetched.get() instanceof Bitmap);
            // After the fetch, the loader holds the bitmap under the same url and 0 x 0 size.
            assertTrue(loader.isCached(url, 0, 0));
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void theMediaPlayerIsOneAndPlays() throws Exception {
        // The stub player is a MediaPlayer, so Robolectric's ShadowMediaPlayer answers, giving the
        // 3000 ms duration registered for this source.
        FFmpegMediaPlayer player = app.getMediaPlayer();
        assertSame(player, app.getMediaPlayer());
        // The media info is registered before setDataSource so that the shadow knows the source
        // when it is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/song.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        player.setDataSource("http://localhost/song.mp3");
        player.prepare();
        assertEquals(3000, player.getDuration());
    }

    @Test
    public void aFeedIsHandedOverOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setNextFeed returns a key, and the first getFeed with that key gives the feed.
        String key = app.setNextFeed(activity, new JSONObject().put("title", "Events"));
        assertEquals("Events", app.getFeed(activity, key).getString("title"));
        // The first getFeed removed the feed, so a second call with the same key gives null.
        assertNull(app.getFeed(activity, key));
    }

    @Test
    public void storedDataRules() throws Exception {
        // Only the first call returns true, because the call itself records the start.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));

        AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
        assertEquals("parse-key", app.getParseInfo(app).getString("client_key"));
        // A null app id and key leave the Parse info as an empty object rather than null.
        AppsBuilderApplication.setParseInfo(app, null, null);
        assertEquals(0, app.getParseInfo(app).length());

        // An empty JSON object does not count as an enabled profile, while one with any field
        // does.
        app.setUserProfile(app, "{}");
        assertFalse(app.enabledUserProfile(app));
        app.setUserProfile(app, "{\"a\":1}");
        assertTrue(app.enabledUserProfile(app));

        // With a server saved in the preferences, this app is still not a demo app, and getServer
        // still gives the baseurl string resource.
        app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("server", "http://elsewhere/").commit();
        assertFalse(AppsBuilderApplication.isDemoApp());
        assertEquals(app.getString(R.string.baseurl), app.getServer());
    }
}
