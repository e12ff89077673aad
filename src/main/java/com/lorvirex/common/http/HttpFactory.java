package com.lorvirex.common.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue per process and an ImageLoader over it with a small in-memory cache.
 */
public class HttpFactory {
    private static HttpFactory instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private HttpFactory(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized HttpFactory create(Context context) {
        if (instance == null) {
            instance = new HttpFactory(context);
        }
        return instance;
    }

    /**
     * This Volley keys its cache by url alone: a cached POST would be held behind another to the
     * same url and could be answered from its reply, and config and campaigns must be fresh. So the
     * SDK's requests skip the cache (the ImageLoader's go to the queue directly).
     */
    public <T> void addToRequestQueue(Request<T> request) {
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
