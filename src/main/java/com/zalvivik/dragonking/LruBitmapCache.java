package com.zalvivik.dragonking;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory cache for Volley's ImageLoader, sized in kilobytes by each bitmap's byte count.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageCache {

    /**
     * Holds one eighth of the memory the VM may use, in kilobytes.
     */
    public LruBitmapCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight() / 1024;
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
