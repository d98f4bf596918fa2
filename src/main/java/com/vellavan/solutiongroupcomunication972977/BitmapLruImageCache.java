/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by url. maxSize is counted in
 * bytes because sizeOf returns each bitmap's byte count.
 */
package com.vellavan.solutiongroupcomunication972977;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The in-memory bitmap cache behind the shared ImageLoader, sized in bytes of bitmap.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // For example, a 100×100 ARGB_8888 bitmap counts as 40000 bytes against maxSize.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
