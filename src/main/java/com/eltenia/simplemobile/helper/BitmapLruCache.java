/*
 * Holds decoded bitmaps keyed by URL in one process-wide LRU cache that Volley's ImageLoader reads
 * through getBitmap and fills through putBitmap.
 */
package com.eltenia.simplemobile.helper;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Shared memory cache for the item photos, sized to an eighth of the heap.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static BitmapLruCache mInstance;

    public static synchronized BitmapLruCache getInstance() {

        if (mInstance == null) {
            // maxMemory is in bytes, so dividing by 1024 and then by 8 gives an eighth of the heap
            // in kilobytes; for example, a 64 MB heap gives 8192 KB.
            mInstance = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }
        return mInstance;
    }

    public BitmapLruCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Sizes are counted in kilobytes to match the constructor's unit, and integer division
        // makes a bitmap under 1 KB weigh 0.
        return bitmap.getByteCount() / 1024;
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
