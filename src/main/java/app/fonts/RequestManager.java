/*
 * Process-wide holder for one Volley RequestQueue and an ImageLoader. The ImageLoader's cache
 * keeps up to 20 bitmaps in memory, keyed by URL. getInstance builds the object on the first call
 * and returns that same object afterward, so the context passed on later calls has no effect. The
 * queue is created lazily from the application context. addToRequestQueue tags each request before
 * adding it.
 */
package app.fonts;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private static Context appContext;
    private RequestQueue requestQueue;

    private static RequestManager instance;
    private ImageLoader imageLoader;

    private RequestManager(Context ctx) {
        // The context is stored statically exactly as passed; only its application context is used
        // to build the queue.
        appContext = ctx;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache counts entries here, so the 21st distinct URL evicts the least
                    // recently used bitmap.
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

    public static synchronized RequestManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new RequestManager(ctx);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public void addToRequestQueue(Request req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}
